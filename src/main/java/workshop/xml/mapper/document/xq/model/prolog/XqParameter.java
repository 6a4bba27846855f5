package workshop.xml.mapper.document.xq.model.prolog;

import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstParam;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.document.xq.model.util.Utils;

public class XqParameter extends Parameter {
    String name;
    TransformType type;
    
    boolean isValid = false;

    public XqParameter(XQAstParam param, List refedXSDs,
            NamespaceMap nsMap, IFile xqFile) {
        isValid = init(param, refedXSDs, nsMap, xqFile);
    }
    
    public XqParameter(String name, TransformType type) {
        // These asserts run only with assertions enabled; the name must include its leading $.
        assert(name != null);
        assert(name.startsWith("$"));
        assert(type != null);
        this.name = name;
        this.type = type;
        this.isValid = true;
    }
    
    public String getParameterName() {
        return name;
    }

    public TransformType getParameterType() {
        return type;
    }

    public boolean isValid() {
        return isValid;
    }
    
    private boolean init(XQAstParam param, List refedXSDPaths,
            NamespaceMap nsMap, IFile xqFile) {
        // Requires a name longer than the $ alone.
        assert (param.getName().length() > 1);

        name = param.getName();

        IFile location = TransformTypeFactory.getLocationForParameter(name, refedXSDPaths, xqFile);

        type = createTransformType(name, location, TransformTypeFactory.ValueType.param, param, 
            refedXSDPaths, nsMap, getTypeText(param), xqFile);
        
        return (type != null) ? true : false;
    }
    
    static TransformType createTransformType(
        String paramName,
        IFile location, 
        TransformTypeFactory.ValueType type,
        XQAstNode param, 
        List refedXSDPaths, 
        NamespaceMap nsMap, 
        String typeText,
        IFile xqFile)
    {
        String occurrence = param.getOccurrenceIndicator();
        TransformType parameterType = null;

        // A non-wildcard type is tried as built-in first, then as the any type, and anything else
        // is treated as a global element, so the order of these tests decides the origin.
        if (!param.getType().equals(MainFunctionDecl.WILDCARD_TYPE)) {
            // built-in XQuery type
            if (Utils.isBuiltInType(param.getType(), location, nsMap)) {
                parameterType = TransformTypeFactory.createTransformType(param
                        .getType(), location, TransformType.BUILTIN_SIMPLE_TYPE, nsMap,
                        occurrence);
            } 
            else if (Utils.isAnyType(param.getType(), nsMap)) {
                parameterType = TransformTypeFactory.createTransformType(param
                        .getType(), location, TransformType.ANY_TYPE, nsMap,
                        occurrence);
            } 
            else {
                // global element
                parameterType = TransformTypeFactory
                        .createTransformType(param.getType(), location,
                                TransformType.GLOBAL_ELEMENT, nsMap,
                                occurrence);
            }
        } 
        else {
            // anyType: must be 'element(...)', i.e., with parens
            if (typeText != null && XQueryConstants.matchesAnyTypePattern(typeText)) {
                parameterType = TransformTypeFactory.parsePragmaFor(type, paramName,
                    refedXSDPaths, nsMap, occurrence, xqFile);

                if (parameterType == null) {
                    parameterType = TransformTypeFactory.createTransformType(
                        XQueryConstants.ANY_TYPE_QNAME, location, TransformType.ANY_TYPE,
                        occurrence);
                }
            }
        }

        return parameterType;
    }

    private String getTypeText(XQAstParam param) {
        // the type text follows " as " in the parameter declaration
        String text = param.getText();
        
        List tokens = new ArrayList();
        
        for (String s : text.split(XQueryConstants.VARIABLE_DECLARATION_PATTERN)) {
             tokens.add(s); 
        }
        
        // For $order as element(ns:Order) the split gives two pieces, and element(ns:Order) is
        // returned untrimmed. Text with no as, or with more than one, yields null.
        if (tokens.size() == 2) {
            return (String) tokens.get(1);
        }
        
        return null;
    }
}
