package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.ExprSingleFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.document.xq.model.util.Utils;
import workshop.xml.mapper.document.xq.model.util.ViewCodeUtils;

/**
 * Design-view page for a typeswitch. A tree of operand, case and default nodes drives which one of
 * several child pages is visible.
 */
public class TypeswitchExpressionPage extends ExprSinglePage {

  // - M E M B E R   D A T A

  private TypeswitchBrowserPage typeswitchBrowserPage;
  private ExprSinglePage.PlainOldSinglePage operandExpressionPage;
  private ExprSinglePage.ClausePage caseExpressionPage;
  private ExprSinglePage.PlainOldSinglePage defaultExpressionPage;

  /**
   * Null whenever the selected node's function is not a TypeswitchFunction.
   */
  TypeswitchFunction currTypeswitch;

  /**
   * Constructor.
   */
  public TypeswitchExpressionPage() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param parent   Page passed on to the base constructor.
   */
  public TypeswitchExpressionPage(ExprSinglePage parent) {
    super(parent);
  }

  public ClauseFunctionBuilder getCaseExpressionClauseFunctionBuilder() {
    // The child pages exist only after createExpressionContainer has run; before that, this and
    // the two text getters throw NullPointerException.
    return caseExpressionPage.getClauseFunctionBuilder();
  }

  /**
   * Get the about-to-be-edited text of the expression of the <tt>default</tt> case.
   * 
   * @return  The text.
   */
  public StyledText getDefaultExpressionText() {
    return this.defaultExpressionPage.getExpressionEditorText();
  }

  /**
   * Get the about-to-be-edited text of the operand expression.
   * 
   * @return  The text.
   */
  public StyledText getOperandExpressionText() {
    return this.operandExpressionPage.getExpressionEditorText();
  }

  /**
   * Set the typeswitch function that is being edited in the view from the given node in a mapper
   * tree view.  The function is <code>null</code> if the node's function is not a typeswitch.
   * 
   * @param node  The node that has been selected.
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#setTargetFunction(workshop.xml.mapper.common.model.data.MapperNodePeer)
   */
  public void setTargetFunction(MapperNodePeer node) {
    if (node != null) {
      Function function = node.getFunction();
      // instanceof already rejects null, so a null function also clears currTypeswitch.
      if ((function != null) && (function instanceof TypeswitchFunction))
        currTypeswitch = (TypeswitchFunction)function;
      else {
        currTypeswitch = null;
      }
    } else {
      currTypeswitch = null;
    }
  }

  /**
   * Set the mapper view tree node that has been selected in the mapper view.
   * <p> Side effect: If the content provider has no root yet, the root is set to the typeswitch
   *     function; the root node is then selected.
   * 
   * @param node  The node that has been selected.
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#setTargetNode(workshop.xml.mapper.common.model.data.MapperNodePeer)
   */
  public void setTargetNode(MapperNodePeer node) {
    _selNode = node;
    setTargetFunction(node);
    // setTargetFunction must run first so that the viewer's input is the current typeswitch, or
    // null.
    getExprSingleViewer().setInput(currTypeswitch);
    getExprSingleViewer().expandAll();
    StructureViewContentProvider provider = (StructureViewContentProvider) getExprSingleViewer().getContentProvider();
    ExprSingleNode root = provider.getRoot();
    // A root is only created when the provider has none; an existing root is reused and selected
    // as it is.
    if (root == null && currTypeswitch != null) {
      provider.setRoot(currTypeswitch);
      root = provider.getRoot();
    }
    if (root != null) {
      getExprSingleViewer().setSelection(new StructuredSelection(root), true);
    }    
    // Runs whether or not a root was found.
    updateViewer();
  }

  /* (non-Javadoc)
   * @see workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#setFocus()
   */
  public void setFocus() {
    if (getControl() != null)
      getControl().setFocus();
  }

