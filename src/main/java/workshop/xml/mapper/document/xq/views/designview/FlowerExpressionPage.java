/*
 * Drives the design-view editor for a FLWOR expression. It shows a tree of for, let, where, order
 * by and return nodes in the inherited structure viewer, and a detail page for each node type in
 * one shared expression container. setTargetNode keeps the target's FlowerFunction in currFlower,
 * gives it to the viewer and selects the root. Selection changes then go through
 * onStructureViewSelectionChanged to the matching onShow method and that page's setter. Only the
 * browser page gets its control up front; the other pages create theirs on first show, so each
 * show, hide and reset step checks getControl() for null. The scoping methods read currFlower to
 * find which earlier clause or clause row is in scope for a given clause and row position.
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
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.document.xq.model.util.Utils;
import workshop.xml.mapper.document.xq.model.util.ViewCodeUtils;

/**
 * Supplies the FLWOR in currFlower as the complex function; the six page fields below stay null
 * until createExpressionContainer assigns them.
 */
public class FlowerExpressionPage extends ExprSinglePage {
	private FlowerBrowserPage flowerBrowserPage;
	private ClausePage forExpressionPage;
	private ClausePage letExpressionPage;
	private ConditionPage whereExpressionPage;
	private ClausePage orderByExpressionPage;
	private PlainOldSinglePage returnExpressionPage;

	/**
	 * The FLWOR being edited, or null when the target node has no function or a different kind;
	 * ExpressionNode.buildStructure also assigns it when the tree is built.
	 */
	FlowerFunction currFlower;

	public FlowerExpressionPage() {
	}

	/**
	 * Hands an existing page to the base constructor, which decides what is taken from it.
	 */
	public FlowerExpressionPage(ExprSinglePage page) {
		super(page);
	}

	/**
	 * These accessors delegate straight to the pages, so calling them before
	 * createExpressionContainer has run throws a NullPointerException.
	 */
	public ClauseFunctionBuilder getForExprClauseFunctionBuilder() {
		return forExpressionPage.getClauseFunctionBuilder();
	}

	public ConditionExpressionBuilder getWhereConditionExpressionBuilder() {
		return whereExpressionPage.getConditionExpressionBuilder();
	}

	public ClauseFunctionBuilder getLetExprClauseFunctionBuilder() {
		return letExpressionPage.getClauseFunctionBuilder();
	}

	public ClauseFunctionBuilder getOrderByExprClauseFunctionBuilder() {
		return orderByExpressionPage.getClauseFunctionBuilder();
	}

	/**
	 * The return page creates its control only on first show, so what this yields earlier depends
	 * on PlainOldSinglePage.
	 */
	public StyledText getReturnExpressionText() {
		return returnExpressionPage.getExpressionEditorText();
	}

	@Override
	public void setTargetFunction(MapperNodePeer eTargetNodePeer) {
		// A null peer, or a function that is null or not a FlowerFunction, clears currFlower, so
		// getComplexFunction and the scoping methods then see no FLWOR.
		if (eTargetNodePeer != null) {
			Function eFunction = eTargetNodePeer.getFunction();
			if ((eFunction != null) && (eFunction instanceof FlowerFunction)) {
				currFlower = (FlowerFunction) eFunction;
			} else {
				currFlower = null;
			}
		} else {
			currFlower = null;
		}
	}

	@Override
	public void setTargetNode(MapperNodePeer eTargetNodePeer) {
		// _selNode is stored before anything else because WhereClausePage.setFlowerFunction passes
		// it on to its editor.
		_selNode = eTargetNodePeer;

		setTargetFunction(eTargetNodePeer);

		getExprSingleViewer().setInput(currFlower);
		getExprSingleViewer().expandAll();

		StructureViewContentProvider contentProvider = (StructureViewContentProvider) getExprSingleViewer()
				.getContentProvider();
		ExprSingleNode root = contentProvider.getRoot();

		// When setInput left the provider without a root while a FLWOR exists, the root is built
		// from currFlower here so that a selection can still be made.
		if ((root == null) && (currFlower != null)) {
			contentProvider.setRoot(currFlower);
			root = contentProvider.getRoot();
		}

		if (root != null) {
			StructuredSelection selection = new StructuredSelection(root);

			// Selecting the root with reveal set to true makes the whole-expression node the
			// current tree selection.
			getExprSingleViewer().setSelection(selection, true);
		}

		updateViewer();
	}

