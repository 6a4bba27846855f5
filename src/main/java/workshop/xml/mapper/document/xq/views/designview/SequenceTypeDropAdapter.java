package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.xquery.ui.editor.XQueryEditorDropAdapter;
import com.bea.wli.ide.xquery.ui.editor.XQueryFunctionTransfer;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * Drop adapter for an XPath editor other than one for editing the body of the mapper's XQuery.
 * Dropped paths are turned into <tt>element(...)</tt> or <tt>attribute(...)</tt> sequence types.
 */
public class SequenceTypeDropAdapter extends XQueryEditorDropAdapter {

  // - M E M B E R   D A T A

  /** The data model. */
  private DataModel dataModel;
  /** The target node, set via {@link #setTargetNode}. */
  private MapperNodePeer targetNode;

  /**
   * Indicates whether the dropped text is for an expression of a top-level function or for an
   * expression node function.
   */
  private boolean topLevel;

  // - C O N S T R U C T O R S

  /**
   * Constructor for a top-level function.
   * <p>Calls {@link #SequenceTypeDropAdapter(XQuerySnippetEditor,boolean)}; see that method for parameter
   * information.
   */
  public SequenceTypeDropAdapter(XQuerySnippetEditor editor) {
    // A drop adapter built without the flag is treated as top-level.
    this(editor, true);
  }

  /**
   * Constructor.
   * <p> Calls
   *        <br>{@link XQueryEditorDropAdapter#XQueryEditorDropAdapter(XQuerySnippetEditor)
   *           XQueryEditorDropAdapter(editor)}.
   * 
   * @param editor    Editor for which this is a drop adapter.
   * @param topLevel  See {@link #isTopLevel()}.
   */
  public SequenceTypeDropAdapter(XQuerySnippetEditor editor, boolean topLevel) {
    super(editor);
    setTopLevel(topLevel);
  }

  /**
   * Set the model for this drop adapter.
   * 
   * @param dataModel  The data model.
   */
  public void setModel(DataModel dataModel) {
    this.dataModel = dataModel;
  }

  /**
   * Set the target node for this drop adapter.
   * 
   * @param targetNode  The target node.
   */
  public void setTargetNode(MapperNodePeer targetNode) {
    this.targetNode = targetNode;
  }

  // - I M P L E M E N T A T I O N   O F   A B S T R A C T   M E T H O D S

  /* (non-Javadoc)
   * @see com.bea.wli.ide.xquery.ui.editor.XQueryEditorDropAdapter#getTransferTypes()
   */
  public Transfer[] getTransferTypes() {
    // Function drops are listed ahead of plain text.
    return new Transfer[] { XQueryFunctionTransfer.getInstance(), TextTransfer.getInstance() };
  }

  /* (non-Javadoc)
   * @see com.bea.wli.ide.xquery.ui.editor.XQueryEditorDropAdapter#getTransferDataToString(java.lang.Object)
   */
  protected String getTransferDataToString(Object data) {
    // Only String data is rewritten into a sequence type; any other transfer data goes to the base
    // class unchanged.
    if (data instanceof String) {
      return getParameterText((String) data);
    } else
      return super.getTransferDataToString(data);
  }

  private String getParameterText(String str) {
    // Only the last path step is kept. For example, "/a/b/@id" gives "attribute(id)" and "/a/b/c"
    // gives "element(c)". A string without a slash is used whole, and a trailing slash gives
    // "element()".
    int index = str.lastIndexOf("/");
    String name = index < 0 ? str : str.substring(index+1);
    String ret;
    if (name.startsWith("@")) {
      ret = "attribute(" + name.substring(1) + ")"; 
    } else {
      ret = "element(" + name + ")";
    }
    return ret;
  } 

  // - P R I V A T E   M E T H O D S

  /**
   * Check whether the drop target is allowed to be a node for this type of drop adapter.
   * 
   * @return  <code>false</code> if this is not a top-level drop; otherwise <code>true</code> if
   *          the editor text is empty or entirely selected, <code>false</code> if not.
   */
  private boolean isNodeDropTarget() {
    // A non-top-level adapter never accepts a node drop, whatever the editor holds.
    if (!isTopLevel()) {
      return false;
    }
    String text = "";
    String selText = "";
    SourceViewer sourceViewer = editor.getSourceViewer();
    IDocument doc = sourceViewer.getDocument();
    if (doc != null)
      text = doc.get();
    // An empty or missing document counts as a node drop target.
    if (text.length() == 0)
      return true;
    if (sourceViewer.getSelection() != null && sourceViewer.getSelection() instanceof TextSelection) {
      int selStart = ((TextSelection)sourceViewer.getSelection()).getOffset();
      int selEnd = selStart + ((TextSelection)sourceViewer.getSelection()).getLength();
      // The selection offsets must lie inside the document text, or substring throws.
      selText = text.substring(selStart, selEnd);
    }
    // True only when the selection covers the whole text.
    if (text.equals(selText)) {
      return true;
    }    
    return false;
  }

  /**
   * Get the types of the expression input parameters
   * 
   * @return the type parameter, returns <code>null</code> if cannot determine.
   */
  private String getParameterType() {
    String retVal = null;
    int selStart = -1;
    int selEnd = -1;

    if (currFunctionNode == null) {
      return retVal;
    }
    SourceViewer sourceViewer = editor.getSourceViewer();
    // Unlike isNodeDropTarget, this assumes the viewer has a document.
    String text = sourceViewer.getDocument().get();

    String[] paramTypes = currFunctionNode.getParameterTypes();
    // With exactly one parameter, its type is returned whatever the selection is.
    if (paramTypes.length == 1) {
      return paramTypes[0];
    }

    if (sourceViewer.getSelection() != null && sourceViewer.getSelection() instanceof TextSelection) {
      selStart = ((TextSelection)sourceViewer.getSelection()).getOffset();
      selEnd = selStart + ((TextSelection)sourceViewer.getSelection()).getLength();
    }
    // Only checked when selStart is at least 2, so a '(' at offset 0 is never seen. This returns
    // the first parameter type.
    if (selStart-1 > 0 && text.charAt(selStart-1) == '(') {
      // check previous character
      return paramTypes[0];
    }

    // Looks at offset selEnd+1, which is one character past the one right after the selection.
    if (selEnd+1 < text.length() && text.charAt(selEnd+1) == ')') {
      // check next character
      return paramTypes[paramTypes.length-1];
    }

    String sel = text.substring(selStart, selEnd);
    if (sel.length() == 0 || sel.charAt(0) != '$') {
      // return on variable is not selected
      return retVal;
    }

    int index = 1;
    // Takes the text between '$' and the first dash. For example, "$string-1" gives "string"; a
    // variable with no dash gives null.
    int dash = sel.indexOf("-", index);
    if (dash != -1) {
      retVal = sel.substring(index, dash);
    }
    return retVal;
  }

  /**
   * Indicate whether the drop location is within a top-level function.
   * 
   * @return  <code>true</code> to indicate that the dropped content should be added at the top
   *          level, <code>false</code> to indicate that it should be added subordinate to it.
   */
  protected boolean isTopLevel() {
    return this.topLevel;
  }

  /**
   * Set whether the drop is being performed into a top-level function.
   * 
   * @param topLevel  <code>true</code> to indicate that the dropped content should be added at the
   *                  top level, <code>false</code> to indicate that it should be added subordinate
   *                  to it.
   */
  protected void setTopLevel(boolean topLevel) {
    this.topLevel = topLevel;
  }
}