  /**
   * Create the container for specific expression editor pages.
   * 
   * @param parent   The parent composite widget.
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#createExpressionContainer(org.eclipse.swt.widgets.Composite)
   */
  protected void createExpressionContainer(Composite parent) {
    getExprContainer().setLayout(new PageLayout());
    getExprContainer().setLayoutData(new GridData(GridData.FILL_BOTH));

    // Constructing all the different component pages that may be added to
    // exprContainer. Only the browser page creates its control here; the other
    // pages create their controls when first shown from onStructureViewSelectionChanged().

    typeswitchBrowserPage = new TypeswitchBrowserPage();
    // Only the browser page is created at once. The other pages are created lazily, which is why
    // they are null-checked everywhere and the browser is not.
    typeswitchBrowserPage.createControl(getExprContainer());
    
    this.operandExpressionPage = new ExprSinglePage.PlainOldSinglePage(ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION, this);
    this.caseExpressionPage = new ExprSinglePage.ClausePage(ClauseFunction.CLAUSE_TYPE_CASE, this);
    this.defaultExpressionPage = new ExprSinglePage.PlainOldSinglePage(ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION, this);
  }

  /**
   * Get the expression single clause that scopes a given node.
   * 
   * @param nodeType              The {@link ExprSingleNode}'s type.
   * @param nodeIndex             The {@link ExprSingleNode}'s ordinal node.
   * @return                      The first clause single of the clause, <code>null</code> if none.
   */
  public ClauseFunction.ClauseSingle getScopingClauseSingle(int nodeType, int nodeIndex) {
    ClauseFunction clause = getScopingClause(nodeType, nodeIndex);
    // Only the first clause single of the case clause is returned.
    return clause != null? clause.getClauseSingleAt(0) : null;
  }

  /**
   * Get the clause that scopes a given node.
   * 
   * @param nodeType              The {@link ExprSingleNode}'s type.
   * @param nodeIndex             The {@link ExprSingleNode}'s ordinal node.
   * @return                      The case clause, <code>null</code> if none.
   */
  public ClauseFunction getScopingClause(int nodeType, int nodeIndex) {
    if (currTypeswitch == null) {
      return null;
    }
    switch (nodeType) {
    // Only node type 4 resolves to a clause; every other type gives null. An index at or past
    // getCaseCount() gives null, while a negative index throws ArrayIndexOutOfBoundsException.
    case 4:
      ClauseFunction caseFunction = null;
      if (nodeIndex < currTypeswitch.getCaseCount()) {
        caseFunction = currTypeswitch.getCaseFunctions()[nodeIndex];
      }
      return caseFunction;
    default: return null;
    }
  }

  /**
   * Show the typeswitch browser page and hide the other pages.
   */
  private void onShowTypeswitchBrowserPage() {
    // Hides only the pages whose controls have been created.
    typeswitchBrowserPage.setVisible(true);
    if (this.operandExpressionPage.getControl() != null) {
      this.operandExpressionPage.setVisible(false);
    }
    if (this.caseExpressionPage.getControl() != null) {
      this.caseExpressionPage.setVisible(false);
    }
    if (this.defaultExpressionPage.getControl() != null) {
      this.defaultExpressionPage.setVisible(false);
    }

    // The container must be laid out again after visibility changes so the shown page takes the
    // space.
    getExprContainer().layout();
  }

  /**
   * Show the operand expression page, creating its control if needed, and hide the other pages.
   */
  private void onShowOperandExpressionPage() {

    // Created on first show and kept afterwards.
    if (this.operandExpressionPage.getControl() == null) {
      this.operandExpressionPage.createControl(getExprContainer());
    }

    this.operandExpressionPage.setVisible(true);
    this.typeswitchBrowserPage.setVisible(false);
    if (this.caseExpressionPage.getControl() != null) {
      this.caseExpressionPage.setVisible(false);
    }
    if (this.defaultExpressionPage.getControl() != null) {
      this.defaultExpressionPage.setVisible(false);
    }

    getExprContainer().layout();

  }

