/*
 * Turns a function declaration into external-function prolog text in two XQuery syntaxes, and into
 * a namespaced QName or context function. Both definition methods build their parameter lists the
 * same way, joining entries with " , " and naming each one through createParamName. A null or
 * empty return type falls back to element() in both.
 */
package workshop.xml.mapper.common.model.prolog;

import com.bea.wli.ide.xquery.core.context.ContextFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class JavaFunctionDecl extends UserFunctionDecl
{
  public static final String JAVA_NS = "http://www.w3.org/2004/07/xpath-functions";

  public static final String JAVA_NS_PREFIX = "";

  public JavaFunctionDecl( String data, String name, String returnType, String[] paramTypes )
  {
    super( data, name, returnType, paramTypes );
  }
  
  public JavaFunctionDecl( String data, String name, String returnType, Map<String, String> paramMap )
  {
    super( data, name, returnType, paramMap );
  } 

  public String getFunctionDefinition()
  {
    StringBuilder sb = new StringBuilder();
    // Example: name "f", types {"xs:string","element()"}, no return type gives: define external
    // function f(xs:string $string0 , element $element1) returns element() implemented by "".
    sb.append( "define external function" );
    sb.append( " " + getName() + "(" + createFunctionParams2002() + ")" );
    if ( getReturnType() != null && ! getReturnType().equals( "" ))
    {
      sb.append( " " );
      sb.append( "returns" );
      sb.append( " " );
      sb.append( getReturnType() );
      sb.append( " " );
    }
    else
    {
      sb.append( " " );
      sb.append( "returns" );
      sb.append( " " );
      sb.append( "element()" );
      sb.append ( " " );
    }
    sb.append( "implemented by" );
    sb.append( " " );
    sb.append( "\"\"" );
 
    return sb.toString();
  }

  public String getFunctionDefinition2004()
  {
    StringBuilder sb = new StringBuilder();
    // Same input as above gives: declare function f($string0 as xs:string , $element1 as
    // element()) as element() external; with a trailing space.
    sb.append( "declare function" );
    sb.append( " " + getName() + "(" + createFunctionParams2004() + ")" );
    if ( getReturnType() != null && ! getReturnType().equals( "" ))
    {
      sb.append( " " );
      sb.append( "as" );
      sb.append( " " );
      sb.append( getReturnType() );
      sb.append( " " );
    }
    else
     {
      sb.append( " " );
      sb.append( "as" );
      sb.append( " " );
      sb.append( "element()" );
      sb.append ( " " );
    }
    sb.append( "external;" );
    sb.append( " " );
 
    return sb.toString();
  }
 
  public QName getQName()
  {
    return new QName( JAVA_NS, getName() );
  }

  private String createFunctionParams2002()
  {
    StringBuilder sb = new StringBuilder();

    for ( int i = 0; i < getParameterTypes().length; i++ )
    {
      String tmpType = getParameterTypes()[ i ];
   
      // The older syntax writes "element" without parentheses, and the param name is then derived
      // from that shortened type.
      if ( tmpType.equals("element()") ) tmpType = "element"; 
       
      sb.append( tmpType + " $" + createParamName( tmpType, i ) );
      
      if ( getParameterTypes().length - 1 > i) sb.append(" , ");
    }

    return sb.toString();
  }

  private String createFunctionParams2004()
  {
    StringBuilder sb = new StringBuilder();
    String [] paramTypes = getParameterTypes();
    
    for ( int i = 0; i < paramTypes.length; i++ )
    {
      sb.append("$");
      sb.append(createParamName(paramTypes[i], i));
      sb.append(" as ");
     
      // Unlike the older form, the type is written unchanged, so element() keeps its parentheses.
      String tmpType = getParameterTypes()[ i ];
   
      sb.append( tmpType );
      
      if ( getParameterTypes().length - 1 > i) sb.append(" , ");
    }

    return sb.toString();
  }

  public ContextFunction getCorrespondingContextFunction()
  {
    // Uses the same namespace as getQName but sets an explicit empty prefix; the parameter types
    // are copied into a new list.
    QName qname = new QName( JAVA_NS, getName(), JAVA_NS_PREFIX );
    List<String> parameterList = new ArrayList<String>();

    for ( String parameterType : getParameterTypes() )
    {
      parameterList.add( parameterType );
    }

    return new ContextFunction( qname, parameterList, getReturnType() ); 
  }
  
  private static String createParamName( String paramType, int number )
  {
    
    if ( paramType.equals("element()" )) return "element" + number ;
    
    // Only a type with exactly one colon yields its local part, e.g. "xs:string" at index 1 gives
    // "string1"; "a:b:c" or an unprefixed "foo" at index 3 fall through to "element3".
    String[] parts = paramType.split( "\\:" );

    if ( parts != null && parts.length == 2 ) return parts[ 1 ] + number ;
     
   
    return "element" + number;
  }
}
