/*
 * Walks a mapping tree from its target node and writes XQuery source into one shared writer:
 * namespace declarations, then nested element constructors wrapped in FLWOR, debug and nullable
 * clauses, then a postscript. Every build method appends to that writer and the public ones return
 * its whole contents so far, so calling buildXQuery twice duplicates the output. buildNodeTop and
 * buildNodeBottom must run as a pair for the same node and global flag, because the bottom undoes
 * the top's indents in reverse order.
 */
package workshop.xml.mapper.common.model.source;

import com.bea.ide.common.util.URIUtil;
import com.bea.wli.ide.mapper.util.XQuerySourceWriter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.function.ConstantFunction;
import workshop.xml.mapper.common.model.function.XmlFunction;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;

public class XQueryBuilder
{
  /**
   * The target node (function) of the mapping tree.
   */
  protected MapperNodePeer _targetNode;

  /**
   * A map of URI-to-prefixes for namespace declarations used in the scope of
   * this query.
   */
  protected NamespaceMap _namespaces;

  /**
   * A map of function qnames (Strings) to function declarations which need to
   * be output into the prolog section.
   */
  protected Map< String, String > _functions;

  /**
   * The stream used to construct the query (result) string.
   */
  protected XQuerySourceWriter _writer;

  // ------------------------------------------------------------------------
  public XQueryBuilder( MapperNodePeer targetNode, NamespaceMap namespaces )
  {
    _targetNode = targetNode;
    _namespaces = namespaces;
    
    
    _functions = new HashMap< String, String >();
    // The single writer instance is what lets prolog, body and postscript accumulate into one
    // string.
    _writer = new XQuerySourceWriter( 4 );
  }

  // ------------------------------------------------------------------------
  /**
   * Builds the prolog, the target node and the postscript into the XQuery
   * code stream and returns the whole stream as a string.
   */
  public String buildXQuery()
  {
    // Order matters: namespace declarations must precede the body that uses their prefixes.
    buildXQueryProlog();
    buildTarget();
    buildXQueryPostscript();

    return _writer.toString();
  }

  // ------------------------------------------------------------------------
  /**
   * Build the prolog section - the namespace declarations of the query.
   */
  public String buildXQueryProlog()
  {
    if ( _namespaces != null )
    {
      writeNamespaces( _namespaces );
    }
    // Returns everything written so far, not only the prolog, if other parts were already built.
    return _writer.toString();
  }