	@Override
	public void setFocus() {
		// getControl is null until the page control exists, so a focus request made before that is
		// ignored.
		if (getControl() != null) {
			getControl().setFocus();
		}
	}

	@Override
	protected void createExpressionContainer(Composite parent) {
		// Every detail page is parented to this container, and the onShow methods keep exactly one
		// of them visible.
		getExprContainer().setLayout(new PageLayout());
		getExprContainer().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create all expression pages
		flowerBrowserPage = new FlowerBrowserPage();
		// Only the browser page gets its control now; the clause, where and return pages are
		// constructed without controls and build them on first show.
		flowerBrowserPage.createControl(getExprContainer());

		// The for, let and order by pages share ClausePage and differ only by clause type; each
		// receives this page as its owner.
		forExpressionPage = new ClausePage(ClauseFunction.CLAUSE_TYPE_FOR,
				this);
		letExpressionPage = new ClausePage(ClauseFunction.CLAUSE_TYPE_LET,
				this);
		whereExpressionPage = new ConditionPage(ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION);
		orderByExpressionPage = new ClausePage(
				ClauseFunction.CLAUSE_TYPE_ORDER, this);
		returnExpressionPage = new PlainOldSinglePage(
				ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION, this);
	}

	/**
	 * Unlike the other show methods this creates nothing, because the browser control already
	 * exists from createExpressionContainer.
	 */
	private void onShowFlowerBrowserPage() {
		flowerBrowserPage.setVisible(true);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		if (whereExpressionPage.getControl() != null)
			whereExpressionPage.setVisible(false);

		if (orderByExpressionPage.getControl() != null)
			orderByExpressionPage.setVisible(false);

		if (returnExpressionPage.getControl() != null)
			returnExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	/**
	 * Each show method takes the same steps: create the target control on first use, show it, hide
	 * the browser page, hide every other page that has a control, then lay out.
	 */
	private void onShowForExpressionPage() {
		if (forExpressionPage.getControl() == null) {
			forExpressionPage.createControl(getExprContainer());
		}

		forExpressionPage.setVisible(true);
		flowerBrowserPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		if (whereExpressionPage.getControl() != null)
			whereExpressionPage.setVisible(false);

		if (orderByExpressionPage.getControl() != null)
			orderByExpressionPage.setVisible(false);

		if (returnExpressionPage.getControl() != null)
			returnExpressionPage.setVisible(false);

		// layout(true, true) also lays out all descendants, while the other show methods call
		// plain layout().
		getExprContainer().layout(true, true);
	}

	private void onShowLetExpressionPage() {
		if (letExpressionPage.getControl() == null) {
			letExpressionPage.createControl(getExprContainer());
		}

		letExpressionPage.setVisible(true);
		flowerBrowserPage.setVisible(false);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (whereExpressionPage.getControl() != null)
			whereExpressionPage.setVisible(false);

		if (orderByExpressionPage.getControl() != null)
			orderByExpressionPage.setVisible(false);

		if (returnExpressionPage.getControl() != null)
			returnExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	private void onShowOrderByExpressionPage() {
		if (orderByExpressionPage.getControl() == null) {
			orderByExpressionPage.createControl(getExprContainer());
		}

		orderByExpressionPage.setVisible(true);
		flowerBrowserPage.setVisible(false);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		if (whereExpressionPage.getControl() != null)
			whereExpressionPage.setVisible(false);

		if (returnExpressionPage.getControl() != null)
			returnExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	private void onShowWhereExpressionPage() {
		if (whereExpressionPage.getControl() == null) {
			whereExpressionPage.createControl(getExprContainer());
		}

		whereExpressionPage.setVisible(true);
		flowerBrowserPage.setVisible(false);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		if (orderByExpressionPage.getControl() != null)
			orderByExpressionPage.setVisible(false);

		if (returnExpressionPage.getControl() != null)
			returnExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	private void onShowReturnExpressionPage() {
		if (returnExpressionPage.getControl() == null) {
			returnExpressionPage.createControl(getExprContainer());
		}

		returnExpressionPage.setVisible(true);
		flowerBrowserPage.setVisible(false);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		if (whereExpressionPage.getControl() != null)
			whereExpressionPage.setVisible(false);

		if (orderByExpressionPage.getControl() != null)
			orderByExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	private void onShowExpressionPage() {
		if (returnExpressionPage.getControl() == null) {
			returnExpressionPage.createControl(getExprContainer());
		}

		returnExpressionPage.setVisible(true);
		flowerBrowserPage.setVisible(false);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	@Override
	protected void onHidePage() {
		// After the base class hides its part, every detail page is hidden; the browser page needs
		// no null check because its control is made up front.
		super.onHidePage();

		flowerBrowserPage.setVisible(false);

		if (forExpressionPage.getControl() != null)
			forExpressionPage.setVisible(false);

		if (letExpressionPage.getControl() != null)
			letExpressionPage.setVisible(false);

		if (whereExpressionPage.getControl() != null)
			whereExpressionPage.setVisible(false);

		if (orderByExpressionPage.getControl() != null)
			orderByExpressionPage.setVisible(false);

		if (returnExpressionPage.getControl() != null)
			returnExpressionPage.setVisible(false);

		getExprContainer().layout();
	}

	@Override
	protected void resetExpressionPage() {
		// Only the first visible page is reset, checked in the order browser, for, let, where,
		// order by, return.
		if (flowerBrowserPage.getControl().isVisible()) {
			flowerBrowserPage.reset();
		} else if ((forExpressionPage.getControl() != null)
				&& forExpressionPage.getControl().isVisible()) {
			forExpressionPage.reset();
		} else if ((letExpressionPage.getControl() != null)
				&& letExpressionPage.getControl().isVisible()) {
			letExpressionPage.reset();
		} else if ((whereExpressionPage.getControl() != null)
				&& whereExpressionPage.getControl().isVisible()) {
			whereExpressionPage.reset();
		} else if ((orderByExpressionPage.getControl() != null)
				&& orderByExpressionPage.getControl().isVisible()) {
			orderByExpressionPage.reset();
		} else if ((returnExpressionPage.getControl() != null)
				&& returnExpressionPage.getControl().getVisible()) {
			returnExpressionPage.reset();
		}
	}

	private ExpressionNode getSelectedExpressionNode() {
		// Yields null when the viewer selection is not structured, is empty, or does not start
		// with an ExpressionNode.
		ExpressionNode selectedNode = null;
		ISelection selection = getExprSingleViewer().getSelection();

		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();

			if (obj instanceof ExpressionNode) {
				selectedNode = (ExpressionNode) obj;
			}
		}

		return selectedNode;
	}

	@Override
	protected void onStructureViewSelectionChanged() {
		super.onStructureViewSelectionChanged();

		// For clause, where and return nodes the parent is the FLWOR root, since buildStructure
		// links each child to it; its data is cast to ExprSingleFunction for the clause and where
		// pages.
		ExprSingleNode parentNode = _selExprNode.getParent();

		// node types: 5 flower, 6 for, 7 let, 8 where, 9 order by, 10 return
		switch (_selExprNode.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_FLOWER:
			// The page is shown before it gets content, so its Browser exists when
			// setFlowerFunction writes to it.
			onShowFlowerBrowserPage();

			flowerBrowserPage.setFlowerFunction((FlowerFunction) _selExprNode.getData());
			break;
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
			onShowForExpressionPage();

			forExpressionPage.setExprSingleClause((ExprSingleFunction) parentNode
					.getData(), (ClauseFunction) _selExprNode.getData());
			break;
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
			onShowLetExpressionPage();

			letExpressionPage.setExprSingleClause((ExprSingleFunction) parentNode
					.getData(), (ClauseFunction) _selExprNode.getData());
			break;
		case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
			onShowWhereExpressionPage();

			// The where page is given only the containing function, not the where expression held
			// by the node.
			whereExpressionPage
					.setContainingFunction((ExprSingleFunction) parentNode.getData());
			break;
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
			onShowOrderByExpressionPage();

			orderByExpressionPage.setExprSingleClause((ExprSingleFunction) parentNode
					.getData(), (ClauseFunction) _selExprNode.getData());
			break;
		case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
			onShowReturnExpressionPage();

			// The return node's data is the FLWOR's return expression, which may be null because
			// buildStructure adds this node in every case.
			returnExpressionPage.setNestedFunction((Function) _selExprNode.getData());
			break;
		default:
			break;
		}
	}

	@Override
	public Function getComplexFunction() {
		return currFlower;
	}

	@Override
	protected void promptSaveExpression() {
		// Only a selected return node leads to a save prompt, and only when the return page
		// already has a control.
		switch (_selExprNode.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_FLOWER:
			break;
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
			break;
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
			break;
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
			break;
		case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
			if (returnExpressionPage.getControl() != null)
				returnExpressionPage.promptSaveExpression();

			break;
		default:
			break;
		}
	}

	@Override
	public ExprSingleNode createRootNode(Object data) {
		// The root node is of type FLOWER, so its constructor runs buildStructure on data, which
		// must be a FlowerFunction.
		return new ExpressionNode(data,
				ExprSingleNode.NODE_TYPE_FLOWER);
	}

	@Override
	protected String getExpressionLabel() {
		return FLOWER_EXPRESSION;
	}

	@Override
	public int getScopingClauseIndex() {
		// Without a FLWOR the scoping index falls back to 0.
		return ((currFlower != null) ? currFlower.getCurrentForLetClause() : 0);
	}

	@Override
	public Function getScopingFunction() {
		// Traced: getScopingClause maps index to Integer.MAX_VALUE and returns the order by clause
		// or null; with position 0 and index 0, getScopingClauseSingle then returns null either
		// way.
		return getScopingClauseSingle(ClauseFunction.CLAUSE_TYPE_ORDER, 0, 0);
	}

	@Override
	public ClauseFunction getSelectedClause(int type, int index) {
		// A missing FLWOR gives null for every type.
		if (currFlower == null) {
			return null;
		}

		ClauseFunction clause = null;

		// clause types: 1 for, 2 let, 3 order by
		switch (type) {
		case ClauseFunction.CLAUSE_TYPE_FOR:
		case ClauseFunction.CLAUSE_TYPE_LET:
			// Example: with two for/let clauses, index 1 gives the second and index 2 or -1 gives
			// null.
			clause = ((index >= 0) && (index < currFlower.getForOrLetClauseCount())) ? currFlower
					.getForOrLetClause(index)
					: null;
			break;
		case ClauseFunction.CLAUSE_TYPE_ORDER:
			clause = currFlower.getOrderByClause();
			break;
		}

		return clause;
	}

	@Override
	public ClauseFunction.ClauseSingle getScopingClauseSingle(int type, int index,
			int position) {

		// Position above 0 gives the row just before it in the same clause; position 0 gives the
		// last row of the previous clause, or null for clause 0.
		ClauseFunction clause = getScopingClause(type,
				index, position);

		if (clause == null) {
			return null;
		}

		ClauseFunction.ClauseSingle clauseSingle = null;

		// Example: clause 2 at position 0 returns the last row of clause 1, since getScopingClause
		// lowered the index; clause 2 at position 3 returns row 2 of clause 2; a negative position
		// returns null.
		if (position == 0) {
			if (index == 0) {
				// index here is still the caller's value, because Java passes ints by value and
				// the decrement inside getScopingClause does not reach this test.
				return null;
			}

			// If the previous clause has no rows, this asks for row -1, and the result depends on
			// ClauseFunction.getClauseSingleAt.
			clauseSingle = clause
					.getClauseSingleAt(clause.getClauseSingleCount() - 1);
		} else if (position > 0) {
			clauseSingle = clause.getClauseSingleAt(position - 1);
		}

		return clauseSingle;
	}

	@Override
	public ClauseFunction getScopingClause(int type,
			int index, int position) {

		// The type passes through unchanged; only index is adjusted, and only when position is 0.
		int functionType = type;

		if (position == 0) {
			switch (type) {
			case ClauseFunction.CLAUSE_TYPE_FOR:
			case ClauseFunction.CLAUSE_TYPE_LET:
				// At position 0 a for or let row is scoped by the previous for/let clause, so
				// index 3 becomes 2, while 0 and negative indexes stay as they are.
				index = (index > 0) ? index - 1 : index;
				break;
			default:
				// Other types get Integer.MAX_VALUE; getSelectedClause ignores the index for order
				// by and returns null for unknown types.
				index = Integer.MAX_VALUE;
				break;
			}
		}

		return getSelectedClause(functionType, index);
	}

	/**
	 * Node of the FLWOR expression structure tree.
	 */
	class ExpressionNode extends ExprSingleNode {
		String dragDropData;
		/**
		 * Row index the children were last rebuilt for; -1 makes the first getChildren call
		 * rebuild unless getNodeIndex also returns -1.
		 */
		int lastNodeIndex = -1;

		public ExpressionNode(Object data, int nodeType) {
			// Any throwable, including a ClassCastException from data of the wrong type, goes to
			// exitGracefully and leaves the node only partly built.
			try {
				this.data = data;

				this.nodeType = nodeType;

				switch (nodeType) {
				case ExprSingleNode.NODE_TYPE_FLOWER:
					name = FLOWER;
					// Icons come from rsrcPkg keys; an unknown node type leaves name and image
					// unset here.
					image = ResourceUtil.getSWTImage(rsrcPkg.getString("iconFlower"));
					break;
				case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
					name = FOR_EXPRESSION;
					image = ResourceUtil.getSWTImage(rsrcPkg
							.getString("iconForExpression"));
					break;
				case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
					name = LET_EXPRESSION;
					image = ResourceUtil.getSWTImage(rsrcPkg
							.getString("iconLetExpression"));
					break;
				case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
					name = WHERE_EXPRESSION;
					image = ResourceUtil.getSWTImage(rsrcPkg
							.getString("iconWhereExpression"));
					break;
				case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
					name = ORDER_BY_EXPRESSION;
					image = ResourceUtil.getSWTImage(rsrcPkg
							.getString("iconOrderByExpression"));
					break;
				case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
					name = RETURN_EXPRESSION;
					image = ResourceUtil.getSWTImage(rsrcPkg
							.getString("iconReturnExpression"));
					break;
				default:
					break;
				}

				if (nodeType == ExprSingleNode.NODE_TYPE_FLOWER) {
					buildStructure((FlowerFunction) data);
				}
			} catch (Throwable e) {
				exitGracefully(e);
			}
		}

		private void buildStructure(FlowerFunction flower) {
			// Children are added in FLWOR order: each for/let clause in sequence, then where and
			// order by when present, then a return node that is always added. Each child's parent
			// link is set by hand.
			for (ClauseFunction forOrLetClause : flower.getForOrLetClauses()) {
				ExpressionNode forOrLetNode = new ExpressionNode(
						forOrLetClause,
						(forOrLetClause.getClauseType() == ClauseFunction.CLAUSE_TYPE_FOR) ? ExprSingleNode.NODE_TYPE_FOR_EXPRESSION
								: ExprSingleNode.NODE_TYPE_LET_EXPRESSION);
				forOrLetNode.parent = this;
				this.children.add(forOrLetNode);

				ClausePage clausePage = (forOrLetClause.getClauseType() == ClauseFunction.CLAUSE_TYPE_FOR) ? forExpressionPage
						: letExpressionPage;
				// The row currently selected in the matching clause page picks which row's nested
				// function hangs under this clause node; a negative row adds none. The same row is
				// used for every clause of that kind, and both clause pages must exist before the
				// tree is built.
				int index = clausePage.getCurrentRow();

				if (index >= 0) {
					ClauseFunction.ClauseSingle clauseSingle = forOrLetClause
							.getClauseSingleAt(index);

					if ((clauseSingle != null)
							&& (clauseSingle.getNestedFunction() != null)) {
						createNestedPage(forOrLetNode,
								clauseSingle.getNestedFunction(), clausePage);
					}
				}
			}

			if (flower.getWhereExpression() != null) {
				ExpressionNode whereNode = new ExpressionNode(
						(flower.getWhereExpression()),
						ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION);
				whereNode.parent = this;
				this.children.add(whereNode);
			}

			if (flower.getOrderByClause() != null) {
				ExpressionNode orderByNode = new ExpressionNode(
						flower.getOrderByClause(),
						ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION);
				orderByNode.parent = this;
				this.children.add(orderByNode);
			}

			ExpressionNode returnNode = new ExpressionNode(
					flower.getReturnExpression(),
					ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION);
			returnNode.parent = this;
			this.children.add(returnNode);

			if (flower.getReturnExpression() != null) {
				createNestedPage(returnNode, flower.getReturnExpression(),
						returnExpressionPage);
			}

			// Set after the children are built, so building a tree from createRootNode also
			// updates the page's current FLWOR.
			currFlower = flower;
		}

		@Override
		protected ExprSingleNode[] getChildren() {
			// Children are rebuilt only when the node's row changed since the last call. Example:
			// moving a for node from row 0 to row 2 clears the old nested child and adds one for
			// row 2's nested function, if it has one.
			if (getNodeIndex() != lastNodeIndex) {
				ClauseFunction.ClauseSingle clauseSingle = null;
				ClausePage clausePage = null;

				switch (nodeType) {
				case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
					clauseSingle = ((ClauseFunction) this.data)
							.getClauseSingleAt(getNodeIndex());
					clausePage = forExpressionPage;
					break;
				case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
					clauseSingle = ((ClauseFunction) this.data)
							.getClauseSingleAt(getNodeIndex());
					clausePage = letExpressionPage;
					break;
				case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
					clauseSingle = ((ClauseFunction) this.data)
							.getClauseSingleAt(getNodeIndex());
					clausePage = orderByExpressionPage;
					break;
				default:
					break;
				}

				// Clearing only for clause nodes keeps the return node's child added by
				// buildStructure.
				if (clausePage != null) {
					this.children.clear();
				}

				if ((clauseSingle != null)
						&& (clauseSingle.getNestedFunction() != null)) {
					createNestedPage(this,
							clauseSingle.getNestedFunction(), clausePage);
				}

				lastNodeIndex = getNodeIndex();
			}

			return super.getChildren();
		}
	}

	/**
	 * Read-only page showing the whole FLWOR as HTML in a Browser; it joins NON_EXP_SINGLE_PAGES
	 * when constructed and leaves the list in dispose.
	 */
	private class FlowerBrowserPage extends DialogPage {
		private Browser flowerBrowser;

		public FlowerBrowserPage() {
			super();
			NON_EXP_SINGLE_PAGES.add(this);
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 4;
			layout.marginWidth = 2;
			layout.verticalSpacing = 2;
			layout.horizontalSpacing = 0;

			container.setLayout(layout);
			container.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label title = new Label(container, SWT.LEFT | SWT.BORDER);
			// The leading spaces indent the caption inside the bordered label.
			title.setText("    " + PREFIX_VIEW + " " + FLOWER_EXPRESSION);
			title.setBackground(new Color(title.getDisplay(),
					CAPTION_INACTIVE_RGB));

			GridData titleData = new GridData(GridData.FILL_HORIZONTAL);
			titleData.heightHint = 18;
			title.setLayoutData(titleData);

			flowerBrowser = new Browser(container, SWT.NONE);
			GridData browserData = new GridData(GridData.FILL_BOTH);
			flowerBrowser.setLayoutData(browserData);
			// Starts with an empty HTML document, the same content that reset and a failed
			// conversion set.
			flowerBrowser.setText("<html></html>");

			setControl(container);
		}

		public void setFlowerFunction(FlowerFunction function) {
			// The FLWOR is turned into an XQuery AST using the shared _model; a null AST shows the
			// empty document rather than leaving stale text.
			XQAstExpression expr = ViewCodeUtils.getFlowerFunctionXQueryExpression(function, _model);

			if (expr != null) {
				String text = Utils.getHtmlFormattedExpression(expr, true);

				flowerBrowser.setText(text);
			} else {
				flowerBrowser.setText("<html></html>");
			}
		}

		public void reset() {
			flowerBrowser.setText("<html></html>");
		}

		/**
		 * Disposes the control and removes itself from the non-expression page
		 * list.
		 */
		@Override
		public void dispose() {
			NON_EXP_SINGLE_PAGES.remove(this);

			super.dispose();
		}
	}

	/**
	 * Where Clause Expression Editor control.
	 */
	private class WhereClausePage extends DialogPage {
		private ConditionExpressionBuilder whereClauseEditor;

		public WhereClausePage() {
			super();
			NON_EXP_SINGLE_PAGES.add(this);
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 4;
			layout.marginWidth = 0;
			layout.verticalSpacing = 2;
			layout.horizontalSpacing = 0;

			container.setLayout(layout);
			container.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label title = new Label(container, SWT.LEFT | SWT.BORDER);
			title.setText("    " + PREFIX_EDIT + " " + WHERE_EXPRESSION);
			title.setBackground(new Color(title.getDisplay(),
					CAPTION_INACTIVE_RGB));

			GridData titleData = new GridData(GridData.FILL_HORIZONTAL);
			titleData.heightHint = 18;
			title.setLayoutData(titleData);

			whereClauseEditor = new ConditionExpressionBuilder();
			whereClauseEditor.createControl(container);

			setControl(container);
		}

		public void setFlowerFunction(Function function) {
			// setModel runs before setFunction on each update, so the editor has the current
			// _model before it gets the selected node and function.
			whereClauseEditor.setModel(_model);
			whereClauseEditor.setFunction(_selNode, function);
		}

		public void reset() {
			// Passing null for both node and function clears the editor.
			whereClauseEditor.setFunction(null, null);
		}

		/**
		 * Disposes the control and removes itself from the non-expression page
		 * list.
		 */
		@Override
		public void dispose() {
			NON_EXP_SINGLE_PAGES.remove(this);

			super.dispose();
		}
	}
}
