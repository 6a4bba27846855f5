/*
 * Static helpers for the XQuery mapper. They pull and tidy query text from AST nodes, strip
 * redundant parenthesis and brace wrappers, match literal XML elements against mapper peers, map
 * comparison codes to operators, build source parameters, and check XML Schema types. The largest
 * part renders an expression tree as syntax-coloured HTML. getHtmlFormattedExpression wraps the
 * output in html and code tags, then calls the overloaded formatExpressionString methods. These
 * recurse by node type and clause kind and all append to one shared StringBuffer. The current
 * indentation width travels as an int argument, and insertIndent turns it into a line break plus
 * non-breaking spaces.
 */
package workshop.xml.mapper.document.xq.model.util;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.xquery.core.ast.XQAstExprBoolean;
import com.bea.wli.ide.xquery.core.ast.XQAstExprComp;
import com.bea.wli.ide.xquery.core.ast.XQAstExprFlwr;
import com.bea.wli.ide.xquery.core.ast.XQAstExprIf;
import com.bea.wli.ide.xquery.core.ast.XQAstExprParenthesis;
import com.bea.wli.ide.xquery.core.ast.XQAstExprTypeswitch;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCVar;
import com.bea.wli.ide.xquery.core.ast.XQAstFLOClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLWClause;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstPathExpr;
import com.bea.wli.ide.xquery.core.ast.XQAstPathFunction;
import com.bea.wli.ide.xquery.core.ast.XQAstPathLiteral;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLElement;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLText;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;
import workshop.xml.mapper.document.xq.model.source.XqXQueryParserException;

public class Utils extends SchemaNodeUtils
{
  /**
   * Loaded once at class initialisation and shared by every colouring call.
   * ResourceBundle.getString throws MissingResourceException when a category lacks any of its
   * _bold, _italic or _text keys.
   */
  static ResourceBundle rsrcPkgSnytaxColor =
    ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.syntaxcolor");

  public static String getXQueryText(XQAstNode astNode) throws XqXQueryParserException
  {
    return astNode.getText();
  }

  public static String getFormattedXQuery(XQAstNode astNode) throws XqXQueryParserException
  {
    return formatBlock(getXQueryText(astNode));
  }

  /**
   * Trims the block and returns a single line unchanged. Otherwise it strips trailing whitespace
   * from every line and leading indentation from every later line. For example "a  \n    b\n  c"
   * becomes "a\nb\nc".
   */
  public static String formatBlock(String block)
  {
    block = block.trim();
    if (block.indexOf('\n') == -1)
      return block;
    // Because \s also matches line breaks, this split also removes blank lines and carriage
    // returns before a newline. For example "a\r\n\n  b" splits into "a" and "  b".
    String[] lines = block.split("\\s*\\n");
    StringBuffer orgBlock = new StringBuffer(block.length());
    orgBlock.append(lines[0]);
    for (int i = 1; i < lines.length; ++i)
    {
      orgBlock.append('\n');
      orgBlock.append(lines[i].trim());
    }
    return orgBlock.toString();
  }

  /**
   * Unwraps nested parenthesis nodes while each has exactly one child. It returns null when a
   * parenthesis holds zero or several children, such as a sequence "(a, b)". Callers in this class
   * then fall back to the original expression.
   */
  public static XQAstExpression removeParenthesis(XQAstExpression expr)
  {
    XQAstExpression out = expr;
    // 50: parenthesis node
    while (out.getNodeType() == 50)
    {
      if (out.getChildCount() != 1)
        return null;
      out = (XQAstExpression) out.getChild(0);
    }
    return out;
  }

  /**
   * Same unwrapping as removeParenthesis, applied to curly-brace nodes, with null for a brace node
   * that does not have exactly one child.
   */
  public static XQAstExpression removeCurlyBraces(XQAstExpression expr)
  {
    XQAstExpression out = expr;
    // 41: curly braces node
    while (out.getNodeType() == 41)
    {
      if (out.getChildCount() != 1)
        return null;
      out = (XQAstExpression) out.getChild(0);
    }
    return out;
  }