  /**
   * Show the case expression page, creating its control if needed, and hide the other pages.
   */
  private void onShowCaseExpressionPage() {

    if (this.operandExpressionPage.getControl() != null) {
      this.operandExpressionPage.setVisible(false);
    }
    this.typeswitchBrowserPage.setVisible(false);
    if (this.caseExpressionPage.getControl() == null) {
      // Lazy creation, as for the operand page.
      this.caseExpressionPage.createControl(getExprContainer());
    }
    this.caseExpressionPage.setVisible(true);
    if (this.defaultExpressionPage.getControl() != null) {
      this.defaultExpressionPage.setVisible(false);
    }

    getExprContainer().layout();

  }

  /**
   * Show the default expression page, creating its control if needed, and hide the other pages.
   */
  private void onShowDefaultExpressionPage() {

    if (this.operandExpressionPage.getControl() != null) {
      this.operandExpressionPage.setVisible(false);
    }
    this.typeswitchBrowserPage.setVisible(false);
    if (this.caseExpressionPage.getControl() != null) {
      this.caseExpressionPage.setVisible(false);
    }
    
    if (this.defaultExpressionPage.getControl() == null) {
      // Lazy creation, as for the operand page.
      this.defaultExpressionPage.createControl(getExprContainer());
    }
    
    this.defaultExpressionPage.setVisible(true);

    getExprContainer().layout();

  }

  /**
   * Show the operand expression page.
   */
  private void onShowExpressionPage() {
    onShowOperandExpressionPage();
  }

  /**
   * Do everything base does, and hide all children pages.
   * 
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#onHidePage()
   */
  protected void onHidePage() {
    // The base class's hide runs before the child pages are hidden.
    super.onHidePage();
    if (this.operandExpressionPage.getControl() != null) {
      this.operandExpressionPage.setVisible(false);
    }
    this.typeswitchBrowserPage.setVisible(false);
    if (this.caseExpressionPage.getControl() != null) {
      this.caseExpressionPage.setVisible(false);
    }
    if (this.defaultExpressionPage.getControl() != null) {
      this.defaultExpressionPage.setVisible(false);
    }

    getExprContainer().layout();
  }

  /**
   * Reset visible pages.
   * 
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#resetExpressionPage()
   */
  protected void resetExpressionPage() {
    // Assumes createExpressionContainer has run, because the browser control is not null-checked.
    if (this.typeswitchBrowserPage.getControl().isVisible()) {
      this.typeswitchBrowserPage.reset();
    }
    if (this.operandExpressionPage.getControl() != null
      && this.operandExpressionPage.getControl().isVisible()) {
      this.operandExpressionPage.reset();
    }
    if (this.caseExpressionPage.getControl() != null && this.caseExpressionPage.getControl().isVisible()) {
      this.caseExpressionPage.reset();
    }
    // getVisible() reads the control's own flag, while isVisible() above also requires every
    // ancestor to be visible.
    if (this.defaultExpressionPage.getControl() != null && this.defaultExpressionPage.getControl().getVisible()) {
      this.defaultExpressionPage.reset();
    }
  }

  /**
   * Get the first selected ExpressionNode from the JFace selection.
   * 
   * @return   The first selected node, <code>null</code> if it is not an ExpressionNode.
   */
  private ExpressionNode getSelectedExpressionNode() {
    ExpressionNode selectedNode = null;
    ISelection sel = getExprSingleViewer().getSelection();
    // Empty or non-structured selections give null.
    if (sel instanceof IStructuredSelection) {
      Object obj = ((IStructuredSelection)sel).getFirstElement();
      if (obj instanceof ExpressionNode) {
        selectedNode = (ExpressionNode)obj;
      }
    }
    return selectedNode;
  }

