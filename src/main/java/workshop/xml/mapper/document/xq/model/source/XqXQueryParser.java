package workshop.xml.mapper.document.xq.model.source;

import com.bea.wli.ide.xquery.core.ast.XQAstExprEnclosed;
import com.bea.wli.ide.xquery.core.ast.XQAstExprFlwr;
import com.bea.wli.ide.xquery.core.ast.XQAstExprIf;
import com.bea.wli.ide.xquery.core.ast.XQAstExprTypeswitch;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLCVar;
import com.bea.wli.ide.xquery.core.ast.XQAstFLOClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFLWClause;
import com.bea.wli.ide.xquery.core.ast.XQAstFunctionDecl;
import com.bea.wli.ide.xquery.core.ast.XQAstNSDecl;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstParam;
import com.bea.wli.ide.xquery.core.ast.XQAstPathExpr;
import com.bea.wli.ide.xquery.core.ast.XQAstPathFunction;
import com.bea.wli.ide.xquery.core.ast.XQAstUnit;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLAttr;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLElement;
import com.bea.wli.ide.xquery.core.ast.XQAstXMLText;
import com.bea.wli.ide.xquery.core.compiler.XQueryToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.FunctionFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.function.ConstantFunction;
import workshop.xml.mapper.common.model.prolog.UserFunctionDecl;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.document.xq.model.constraint.XqXQueryConstraintParser;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.prolog.MainFunctionDecl;
import workshop.xml.mapper.document.xq.model.util.Utils;

/**
 * XQuery document source parser
 */
public class XqXQueryParser {
    
    /**
     * Data model
     */
    private XqDataModel _model;
    
    /**
     * Function factory
     */
    private FunctionFactory _functionFactory;
    
    /**
     * Constraint parser
     */
    public XqXQueryConstraintParser _constraintParser;
    
    /**
     * Namespace map
     */
    private Map _nsMap;
    
    
    /**
     * Ancestor groups
     */
    private List _groups;
    
    
    /**
     * Prolog definitions
     */
    private List _prologDefs;
    
    /**
     * Prolog function definitions
     */
    private List _functionDefs;
    
    /**
     * Exception listener
     */
    private IXqXQueryParserExceptionListener _exceptionListener;
    
    /**
     * Exception list
     */
    private List _exceptions = new ArrayList();
    
    
    /**
     * CONST: Control flags for constraint parsing
     */
    private static final int
        FLAG_REPEAT     = 0x0001,                           // Enable repeat/for-each parsing
        FLAG_UNION      = 0x0002,                           // Enable union parsing
        FLAG_GROUP      = 0x0004,                           // Enable group parsing
        FLAG_GROUP_CHILD= 0x0008,                           // Enable group child parsing
        FLAG_USER       = 0x0010,                           // Enable user-defined expression
        FLAG_MODEL_GROUP= 0x0020;                           // Enable model group parsing
    /**
     * FLAG_ALL leaves out FLAG_USER, giving 0x002F. The default FLWR parse never falls back to a
     * user-defined expression.
     */
    private static final int
        FLAG_ALL        = (FLAG_REPEAT | FLAG_UNION | FLAG_GROUP | FLAG_GROUP_CHILD | FLAG_MODEL_GROUP);
    
    
    /**
     * Constructor
     * @param model Data model
     * @param listener Exception listener (can be null)
     */
    public XqXQueryParser(XqDataModel model, IXqXQueryParserExceptionListener listener) {
        _model = model;
        _functionFactory = _model.getFunctionFactory();
        _constraintParser = new XqXQueryConstraintParser(model);
        _exceptionListener = listener;
    }
    
