/*
 * Edits an if-then-else mapper function through a structure tree and a shared container of
 * sub-pages. The tree has the IfThenElseFunction as its root, with condition, then and else
 * children. setTargetNode takes the function from the mapper node, gives it to the tree viewer and
 * selects the root node. onStructureViewSelectionChanged then shows the matching sub-page and
 * hides the rest. The browser page is built in createExpressionContainer, but the condition, then
 * and else pages build their controls on first show, so the other methods check getControl() for
 * null before touching them. createExpressionContainer must therefore run before any selection
 * handling, because the show methods dereference all four page fields.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.document.xq.model.util.Utils;
import workshop.xml.mapper.document.xq.model.util.ViewCodeUtils;

public class IfThenElseExpressionPage extends ExprSinglePage
{
    /**
     * HTML preview of the whole expression, built eagerly, so its control exists as soon as
     * createExpressionContainer has run.
     */
    private IfThenElseBrowserPage ifThenElseBrowserPage;
    /**
     * Sub-pages for the then and else branches and the condition; each control stays null until
     * the page is first shown.
     */
    private ExprSinglePage.PlainOldSinglePage thenExpressionPage;
    private ExprSinglePage.PlainOldSinglePage elseExpressionPage;
    private ExprSinglePage.ConditionPage ifConditionPage;
    /**
     * Null whenever the current target node carries no IfThenElseFunction; getComplexFunction
     * returns it as is.
     */
    private IfThenElseFunction currIfThenElse;

    public IfThenElseExpressionPage() {
        super();
    }

    public IfThenElseExpressionPage(ExprSinglePage pageOwner) {
        super(pageOwner);
    }

    /**
     * Each branch assigns currIfThenElse: a null node, a node without a function, or a function of
     * another type all clear it, so a function from a previously targeted node is never kept.
     */
    public void setTargetFunction(MapperNodePeer targetNode)
    {
        // context for Mapper node property page must be a MapperNodePeer
        if (targetNode != null) {
            Function tempFunction = targetNode.getFunction();
            if (tempFunction != null) {
                if (tempFunction instanceof IfThenElseFunction) {
                    currIfThenElse = (IfThenElseFunction) tempFunction;
                } else {
                    currIfThenElse = null;
                }
            } else {
                currIfThenElse = null;
            }
        } else {
            currIfThenElse = null;
        }
    }

    /**
     * Order matters: the function must be resolved before it is handed to the viewer, and the tree
     * must be expanded before the root is looked up and selected.
     */
    public void setTargetNode(MapperNodePeer targetNode) 
    {
        _selNode = targetNode;
        setTargetFunction(targetNode);
        getExprSingleViewer().setInput(currIfThenElse);
        getExprSingleViewer().expandAll();

        // The cast requires the viewer's content provider to be a StructureViewContentProvider;
        // any other provider throws ClassCastException here.
        StructureViewContentProvider provider = (StructureViewContentProvider) getExprSingleViewer().getContentProvider();
        ExprSingleNode data = provider.getRoot();
        // If setInput left no root but a function exists, the root is built from currIfThenElse
        // explicitly; when both are null nothing is selected and only updateViewer runs.
        if (data == null) {
            if (currIfThenElse != null) {
                provider.setRoot(currIfThenElse);
                data = provider.getRoot();
            }
        }
        if (data != null) {
            getExprSingleViewer().setSelection(new StructuredSelection(data), true);
        }
        updateViewer();
    }

    public void setFocus()
    {
        if (getControl() != null) {
            getControl().setFocus();
        }
    }

    protected void createExpressionContainer(Composite parent) {

        // set layout and layout data on the expression container ---
        getExprContainer().setLayout(new ExprSinglePage.PageLayout());
        // All sub-page controls are created as children of this one container, and PageLayout
        // arranges them there.
        getExprContainer().setLayoutData(new GridData(GridData.FILL_BOTH));

        // The browser page registers itself in NON_EXP_SINGLE_PAGES and is created right away.
        ifThenElseBrowserPage = new IfThenElseBrowserPage();
        ifThenElseBrowserPage.createControl(getExprContainer());

        // The controls of the following pages are created lazily when the page is first shown.
        thenExpressionPage = new ExprSinglePage.PlainOldSinglePage(ExprSingleNode.NODE_TYPE_THEN_EXPRESSION, this);
        elseExpressionPage = new ExprSinglePage.PlainOldSinglePage(ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION, this);
        // Unlike the then and else pages, the condition page is given no owner page.
        ifConditionPage = new ExprSinglePage.ConditionPage(ExprSingleNode.NODE_TYPE_IF_CONDITION);
    }

    protected void onStructureViewSelectionChanged()
    {
        super.onStructureViewSelectionChanged();
        // _selExprNode is dereferenced without a null check here. A node type not listed leaves
        // the visible page unchanged.
        switch ( _selExprNode.getNodeType()) {
            case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE: // if-then-else node
                onShowIfThenElseBrowserPage();
                // The page is shown first and then filled; its browser text is replaced by the
                // formatted expression of the selected root function.
                ifThenElseBrowserPage.setIfThenElseFunction((IfThenElseFunction) _selExprNode.getData());
                break;
            case ExprSingleNode.NODE_TYPE_IF_CONDITION: // if condition node
                onShowIfConditionPage();
                // The condition node's own data is the condition expression, so the containing
                // IfThenElseFunction is taken from its parent, the root node.
                ExprSingleNode ifTheElseNode = _selExprNode.getParent();
                ifConditionPage.setContainingFunction((IfThenElseFunction) ifTheElseNode.getData());
                break;
            case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION: // then expression node
                onShowThenExpressionPage();
                // The node type is passed along with the branch function so that the shared page
                // class knows which branch it is editing.
                thenExpressionPage.setNestedFunction((Function) _selExprNode.getData(), ExprSingleNode.NODE_TYPE_THEN_EXPRESSION);
                break;
            case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION: // else expression node
                onShowElseExpressionPage();
                elseExpressionPage.setNestedFunction((Function) _selExprNode.getData(), ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION);
                break;
        }
    }

    /**
     * The browser control always exists, so it is shown without a check; the other pages are
     * hidden only if their controls were created.
     */
    private void onShowIfThenElseBrowserPage()
    {
        // Note: Make sure no other page is visible, then make target page visible.
        ifThenElseBrowserPage.setVisible(true);
        if (ifConditionPage.getControl() != null ) {
            ifConditionPage.setVisible(false);
        }
        if (thenExpressionPage.getControl() != null ) {
            thenExpressionPage.setVisible(false);
        }
        if (elseExpressionPage.getControl() != null ) {
            elseExpressionPage.setVisible(false);
        }
        // Re-lays out the container so that the size given up by the hidden pages goes to the
        // visible one.
        getExprContainer().layout();
    }

    private void onShowIfConditionPage()
    {
        // Note: Make sure no other page is visible, then make target page visible.
        if (ifConditionPage.getControl() == null ) {
            ifConditionPage.createControl(getExprContainer());
        }
        ifConditionPage.setVisible(true);
        ifThenElseBrowserPage.setVisible(false);
        if (thenExpressionPage.getControl() != null ) {
            thenExpressionPage.setVisible(false);
        }
        if (elseExpressionPage.getControl() != null ) {
            elseExpressionPage.setVisible(false);
        }
        getExprContainer().layout();
    }

    private void onShowThenExpressionPage()
    {
        // The first visit builds the then page inside the shared container.
        if (thenExpressionPage.getControl() == null ) {
            thenExpressionPage.createControl(getExprContainer());
        }
        // Note: Make sure no other page is visible, then make target page visible.
        thenExpressionPage.setVisible(true);
        ifThenElseBrowserPage.setVisible(false);

        if (ifConditionPage.getControl() !=  null) {
            ifConditionPage.setVisible(false);
        }
        if (elseExpressionPage.getControl() != null ) {
            elseExpressionPage.setVisible(false);
        }
        getExprContainer().layout();
    }

    private void onShowElseExpressionPage()
    {
        // The first visit builds the else page inside the shared container.
        if (elseExpressionPage.getControl() == null ) {
            elseExpressionPage.createControl(getExprContainer());
        }
        // Note: Make sure no other page is visible, then make target page visible.
        elseExpressionPage.setVisible(true);
        ifThenElseBrowserPage.setVisible(false);

        if (ifConditionPage.getControl() !=  null) {
            ifConditionPage.setVisible(false);
        }
        if (thenExpressionPage.getControl() != null ) {
            thenExpressionPage.setVisible(false);
        }
        getExprContainer().layout();
    }

    /**
     * Leaves no sub-page visible. The browser page needs no null check, but the lazily created
     * pages do.
     */
    protected void onHidePage()
    {
        super.onHidePage();

        // Hide all expression pages
        ifThenElseBrowserPage.setVisible(false);
        if (thenExpressionPage.getControl() != null ) {
            thenExpressionPage.setVisible(false);
        }
        if (elseExpressionPage.getControl() != null ) {
            elseExpressionPage.setVisible(false);
        }
        if (ifConditionPage.getControl() != null ) {
            ifConditionPage.setVisible(false);
        }

        getExprContainer().layout();
    }


    /**
     * Resets only the first visible page found, checked in the order browser, then, else,
     * condition. isVisible is also false when an ancestor is hidden, while getVisible reflects
     * only the control's own flag.
     */
    protected void resetExpressionPage()
    {
        // The browser page is not null-checked because createExpressionContainer creates its
        // control.
        if (ifThenElseBrowserPage.getControl().isVisible()) {
            ifThenElseBrowserPage.reset();
        } else if (thenExpressionPage.getControl() != null && thenExpressionPage.getControl().getVisible()) {
            thenExpressionPage.reset();
        } else if (elseExpressionPage.getControl() != null && elseExpressionPage.getControl().getVisible()) {
            elseExpressionPage.reset();
        } else if (ifConditionPage.getControl() != null && ifConditionPage.getControl().isVisible()) {
            ifConditionPage.reset();
        }
    }


    /**
     * Returns the first selected element only if it is an ExprSinglePage; a non-structured
     * selection, an empty one or any other element type gives null.
     */
    private ExprSinglePage getSelectedExpressionNode()
    {
        ExprSinglePage exprSingleNode = null;
        ISelection selection =  getExprSingleViewer().getSelection();
        if (selection instanceof IStructuredSelection) {
            Object selObj = ((IStructuredSelection) selection).getFirstElement();
            if (selObj instanceof ExprSinglePage) {
                exprSingleNode = (ExprSinglePage) selObj;
            }
        }
        return exprSingleNode;
    }

    public Function getComplexFunction()
    {
        return currIfThenElse;
    }

    /**
     * Only the then and else branches hold editable expressions to save; a null selection, the
     * root and the condition node return without prompting.
     */
    protected void promptSaveExpression()
    {
        if (_selExprNode != null) {
            switch ( _selExprNode.getNodeType()) {
            case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
                thenExpressionPage.promptSaveExpression();
                break;
            case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
                elseExpressionPage.promptSaveExpression();
                break;
            default:
                return;
            }
        }
    }

    /**
     * Building the root node with the if-then-else type makes the ExpressionNode constructor build
     * the whole subtree below it.
     */
    public ExprSinglePage.ExprSingleNode createRootNode( Object modelObj) {
        return new ExpressionNode( modelObj, ExprSingleNode.NODE_TYPE_IF_THEN_ELSE);
    }
    protected String getExpressionLabel() {
        return IF_THEN_ELSE_EXPRESSION;
    }

    //-----------------------------------------------------------
    // inner class ExpressionNode
    //-----------------------------------------------------------
    class ExpressionNode extends ExprSinglePage.ExprSingleNode {

        String dragDropData;

        /**
         * Sets the display name and icon from the node type; else nodes use the same icon key as
         * then nodes. Any failure here, such as a resource lookup error or the cast in
         * buildStructure, is caught and passed to the outer page's exitGracefully, so it does not
         * propagate to the caller.
         */
        public ExpressionNode(Object model, int nodeType)
        {
        	try {
                data = model;
                this.nodeType = nodeType;
                switch (this.nodeType) {
                    case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE: // if-then-else node
                        name = IF_THEN_ELSE;
                        image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconIfThenElse"));
                        break;
                    case ExprSingleNode.NODE_TYPE_IF_CONDITION: // if condition node
                        name = IF_CONDITION;
                        image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconIfCondition"));
                        break;
                    case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION: // then expression node
                        name = THEN_EXPRESSION;
                        image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconThenExpression"));
                        break;
                    case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION: // else expression node
                        name = ELSE_EXPRESSION;
                        image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconThenExpression"));
                        break;
                    default:
                        // An unknown type leaves name and image unset but still yields a node.
                        System.out.println("unhandled node type " + this.nodeType);
                        break;
                }

                // Only the root recurses; its children are constructed with non-root types, so
                // they do not build further children here.
                if (this.nodeType == ExprSingleNode.NODE_TYPE_IF_THEN_ELSE) {
                    buildStructure((IfThenElseFunction) model);
                }
            }
            catch(Throwable e) {
            	IfThenElseExpressionPage.this.exitGracefully(e);
            }
        }

        /**
         * Adds the children in the order condition, then, else, which is the order the tree shows.
         * All three nodes are added even when their expression is null, but nested pages are
         * created only for non-null then and else expressions.
         */
        private void buildStructure(IfThenElseFunction ifThenElseFunction)
        {
            ExpressionNode ifConditionNode = new ExpressionNode( ifThenElseFunction.getIfExpression(), ExprSingleNode.NODE_TYPE_IF_CONDITION);
            // The parent link is needed because condition selection walks to the parent to find
            // the IfThenElseFunction.
            ifConditionNode.parent = this;
            children.add(ifConditionNode);
            
            ExprSinglePage.ExprSingleNode thenNode = new ExpressionNode( ifThenElseFunction.getThenExpression(), ExprSingleNode.NODE_TYPE_THEN_EXPRESSION);
            thenNode.parent = this;
            children.add(thenNode);
            if (ifThenElseFunction.getThenExpression() != null) {
                createNestedPage(thenNode, ifThenElseFunction.getThenExpression(), thenExpressionPage);
            }
            
            ExprSinglePage.ExprSingleNode elseNode = new ExpressionNode( ifThenElseFunction.getElseExpression(), ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION);
            elseNode.parent = this;
            children.add(elseNode);
            if (ifThenElseFunction.getElseExpression() != null) {
                createNestedPage(elseNode, ifThenElseFunction.getElseExpression(), elseExpressionPage);
            }            
        }
    }

    //-----------------------------------------------------------
    // inner class IfThenElseBrowserPage
    //-----------------------------------------------------------

    private class IfThenElseBrowserPage extends DialogPage
    {
        /**
         * Displays the formatted expression; the empty document is used both initially and on
         * reset.
         */
        private Browser IfThenElseBrowser;
        
        /**
         * Registration in NON_EXP_SINGLE_PAGES lasts until dispose removes it again.
         */
        public IfThenElseBrowserPage() {

            NON_EXP_SINGLE_PAGES.add(this);
        }

        /**
         * The container holds a bordered caption label with a fixed 18-pixel height hint, above a
         * browser that fills the remaining space.
         */
        public void createControl(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.marginHeight = 4;
            layout.marginWidth = 2;
            layout.verticalSpacing = 2;
            layout.horizontalSpacing = 0;
            container.setLayout(layout);
            container.setLayoutData(new GridData(GridData.FILL_BOTH));

            Label caption = new Label(container, SWT.LEFT | SWT.BORDER);
            caption.setText("    " + PREFIX_VIEW + " " + IF_THEN_ELSE_EXPRESSION);
            // A new Color is allocated on every createControl call.
            caption.setBackground(new Color(caption.getDisplay(), CAPTION_INACTIVE_RGB));
            GridData captionData = new GridData(GridData.FILL_HORIZONTAL);
            captionData.heightHint = 18;
            caption.setLayoutData(captionData);

			IfThenElseBrowser = new Browser( container, SWT.NONE);
            GridData browserData = new GridData(GridData.FILL_BOTH);
            IfThenElseBrowser.setLayoutData( browserData);
            IfThenElseBrowser.setText( "<html></html>");
            setControl(container);

        }

        /**
         * If no XQuery expression can be built from the function and model, the browser shows an
         * empty page rather than the previous expression.
         */
        public void setIfThenElseFunction( IfThenElseFunction ifThenElseFunction) {
            // get Expression for ifThenElseFunction and display in browser.
            XQAstExpression ifThenElse = ViewCodeUtils.getIfThenElseFunctionXQueryExpression(ifThenElseFunction, _model);
            if (ifThenElse != null) {
                String htmlText = Utils.getHtmlFormattedExpression( ifThenElse, true);
                IfThenElseBrowser.setText(htmlText);
            } else {
                IfThenElseBrowser.setText( "<html></html>");
            }
        }

        public void reset() {
            IfThenElseBrowser.setText( "<html></html>");
        }


        /**
         * Unregisters before the superclass disposes the page, so the shared list never keeps a
         * disposed page.
         */
        public void dispose()
        {
            NON_EXP_SINGLE_PAGES.remove(this);
            super.dispose();
        }
    }
}
