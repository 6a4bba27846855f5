/*
 * Handles drops onto the mapper's XQuery snippet editor, accepting function transfers and plain
 * text. A dropped string is taken as an XPath, resolved against the model's source nodes, and
 * rewritten as a variable reference seen from the target node. Depending on where it lands, it is
 * then wrapped in data(), a cast function, or stripped of its last [1] predicate. setModel and
 * setTargetNode must be called before drops; while either is null, the text is inserted unchanged.
 * A drop counts as a drop onto the node itself when the adapter is top-level and the editor is
 * empty or fully selected; otherwise it fills a parameter of currFunctionNode.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.xquery.ui.editor.XQueryEditorDropAdapter;
import com.bea.wli.ide.xquery.ui.editor.XQueryFunctionTransfer;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;

import java.util.LinkedHashMap;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;

public class MapperDropAdapter extends XQueryEditorDropAdapter {

    /**
     * Defaults to true through the one-argument constructor.
     */
    private boolean topLevel;
    private DataModel dataModel;
    private MapperNodePeer targetNode;

    public MapperDropAdapter(XQuerySnippetEditor editor) {
        this(editor, true);
    }

    public MapperDropAdapter(XQuerySnippetEditor editor, boolean topLevel) {
        super(editor);
        setTopLevel(topLevel);
    }

    public void setModel(DataModel model) {
        this.dataModel = model;
    }

    public void setTargetNode(MapperNodePeer targetNode) {
        this.targetNode = targetNode;
    }

    public Transfer[] getTransferTypes() {
        return new Transfer[] { XQueryFunctionTransfer.getInstance(), TextTransfer.getInstance() };
    }

    @Override
    protected String getTransferDataToString(Object transferData) {
        // Only string data is rewritten; function transfers go to the superclass conversion.
        if (transferData instanceof String) {
            return getParameterText((String) transferData);
        }
        return super.getTransferDataToString(transferData);
    }

    private String getParameterText(String xpath) {

        if (dataModel == null || targetNode == null) {
            return xpath;
        }
        
        LinkedHashMap variables = Variable.getVariables(targetNode);
        // A path that cannot be resolved against the source nodes and the target's variables
        // yields null, and the dropped text is then inserted as is.
        SourcePath sourcePath = SourcePath.parse(xpath,
                                                 Variable.getSourceNodeMap(dataModel.getSourceNodes()),
                                                 variables, true, false);
        if (sourcePath == null) {
            return xpath;
        }
        Variable sourceVar = VariableFactory.createSourceVariable(targetNode,
                                                                  sourcePath, false);
        // The last node of the resolved path decides both the complex-type shortcut and the source
        // type for casting.
        MapperNodePeer sourceNode = sourcePath.getLastNode();

        // handle top-level and nested/child nodes separately

        if (isNodeDropTarget()) {
            
            xpath = sourceVar.toString(true);
            
            if (sourceNode.isComplexType()) {
                return xpath;
            }
            
            // add "data()" function when the target node
            // is a node.
            if (SchemaNodeUtils.isNode(targetNode)) {
                xpath = "data(" + xpath + ")";
            }
            String cast = Function.getCastFunction(sourceNode.getXSDType(),
                                                   targetNode.getXSDType(), 
                                                   dataModel.getConversionFunctionsNode());
            if (cast != null) {
                xpath = cast + "(" + xpath + ")";
            }
            return xpath;
        }

        // build xpath for nested/child node
        if (currFunctionNode == null || (currFunctionNode.getParameterTypes().length == 0)) {
            xpath = sourceVar.toString(true);
        } else {
            boolean addData = false;
            String functionCast = currFunctionNode.getFunction();
            // The function text must contain "(": the name before it is checked as a cast, and
            // without one substring(0, -1) throws.
            if (Function.isCastFunction(functionCast.substring(0, functionCast.indexOf("(")),
                                        dataModel.getConversionFunctionsNode())) {
                addData = SchemaNodeUtils.isNode(targetNode);
            }

            String parameterType = getParameterType();
            // For a sequence parameter type ending in "*", the last [1] predicate found from the
            // end is removed. For example, $a/b[1]/c[1] becomes $a/b[1]/c. The unescaped text is
            // returned without any data() wrapping.
            if (parameterType != null && parameterType.endsWith("*")) {
                String unescaped = sourceVar.toString(false);
                String[] paths = unescaped.split("/");

                for (int i = paths.length - 1; i >= 0; i--) {
                    String preValue = paths[i];
                    if (preValue.endsWith("[1]")) {
                        preValue = preValue.substring(0, preValue.length() - 3);
                        paths[i] = preValue;
                        break;
                    }
                }

                unescaped = "";
                for (int i = 0; i < paths.length; i++) {
                    unescaped += paths[i];
                    if (i != paths.length - 1) {
                        unescaped += "/";
                    }
                }

                return unescaped;
            }

            xpath = sourceVar.toString(true);

            if (addData) {
                xpath = "data(" + xpath + ")";
            }
        }
        return xpath;

    }

    /**
     * Only a top-level adapter can target the node. A missing or empty document counts as a node
     * drop, and so does a selection covering the whole text, such as offset 0 and length 3 on
     * "abc".
     */
    private boolean isNodeDropTarget() {
        if (!isTopLevel()) {
            return false;
        }
        String documentText = "";
        String selectionText = "";
        SourceViewer sourceViewer = editor.getSourceViewer();
        IDocument document = sourceViewer.getDocument();
        if (document != null) {
            documentText = document.get();
        }
        if (documentText.length() == 0) {
            return true;
        } else {
            if (sourceViewer.getSelection() != null && sourceViewer.getSelection() instanceof TextSelection) {
                int start = ((TextSelection) sourceViewer.getSelection()).getOffset();
                selectionText = documentText.substring(start, (start + ((TextSelection) sourceViewer.getSelection()).getLength()));
            }
        }
        if (documentText.equals(selectionText)) {
            return true;
        } else {
            return false;
        }

    }

    /*
     * Return the parameter type of the currently selected expression.
     * 
     * This is done by parsing string containing a single char non alphanumeric delimited token.
     * 
     * @return The parameter type or null if the the currently selected expression is not a parameter.
     */
    private String getParameterType() {

        int start = -1;
        int end = -1;

        if (currFunctionNode == null) {
            return null;
        }

        SourceViewer sourceViewer = editor.getSourceViewer();
        String documentText = sourceViewer.getDocument().get();
        String[] paranmeterTypes = currFunctionNode.getParameterTypes();
        if (paranmeterTypes.length == 1) {
            return paranmeterTypes[0];
        } else {
            if (sourceViewer.getSelection() != null && sourceViewer.getSelection() instanceof TextSelection) {
                start = ((TextSelection) sourceViewer.getSelection()).getOffset();
                end = start + ((TextSelection) sourceViewer.getSelection()).getLength();
            }

            // try to use context clues first
            if (start - 1 > 0) {
                char ch = documentText.charAt(start - 1);
                if (ch == '(') {
                    return paranmeterTypes[0];
                }
            }
            if (end + 1 < documentText.length()) {
                char ch = documentText.charAt(end + 1);
                if (ch == ')') {
                    return paranmeterTypes[paranmeterTypes.length - 1];
                }
            }

            // With no text selection, start and end are still -1 here, and substring throws.
            String parameterVariable = documentText.substring(start, end);
            if (parameterVariable.length() == 0) {
                return null;
            }

            // check for parameter variable string
            if (parameterVariable.charAt(0) == '$') {
                int startIndex = 1;
                int endIndex = parameterVariable.indexOf("-", startIndex);

                if (endIndex != -1) {
                    return parameterVariable.substring(startIndex, endIndex);
                } else {
                    return null;
                }
            }

            return null;

        }
    }

    protected boolean isTopLevel() {
        return topLevel;
    }

    protected void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

}