    /**
     * Parse
     */
    public void parse()
        throws XqXQueryParserException
    {
        try {
            List exprs = null;
            MapperNodePeer node = _model.getTargetNode();
            XQAstUnit unit = _model.getAstRoot();
            
            // Clear exception list
            _exceptions.clear();
            
            // Prolog
            parseProlog(unit);
            
            // Root
            MainFunctionDecl mf = _model.getMainFunction();
            // The prolog has already been parsed, so function declarations are recorded even when
            // there is no main function.
            if(mf == null) {
                // No main function declaration found
                // Just create mappings from prolog and return
                return;
            }
            
            // Outer curly braces are removed so that the body's first expression is matched
            // directly.
            XQAstExpression body = mf.getFunctionBody();
            body = Utils.removeCurlyBraces(body);
            if(body != null) {
                exprs = new ArrayList();
                exprs.add(body);
            }
            if(exprs == null || exprs.isEmpty()) {
                // No expressions found in main body
                // Just create mappings from prolog and return
                return;
            }
            switch(SchemaNodeUtils.getNodeType(node))
            {
                case SchemaNodeUtils.COMPLEX_NODE:
                case SchemaNodeUtils.SIMPLE_NODE:
                case SchemaNodeUtils.SIMPLE_ATTRIBUTE:
                case SchemaNodeUtils.COMPLEX_ANYTYPE_NODE:
                case SchemaNodeUtils.COMPLEX_ANY_NODE:
                    // _groups must exist before any FLWR is parsed, because parseFlwr reads it for
                    // group-child matching.
                    _groups = new ArrayList();
                    parseXmlRoot(node, exprs);
                    // A group still on the list after the whole root is parsed never matched its
                    // children. It is reported as unmatched-group.
                    if(!_groups.isEmpty()) {
                        XQAstExpression expr = (XQAstExpression) _groups.get(0);
                        handleException(new XqXQueryParserException("unmatched-group", expr));
                    }
                    break;
                case SchemaNodeUtils.ROOT_ANY_NODE:
                case SchemaNodeUtils.ROOT_SIMPLE_NODE:
                    _groups = new ArrayList();
                    parseNonXmlRoot(node, exprs);
                    break;
            }
            
            // Check if exception has been thrown / list of exceptions are not null
            if(_exceptions.size() > 0) {
                // Only the first recorded problem reaches the caller. The listener has already
                // been handed every problem as it occurred.
                throw (XqXQueryParserException) _exceptions.get(0);
            }
        }
        catch(XqXQueryParserException e) {
            throw e;
        }
        catch(Exception e) {
            // Any other failure, such as a cast or null dereference deep in the tree walk, comes
            // out as the generic "internal" error without its cause.
            throw new XqXQueryParserException("internal");
        }
    }
    
    
    /**
     * Return prolog definitions
     */
    public List getPrologDefs() {
        return _prologDefs;
    }
    
    
    /**
     * Return prolog function definitions
     */
    public List getFunctionDefs() {
        return _functionDefs;
    }
    
    
    /**
     * Parse prolog
     * - Create namespace map
     * - Create function declarations
     */
    private void parseProlog(XQAstUnit unit)
    {
        // Create namespace map
        initNsMap(unit);
        
        // Create function declarations
        MainFunctionDecl mainFunctionDecl = _model.getMainFunction();
        
        List list = unit.getChildrenByClass(XQAstFunctionDecl.class);
        if(!list.isEmpty())
        {
            _functionDefs = new ArrayList(list.size());
            for(int i = 0; i < list.size(); i++)
            {
                XQAstFunctionDecl decl = (XQAstFunctionDecl) list.get(i);
                
                // If function declaration matches the main declaration, ignore
                if(mainFunctionDecl != null && decl.getName().equals(mainFunctionDecl.getName())) {
                    // The main function is skipped by name, so it never shows up among the prolog
                    // functions.
                    continue;
                }
                
                UserFunctionDecl userFunctionDecl = createPrologFunction(decl);
                if(userFunctionDecl != null) {
                    _functionDefs.add(userFunctionDecl);
                }
            }
        }
        else
        {
            // _functionDefs is null when the prolog declares no functions, and an empty list when
            // every declaration was skipped.
            _functionDefs = null;
        }
    }
    
    
    /**
     * Create prolog function based on declaration
     */
    private UserFunctionDecl createPrologFunction(XQAstFunctionDecl decl)
    {
        // Get xquery text
        // - If retrieving text fails, skip function declaration
        String text;
        try {
            text = Utils.getXQueryText(decl);
        } catch(Exception e) {
            // A declaration whose text cannot be read is left out without any error.
            return null;
        }
        
        // Get parameter types
        String functionName = decl.getName();
        String returnType = decl.getType();
        List list = decl.getChildrenByClass(XQAstParam.class);
        String[] paramTypes = new String[list.size()];
        for(int i = 0; i < paramTypes.length; i++)
        {
            XQAstParam param = (XQAstParam) list.get(i);
            paramTypes[i] = param.getType();
        }
        
        return new UserFunctionDecl(text, functionName, returnType, paramTypes);
    }
    
    
    /**
     * Create namespace map
     */
    private void initNsMap(XQAstUnit unit)
    {
        List nsList = unit.getChildrenByClass(XQAstNSDecl.class);
        _nsMap = new HashMap();
        for(int i = 0; i < nsList.size(); i++)
        {
            XQAstNSDecl nsDecl = (XQAstNSDecl) nsList.get(i);
            String xquri = nsDecl.getUri();
            String uri;
            // The URI literal still carries its quotes. Both ends are cut off and doubled inner
            // quotes of the same kind are collapsed. For example 'it''s' becomes it's.
            if(xquri.charAt(0) == '\"') {
                uri = xquri.substring(1, xquri.length() - 1).replaceAll("\"\"", "\"");
            } else {
                uri = xquri.substring(1, xquri.length() - 1).replaceAll("\'\'", "\'");
            }
            _nsMap.put(nsDecl.getPrefix(), uri);
        }
    }
    
    
    /**
     * Parse non-xml root
     */
    private void parseNonXmlRoot(MapperNodePeer node, List exprList)
        throws XqXQueryParserException
    {
        // Go to function if expressions are unrelated to child trees
        Function function = null;
        // The root expression is the only entry. Replacements keep the list at one entry, and the
        // loop retries the same slot.
        if(exprList.size() <= 1)
        {
            int childIndex = 0;
            XQAstExpression expr = null;
            
            for(int i = 0; i < exprList.size(); i++)
            {
                boolean isDebug = false;
                expr = (XQAstExpression) exprList.get(i);
                XQAstExpression debugExpr = matchDebugPattern(expr);
                if(debugExpr != null)
                {
                    isDebug = true;
                    expr = debugExpr;
                }
                
                // Skip past nullability wrapper
                XQAstExpression nullabilityExpr = matchNullabilityPattern(expr);
                expr = ((nullabilityExpr == null)? expr : nullabilityExpr);
                
                // Function wraps entire element content
                if(41 == expr.getNodeType())
                {
                    // An enclosed expression maps the whole root at once and ends the parse of
                    // this root.
                    if(exprList.size() == 1) {
                        function = parseFunction(node, expr.getChildren());
                        node.setFunction(function);
                        function.refresh();
                        return;
                    } else {
                        handleException(new XqXQueryParserException("element-content", node, expr));
                    }
                }
                
                // FLWR wraps entire element content
                else if(45 == expr.getNodeType())
                {
                    FlwrInfoSet flwrInfo = breakFlwr((XQAstExprFlwr) expr);
                    boolean isModelGroup = flwrInfo._isModelGroup;
                    
                    XQAstExpression nestedExpr = flwrInfo._nestedExpr;
                    XQAstExpression pathExpr = flwrInfo._srcPathExpr;
                    
                    // If path expression, process path later; this is so that the outer-level construct 
                    // is matched with a child in the target data model.
                    if(pathExpr != null)
                    {
                        // A model-group path takes the FLWR's place and is reprocessed at the same
                        // index.
                        exprList.set(i, pathExpr);
                        i--;
                        continue;
                    }
                    else if(nestedExpr.getNodeType() != 22 && !isModelGroup)
                    {
                    	// skip over FLWOR because the children were not supported.
                    	exprList.set(i, expr.getParent());
                    	i--;
                    	continue;
                    }
                    
                    // Get the field from the target data model
                    // - Skip any node that cannot be processed
                    // - This should only be XQAstXMLElement or pathExpr
                    childIndex = getChildIndex(node, childIndex, (isModelGroup? pathExpr : nestedExpr));
                    if(childIndex != -1)
                    {
                        MapperNodePeer childNode = (isModelGroup?
                            node.getChildParticleNodeAt(childIndex) : node.getChildElementNodeAt(childIndex));
                        childIndex++;
                        
                        // Parse flwr; skip node if parsing of FLWR fails
                        // - This could happen if expressions are nested under sort
                        try {
                            // As with complex elements, a failing FLWR is retried as its enclosing
                            // node only when no listener is set.
                            parseFlwr(childNode, flwrInfo);
                        } catch(XqXQueryParserException e) {
                            exprList.set(i, expr.getParent());
                            i--;
                            continue;
                        }
                        
                        childNode.setDebugged(isDebug);
                        
                        // Parse inner expression
                        if(isModelGroup) {
                            parseModelGroup(childNode, nestedExpr);
                        } else {
                            parseElement(childNode, (XQAstXMLElement) nestedExpr);
                        }
                    }
                    else
                    {
                        // Could not match element with FLWR argument; 
                        // skip over FLWOR because the child did not exist
                        exprList.set(i, expr.getParent());
                        i--;
                        continue;
                    }
                }
            }
            
            // Create constant or value-of function
            function = parseFunction(node, Collections.singletonList(expr));
        }
        else
        {
            // Create constant or value-of function
            function = parseFunction(node, exprList);
        }
        
        // The root ends up mapped by whatever expression the loop ended on.
        node.setFunction(function);
        function.refresh();
    }
    