  /**
   * Matches on local name and namespace URI, not on the literal prefix. For "ns1:Order" with ns1
   * mapped to urn:x, a peer with local name Order and namespace urn:x matches. A missing prefix or
   * an unmapped prefix both resolve to the empty namespace, so they only match a peer whose
   * namespace is null or empty.
   */
  public static boolean checkElement(MapperNodePeer peer, XQAstXMLElement element, Map namespaces)
  {    
    String nsPrefix = null;
    String elmName = element.getName();
    int prefixSepPos = elmName.indexOf(':');
    if (prefixSepPos != -1)
    {
      nsPrefix = elmName.substring(0, prefixSepPos);
      elmName = elmName.substring(prefixSepPos + 1);
      // From here on nsPrefix holds the resolved namespace URI, or null when the prefix is
      // unmapped.
      nsPrefix = (String) namespaces.get(nsPrefix);
    }
    if (nsPrefix == null)
      nsPrefix = "";
    if (elmName.equals(peer.getLocalName()))
    {
      String namespaceUri = peer.getNamespaceUri();
      if (namespaceUri == null)
        namespaceUri = "";
      if (namespaceUri.equals(nsPrefix))
        return true;
    }
    return false;
  }

  /**
   * Codes 0–5 and 6–11 map, in the same order, onto EQ, NE, LT, LE, GT and GE; for example both 2
   * and 8 give LT. Any other code yields -1.
   */
  public static int getOperatorCode(int astCompCode)
  {
    switch (astCompCode)
    {
    case 0:
    case 6:
      return Expression.EQ;
    case 1:
    case 7:
      return Expression.NE;
    case 2:
    case 8:
      return Expression.LT;
    case 3:
    case 9:
      return Expression.LE;
    case 4:
    case 10:
      return Expression.GT;
    case 5:
    case 11:
      return Expression.GE;
    default: 
      return -1;
    }
  }

  /**
   * Mirrors getOperatorCode but returns display text with < and > escaped for HTML. An unknown
   * code gives an empty string, so the two operands are printed next to each other.
   */
  private static String getHtmlOperatorCode(int astCompCode)
  {
    switch (astCompCode)
    {
    case 0:
    case 6:
      return " = ";
    case 1:
    case 7:
      return " != ";
    case 2:
    case 8:
      return " &lt; ";
    case 3:
    case 9:
      return " &lt;= ";
    case 4:
    case 10:
      return " &gt; ";
    case 5:
    case 11:
      return " &gt;= ";
    default: 
      return "";
    }
  }

  /**
   * When xpathText is true, function arguments and boolean operands are also split onto separate
   * indented lines. If/then/else, FLWOR clauses and typeswitch always break lines.
   */
  public static String getHtmlFormattedExpression(XQAstExpression expression, boolean xpathText)
  {
   StringBuffer xpath = new StringBuffer();
   xpath.append("<html><code>");
   formatExpressionString(expression, xpath, xpathText, 0);
   xpath.append("</code></html>");
   return xpath.toString();
  }

  /**
   * The where argument is a category key; this class uses identifier, literal, markup and keyword.
   * An empty colour falls back to black. Italic wraps outside bold, so a bold, italic keyword
   * gives <i><b><font color=...>src</font></b></i>. src is inserted as given.
   */
  public static String getHtmlFormattedSyntaxColor(String where, String src)
  {
    boolean boldBit      = "true".equalsIgnoreCase(rsrcPkgSnytaxColor.getString(where+"_bold"));
    boolean italicBit    = "true".equalsIgnoreCase(rsrcPkgSnytaxColor.getString(where+"_italic"));
    String textHtmlColor = rsrcPkgSnytaxColor.getString(where+"_text");
    if(textHtmlColor.length()==0)
    	textHtmlColor = "#000000";
    String colorExp = "<font color=" + textHtmlColor + ">" + src + "</font>";
    if(boldBit)
    	colorExp = "<b>" + colorExp + "</b>";
    if(italicBit)
    	colorExp = "<i>" + colorExp + "</i>";
    return colorExp;
  }

