/*
 * Provides the shared base for design-view pages that edit nested expressions (if-then-else,
 * flower and typeswitch) that target a mapper node. On the root page, createControl builds a bold
 * header and a horizontal splitter: a structure tree sits on the left and an expression container
 * on the right. Child pages built by ExprSingleNode.createNestedPage keep no widgets of their own.
 * They reach the root's tree, splitter and container through _parentPage. Right-click menus on the
 * tree call onInsertExpression, onRemoveExpression, onToggleSurround and onInsertCaseClause, which
 * change the map model only when proceedOnError allows it, then rebuild the tree. The inner
 * DialogPage editors register themselves in the static NON_EXP_SINGLE_PAGES list, and every tree
 * selection change hides that list.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.views.TargetExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstUnit;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.IContextFunction;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.ExprSingleFunction;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.function.UserFunction;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.views.events.ExpressionChangeEvent;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

/**
 * Base class of all the expression pages; responsible for creating the layout
 * common to all the expression pages and managing the edit/render switching.
 */
public abstract class ExprSinglePage extends TargetExpression.ExpressionPage
		implements ListSelectionListener, IContextFunction {
	/** Resources **/
	static ResourceBundle rsrcPkg = ResourceUtil
			.getResourceBundle("strings.workshop.xml.mapper.mapper");

	/**
	 * Shared data model of the page tree. Assign it only through setModel, which also derives
	 * _xsdMapModel and pushes the same model down to every child page.
	 */
	protected XqDataModel _model;
	protected MapModel _xsdMapModel;
	/**
	 * Mapper node peer whose expression is being edited. A child page copies it from its parent,
	 * and each newly created function, menu action and map-model call is bound to it.
	 */
	protected MapperNodePeer _selNode;
	/**
	 * Tree node selected in the structure view, or null. onStructureViewSelectionChanged and
	 * ExprSingleNode.onStructureViewSelectionChanged set it, and valueChanged writes the selected
	 * clause row into its nodeIndex.
	 */
	protected ExprSingleNode _selExprNode;
	protected ExprSinglePage _parentPage;
	/**
	 * Child pages keyed by the "nodeType:nodeIndex" string built in addChild. For example, a
	 * flower node (type 5) with no row selected (index -1) is stored under "5:-1".
	 */
	protected HashMap<String, ExprSinglePage> _childrenPages = new HashMap<String, ExprSinglePage>();
	/**
	 * Only the root page creates this, in createExprSelector. Child pages leave it null and
	 * resolve the tree through getExprSingleViewer, which climbs the parent chain.
	 */
	protected TreeViewer _structureViewer;
	/**
	 * Only createControl sets this on the root page. getSplitter climbs to the parent when it is
	 * null, so child pages place their widgets in the root's splitter.
	 */
	private SashForm _splitter;
	private Composite _exprContainer;

	/**
	 * Background colors used for the page header label and for the captions of the sub-editors and
	 * their toolbar.
	 */
	protected static RGB LABEL_BACKGROUND = new RGB(0xE7, 0xE3, 0xE7);
	protected static RGB CAPTION_ACTIVE_RGB = new RGB(0xA5, 0xBA, 0xD6);
	protected static RGB CAPTION_INACTIVE_RGB = new RGB(0xEF, 0xEF, 0xEF);

	/**
	 * Every label is read once, when the class is initialised. ResourceBundle.getString throws
	 * MissingResourceException for an absent key, so a missing entry makes class initialisation
	 * fail.
	 */
	protected static String FLOWER_EXPRESSION = rsrcPkg
			.getString("lblFlowerExpression");
	protected static String EXPRESSION_STRUCTURE = rsrcPkg
			.getString("lblExpressionStructure");
	protected static String FLOWER = rsrcPkg.getString("lblFlower");
	protected static String FOR_EXPRESSION = rsrcPkg.getString("lblForClause");
	protected static String LET_EXPRESSION = rsrcPkg.getString("lblLetClause");
	protected static String ORDER_BY_EXPRESSION = rsrcPkg
			.getString("lblOrderByClause");
	protected static String WHERE_EXPRESSION = rsrcPkg
			.getString("lblWhereClause");
	protected static String RETURN_EXPRESSION = rsrcPkg
			.getString("lblReturnExpression");
	protected static String TYPESWITCH_EXPRESSION = rsrcPkg
			.getString("lblTypeswitchExpression");
	protected static String TYPESWITCH = rsrcPkg.getString("lblTypeswitch");
	protected static String OPERAND_EXPRESSION = rsrcPkg
			.getString("lblOperandExpression");
	protected static String CASE_EXPRESSION = rsrcPkg
			.getString("lblCaseExpression");
	protected static String DEFAULT_EXPRESSION = rsrcPkg
			.getString("lblDefaultExpression");
	protected static String INSERT_IF_THEN_ELSE = rsrcPkg
			.getString("menuInsertCondition");
	protected static String REMOVE_IF_THEN_ELSE = rsrcPkg
			.getString("menuRemoveCondition");
	protected static String THEN_CLAUSE_SURROUNDS_TARGET = rsrcPkg
			.getString("menuThenClauseSurroundsTarget");
	protected static String ELSE_CLAUSE_SURROUNDS_TARGET = rsrcPkg
			.getString("menuElseClauseSurroundsTarget");
	protected static String TARGET_SURROUNDS_IF_THEN_ELSE = rsrcPkg
			.getString("menuTargetSurroundsIfThenElse");
	protected static String INSERT_FLOWER = rsrcPkg
			.getString("menuInsertFlower");
	protected static String REMOVE_FLOWER = rsrcPkg
			.getString("menuRemoveFlower");
	protected static String INSERT_FOR = rsrcPkg.getString("menuInsertFor");
	protected static String REMOVE_FOR = rsrcPkg.getString("menuRemoveFor");
	protected static String INSERT_LET = rsrcPkg.getString("menuInsertLet");
	protected static String REMOVE_LET = rsrcPkg.getString("menuRemoveLet");
	protected static String INSERT_WHERE = rsrcPkg.getString("menuInsertWhere");
	protected static String REMOVE_WHERE = rsrcPkg.getString("menuRemoveWhere");
	protected static String INSERT_ORDER = rsrcPkg.getString("menuInsertOrder");
	protected static String REMOVE_ORDER = rsrcPkg.getString("menuRemoveOrder");
	protected static String INSERT_TYPESWITCH = rsrcPkg
			.getString("menuInsertTypeswitch");
	protected static String REMOVE_TYPESWITCH = rsrcPkg
			.getString("menuRemoveTypeswitch");
	protected static String INSERT_CASE_CLAUSE = rsrcPkg
			.getString("menuInsertCaseClause");
	protected static String REMOVE_CASE_CLAUSE = rsrcPkg
			.getString("menuRemoveCaseClause");
	protected static String PREFIX_VIEW = rsrcPkg.getString("prefixView");
	protected static String PREFIX_EDIT = rsrcPkg.getString("prefixEdit");
	protected static String APPLY = rsrcPkg.getString("apply");
	protected static String IF_THEN_ELSE_EXPRESSION = rsrcPkg
			.getString("lblIfThenElseExpression");
	protected static String IF_THEN_ELSE = rsrcPkg.getString("lblIfThenElse");
	protected static String IF_CONDITION = rsrcPkg.getString("lblIfCondition");
	protected static String WHERE_CONDITION = rsrcPkg
			.getString("lblWhereCondition");
	protected static String THEN_EXPRESSION = rsrcPkg
			.getString("lblThenExpression");
	protected static String ELSE_EXPRESSION = rsrcPkg
			.getString("lblElseExpression");
	protected static String DEEP_NESTING_TITLE = rsrcPkg
			.getString("lblDeepNestingTitle");
	protected static String DEEP_NESTING_MESSAGE = rsrcPkg
			.getString("lblDeepNestingMessage");
	protected static String NESTED_EXPR_SINGLE_HOVER_INFO = rsrcPkg
			.getString("hiNestedExprSingleHoverInfo");
	protected static String GRACEFUL_EXIT_TITLE = rsrcPkg
			.getString("lblGracefulExitTitle");
	protected static String GRACEFUL_EXIT_MESSAGE = rsrcPkg
			.getString("lblGracefulExitMessage");

	/** Pages **/
	public static List<DialogPage> NON_EXP_SINGLE_PAGES = new ArrayList<DialogPage>();

	/**
	 * Constructor used to create a root page.
	 */
	protected ExprSinglePage() {
		// A root page does no setup here. Its widgets come from createControl, and its model from
		// a later setModel call.
		super();
	}

	/**
	 * Constructor used to create a child page.
	 * 
	 * @param parent
	 *            Parent page.
	 */
	protected ExprSinglePage(ExprSinglePage parent) {
		// The parent page must be set first, because getSplitter falls back to the parent's
		// splitter when this page has none. Any Throwable thrown while the nested page is built is
		// handed to exitGracefully rather than propagated to the caller.
		try {
			setParentPage(parent);
			createExpressionContainer(getSplitter());
			setModel(parent._model);
			_selNode = parent._selNode;

		} catch (Throwable e) {
			exitGracefully(e);
		}
	}

	/**
	 * Reverts back to previously saved source if an unanticipated problem has
	 * been encountered.
	 */
	protected void exitGracefully(Throwable e) {
		// Disposes this page and logs the error. It then asks the parent's editor, if there is
		// one, to revert to the saved source through its undo/redo editor. Last, it opens an error
		// dialog with no parent shell. A root page has no parent, so for a root page only the log
		// and the dialog happen.
		dispose();
		MapperPlugin.logError(e);
		ExprSinglePage page = _parentPage;
		if (page != null) {
			XqDataModel model = page._model;
			if (model != null && model.getEditor() != null)
				model.getEditor().getDesignEditor().getUndoRedoEditor()
						.doRevertToSaved();
		}
		MessageDialog.openError(null, GRACEFUL_EXIT_TITLE,
				GRACEFUL_EXIT_MESSAGE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * workshop.xml.mapper.common.model.api.IContextFunction#getScopingFunction
	 * ()
	 */
	public Function getScopingFunction() {
		// Default scope for IContextFunction: no scoping function. The scoping ExprSingle below is
		// the page's own complex function.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * workshop.xml.mapper.common.model.api.IContextFunction#getScopingExprSingle
	 * ()
	 */
	public Function getScopingExprSingle() {
		return getComplexFunction();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * workshop.xml.mapper.common.model.api.IContextFunction#getSelectedClause
	 * (int, int)
	 */
	public ClauseFunction getSelectedClause(int flowerClause,
			int selectedClause) {
		// Every clause lookup in this base class returns null or 0. Pages that hold clauses must
		// override these to report the clause in scope.
		return null; // Default implementation
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * workshop.xml.mapper.common.model.api.IContextFunction#getScopingClauseSingle
	 * (int, int, int)
	 */
	public ClauseFunction.ClauseSingle getScopingClauseSingle(int flowerClause,
			int selectedClause, int currentClauseSingle) {
		return null; // Default implementation
	}

	/*
	 * @see
	 * workshop.xml.mapper.common.model.api.IContextFunction#getScopingClause
	 * (int, int, int)
	 */
	public ClauseFunction getScopingClause(int flowerClause,
			int selectedClause, int currentClauseSingle) {
		return null; // Default implementation
	}

	/*
	 * @see
	 * workshop.xml.mapper.common.model.api.IContextFunction#getScopingClauseIndex
	 * ()
	 */
	public int getScopingClauseIndex() {
		return 0; // Default implementation
	}

	/**
	 * Returns the NODE_TYPE constant that names the role child plays inside parent, or
	 * NODE_TYPE_INVALID when no role matches. The checks run in order and a later match overwrites
	 * an earlier one. As a side effect it records the matched clause index on the parent: the
	 * current for/let clause on a flower, and the current case on a typeswitch.
	 * setScopingClauseIndex calls it only for that side effect.
	 */
	private int getChildClauseType(Function parent, Function child) {
		int nodeType = ExprSingleNode.NODE_TYPE_INVALID;
		if (parent instanceof IfThenElseFunction) {
			IfThenElseFunction ifThenElse = (IfThenElseFunction) parent;
			if (child.equals(ifThenElse.getThenExpression())
					&& ifThenElse.getThenExpression() != null
					&& ifThenElse.getThenExpression().equals(child)) {
				nodeType = ExprSingleNode.NODE_TYPE_THEN_EXPRESSION;
			}
			if (child.equals(ifThenElse.getElseExpression())
					&& ifThenElse.getElseExpression() != null
					&& ifThenElse.getElseExpression().equals(child)) {
				nodeType = ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION;
			}
		}
		if (parent instanceof FlowerFunction) {
			FlowerFunction flower = (FlowerFunction) parent;
			ClauseFunction nestedClause = null;
			int forOrLetClause = 0;
			// Clearing the current for/let clause first means that, if child is not one of the
			// for/let clauses, the flower is not left pointing at a clause from an earlier call.
			flower.setCurrentForLetClause(-1);
			// forOrLetClause counts positions among the for/let clauses only. For example, if
			// child is the third such clause, the flower's current clause becomes 2 and the loop
			// stops.
			for (ClauseFunction forOrLet : flower.getForOrLetClauses()) {
				nestedClause = forOrLet;
				if (child.equals(nestedClause) && nestedClause != null
						&& nestedClause.equals(child)) {
					flower.setCurrentForLetClause(forOrLetClause);
					if (forOrLet.getClauseType() == ClauseFunction.CLAUSE_TYPE_FOR) {
						nodeType = ExprSingleNode.NODE_TYPE_FOR_EXPRESSION;
					} else if (forOrLet.getClauseType() == ClauseFunction.CLAUSE_TYPE_LET) {
						nodeType = ExprSingleNode.NODE_TYPE_LET_EXPRESSION;
					}
					break;
				}
				forOrLetClause++;
			}
			ClauseFunction orderBy = flower.getOrderByClause();
			if (child.equals(orderBy) && orderBy != null
					&& orderBy.equals(child)) {
				nodeType = ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION;
			}
			if (child.equals(flower.getReturnExpression())
					&& flower.getReturnExpression() != null
					&& flower.getReturnExpression().equals(child)) {
				nodeType = ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION;
			}
		}
		if (parent instanceof TypeswitchFunction) {
			TypeswitchFunction typeswitch = (TypeswitchFunction) parent;
			ClauseFunction nestedClause = null;
			for (int caseClause = 0; caseClause < typeswitch
					.getCaseFunctions().length; caseClause++) {
				nestedClause = typeswitch.getCaseFunctions()[caseClause];
				if (child.equals(nestedClause) && nestedClause != null
						&& nestedClause.equals(child)) {
					nodeType = ExprSingleNode.NODE_TYPE_CASE_EXPRESSION;
					typeswitch.setCurrentCase(caseClause);
					break;
				}
				// When child is not the case clause itself, the nested function of the case's
				// first clause single is checked. Its function type selects the if-then-else,
				// flower or typeswitch node type, and any other type leaves nodeType as it was.
				ClauseFunction.ClauseSingle caseSingle = nestedClause
						.getClauseSingleAt(0);
				if (child.equals(caseSingle.getNestedFunction())
						&& caseSingle != null
						&& caseSingle.getNestedFunction().equals(child)) {
					switch (child.getType()) {
					case Function.IF_THEN_ELSE:
						nodeType = ExprSingleNode.NODE_TYPE_IF_THEN_ELSE;
						break;
					case Function.FLOWER:
						nodeType = ExprSingleNode.NODE_TYPE_FLOWER;
						break;
					case Function.TYPESWITCH:
						nodeType = ExprSingleNode.NODE_TYPE_TYPESWITCH;
						break;
					}
					typeswitch.setCurrentCase(caseClause);
					break;
				}
			}
			// The default branch is checked after all the cases, so a match here overrides any
			// case result.
			if (child.equals(typeswitch.getDefaultFunction())
					&& typeswitch.getDefaultFunction() != null
					&& typeswitch.getDefaultFunction().equals(child)) {
				nodeType = ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION;
			}
		}
		// For a clause parent, every clause single is scanned and the last matching nested
		// function decides the node type. No current index is recorded on the clause.
		if (parent instanceof ClauseFunction) {
			ClauseFunction clause = (ClauseFunction) parent;
			for (ClauseFunction.ClauseSingle clauseSingle : clause
					.getClauseSingles()) {
				if (child.equals(clauseSingle.getNestedFunction())
						&& clauseSingle.getNestedFunction() != null
						&& clauseSingle.getNestedFunction().equals(child)) {
					switch (clauseSingle.getNestedFunction().getType()) {
					case Function.IF_THEN_ELSE:
						nodeType = ExprSingleNode.NODE_TYPE_IF_THEN_ELSE;
						break;
					case Function.FLOWER:
						nodeType = ExprSingleNode.NODE_TYPE_FLOWER;
						break;
					case Function.TYPESWITCH:
						nodeType = ExprSingleNode.NODE_TYPE_TYPESWITCH;
						break;
					default:
						break;
					}
				}
			}
		}

		return nodeType;
	}

	/**
	 * Expands the function nodes in the Design view structure tree hierarchy.
	 */
	public void updateViewer() {
		// Rebuilds the tree around the page's current selection.
		updateViewer(_selExprNode);
	}

	/**
	 * Expands the function nodes in the Design view structure tree hierarchy.
	 * 
	 * @param selectedNode
	 *            The node to select once expansion has occurred.
	 */
	public void updateViewer(final ExprSingleNode selectedNode) {

		// Refresh to pick up any structural or labelling changes
		getExprSingleViewer().getTree().clearAll(true);
		// Setting the input makes StructureViewContentProvider.getElements call createRootNode, so
		// the whole node tree is rebuilt from the complex function.
		getExprSingleViewer().setInput(getComplexFunction());

		// Expand the tree as necessary to reveal changed state
		getExprSingleViewer().expandAll();
		// A level of -1 is TreeViewer.ALL_LEVELS, so every level below the node is expanded.
		getExprSingleViewer().expandToLevel(selectedNode, -1);

		// Force selected expression to view mode and set focus on selected node
		Runnable runnable = new Runnable() {
			public void run() {
				if (selectedNode != null) {
					try {
						onStructureViewSelectionChanged(new StructuredSelection(
								selectedNode));
						getExprSingleViewer().getTree().showSelection();
						getExprSingleViewer().expandAll();
						getExprSingleViewer().expandToLevel(selectedNode, -1);
					} catch (SWTException e) {
						// Ignored
					}
				}
			}
		};
		// Reselection is delayed by 500 ms on the UI thread, and it runs only when selectedNode is
		// non-null. An SWTException, such as one raised on disposed widgets, is swallowed.
		Display.getDefault().timerExec(500, runnable);
	}

	/**
	 * Wraps a newly created expression around the part of the tree the clicked node stands for,
	 * then adds it to the map model. It first works out two values: containingFunction, which will
	 * receive the new expression, and nestedExpression, which the new expression will absorb. It
	 * then picks the clauseType that tells the map model where the expression goes. A parent
	 * passed in must have its data set.
	 */
	protected void onInsertExpression(ExprSingleNode parent,
			Function expression) {

		ExprSingleNode parentNode = parent.getParent();
		// Normally the container is the function of the clicked node's parent. For a root node,
		// which has no parent, the clicked node's own function is used.
		Function containingFunction = (parentNode != null) ? (Function) parentNode
				.getData() : (Function) parent.getData();
		Function nestedExpression = (Function) parent.getData();
		int clauseType = parent.getNodeType();
		if (nestedExpression != null) {
			switch (nestedExpression.getType()) {
			// A clicked clause node is narrowed to one row of the clause. For/let/order use the
			// row chosen in the clause table (nodeIndex). For example, a for clause with row 1
			// selected makes the nested expression the function in clause single 1, and that
			// single becomes the container. With no row selected (index -1) the default branch is
			// not reached, but isNestable has already disabled those menu items.
			case Function.FLOC_CLAUSE: {
				int clauseIndex;
				switch (((ClauseFunction) nestedExpression).getClauseType()) {
				case ClauseFunction.CLAUSE_TYPE_FOR:
					clauseType = ExprSingleNode.NODE_TYPE_FOR_EXPRESSION;
					clauseIndex = parent.getNodeIndex();
					break;
				case ClauseFunction.CLAUSE_TYPE_LET:
					clauseType = ExprSingleNode.NODE_TYPE_LET_EXPRESSION;
					clauseIndex = parent.getNodeIndex();
					break;
				case ClauseFunction.CLAUSE_TYPE_ORDER:
					clauseType = ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION;
					clauseIndex = parent.getNodeIndex();
					break;
				// Inside a case clause there are two paths. Inserting another case clause keeps
				// the typeswitch as container, makes the selected case current and skips the
				// clause-single narrowing. Nesting an expression makes the last case current
				// (getCaseCount() - 1) and targets its clause single 0.
				case ClauseFunction.CLAUSE_TYPE_CASE:
					if (expression.getType() == Function.FLOC_CLAUSE) {
						clauseType = ExprSingleNode.NODE_TYPE_TYPESWITCH;
						((TypeswitchFunction) containingFunction)
								.setCurrentCase(_selExprNode.getNodeIndex());
					} else {
						clauseType = ExprSingleNode.NODE_TYPE_CASE_EXPRESSION;
						((TypeswitchFunction) containingFunction)
								.setCurrentCase(((TypeswitchFunction) containingFunction)
										.getCaseCount() - 1);
					}
					clauseIndex = 0;
					break;
				default:
					clauseIndex = -1;
					break;
				}
				// Unknown clause kinds give index -1 and abort without touching the model.
				if (clauseIndex < 0) {
					return;
				}
				if (clauseType != ExprSingleNode.NODE_TYPE_TYPESWITCH) {
					ClauseFunction.ClauseSingle clauseSingle = ((ClauseFunction) nestedExpression)
							.getClauseSingleAt(clauseIndex);
					nestedExpression = clauseSingle.getNestedFunction();
					containingFunction = clauseSingle;
				}
				break;
			}
			}
		}

		// Prepare the inserted expression around the nested one
		switch (expression.getType()) {
		// An order clause on a clause container is narrowed to its clause single at the node's
		// index, then falls through. A user function, which is how a where condition arrives from
		// getEmptySequence, inserted on a flower is routed as a where expression with the flower
		// as container.
		case Function.ORDER_CLAUSE:
			if (nestedExpression instanceof ClauseFunction) {
				nestedExpression = ((ClauseFunction) nestedExpression)
						.getClauseSingleAt(parent.getNodeIndex());
			}
			// fall through
		case Function.USER:
			if (nestedExpression instanceof FlowerFunction) {
				clauseType = ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION;
				containingFunction = nestedExpression;
			}
			break;
		case Function.IF_THEN_ELSE:
			((IfThenElseFunction) expression).setThenExpression(nestedExpression);
			break;
		case Function.FLOWER:
			((FlowerFunction) expression).setReturnExpression(nestedExpression);
			break;
		case Function.TYPESWITCH:
			((TypeswitchFunction) expression).setDefaultFunction(nestedExpression);
			break;
		case Function.FLOC_CLAUSE:
			switch (((ClauseFunction) expression).getClauseType()) {
			case ClauseFunction.CLAUSE_TYPE_FOR:
				clauseType = ExprSingleNode.NODE_TYPE_FOR_EXPRESSION;
				break;
			case ClauseFunction.CLAUSE_TYPE_LET:
				clauseType = ExprSingleNode.NODE_TYPE_LET_EXPRESSION;
				break;
			case ClauseFunction.CLAUSE_TYPE_ORDER:
				clauseType = ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION;
				break;
			// A new case clause is classed by what it is inserted into: it is added as a
			// typeswitch entry when the nested function is a typeswitch, and as a case expression
			// when it is a clause. Other nested types keep the earlier clauseType.
			case ClauseFunction.CLAUSE_TYPE_CASE:
				switch (nestedExpression.getType()) {
				case Function.TYPESWITCH:
					clauseType = ExprSingleNode.NODE_TYPE_TYPESWITCH;
					break;
				case Function.FLOC_CLAUSE:
					clauseType = ExprSingleNode.NODE_TYPE_CASE_EXPRESSION;
					break;
				}
				break;
			}
			break;
		}

		// Proceed only in a valid state
		if (!_model.proceedOnError()) {
			return;
		}

		// Add the new expression to the map model
		_xsdMapModel.onAddSingleFunction(_selNode, containingFunction,
				expression, clauseType);

		// Refresh display after ExprSingle changes
		updateViewer(parent);
	}

	/**
	 * Walks up the parent pages and keeps the outermost non-null selected node it sees. If no
	 * ancestor has a selection, this page's own selection is returned.
	 */
	private ExprSingleNode getRootNode() {
		ExprSinglePage parent = this;
		ExprSingleNode root = _selExprNode;
		while (parent.getParentPage() != null) {
			parent = parent.getParentPage();
			if (parent._selExprNode != null) {
				root = parent._selExprNode;
			}
		}
		return root;
	}

	/**
	 * Removes the expression a node stands for from its enclosing function. A where node is
	 * removed by type alone. Any other node is removed by function, with its role found through
	 * getChildClauseType against the container. Clause containers are narrowed to a single clause
	 * single first. The tree is then rebuilt around the removed node's parent.
	 */
	protected void onRemoveExpression(ExprSingleNode removalNode) {
		Function removalFunction = null;
		int removalType = ExprSingleNode.NODE_TYPE_INVALID;
		getNestedNode(removalNode);
		switch (removalNode.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
			removalType = removalNode.getNodeType();
			break;
		default:
			removalFunction = (Function) removalNode.getData();
		}

		ExprSingleNode parentNode = removalNode.getParent();
		// This is an identity comparison. When the parent node holds the same function, one more
		// level is climbed, so the container is the function that really encloses the removed one.
		if (parentNode.getData() == removalFunction) {
			parentNode = parentNode.getParent();
		}
		Function containingFunction = (Function) parentNode.getData();

		// Determine the child type from the containing function
		if (removalType == ExprSingleNode.NODE_TYPE_INVALID) {
			// A non-where node without data has nothing to remove, so the method returns quietly.
			if (removalFunction == null) {
				return;
			}
			removalType = getChildClauseType(containingFunction,
					removalFunction);
		}

		// For/let/order containers are narrowed to the clause single at the parent node's selected
		// row, and a case container to its single 0, since the map model removes from a clause
		// single.
		if (containingFunction instanceof ClauseFunction) {
			ClauseFunction clause = (ClauseFunction) containingFunction;
			switch (clause.getClauseType()) {
			case ClauseFunction.CLAUSE_TYPE_FOR:
			case ClauseFunction.CLAUSE_TYPE_LET:
			case ClauseFunction.CLAUSE_TYPE_ORDER:
				containingFunction = clause.getClauseSingleAt(parentNode
						.getNodeIndex());
				break;
			case ClauseFunction.CLAUSE_TYPE_CASE:
				containingFunction = clause.getClauseSingleAt(0);
				break;
			}
		}

		// Proceed only in a valid state
		if (!_model.proceedOnError()) {
			return;
		}

		// Remove the expression from the map model
		_xsdMapModel.onRemoveSingleFunction(_selNode, containingFunction,
				removalType);

		// Refresh display after ExprSingle changes
		updateViewer(removalNode.getParent());
	}

	/**
	 * Context menu built by the last right-click on the tree. A new one replaces it on each click,
	 * and getExpressionStructureMenu exposes it.
	 */
	private Menu menu = null;

	public Menu getExpressionStructureMenu() {
		return menu;
	}

	/**
	 * Builds and shows a context menu for the tree item under the mouse. Button 3 is the right
	 * button in SWT. Clicks on empty tree space do nothing.
	 */
	public void onMouseUp(MouseEvent event) {
		// If this was not a right-click for context menu, just return
		if (event.button != 3) {
			return;
		}

		// Determine what node was clicked and if there is a valid context menu
		Point pos = new Point(event.x, event.y);
		Item clickedItem = getExprSingleViewer().getTree().getItem(pos);
		if (null == clickedItem) {
			return;
		}

		// Persist the context menu and set the menu to be shown
		ExprSingleNode node = (ExprSingleNode) clickedItem.getData();
		node.getParent();
		// nestedNode is non-null only when the clicked node has exactly one child. The
		// then/else/return/default branches offer to remove that child's type.
		ExprSingleNode nestedNode = getNestedNode(node);
		menu = new Menu(getExprSingleViewer().getControl());

		// Each node type gets its own insert and remove entries. For example, a flower offers to
		// add or drop for/let/where/order clauses, and a typeswitch offers only to add a case.
		// Types not listed, such as the if condition, give an empty menu that is never shown.
		switch (node.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE:
			addSurroundMenuItems(menu, node);
			break;
		case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			if (nestedNode != null) {
				addRemoveMenuItems(menu, node, new int[] { nestedNode
						.getNodeType() });
			}
			break;
		case ExprSingleNode.NODE_TYPE_FLOWER:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_FOR_EXPRESSION,
					ExprSingleNode.NODE_TYPE_LET_EXPRESSION,
					ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION,
					ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION });
			addRemoveMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_FOR_EXPRESSION,
					ExprSingleNode.NODE_TYPE_LET_EXPRESSION,
					ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION,
					ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION });
			break;
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH,
					ExprSingleNode.NODE_TYPE_FOR_EXPRESSION,
					ExprSingleNode.NODE_TYPE_LET_EXPRESSION });
			addRemoveMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_FOR_EXPRESSION,
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			break;
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH,
					ExprSingleNode.NODE_TYPE_FOR_EXPRESSION,
					ExprSingleNode.NODE_TYPE_LET_EXPRESSION });
			addRemoveMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_LET_EXPRESSION,
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			break;
		case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
			addRemoveMenuItems(menu, node,
					new int[] { ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION });
			break;
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			addRemoveMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH,
					ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION });
			break;
		case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			if (nestedNode != null) {
				addRemoveMenuItems(menu, node, new int[] { nestedNode
						.getNodeType() });
			}
			break;
		case ExprSingleNode.NODE_TYPE_TYPESWITCH:
			addInsertMenuItems(menu, node,
					new int[] { ExprSingleNode.NODE_TYPE_CASE_EXPRESSION });
			break;
		case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_CASE_EXPRESSION,
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			addRemoveMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_CASE_EXPRESSION,
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			break;
		case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
			addInsertMenuItems(menu, node, new int[] {
					ExprSingleNode.NODE_TYPE_IF_THEN_ELSE,
					ExprSingleNode.NODE_TYPE_FLOWER,
					ExprSingleNode.NODE_TYPE_TYPESWITCH });
			if (nestedNode != null) {
				addRemoveMenuItems(menu, node, new int[] { nestedNode
						.getNodeType() });
			}
			break;
		}

		// Show the menu if there is one
		if (menu.getItemCount() != 0) {
			// Menu.setLocation needs display coordinates, so the tree-relative click point is
			// converted first.
			Point displayPos = getExprSingleViewer().getControl().toDisplay(pos);
			menu.setLocation(displayPos);
			menu.setVisible(true);
		}
	}

	/**
	 * Handles row selection in a clause table's list selection model. Events that are still
	 * adjusting are skipped. Once the selection settles, the lead row, or -1 when nothing is
	 * selected, is stored in the selected node's nodeIndex, which isNestable,
	 * isExprSingleRemovable and onInsertExpression later read.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Avoid intermediate events
		if (e.getValueIsAdjusting()) {
			return;
		}

		// Find out which indexes are selected.
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		int selClauseSingle = (lsm.getMaxSelectionIndex() == -1) ? -1 : lsm
				.getLeadSelectionIndex();
		if (_selExprNode != null) {
			_selExprNode.setNodeIndex(selClauseSingle);
		}

		// Refresh the structure view asynchronously
		Runnable runnable = new Runnable() {
			public void run() {
				if (getExprSingleViewer() != null) {
					getExprSingleViewer()
							.refresh(_selExprNode);
					getExprSingleViewer().expandToLevel(
							_selExprNode, -1);
				}
			}
		};
		// The tree refresh is posted with asyncExec, so it runs on the SWT UI thread after the
		// current event finishes.
		Display.getDefault().asyncExec(runnable);
	}

	/**
	 * Offers only the transitions away from the current surrounding factor. When the target
	 * surrounds the if-then-else, the user may make either the then or the else clause surround
	 * the target. When a clause surrounds it, the user may switch back to the target surrounding.
	 */
	private void addSurroundMenuItems(Menu menu,
			final ExprSingleNode nodeClicked) {
		IfThenElseFunction ifThenElse = (IfThenElseFunction) nodeClicked
				.getData();
		MenuItem menuItem = null;
		switch (ifThenElse.getSurroundingFactor()) {
		case IfThenElseFunction.TARGET_SURROUNDS_IF_THEN_ELSE:
			menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(THEN_CLAUSE_SURROUNDS_TARGET);
			menuItem.setEnabled(true);
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					onToggleSurround(nodeClicked, IfThenElseFunction.THEN_CLAUSE_SURROUNDS_TARGET);
				}
			});
			menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(ELSE_CLAUSE_SURROUNDS_TARGET);
			menuItem.setEnabled(true);
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					onToggleSurround(nodeClicked, IfThenElseFunction.ELSE_CLAUSE_SURROUNDS_TARGET);
				}
			});
			break;
		case IfThenElseFunction.THEN_CLAUSE_SURROUNDS_TARGET:
		case IfThenElseFunction.ELSE_CLAUSE_SURROUNDS_TARGET:
			menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(TARGET_SURROUNDS_IF_THEN_ELSE);
			menuItem.setEnabled(true);
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					onToggleSurround(nodeClicked, IfThenElseFunction.TARGET_SURROUNDS_IF_THEN_ELSE);
				}
			});
			break;
		}
	}

	/**
	 * Unlike insert and remove, this changes the if-then-else function directly rather than
	 * through _xsdMapModel. Afterwards it rebuilds the tree and selects the new root node from the
	 * content provider, not the clicked node. The assert is checked only when assertions are
	 * enabled.
	 */
	protected void onToggleSurround(ExprSingleNode nodeClicked,
			int surroundType) {
		assert nodeClicked.getNodeType() == ExprSingleNode.NODE_TYPE_IF_THEN_ELSE;
		IfThenElseFunction ifThenElse = (IfThenElseFunction) nodeClicked
				.getData();

		// Proceed only in a valid state
		if (!_model.proceedOnError()) {
			return;
		}

		// Change which part of the if-then-else surrounds the target
		ifThenElse.toggleSurroundingFactor(surroundType);

		// Refresh the Design view to reflect the structure change
		getExprSingleViewer().setInput(getComplexFunction());
		getExprSingleViewer().expandAll();
		ExprSingleNode root = ((StructureViewContentProvider) getExprSingleViewer()
				.getContentProvider()).getRoot();
		getExprSingleViewer().setSelection(new StructuredSelection(root));
	}

	/**
	 * Adds an empty case clause to the clicked typeswitch through the map model, passing true to
	 * onAddCaseClauseFunction, then rebuilds the tree with the typeswitch selected. The clause
	 * object is created before the validity check, so a refused insert simply drops it.
	 */
	protected void onInsertCaseClause(ExprSingleNode nodeClicked) {
		assert nodeClicked.getNodeType() == ExprSingleNode.NODE_TYPE_TYPESWITCH;
		Function containingFunction = (Function) nodeClicked.getData();

		// Add an empty Case clause
		ClauseFunction caseClause = new ClauseFunction(_selNode, ClauseFunction.CLAUSE_TYPE_CASE);

		// Proceed only in a valid state
		if (!_model.proceedOnError()) {
			return;
		}

		// Add the case clause to the map model
		_xsdMapModel.onAddCaseClauseFunction(_selNode, containingFunction,
				caseClause, true);

		// Refresh display after ExprSingle changes
		updateViewer(nodeClicked);
	}

	/**
	 * Returns the first tree found while climbing the parent pages. This requires that some
	 * ancestor, normally the root page, has already run createControl; otherwise getParentPage()
	 * is null at the top and the call fails.
	 */
	public final TreeViewer getExprSingleViewer() {
		return _structureViewer != null ? _structureViewer
				: getParentPage().getExprSingleViewer();
	}

	/**
	 * The expression function this page edits. It is the structure tree's input, the page's
	 * scoping ExprSingle, and the key hasChild compares by.
	 */
	public abstract Function getComplexFunction();

	/**
	 * Adds an insert menu item for each of the given node types.
	 */
	protected void addInsertMenuItems(Menu menu,
			final ExprSingleNode nodeClicked, int[] nodeTypes) {
		// Adds one push item per requested type, in array order, and skips types it does not list.
		// Nesting items are enabled through isNestable, where and order by-clauses are disabled
		// once present, and for/let/case are always enabled. Each listener builds its new function
		// only when clicked, bound to _selNode.
		MenuItem menuItem;
		for (int type = 0; type < nodeTypes.length; type++) {
			switch (nodeTypes[type]) {
			case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_IF_THEN_ELSE);
				menuItem.setEnabled(isNestable(nodeClicked));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked,
								new IfThenElseFunction(_selNode));
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_FLOWER:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_FLOWER);
				menuItem.setEnabled(isNestable(nodeClicked));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked,
								new FlowerFunction(_model, _selNode));
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_FOR);
				menuItem.setEnabled(true);
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked, new ClauseFunction(
								_selNode, ClauseFunction.CLAUSE_TYPE_FOR));
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_LET);
				menuItem.setEnabled(true);
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked, new ClauseFunction(
								_selNode, ClauseFunction.CLAUSE_TYPE_LET));
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_WHERE);
				menuItem.setEnabled(!isAlreadyPresent(nodeClicked,
						ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked, getEmptySequence());
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_ORDER);
				menuItem.setEnabled(!isAlreadyPresent(nodeClicked,
						ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked, new ClauseFunction(
								_selNode, ClauseFunction.CLAUSE_TYPE_ORDER));
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_TYPESWITCH:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_TYPESWITCH);
				menuItem.setEnabled(isNestable(nodeClicked));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						// A new typeswitch is given one case clause before insertion, so it always
						// starts with a case.
						TypeswitchFunction typeswitch = new TypeswitchFunction(_selNode);
						typeswitch.addCaseClause(new ClauseFunction(_selNode));
						onInsertExpression(nodeClicked, typeswitch);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(INSERT_CASE_CLAUSE);
				menuItem.setEnabled(true);
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onInsertExpression(nodeClicked, new ClauseFunction(_selNode,
								ClauseFunction.CLAUSE_TYPE_CASE));
					}
				});
				break;
			}
		}
	}

	/**
	 * Indicates whether the selected node may have a nested expression inserted
	 * below it.
	 * 
	 * @param node
	 *            Candidate parent for nesting.
	 * @return True if a nested expression may be inserted below the node,
	 *         false otherwise.
	 */
	private boolean isNestable(ExprSingleNode node) {
		// Branch nodes (then, else, return, default) can always host a nested expression. Clause
		// nodes can host one only once a row is selected (index >= 0), because onInsertExpression
		// nests into that row's clause single.
		switch (node.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
			return true;
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION: {
			if (node.getNodeIndex() >= 0) {
				return true;
			}
			break;
		}
		}
		return false;
	}

	/**
	 * The initial where condition: a user function whose text is the XQuery empty sequence "()",
	 * with no arguments.
	 */
	protected Function getEmptySequence() {
		return new UserFunction(_selNode, "()",
				new ArrayList<>());
	}

	/**
	 * Adds a remove menu item for each of the given node types.
	 */
	protected void addRemoveMenuItems(Menu menu, final ExprSingleNode node,
			int[] nodeTypes) {
		// Each remove item resolves its target node now and captures it for the listener. A for
		// clause may be removed only if the flower keeps a binding clause: either both a for and a
		// let are present, or there are at least two for clauses. For example, a flower with one
		// for and no let gets a disabled item. Let is symmetric. A case clause needs at least two
		// cases under its parent.
		MenuItem menuItem;
		for (int type = 0; type < nodeTypes.length; type++) {
			switch (nodeTypes[type]) {
			case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_IF_THEN_ELSE);
				final ExprSingleNode conditionExpression = getExprSingleChild(
						node, ExprSingleNode.NODE_TYPE_IF_THEN_ELSE);
				menuItem.setEnabled(isExprSingleRemovable(conditionExpression));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(conditionExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_FLOWER:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_FLOWER);
				final ExprSingleNode flowerExpression = getExprSingleChild(node,
						ExprSingleNode.NODE_TYPE_FLOWER);
				menuItem.setEnabled(isExprSingleRemovable(flowerExpression));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(flowerExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_FOR);
				final ExprSingleNode parentExpression1 = getExprSingleParent(node);
				final ExprSingleNode forExpression = getExprSingleChild(node,
						ExprSingleNode.NODE_TYPE_FOR_EXPRESSION);
				menuItem.setEnabled((isAlreadyPresent(parentExpression1,
						ExprSingleNode.NODE_TYPE_FOR_EXPRESSION) && isAlreadyPresent(
						parentExpression1,
						ExprSingleNode.NODE_TYPE_LET_EXPRESSION))
						|| isAlreadyPresent(parentExpression1,
								ExprSingleNode.NODE_TYPE_FOR_EXPRESSION, 2));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(forExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_LET);
				final ExprSingleNode parentExpression2 = getExprSingleParent(node);
				final ExprSingleNode letExpression = getExprSingleChild(node,
						ExprSingleNode.NODE_TYPE_LET_EXPRESSION);
				menuItem.setEnabled((isAlreadyPresent(parentExpression2,
						ExprSingleNode.NODE_TYPE_LET_EXPRESSION) && isAlreadyPresent(
						parentExpression2,
						ExprSingleNode.NODE_TYPE_FOR_EXPRESSION))
						|| isAlreadyPresent(parentExpression2,
								ExprSingleNode.NODE_TYPE_LET_EXPRESSION, 2));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(letExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_WHERE);
				final ExprSingleNode parentExpression3 = getExprSingleParent(node);
				final ExprSingleNode whereExpression = getExprSingleChild(node,
						ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION);
				menuItem.setEnabled(isAlreadyPresent(parentExpression3,
						ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(whereExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_ORDER);
				final ExprSingleNode parentExpression4 = getExprSingleParent(node);
				final ExprSingleNode orderExpression = getExprSingleChild(node,
						ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION);
				menuItem.setEnabled(isAlreadyPresent(parentExpression4,
						ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(orderExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_TYPESWITCH:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_TYPESWITCH);
				final ExprSingleNode typeswitchExpression = getExprSingleChild(
						node, ExprSingleNode.NODE_TYPE_TYPESWITCH);
				menuItem.setEnabled(isExprSingleRemovable(typeswitchExpression));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(typeswitchExpression);
					}
				});
				break;
			case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
				menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(REMOVE_CASE_CLAUSE);
				ExprSingleNode parentNode = node.getParent();
				menuItem.setEnabled(isAlreadyPresent(parentNode,
						ExprSingleNode.NODE_TYPE_CASE_EXPRESSION, 2));
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						onRemoveExpression(node);
					}
				});
				break;
			}
		}
	}

	/**
	 * A node is removable only if it has a parent and that parent's role allows removal. Branch
	 * and operand roles always allow it. For/let/order parents allow it only while a row is
	 * selected. Null input or a root node gives false.
	 */
	private boolean isExprSingleRemovable(ExprSingleNode expression) {
		if (expression == null) {
			return false;
		}

		ExprSingleNode parentNode = expression.getParent();
		if (parentNode == null) {
			return false;
		}

		switch (parentNode.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_IF_CONDITION:
		case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION: {
			return true;
		}
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION: {
			if (parentNode.getNodeIndex() >= 0) {
				return true;
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Maps a node to the node that holds its siblings. Containers (if-then-else, flower,
	 * typeswitch) map to themselves, and role nodes map to their parent. Any other type gives
	 * null, which makes isAlreadyPresent return false and so disables the item.
	 */
	private ExprSingleNode getExprSingleParent(ExprSingleNode node) {
		switch (node.getNodeType()) {
		case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE:
		case ExprSingleNode.NODE_TYPE_FLOWER:
		case ExprSingleNode.NODE_TYPE_TYPESWITCH:
			return node;
		case ExprSingleNode.NODE_TYPE_IF_CONDITION:
		case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION: {
			return node.getParent();
		}
		}
		return null;
	}

	/**
	 * Looks for the first match. Instance 0 behaves the same as 1, since the counter is already at
	 * least 1 after the first hit.
	 */
	private ExprSingleNode getExprSingleChild(ExprSingleNode parent, int nodeType) {
		return getNestedNode(parent, nodeType, 0);
	}

	/**
	 * Indicates whether the given node is, or has a child, of the given type.
	 * 
	 * @param parent
	 *            Expression parent node, can be null.
	 * @param type
	 *            Node type searched for.
	 * @return True if a node of the given type was found, false otherwise.
	 */
	private boolean isAlreadyPresent(ExprSingleNode parent, int type) {
		return isAlreadyPresent(parent, type, 1);
	}

	/**
	 * Indicates whether the given node is, or has at least the given number of
	 * children, of the given type.
	 * 
	 * @param parent
	 *            Expression parent node, can be null.
	 * @param type
	 *            Node type searched for.
	 * @param instance
	 *            Instance count occurrence starting with one.
	 * @return True if a matching node was found, false otherwise.
	 */
	private boolean isAlreadyPresent(ExprSingleNode parent, int type,
			int instance) {
		if (parent == null) {
			return false;
		}
		if (getNestedNode(parent, type, instance) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the given node if it is of the given type, otherwise the
	 * child of that type at the given instance.
	 * 
	 * @param parent
	 *            Expression parent node.
	 * @param type
	 *            Node type searched for.
	 * @param instance
	 *            Instance count occurrence starting with one.
	 * @return Node with given type and instance, null otherwise.
	 */
	private ExprSingleNode getNestedNode(ExprSingleNode parent, int type,
			int instance) {
		// Container and clause types match the given node itself before its children are searched.
		// Role types such as then or default are searched only among the direct children. The
		// child scan returns the n-th direct child of the type. For example, with instance 2 and
		// children [for, let, for], the last child is returned, and null comes back if fewer than
		// n match.
		switch (type) {
		case ExprSingleNode.NODE_TYPE_IF_THEN_ELSE:
		case ExprSingleNode.NODE_TYPE_FLOWER:
		case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_ORDER_BY_EXPRESSION:
		case ExprSingleNode.NODE_TYPE_TYPESWITCH: {
			if (parent.getNodeType() == type) {
				return parent;
			}
			break;
		}
		}
		int instances = 0;
		ExprSingleNode nestedNode = null;
		ExprSingleNode[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			nestedNode = children[i];
			if (nestedNode.getNodeType() == type) {
				instances++;
				if (instances >= instance) {
					return nestedNode;
				}
			}
			nestedNode = null;
		}
		return nestedNode;
	}

	/**
	 * Indicates whether the given node has a single nested node holding an
	 * ExprSingle function.
	 * 
	 * @param node
	 *            Expression test node.
	 * @return True if such a nested node exists, false otherwise.
	 */
	private boolean isAlreadyNested(ExprSingleNode node) {
		// Avoid index errors
		if (node == null) {
			return false;
		}

		// A node counts as nested only when it has exactly one child and that child's data is an
		// ExprSingleFunction.
		ExprSingleNode nestedNode = getNestedNode(node);
		if (nestedNode != null
				&& nestedNode.getData() instanceof ExprSingleFunction) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the expression node nested below the given parent node.
	 * 
	 * @param node
	 *            Expression parent node.
	 * @return Nested node if the parent has exactly one child, null otherwise.
	 */
	private ExprSingleNode getNestedNode(ExprSingleNode node) {
		// Returns the single child only when there is exactly one. No children, several children
		// or a null array all give null.
		ExprSingleNode nestedNode = null;

		// Only a single nested expression is considered
		ExprSingleNode[] children = node.getChildren();
		if ((children != null) && (children.length == 1)) {
			nestedNode = children[0];
		}
		return nestedNode;
	}

	/**
	 * Builds the root page's layout. A zero-margin container holds a bold header label and a
	 * horizontal splitter with the structure tree on the left and the expression container on the
	 * right. _model must already hold an editor, because createExprSelector asks it for the map
	 * view.
	 */
	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		container.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gridData);

		Composite composite = new Composite(container, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		composite.setLayout(gridLayout);
		gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);

		// Header
		Label lblExpressionType = new Label(composite, SWT.BORDER);
		lblExpressionType.setText("    " + getExpressionLabel());
		lblExpressionType.setBackground(new Color(lblExpressionType
				.getDisplay(), LABEL_BACKGROUND));

		// The first FontData of the label's current font is copied in bold to build a new Font for
		// the header.
		FontData[] fd = lblExpressionType.getFont().getFontData();
		fd[0].setStyle(SWT.BOLD);
		lblExpressionType.setFont(new Font(lblExpressionType.getDisplay(),
				fd[0]));

		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 18;
		gridData.horizontalSpan = 2;
		lblExpressionType.setLayoutData(gridData);

		// Expression structure splitter
		setSplitter(new SashForm(composite, SWT.HORIZONTAL));
		_splitter.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Weights 25 and 75 give the tree a quarter of the width and the expression area the rest.
		// SashForm.setWeights needs exactly one weight per child, so it is called only after both
		// children exist.
		int weights[] = { 25, 75 };

		// Expression structure
		createExprSelector(_splitter);

		// Expression container
		createExpressionContainer(_splitter);
		_splitter.setWeights(weights);

		setControl(container);
	}

	protected abstract String getExpressionLabel();

	/**
	 * Creates the caption and the single-selection tree, then wires the viewer with its content
	 * and label providers, the right-click handler and two selection listeners. The first listener
	 * updates the page's own selection. The second tells the design editor's map view which
	 * function gives the new selection its context.
	 */
	private void createExprSelector(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 4;
		gridLayout.marginWidth = 2;
		gridLayout.verticalSpacing = 2;
		gridLayout.horizontalSpacing = 0;
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint = 250;
		composite.setLayoutData(gridData);

		// Header
		Label lblSelectFlower = new Label(composite, SWT.CENTER
				| SWT.BORDER);
		lblSelectFlower.setText(EXPRESSION_STRUCTURE);
		lblSelectFlower.setBackground(new Color(lblSelectFlower.getDisplay(),
				CAPTION_INACTIVE_RGB));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 18;
		lblSelectFlower.setLayoutData(gridData);

		_structureViewer = new TreeViewer(composite, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		_structureViewer.getControl().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		_structureViewer
				.setContentProvider(new StructureViewContentProvider());
		_structureViewer.setLabelProvider(new StructureViewLabelProvider());
		_structureViewer.getControl().addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				onMouseUp(e);
			}
		});
		_structureViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						onStructureViewSelectionChanged(event.getSelection());
					}
				});

		// Connect any map view linked expression selection listeners
		final MapView exprListener = _model.getEditor()
				.getDesignEditor().getMapView();
		_structureViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						TreeSelection selection = (TreeSelection) event
								.getSelection();
						if (selection != null) {
							ExprSingleNode node = (ExprSingleNode) selection
									.getFirstElement();
							if (node != null) {
								// The context function is the parent function's clause that comes
								// before the selected node's data. setScopingClauseIndex then
								// updates the parent's current clause or case before the map view
								// receives the event, which carries that function as both old and
								// new value.
								Function targetFunction = getContextFunction(node);
								setScopingClauseIndex(ExprSinglePage.this);
								ExpressionChangeEvent changeEvent = new ExpressionChangeEvent(
										event.getSource(), targetFunction,
										targetFunction);
								exprListener
										.selectionChanged(changeEvent);
							}
						}
					}
				});
	}

	/**
	 * Retrieves the context function for a given expression node.
	 * 
	 * @param node
	 *            Expression node for which a preceding context is desired.
	 * @return Context function that precedes the given expression function.
	 */
	protected static Function getContextFunction(ExprSingleNode node) {
		// Reads the node's parent and data fields directly, which the enclosing class can do with
		// its inner class. Returns null for a null node, a root node or a parent without a
		// Function.
		if (node == null) {
			return null;
		}
		ExprSingleNode parent = node.parent;
		if ((parent != null)
				&& (parent.data instanceof Function)) {
			return ((Function) parent.data)
					.getPreviousClause(node.data);
		}
		return null;
	}

	/**
	 * Retrieves the parent function for a given expression node.
	 * 
	 * @param node
	 *            Expression node for which a parent is desired.
	 * @return Parent function that \@node is nested within.
	 */
	protected static Function getParentFunction(ExprSingleNode node) {
		if (node == null) {
			return null;
		}
		ExprSingleNode parent = node.parent;
		if (parent != null) {
			if (parent.data instanceof Function) {
				return (Function) parent.data;
			}
		}
		return null;
	}

	/**
	 * Retrieves the function held by a given expression node.
	 * 
	 * @param node
	 *            Expression node whose function is desired.
	 * @return Function held by \@node.
	 */
	protected static Function getCurrentFunction(ExprSingleNode node) {
		if (node == null) {
			return null;
		}
		if (node.data instanceof Function) {
			return (Function) node.data;
		}
		return null;
	}

	/**
	 * Updates the scoping state of the selected node's parent function.
	 * 
	 * @param page
	 *            Currently active expression page.
	 */
	protected static void setScopingClauseIndex(ExprSinglePage page) {
		// Runs getChildClauseType only for its side effect of marking the selected node's clause
		// or case as current on its parent function. The returned role is discarded. Nothing
		// happens without a parent and child function.
		if (page == null) {
			return;
		}
		Function parent = getParentFunction(page._selExprNode);
		Function child = getCurrentFunction(page._selExprNode);
		if ((parent != null) && (child != null)) {
			page.getChildClauseType(parent, child);
		}
	}

	protected abstract void createExpressionContainer(Composite parent);

	/**
	 * Before it switches nodes, the page offers to save pending edits of the previously selected
	 * expression. It then lets the new node set itself as the selection and hide the sub-editors.
	 * A non-node or empty structured selection clears the selection and resets the page, and
	 * non-structured selections are ignored.
	 */
	public void onStructureViewSelectionChanged(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection)
					.getFirstElement();
			if (element instanceof ExprSingleNode) {
				if (_selExprNode != null) {
					// Save changes to the previous expression
					promptSaveExpression();
				}

				_selExprNode = (ExprSingleNode) element;
				_selExprNode.onStructureViewSelectionChanged();
			} else {
				_selExprNode = null;
				resetExpressionPage();
			}
		}
	}

	public abstract ExprSingleNode createRootNode(Object input);

	protected abstract void promptSaveExpression();

	/**
	 * Hides the registered sub-editor pages from this page, from every ancestor and from every
	 * descendant. onHidePage works on the shared static list, so each of these calls covers the
	 * same set of pages.
	 */
	protected void onStructureViewSelectionChanged() {
		onHidePage();
		onHideParentPage();
		onHideChildrenPages();
	}

	protected void onHideParentPage() {
		if (getParentPage() != null) {
			getParentPage().onHidePage();
			getParentPage().onHideParentPage();
		}
	}

	protected void onHideChildrenPages() {
		// Both a null map and an empty map end the recursion down the page tree.
		if ((getChildrenPages() == null) || (getChildrenPages().isEmpty())) {
			return;
		}

		for (ExprSinglePage childrenPage : getChildrenPages().values()) {
			childrenPage.onHidePage();
			childrenPage.onHideChildrenPages();
		}
	}

	protected abstract void resetExpressionPage();

	public ExprSinglePage getParentPage() {
		return _parentPage;
	}

	public void setParentPage(ExprSinglePage parentPage) {
		_parentPage = parentPage;
	}

	/**
	 * Pages whose control is not yet created, or is already disposed, are skipped, since
	 * DialogPage.setVisible acts on the control.
	 */
	protected void onHidePage() {
		for (DialogPage page : NON_EXP_SINGLE_PAGES) {
			if ((page.getControl() != null)
					&& (!page.getControl().isDisposed())) {
				page.setVisible(false);
			}
		}
	}

	/**
	 * Resolved lazily and then cached. A page first borrows its parent's container, and only when
	 * none exists does it create a new composite inside the shared splitter.
	 */
	public Composite getExprContainer() {
		if (_exprContainer == null) {
			if (getParentPage() != null) {
				_exprContainer = getParentPage().getExprContainer();
			}
			if (_exprContainer == null) {
				setExprContainer(new Composite(getSplitter(), SWT.NONE));
			}
		}
		return _exprContainer;
	}

	public void setExprContainer(Composite exprContainer) {
		_exprContainer = exprContainer;
	}

	/**
	 * Recurses up the parent pages until one owns a splitter, so a child page must have a parent
	 * chain that ends at a page whose createControl has run.
	 */
	protected SashForm getSplitter() {
		return _splitter == null ? getParentPage().getSplitter() : _splitter;
	}

	protected void setSplitter(SashForm splitter) {
		_splitter = splitter;
	}

	protected HashMap<String, ExprSinglePage> getChildrenPages() {
		return _childrenPages;
	}

	protected void setChildrenPages(
			HashMap<String, ExprSinglePage> childrenPages) {
		_childrenPages = childrenPages;
	}

	/**
	 * Children are matched by equal complex functions, not by page identity, so a second page for
	 * the same function counts as present. Pages with a null function never match.
	 */
	protected boolean hasChild(ExprSinglePage child) {
		if (_childrenPages == null) {
			return false;
		}
		for (ExprSinglePage page : _childrenPages.values()) {
			if ((page.getComplexFunction() != null)
					&& (child.getComplexFunction() != null)
					&& (page.getComplexFunction().equals(child
							.getComplexFunction()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Final so that the recursion holds for every subclass: the whole page tree always shares one
	 * model and one map model. A null model also clears the map model.
	 */
	@Override
	public final void setModel(XqDataModel model) {
		_model = model;
		_xsdMapModel = (_model != null ? _model.getMapModel() : null);
		if (getChildrenPages() != null) {
			for (ExprSinglePage child : getChildrenPages().values()) {
				child.setModel(model);
			}
		}
	}

	/**
	 * At most one child page is kept per node slot. If the slot key (for example "5:-1") is
	 * already taken, the old page and its descendants are hidden and disposed before the new one
	 * is stored.
	 */
	public void addChild(ExprSinglePage child, ExprSingleNode selNode) {
		child.setParentPage(this);

		// Put the new expression page into the children pages save area
		String childNodeName = String.valueOf(selNode.getNodeType()) + ":"
				+ selNode.getNodeIndex();
		ExprSinglePage oldExprPage = _childrenPages.get(childNodeName);
		if (oldExprPage != null) {
			removeChild(this, oldExprPage);
		}
		_childrenPages.put(childNodeName, child);
	}

	/**
	 * Tears down depth-first: grandchildren are removed before the child itself is hidden and
	 * disposed.
	 */
	public void removeChild(ExprSinglePage parent, ExprSinglePage child) {
		// Remove all its children first
		for (ExprSinglePage gChild : child.getChildrenPages().values()) {
			removeChild(child, gChild);
		}
		child.onHidePage();
		child.dispose();

		// Remove from the parent page
		parent.getChildrenPages().remove(child);
	}

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/

	public abstract class ExprSingleNode {

		/**
		 * Node roles in the structure tree. These values select the context menu entries, form
		 * part of child-page keys in addChild, and are passed to the map model as clause types.
		 */
		public static final int NODE_TYPE_INVALID = 0;
		public static final int NODE_TYPE_IF_THEN_ELSE = 1;
		public static final int NODE_TYPE_IF_CONDITION = 2;
		public static final int NODE_TYPE_THEN_EXPRESSION = 3;
		public static final int NODE_TYPE_ELSE_EXPRESSION = 4;
		public static final int NODE_TYPE_FLOWER = 5;
		public static final int NODE_TYPE_FOR_EXPRESSION = 6;
		public static final int NODE_TYPE_LET_EXPRESSION = 7;
		public static final int NODE_TYPE_WHERE_EXPRESSION = 8;
		public static final int NODE_TYPE_ORDER_BY_EXPRESSION = 9;
		public static final int NODE_TYPE_RETURN_EXPRESSION = 10;
		public static final int NODE_TYPE_TYPESWITCH = 11;
		public static final int NODE_TYPE_OPERAND_EXPRESSION = 12;
		public static final int NODE_TYPE_CASE_EXPRESSION = 13;
		public static final int NODE_TYPE_DEFAULT_EXPRESSION = 14;

		protected String name;
		protected int nodeType;
		/**
		 * Index of the selected row in the node's clause table. -1 means no row is selected, which
		 * disables nesting and removal for clause nodes.
		 */
		protected int nodeIndex = -1;
		protected Image image;
		/**
		 * Raw list of child nodes. getChildren copies it to a new array, so callers cannot change
		 * the list through the returned array.
		 */
		protected List children = new ArrayList();
		protected Object data;
		/**
		 * Null for a root node. createNestedPage sets it when it attaches a nested page's root
		 * below a node of this tree.
		 */
		protected ExprSingleNode parent;

		String getName() {
			return name;
		}

		public ExprSingleNode getParent() {
			return parent;
		}

		protected Image getImage() {
			return image;
		}

		protected int getNodeType() {
			return nodeType;
		}

		void setData(Object data) {
			this.data = data;
		}

		protected Object getData() {
			return data;
		}

		protected ExprSingleNode[] getChildren() {
			return (ExprSingleNode[]) children
					.toArray(new ExprSingleNode[0]);
		}

		protected boolean hasChildren() {
			if (children.size() > 0)
				return true;
			else
				return false;
		}

		/**
		 * Makes this node the enclosing page's selection, then runs the page-level hiding of all
		 * sub-editor pages.
		 */
		protected void onStructureViewSelectionChanged() {
			_selExprNode = this;
			ExprSinglePage.this.onStructureViewSelectionChanged();
		}

		public int getNodeIndex() {
			return nodeIndex;
		}

		public void setNodeIndex(int nodeIndex) {
			this.nodeIndex = nodeIndex;
		}

		/**
		 * Instantiates a nested expression page for the given function and
		 * adds its root node below the given parent node.
		 * 
		 * @param parent
		 *            Node the nested root node is added to.
		 * @param nested
		 *            Nested expression function.
		 * @param nestable
		 *            Page hosting the nested function.
		 */
		protected void createNestedPage(ExprSingleNode parent,
				Function nested, NestablePage nestable) {
			// Creates a child page that matches the nested function's type, with this page as its
			// parent. It builds the child's root node and hangs that node under the given parent
			// node. The child is registered under the new root's type and index. For any other
			// function type nothing is created or attached.
			final ExprSinglePage grandParentPage = ExprSinglePage.this;
			ExprSinglePage nestedPage = null;
			ExprSingleNode newParent = null;
			switch (nested.getType()) {
			case Function.IF_THEN_ELSE:
				nestedPage = new IfThenElseExpressionPage(grandParentPage);
				newParent = nestedPage.createRootNode(nested);
				break;
			case Function.FLOWER:
				nestedPage = new FlowerExpressionPage(grandParentPage);
				newParent = nestedPage.createRootNode(nested);
				break;
			case Function.TYPESWITCH:
				nestedPage = new TypeswitchExpressionPage(grandParentPage);
				newParent = nestedPage.createRootNode(nested);
				break;
			}
			if (nestedPage != null) {
				newParent.parent = parent;
				parent.children.add(newParent);
				grandParentPage.addChild(nestedPage, newParent);
				boolean showMirrorItem = nestable instanceof PlainOldSinglePage;
			}
		}
	}

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/

	class StructureViewContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {
		/**
		 * Last root node built. getElements returns it again for a null input, and
		 * onToggleSurround reads it through getRoot.
		 */
		private ExprSingleNode rootNode;

		public StructureViewContentProvider() {
			super();
		}

		/**
		 * An ExprSingleFunction input always rebuilds the root through the page's createRootNode,
		 * so each setInput yields a fresh node tree. Any other input is treated as a node and its
		 * children are returned.
		 */
		public Object[] getElements(Object obj) {
			if (obj == null) {
				return new Object[] { rootNode };
			}
			if (obj instanceof ExprSingleFunction) {
				rootNode = createRootNode(obj);
				return new Object[] { rootNode };
			} else {
				return getChildren(obj);
			}
		}

		public void dispose() {
		}

		public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
		}

		public Object[] getChildren(Object parentItem) {
			if (parentItem instanceof ExprSingleNode) {
				return ((ExprSingleNode) parentItem).getChildren();
			} else {
				return new Object[0];
			}
		}

		public Object getParent(Object obj) {
			if (obj instanceof ExprSingleNode) {
				return ((ExprSingleNode) obj).getParent();
			} else {
				return null;
			}
		}

		public boolean hasChildren(Object obj) {
			if (obj instanceof ExprSingleNode) {
				return ((ExprSingleNode) obj).hasChildren();
			} else {
				return false;
			}
		}

		public ExprSingleNode getRoot() {
			return rootNode;
		}

		public void setRoot(Object input) {
			rootNode = createRootNode(input);
		}
	}

	class StructureViewLabelProvider extends LabelProvider {
		/**
		 * Assumes the viewer holds only ExprSingleNode elements; each node supplies its own name
		 * and image.
		 */
		public String getText(Object obj) {
			return ((ExprSingleNode) obj).getName();
		}

		public Image getImage(Object obj) {
			return ((ExprSingleNode) obj).getImage();
		}
	}

	/**
	 * Layout that sizes every child to the client area of the composite.
	 */
	protected class PageLayout extends Layout {

		/**
		 * Preferred size never drops below 400 by 400 pixels.
		 */
		private Point minimumPageSize;

		{
			minimumPageSize = new Point(400, 400);
		}

		/**
		 * When both hints are given they are returned as they are. Otherwise the size is the
		 * larger of the minimum and every child's preferred size, and a single hint then overrides
		 * its axis. For example, one child preferring 300x500 gives 400x500, and a width hint of
		 * 200 turns that into 200x500.
		 */
		public Point computeSize(Composite composite, int widthHint,
				int heightHint, boolean deltaWidth) {

			if ((widthHint != SWT.DEFAULT) && (heightHint != SWT.DEFAULT)) {
				return new Point(widthHint, heightHint);
			}

			composite.getClientArea();

			int width = minimumPageSize.x;
			int height = minimumPageSize.y;

			Control[] children = composite.getChildren();
			for (int i = 0; i < children.length; i++) {
				Point size = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT,
						deltaWidth);
				width = Math.max(width, size.x);
				height = Math.max(height, size.y);
			}

			if (widthHint != SWT.DEFAULT)
				width = widthHint;
			if (heightHint != SWT.DEFAULT)
				height = heightHint;

			return new Point(width, height);
		}

		/**
		 * Every child is sized to the full client area, so the children overlap, and whichever one
		 * is visible fills the page.
		 */
		public void layout(Composite composite, boolean deltaWidth) {
			Rectangle clientArea = composite.getClientArea();
			Control[] children = composite.getChildren();
			for (int i = 0; i < children.length; i++) {
				children[i].setSize(clientArea.width, clientArea.height);
			}
		}
	}

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/

	protected class ConditionPage extends DialogPage {

		/**
		 * Editor page for an if or where condition, built on ConditionExpressionBuilder. It joins
		 * NON_EXP_SINGLE_PAGES when constructed and leaves it in dispose, so page-level hiding
		 * reaches it.
		 */
		private ConditionExpressionBuilder conditionEditor;

		private int clauseType;

		/**
		 * @param clauseType
		 *            Node type of the condition being edited.
		 */
		public ConditionPage(int clauseType) {
			super();
			setClauseType(clauseType);
			NON_EXP_SINGLE_PAGES.add(this);
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginHeight = 4;
			gridLayout.marginWidth = 0;
			gridLayout.verticalSpacing = 2;
			gridLayout.horizontalSpacing = 0;
			composite.setLayout(gridLayout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label lblCondition = new Label(composite, SWT.LEFT | SWT.BORDER);
			// Only the if-condition and where types get caption text; any other clause type leaves
			// the caption blank.
			switch (getClauseType()) {
			case ExprSingleNode.NODE_TYPE_IF_CONDITION:
				lblCondition.setText("    " + PREFIX_EDIT + " " + IF_CONDITION);
				break;
			case ExprSingleNode.NODE_TYPE_WHERE_EXPRESSION:
				lblCondition
						.setText("    " + PREFIX_EDIT + " " + WHERE_CONDITION);
				break;
			}
			lblCondition.setBackground(new Color(lblCondition.getDisplay(),
					CAPTION_INACTIVE_RGB));
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.heightHint = 18;
			lblCondition.setLayoutData(gridData);

			conditionEditor = new ConditionExpressionBuilder(
					ExprSinglePage.this);

			// Create control before editor
			conditionEditor.createControl(composite);
			setControl(composite);
		}

		/**
		 * Sets the function containing the condition being edited.
		 * 
		 * @param context
		 *            Containing expression function.
		 */
		public void setContainingFunction(ExprSingleFunction context) {
			// Valid only after createControl, which is where conditionEditor is assigned. The
			// builder receives the current model and target node each time.
			conditionEditor.setModel(_model);
			conditionEditor.setFunction(_selNode, context);
		}

		public void reset() {
			conditionEditor.setFunction(null, null);
		}

		@Override
		public void dispose() {
			NON_EXP_SINGLE_PAGES.remove(this);
			super.dispose();
		}

		protected int getClauseType() {
			return clauseType;
		}

		protected void setClauseType(int clauseType) {
			this.clauseType = clauseType;
		}

		public ConditionExpressionBuilder getConditionExpressionBuilder() {
			return conditionEditor;
		}
	}

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/

	protected class ClausePage extends DialogPage implements NestablePage {

		/**
		 * Editor page for a for, let, order or case clause, built on ClauseFunctionBuilder. Here
		 * clauseType holds a ClauseFunction clause-type constant, not a node type.
		 */
		private ClauseFunctionBuilder flcClauseEditor;

		private int clauseType;

		private IContextFunction contextFunction;

		/**
		 * @param clauseType
		 *            Type of the clause being edited.
		 * @param context
		 *            Context function of the clause.
		 */
		public ClausePage(int clauseType, IContextFunction context) {
			super();
			setClauseType(clauseType);
			setContextFunction(context);
			NON_EXP_SINGLE_PAGES.add(this);
		}

		public ClauseFunctionBuilder getClauseFunctionBuilder() {
			return flcClauseEditor;
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginHeight = 4;
			gridLayout.marginWidth = 0;
			gridLayout.verticalSpacing = 2;
			gridLayout.horizontalSpacing = 0;
			composite.setLayout(gridLayout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label lblClause = new Label(composite, SWT.LEFT | SWT.BORDER);
			switch (getClauseType()) {
			case ClauseFunction.CLAUSE_TYPE_FOR:
				lblClause.setText("    " + PREFIX_EDIT + " " + FOR_EXPRESSION);
				break;
			case ClauseFunction.CLAUSE_TYPE_LET:
				lblClause.setText("    " + PREFIX_EDIT + " " + LET_EXPRESSION);
				break;
			case ClauseFunction.CLAUSE_TYPE_ORDER:
				lblClause.setText("    " + PREFIX_EDIT + " "
						+ ORDER_BY_EXPRESSION);
				break;
			case ClauseFunction.CLAUSE_TYPE_CASE:
				lblClause.setText("    " + PREFIX_EDIT + " "
						+ CASE_EXPRESSION);
				break;
			}
			lblClause.setBackground(new Color(lblClause.getDisplay(),
					CAPTION_INACTIVE_RGB));
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.heightHint = 18;
			lblClause.setLayoutData(gridData);

			flcClauseEditor = new ClauseFunctionBuilder(getClauseType(),
					getContextFunction());

			// Create control before editor
			flcClauseEditor.createControl(composite);

			// Connect any map view linked clause selection listeners
			flcClauseEditor.addListSelectionListener(ExprSinglePage.this);
			flcClauseEditor.addExprSelectionListener(_model.getEditor()
					.getDesignEditor().getMapView());
			setControl(composite);
		}

		/**
		 * Sets the expression and clause being edited.
		 * 
		 * @param context
		 *            Containing expression function.
		 * @param clause
		 *            Clause being edited.
		 */
		public void setExprSingleClause(ExprSingleFunction context,
				ClauseFunction clause) {
			flcClauseEditor.setModel(_model);
			flcClauseEditor.setFunction(_selNode, context, clause);
		}

		public void reset() {
			flcClauseEditor.setFunction(null, null, null);
		}

		@Override
		public void dispose() {
			NON_EXP_SINGLE_PAGES.remove(this);
			super.dispose();
		}

		protected int getClauseType() {
			return clauseType;
		}

		protected void setClauseType(int clauseType) {
			this.clauseType = clauseType;
		}

		public int getCurrentRow() {
			return flcClauseEditor != null ? flcClauseEditor.getCurrentRow()
					: -1;
		}

		/**
		 * Does nothing before createControl has created the builder.
		 */
		public void setCurrentClauseSingle(int currentClauseSingle) {
			if (flcClauseEditor != null) {
				flcClauseEditor.setCurrentRow(currentClauseSingle);
			}
		}

		/*
		 * NestablePage#setNestedFunction(...)
		 */
		public void setNestedFunction(Function function) {
			// Forwards with the page's own clause type as the nested type.
			setNestedFunction(function, getClauseType());
		}

		/*
		 * NestablePage#setNestedFunction(...)
		 */
		public void setNestedFunction(Function function, int type) {
			flcClauseEditor.setNestedFunction(function, type);
		}

		protected IContextFunction getContextFunction() {
			return contextFunction;
		}

		protected void setContextFunction(IContextFunction context) {
			this.contextFunction = context;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
		 */
		@Override
		public void setVisible(boolean visible) {
			// Row 0 becomes current every time the page is shown or hidden, before the visibility
			// change.
			setCurrentClauseSingle(0);
			super.setVisible(visible);
		}
	}

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/

	public interface NestablePage {

		void setNestedFunction(Function function);

		void setNestedFunction(Function function, int type);
	}

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/

	protected class PlainOldSinglePage extends DialogPage implements
			NestablePage {
		/**
		 * Text editor page for one nested expression, such as a then, else, return, for, let,
		 * operand, case or default expression. The source is edited in an XQuery snippet editor.
		 * Apply is enabled only while the text is dirty and the latest compilation had no errors,
		 * and onApply adds, removes or changes the function in the map model.
		 */
		protected XQuerySnippetEditor expressionEditor;
		protected Label lblExpressionType;
		protected ToolItem btnApply;
		protected MapperXQSnippetContextProvider contextProvider;

		protected int expressionType;
		protected Composite innerContainer;

		protected IContextFunction contextFunction;

		/**
		 * @param expressionType
		 *            Node type of the expression being edited.
		 * @param context
		 *            Context function of the expression.
		 */
		protected PlainOldSinglePage(int expressionType, IContextFunction context) {
			super();
			NON_EXP_SINGLE_PAGES.add(PlainOldSinglePage.this);
			setExpressionType(expressionType);
			setContextFunction(context);
			// The context provider is created here with the context function. It receives the
			// model and target node later, in setNestedFunction.
			contextProvider = new MapperXQSnippetContextProvider(context);
		}

		/**
		 * Convenience method to retrieve the expression source edit text field.
		 * 
		 * @return Styled source text field associated with the expression
		 *         editor. Null if one has not yet been created.
		 */
		public StyledText getExpressionEditorText() {
			return expressionEditor == null ? null : expressionEditor
					.getSourceViewer().getTextWidget();
		}

		/**
		 * Convenience method to retrieve the expression Apply button item.
		 * 
		 * @return Apply tool bar item associated with the expression editor.
		 *         Null if one has not yet been created.
		 */
		public ToolItem getApplyButton() {
			return btnApply;
		}

		protected int getExpressionType() {
			return expressionType;
		}

		protected void setExpressionType(int expressionType) {
			this.expressionType = expressionType;
		}

		/**
		 * Builds the header and a bordered inner container that hosts the snippet editor, then
		 * wires drop support, the context provider and the compilation listener. The editor starts
		 * read-only and empty until setNestedFunction supplies a function. compilationListener is
		 * an instance field, so it is already initialised when this runs.
		 */
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginHeight = 4;
			gridLayout.marginWidth = 2;
			gridLayout.verticalSpacing = 2;
			gridLayout.horizontalSpacing = 0;
			composite.setLayout(gridLayout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			// Header
			createHeader(composite);

			// Inner container
			innerContainer = new Composite(composite, SWT.BORDER);
			GridLayout innerLayout = new GridLayout();
			innerLayout.marginHeight = 0;
			innerLayout.marginWidth = 0;
			innerLayout.verticalSpacing = 0;
			innerLayout.horizontalSpacing = 0;
			innerContainer.setLayout(innerLayout);
			innerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

			expressionEditor = new XQuerySnippetEditor(
					getContextFunction(),
					NESTED_EXPR_SINGLE_HOVER_INFO);

			// Create control before editor
			expressionEditor.createPartControl(innerContainer);
			GridData gridData = new GridData(GridData.FILL_BOTH);
			expressionEditor.getSourceViewer().getControl().setLayoutData(gridData);

			// Set up drop support and context for the editor
			expressionEditor.setDropAdapter(new MapperDropAdapter(expressionEditor));
			expressionEditor.setContextProvider(contextProvider);
			expressionEditor.addCompilationListener(compilationListener);

			// Initial block
			expressionEditor.getSourceViewer().setEditable(false);
			expressionEditor.setText("");
			setControl(composite);
		}

		/**
		 * Asks the user only when a control exists, the text is dirty and Apply is enabled (a
		 * clean compile). A yes applies the edit. A no leaves the edit in the editor.
		 */
		public void promptSaveExpression() {
			if (getControl() != null) {
				if (isDirty() && btnApply.isEnabled()) {
					if (MessageDialog.openQuestion(null, rsrcPkg
							.getString("titleEditFunction"), rsrcPkg
							.getString("msgFunctionChangeWarning"))) {
						onApply();
					}
				}
			}
		}

		/**
		 * Re-evaluates Apply after each completed compilation. Other compilation event types are
		 * ignored.
		 */
		protected ICompilationListener compilationListener = new ICompilationListener() {
			public void compilationStateChange(ICompilationEvent event) {
				if (event.getType() == ICompilationEvent.COMPILED) {
					btnApply
							.setEnabled(!hasErrors() && isDirty());
				}
			}
		};

		protected boolean hasErrors() {
			return expressionEditor.hasErrors();
		}

		protected boolean isDirty() {
			return expressionEditor.isDirty();
		}

		protected void setDirty(boolean dirty) {
			expressionEditor.setDirty(dirty);
		}

		/**
		 * Clears the text but leaves the editor's editable state as it was.
		 */
		public void reset() {
			expressionEditor.setText("");
		}

		@Override
		public void dispose() {
			NON_EXP_SINGLE_PAGES.remove(this);
			super.dispose();
		}

		/**
		 * Two-column header: the caption label on the left and a flat vertical toolbar holding the
		 * Apply item on the right. Apply uses the workbench's shared undo images and starts
		 * disabled until a clean, dirty compile enables it.
		 */
		private void createHeader(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			composite.setLayout(gridLayout);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			composite.setLayoutData(gridData);

			lblExpressionType = new Label(composite, SWT.BORDER);
			lblExpressionType.setText("    " + PREFIX_EDIT + " "
					+ getExprTypeLabelSuffix(expressionType));
			lblExpressionType.setBackground(new Color(lblExpressionType
					.getDisplay(), CAPTION_INACTIVE_RGB));
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.heightHint = 18;
			gridData.verticalAlignment = 8;
			lblExpressionType.setLayoutData(gridData);

			// Toolbar
			ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT
					| SWT.VERTICAL);
			toolBar.setBackground(new Color(toolBar.getDisplay(),
					CAPTION_INACTIVE_RGB));

			btnApply = new ToolItem(toolBar, SWT.PUSH);
			btnApply.setText(APPLY);
			btnApply.setToolTipText(APPLY + " "
					+ getExprTypeLabelSuffix(expressionType));
			btnApply.setImage(PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_TOOL_UNDO));
			btnApply.setDisabledImage(PlatformUI.getWorkbench()
					.getSharedImages().getImage(
							ISharedImages.IMG_TOOL_UNDO_DISABLED));
			btnApply.setEnabled(false);
			btnApply.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onApply();
				}
			});
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.END;
			gridData.verticalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = false;
			toolBar.setLayoutData(gridData);

		}

		/**
		 * Returns the caption text for the expression type, or an empty string for types not
		 * listed here, such as where or order-by.
		 */
		private String getExprTypeLabelSuffix(int expressionType) {
			String prefix = "";

			switch (expressionType) {
			case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
				prefix = THEN_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
				prefix = ELSE_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
				prefix = FOR_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
				prefix = LET_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
				prefix = RETURN_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
				prefix = OPERAND_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_CASE_EXPRESSION:
				prefix = CASE_EXPRESSION;
				break;
			case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
				prefix = DEFAULT_EXPRESSION;
				break;
			}
			return prefix;
		}

		/**
		 * Expression nodes of the editor's parsed AST, which the function factory receives during
		 * parsing. Returns null while the editor has no AST.
		 */
		protected List getXQueryExpressions() {
			XQAstUnit unit = (XQAstUnit) expressionEditor.getAstRoot();
			return (unit != null ? unit.getChildrenByClass(XQAstExpression.class)
					: null);
		}

		/*
		 * NestablePage#setNestedFunction(...)
		 */
		public void setNestedFunction(Function function) {
			setNestedFunction(function, getExpressionType());
		}

		/*
		 * NestablePage#setNestedFunction(...)
		 */
		public void setNestedFunction(Function function, int type) {
			// The caption changes only for the listed types; any other type keeps the caption from
			// createHeader. The drop adapter and context provider then receive the current model
			// and target node. A null function makes the editor read-only and empty, and drag and
			// drop is enabled only when both the model and the target node exist.
			switch (type) {
			case ExprSingleNode.NODE_TYPE_THEN_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ THEN_EXPRESSION);
				break;
			case ExprSingleNode.NODE_TYPE_ELSE_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ ELSE_EXPRESSION);
				break;
			case ExprSingleNode.NODE_TYPE_FOR_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ FOR_EXPRESSION);
				break;
			case ExprSingleNode.NODE_TYPE_LET_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ LET_EXPRESSION);
				break;
			case ExprSingleNode.NODE_TYPE_RETURN_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ RETURN_EXPRESSION);
				break;
			case ExprSingleNode.NODE_TYPE_OPERAND_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ OPERAND_EXPRESSION);
				break;
			case ExprSingleNode.NODE_TYPE_DEFAULT_EXPRESSION:
				lblExpressionType.setText("    " + PREFIX_EDIT + " "
						+ DEFAULT_EXPRESSION);
				break;
			}

			((MapperDropAdapter) expressionEditor.getDropAdapter()).setModel(_model);
			((MapperDropAdapter) expressionEditor.getDropAdapter())
					.setTargetNode(_selNode);
			contextProvider.setModel(_model);
			contextProvider.setTargetNode(_selNode);

			if (function != null) {
				// Initial block
				expressionEditor.getSourceViewer().setEditable(true);
				// The function's toString output becomes the editable source text.
				expressionEditor.setText(function.toString());
			} else {
				// Initial block
				expressionEditor.getSourceViewer().setEditable(false);
				expressionEditor.setText("");
			}

			// After initial selection and setup for MapperDropAdapter
			expressionEditor
					.setDragDropEnabled(_model != null && _selNode != null);
		}

		/**
		 * Trims the editor text. Text that is empty or only whitespace becomes null, which onApply
		 * reads as a removal. For example, "  " gives null and " $a " gives "$a".
		 */
		protected String getEditedFunction() {
			String editedFunction = expressionEditor.getText();
			if (editedFunction != null) {
				editedFunction = editedFunction.trim();
				if (editedFunction.length() == 0) {
					editedFunction = null;
				}
			}
			return editedFunction;

		}

		/**
		 * Decides the action from the target node's current function and the edited text. With no
		 * function and some text, the function is added. With a function and empty text, it is
		 * removed. With a function and text, it is changed. With no function and empty text,
		 * nothing happens. The context is the selected node's parent function, which must be an
		 * ExprSingleFunction.
		 */
		protected void onApply() {
			if (_selExprNode != null) {
				ExprSingleFunction context = (ExprSingleFunction) _selExprNode.getParent()
						.getData();

				// Nothing is applied while the model state is invalid or no target node is set;
				// the button and dirty flag are left as they are.
				if (!_model.isStateValid() || _selNode == null) {
					return;
				}

				String editedFunction = getEditedFunction();
				if (_selNode.getFunction() == null) {
					if (editedFunction != null) {
						onAddParentFunction(_selNode, context, editedFunction,
								_selExprNode.getNodeType());
					}
				} else if (editedFunction == null) {
					onRemoveParentFunction(_selNode, context,
							_selExprNode.getNodeType());
				} else {
					onChangeParentFunction(_selNode, context, editedFunction,
							_selExprNode.getNodeType());
				}
				btnApply.setEnabled(false);
				setDirty(false);
			}
		}

		private void onAddParentFunction(MapperNodePeer parentPeer,
				ExprSingleFunction context, String editedFunction, int clauseType) {
			// Proceed with the function creation in a valid state
			if (!_model.proceedOnError()) {
				return;
			}

			// The text is parsed against the target node using the editor's AST expressions. The
			// new function is stored both in the map model and in the selected tree node's data,
			// so the tree shows the new function.
			Function function = _model.getFunctionFactory().parse(parentPeer,
					editedFunction, getXQueryExpressions());
			_xsdMapModel.onAddSingleFunction(parentPeer, context, function,
					clauseType);
			_selExprNode.setData(function);
		}

		private void onRemoveParentFunction(MapperNodePeer parentPeer,
				ExprSingleFunction context, int clauseType) {
			// Proceed with the function removal in a valid state
			if (!_model.proceedOnError()) {
				return;
			}

			// After removal the selected node's data is cleared, so later remove or insert menus
			// see no function for it.
			_xsdMapModel.onRemoveSingleFunction(parentPeer, context, clauseType);
			_selExprNode.setData(null);

		}

		private void onChangeParentFunction(MapperNodePeer parentPeer,
				ExprSingleFunction context, String editedFunction, int clauseType) {
			// Proceed with the function change in a valid state
			if (!_model.proceedOnError()) {
				return;
			}

			// A change parses a new function in the same way as an add, and replaces the old one
			// through onChangeSingleFunction.
			Function function = _model.getFunctionFactory().parse(parentPeer,
					editedFunction, getXQueryExpressions());
			_xsdMapModel.onChangeSingleFunction(parentPeer, context, function,
					clauseType);
			_selExprNode.setData(function);
		}

		protected IContextFunction getContextFunction() {
			return contextFunction;
		}

		protected void setContextFunction(IContextFunction context) {
			this.contextFunction = context;
		}
	}

}