    /**
     * Parsing logic if root node is xml element
     */
    private void parseXmlRoot(MapperNodePeer node, List exprList)
        throws XqXQueryParserException
    {
        if(exprList.size() > 1) {
            // With a listener only the first root expression is processed, and the rest are
            // ignored.
            handleException(new XqXQueryParserException("unsupported-multi-root"));
        }
        
        // Check if debugged
        XQAstExpression expr = (XQAstExpression) exprList.get(0);
        // Wrappers are peeled in a fixed order: debug, then nullability, then a FLWR nested in a
        // let. Each match exposes the next layer.
        XQAstExpression debugExpr = matchDebugPattern(expr);
        if(debugExpr != null)
        {
            expr = debugExpr;
            node.setDebugged(true);
        }
        
        // Skip past nullability wrapper
        XQAstExpression nullabilityExpr = matchNullabilityPattern(expr);
        if(nullabilityExpr != null)
        {
            expr = nullabilityExpr;
            node.setNullable(true);
        }
        
        // Skip past "FLWOR nested in LET" pattern
        XQAstExpression nestedFlwrExpr = matchFLWORNestedInLetPattern(expr);
        if(nestedFlwrExpr != null)
        {
            expr = nestedFlwrExpr;
        }
        
        // Process outer FLWOR immediately
        if(45 == expr.getNodeType())
        {
            // The root FLWR's constraint is applied to the root node. Only its return expression
            // is checked further, and model-group and group-child matching are disabled here.
            expr = parseFlwr(node, (XQAstExprFlwr) expr, FLAG_REPEAT | FLAG_UNION | FLAG_GROUP | FLAG_USER);
        }
        
        // A copy mapping is tried before the element check, so such a root needs no literal
        // element matching the target.
        if(parseXmlRootAsCopy(node, expr)) {
            return;
        }
        
        // Fail if the top element doesn't match
        if(22 != expr.getNodeType())
        {
            handleException(new XqXQueryParserException("expected-element", node, expr));
            return;
        }
        
        XQAstXMLElement elem = (XQAstXMLElement) expr;
        // The root element must match the target node's name and namespace as resolved through the
        // prolog prefixes.
        if(!Utils.checkElement(node, elem, _nsMap))
        {
            handleException(new XqXQueryParserException("unmatched-element", node, elem));
            return;
        }
        
        parseElement(node, elem);
    }
    