  /**
   * Call onStructureViewerSelectionChanged() on the base first, then set visible only the correct
   * page, called when selection changes in structureViewer associated with the ExprSinglePage.
   * 
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#onStructureViewSelectionChanged()
   */
  public void onStructureViewSelectionChanged() {
    super.onStructureViewSelectionChanged();
    // Assumes the base call leaves _selExprNode non-null. The parent is used only for the case
    // page.
    ExprSingleNode parNode = _selExprNode.getParent();
    switch (_selExprNode.getNodeType()) {
    case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
      onShowCaseExpressionPage();
      // The case page gets both the owning typeswitch and the clause selected under it.
      this.caseExpressionPage.setExprSingleClause((ExprSingleFunction)parNode.getData(),
        (ClauseFunction)_selExprNode.getData());
      break;
    case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
      onShowDefaultExpressionPage();
      this.defaultExpressionPage.setNestedFunction((Function)_selExprNode.getData());
      break;
    case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
      onShowOperandExpressionPage();
      this.operandExpressionPage.setNestedFunction((Function)_selExprNode.getData());
      break;
    case ExprSingleNode.NODE_TYPE_TYPESWITCH:
      onShowTypeswitchBrowserPage();
      // Refreshes the read-only HTML rendering of the whole typeswitch.
      this.typeswitchBrowserPage.setTypeswitchFunction((TypeswitchFunction)_selExprNode.getData());
      break;
    default: break;
    }
  }

  /**
   * Get the &quot;complex&quot; build Workshop function.
   * 
   * @return  The function, <code>null</code> if none appropriate.
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#getComplexFunction()
   */
  public Function getComplexFunction() {
    return this.currTypeswitch;
  }

  /**
   * Save the expression of the current operand or default page.
   * 
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#promptSaveExpression()
   */
  protected void promptSaveExpression() {
    // Only default and operand nodes save here; case and typeswitch nodes do nothing.
    if (_selExprNode != null) {
      switch (_selExprNode.getNodeType()) {
        case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
          this.defaultExpressionPage.promptSaveExpression();
          break;
        case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
          this.operandExpressionPage.promptSaveExpression();
          break;
      }
    }
  }

  /**
   * Create a root node.
   * 
   * @param data   The data behind the node.
   * @return       The node.
   * @override workshop.xml.mapper.document.xq.views.designview.ExprSinglePage#createRootNode(java.lang.Object)
   */
  public ExprSingleNode createRootNode(Object data) {
     // The root is always a typeswitch node, which builds its children in the constructor.
     return new ExpressionNode(data, ExprSingleNode.NODE_TYPE_TYPESWITCH);
  }

  protected String getExpressionLabel() {
    return TYPESWITCH_EXPRESSION;
  }

  // - I N N E R   C L A S S E S

  class ExpressionNode extends ExprSingleNode {

    String dragDropData;

    public ExpressionNode(Object data, int nodeType) {
      super();
      // Any Throwable, including one from building the child nodes, is routed to exitGracefully
      // instead of propagating.
      try {
        this.data = data;
        this.nodeType = nodeType;
        switch (this.nodeType) {
        case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
          this.name = TypeswitchExpressionPage.OPERAND_EXPRESSION;
          this.image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconOperandExpression"));
          break;
        case ExprSingleNode.NODE_TYPE_TYPESWITCH:
          this.name = TypeswitchExpressionPage.TYPESWITCH;
          this.image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconTypeswitch"));
          break;
        case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
          this.name = TypeswitchExpressionPage.CASE_EXPRESSION;
          this.image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconCaseExpression"));
          break;
        case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
          this.name = TypeswitchExpressionPage.DEFAULT_EXPRESSION;
          this.image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconDefaultExpression"));
          break;
        default: break;
        }
        if (this.nodeType == ExprSingleNode.NODE_TYPE_TYPESWITCH) {
          // Only the root builds children, and its children are never of typeswitch type, so the
          // tree is at most one level deep here.
          buildStructure((TypeswitchFunction)data);
        }
      } catch (Throwable t) {
        exitGracefully(t);
      }
    }