  /**
   * Dispatches on the AST node type code. A node type not listed here appends nothing, so
   * unsupported expressions vanish from the HTML. The inset parameter is a local copy, so changes
   * made here never reach the caller.
   */
  private static void formatExpressionString(XQAstExpression expression, StringBuffer xpath, boolean xpathText, int inset)
  {
    // 30: path expression
    if (30 == expression.getNodeType())
    {
      String fullName = ((XQAstPathExpr) (Object) expression).getValue();
      // Only the first step is coloured as an identifier. "$in/a/b" renders a coloured "$in"
      // followed by plain "/a/b".
      String[] split = fullName.split("/");
      if (split.length > 0)
      {
        xpath.append(Utils.getHtmlFormattedSyntaxColor("identifier", split[0]));
        for (int s = 1; s < split.length; ++s)
          xpath.append("/").append(split[s]);
      }
    }
    // 32: path literal
    else if (32 == expression.getNodeType())
    {
      xpath.append(Utils.getHtmlFormattedSyntaxColor("literal", ((XQAstPathLiteral) (Object) expression).getValue()));
    }
    // 24: XML text
    else if (24 == expression.getNodeType())
    {
      xpath.append(Utils.getHtmlFormattedSyntaxColor("literal", ((XQAstXMLText) (Object) expression).getText()));
    }
    // 22: XML element
    else if (22 == expression.getNodeType())
    {
      // Only the element name is shown, with its tags escaped. Attributes are not rendered, while
      // expression children are rendered recursively in document order between the tags.
      String elementName = ((XQAstXMLElement) expression).getName();
      xpath.append(getHtmlFormattedSyntaxColor("markup", "&lt;" + elementName + "&gt;"));
      for (Iterator iter = expression.getChildren().iterator(); iter.hasNext();)
      {
        Object child = iter.next();
        if (child instanceof XQAstExpression)
        {
          XQAstExpression astExpr = (XQAstExpression) child;
          formatExpressionString(astExpr, xpath, xpathText, inset);
        }
      }
      xpath.append(getHtmlFormattedSyntaxColor("markup", "&lt;/" + elementName + "&gt;"));
    }
    // 31: path function call
    else if (31 == expression.getNodeType())
    {
      List parameterExpressions = expression.getChildrenByClass(XQAstExpression.class);
      String functionName = ((XQAstPathFunction)expression).getName();
      xpath.append(functionName + "(");
      // Continuation lines align under the first argument. For "concat" the inset grows by 7, the
      // name plus the opening parenthesis.
      inset += functionName.length()+1;
      for (int i = 0; i < parameterExpressions.size(); ++i)
      {
        // Redundant parentheses around an argument are dropped. If unwrapping fails, for example
        // for a sequence, the argument is rendered as it stands.
        XQAstExpression exp = removeParenthesis((XQAstExpression) parameterExpressions.get(i));
        if (exp == null)
          exp = (XQAstExpression) parameterExpressions.get(i);
        formatExpressionString(exp, xpath, xpathText, inset);
        if (i != parameterExpressions.size() - 1)
        {
          xpath.append(",");
          if(xpathText)
          	 insertIndent(xpath, inset);
          
        }
      }
      xpath.append(")");
    }
    // 45: FLWOR expression
    else if (45 == expression.getNodeType())
    {
      for (Iterator iter = expression.getChildrenByClass(XQAstFLCClause.class).iterator(); iter.hasNext();)
      {
        XQAstFLCClause flcExpr = (XQAstFLCClause) iter.next();
        formatExpressionString(flcExpr, xpath, xpathText, inset);
      }
      // A where clause is printed only when exactly one exists. Its source text, minus the first
      // six characters that hold the keyword, follows a coloured keyword rather than being
      // formatted recursively.
      List whereClauses = expression.getChildrenByClass(XQAstFLWClause.class);
      if (whereClauses.size() == 1)
      {
        xpath.append(getHtmlFormattedSyntaxColor("keyword", "where "));
        inset += "where ".length();
        xpath.append(((XQAstNode) whereClauses.get(0)).getText().substring("where ".length()));
        inset -= "where ".length();
        insertIndent(xpath, inset);
      }

      for (Iterator iter = expression.getChildrenByClass(XQAstFLOClause.class).iterator(); iter.hasNext();)
      {
        XQAstFLOClause floExpr = (XQAstFLOClause) iter.next();
        formatExpressionString(floExpr, xpath, xpathText, inset);
      }

      // The return expression is the only direct expression child of the FLWOR node. It starts on
      // a new line indented seven more than the current inset.
      List returnClauses = expression.getChildrenByClass(XQAstExpression.class);
      if (returnClauses.size() == 1)
      {
        xpath.append(getHtmlFormattedSyntaxColor("keyword", "return "));
        inset += "return ".length();
        insertIndent(xpath, inset);
        formatExpressionString((XQAstExpression) returnClauses.get(0), xpath, xpathText, inset);
        inset -= "return ".length();
        insertIndent(xpath, inset);
      }
    }
    // 53: typeswitch expression
    else if (53 == expression.getNodeType())
    {
      XQAstExpression operandExpr = null;
      XQAstExpression defaultExpr = null;

      // Children are classified by isOperandExpression. Every other expression child is taken as
      // the default branch, and if several qualify the last one wins. Case branches are rendered
      // afterwards as clauses of kind 54.
      List allChildren = expression.getChildrenByClass(XQAstExpression.class);
      if (allChildren != null)
      {
        for (Iterator iter = allChildren.iterator(); iter.hasNext();)
        {
          XQAstExpression nextExpr = (XQAstExpression) iter.next();
          if (XQAstExprTypeswitch.isOperandExpression(nextExpr))
            operandExpr = nextExpr;
          else
            defaultExpr = nextExpr;
        }
      }

      if (operandExpr != null)
      {
        xpath.append(getHtmlFormattedSyntaxColor("keyword", "typeswitch ("));
        inset += "typeswitch (".length();
        formatExpressionString(operandExpr, xpath, xpathText, inset);
        xpath.append(")");
        inset -= "typeswitch (".length();
        insertIndent(xpath, inset);
      }

      for (Iterator iter = expression.getChildrenByClass(XQAstFLCClause.class).iterator(); iter.hasNext();)
      {
        XQAstFLCClause flcExpr = (XQAstFLCClause) iter.next();
        formatExpressionString(flcExpr, xpath, xpathText, inset);
      }

      if (defaultExpr != null)
      {
        xpath.append(getHtmlFormattedSyntaxColor("keyword", "default "));
        inset += "default ".length();
        formatExpressionString(defaultExpr, xpath, xpathText, inset);
        inset -= "default ".length();
        insertIndent(xpath, inset);
      }
    }
    // 51: if expression
    else if (51 == expression.getNodeType())
    {
      List ifExpressions = expression.getChildrenByClass(XQAstExpression.class);
      // Rendered only when there are exactly three expression children: condition, then branch and
      // else branch. Any other count appends nothing. Both branches are indented four columns
      // deeper than the current inset.
      if (ifExpressions.size() == 3)
      {
        xpath.append(getHtmlFormattedSyntaxColor("keyword", ("if")));
        xpath.append(" (");
        formatExpressionString((XQAstExpression) ifExpressions.get(0), xpath, xpathText, inset);
        xpath.append(") ");

        xpath.append(getHtmlFormattedSyntaxColor("keyword", "then"));
        insertIndent(xpath, inset + 4);
        formatExpressionString((XQAstExpression) ifExpressions.get(1), xpath, xpathText, inset + 4);
        insertIndent(xpath, inset);

        xpath.append(getHtmlFormattedSyntaxColor("keyword", ("else")));
        insertIndent(xpath, inset + 4);
        formatExpressionString((XQAstExpression) ifExpressions.get(2), xpath, xpathText, inset + 4);
      }
    }
    // 43: comparison expression
    else if (43 == expression.getNodeType())
    {
      List parameterExpressions = expression.getChildrenByClass(XQAstExpression.class);
      // A comparison without exactly two operands is omitted. Each operand loses redundant
      // parentheses before the operator text from getHtmlOperatorCode is placed between them.
      if (parameterExpressions.size() == 2)
      {
        XQAstExpression left = removeParenthesis((XQAstExpression) parameterExpressions.get(0));
        if (left == null)
          left = (XQAstExpression) parameterExpressions.get(0);

        XQAstExpression right = removeParenthesis((XQAstExpression) parameterExpressions.get(1));
        if (right == null)
          right = (XQAstExpression) parameterExpressions.get(1);
        formatExpressionString(left, xpath, xpathText, inset);
        int operator = ((XQAstExprComp) expression).getOperator();
        xpath.append(getHtmlOperatorCode(operator));
        formatExpressionString(right, xpath, xpathText, inset);
      }
    }
    // 42: boolean and/or expression
    else if (42 == expression.getNodeType())
    {
      // The whole boolean chain is wrapped in one pair of parentheses, and the inset grows by one
      // so wrapped operands line up inside it.
      xpath.append("(");
      
      inset += 1;
      List parameterExpressions = expression.getChildrenByClass(XQAstExpression.class);
      for (int i = 0; i < parameterExpressions.size(); ++i)
      {
        XQAstExpression exp = removeParenthesis((XQAstExpression) parameterExpressions.get(i));
        if (exp == null)
          exp = (XQAstExpression) parameterExpressions.get(i);
        formatExpressionString(exp, xpath, xpathText, inset);
        if (i != parameterExpressions.size() - 1)
        {
          if(xpathText)
          	 insertIndent(xpath, inset);
          // Operator value 1 renders as "and"; any other value renders as "or". The keyword goes
          // between each pair of operands.
          xpath.append(getHtmlFormattedSyntaxColor("keyword",  (((XQAstExprBoolean)expression).getOperator()==1)?" and ":" or "));
        }
      }
      xpath.append(")");
      inset -= 1;
    }
    // 50: parenthesis
    else if (50 == expression.getNodeType())
    {
      // Nested parentheses collapse to a single pair. If the innermost one does not have exactly
      // one child, "()" is appended with its contents omitted.
      XQAstExpression actualExpression = removeParenthesis(expression);
      xpath.append("(");
      if (actualExpression != null)
      {
        formatExpressionString(actualExpression, xpath, xpathText, inset);
      }
      xpath.append(")");      
    }
    // 41: curly braces
    else if (41 == expression.getNodeType())
    {
      // Handled like parentheses. A brace node without a single unwrappable child prints as an
      // empty "{}".
      XQAstExpression actualExpression = removeCurlyBraces(expression);
      xpath.append("{");
      if (actualExpression != null)
      {
      formatExpressionString(actualExpression, xpath, xpathText, inset);
      }
      xpath.append("}");
    }
  }