    /**
     * Try to parse the root expression as a copy function
     */
    private boolean parseXmlRootAsCopy(MapperNodePeer node, XQAstExpression expr)
    {
        Function function = _functionFactory.parseXmlCopy(node, null, Collections.singletonList(expr));
        
        if(function == null) {
            return false;
        }
        
        node.setFunction(function);
        function.refresh();
        return true;
    }
    
    
    /**
     * Parsing logic for an XML element
     */
    private void parseElement(MapperNodePeer node, XQAstXMLElement elem)
        throws XqXQueryParserException
    {
        // Reconstruct list of attrs and elements
        List attrs = new ArrayList();
        List subList = new ArrayList();
        List children = elem.getChildren();
        for(int i = 0; i < children.size(); i++)
        {
            XQAstExpression expr = (XQAstExpression) children.get(i);
            if(20 == expr.getNodeType()) {
                // Ignore XMLCData
            } 
            
            else if(22 == expr.getNodeType()) {
                subList.add(expr);
            } 
            else if (23 == expr.getNodeType()) {
                attrs.add(expr);
            } 
            else if (24 == expr.getNodeType()) {
                if (!node.isComplexType()) {
                    subList.add(expr);
                }
            } 
            else if (41 == expr.getNodeType()) {
                if (!node.isComplexType()) {
                    subList.add(expr);
                } else {
                    // For complex nodes, a lone FLWR or type-51 expression inside braces is
                    // unwrapped so that it is handled as a FLWR or if expression in its own right.
                    // Otherwise the enclosed node is kept.
                    if(expr.getChildCount() == 1) {
                        XQAstExpression flwrExpr = (XQAstExpression) expr.getChild(0);
                        if(flwrExpr.getNodeType() == 45 || flwrExpr.getNodeType() == 51) {
                            subList.add(flwrExpr);
                        } else {
                            subList.add(expr);
                        }
                        
                    } else {
                        // With several enclosed children, only the first is considered for
                        // unwrapping, and only when it has type 51.
                        XQAstExpression eflwrExpr = (XQAstExpression) expr.getChild(0);
                        if (eflwrExpr != null && eflwrExpr.getNodeType() == 51) {
                            subList.add(eflwrExpr);
                        } else {
                            subList.add(expr);
                        }
                    }
                }
            } else {
                // With a listener, unsupported content is recorded and the remaining children are
                // still collected.
                handleException(new XqXQueryParserException("unsupported-element-content", node, expr));
            }
        }
        
        // Parse attributes: Errors are thrown here
        if(attrs.size() > 0) {
            parseAttributes(node, attrs);
        }
        
        switch(Utils.getContentType(node))
        {
            case SchemaNodeUtils.EMPTY_CONTENT:
                assert false : "Not supported";
                handleException(new XqXQueryParserException("internal"));
                break;
            case SchemaNodeUtils.SIMPLE_CONTENT:
                parseSimpleElement(node, elem, subList);
                break;
            case SchemaNodeUtils.COMPLEX_CONTENT:
                // Expand node if recursive
                if (!subList.isEmpty()) {
                    // Expansion happens before the child count is read, so the count and the index
                    // lookups below use the expanded children.
                    expandIfRecursive(node);

                    // A single child that is xs:any gets its own handling. Any other shape goes
                    // through ordered child matching.
                    switch (node.getChildElementCount()) {
                    case 0:
                        parseComplexElement_NoChild(node, elem, subList);
                        break;
                    case 1:
                        if (SchemaNodeUtils.isNodeAny(node
                                .getChildParticleNodeAt(0)))
                            parseComplexElement_ChildAny(node, elem, subList);
                        else
                            parseComplexElement(node, subList);
                        break;
                    default:
                        parseComplexElement(node, subList);
                    }
                }
                break;
        }
    }
    
    
    /**
     * Expand node if recursive
     */
    private void expandIfRecursive(MapperNodePeer node)
    {
        if(node.isRecursive()) {
            node.expandRecursiveNode();
            // Nodes created by expansion get their namespace prefixes here.
            _model.setNamespacePrefix(node);
        }
    }
    
    
    /**
     * Parsing logic if node has simple content (text only)
     */
    private void parseSimpleElement(MapperNodePeer node, XQAstXMLElement elem, List children)
        throws XqXQueryParserException
    {
        Function function = null;
        switch(children.size())
        {
            case 0:
                // Do nothing
                break;
            case 1:
                XQAstExpression expr = (XQAstExpression) children.get(0);
                if(24 == expr.getNodeType())
                {
                    String value = ((XQAstXMLText) (Object) expr).getValue();
                    // Numbers stay bare. Other text is quoted, with embedded double quotes
                    // doubled: He said "hi" becomes "He said ""hi""".
                    if(!ConstantFunction.matchNumber(value)) {
                        value = ("\"" + value.replaceAll("\"", "\"\"") + "\"");
                    }
                    function = _functionFactory.createConstantFunction(node, value);
                }
                else if(41 == expr.getNodeType())
                {
                    function = parseFunction(node, expr.getChildren());
                }
                else
                {
                    handleException(new XqXQueryParserException("element-content", node, expr));
                }
                
                node.setFunction(function);
                if(function != null)
                {
                    function.refresh();
                }
                break;
            default:
                handleException(new XqXQueryParserException("element-content", node, elem));
        }
    }
    
    
    /**
     * Parsing logic if node has complex content but no child elements
     */
    private void parseComplexElement_NoChild(MapperNodePeer node, XQAstXMLElement elem, List children)
        throws XqXQueryParserException
    {
        Function function = null;
        // Complex content without child elements accepts exactly one expression. The caller
        // guarantees the list is not empty.
        if(children.size() > 1)
        {
            handleException(new XqXQueryParserException("element-content", node, elem));
            return;
        }
        
        XQAstExpression expr = (XQAstExpression) children.get(0);
        // A literal element is kept as formatted XQuery text in a user-defined function.
        if(22 == expr.getNodeType())
        {
            String value = Utils.getFormattedXQuery(expr);
            function = _functionFactory.createUserFunction(node, value);
        }
        else if(45 == expr.getNodeType() || 51 == expr.getNodeType())
        {
            // Process FLWR or if-expression as user-defined expression
            function = parseFunction(node, children);
        }
        else if(41 == expr.getNodeType())
        {
            function = parseFunction(node, expr.getChildren());
        }
        
        node.setFunction(function);
        function.refresh();
    }
    
    
    /**
     * Parsing logic if node has complex content and one child element 'child'
     */
    private void parseComplexElement_ChildAny(MapperNodePeer node, XQAstXMLElement elem, List children)
        throws XqXQueryParserException
    {
        // By here, we know that the child is xs:any
        Function function = null;
        if(children.size() > 1)
        {
            handleException(new XqXQueryParserException("element-content", node, elem));
            return;
        }
        
        XQAstExpression expr = (XQAstExpression) children.get(0);
        MapperNodePeer childNode = node.getChildParticleNodeAt(0);
        
        if(41 == expr.getNodeType())
        {
            // Several enclosed expressions are mapped on the parent. A single one is mapped on the
            // xs:any child, and node is switched so that setFunction below targets it.
            if(expr.getChildCount() > 1) {
                // If more than 1 child expressions are found, create function on parent
                function = parseFunction(node, expr.getChildren());
            } else {
                // If 1 expression found, create function on the child node
                function = parseFunction(childNode, expr.getChildren());
                node = childNode;
            }
        }
        else if(22 == expr.getNodeType())
        {
            // Create user function for child node
            String value = Utils.getFormattedXQuery(expr);
            function = _functionFactory.createUserFunction(childNode, value);
            node = childNode;
        }
        else if(45 == expr.getNodeType())
        {
            // REVIEW: It's easier for programming to assume that a FLWR expression has been parsed successfully.
            //         But this may not necessarily be the case, therefore the following try-catch
            try {
                // If the FLWR cannot be parsed, expr stays as the FLWR itself, and the whole FLWR
                // becomes the child's function.
                expr = parseFlwr(childNode, (XQAstExprFlwr) expr, FLAG_USER | FLAG_UNION | FLAG_REPEAT);
            } catch(XqXQueryParserException e) {
                // Do nothing; already handled
            }
            function = parseFunction(childNode, Collections.singletonList(expr));
            node = childNode;
        }
        else if(51 == expr.getNodeType())
        {
            // Create function for child node from if-expression
            function = parseFunction(childNode, Collections.singletonList(expr));
            node = childNode;
        }
        
        node.setFunction(function);
        function.refresh();
    }
    
    
    /**
     * Parse complex element with children
     */
    private void parseComplexElement(MapperNodePeer node, List children)
        throws XqXQueryParserException
    {
        // Get first child; could be constant or dynamic expression
        XQAstExpression firstExpr = null;
        if(children.size() > 0) {
            firstExpr = (XQAstExpression) children.get(0);
        }
        
        int childIndex = 0;
        
        // Process children;
        // - use while loop so that replaced entries are processed again
        int i = 0;
        while(i < children.size())
        {
            boolean isDebug = false;
            boolean isNullable = false;
            Object next = children.get(i);
            // A replaced entry can be a parent node that is not an expression. In that case the
            // whole element falls back to one function built from the first child, and the loop
            // stops.
            if(!(next instanceof XQAstExpression))
            {
                List funcExprs = new ArrayList();
                funcExprs.add(firstExpr);
                Function function = parseFunction(node, funcExprs);
                node.setFunction(function);
                function.refresh();
                break;
            }
            
            XQAstExpression expr = (XQAstExpression) children.get(i);
            XQAstExpression debugExpr = matchDebugPattern(expr);
            if(debugExpr != null)
            {
                isDebug = true;
                expr = debugExpr;
            }
            
            // Skip past nullability wrapper
            XQAstExpression nullabilityExpr = matchNullabilityPattern(expr);
            if(nullabilityExpr != null) {
                isNullable = true;
            } else {
                nullabilityExpr = expr;
            }
            
            // Child can be XMLElem, Enclosed (1 child permitted) or FLWR
            if(22 == nullabilityExpr.getNodeType())
            {
                XQAstXMLElement elem = (XQAstXMLElement) nullabilityExpr;
                
                // Get field from the target data model
                int foundIndex = getChildIndex(node, childIndex, elem);
                // An element that does not match any remaining schema child, in order, is reported
                // and does not move childIndex.
                if(foundIndex == -1)
                {
                    handleException(new XqXQueryParserException("unknown-element", node, nullabilityExpr));
                }
                else
                {
                    childIndex = foundIndex;
                    MapperNodePeer childNode = node.getChildElementNodeAt(childIndex);
                    childIndex++;
                    
                    childNode.setDebugged(isDebug);
                    childNode.setNullable(isNullable);
                    
                    // Parse inner expression
                    parseElement(childNode, elem);
                }
            }
            else if(41 == nullabilityExpr.getNodeType())
            {
                // An enclosed expression is accepted only as the element's sole content. It then
                // maps the parent node itself.
                if(children.size() != 1) {
                    handleException(new XqXQueryParserException("element-content", node, nullabilityExpr));
                } else {
                    // Process every function that's not a path expression as a user-defined function
                    Function function = parseFunction(node, nullabilityExpr.getChildren());
                    node.setFunction(function);
                    function.refresh();
                }
            }
            else if(45 == nullabilityExpr.getNodeType())
            {
                FlwrInfoSet flwrInfo = breakFlwr((XQAstExprFlwr) nullabilityExpr);
                boolean isModelGroup = flwrInfo._isModelGroup;
                
                XQAstExpression nestedExpr = flwrInfo._nestedExpr;
                XQAstExpression pathExpr = flwrInfo._srcPathExpr;
                
                // If path expression, process path later; this is so that the outer-level construct 
                // is matched with a child in the target data model.
                if(pathExpr != null && pathExpr instanceof XQAstExprFlwr)
                {
                    // Process a flwr with its own path as a new flwr
                    //  replace 'expr' with 'pathExpr'
                    children.set(i, pathExpr);
                    // The net index change is zero, so the replaced entry is reprocessed in the
                    // same slot.
                    i--;
                    i++;
                    continue;
                }
                else if(nestedExpr.getNodeType() != 22 && !isModelGroup)
                {
                	// skip over FLWOR because the children were not supported.
                	children.set(i, expr.getParent());
                	// A FLWR whose return is neither an element nor a model group is replaced by
                	// its enclosing node and retried at the same index.
                	i--;
                	i++;
                	continue;
                }
                
                // Get the field from the target data model
                // - Skip any node that cannot be processed
                // - This should only be XQAstXMLElement or pathExpr
                childIndex = getChildIndex(node, childIndex, (isModelGroup? pathExpr : nestedExpr));
                if(childIndex != -1)
                {
                    // Get child node
                    MapperNodePeer childNode = (isModelGroup?
                        node.getChildParticleNodeAt(childIndex) : node.getChildElementNodeAt(childIndex));
                    childIndex++;
                    
                    // Parse flwr; skip node if parsing of FLWR fails
                    // - This could happen if expressions are nested under sort
                    try {
                        parseFlwr(childNode, flwrInfo);
                    } catch(XqXQueryParserException e) {
                        // Without a listener, a failed FLWR throws and the entry is retried as its
                        // parent. With a listener, the failure is only recorded, and parsing goes
                        // on with this child.
                        children.set(i, expr.getParent());
                        i--;
                        i++;
                        continue;
                    }
                    
                    childNode.setDebugged(isDebug);
                    
                    // Parse inner expression
                    if(isModelGroup) {
                        parseModelGroup(childNode, nestedExpr);
                    } else {
                        parseElement(childNode, (XQAstXMLElement) nestedExpr);
                    }
                    
                    // Nullability is applied after the inner element is parsed.
                    childNode.setNullable(isNullable);
                }
                else
                {
                    // Could not match element with FLWR argument; 
                    // skip over FLWOR because the child did not exist
                    children.set(i, expr.getParent());
                    // Together with the increment below, this leaves i unchanged, so the parent
                    // put in this slot is handled next.
                    i--;
                }
            }
            
            i++;
        }
    }
    
    
    /**
     * Parse model group
     * - Create a call to the model group function
     * - Parse its typeswitch branches if possible
     */
    private void parseModelGroup(MapperNodePeer node, XQAstExpression expr)
        throws XqXQueryParserException
    {
        // Call to model group function
        List exprs = new ArrayList();
        exprs.add(expr);
        node.setFunction(parseFunction(node, exprs));
        
        // Ignore if not typeswitch expr
        if(!((Object) expr instanceof XQAstExprTypeswitch)) {
            // Only a typeswitch gets its branches mapped. Otherwise the node keeps just the call.
            return;
        }
        
        // Get sub branches of typeswitch expr
        List flwrClauses = ((XQAstExprTypeswitch) (Object) expr).getChildrenByClass(XQAstFLCClause.class);
        if(flwrClauses.size() == 0) {
            return;
        }
        
        // Gather branches
        //  key = element(xxx), value = list of expressions
        Map branches = new HashMap();
        for(Object flwrClause : flwrClauses)
        {
            XQAstFLCClause clause = (XQAstFLCClause) flwrClause;
            List flwrVars = clause.getChildrenByClass(XQAstFLCVar.class);
            // Clauses with more than one variable or more than one expression are ignored.
            if(flwrVars.size() != 1) {
                continue;
            }
            
            XQAstFLCVar flwrVar = (XQAstFLCVar) flwrVars.get(0);
            String key = flwrVar.getTestKind();
            List exprList = flwrVar.getChildrenByClass(XQAstExpression.class);
            if(exprList.size() != 1) {
                continue;
            }
            
            // Branches are keyed by their test, for example element(p:a). If two clauses share a
            // test, the later one wins.
            branches.put(key, exprList);
        }
        
        // Match child
        for(MapperNodePeer child : (Vector<MapperNodePeer>) node.getChildren())
        {
            // A child is mapped only when a branch tests exactly element(QName) for that child's
            // QName.
            List exprList = (List) branches.get("element(" + child.getNodeQName() + ")");
            if(exprList != null)
            {
                Function function = parseFunction(child, exprList);
                child.setFunction(function);
                function.refresh();
            }
        }
    }
    
    
    /**
     * Get the field's index from the target data model
     *  - Return -1 if not found
     */
    private int getChildIndex(MapperNodePeer parent, int childIndex, XQAstExpression expr)
    {
        String field = null;    // Element name
        String uri = "";        // Namespace
        MapperNodePeer result = null;
        
        switch(expr.getNodeType())
        {
            case 22:
                field = ((XQAstXMLElement) expr).getName();
                break;
            case 30:
                field = ((XQAstPathExpr) (Object) expr).getText();
                break;
        }
        
        if(field != null)
        {
            // Strip path
            if(field.indexOf("/") != -1) {
                // Only the first step is removed. "a/b/c" becomes "b/c".
                field = field.substring(field.indexOf("/") + 1);
            }
            
            // Strip namespace; get uri
            int colon = field.indexOf(':');
            // A prefix is resolved through the prolog namespace declarations, and the local part
            // alone is compared with schema names.
            if(colon != -1) {
                String prefix = field.substring(0, colon);
                field = field.substring(colon + 1);
                uri = (String) _nsMap.get(prefix);
            }
        }
        
        switch(expr.getNodeType())
        {
            case 22:
                int i = 0;
                // i counts every child element, and childIndex is bumped on each mismatch from the
                // start point onward. The two stay equal, so the returned childIndex is the
                // match's position. Example: start 2, children a,b,c,d, field "d". c mismatches
                // and childIndex becomes 3, then d matches and 3 is returned.
                for(Iterator childIter = parent.getChildElementNodes().iterator();; i++)
                {
                    MapperNodePeer child = null;
                    if(childIter.hasNext()) {
                        child = (MapperNodePeer) childIter.next();
                    } else {
                        break;
                    }
                    
                    // Children before childIndex are skipped. Target elements must therefore
                    // appear in the same order as the schema children, and each match moves the
                    // start point for later siblings.
                    if(i < childIndex) {
                        continue;
                    }
                    
                    // Compare the names with the path
                    // - Skip if not equal
                    if(!field.equals(child.getLocalName())) {
                        childIndex++;
                        continue;
                    }
                    
                    // Get current child node's namespace
                    // - Set to empty if null
                    String curUri = child.getNamespaceUri();
                    if(curUri == null) {
                        curUri = "";
                    }
                    
                    // Compare the uri with import namespace
                    // - Skip if not equal && current namespace is not empty
                    if(!uri.equals(curUri) && curUri.trim().length() != 0)
                    {
                        // A child with no namespace, or a blank one, matches whatever the prefix
                        // resolved to. An unprefixed name keeps uri "", so it matches only
                        // children without a namespace.
                        childIndex++;
                        continue;
                    }
                    
                    result = child;
                    break;
                }
                break;
            case 30:
                // A path selects the first model group at or after childIndex whose nested element
                // names all occur as substrings of the path text. A model group with no child
                // elements matches any path.
                for(; childIndex < parent.getChildParticleNodeCount(); childIndex++)
                {
                    MapperNodePeer childNode = parent.getChildParticleNodeAt(childIndex);
                    if(!(childNode instanceof ModelGroupNodePeer)) {
                        continue;
                    }
                    
                    boolean matched = true;
                    Vector nestedChildren = childNode.getChildElementNodes();
                    for(Object nestedChild : nestedChildren)
                    {
                        MapperNodePeer child = (MapperNodePeer) nestedChild;
                        if(!field.contains(child.getNodeName()))
                        {
                            matched = false;
                            break;
                        }
                    }
                    
                    if(matched)
                    {
                        result = childNode;
                        break;
                    }
                }
                break;
        }
        
        // Node types other than 22 and 30 never set a result, so they always yield -1.
        return ((result == null)? -1 : childIndex);
    }
    
    
    /**
     * Parse attributes
     */
    private void parseAttributes(MapperNodePeer node, List attrs)
        throws XqXQueryParserException
    {
        // Expand node if recursive
        expandIfRecursive(node);
        
        // Create mapping between attrs in schema and in xml
        // Format: <attr-name>,<attr-namespace>
        Map attrMap = new HashMap();
        for(int i = 0; i < node.getAttributeNodeCount(); i++)
        {
            MapperNodePeer attr = node.getAttributeNodeAt(i);
            String key = attr.getLocalName();
            String uri = attr.getNamespaceUri();
            
            // Schema attributes are keyed by local name, or "local,uri" when they have a
            // namespace. Example: id in namespace U gives the key "id,U".
            if(uri != null && uri.length() > 0) {
                key = (key + ',' + uri);
            }
            attrMap.put(key, attr);
        }
        
        // Check if attr matches
        for(int i = 0; i < attrs.size(); i++)
        {
            XQAstXMLAttr attr = (XQAstXMLAttr) attrs.get(i);
            String attrName = attr.getName();
            int colon = attrName.indexOf(':');
            if(colon != -1)
            {
                // Source attributes are keyed the same way: p:id with p declared as U becomes
                // "id,U". An unprefixed name only matches an attribute without a namespace.
                String prefix = attrName.substring(0, colon);
                attrName = attrName.substring(colon + 1);
                String nsUri = (String) _nsMap.get(prefix);
                attrName = (attrName + ',' + nsUri);
            }
            
            MapperNodePeer attrNode = (MapperNodePeer) attrMap.get(attrName);
            if(attrNode == null)
            {
                handleException(new XqXQueryParserException("unknown-attribute", node, attr));
            }
            else
            {
                parseAttribute(attrNode, attr);
            }
        }
    }
    
    
    /**
     * Parse attribute; attribute can contain expressions
     */
    private void parseAttribute(MapperNodePeer node, XQAstXMLAttr attr)
        throws XqXQueryParserException
    {
        Function function = null;
        List children = attr.getChildren();
        boolean isApostrophe = attr.getApos();
        
        switch(children.size())
        {
            case 0:
                // Create empty constant
                function = _functionFactory.createConstantFunction(node, "\"\"");
                break;
            case 1:
                XQAstExpression expr = (XQAstExpression) children.get(0);
                if(24 == expr.getNodeType())
                {
                    String value = ((XQAstXMLText) (Object) expr).getValue();
                    // Non-numeric text becomes a string literal in the quote style the attribute
                    // itself used.
                    if(!ConstantFunction.matchNumber(value)) {
                        if(isApostrophe) {
                            value = ('\'' + value + '\'');
                        } else {
                            value = ('\"' + value + '\"');
                        }
                    }
                    function = _functionFactory.createConstantFunction(node, value);
                }
                else if(41 == expr.getNodeType())
                {
                    // Skip past nullability wrapper
                    XQAstExpression nullabilityExpr = (expr.getChildCount() == 1)?
                        matchNullabilityPattern((XQAstExpression) expr.getChild(0)) : null;
                    // Nullability is reset here for every enclosed attribute value, not only set
                    // when the wrapper is found.
                    node.setNullable(nullabilityExpr != null);
                    function = parseFunction(node, (nullabilityExpr == null)?
                        expr.getChildren() : Collections.singletonList(nullabilityExpr));
                }
                else
                {
                    handleException(new XqXQueryParserException("attribute-content", node, attr));
                }
                break;
            default:
                handleException(new XqXQueryParserException("attribute-content", node, attr));
        }
        node.setFunction(function);
        if(function != null) {
            function.refresh();
            // Only attributes that received a function are flagged as mapped.
            node.setMapped(true);
        }
    }
    
    
    /**
     * Parse flwr with the given flags
     * - Create repeat / group / union node given expression
     * - Return the expression nested in the flwr
     */
    private XQAstExpression parseFlwr(MapperNodePeer node, XQAstExprFlwr flwrExpr, int flags)
        throws XqXQueryParserException
    {
        FlwrInfoSet flwrInfo = breakFlwr(flwrExpr);
        parseFlwr(node, flwrInfo, flags);
        return flwrInfo._nestedExpr;
    }
    
    
    /**
     * Break-up flwr into - 
     *   - flwr expression
     *   - flwr let result flag (true if let-result flwr)
     *   - model group flag and path-info
     *   - child expression
     */
    private FlwrInfoSet breakFlwr(XQAstExprFlwr flwrExpr)
    {
        FlwrInfoSet result = new FlwrInfoSet();
        
        // Flag let-result flwr
        if(XqXQueryConstraintParser.matchLetResultPattern(flwrExpr) != null) {
            result._hasLetResult = true;
        }
        
        // Flag model group flwr
        XQAstExpression expr = flwrExpr;
        // Only model-group FLWRs get a source path, so _srcPathExpr stays null for all others.
        if(XqXQueryConstraintParser.matchModelGroupPattern(flwrExpr) != null) {
            result._isModelGroup = true;
        }
        
        // Get model group path
        if(result._isModelGroup) {
            result._srcPathExpr = XqXQueryConstraintParser.matchModelGroupPath(flwrExpr);
        }
        
        // Split flwr from its return expression
        if(expr.getNodeType() == 45) {
            result._flwrExpr = (XQAstExprFlwr) expr;
            // The FLWR's last child is its return expression, and that is what callers map to the
            // target child.
            expr = (XQAstExpression) ((XQAstExprFlwr) expr).getLastChild();
        }
        result._nestedExpr = expr;
        
        return result;
    }
    
