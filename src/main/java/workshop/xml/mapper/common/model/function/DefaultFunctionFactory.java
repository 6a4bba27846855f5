/*
 * Turns the expression text mapped to a target node into a Function by trying recognizers in a
 * fixed order. The order is the XML copy forms, then, for simple-typed targets only, data(), cast
 * and concat() calls and constant literals. Text that nothing recognizes becomes a UserFunction
 * carrying whatever source paths can be found in it. Each parse rebuilds the source-node and
 * variable maps from _model and the target node. The same model supplies the map model for link
 * checks and the conversion-function node for casts.
 */
package workshop.xml.mapper.common.model.function;

import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.FunctionFactory;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.model.util.FunctionFactoryUtils;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;

public class DefaultFunctionFactory extends FunctionFactory
{
    /**
     * Matches "X/@* , Y/node()" with optional whitespace around each part, capturing X in group 1
     * and Y in group 2. For example, "$s/a/@*, $s/a/node()" gives "$s/a" twice.
     */
    private static final Pattern XML_PATTERN =
        Pattern.compile("\\s*(\\S*)/@\\*\\s*,\\s*(\\S*)/node\\(\\)\\s*");

    protected DataModel _model;

    public DefaultFunctionFactory(DataModel model) {
        _model = model;
    }

    public XQueryFunctionNode getFunctionNode() {
        return _model.getConversionFunctionsNode();
    }

    public Function parse(MapperNodePeer targetNode, String text, List args) {
        Map variables = Variable.getVariables(targetNode);

        // Trimming first lets the literal and path matchers see only the expression itself.
        text = text.trim();
        return parse(targetNode, text, variables);
    }

    private Function parse(MapperNodePeer targetNode,
        String text, Map variables)
    {
        Function function;

        // Built fresh on every call, so recognition always reflects the model's current source
        // nodes.
        Map sources = Variable.getSourceNodeMap(_model.getSourceNodes());

        // match "$a/@* , $a/node() " function
        if (SchemaNodeUtils.isNodeAny(targetNode)) {
            function = matchXmlFunction0(targetNode, text, sources,
                variables);
            if (function != null) {
                return function;
            }
        }
        else {
            // The labeled block lets the first successful matcher skip the rest.
            m: {
                function = matchXmlFunction0(targetNode, text, sources,
                    variables);
                if (function != null)
                    break m;
                function = matchXmlFunction1(targetNode, text, sources,
                    variables);
                if (function != null)
                    break m;
            }
            if (function != null) {
                return function;
            }
        }

        // Complex-typed targets skip the data and constant matchers and go straight to the
        // fallback.
        if (!targetNode.isComplexType()) {
            // match "data(node)" function
            function = matchDataFunction(targetNode, text, sources,
                variables);
            if (function != null) {
                return function;
            }

            // match string literal or number constant
            function =  matchConstantFunction(targetNode, text);
            if (function != null) {
                return function;
            }
        }

        // The fallback keeps the raw text and records the source paths found in it.
        List sourcePaths = FunctionFactoryUtils.getSourcePaths(
            text, sources, variables);
        return new UserFunction(targetNode, text, sourcePaths);
    }

    /**
     * Only the XML copy form is tried and null is returned otherwise; unlike parse, the text is
     * not trimmed.
     */
    public Function parseXmlCopy(MapperNodePeer targetNode, String text, List args)
    {
        Map variables = Variable.getVariables(targetNode);
        Map sources = Variable.getSourceNodeMap(_model.getSourceNodes());

        return matchXmlFunction0(targetNode, text, sources, variables);
    }