  // ------------------------------------------------------------------------
  /**
   * Write all user-defined namespace definitions into the prolog section of
   * the XQuery code stream.
   */
  private void writeNamespaces( NamespaceMap namespaces )
  {
    // Only user-defined prefixes are declared, each URI being encoded before parsing; a syntax
    // failure becomes a RuntimeException carrying the unencoded URI.
    Set< String > prefixSet = namespaces.userDefinedPrefixSet();

    for ( String prefix : prefixSet )
    {
      String uri = namespaces.getNamespace( prefix );
      URI uriInstance = null;

      try
      {
        String encoded = URIUtil.encode( uri );
        uriInstance = new URI( encoded );
      }
      catch ( URISyntaxException use )
      {
        throw new RuntimeException( "cannot construct URI for : " + uri );
      }

      _writer.print( "declare namespace " );
      _writer.print( prefix );
      _writer.print( " = \"" );
      _writer.print( uriInstance.toString() );
      // Example: prefix ns1 with URI urn:x gives the line declare namespace ns1 = "urn:x";
      _writer.println( "\";" );
    }

    // A blank line separates declarations from the body only when at least one was written.
    if ( prefixSet.size() > 0 )
    {
      _writer.newline();
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Builds the code stream for the global target.
   */
  protected void buildTarget()
  {
    // An unmapped target produces no body, leaving only prolog and postscript.
    if ( !_targetNode.isMapped() )
    {
      return;
    }

    if ( isTargetFunction() )
    {
      Function targetFunction = _targetNode.getFunction();

      // With global true the node gets no enclosing braces, but its debug, constraint and nullable
      // clauses are still written around the function text.
      buildNodeTop( _targetNode, true );

      if ( targetFunction != null )
      {
        String functionString = targetFunction.toString();

        _writer.printlnI( functionString );
      }

      buildNodeBottom( _targetNode, true );
    }
    else
    {
      // buildNode compares the node with _targetNode, so the target is again treated as global.
      buildNode( _targetNode );
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Determines if the target node should be treated as a function.
   */
  private boolean isTargetFunction()
  {
    // Complex, simple and model-group nodes count as function targets only with a non-content XML
    // function; root any and root simple nodes always do; any other node type does not.
    switch ( SchemaNodeUtils.getNodeType( _targetNode ) )
    {
      case SchemaNodeUtils.COMPLEX_NODE:
      case SchemaNodeUtils.SIMPLE_NODE:
      case SchemaNodeUtils.MODEL_GROUP:
      {
        Function targetFunction = _targetNode.getFunction();

        // type 1 is an xml function
        if ( ( targetFunction != null )
          && ( targetFunction.getType() == Function.XML ) )
        {
          // A content function is written inside the element constructor by buildNode instead.
          return !( (XmlFunction)targetFunction ).isContent();
        }

        break;
      }
      case SchemaNodeUtils.ROOT_ANY_NODE:
      case SchemaNodeUtils.ROOT_SIMPLE_NODE:
      {
        return true;
      }
    }

    return false;
  }

  // ------------------------------------------------------------------------
  /**
   * Builds the element or attribute node and recursively all the node children
   * if their function results are mapped. The node is output by its XQuery
   * name and any attibute nodes are mapped to the current node, followed by
   * the children of the node.
   */
  private void buildNode( MapperNodePeer node )
  {
    // An xs:any node has no fixed element name, so its function text is written without start and
    // end tags.
    if ( SchemaNodeUtils.isNodeAny( node ) )
    {
      buildAnyNode( node );
    }
    else
    {
      // True only for the target itself, which suppresses its enclosing braces.
      buildNodeTop( node, ( node == _targetNode ) );
      buildXmlNode( node );
      buildNodeBottom( node, ( node == _targetNode ) );
    }
  }

  private void buildChildren( MapperNodePeer parent )
  {
    List< MapperNodePeer > children = parent.getChildElementNodes();

    // Children sit one level deeper; after outdenting, printI writes the indentation for the end
    // tag that buildXmlNode prints next.
    _writer.indent();

    for ( int i = 0; i < children.size(); i++ )
    {
      MapperNodePeer childNode = children.get( i );

      if ( childNode.isMapped() )
      {
        buildNode( childNode );
      }
    }

    _writer.outdent();
    _writer.printI();
  }

  // ------------------------------------------------------------------------
  /**
   * When the specified node is in fact a xs:any node, then create the XQuery
   * representation of the constraint or function which is the result of this
   * node.
   */
  private void buildAnyNode( MapperNodePeer node )
  {
    Constraint constraint = node.getConstraint();
    Function function = node.getFunction();

    // With no constraint the node must have a function, since its text is written directly.
    if ( constraint == null )
    {
      String functionString = function.toString();

      // Single-line text is inlined as { f }, while multi-line text gets braces on their own lines
      // with the body indented.
      if ( functionString.indexOf( '\n' ) == -1 )
      {
        _writer.printI( "{ " );
        _writer.print( functionString );
        _writer.println( " }" );
      }
      else
      {
        _writer.printlnI( '{' );
        _writer.indent();
        _writer.printlnI( functionString );
        _writer.outdent();
        _writer.printlnI( '}' );
      }
    }
    else
    {
      // With a constraint the value is wrapped as a non-global node, so braces and the FLWOR
      // clauses appear; a missing function yields the empty sequence ().
      buildNodeTop( node, false );
      _writer.indent();
      _writer.printlnI( ( function == null ) ? "()" : function.toString() );
      _writer.outdent();
      buildNodeBottom( node, false );
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Create the XQuery representation of the (any type) node expression.
   */
  private void buildXmlNode( MapperNodePeer parent )
  {
    // A model group has no element of its own, so no start or end tag is written and parentQName
    // stays null.
    String parentQName = null;

    if ( !parent.isModelGroup() )
    {
      parentQName = parent.getNodeQName();

      _writer.printI( '<' );
      _writer.print( parentQName );
    }

    // Attributes stay inside the start tag; markIndent aligns each later mapped attribute under
    // the first one.
    if ( SchemaNodeUtils.hasMappedAttribute( parent ) )
    {
      List< MapperNodePeer > children = parent.getAttributeNodes();
      boolean isFirst = true;

      _writer.print( ' ' );
      _writer.markIndent();

      for ( int i = 0; i < children.size(); i++ )
      {
        MapperNodePeer child = children.get( i );

        if ( child.isMapped() )
        {
          if ( !isFirst )
          {
            _writer.newline();
            _writer.printI();
          }

          buildAttribute( child );

          isFirst = false;
        }
      }

      _writer.unmarkIndent();
    }

    Function function = parent.getFunction();

    // A complex node with a function gets the enclosed function and then any mapped children.
    // Without a function but with mapped children it gets '>' and the children. Otherwise it is
    // written as an empty element.
    if ( parent.isComplexType() )
    {
      if ( function != null )
      {
        buildTargetFunction( parent );

        if ( SchemaNodeUtils.hasMappedElement( parent ) )
        {
          buildChildren( parent );
        }
      }
      else if ( SchemaNodeUtils.hasMappedElement( parent ) )
      {
        _writer.println( '>' );

        buildChildren( parent );
      }
      else
      {
        _writer.println( "/>" );
        // Returning here skips the end tag, which a self-closed element must not get.
        return;
      }
    }
    else if ( parent.isModelGroup() )
    {
      if ( function != null )
      {
        buildTargetFunction( parent );
      }
      else if ( SchemaNodeUtils.hasMappedElement( parent ) )
      {
        // A model group without a function writes its mapped particles directly at the current
        // level; with nothing mapped it writes the empty sequence ().
        List< MapperNodePeer > children = parent.getChildParticleNodes();

        for ( int i = 0; i < children.size(); i++ )
        {
          MapperNodePeer child = children.get( i );

          if ( child.isMapped() )
          {
            buildNode( child );
          }
        }
      }
      else
      {
        _writer.printlnI( "()" );
      }
    }
    else
    {
      if ( function == null )
      {
        _writer.println( "/>" );
        return;
      }
      else
      {
        String functionString = function.toString();

        // type 2 is a constant function
        if ( function.getType() == Function.CONSTANT )
        {
          // An empty string constant in either quote style makes the element empty.
          if ( ( "\"\"".equals( functionString ) )
            || ( "''".equals( functionString ) ) )
          {
            _writer.println( "/>" );
            return;
          }
          else if ( ( (ConstantFunction)function ).isStringLiteral() )
          {
            String constant;

            // Outer quotes are stripped and doubled quotes of the same kind undone. For example,
            // "a""<b" becomes a"<b and is then written as >a"&lt;b.
            if ( functionString.charAt( 0 ) == '"' )
            {
              constant = functionString.substring( 1, functionString.length()
                - 1 ).replaceAll( "\"\"", "\"" );
            }
            else
            {
              constant = functionString.substring( 1, functionString.length()
                - 1 ).replaceAll( "''", "'" );
            }

            _writer.print( ">" + escapeContent( constant ) );
          }
          else
          {
            // Non-string constants such as numbers are written as literal text after the '>'.
            _writer.print( ">" + functionString );
          }
        }
        else
        {
          // buildTargetFunction writes the '>' that closes the start tag.
          buildTargetFunction( parent );
        }
      }
    }

    if ( !parent.isModelGroup() )
    {
      _writer.print( "</" );
      _writer.print( parentQName );
      _writer.println( '>' );
    }
  }


  // ------------------------------------------------------------------------
  /**
   * Escapes text so that it can be written as literal element content.
   */
  private static String escapeContent( String text )
  {
    // & is replaced first, so the & introduced by &lt; is not escaped again; braces are doubled so
    // they are not read as enclosed expressions. For example, a{b}<c becomes a{{b}}&lt;c.
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" )
      .replace( "{", "{{" ).replace( "}", "}}" );
  }

  // ------------------------------------------------------------------------
  /**
   * Writes the function of the node as the enclosed content of the node.
   */
  private void buildTargetFunction( MapperNodePeer node )
  {
    Function function = node.getFunction();

    if ( function == null )
    {
      return;
    }

    String functionString = function.toString();

    // For a nullable node buildNodeTop has already bound the function value to $__nullable, so
    // only that variable is written here.
    if ( node.isNullable() )
    {
      _writer.print( ">{ " );
      _writer.print( "$__nullable" );
      _writer.print( " }" );
    }
    else if ( node.isModelGroup() )
    {
      // A model group has no start tag to close, so the text goes in parentheses on its own line.
      _writer.printI( "( " );
      _writer.print( functionString );
      _writer.println( " )" );
    }
    else
    {
      if ( functionString.indexOf( '\n' ) == -1 )
      {
        _writer.print( ">{ " );
        _writer.print( functionString );
        _writer.print( " }" );
      }
      else
      {
        _writer.println( '>' );
        _writer.indent();
        _writer.printlnI( '{' );
        _writer.indent();
        _writer.printlnI( functionString );
        _writer.outdent();
        _writer.printlnI( '}' );
        _writer.outdent();
      }
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Creates the XQuery representation for the specified attribute function.
   * The attribute is output by its qualified name followed by an equals
   * character. The values of the attribute will be a quoted constant or an
   * enclosed function invocation.
   */
  private void buildAttribute( MapperNodePeer attr )
  {
    _writer.print( attr.getNodeQName() );
    _writer.print( " = " );

    Function function = attr.getFunction();

    if ( function == null )
    {
      // Without a function the attribute gets an empty value.
      _writer.print( "\"\"" );
    }
    else if ( function.getType() == Function.CONSTANT )
    {
      String functionString = function.toString();

      // A string literal keeps its own quotes and is only escaped; other constants are wrapped in
      // double quotes.
      if ( ( (ConstantFunction)function ).isStringLiteral() )
      {
        _writer.print( escapeContent( functionString ) );
      }
      else
      {
        _writer.print( '\"' );
        _writer.print( functionString );
        _writer.print( '\"' );
      }
    }
    else
    {
      // Other functions go in an enclosed expression inside the quotes. A nullable attribute binds
      // the value and yields it only when fn:boolean is true, otherwise the empty sequence.
      _writer.print( "\"{ " );
      _writer.markIndent();

      if ( attr.isNullable() )
      {
        _writer.print( "let $__nullable := " );
        _writer.indent();
        _writer.println( function.toString() );
        _writer.outdent();
        _writer.printlnI( "return" );
        _writer.indent();
        _writer.printlnI( "if (fn:boolean($__nullable))" );
        _writer.printlnI( "then" );
        _writer.indent();
        _writer.printlnI( "$__nullable" );
        _writer.outdent();
        _writer.printlnI( "else" );
        _writer.indent();
        _writer.printI( "()" );
        _writer.outdent();
        _writer.outdent();
      }
      else
      {
        _writer.print( function.toString() );
      }

      _writer.unmarkIndent();
      _writer.print( " }\"" );
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Build the for/let clause of a FLWOR construct.  This includes the
   * variable bindings and the where clause if an expression exists.
   */
  private void buildConstraint( Constraint constraint )
  {
    boolean isFor = constraint.isFor();
    List< Variable > variables = constraint.getVariables();
    boolean requiresType = true;

    _writer.printI( isFor ? "for " : "let " );

    // Repeatability constraints need a type only for let, model-group constraints never, and any
    // other type always; the flag goes to each variable's toString.
    switch ( constraint.getType() )
    {
      case Constraint.REPEATABILITY:
      {
        requiresType = !isFor;
        break;
      }
      case Constraint.MODEL_GROUP:
      {
        requiresType = false;
        break;
      }
    }

    _writer.markIndent();

    // Variables after the first are separated by a comma and aligned under the first binding, e.g.
    // for $a in X, then $b in Y on the next line.
    for ( int i = 0; i < variables.size(); i++ )
    {
      Variable variable = variables.get( i );

      if ( i > 0 )
      {
        _writer.println( ',' );
        _writer.printI();
      }

      _writer.print( variable.getName() );
      _writer.print( isFor ? " in " : " := " );

      _writer.markIndent();
      _writer.print( variable.toString( requiresType ) );
      _writer.unmarkIndent();
    }

    _writer.unmarkIndent();
    _writer.newline();

    Expression expression = constraint.getExpression();

    // The where clause is optional, while the return line is always written.
    if ( expression != null )
    {
      _writer.printI( "where " );
      _writer.markIndent();

      buildConditionExpression( expression );

      _writer.unmarkIndent();
      _writer.newline();
      _writer.printlnI( "return" );
    }
    else
    {
      _writer.printlnI( "return" );
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Writes the condition of a where clause; complex expressions are
   * parenthesized and joined by and/or.
   */
  private void buildConditionExpression( Expression expression )
  {
    // type 5 is a complex expression
    if ( expression.getType() == Expression.COMPLEX )
    {//the complex expression should go recursive for sub expressions
      // Each child is written recursively, and the whole group is wrapped in parentheses.
      ComplexExpression ce = (ComplexExpression)expression;
      
      _writer.print("(");
      
      for ( int i = 0 ; i < ce.getChildExpressionCount(); i++)
      {
        //this is the recursive step call
        buildConditionExpression(ce.getChildExpression(i));
        
        //put space before and and/or
        if(i != ce.getChildExpressionCount() - 1)
        {
          _writer.newline();
          _writer.printI();
          
          // The padding grows with nesting: a child whose parent has no parent has depth 1, giving
          // one space before and/or.
          int xdepth = getExpressionDepth(ce.getChildExpression(i));
          
          for ( int j = 0; j < xdepth; j++ )
          {
            _writer.print(" ");
          }
          
          _writer.print(ce.isAnd() ? "and " : "or ");
        }
      }
      
      _writer.print(")");
    }
    else
    {
      _writer.print(expression.toString());
    }
  }

  private int getExpressionDepth(Expression exp)
  {
    // Counts ancestors, so an expression with no parent has depth 0.
    int result = 0;
    Expression parent = exp.getParent();
    
    while(parent != null)
    {
      result++;
      parent = parent.getParent();
    }

    return result;
  }

  // ------------------------------------------------------------------------
  /**
   * Output constraint nodes before a node's value is expressed.
   */
  private void buildNodeTop( MapperNodePeer node, boolean global )
  {
    Constraint constraint = node.getConstraint();
    // Only non-global nodes with a constraint, a debug flag, or a nullable function are wrapped in
    // braces.
    boolean isComposite = global
      ? false
      : ( ( constraint != null ) || node.isDebugged()
        || ( node.isNullable() && ( node.getFunction() != null ) ) );

    if ( isComposite )
    {
      _writer.printlnI( '{' );
      _writer.indent();
    }

    // Debugged nodes are wrapped as for $__debug in () return.
    if ( node.isDebugged() )
    {
      _writer.printI( "for " );
      _writer.print( "$__debug" );
      _writer.println( " in ()" );
      _writer.printlnI( "return" );
      _writer.indent();
    }

    if ( constraint != null )
    {
      // The FLWOR is bound to $result so that buildNodeBottom can return only $result[1], its
      // first item.
      if ( constraint.isLetResultRequired() )
      {
        _writer.printI( "let " );
        _writer.print( "$result" );
        _writer.println( " :=" );
        _writer.indent();
      }

      buildConstraint( constraint );
      _writer.indent();
    }

    // The nullable value is bound once and tested, so the then branch written next can refer to
    // $__nullable.
    if ( node.isNullable()
      && ( ( node.getFunction() != null ) || ( constraint != null ) ) )
    {
      _writer.printI( "let $__nullable := " );
      _writer.indent();
      _writer.print( "( " );

      if ( node.getFunction() != null )
      {
        _writer.print( node.getFunction().toString() );
      }
      else
      {
        // Here the function is null, so by the condition above the constraint is non-null.
        _writer.print( constraint.getVariable().getName() );
      }

      _writer.print( " )" );
      _writer.println( "" );
      _writer.outdent();
      _writer.printlnI( "return" );
      _writer.indent();
      _writer.printlnI( "if (fn:boolean($__nullable))" );
      _writer.printlnI( "then" );
      _writer.indent();
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Output constraint nodes after a node's value is expressed.
   */
  private void buildNodeBottom( MapperNodePeer node, boolean global )
  {
    Constraint constraint = node.getConstraint();
    boolean isComposite = global
      ? false
      : ( ( constraint != null ) || node.isDebugged()
        || ( node.isNullable() && ( node.getFunction() != null ) ) );

    if ( node.isNullable()
      && ( ( node.getFunction() != null ) || ( constraint != null ) ) )
    {
      // The two outdents match the indents after "then" and "return", and else () yields the empty
      // sequence when the value is false.
      _writer.outdent();
      _writer.printlnI( "else" );
      _writer.indent();
      _writer.printlnI( "()" );
      _writer.outdent();
      _writer.outdent();
    }

    if ( constraint != null )
    {
      // This matches the indent that buildNodeTop added after buildConstraint.
      _writer.outdent();

      if ( constraint.isLetResultRequired() )
      {
        // This matches the indent after let $result := before the first item is returned.
        _writer.outdent();
        _writer.printlnI( "return" );
        _writer.indent();
        _writer.printlnI( "$result[1]" );
        _writer.outdent();
      }
    }

    if ( node.isDebugged() )
    {
      // This matches the indent after the debug clause's return.
      _writer.outdent();
    }

    if ( isComposite )
    {
      _writer.outdent();
      _writer.printlnI( '}' );
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Build the postscript section - the function declarations associated with
   * the query.
   */
  public String buildXQueryPostscript()
  {
    if ( _functions != null )
    {
      writeFunctions( _functions );
    }

    // Returns the whole accumulated query, including prolog and body.
    return _writer.toString();
  }

  // ------------------------------------------------------------------------
  /**
   * Writes the function declarations; currently writes nothing.
   */
  private void writeFunctions( Map< String, String > functions )
  {}
}