    /**
     * Parse FLWR with default flags
     */
    private void parseFlwr(MapperNodePeer node, FlwrInfoSet flwrInfo)
        throws XqXQueryParserException
    {
        parseFlwr(node, flwrInfo, FLAG_ALL);
    }
    
    /**
     * Parse FLWR
     */
    private void parseFlwr(MapperNodePeer node, FlwrInfoSet flwrInfo, int flags)
        throws XqXQueryParserException
    {
        // Nothing is parsed when breakFlwr was given no FLWR.
        if(flwrInfo._flwrExpr == null) {
            return;
        }
        
        // Check if FLWR is valid
        if(flwrInfo._flwrExpr.getChildrenByClass(XQAstFLCClause.class).size() != 1)
        {
            // Only FLWRs with exactly one for/let clause are mapped.
            handleException(new XqXQueryParserException("invalid-flwr", node, flwrInfo._flwrExpr));
            return;
        }
        
        // Parse constraint through different constraint parsing functions
        Constraint constraint = null;
        // The order of these tests decides the constraint when a FLWR fits several shapes: model
        // group, union, group, group child, repeat, then user-defined. The first parser that
        // returns non-null wins.
        if((flags & FLAG_MODEL_GROUP) != 0 && ((constraint = _constraintParser.parseModelGroup(
            node, flwrInfo._flwrExpr)) != null))
        {
            // Do nothing
        }
        else if((flags & FLAG_UNION) != 0 && ((constraint = _constraintParser.parseUnion(
            node, flwrInfo._flwrExpr)) != null))
        {
            // Do nothing
        }
        else if((flags & FLAG_GROUP) != 0 && ((constraint = _constraintParser.parseGroup(
            node, flwrInfo._flwrExpr)) != null))
        {
            // If group matches, add to stack
            _groups.add(constraint);
        }
        else if((flags & FLAG_GROUP_CHILD) != 0 && !_groups.isEmpty() && ((constraint = _constraintParser.parseGroupChild(
            node, flwrInfo._flwrExpr, _groups)) != null))
        {
            // Do nothing
        }
        else if((flags & FLAG_REPEAT) != 0 && ((constraint = _constraintParser.parseRepeat(
            node, flwrInfo._flwrExpr)) != null))
        {
            // Do nothing
        }
        else if((flags & FLAG_USER) != 0)
        {
            // An expression that does not match the conditions above
            // results in user-defined expression
            constraint = _constraintParser.parseUser(node, flwrInfo._flwrExpr, flwrInfo._hasLetResult);
        }
        
        // This includes the case where no enabled flag matched. Under FLAG_ALL, which lacks
        // FLAG_USER, an unrecognised FLWR always ends here instead of becoming a user-defined
        // expression.
        if(constraint == null)
        {
            handleException(new XqXQueryParserException("invalid-flwr", node, flwrInfo._flwrExpr));
            return;
        }
    }
    
    
    /**
     * Parse function
     * - Return value-of / constant / user function (depending on what can be supported)
     */
    private Function parseFunction(MapperNodePeer node, List exprList)
        throws XqXQueryParserException
    {
        String value = Utils.getExpressionString(exprList);
        // parseFunction already refreshes the function. Callers refresh it again after
        // setFunction.
        Function function = _functionFactory.parse(node, value, exprList);
        function.refresh();
        
        return function;
    }
    
