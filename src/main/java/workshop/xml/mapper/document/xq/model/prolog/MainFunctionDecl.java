/*
 * Models the main function of an XQuery transform (its name, parameters, return type, single body
 * expression and dtfClassName) and renders it back to query text. The parse-based constructor
 * fills everything through init and records whether the declaration was usable. Each parameter and
 * the return type are resolved through XqParameter.createTransformType, which both classes share.
 * Rendering is split in two halves that share one XQuerySourceWriter. The header call opens the
 * signature and raises the indent. The footer call lowers it again, closes the body and appends
 * the external variable declarations and a call to the function, so callers can write a body
 * between the two calls.
 */
package workshop.xml.mapper.document.xq.model.prolog;

import com.bea.wli.ide.mapper.util.XQuerySourceWriter;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstFunctionDecl;
import com.bea.wli.ide.xquery.core.ast.XQAstParam;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.Prolog;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;

public class MainFunctionDecl extends Prolog {
    /**
     * Declared type of an AST node that sends XqParameter.createTransformType down its wildcard
     * element branch instead of the built-in, any-type or global-element checks.
     */
    static final String WILDCARD_TYPE = "*";
    private Parameter[] parameters;
    private TransformType returnType;

    private String name;
    private String dtfClassName;

    private XQAstExpression functionBody;

    /**
     * Stays false for the name-only constructor and for any parse that init rejects.
     */
    private boolean isValid = false;

    // -----------------
    // constructors
    // -----------------
    public MainFunctionDecl(XQAstFunctionDecl function, List refedXSDs,
        NamespaceMap nsMap, IFile xqFile) 
    {
        // On failure init returns early and can leave later parameter slots null, the return type
        // unset or the body null, so isValid should be checked before this object is rendered or
        // used.
        isValid = init(function, refedXSDs, nsMap, xqFile);
    }

    /**
     * Only the name is set here; parameters and return type stay null until the setters are
     * called, and every rendering method reads both.
     */
    public MainFunctionDecl(String functionName) {
        name = functionName;
    }
    
    // -----------------
    // inherited methods
    // -----------------
    public int getType() {
        // main function declaration
        return Prolog.FUNCTION;
    }

    public String toString() {
        // For a return type with prefix ns and local part Out, qname becomes ns:Out; an empty
        // prefix leaves just the local part.
        QName q = returnType.getQName();
        String p = q.getPrefix();
        String l = q.getLocalPart();
        String qname = p.length() > 0 ? p + ":" + l : l;
        // Built-in and any-type returns use the type name itself as the single body line, while
        // any other origin gets an empty element constructor such as <ns:Out/> as the body.
        if (returnType.getTypeOrigin() == TransformType.BUILTIN_SIMPLE_TYPE) { // built-in XQuery type
            return toString(qname);
        } else if (returnType.getTypeOrigin() == TransformType.ANY_TYPE) { // any type
            return toString(qname);
        }
        return toString("<" + qname + "/>");
    }
    
    public String toString(String enclosedBy) {
        XQuerySourceWriter writer = new XQuerySourceWriter(4);
        toString(writer, true);
        writer.printlnI(enclosedBy);
        toString(writer, false);
        return writer.toString();
    }
    
    /**
     * Return the type declaration string which includes "as " prefix as per 
     * XQuery spec.
     * @param type the transform type
     * @return the type declaration string
     */

    private String typeDeclFor(TransformType type) {
        // Maps the type origin to an XQuery sequence type. For example, a global element named
        // ns:Order gives as element(ns:Order), and an any type gives as element(*). A built-in
        // type gives as followed by its name, and every other origin falls back to as element().
        String decl = "as ";
        
        int origin = type.getTypeOrigin();
        
        if (origin == TransformType.GLOBAL_ELEMENT) { // global element
            decl += "element(" + type.getTypeName() + ")";
        }
        else if (origin == TransformType.ANY_TYPE) { // any type
            decl += "element(*)";
        }
        else if (origin == TransformType.BUILTIN_SIMPLE_TYPE) { // built-in XQuery type
            decl += type.getTypeName();
        }
        else {
            decl += "element()";
        }

        // Whatever occurrence text the type holds is appended to every form, so element(ns:Order)
        // with occurrence * becomes element(ns:Order)*.
        decl += type.getOccurrence();
        
        return decl;
    }

