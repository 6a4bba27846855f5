/*
 * Checked exception identified by a short string code, which is also the key of its message in the
 * strings.workshop.xml.mapper.xqparser resource bundle. It can also carry the mapper node and the
 * AST expression involved, and either of them may be null. It is the argument type of
 * IXqXQueryParserExceptionListener.giveException.
 */
package workshop.xml.mapper.document.xq.model.source;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;

import java.util.ResourceBundle;

import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class XqXQueryParserException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The codes below are bundle keys, and each needs a matching entry or getMessage fails.
     */
    public static final String INTERNAL = "internal";
    public static final String UNSUPPORTED_MULTI_ROOT = 
        "unsupported-multi-root";
    public static final String INVALID_FLWR = 
        "invalid-flwr";
    public static final String UNMATCHED_GROUP = 
        "unmatched-group";
    public static final String EXPECTED_ELEMENT = 
        "expected-element";
    public static final String UNMATCHED_ELEMENT = 
        "unmatched-element";
    public static final String UNSUPPORTED_ELEMENT_CONTENT = 
        "unsupported-element-content";
    public static final String UNKNOWN_ELEMENT = 
        "unknown-element";
    public static final String ELEMENT_CONTENT = 
        "element-content";
    public static final String UNKNOWN_ATTRIBUTE = 
        "unknown-attribute";
    public static final String ATTRIBUTE_CONTENT = 
        "attribute-content";
    
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    private static ResourceBundle RSRC_PKG = 
        ResourceUtil.getResourceBundle
            ("strings.workshop.xml.mapper.xqparser");
    
    private String _code;
    private XQAstExpression _expr;
    private MapperNodePeer _node;

    public XqXQueryParserException(String code) {
        this(code, null, null);
    }
    
    public XqXQueryParserException(
        String code, XQAstExpression expr) 
    {
        this(code, null, expr);
    }
    
    public XqXQueryParserException(
        String code, MapperNodePeer node,
        XQAstExpression expr) 
    {
        _code = code;
        _node = node;
        _expr = expr;
    }
    
    public MapperNodePeer getNode() {
        return _node;
    }
    
    public XQAstExpression getExpression() {
        return _expr;
    }
    
    /**
     * The message is looked up on each call. ResourceBundle.getString throws
     * MissingResourceException for an unknown code and NullPointerException for a null one.
     */
    public String getMessage() {
        return RSRC_PKG.getString(_code);
    }
}