    /**
     * Match expression with debug pattern.
     * Debug pattern contains a single clause binding $__debug to an empty sequence
     *   If pattern matches, return the flwr's return expression
     *   If not, return null
     */
    public static XQAstExpression matchDebugPattern(XQAstExpression expr)
    {
        // Check expression
        if(expr.getNodeType() != 45) {
            return null;
        }
        
        // Check flwr-clause
        if(!expr.getChildrenByClass(XQAstFLWClause.class).isEmpty()) {
            return null;
        }
        List flcClauses = expr.getChildrenByClass(XQAstFLCClause.class);
        if(flcClauses.size() != 1) {
            return null;
        }
        XQAstFLCClause flcClause = (XQAstFLCClause) flcClauses.get(0);
        if(flcClause.getFLCType() != 0) {
            return null;
        }
        if(flcClause.getChildren().size() != 1) {
            return null;
        }
        XQAstFLCVar flcVar = (XQAstFLCVar) (Object) flcClause.getChild(0);
        if(!"$__debug".equals(flcVar.getName())) {
            return null;
        }
        XQAstExpression child = (XQAstExpression) flcVar.getChild(0);
        // $__debug must be bound to a childless type-50 expression. The return expression is then
        // unwrapped.
        if(child.getNodeType() != 50 || child.getChildCount() != 0) {
            return null;
        }
        
        // If all matches, return child
        return (XQAstExpression) expr.getLastChild();
    }

    
    /**
     * Expressions like below contains nested FLWOR within FLWOR. 
     * The inner FLWOR must be processed before the outer FLWOR.
     *  
     *  let $x := 
     *  	for $i in (/xml/width, 1)[/xml, 2] 
     *  	return concat(concat(/xml, +', '), $i)  
     *  return ($x)[/xml]
     */
	public static XQAstExpression matchFLWORNestedInLetPattern(
			XQAstExpression expr) {
		XQAstExpression ret = null;

		do {
			// The outer FLWR must have exactly two children: one for/let clause and one path
			// expression.
			if ((expr.getNodeType() != 45)
					|| (expr.getChildCount() != 2)) {
				break;
			}
			List list = expr.getChildrenByClass(XQAstFLCClause.class);
			if (list.size() != 1) {
				break;
			}
			if (expr.getChildrenByClass(XQAstPathExpr.class).size() != 1) {
				break;
			}
			XQAstNode clause = (XQAstNode) list.get(0);

			if (clause.getChildCount() != 1) {
				break;
			}
			clause = clause.getChild(0); // variable
			if ((clause.getNodeType() != 47)
					|| (clause.getChildCount() != 1)) {
				break;
			}
			// The single variable (type 47) must be bound to a FLWR. That inner FLWR is returned
			// and the outer return path is dropped.
			clause = clause.getChild(0); // flowrexpr
			if (clause.getNodeType() != 45) {
				break;
			}
			// every parsable part is parsed
			ret = (XQAstExpression) clause;
		} while (false);
		return ret;
	}


    
    /**
     * Match expression with given pattern
     *   If pattern matches, return modified expression
     *   If not, return null
     */
    public static XQAstExpression matchNullabilityPattern(XQAstExpression expr)
    {
        // Check expression
        if(expr.getNodeType() != 45) {
            return null;
        }
        
        // Check flwr-clause
        List list = ((XQAstExprFlwr) expr).getChildrenByClass(XQAstFLCClause.class);
        // Both nullability shapes need exactly one for/let clause.
        if(list.size() != 1) {
            return null;
        }
        
        // Match single nested flwr generated for nullable expressions
        if(((XQAstExprFlwr) expr).getChildrenByClass(XQAstExprFlwr.class).size() == 1) {
            // Exactly one nested FLWR selects the for-wrapped form. Otherwise exactly one if
            // expression selects the plain form. Neither shape returns null.
            return matchNullabilityPattern_forexpr(expr);
        }
        
        // Match single if statement generated for nullability
        else if(((XQAstExprFlwr) expr).getChildrenByClass(XQAstExprIf.class).size() == 1) {
            return matchNullabilityPattern_ifexpr(expr);
        }
        
        return null;
    }
    