    private void buildStructure(TypeswitchFunction typesw) {
      ExpressionNode node;
    
      // Children are added in a fixed order: operand, then each case in array order, then default.
      node = new ExpressionNode(typesw.getOperandFunction(), ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION);
      node.parent = this;
      children.add(node);
      
      ClauseFunction[] clauseFunctions;
      // An empty typeswitch gets one empty case clause
      ClauseFunction caseClause;
      clauseFunctions = typesw.getCaseFunctions();
      // This changes the model: a typeswitch with no cases gets one new empty case clause, so the
      // tree always shows at least one case.
      if (clauseFunctions == null || clauseFunctions.length == 0) {
        caseClause = new ClauseFunction(typesw.getTarget());
        typesw.addCaseClause(caseClause);
        clauseFunctions = typesw.getCaseFunctions();
      }
      for (int i = 0; i < clauseFunctions.length; i++) {
        node = new ExpressionNode(clauseFunctions[i], ExprSingleNode.NODE_TYPE_CASE_EXPRESSION);
        // The index matches the clause's position in getCaseFunctions(), which getScopingClause
        // relies on.
        node.setNodeIndex(i);
        node.parent = this;
        children.add(node);
        ClauseFunction.ClauseSingle clauseSingle = clauseFunctions[i].getClauseSingleAt(0);
        if (clauseSingle != null) {
          if (clauseSingle.getNestedFunction() != null) {
            createNestedPage(node, clauseSingle.getNestedFunction(), caseExpressionPage);
          }
        }
      }

      // The default node is always added; a nested page is only created when a default function
      // exists.
      node = new ExpressionNode(typesw.getDefaultFunction(), ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION);
      node.parent = this;
      children.add(node);
      if (typesw.getDefaultFunction() != null) {
        createNestedPage(node, typesw.getDefaultFunction(), defaultExpressionPage);
      }
    }

  }

  private class TypeswitchBrowserPage extends DialogPage {

    private Browser typeswitchBrowser;

    /**
     * Constructor.
     */
    public TypeswitchBrowserPage() {
      super();
      // Registered on construction and removed again in dispose().
      NON_EXP_SINGLE_PAGES.add(this);
    }

    /**
     * Create the browser display.
     * 
     * @param parent   The parent control.
     */
    public void createControl(Composite parent) {

      Composite container = new Composite(parent, SWT.NONE);

      GridLayout layout = new GridLayout();
      layout.marginHeight = 4;
      layout.marginWidth = 2;
      layout.verticalSpacing = 2;
      layout.horizontalSpacing = 0;
      container.setLayout(layout);
      container.setLayoutData(
        new GridData(GridData.FILL_BOTH));

      Label label = new Label(container, SWT.LEFT | SWT.BORDER);
      label.setText("    " + PREFIX_VIEW + " " + TYPESWITCH_EXPRESSION);
      label.setBackground(new Color(label.getDisplay(), CAPTION_INACTIVE_RGB));
      GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
      labelData.heightHint = 18;
      label.setLayoutData(labelData);

      this.typeswitchBrowser = new Browser(container, SWT.NONE);
      GridData browserData = new GridData(GridData.FILL_BOTH);
      this.typeswitchBrowser.setLayoutData(browserData);
      // Starts empty until a typeswitch is selected.
      this.typeswitchBrowser.setText("<html></html>");
      setControl(container);

    }

    public void setTypeswitchFunction(TypeswitchFunction typesw) {
      XQAstExpression xquery = ViewCodeUtils.getTypeswitchFunctionXQueryExpression(typesw, _model);
      // When no expression can be produced, the browser is cleared to the same empty page that
      // reset() uses.
      if (xquery != null) {
        String text = Utils.getHtmlFormattedExpression(xquery, true);        
        this.typeswitchBrowser.setText(text);
      } else {
        this.typeswitchBrowser.setText("<html></html>");
      }
    }

    public void reset() {
      this.typeswitchBrowser.setText("<html></html>");
    }

    public void dispose() {
      NON_EXP_SINGLE_PAGES.remove(this);
      super.dispose();
    }

  }

}