  /**
   * Renders a for (0), let (1) or case (54) clause. It prints the keyword, then each variable with
   * its optional "as" type and a binding keyword ("in", ":=" or "return"), then the bound
   * expression. Variables are separated by ", ".
   */
  private static void formatExpressionString(XQAstFLCClause expression, StringBuffer xpath, boolean xpathText, int inset)
  {
    // clause types: 0 = for, 1 = let, 54 = case
    switch(expression.getFLCType()) 
    {
    case 0:
    	xpath.append(getHtmlFormattedSyntaxColor("keyword", "for "));
    	inset +="for ".length();
    	break;
    case 1:
    	xpath.append(getHtmlFormattedSyntaxColor("keyword", "let "));
    	inset +="let ".length();
    	break;
    case 54:
    	xpath.append(getHtmlFormattedSyntaxColor("keyword", "case "));
    	inset +="case ".length();
    	break;
    }
    
    for (Iterator iter = expression.getChildrenByClass(XQAstFLCVar.class).iterator(); iter.hasNext();)
    {
      XQAstFLCVar flcExpr = (XQAstFLCVar) iter.next();
      List acpExpr = flcExpr.getChildrenByClass(XQAstExpression.class);
      // A variable without exactly one expression child prints nothing but is still followed by
      // the separator when more variables come.
      if (acpExpr != null && acpExpr.size() == 1)
      {
        xpath.append(flcExpr.getText()+" ");
        if (flcExpr.getTestKind() != null)
        {
          xpath.append(getHtmlFormattedSyntaxColor("keyword", ("as ")));
          xpath.append(flcExpr.getTestKind()+" ");
        }

        List acpVar = flcExpr.getChildrenByClass(XQAstFLCVar.class);
        if (acpVar.size() == 1)
        {
          XQAstFLCVar asVar = (XQAstFLCVar) acpVar.get(0);
          xpath.append(getHtmlFormattedSyntaxColor("keyword", ("as ")));
          xpath.append(asVar.getText() + " ");
        }
        
        switch(expression.getFLCType()) 
        {
        case 0:
            xpath.append(getHtmlFormattedSyntaxColor("keyword", "in "));
        	break;
        case 1:
            xpath.append(getHtmlFormattedSyntaxColor("keyword", ":= "));
        	break;
        case 54:
            xpath.append(getHtmlFormattedSyntaxColor("keyword", "return "));
        	break;
        }

        XQAstExpression exp = (XQAstExpression) acpExpr.get(0);
        
        // if, FLWOR and typeswitch expressions start on their own line
        boolean formatted = false;
        // If, FLWOR and typeswitch expressions format their own lines, so they get a line break
        // first instead of wrapping parentheses. For example a let renders as "let $x := ( $a/b
        // )".
        if ((Object) exp instanceof XQAstExprIf || exp instanceof XQAstExprFlwr || (Object) exp instanceof XQAstExprTypeswitch )
        	formatted = true;
        
        // other expressions are enclosed in parentheses unless they already are
        boolean enclosedParentheses = false;
        if(formatted == false && !(exp instanceof XQAstExprParenthesis))
        	enclosedParentheses = true;
       
        if(enclosedParentheses)
        {
        	xpath.append("( ");
        }
        
        if(formatted == true)
        {
        	insertIndent(xpath, inset);
        }
        
        formatExpressionString(exp, xpath, xpathText, inset);
        
        if(enclosedParentheses)
        {
        	xpath.append(" )");
        }
      }

      if (iter.hasNext())
        xpath.append(", ");
    }
    // The keyword width added earlier is taken back off, so the closing line break returns to the
    // indentation this clause started at.
    switch(expression.getFLCType()) 
    {
    case 0:
    	inset -= "for ".length();
    	break;
    case 1:
    	inset -= "let ".length();
    	break;
    case 54:
    	inset -= "case ".length();
    	break;
    }
    insertIndent(xpath, inset);
  }
  