    /**
     * Indentation must balance across the two calls. The header raises it once when there is at
     * least one parameter, either after the first comma or, for a single parameter, after the
     * closing parenthesis, and once more for the body. The footer lowers it once, plus once more
     * when parameters exist. With no parameters, only the body indent is added and removed.
     */
    public void toString(XQuerySourceWriter writer, boolean isHeader) {
        if (isHeader) {
            // write main function decl
            writer.printI("declare function " + name + "(");
    
            int i = 0;
            while (i < parameters.length) {
                writer.printI(parameters[i].getParameterName() + " " +
                    typeDeclFor(parameters[i].getParameterType()));

                if (i < parameters.length - 1) {
                    writer.println(",");
                    // Indent once, after the first parameter, so the second and later parameters
                    // sit one level in.
                    if (i == 0) {
                        writer.indent();
                    }
                }
                
                ++i;
            }
            
            writer.println(")");
            // With two or more parameters the indent from the first comma already applies to the
            // return line; with zero parameters it stays at the base level.
            if (parameters.length == 1) { // nest return type only when necessary
                writer.indent();
            }
    
            writer.printlnI(typeDeclFor(returnType) + " {");
            writer.indent();
        }
        else {
            writer.outdent();
            if (parameters.length > 0) {
                writer.outdent();
            }

            writer.printlnI("};");
    
            // main function body
            writer.newline();

            // Each parameter is also declared as an external variable with the same name and type
            // declaration, so the trailing call can pass them through unchanged.
            int i = 0;
            while (i < parameters.length) {
                TransformType parameterType = parameters[i].getParameterType();

                writer.printlnI("declare variable " + 
                    parameters[i].getParameterName() + " " +
                    typeDeclFor(parameters[i].getParameterType()) + " external;");
                
                ++i;
            }
            writer.newline();
            
            // The query ends with a call to the function that passes the external variables as
            // arguments, e.g. f($a, $b).
            writer.printI(name + "(");
            i = 0;
            while (i < parameters.length) {
                writer.printI(parameters[i].getParameterName());

                if (i < parameters.length - 1) {
                    writer.println(",");
                    if (i == 0) {
                        writer.indent();
                    }
                }
                
                ++i;
            }
            writer.println(")");
        }
    }

    public boolean isValid() {
        return isValid;
    }

    // -----------------
    // getters and setters
    // -----------------
    public Parameter[] getParameters() {
        // Returns the internal array itself, so changes to its elements are seen by this object.
        return parameters;
    }

    public void setParameters(Parameter[] parameters) {
        // Stores a new array holding the same Parameter references, so later changes to the
        // caller's array do not affect this object. A null argument throws NullPointerException at
        // the length read.
        this.parameters = new Parameter[parameters.length];
        System.arraycopy(parameters, 0, this.parameters, 0, parameters.length);
    }

    public TransformType getReturnType() {
        return returnType;
    }

    public void setReturnType(TransformType returnType) {
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    public XQAstExpression getFunctionBody() {
        return functionBody;
    }
    
    private boolean init(XQAstFunctionDecl function, List refedXSDs,
        NamespaceMap nsMap, IFile xqFile) 
    {
        // dtfClassName is derived from the referenced schemas; XqXQueryBuilder.buildPragmas writes
        // it out whenever it is not null.
        name = function.getName();
        dtfClassName = TransformTypeFactory.getDTFClassName(refedXSDs);
        // parameters
        List parameterNodes = function.getChildrenByClass(XQAstParam.class);
        // The array's runtime type is XqParameter[], which is why casting each element back to
        // XqParameter below cannot fail.
        parameters = (Parameter[]) new XqParameter[parameterNodes.size()];
        for (int i = 0; i < parameterNodes.size(); ++i) {
            XQAstParam param = (XQAstParam) parameterNodes.get(i);
            parameters[i] = new XqParameter(param, refedXSDs, nsMap, xqFile);
            // Stops at the first parameter whose type could not be resolved, leaving the remaining
            // slots null and the return type unset.
            if (!(( XqParameter) parameters[i]).isValid()) {
                return false;
            }
        }

        // The function node is passed where a parameter node goes, with no parameter name and the
        // return-type location. The signature text after the last as lets a wildcard return type
        // be checked against the element pattern.
        returnType = XqParameter.createTransformType (
            null, 
            TransformTypeFactory.getLocationForReturn(refedXSDs, xqFile), 
            TransformTypeFactory.ValueType.returnn,
            function, 
            refedXSDs, 
            nsMap,
            getTypeText(function), 
            xqFile);
        
        if (returnType == null) {
            return false;
        }
       
        // function body
        List functionBodyNodes = function.getChildrenByClass(XQAstExpression.class);
        
        // With zero or several expression children the declaration is rejected and functionBody
        // stays null.
        if (functionBodyNodes.size() != 1) {
            // exactly one body expression is expected
            return false;
        }
        
        functionBody = (XQAstExpression) functionBodyNodes.get(0);
        
        return true;   
    }
    
    /**
     * For the text declare function f($a as xs:int) as element(*) { ... }, the part before {
     * splits on as into declare function f($a, xs:int) and element(*). The last piece, trimmed,
     * element(*), is returned.
     */
    private String getTypeText(XQAstFunctionDecl function) {
        // get the return type text
        String text = function.getText();
        String typeText = null;
        
        // the part before the first '{' holds the signature
        String[] splits = text.split("\\{");
        // When the text has no { with something after it, split yields a single piece and the
        // result is null.
        if (splits != null && splits.length >= 2) {
            typeText = splits[0];
        }

        if (typeText == null) {
            return null;
        }
        
        List tokens = new ArrayList();
        
        // If the signature has no as return clause, the only piece is the whole signature, which
        // will not match the element pattern later.
        for (String s : typeText.split(XQueryConstants.VARIABLE_DECLARATION_PATTERN)) {
        	tokens.add(s);
        }
        
        // Guards against split returning an empty array.
        if (!tokens.isEmpty()) {
            return ((String) tokens.get(tokens.size() - 1)).trim();
        }
        
        return null;
    }

	public String getDtfClassName() {
		return dtfClassName;
	}

	public void setDtfClassName(String dtfClassName) {
		this.dtfClassName = dtfClassName;
	}
}