    /**
     * Match a for-expression wrapping a nullability if-pattern
     *   If pattern matches, return the restructured flwr
     *   If not, return null
     */
    private static XQAstExpression matchNullabilityPattern_forexpr(XQAstExpression expr)
    {
        XQAstExprFlwr flwr = (XQAstExprFlwr) expr;
        XQAstFLCVar flcVar;
        XQAstFLCClause flcClause;
        
        // Check first part of if-pattern
        List flcClauses = flwr.getChildrenByClass(XQAstFLCClause.class);
        if(flcClauses.size() != 1) return null;
        flcClause = (XQAstFLCClause) flcClauses.get(0);
        if(flcClause.getChildrenByClass(XQAstFLCVar.class).size() != 1) return null;
        flcVar = (XQAstFLCVar) (Object) flcClause.getChild(0);
        // An order-by clause on the outer FLWR rules out the pattern.
        if(!flwr.getChildrenByClass(XQAstFLOClause.class).isEmpty()) return null;
        
        // Convert inner for expr and restructure
        List flwrList = flwr.getChildrenByClass(XQAstExprFlwr.class);
        if(flwrList.size() != 1) return null;
        expr = (XQAstExpression) flwrList.get(0);
        // The nested FLWR must itself match the $__nullable if-pattern. That call already replaces
        // the then-element's content.
        expr = matchNullabilityPattern_ifexpr(expr);
        if(expr == null) return null;
        
        // Check else sub-expression of for-expr, unless a node without function binds the for variable itself
        XQAstNode bound = ((XQAstNode) flwrList.get(0)).getChild(0).getChild(0).getChild(0);
        // The for variable is compared with the text of the expression bound inside the nested
        // FLWR: nested FLWR, its clause, its variable, then the bound expression. When that bound
        // expression is the for variable itself, the checks on the then-element are skipped.
        if(!flcVar.getName().equals(bound.getText())) {
            // Otherwise the then-element must hold exactly one enclosed path function whose single
            // path is the for variable. Any other shape means no match.
            List list = expr.getChildrenByClass(XQAstExprEnclosed.class);
            if(list.size() != 1) return null;
            XQAstExprEnclosed encExpr = (XQAstExprEnclosed) list.get(0);
            list = encExpr.getChildrenByClass(XQAstPathFunction.class);
            if(list.size() != 1) return null;
            XQAstPathFunction pathFunction = (XQAstPathFunction) list.get(0);
            list = pathFunction.getChildrenByClass(XQAstPathExpr.class);
            if(list.size() != 1) return null;
            XQAstPathExpr pathExpr = (XQAstPathExpr) list.get(0);
            if(!pathExpr.getValue().equals(flcVar.getName())) return null;
        }
        
        // Strip first-half of nested if-then-else, keeping a where clause
        List whereClauses = flwr.getChildrenByClass(XQAstFLWClause.class);
        // Matching rewrites the AST in place. The outer FLWR keeps its single for/let clause, only
        // the first where clause, and the restored then-element. Other clauses are dropped, and a
        // successful match cannot be undone.
        flwr.clearChildren();
        flwr.addChild(flcClause);
        if(!whereClauses.isEmpty()) flwr.addChild((XQAstNode) whereClauses.get(0));
        flwr.addChild(expr);
        return flwr;
    }
    