  /**
   * Emits one HTML line break and then inset non-breaking spaces; an inset of 3 gives
   * "<br>&nbsp;&nbsp;&nbsp;". Zero or a negative value yields just the break.
   */
  private static void insertIndent(StringBuffer xpath, int inset)
  {
	    xpath.append("<br>");
	    for (int i = 0; i < inset; i++)
	      xpath.append("&nbsp;");
  }
  
  /**
   * Renders an order-by clause. Each sort key is followed by its modifiers, keys are separated by
   * ", ", and the clause ends with a line break at the caller's indentation.
   */
  private static void formatExpressionString(XQAstFLOClause expression, StringBuffer xpath, boolean xpathText, int inset)
  {
    // print the order by
    xpath.append(getHtmlFormattedSyntaxColor("keyword", ("order by ")));
    inset += "order by ".length();

    for (Iterator iter = expression.getChildrenByClass(XQAstExpression.class).iterator(); iter.hasNext();)
    {
      XQAstExpression exp = (XQAstExpression) iter.next();

      if (((Object) exp instanceof XQAstExprIf) || (exp instanceof XQAstExprFlwr) || ((Object) exp instanceof XQAstExprTypeswitch))
        insertIndent(xpath, inset);

      formatExpressionString(exp, xpath, xpathText, inset);
      // Each modifier flag is tested on its own, so a key may show both a direction and an
      // empty-ordering modifier.
      if (expression.isAscending(exp))
        xpath.append(getHtmlFormattedSyntaxColor("keyword", (" ascending ")));
      if (expression.isDescending(exp))
        xpath.append(getHtmlFormattedSyntaxColor("keyword", (" descending ")));
      if (expression.isEmptyGreatest(exp))
        xpath.append(getHtmlFormattedSyntaxColor("keyword", (" empty greatest ")));
      if (expression.isEmptyLeast(exp))
        xpath.append(getHtmlFormattedSyntaxColor("keyword", (" empty least ")));

      if (iter.hasNext())
        xpath.append(", ");
    }
    insertIndent(xpath, inset - "order by ".length());
  }