    //
    // "**" <-- $source/node()
    // "@*" <-- $source/@*
    //
    private Function matchXmlFunction0(MapperNodePeer targetNode,
        String text, Map sources, Map variables)
    {
        SourcePath sourcePath =
            SourcePath.parse(text, sources, variables, true, false);
        if (sourcePath == null)
            return null;

        // The target's function is cleared so that hasFunction judges the link as if the target
        // were unmapped, and the finally block puts it back even if the check throws.
        Function oldFunction = targetNode.getFunction();
        targetNode.setFunction(null);

        try {
            MapperNodePeer source = sourcePath.getLastNode();
            int linkFlags = _model.getMapModel().hasFunction(
                source, targetNode, MapModel.INFO);
            // The copy form is accepted only when the map model reports an XML-copy link between
            // the path's last node and the target.
            if ((linkFlags & MapModel.LINK_FLAG_XML_COPY) == 0) {
                return null;
            }

        } finally {
            targetNode.setFunction(oldFunction);
        }

        // Passing false marks the plain copy form, whereas matchXmlFunction1 passes true for the
        // attribute-plus-content form.
        return createXmlFunction(targetNode, sourcePath, false);
    }

    //
    // "@*" <-- $source/@* , $source/node()
    //
    private Function matchXmlFunction1(MapperNodePeer targetNode,
        String text, Map sources, Map variables)
    {
        Matcher matcher = XML_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return null;
        }

        String expr0 = matcher.group(1);
        String expr1 = matcher.group(2);

        // Both halves must be the same '$'-rooted path. "$a/x/@*, $a/y/node()" is rejected because
        // "$a/x" differs from "$a/y".
        if (expr0.length() == 0 || expr0.charAt(0) != '$' ||
            !expr0.equals(expr1))
        {
            return null;
        }

        // The path is parsed without its "/@*" suffix, so the link check below is made against the
        // element itself.
        SourcePath sourcePath =
            SourcePath.parse(expr0, sources, variables, true, false);
        if (sourcePath == null)
            return null;

        Function oldFunction = targetNode.getFunction();
        targetNode.setFunction(null);

        try {
            MapperNodePeer source = sourcePath.getLastNode();
            int linkFlags = _model.getMapModel().hasFunction(
                source, targetNode, MapModel.INFO);
            // This form needs the XML-content link flag rather than the copy flag tested in
            // matchXmlFunction0.
            if ((linkFlags & MapModel.LINK_FLAG_XML_CONTENT) == 0) {
                return null;
            }
        } finally {
            targetNode.setFunction(oldFunction);
        }