    /**
     * Match the $__nullable if-then-else pattern
     *   If pattern matches, return the then-element with its content restored
     *   If not, return null
     */
    private static XQAstExpression matchNullabilityPattern_ifexpr(XQAstExpression expr)
    {
        XQAstExprFlwr flwr;
        XQAstFLCVar flcVar;
        XQAstFLCClause flcClause;
        
        // Check expression and flwr
        if(expr.getNodeType() != 45) {
            return null;
        }
        flwr = (XQAstExprFlwr) expr;
        
        // Check first part of if-pattern
        List flcClauses = flwr.getChildrenByClass(XQAstFLCClause.class);
        if(flcClauses.size() != 1) return null;
        flcClause = (XQAstFLCClause) flcClauses.get(0);
        if(flcClause.getChildrenByClass(XQAstFLCVar.class).size() != 1) return null;
        flcVar = (XQAstFLCVar) (Object) flcClause.getChild(0);
        if(!"$__nullable".equals(flcVar.getName())) return null;
        List list = flcVar.getChildrenByClass(XQAstExpression.class);
        if(list.size() != 1) return null;
        // This is the expression bound to $__nullable. It is what gets substituted into, or
        // returned for, the then-branch.
        XQAstExpression future = (XQAstExpression) list.get(0);
        if(!flwr.getChildrenByClass(XQAstFLWClause.class).isEmpty()) return null;
        if(!flwr.getChildrenByClass(XQAstFLOClause.class).isEmpty()) return null;
        
        // Strip first-half of nested if-then-else
        list = flwr.getChildrenByClass(XQAstExpression.class);
        if(list.size() != 1) return null;
        expr = (XQAstExpression) list.get(0);
        if(expr.getNodeType() != 51) return null;
        XQAstExprIf ifExpr = (XQAstExprIf) (Object) expr;
        list = ifExpr.getChildrenByClass(XQAstExpression.class);
        // The if expression must have exactly three expression children, taken in order as
        // condition, then and else.
        if(list.size() != 3) return null;
        XQAstExpression cond = (XQAstExpression) list.get(0);
        XQAstExpression then = (XQAstExpression) list.get(1);
        XQAstExpression eelse = (XQAstExpression) list.get(2);
        
        // Confirm the condition is fn:boolean(...), then is an element and else == ()
        //NOTE:Will still have problems if a user actually wants to create <fn:boolean(expr) == empty>
        if(!"fn:boolean".equalsIgnoreCase(((XQueryToken) (Object) cond.getFirstToken()).getLexeme())) {
            // The condition is recognised by its first token only. The comparison with
            // "fn:boolean" ignores case.
            return null;
        }
        // The then-branch must be either an element (type 22) or the literal $__nullable.
        if(then.getNodeType() != 22 && !"$__nullable".equals(then.getText())) {
            return null;
        }
        if(eelse.getNodeType() != 50 || eelse.getChildCount() != 0) {
            return null;
        }
        
        // An attribute's then-expression is the bound expression itself
        if(then.getNodeType() != 22) return future;
        
        // Replace the enclosed content of the then-element with the bound expression
        // - a node without function (bound to its for variable) keeps its element as it is
        list = then.getChildrenByClass(XQAstExprEnclosed.class);
        // Only the first enclosed expression of the then-element is checked. Whitespace is
        // ignored, so "{ $__nullable }" and "{$__nullable}" both match.
        if(list.isEmpty() || !"{$__nullable}".equals(((XQAstNode) list.get(0)).getText().replaceAll("\\s", ""))) {
            // When the placeholder is absent, the element is kept as written only if the bound
            // expression has node type 30, the type getChildIndex reads as XQAstPathExpr. Any
            // other bound expression means no match.
            return ((future.getNodeType() == 30)? then : null);
        }
        XQAstExprEnclosed enclosed = (XQAstExprEnclosed) list.get(0);
        // The {$__nullable} placeholder is swapped for the bound expression. The then-element in
        // the tree now carries the real content, so later passes see it directly.
        enclosed.clearChildren();
        enclosed.addChild(future);
        
        // Return then-expression
        return then;
    }
    
    
    /**
     * Add exception to exception list and notify listener if one exists,
     * otherwise throw exception
     */
    private void handleException(XqXQueryParserException e)
        throws XqXQueryParserException
    {
        // The list is only filled when a listener exists. Without one, nothing is ever collected,
        // because every problem throws at once.
        if(_exceptionListener != null)
        {
            _exceptions.add(e);
            _exceptionListener.giveException(e);
        }
        else
        {
            // With no listener the first problem ends the parse here. With a listener, parsing
            // continues past errors and parse() throws the first collected one at the end.
            throw e;
        }
    }
    
    
    private static class FlwrInfoSet {
        public boolean _hasLetResult;
        public XQAstExprFlwr _flwrExpr;
        public XQAstExpression _srcPathExpr;
        public XQAstExpression _nestedExpr;
        public boolean _isModelGroup;
    }
}