  /**
   * Joins the raw source text of each node with commas, then normalises the result with
   * formatBlock. An empty list gives an empty string.
   */
  public static String getExpressionString(List expressions) throws XqXQueryParserException
  {
    StringBuffer xpath = new StringBuffer();
    for (int i = 0; i < expressions.size(); ++i)
    {
      xpath.append(getXQueryText((XQAstNode) expressions.get(i)));
      if (i != expressions.size() - 1)
        xpath.append(",");
    }
    return Utils.formatBlock(xpath.toString());
  }

  /**
   * One parameter per map entry, in the map's key iteration order. Each name gets a "$" prefix,
   * and its type comes from the entry's value resolved within the project.
   */
  public static Parameter[] createXqSourceParameters(IProject project, Map<String, String> parametersMap)
  {
    Parameter[] schemaParams = new Parameter[parametersMap.size()];
    String[] paramNames = parametersMap.keySet().toArray(new String[0]);
    for (int i = 0; i < paramNames.length; ++i)
    {
      schemaParams[i] = new XqParameter("$" + paramNames[i], TransformTypeFactory.createTransformType(parametersMap.get(paramNames[i]), project));
    }
    return schemaParams;
  }

  /**
   * Accepts only a prefixed name, such as "xs:string", whose prefix the namespace map binds to the
   * XML Schema namespace. The local part must then resolve in the built-in type system to a
   * built-in type. An unprefixed name returns false.
   */
  public static boolean isBuiltInType(String type, IFile xqFile, NamespaceMap xqMap)
  {
    String[] typeNamespace = type.split("\\:");
    if (typeNamespace.length < 2)
      return false;
    String prefix = typeNamespace[0];
    if (!xqMap.containsPrefix(prefix))
      return false;
    
    // getNamespace is only called after containsPrefix succeeds, so here the prefix is known to
    // the map.
    if(!xqMap.getNamespace(prefix).equals("http://www.w3.org/2001/XMLSchema"))
      return false;
    
    IXSDType xsdtype = TypeSystemCore.builtInTypeSystem().findGlobalType(new QName(xqMap.getNamespace(prefix), typeNamespace[1]), xqFile);
    
    if (xsdtype != null && xsdtype.isBuiltinType())
    {
      return true;
    }
    return false;
  }

  /**
   * Uses the same prefix and XML Schema namespace checks as isBuiltInType but skips the type
   * system lookup. It returns true only when the local part is exactly "anyType".
   */
  public static boolean isAnyType(String type, NamespaceMap xqMap)
  {
    String[] typeNamespace = type.split("\\:");
    if (typeNamespace.length < 2)
      return false;
    String prefix = typeNamespace[0];
    if (!xqMap.containsPrefix(prefix))
      return false;

    if(!xqMap.getNamespace(prefix).equals("http://www.w3.org/2001/XMLSchema"))
      return false;
    
    if (typeNamespace[1].equals("anyType"))
    	return true;
    
    return false;
  }
}