        return createXmlFunction(targetNode, sourcePath, true);
    }

    private Function matchDataFunction(MapperNodePeer targetNode,
        String text, Map sources, Map variables)
    {
        // A bare path is accepted only if the source is simple, is not a node in SchemaNodeUtils'
        // sense, and needs no cast to the target type.
        SourcePath sourcePath =
            SourcePath.parse(text, sources, variables, true, false);
        if (sourcePath != null) {
            MapperNodePeer source = sourcePath.getLastNode();
            String sourceType = source.getXSDType();
            String targetType = targetNode.getXSDType();
            String castFunction = Function.getCastFunction(
                sourceType, targetType, getFunctionNode());

            // target is never complex type
            if (!checkSource(source, false, null, castFunction)) {
                return null;
            } else {
                return new DataFunction(targetNode, null, sourcePath);
            }
        }

        // Otherwise the text must be a call. Element 0 is compared as the function name and
        // element 1 is passed on as the argument text.
        String[] functionNames = FunctionFactoryUtils.matchFunction(text);
        if (functionNames == null) {
            return null;
        } else if (functionNames[0].equals("data")) {
            return matchDataFunction(targetNode, functionNames[1],
                sources, variables, null);
        } else if (functionNames[0].equals("concat")) {
            return matchConcatFunction(targetNode, functionNames[1],
                sources, variables, null);
        } else {
            // Any other outer name is taken as a cast wrapping data() or concat(). For
            // "f(data($s/x))", the cast is "f" and the inner call is matched with it.
            String castFunction = functionNames[0];
            functionNames = FunctionFactoryUtils.matchFunction(
                functionNames[1]);
            if (functionNames == null)
                return null;

            if (functionNames[0].equals("data")) {
                return matchDataFunction(targetNode, functionNames[1],
                    sources, variables, castFunction);
            } else if (functionNames[0].equals("concat")) {
                return matchConcatFunction(targetNode, functionNames[1],
                    sources, variables, castFunction);
            } else {
                return null;
            }
        }
    }

    private Function matchDataFunction(MapperNodePeer targetNode,
        String text, Map sources, Map variables, String castFunction)
    {
        SourcePath sourcePath =
            SourcePath.parse(text, sources, variables, true, false);
        if (sourcePath == null)
            return null;

        MapperNodePeer source = sourcePath.getLastNode();
        String sourceType = source.getXSDType();
        String targetType = targetNode.getXSDType();
        String castFunction2 = Function.getCastFunction(
            sourceType, targetType, getFunctionNode());
        // Here the source must be a node, and the cast written in the text must equal the one
        // derived from the two XSD types (or both must be null).
        if (!checkSource(source, true, castFunction, castFunction2)) {
            return null;
        } else {
            return new DataFunction(targetNode, castFunction, sourcePath);
        }
    }

    private Function matchConcatFunction(MapperNodePeer targetNode,
        String text, Map sources, Map variables, String castFunction)
    {
        String targetType = targetNode.getXSDType();
        // Concatenation yields a string, so the cast is derived from "string" to the target type.
        String castFunction2 = Function.getCastFunction(
            "string", targetType, getFunctionNode());
        if (!checkCasting(castFunction, castFunction2)) {
            return null;
        }

        // Arguments are split on commas with their surrounding whitespace. "$a/x , $a/y" gives two
        // parts, and fewer than two parts is not treated as concat.
        String[] texts = text.split("\\s*,\\s*");
        if (texts.length < 2) {
            return null;
        }

        ArrayList sourcePaths = new ArrayList();
        for (int i=0; i<texts.length; i++) {
            SourcePath sourcePath = SourcePath.parse(
                texts[i], sources, variables, true, false);
            if (sourcePath == null) {
                return null;
            } else if (sourcePaths.contains(sourcePath)) {
                return null;
            } else if (sourcePath.getLastNode().isComplexType()) {
                return null;
            } else {
                sourcePaths.add(sourcePath);
            }
        }

        return new DataFunction(targetNode, castFunction2, sourcePaths);
    }

    /**
     * All three conditions must hold: the source is simple-typed, its node status equals the node
     * flag, and the casts agree.
     */
    private boolean checkSource(MapperNodePeer source, boolean node,
        String castFunction, String castFunction2)
    {
        if (source.isComplexType()) {
            return false;
        }
        if (SchemaNodeUtils.isNode(source) != node) {
            return false;
        }
        if (!checkCasting(castFunction, castFunction2)) {
            return false;
        }

        return true;
    }

    /**
     * The two casts must be equal, with null equal only to null. (null, null) and ("f", "f") pass,
     * while (null, "f") and ("f", "g") fail.
     */
    private boolean checkCasting(String castFunction, String castFunction2) {
        if (castFunction == null) {
            if (castFunction2 != null) {
                return false;
            }
        } else {
            if (!castFunction.equals(castFunction2)) {
                return false;
            }
        }
        return true;
    }

    private Function matchConstantFunction(MapperNodePeer targetNode,
        String text)
    {
        // Only a whole string literal or number qualifies; anything else returns null so parse
        // falls back to a UserFunction.
        if (ConstantFunction.matchStringLiteral(text) ||
            ConstantFunction.matchNumber(text))
        {
            return createConstantFunction(targetNode, text);
        } else {
            return null;
        }
    }

    /**
     * Uses the same variable and source maps as parse, so the paths found match those a
     * UserFunction would record.
     */
    public List getSourcePaths(MapperNodePeer targetNode, String text) {
        Map variables = Variable.getVariables(targetNode);
        Map sources = Variable.getSourceNodeMap(_model.getSourceNodes());
        return FunctionFactoryUtils.getSourcePaths(
            text, sources, variables);
    }
}
