/*
 * Builds an SWT panel for editing the entries of one XQuery clause (for, let, order by or case)
 * that belongs to a function node selected in the mapper tree. The left-hand side is edited in an
 * LHSClauseSingle, which holds variable, type and position fields or sort modifiers. A static
 * operator label sits in the middle, and the right-hand side is edited in an XQuery snippet
 * editor. The entries themselves are listed in a Swing JTable embedded through SWT_AWT. Tool bar
 * actions turn the editors into a ClauseSingle, change the ClauseTableModel, and then hand the
 * whole clause to the MapModel through onChangeClauses. Calls must run in this order: the
 * constructor, then createControl, then setModel, then setFunction or setConstraint, because the
 * later calls use widgets that createControl builds. Selection and compilation events arrive off
 * the SWT thread, so they are queued onto the display thread before they touch widgets.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.compiler.ui.editor.embeddable.EmbeddableSourceEditor;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.ast.XQAstUnit;
import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;
import com.bea.wli.ide.xquery.ui.editor.QNameSnippetEditor;
import com.bea.wli.ide.xquery.ui.editor.SequenceTypeSnippetEditor;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.ExpressionFactory.ExpressionPart;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.FunctionFactory;
import workshop.xml.mapper.common.model.api.IContextFunction;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.ClauseFunction.ClauseSingle;
import workshop.xml.mapper.common.model.function.ExprSingleFunction;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.views.events.ExpressionChangeEvent;
import workshop.xml.mapper.common.views.events.IExpressionChangeListener;
import workshop.xml.mapper.document.xq.views.designview.ClauseFunctionTable.ClauseTableModel;

/**
 * The ClauseFunctionBuilder provides common functionality
 * for XQuery FLWR expression clause function editing and viewing.
 */
public class ClauseFunctionBuilder {

  /**
   * Every label string below is read from this bundle while the class is initialised, so a missing
   * key makes ResourceBundle.getString throw and the class fails to load.
   */
  static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle(
  "strings.workshop.xml.mapper.clausebuilder"); //$NON-NLS-1$

  /** Clause for, let labels **/
  private static String VAR_DECLARATION = rsrcPkg.getString("lblVarDeclaration");
  private static String VAR_DECLARATION_TIP = rsrcPkg.getString("lblVarDeclarationTip");
  private static String DECLARE_VARIABLE = rsrcPkg.getString("lblDeclareVariable");
  private static String DECLARE_SEQ_TYPE = rsrcPkg.getString("lblDeclareSequenceType");
  private static String DECLARE_POSITION = rsrcPkg.getString("lblDeclarePosition");
  private static String DECLARE_VARIABLE_TIP = rsrcPkg.getString("lblDeclareVariableTip");
  private static String DECLARE_SEQ_TYPE_TIP = rsrcPkg.getString("lblDeclareSequenceTypeTip");
  private static String DECLARE_POSITION_TIP = rsrcPkg.getString("lblDeclarePositionTip");

  /** Clause order by label **/
  private static String ORDER_MODIFIER = rsrcPkg.getString("lblOrderModifier");

  /** General Labels required for operators other order by **/
  private static String EXPR_SINGLE = rsrcPkg.getString("lblExprSingle");
  private static String EXPR_SINGLE_TIP = rsrcPkg.getString("lblExprSingleTip");
  private static String OPERATOR = rsrcPkg.getString("columnNameOperator");

  /** Labels required for join operators **/
  private static String JOIN_OPERATOR = rsrcPkg.getString("lblJoinCondition");
  private static String JOIN_TYPE_COMMA = rsrcPkg.getString("btnComma"); //$NON-NLS-1$

  /** Buttons required for Actions Buttons **/
  private static String ADD_BUTTON_LABEL = rsrcPkg.getString("btnAdd"); //$NON-NLS-1$
  private static String REMOVE_BUTTON_LABEL = rsrcPkg.getString("btnRemove"); //$NON-NLS-1$
  private static String MOVE_UP_BUTTON_LABEL = rsrcPkg.getString("tooltipMoveUp"); //$NON-NLS-1$
  private static String MOVE_DOWN_BUTTON_LABEL = rsrcPkg.getString("tooltipMoveDown"); //$NON-NLS-1$

  /** Labels required for Actions menu **/
  private static String MENU_ITEM_ADD = rsrcPkg.getString("miAdd"); //$NON-NLS-1$
  private static String MENU_ITEM_UPDATE = rsrcPkg.getString("miUpdate"); //$NON-NLS-1$
  private static String MENU_ITEM_INSERT_BEFORE = rsrcPkg.getString("miInsertBefore"); //$NON-NLS-1$
  private static String MENU_ITEM_INSERT_AFTER = rsrcPkg.getString("miInsertAfter"); //$NON-NLS-1$

  /** Change join condition type actions **/
  private static String CHANGE_JOIN_CONDITION_TO_AND = rsrcPkg.getString("miChangeToAnd"); //$NON-NLS-1$
  private static String CHANGE_JOIN_CONDITION_TO_OR = rsrcPkg.getString("miChangeToOr"); //$NON-NLS-1$

  /** RHS editor property **/
  private static String RHS_EXPR_SINGLE_HOVER_INFO = rsrcPkg.getString("hiNestedExprSingle");

  private static String SEQUENCE_TYPE_INFO_HOVER = rsrcPkg.getString("hiSequenceType");

  /**
   * Caption background used for the column titles when their editor does not have focus; the RHS
   * title switches to CAPTION_ACTIVE_RGB while its editor has focus.
   */
  private static RGB CAPTION_INACTIVE_RGB = new RGB(239,239,239);

  private static RGB CAPTION_ACTIVE_RGB = new RGB(165,186,214);

  /** Simple widgets required for builder  **/
  Label staticBinaryOp;
  /**
   * Tool items are created in createActionsControl; enableButtons, onChangeOperatorType and
   * onExpressionCompilation switch their enabled state, and btnAdd also has its text switched
   * between Add and Update.
   */
  ToolItem btnAdd;
  ToolItem btnMoveUp;
  ToolItem btnMoveDown;
  ToolItem btnRemove;
  /**
   * Its selection state is what onUpdate passes to updateJoinCondition when the selected row is a
   * join row rather than a ClauseSingle.
   */
  Button rbtnComma;

  /** Clause table that stores the LHS and RHS conditions **/
  protected ClauseFunctionTable clauseTable;
  /** LHS expression editor **/
  protected LHSClauseSingle lhsExprEditor;
  /** RHS expression editor **/
  protected XQuerySnippetEditor rhsExprEditor;
  /** The left variable button used to trigger the variable binding hint window **/
  protected Button leftVarButton;
  /** The right variable button used to trigger the variable binding hint window **/
  protected Button rightVarButton;

  private int clauseIndex;
  /** Flag to indicate we do not respond to button state change or combo box contents changes **/
  private boolean ignoreEvent;
  /** Flag to indicate current add button action is an update **/
  private boolean isUpdateMode;
  /** Current constraint **/
  private Constraint xqConstraint;
  /** Current function **/
  private Function xqFunction;

  /** The builder background color **/
  private Color builderBackgroundColor = null;
  /** Data model **/
  protected DataModel model;
  /** Convenience map model **/
  protected MapModel mapModel;
  /** Convenience reference to the current node selected in the tree we are generating a clause */
  protected MapperNodePeer selTargetNode;
  /** Convenience reference to the current node XQuery snippet context provider. */
  protected AbstractXQuerySnippetContextProvider contextProvider;
  /** Convenience reference to the current function contextFunction */
  private IContextFunction contextFunction;
  /** All listeners expect to be notified of a selection change */
  private ListenerList exprListeners = new ListenerList();
  /** Types of sort order that may be specified */
  private static final String[] sortOrders = { "", " ascending ", " descending " };
  /** How to handle empty sort keys */
  private static final String[] emptyOrders = { "", " empty greatest ", " empty least " };

  /** The clause type built by this builder **/
  private int clauseType;

  /**
   * The LHS getters return null until createControl has built lhsExprEditor. After that, each one
   * still returns null for a widget that this clause type does not create: the position editor
   * exists only for for-clauses, and the combos and collation text only for order-by.
   */
  public StyledText getVariableEditorText() {
    return lhsExprEditor == null ? null : lhsExprEditor.getVariableStyledText();
  }

  public StyledText getSequenceTypeEditorText() {
    return lhsExprEditor == null ? null : lhsExprEditor.getSequenceTypeStyledText();
  }

  public StyledText getPositionEditorText() {
    return lhsExprEditor == null ? null : lhsExprEditor.getPositionStyledText();
  }

  public Combo getSortOrderCombo() {
    return lhsExprEditor == null ? null : lhsExprEditor.getSortOrderCombo();
  }

  public Combo getEmptyOrderCombo() {
    return lhsExprEditor == null ? null : lhsExprEditor.getEmptyOrderCombo();
  }

  public Text getCollationEditorText() {
    return lhsExprEditor == null ? null : lhsExprEditor.getCollationEditorText();
  }

  /**
   * Unlike the LHS getters this has no null guard, so it must not be called before createControl.
   */
  public StyledText getRHSExpressionEditorText() {
    return rhsExprEditor.getSourceViewer().getTextWidget();
  }

  /**
   * The table is a Swing component hosted in an AWT frame, so callers should touch it on the AWT
   * event thread.
   */
  public JTable getClauseFunctionsTable() {
    return clauseTable;
  }

  /**
   * Constructor.
   * @param clauseType The clause type edited by this builder.
   */
  public ClauseFunctionBuilder(int clauseType, IContextFunction contextFunction) {
    // The clause type must be set before createControl, which switches on it to pick the LHS
    // controls and captions. The caller's context function is wrapped in ContextFunction, so
    // scoping lookups use this builder's clause type and current row. The snippet context provider
    // is built on that wrapper, so completion sees the same scope.
    setClauseType(clauseType);
    setContextFunction(new ContextFunction(contextFunction));
    contextProvider = new MapperXQSnippetContextProvider(getContextFunction());
  }

  /**
   * Sets the data model.
   * @param model The data model for the design view.
   */
  public void setModel(DataModel model) {
    // reset runs first and uses clauseTable and rhsExprEditor, so createControl must already have
    // run. A null model is accepted: the map model and both factories become null and are passed
    // on as null to the drop adapter, the context provider and the table model.
    reset();
    this.model = model;
    this.mapModel = model == null ? null : model.getMapModel();
    FunctionFactory functionFactory = model == null ? null : model.getFunctionFactory();
    ExpressionFactory expressionFactory = model == null ? null : model.getExpressionFactory();
    ((MapperDropAdapter)rhsExprEditor.getDropAdapter()).setModel(model);
    contextProvider.setModel(model);
    ClauseTableModel tableModel = (ClauseTableModel)clauseTable.getModel();
    tableModel.setExpressionFactory(expressionFactory);
    tableModel.setFunctionFactory(functionFactory);
  }

  /**
   * A new active constraint caused us to select a new constraint node.
   * @param selTargetNode The selected node in the tree
   */
  public void setConstraint(MapperNodePeer selTargetNode) {
    // A non-null node must carry a constraint, which the assert checks only when assertions are
    // enabled. While xqConstraint is set, onChangeClauses returns early, so table edits are not
    // pushed to the map model. A null node clears everything through reset. Button states are
    // refreshed later on the SWT thread.
    this.selTargetNode = selTargetNode;
    if (selTargetNode != null) {
      assert(this.selTargetNode.getConstraint() != null);
      this.xqConstraint = this.selTargetNode.getConstraint();
    }
    else {
      reset();
    }
    enableButtonsOnSWTThread();
  }

  /**
   * A new active function caused us to select a new function node.
   * @param selTargetNode The selected node in the tree
   */
  public void setFunction(MapperNodePeer selTargetNode, Function xqFunction, ClauseFunction function) {
    // Nothing is loaded unless both the node and xqFunction are non-null; otherwise the builder is
    // reset. The clause argument is only read when xqFunction is an ExprSingleFunction, and it
    // must then be non-null because isEmpty is called on it.
    this.selTargetNode = selTargetNode;
    if (selTargetNode != null && xqFunction != null) {
      assert(xqFunction instanceof IfThenElseFunction ||
             xqFunction instanceof FlowerFunction ||
             xqFunction instanceof TypeswitchFunction) :
        "This type does not support this operation";
      this.xqFunction = xqFunction;
      // Clearing the constraint lets onChangeClauses forward later table edits to the map model
      // for this function.
      this.xqConstraint = null;
      if (xqFunction instanceof ExprSingleFunction) {
        // An empty clause goes to setup as null, so the table is loaded with no entries and no
        // lead row is chosen.
        if (!function.isEmpty()) {
          setup(function);
        }
        else {
          setup(null);
        }
      }
    }
    else {
      reset();
    }
    enableButtonsOnSWTThread();
  }

  /**
   * Creates the builder control.
   * @param parent The parent composite
   */
  public void createControl(Composite parent) {
    // Lays out a two-column grid. The expression editors sit top-left, the actions column sits on
    // the right and spans both rows, and the conditions table sits below the editors. The
    // background colour is read only here, so setBuilderBackgroundColor has to be called before
    // this.
    Composite builderComposite = new Composite(parent, SWT.NONE);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      builderComposite.setBackground(builderBackgroundColor);
    }
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    builderComposite.setLayout(layout);
    builderComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL |
                                                GridData.HORIZONTAL_ALIGN_FILL |
                                                GridData.GRAB_VERTICAL |
                                                GridData.GRAB_HORIZONTAL));
    createExpressionControl(builderComposite);
    Composite actionsComposite = createActionsControl(builderComposite);
    GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    data.verticalSpan = 2;
    data.verticalAlignment = SWT.FILL;
    actionsComposite.setLayoutData(data);
    createConditionsListControl(builderComposite);
    // The table is still empty at this point, so this first pass disables every action and clears
    // both editors.
    enableButtons();
  }

  /**
   * This and the three factories below are overridable hooks. The variable buttons start hidden,
   * so they appear only if a subclass returns visible ones.
   */
  protected Label createExpressionTitleLabel(Composite composite) {
    return new Label(composite, SWT.CENTER | SWT.BORDER);
  }

  protected Label createOperationTitleLabel(Composite composite) {
    return new Label(composite, SWT.CENTER | SWT.BORDER);
  }

  protected Button createLHSVarButton(Composite composite) {
    Button button = new Button(composite, SWT.PUSH);
    button.setVisible(false);
    return button;
  }

  protected Button createRHSVarButton(Composite composite) {
    Button button = new Button(composite, SWT.PUSH);
    button.setVisible(false);
    return button;
  }

  /**
   * Creates the expression editor control.
   * @param parent The parent widget.
   * @return The composite widget.
   */
  private Composite createExpressionControl(Composite parent) {
    Composite expressionComposite = new Composite(parent, SWT.NONE);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      expressionComposite.setBackground(builderBackgroundColor);
    }
    GridLayout layout = new GridLayout();
    // Five columns. The first row holds the LHS title, the left button, the operator title, the
    // RHS title and the right button. The second row holds the LHS container spanning two columns,
    // the static operator label, and the RHS container spanning two columns.
    layout.numColumns = 5;
    layout.marginHeight = 4;
    layout.marginWidth = 4;
    layout.verticalSpacing = 2;
    layout.horizontalSpacing = 4;
    expressionComposite.setLayout(layout);
    expressionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL |
                                                   GridData.VERTICAL_ALIGN_BEGINNING));
    Label lblLHSExpr = createExpressionTitleLabel(expressionComposite);
    // Any clause type other than these four leaves the LHS caption blank.
    switch(getClauseType()) {
    case ClauseFunction.CLAUSE_TYPE_FOR:
    case ClauseFunction.CLAUSE_TYPE_LET:
    case ClauseFunction.CLAUSE_TYPE_CASE:
      lblLHSExpr.setText(VAR_DECLARATION);
      lblLHSExpr.setToolTipText(VAR_DECLARATION_TIP);
      break;
    case ClauseFunction.CLAUSE_TYPE_ORDER:
      lblLHSExpr.setText(ORDER_MODIFIER);
      break;
    }
    lblLHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
    GridData lhsTitleData = new GridData(GridData.FILL_HORIZONTAL);
    lhsTitleData.heightHint = 18;
    lblLHSExpr.setLayoutData(lhsTitleData);
    leftVarButton = createLHSVarButton(expressionComposite);
    leftVarButton.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconDropDownPressed")));
    leftVarButton.setToolTipText(rsrcPkg.getString("clicktoselectVariable"));
    GridData leftButtonData = new GridData(SWT.END, SWT.CENTER, false, false);
    leftButtonData.heightHint = 16;
    leftButtonData.widthHint = 15;
    leftVarButton.setLayoutData(leftButtonData);
    Label lblOperator = createOperationTitleLabel(expressionComposite);
    lblOperator.setText(OPERATOR);
    lblOperator.setBackground(new Color(lblOperator.getDisplay(), CAPTION_INACTIVE_RGB));
    GridData operatorData = new GridData();
    operatorData.heightHint = 18;
    operatorData.horizontalAlignment = SWT.FILL;
    lblOperator.setLayoutData(operatorData);
    Label lblRHSExpr = createExpressionTitleLabel(expressionComposite);
    lblRHSExpr.setText(EXPR_SINGLE);
    lblRHSExpr.setToolTipText(EXPR_SINGLE_TIP);
    lblRHSExpr.setBackground(new Color(lblRHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
    GridData rhsTitleData = new GridData(GridData.FILL_HORIZONTAL);
    rhsTitleData.heightHint = 18;
    lblRHSExpr.setLayoutData(rhsTitleData);
    rightVarButton = createRHSVarButton(expressionComposite);
    rightVarButton.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconDropDownPressed")));
    rightVarButton.setToolTipText(rsrcPkg.getString("clicktoselectVariable"));
    GridData rightButtonData = new GridData(SWT.END, SWT.CENTER, false, false);
    rightButtonData.heightHint = 16;
    rightButtonData.widthHint = 15;
    rightVarButton.setLayoutData(rightButtonData);
    // Create a container for the lhs expression.
    Composite lhsEditorContainer = new Composite(expressionComposite, SWT.BORDER);
    GridLayout lhsLayout = new GridLayout();
    lhsLayout.marginHeight = 0;
    lhsLayout.marginWidth = 0;
    lhsLayout.verticalSpacing = 0;
    lhsLayout.horizontalSpacing = 0;
    lhsEditorContainer.setLayout(lhsLayout);
    GridData lhsContainerData =
      new GridData(GridData.VERTICAL_ALIGN_FILL |
                   GridData.HORIZONTAL_ALIGN_FILL |
                   GridData.GRAB_VERTICAL |
                   GridData.GRAB_HORIZONTAL);
    lhsContainerData.horizontalSpan = 2;
    lhsEditorContainer.setLayoutData(lhsContainerData);
    /**
     * Listen for resize events and update the swing control's column size.
     */
    lhsEditorContainer.addControlListener(new ControlAdapter() {
      // Keeps the Swing column widths in step with the SWT editors. The sizes are read on the SWT
      // thread and applied with invokeLater, because the Swing column model belongs to the AWT
      // thread. For example, a 300-pixel container and a 20-pixel operator label give column
      // widths of 300, 28 and 300.
      public void controlResized(ControlEvent event) {
        final Point size = lhsEditorContainer.getSize();
        // The conditions table is created after this listener is added, so resizes during early
        // layout are skipped.
        if (clauseTable != null) {
          final int operatorsWidth = staticBinaryOp.getSize().x + 8;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              clauseTable.getColumnModel().getColumn(0).setPreferredWidth(size.x);
              clauseTable.getColumnModel().getColumn(1).setPreferredWidth(operatorsWidth);
              clauseTable.getColumnModel().getColumn(2).setPreferredWidth(size.x);
            }
          });
        }
      }
    });
    // createVarDeclaration is an overridable hook, and the LHS composite builds its own child
    // controls only when createControl is called on it.
    lhsExprEditor = createVarDeclaration(lhsEditorContainer);
    lhsExprEditor.createControl();
    GridData lhsEditorData =
      new GridData(GridData.VERTICAL_ALIGN_FILL |
                   GridData.HORIZONTAL_ALIGN_FILL |
                   GridData.GRAB_VERTICAL |
                   GridData.GRAB_HORIZONTAL);
    lhsExprEditor.setLayoutData(lhsEditorData);
    staticBinaryOp = new Label(expressionComposite, SWT.CENTER | SWT.SHADOW_OUT);
    GridData staticOpData = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
    staticBinaryOp.setLayoutData(staticOpData);
    // The middle label shows the fixed operator for this clause type; BINARY_OPCODE_NONE leaves it
    // blank.
    int operator = ClauseSingle.getBinaryOp(getClauseType());
    if (operator != ClauseSingle.BINARY_OPCODE_NONE) {
      staticBinaryOp.setText(ClauseSingle.getBinaryOpText(operator));
    }
    // Create a container for the rhs expression
    Composite rhsEditorContainer = new Composite(expressionComposite, SWT.BORDER);
    GridLayout rhsLayout = new GridLayout();
    rhsLayout.marginHeight = 0;
    rhsLayout.marginWidth = 0;
    rhsLayout.verticalSpacing = 0;
    rhsLayout.horizontalSpacing = 0;
    rhsEditorContainer.setLayout(rhsLayout);
    GridData rhsContainerData =
      new GridData(GridData.VERTICAL_ALIGN_FILL |
                   GridData.HORIZONTAL_ALIGN_FILL |
                   GridData.GRAB_VERTICAL |
                   GridData.GRAB_HORIZONTAL);
    rhsContainerData.horizontalSpan = 2;
    rhsEditorContainer.setLayoutData(rhsContainerData);
    // Pass our context function
    rhsExprEditor = new XQuerySnippetEditor(getContextFunction(),
                                            RHS_EXPR_SINGLE_HOVER_INFO);
    rhsExprEditor.createPartControl(rhsEditorContainer, false);
    GridData rhsEditorData =
      new GridData(GridData.VERTICAL_ALIGN_FILL |
                   GridData.HORIZONTAL_ALIGN_FILL |
                   GridData.GRAB_VERTICAL |
                   GridData.GRAB_HORIZONTAL);
    rhsExprEditor.getSourceViewer().getControl().setLayoutData(rhsEditorData);
    // A false second argument marks this adapter as the non-expression variant of
    // ClauseDropAdapter.
    rhsExprEditor.setDropAdapter(new ClauseDropAdapter(rhsExprEditor,false));
    rhsExprEditor.setContextProvider(contextProvider);
    // The shared compilationListener makes every compile of this editor re-evaluate the Add/Update
    // button through onExpressionCompilation.
    rhsExprEditor.addCompilationListener(compilationListener);
    rhsExprEditor.setText("");
    // Background change when taking focus, like other editors
    rhsExprEditor.getSourceViewer().getControl().addFocusListener(new FocusListener() {
      // Only the RHS caption reacts to focus; the LHS caption keeps its inactive colour.
      public void focusGained(FocusEvent event) {
        lblRHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_ACTIVE_RGB));
      }
      public void focusLost(FocusEvent event) {
        lblRHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
      }
    });
    return expressionComposite;
  }

  /**
   * Creates the conditions list control.
   * @param parent The parent widget
   * @return The conditions list control widget.
   */
  private Composite createConditionsListControl(Composite parent) {
    Composite conditionsComposite = new Composite(parent, SWT.NONE);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      conditionsComposite.setBackground(builderBackgroundColor);
    }
    GridLayout layout = new GridLayout();
    layout.marginHeight = 2;
    layout.marginWidth = 4;
    layout.verticalSpacing = 4;
    layout.horizontalSpacing = 4;
    conditionsComposite.setLayout(layout);
    GridData conditionsData =
      new GridData(GridData.VERTICAL_ALIGN_FILL |
                   GridData.HORIZONTAL_ALIGN_FILL |
                   GridData.GRAB_VERTICAL |
                   GridData.GRAB_HORIZONTAL);
    conditionsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL |
                                                   GridData.HORIZONTAL_ALIGN_FILL |
                                                   GridData.GRAB_VERTICAL |
                                                   GridData.GRAB_HORIZONTAL));
    // SWT.EMBEDDED is required for SWT_AWT.new_Frame, which hosts the Swing table inside this
    // composite.
    Composite tableComposite = new Composite(conditionsComposite, SWT.CENTER | SWT.BORDER | SWT.EMBEDDED);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      tableComposite.setBackground(builderBackgroundColor);
    }
    GridLayout tableLayout = new GridLayout();
    tableComposite.setLayout(tableLayout);
    tableLayout.numColumns = 1;
    tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    clauseTable = createClauseTable();
    Frame frame = SWT_AWT.new_Frame(tableComposite);
    JScrollPane pane = new JScrollPane(clauseTable);
    frame.add(pane);
    pane.getViewport().setBackground(java.awt.Color.white);
    pane.setBorder(null);
    clauseTable.getSelectionModel().addListSelectionListener
      (new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent event) {
          // Adjusting events are skipped so the buttons refresh once per finished selection
          // change. The refresh is queued to the SWT thread because this listener runs on the AWT
          // thread.
          if (event.getValueIsAdjusting()) {
            return;
          }
          enableButtonsOnSWTThread();
        }
      });
    clauseTable.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent event) {
        // Only the mouse-release event is checked for the popup trigger.
        if (event.isPopupTrigger()) {
          showAndOrMenu(event);
        }
      }
    });
    return conditionsComposite;
  }

  /**
   * Allows you to attach list selection listener to the clause table.
   * @param listener The listener.
   */
  public void addListSelectionListener(final ListSelectionListener listener) {
    // If createControl has not yet created the table, the listener is dropped without being
    // registered. Otherwise it receives every selection event, including adjusting ones.
    if (clauseTable != null) {
      clauseTable.getSelectionModel().addListSelectionListener
        (new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent event) {
            listener.valueChanged(event);
            int row = clauseTable.getSelectedRow();
          }
        }
        );
    }
  }

  /**
   * Creates the clause table.
   * @return The clause table control.
   */
  protected ClauseFunctionTable createClauseTable() {
    return new ClauseFunctionTable(false,true);
  }

  /**
   * Creates the actions control.
   * @param parent The parent widget.
   * @return The actions control widget.
   */
  private Composite createActionsControl(Composite parent) {
    // One column, with the join label and radio buttons above a vertical tool bar that holds Add
    // (with a drop-down), a separator, Move Up, Move Down and Remove.
    Composite actionsComposite = new Composite(parent, SWT.NONE);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      actionsComposite.setBackground(builderBackgroundColor);
    }
    // Layout all controls in one column.
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 4;
    layout.marginWidth = 4;
    layout.verticalSpacing = 12;
    layout.horizontalSpacing = 0;
    actionsComposite.setLayout(layout);
    Composite joinComposite = new Composite(actionsComposite, SWT.NONE);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      joinComposite.setBackground(builderBackgroundColor);
    }
    // Layout all controls in one column.
    GridLayout joinLayout = new GridLayout();
    joinLayout.numColumns = 1;
    joinLayout.marginHeight = 4;
    joinLayout.marginWidth = 0;
    joinLayout.verticalSpacing = 2;
    joinLayout.horizontalSpacing = 4;
    joinComposite.setLayout(joinLayout);
    Label label = new Label(joinComposite, SWT.LEFT);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      label.setBackground(builderBackgroundColor);
    }
    label.setText(JOIN_OPERATOR);
    rbtnComma = new Button(joinComposite, SWT.RADIO);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      rbtnComma.setBackground(builderBackgroundColor);
    }
    rbtnComma.setText(JOIN_TYPE_COMMA);
    // Comma starts selected, so onUpdate reports a comma join unless the selection changes.
    rbtnComma.setSelection(true);
    rbtnComma.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        onChangeJoinType();
      }
    });
    // Second join type button, always disabled; only comma joins are offered.
    Button rbtnAnd = new Button(joinComposite, SWT.RADIO);
    rbtnAnd.setEnabled(false);

    final ToolBar buttonBar = new ToolBar(actionsComposite, SWT.FLAT | SWT.RIGHT | SWT.VERTICAL);
    // Set builder background color if user supplied.
    if (builderBackgroundColor != null) {
      buttonBar.setBackground(builderBackgroundColor);
    }
    btnAdd = new ToolItem(buttonBar, SWT.DROP_DOWN);
    btnAdd.setText(ADD_BUTTON_LABEL);
    btnAdd.setImage(PlatformUI.getWorkbench().getSharedImages().
               getImage(ISharedImages.IMG_TOOL_NEW_WIZARD));
    btnAdd.setDisabledImage(PlatformUI.getWorkbench().getSharedImages().
               getImage(ISharedImages.IMG_TOOL_NEW_WIZARD_DISABLED));
    btnAdd.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        // Clicking the arrow builds a new menu on each click. All four items share the
        // canInsertOrUpdate gate. The menu opens at the bottom-right corner of the Add item:
        // bounds (0,0,60,22) give toolbar point (60,22), which toDisplay converts to screen
        // coordinates.
        if (event.detail == SWT.ARROW) {
          Menu menu = new Menu(buttonBar);
          MenuItem itemAdd = new MenuItem(menu, SWT.PUSH);
          itemAdd.setText(MENU_ITEM_ADD);
          itemAdd.setEnabled(canInsertOrUpdate());
          itemAdd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              onAdd();
            }
          });
          MenuItem itemUpdate = new MenuItem(menu, SWT.PUSH);
          itemUpdate.setText(MENU_ITEM_UPDATE);
          itemUpdate.setEnabled(canInsertOrUpdate());
          itemUpdate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              onUpdate();
            }
          });
          MenuItem itemInsertBefore = new MenuItem(menu, SWT.PUSH);
          itemInsertBefore.setText(MENU_ITEM_INSERT_BEFORE);
          itemInsertBefore.setEnabled(canInsertOrUpdate());
          itemInsertBefore.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              onInsertBefore();
            }
          });
          MenuItem itemInsertAfter = new MenuItem(menu, SWT.PUSH);
          itemInsertAfter.setText(MENU_ITEM_INSERT_AFTER);
          itemInsertAfter.setEnabled(canInsertOrUpdate());
          itemInsertAfter.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              onInsertAfter();
            }
          });
          Rectangle rect = btnAdd.getBounds();
          Point pt = new Point(rect.x + rect.width, rect.y + rect.height);
          menu.setLocation(buttonBar.toDisplay(pt));
          menu.setVisible(true);
        }
        else {
          // A plain click follows isUpdateMode, which onChangeOperatorType,
          // onExpressionCompilation and enableButtons set together with the button text.
          if (isUpdateMode) {
            onUpdate();
          }
          else {
            onAdd();
          }
        }
      }
    });

    new ToolItem(buttonBar, SWT.SEPARATOR);

    btnMoveUp = new ToolItem(buttonBar, SWT.PUSH);
    btnMoveUp.setText(MOVE_UP_BUTTON_LABEL);
    btnMoveUp.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconMoveUp")));
    btnMoveUp.setDisabledImage(ResourceUtil.
                               getSWTImage(rsrcPkg.getString("iconMoveUpDisable")));
    btnMoveUp.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        onMoveUp();
      }
    });

    btnMoveDown = new ToolItem(buttonBar, SWT.PUSH);
    btnMoveDown.setText(MOVE_DOWN_BUTTON_LABEL);
    btnMoveDown.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconMoveDown")));
    btnMoveDown.setDisabledImage(ResourceUtil.
                               getSWTImage(rsrcPkg.getString("iconMoveDownDisable")));
    btnMoveDown.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        onMoveDown();
      }
    });

    btnRemove = new ToolItem(buttonBar, SWT.PUSH);
    btnRemove.setText(REMOVE_BUTTON_LABEL);
    btnRemove.setImage(PlatformUI.getWorkbench().getSharedImages().
                       getImage(ISharedImages.IMG_TOOL_DELETE));
    btnRemove.setDisabledImage(PlatformUI.getWorkbench().getSharedImages().
                       getImage(ISharedImages.IMG_TOOL_DELETE_DISABLED));
    btnRemove.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        onRemove();
      }
    });

    return actionsComposite;
  }

  /**
   * Points the drop adapter and context provider at the new node, then loads the clause into the
   * table model. The selection is cleared before the lead index is moved to row 0, and only when a
   * clause was given. Drag and drop is switched on last.
   */
  protected void setup(ClauseFunction function) {
    ((MapperDropAdapter)rhsExprEditor.getDropAdapter()).setTargetNode(selTargetNode);
    contextProvider.setTargetNode(selTargetNode);
    ((ClauseTableModel)clauseTable.getModel()).setClause(selTargetNode, function);
    clauseTable.getSelectionModel().clearSelection();
    if (function != null) {
      clauseTable.getSelectionModel().setLeadSelectionIndex(0);
    }
    lhsExprEditor.setDragDropEnabled(true);
    rhsExprEditor.setDragDropEnabled(true);
  }

  /**
   * Uses clauseTable, rhsExprEditor and lhsExprEditor, so createControl must have run.
   * enableButtons runs synchronously here, so this must be called on the SWT thread. The node,
   * constraint and function are nulled last, after the editors have been cleared.
   */
  protected void reset() {
    ((ClauseTableModel)clauseTable.getModel()).reset();
    ((MapperDropAdapter)rhsExprEditor.getDropAdapter()).setTargetNode(null);
    contextProvider.setTargetNode(null);
    lhsExprEditor.setText("");
    rhsExprEditor.setText("");
    enableButtons();
    lhsExprEditor.setDragDropEnabled(false);
    rhsExprEditor.setDragDropEnabled(false);
    selTargetNode = null;
    xqConstraint = null;
    xqFunction = null;
  }

  /**
   * Returns the current row selection.
   * @return The current row selection in the table.
   */
  public int getCurrentRow() {
    // This is the table model's notion of the current row, which ContextFunction uses for scoping;
    // it is separate from the JTable selection read elsewhere with getSelectedRow.
    return ((ClauseTableModel)clauseTable.getModel()).getCurrentRow();
  }

  /**
   * Returns the scoping clause index.
   * @return The scoping clause index of the context function.
   */
  public int getCurrentClause() {
    // contextFunction is the ContextFunction wrapper, which passes this call straight to the
    // wrapped function.
    return contextFunction.getScopingClauseIndex();
  }

  /**
   * Set the current table row.
   */
  public void setCurrentRow(int index) {
    ((ClauseTableModel)clauseTable.getModel()).setCurrentRow(index);
  }

  /**
   * Hints an nested function has changed.
   *
   * @param function The new nested function.
   * @param row The table row.
   */
  public void setNestedFunction(Function function, int row) {
    ((ClauseTableModel)clauseTable.getModel()).updateCurrentClauseSingle(function);
    // Same selection reset as setup: clear first, then move the lead to row 0 only when a function
    // was given.
    clauseTable.getSelectionModel().clearSelection();
    if (function != null) {
      clauseTable.getSelectionModel().setLeadSelectionIndex(0);
    }
    lhsExprEditor.setDragDropEnabled(true);
    rhsExprEditor.setDragDropEnabled(true);
  }

  /**
   * Set the builder background.
   * @param builderBackgroundColor The RGB color.
   */
  protected void setBuilderBackgroundColor(Color builderBackgroundColor) {
    // Only createControl and LHSClauseSingle.createControl read this colour, so a later change
    // does not repaint widgets that already exist.
    this.builderBackgroundColor = builderBackgroundColor;
  }

  ///////////////////////////////////////////////////////
  // Button Events

  private void clearSelection() {
    // Clearing the selection fires the table listener. The listener queues enableButtons, which
    // then empties both editors and disables the actions because no row is selected.
    clauseTable.getSelectionModel().clearSelection();
  }

  private void resetSelection() {
    ListSelectionModel listModel = clauseTable.getSelectionModel();
    int selIndex = listModel.getLeadSelectionIndex();
    listModel.clearSelection();
    listModel.setLeadSelectionIndex(selIndex);
  }

  /**
   * Called on Add button action.
   */
  private void onAdd() {
    // proceedOnError gates every edit action. Case clauses never gain entries from here. A null
    // ClauseSingle means the RHS did not parse, and the table is left unchanged.
    if (!model.proceedOnError()) return;
    if (clauseType == ClauseFunction.CLAUSE_TYPE_CASE) {
      return;
    }
    ClauseSingle clauseSingle = createNewClauseSingle();
    if (clauseSingle == null) return;
    ((ClauseTableModel)clauseTable.getModel()).addClauseSingle(clauseSingle);
    onChangeClauses();
    clearSelection();
  }

  /**
   * Called on Update button action.
   */

  private void onUpdate() {
    // From the next line on, the local model shadows the field. A row holding a ClauseSingle is
    // rebuilt from the editors. Any other row is treated as a join row, and its join condition is
    // set from the comma radio.
    if (!model.proceedOnError()) return;
    ClauseTableModel model = (ClauseTableModel)clauseTable.getModel();
    int row = clauseTable.getSelectedRow();
    if (model.getClauseSingleAtRow(row) != null) {
      ClauseSingle clauseSingle = createNewClauseSingle();
      if (clauseSingle == null) return;
      model.updateClauseSingle(clauseSingle, row);
    }
    else {
      model.updateJoinCondition(row, rbtnComma.getSelection());
    }
    onChangeClauses();
    clearSelection();
  }

  /**
   * Called on Insert Before action.
   */
  private void onInsertBefore() {
    // Inserts relative to the selected row; the false flag means before it.
    if (!model.proceedOnError()) return;
    if (clauseType == ClauseFunction.CLAUSE_TYPE_CASE) {
      return;
    }
    ClauseSingle clauseSingle = createNewClauseSingle();
    if (clauseSingle == null) return;
    ((ClauseTableModel)clauseTable.getModel()).
      insertClauseSingle(clauseSingle, clauseTable.getSelectedRow(), false);
    onChangeClauses();
    clearSelection();
  }

  /**
   * Called on Insert After action.
   */
  private void onInsertAfter() {
    // Same as onInsertBefore, except the true flag places the new entry after the selected row.
    if (!model.proceedOnError()) return;
    if (clauseType == ClauseFunction.CLAUSE_TYPE_CASE) {
      return;
    }
    ClauseSingle clauseSingle = createNewClauseSingle();
    if (clauseSingle == null) return;
    ((ClauseTableModel)clauseTable.getModel()).
      insertClauseSingle(clauseSingle, clauseTable.getSelectedRow(), true);
    onChangeClauses();
    clauseTable.getSelectionModel().clearSelection();
  }

  /**
   * Called on Move Up Selection.
   */
  private void onMoveUp() {
    // After the move, the entry's new row is looked up by identity and selected again, so repeated
    // Move Up clicks keep acting on the same entry. Focus returns to the table.
    if (!model.proceedOnError()) return;
    if (clauseType == ClauseFunction.CLAUSE_TYPE_CASE) {
      return;
    }
    ClauseTableModel model = (ClauseTableModel)clauseTable.getModel();
    int row = clauseTable.getSelectedRow();
    if (row == -1) return;
    ClauseSingle clauseSingle = model.getClauseSingleAtRow(row);
    model.moveClauseSingle(clauseSingle, false);
    onChangeClauses();
    row = model.getClauseSingleAtRow(clauseSingle);
    clauseTable.getSelectionModel().clearSelection();
    clauseTable.getSelectionModel().setLeadSelectionIndex(row);
    clauseTable.requestFocus();
  }

  /**
   * Called on Move Down Selection.
   */
  private void onMoveDown() {
    // Mirror of onMoveUp with the move direction flag set to true.
    if (!model.proceedOnError()) return;
    if (clauseType == ClauseFunction.CLAUSE_TYPE_CASE) {
      return;
    }
    ClauseTableModel model = (ClauseTableModel)clauseTable.getModel();
    int row = clauseTable.getSelectedRow();
    if (row == -1) return;
    ClauseSingle clauseSingle = model.getClauseSingleAtRow(row);
    model.moveClauseSingle(clauseSingle, true);
    onChangeClauses();
    row = model.getClauseSingleAtRow(clauseSingle);
    clauseTable.getSelectionModel().clearSelection();
    clauseTable.getSelectionModel().setLeadSelectionIndex(row);
    clauseTable.requestFocus();
  }

  /**
   * Called on Remove Selection.
   */
  private void onRemove() {
    // The user is asked to confirm only when the row holds a ClauseSingle. Cancelling returns
    // before the model changes.
    if (!model.proceedOnError()) return;
    if (clauseType == ClauseFunction.CLAUSE_TYPE_CASE) {
      return;
    }
    ClauseTableModel model = (ClauseTableModel)clauseTable.getModel();
    int row = clauseTable.getSelectedRow();
    if (row == -1) return;
    ClauseSingle clauseSingle = model.getClauseSingleAtRow(row);
    if (clauseSingle != null) {
      MapModelInfo info = new MapModelInfo(false);
      info.setWarning("msgRemoveComplexCondition", null);
      if (!info.confirmSWTMessageBox()) {
        return;
      }
    }
    model.removeClauseSingle(clauseSingle);
    onChangeClauses();
    clauseTable.getSelectionModel().clearSelection();
  }

  /**
   * Called on changing the selected operator.
   */
  private void onChangeOperatorType() {
    // Runs when either order-by combo changes; ignoreEvent suppresses it while enableButtons fills
    // the combos. Add requires both editors to be non-empty and error-free. For order clauses,
    // isDirty is always true, so the button stays in Add mode. The LHS text is never empty there
    // because getText always appends a space.
    if (ignoreEvent || selTargetNode == null) {
      return;
    }
    setNamespacePrefixOnExprPart
      (model.getExpressionFactory().parse(selTargetNode, lhsExprEditor.getText()));
    boolean enableAdd = lhsExprEditor.getText().length() > 0 &&
                        !lhsExprEditor.hasErrors() &&
                        rhsExprEditor.getText().length() > 0 &&
                        !rhsExprEditor.hasErrors();
    if (enableAdd) {
      if (lhsExprEditor.isDirty()) {
        isUpdateMode = false;
        btnAdd.setText(MENU_ITEM_ADD);
      }
      else {
        isUpdateMode = true;
        btnAdd.setText(MENU_ITEM_UPDATE);
      }
      if (clauseTable.getRowCount() > 0) {
        rbtnComma.setEnabled(true);
      }
    }
    btnAdd.setEnabled(enableAdd);
  }

  /**
   * Called on changing the clause type.
   */
  private void onChangeJoinType() {
    if (ignoreEvent) {
      return;
    }
    ClauseSingle clauseSingle = ((ClauseTableModel)clauseTable.getModel()).
      getClauseSingleAtRow(clauseTable.getSelectedRow());
    boolean isAnd = rbtnComma.getSelection();
  }

  private class ChangeJoinConditionAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private boolean _isAnd;
    private int _row;

    public ChangeJoinConditionAction(boolean isAnd, int row) {
      super(isAnd ? CHANGE_JOIN_CONDITION_TO_OR : CHANGE_JOIN_CONDITION_TO_AND);
      _isAnd = isAnd;
      _row = row;
    }

    public void actionPerformed(ActionEvent event) {
      if (!model.proceedOnError()) return;
      ((ClauseTableModel)clauseTable.getModel()).updateJoinCondition(_row, !_isAnd);
      clauseTable.getSelectionModel().clearSelection();
      clauseTable.getSelectionModel().setLeadSelectionIndex(_row);
      clauseTable.requestFocus();
      // Notify the model change on the SWT thread.
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          onChangeClauses();
        }
      });
    }
  }

  private void showAndOrMenu(MouseEvent event) {
    java.awt.Point point = event.getPoint();
    int column = clauseTable.columnAtPoint(point);
    if (column == 0) {
      int row = clauseTable.rowAtPoint(point);
      ClauseSingle clauseSingle = ((ClauseTableModel)clauseTable.getModel()).
        getClauseSingleAtRow(row);
    }
  }

  ///////////////////////////////////////////////////////
  // General Builder Functionality

  /**
   * Enable buttons action based on a set of conditions.
   */
  protected void enableButtons() {
    // ignoreEvent is held true so programmatic editor and combo updates do not re-enter the change
    // handlers. With no rows or no selection, every action is disabled, both editors are cleared
    // and the button returns to Add. A selected row without a ClauseSingle, such as a join row,
    // returns early and leaves the current state.
    ignoreEvent = true;
    ClauseTableModel model = (ClauseTableModel)clauseTable.getModel();
    int index = clauseTable.getSelectedRow();
    if (model.getRowCount() == 0 || clauseTable.getSelectedRow() == -1) {
      btnRemove.setEnabled(false);
      btnMoveUp.setEnabled(false);
      btnMoveDown.setEnabled(false);
      rbtnComma.setEnabled(false);
      btnAdd.setEnabled(false);
      lhsExprEditor.setText("");
      lhsExprEditor.setDirty(false);
      rhsExprEditor.setText("");
      rhsExprEditor.setDirty(false);
      isUpdateMode = false;
      btnAdd.setText(ADD_BUTTON_LABEL);
      ignoreEvent = false;
      return;
    }
    ClauseSingle clauseSingle = model.getClauseSingleAtRow(clauseTable.getSelectedRow());
    if (clauseSingle == null) {
      ignoreEvent = false;
      return;
    }
    ClauseFunction clause = model.getClause();
    if (clause == null || clause.getClauseType() == ClauseFunction.CLAUSE_TYPE_CASE) {
      btnMoveUp.setEnabled(false);
      btnMoveDown.setEnabled(false);
    }
    else {
      // Move buttons depend on position: with three entries and the first selected, Up is disabled
      // and Down enabled; with the middle one selected, both are enabled.
      btnMoveUp.setEnabled(!clauseSingle.equals(clause.getClauseSingleAt(0)));
      btnMoveDown.setEnabled(!clauseSingle.equals
                             (clause.getClauseSingleAt(clause.getClauseSingleCount() - 1)));
    }
    if (clauseSingle != null) {
      lhsExprEditor.setText(clauseSingle.getLHSPageValue());
      rhsExprEditor.setText(clauseSingle.getRHSPageValue());
    }
    else {
      lhsExprEditor.setText("");
      rhsExprEditor.setText("");
      rbtnComma.setSelection(true);
    }
    // Text just loaded from the model counts as clean, so only later user edits turn on Update
    // mode in onExpressionCompilation.
    lhsExprEditor.setDirty(false);
    rhsExprEditor.setDirty(false);
    rbtnComma.setEnabled(true);
    if (clause.getClauseType() != ClauseFunction.CLAUSE_TYPE_CASE) {
      btnRemove.setEnabled(true);
      btnAdd.setEnabled(true);
    }
    else {
      btnRemove.setEnabled(false);
      btnAdd.setEnabled(false);
    }
    ignoreEvent = false;
    return;
  }

  /**
   * Queues enableButtons on the workbench display, so AWT-thread callers such as the table
   * selection listener can request a refresh. Any throwable is logged instead of escaping into the
   * display loop.
   */
  private void enableButtonsOnSWTThread() {
    // Any update from table should be on swt thread.
    Workbench.getInstance().getDisplay().asyncExec(new Runnable() {
      public void run() {
        try {
          enableButtons();
        }
        catch ( Throwable throwable ) {
          MapperPlugin.logError( throwable );
        }
      }
    });
  }

  /**
   * Notifies the map model of a clause function
   * change.
   */
  protected void onChangeClauses() {
    // Edits are forwarded only while a function, not a constraint, is being edited. Only
    // typeswitch, FLWOR and clause functions are forwarded; other function types are ignored.
    ClauseTableModel tableModel = (ClauseTableModel)clauseTable.getModel();
    ClauseFunction clause = tableModel.getClause();
    if (xqConstraint != null || xqFunction == null) {
      return;
    }
    else if (xqFunction instanceof TypeswitchFunction) {
      mapModel.onChangeClauseFunction(xqFunction, clause);
    }
    else if (xqFunction instanceof FlowerFunction) {
      mapModel.onChangeClauseFunction(xqFunction, clause);
    }
    else if (xqFunction instanceof ClauseFunction) {
      mapModel.onChangeClauseFunction(xqFunction, clause);
    }
  }

  /**
   * Overridable method to set additional namespace prefixes on an expression
   * part; does nothing by default.
   */
  protected void setNamespacePrefixOnExprPart(ExpressionPart part) {
    return;
  }

  /**
   * A snippet editor's AST model changed.
   */
  private void onExpressionCompilation() {
    // Runs on the SWT thread after any snippet editor compiles. An SWTException while reading the
    // LHS text ends the call without changing the buttons.
    if (selTargetNode == null) return;
    try {
      if (lhsExprEditor.getText().length() == 0) {
        btnAdd.setEnabled(false);
        return;
      }
    }
    catch(SWTException e) {
      return;
    }
    ExpressionPart lhsPart = null;
    // A parse failure on either side leaves that part null, and a null part disables Add below.
    try {
      lhsPart = model.getExpressionFactory().
        parse(selTargetNode, lhsExprEditor.getText());
    }
    catch(Exception e) {
    }
    ExpressionPart rhsPart = null;
    try {
      rhsPart = model.getExpressionFactory().
        parse(selTargetNode, rhsExprEditor.getText());
    }
    catch(Exception e) {
    }
    // Let subclasses add namespace prefixes to the lhs and rhs.
    setNamespacePrefixOnExprPart(lhsPart);
    setNamespacePrefixOnExprPart(rhsPart);
    ClauseTableModel tableModel = (ClauseTableModel)clauseTable.getModel();
    ClauseFunction clause = tableModel.getClause();
    boolean enableAdd =
      lhsExprEditor.getText().length() > 0 &&
      !lhsExprEditor.hasErrors() &&
      rhsExprEditor.getText().length() > 0 &&
      !rhsExprEditor.hasErrors();
    // Order-by LHS text contains only sort modifiers, so it does not need to parse; other clause
    // types need a parsed LHS.
    if (clause.getClauseType() != ClauseFunction.CLAUSE_TYPE_ORDER) {
      enableAdd = enableAdd && lhsPart != null;
    }
    enableAdd = enableAdd && rhsPart != null;
    if (enableAdd) {
      // Add condition dependent upon row selection.
      if (clauseTable.getSelectedRow() != -1 &&
          (rhsExprEditor.isDirty() || lhsExprEditor.isDirty())) {
          isUpdateMode = true;
          btnAdd.setText(MENU_ITEM_UPDATE);
      }
      else {
        isUpdateMode = false;
        btnAdd.setText(ADD_BUTTON_LABEL);
        if (clause.getClauseType() == ClauseFunction.CLAUSE_TYPE_CASE) {
          enableAdd = false;
        }
      }
      if (clauseTable.getRowCount() > 0) {
        rbtnComma.setEnabled(true);
      }
    }
    btnAdd.setEnabled(enableAdd);
  }

  /**
   * Called to create a ClauseSingle object.
   */
  private ClauseSingle createNewClauseSingle() {
    // The LHS ClauseSingle is built fresh from the LHS controls. Returns null when the RHS text
    // does not parse, which makes every caller abort. The nested function is parsed from the RHS
    // value together with the expression nodes of the editor's last compiled AST, or an empty list
    // when there is no AST.
    ExpressionFactory expressionFactory = model.getExpressionFactory();
    FunctionFactory functionFactory = model.getFunctionFactory();
    ClauseSingle clauseSingle = lhsExprEditor.getClauseSingle();
    ExpressionPart rhsPart = expressionFactory.parse(selTargetNode, rhsExprEditor.getText());
    if (rhsPart == null) {
      return null;
    }
    // Let subclasses add namespace prefixes to the rhs.
    setNamespacePrefixOnExprPart(rhsPart);
    List xqExpressions = new ArrayList();
    XQAstUnit unit = (XQAstUnit)rhsExprEditor.getAstRoot();
    if (unit != null) {
      xqExpressions = unit.getChildrenByClass(XQAstExpression.class);
    }
    clauseSingle.setNestedFunction
      (functionFactory.parse(selTargetNode, rhsPart.getValue(), xqExpressions));
    clauseSingle.refresh();
    return clauseSingle;
  }

  private int getOperator(String selection) {
    if (" in ".equals(selection)) {
      return Expression.IN;
    }
    else if (" := ".equals(selection)) {
      return Expression.AS;
    }
    else if (" return ".equals(selection)) {
      return Expression.RE;
    }
    return -1;
  }

  /**
   * True only when a selected row holds a ClauseSingle and the clause is not a case clause. If any
   * rows exist, the table model must return a clause, because its type is read.
   */
  private boolean canInsertOrUpdate() {
    ClauseTableModel model = (ClauseTableModel)clauseTable.getModel();
    ClauseFunction clause = model.getClause();
    if (model.getRowCount() > 0 && clauseTable.getSelectedRow() != -1 &&
        clause.getClauseType() != ClauseFunction.CLAUSE_TYPE_CASE) {
      if (model.getClauseSingleAtRow(clauseTable.getSelectedRow()) != null) {
        return true;
      }
    }
    return false;
  }

  private String massage(String string) {
    if (!string.trim().startsWith("$")) {
      string = string.trim();
      try {
        Double.parseDouble(string);
      } catch(NumberFormatException e) {
        if (!string.startsWith("\"")) string = "\"" + string;
        if (!string.endsWith("\"")) string = string + "\"";
      }
    }
    return string;
  }

  protected int getClauseType() {
    return clauseType;
  }

  protected void setClauseType(int clauseType) {
    this.clauseType = clauseType;
  }

  /**
   * Overridable factory for the LHS composite; it is called once from createExpressionControl.
   */
  protected LHSClauseSingle createVarDeclaration(Composite expressionComposite) {
    return new LHSClauseSingle(expressionComposite, SWT.NONE);
  }

  public IContextFunction getContextFunction() {
    return contextFunction;
  }

  /**
   * The constructor stores the ContextFunction wrapper here, not the caller's object.
   */
  public void setContextFunction(IContextFunction contextFunction) {
    this.contextFunction = contextFunction;
  }

  protected class ClauseDropAdapter extends MapperDropAdapter {

    public ClauseDropAdapter(XQuerySnippetEditor editor) {
      this(editor,true);
    }

    public ClauseDropAdapter(XQuerySnippetEditor editor, boolean expr) {
      super(editor,expr);
    }

    /**
     * The drop is rejected only when the data cannot be turned into a string. A trailing "[1]" is
     * dropped, so "$x/a/b[1]" becomes "$x/a/b". With existing text and a text selection, the
     * dropped string replaces the selected range, or is inserted at the caret when the length is
     * 0. For example, "abc def" with offset 4 and length 3 becomes "abc x" when "x" is dropped.
     * Otherwise the whole text is replaced.
     */
    public boolean performDrop(Object data) {
            
     String destString = null;
     String text = null;
     SourceViewer txtViewer = editor.getSourceViewer();
     if ( txtViewer.getDocument() != null )
      text = txtViewer.getDocument().get();
     String transforDataToString = getTransferDataToString(data);
     if (transforDataToString == null) return false;
     if (transforDataToString.endsWith("[1]"))
        transforDataToString= transforDataToString.substring(0,transforDataToString.length()-3);
            
     // Deal with text and drops in general.
     if (text != null && text.length() != 0) {
       IDocument doc = txtViewer.getDocument();
       if (txtViewer.getSelection() != null &&
           txtViewer.getSelection() instanceof TextSelection) {
         int offset = ((TextSelection)txtViewer.getSelection()).getOffset();
         int length = ((TextSelection)txtViewer.getSelection()).getLength();
         destString = text.substring(0,offset);
         destString += transforDataToString;
         destString += text.substring(offset+length);
         editor.setText(destString);
       }
       else {
         destString = transforDataToString;
         editor.setText(destString);
       }
     } else {
       destString = transforDataToString;
       editor.setText(destString);
     }
     // Marking the editor dirty makes onExpressionCompilation treat the drop as an edit, so a
     // selected row switches the button to Update.
     editor.setDirty(true);
     return true;
    }
  }

  public void addExprSelectionListener(
    final IExpressionChangeListener listener) {
    if (clauseTable != null) {
      // Each non-adjusting selection change is reported with getSelectedFunction as both the old
      // and the new value. Nothing is registered on the table if createControl has not run, but
      // the listener is still added to exprListeners.
      clauseTable.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent event) {
            if (!event.getValueIsAdjusting()) {
              listener.selectionChanged
                (new ExpressionChangeEvent
                 (event.getSource(), getSelectedFunction(), getSelectedFunction()));
            }
          }
        }
      );
    }
    exprListeners.add(listener);
  }

  /**
   * Falls back in three steps: first the clause entry at the current row, then the whole clause,
   * then the scoping expression. The wrapper replaces the type and row arguments with this
   * builder's own values.
   */
  private Function getSelectedFunction() {
    Function function = null;
    if (getContextFunction() != null) {
      // Look for the selected expression single first in the current
      // clause in the flower function
      function =
        getContextFunction().getScopingClauseSingle
        (getClauseType(), getCurrentClause(), getCurrentRow());
      if (function == null) {
        // Look for the selected clause in the current flower function
        function = getContextFunction().getScopingClause
          (getClauseType(), getCurrentClause(), getCurrentRow());
        if (function == null) {
          // Return the actual scoping expression single.
          function =
            getContextFunction().getScopingExprSingle();
        }
      }
    }
    return function;
  }

  public void removeExprSelectionListener(IExpressionChangeListener listener) {
    exprListeners.remove(listener);
  }

  /**
   * Listens for AST changes in the snippet editors.
   */
  private ICompilationListener compilationListener =
    new ICompilationListener() {
        // Only COMPILED events are acted on. The work is queued to the workbench display so
        // widgets are read on the UI thread, and throwables are logged rather than thrown. This
        // single listener is shared by the RHS editor and every LHS snippet editor.
        public void compilationStateChange(ICompilationEvent event) {
          if (event.getType() == ICompilationEvent.COMPILED) {
              Workbench.getInstance().getDisplay().asyncExec(new Runnable() {
                public void run() {
                  try {
                    onExpressionCompilation();
                  }
                  catch ( Throwable throwable ) {
                    MapperPlugin.logError( throwable );
                  }
                }
              });
          }
        }
    };

  /**
   * Holds the LHS controls for one clause type. For-clauses get variable, sequence type and
   * position fields. Let and case clauses get variable and sequence type. Order-by gets sort and
   * empty-order combos plus a hidden collation field. getText renders the controls as XQuery text,
   * getClauseSingle turns them into a model object, and setText loads one back in.
   */
  protected class LHSClauseSingle extends Composite {

    private QNameSnippetEditor variableEditor;
    private SequenceTypeSnippetEditor sequenceTypeEditor;
    private QNameSnippetEditor positionEditor;
    private Combo orderSortEditor;
    private Combo orderEmptyEditor;
    private Text collationEditor;
    /**
     * Pixel size hints applied to every LHS field and combo.
     */
    private int TEXT_WIDGET_HEIGHT = 17;
    private int TEXT_WIDGET_WIDTH = 170;

    public LHSClauseSingle(Composite composite, int style) {
      super(composite, style);
    }

    public StyledText getVariableStyledText() {
      return variableEditor == null ?
        null : variableEditor.getSourceViewer().getTextWidget();
    }

    public StyledText getSequenceTypeStyledText() {
      return sequenceTypeEditor == null ?
        null : sequenceTypeEditor.getSourceViewer().getTextWidget();
    }

    public StyledText getPositionStyledText() {
      return positionEditor == null ?
        null : positionEditor.getSourceViewer().getTextWidget();
    }

    public Combo getSortOrderCombo() {
      return orderSortEditor;
    }

    public Combo getEmptyOrderCombo() {
      return orderEmptyEditor;
    }

    public Text getCollationEditorText() {
      return collationEditor;
    }

    public void setDragDropEnabled(boolean enabled) {
    }

    public void createControl() {
      // Set builder background color if user supplied.
      if (builderBackgroundColor != null) {
        setBackground(builderBackgroundColor);
      }
      // Two columns give one label and one field per row.
      GridLayout gl = new GridLayout(2, false);
      setLayout(gl);
      switch(getClauseType()) {
      case ClauseFunction.CLAUSE_TYPE_FOR:
      case ClauseFunction.CLAUSE_TYPE_LET:
      case ClauseFunction.CLAUSE_TYPE_CASE:
        createVariableControl(this);
	break;
      case ClauseFunction.CLAUSE_TYPE_ORDER:
        createModifierControl(this);
	break;
      }
    }

    // Creates the sort order controls of an order by clause.
    private void createModifierControl(Composite parent) {

      GridData sortLabelData =
        new GridData();
      Label sortLabel = new Label(parent, SWT.NONE);
      sortLabel.setText("Sort Order: ");
      sortLabel.setLayoutData(sortLabelData);

      GridData sortData =
        new GridData(GridData.BEGINNING);
      sortData.heightHint = TEXT_WIDGET_HEIGHT;
      sortData.widthHint = TEXT_WIDGET_WIDTH;
      orderSortEditor = new Combo(parent, SWT.CENTER | SWT.DROP_DOWN | SWT.READ_ONLY);
      orderSortEditor.setLayoutData(sortData);
      // Read-only combos take their items from the shared static arrays, where index 0 is an empty
      // string meaning no modifier. Each selection re-evaluates the Add button.
      orderSortEditor.setItems(sortOrders);
      orderSortEditor.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          onChangeOperatorType();
        }
      });

      GridData emptyLabelData =
        new GridData();
      Label emptyLabel = new Label(this, SWT.NONE);
      emptyLabel.setText("Empty Order: ");
      emptyLabel.setLayoutData(emptyLabelData);

      GridData emptyData =
        new GridData(GridData.BEGINNING);
      emptyData.heightHint = TEXT_WIDGET_HEIGHT;
      emptyData.widthHint = TEXT_WIDGET_WIDTH;
      orderEmptyEditor = new Combo(parent, SWT.CENTER | SWT.DROP_DOWN | SWT.READ_ONLY);
      orderEmptyEditor.setLayoutData(emptyData);
      orderEmptyEditor.setItems(emptyOrders);
      orderEmptyEditor.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          onChangeOperatorType();
        }
      });

         GridData collLabelData =
           new GridData();
         Label collLabel = new Label(this, SWT.NONE);
         collLabel.setText("Collation: ");
         collLabel.setLayoutData(collLabelData);
         // The collation label and field are created but kept hidden.
         collLabel.setVisible(false);

         GridData collData =
           new GridData(SWT.FILL, SWT.CENTER, false, false);
         collData.heightHint = TEXT_WIDGET_HEIGHT;
         collData.widthHint = TEXT_WIDGET_WIDTH;
         collationEditor = new Text(parent, SWT.BORDER | SWT.SINGLE);
         collationEditor.setText("");
         collationEditor.setLayoutData(collData);
         collationEditor.setVisible(false);
       }

       // Creates the variable binding controls.
       private void createVariableControl(Composite parent) {

         ////////////////////////// Variable
         GridData variableLabelData = new GridData();

         Label variableLabel = new Label(parent, SWT.NONE);
         variableLabel.setText(DECLARE_VARIABLE);
         variableLabel.setLayoutData(variableLabelData);
         variableLabel.setToolTipText(DECLARE_VARIABLE_TIP);

         GridData variableData = new GridData();
         variableData.heightHint = TEXT_WIDGET_HEIGHT;
         variableData.widthHint = TEXT_WIDGET_WIDTH;
         Composite testEditorComposite = new Composite(this, SWT.BORDER);
         testEditorComposite.setLayoutData(variableData);
         GridLayout editorLayout = new GridLayout(1, true);
         editorLayout.horizontalSpacing = 0;
         editorLayout.verticalSpacing = 0;
         editorLayout.marginHeight = 0;
         editorLayout.marginWidth= 0;
         testEditorComposite.setLayout(editorLayout);

         // Pass our context function
         variableEditor = new QNameSnippetEditor(getContextFunction());

         variableEditor.createPartControl(testEditorComposite);
         variableEditor.getSourceViewer().getControl().setLayoutData(variableData);
         variableEditor.setContextProvider(contextProvider);
         variableEditor.addCompilationListener(compilationListener);
         // Not editable by typing; its text comes only from setText.
         variableEditor.getSourceViewer().setEditable(false);
         variableEditor.setText("");
         variableEditor.setTooltip(DECLARE_VARIABLE_TIP);

         ////////////////////////// Sequence Type
         GridData sequenceTypeLabelData = new GridData();
         Label sequenceTypeLabel = new Label(this, SWT.NONE);
         sequenceTypeLabel.setText(DECLARE_SEQ_TYPE);
         sequenceTypeLabel.setLayoutData(sequenceTypeLabelData);
         sequenceTypeLabel.setToolTipText(DECLARE_SEQ_TYPE_TIP);

         GridData sequenceTypeData = new GridData();
         sequenceTypeData.heightHint = TEXT_WIDGET_HEIGHT;
         sequenceTypeData.widthHint = TEXT_WIDGET_WIDTH;
         Composite sequenceTypeComposite = new Composite(parent, SWT.BORDER);
         sequenceTypeComposite.setLayoutData(sequenceTypeData);
         sequenceTypeComposite.setToolTipText(DECLARE_SEQ_TYPE_TIP);
         GridLayout sequenceLayout = new GridLayout(1, true);
         sequenceLayout.horizontalSpacing = 0;
         sequenceLayout.verticalSpacing = 0;
         sequenceLayout.marginHeight = 0;
         sequenceLayout.marginWidth= 0;
         sequenceTypeComposite.setLayout(sequenceLayout);

         // Pass our context function
         sequenceTypeEditor =
           new SequenceTypeSnippetEditor(getContextFunction());
         sequenceTypeEditor.createPartControl(sequenceTypeComposite);
         sequenceTypeEditor.getSourceViewer().getControl().setLayoutData(sequenceTypeData);
         sequenceTypeEditor.setDragDropEnabled(true);
         // The drop adapter needs an XQuerySnippetEditor, so an anonymous one forwards its viewer,
         // context provider, dirty flag, AST and text to the sequence type editor. Its setText
         // removes every "[1]", so "a[1]/b[1]" becomes "a/b".
         SequenceTypeDropAdapter dropAdapter =
           new SequenceTypeDropAdapter
           (new XQuerySnippetEditor(SEQUENCE_TYPE_INFO_HOVER) {
              public SourceViewer getSourceViewer() {
                return sequenceTypeEditor.getSourceViewer();
              }
              public IXQuerySnippetContextProvider getContextProvider() {
                return sequenceTypeEditor.getContextProvider();
              }
              public void setText(String text) {
                text = text.replace("[1]","");
                sequenceTypeEditor.setText(text);
              }
              public void setDirty(boolean flag) {
                sequenceTypeEditor.setDirty(flag);
              }
              public boolean isDragDropEnabled() {
                return sequenceTypeEditor.isDragDropEnabled();
              }
              public boolean hasSyntaxErrors() {
                return sequenceTypeEditor.hasSyntaxErrors();

              }
              public XQAstNode getAstRoot() {
                return sequenceTypeEditor.getAstRoot();
              }
            });
         sequenceTypeEditor.setDropAdapter(dropAdapter);
         sequenceTypeEditor.setContextProvider(contextProvider);
         sequenceTypeEditor.addCompilationListener(compilationListener);
         sequenceTypeEditor.getSourceViewer().setEditable(true);
         sequenceTypeEditor.setText("");
         sequenceTypeEditor.setTooltip(DECLARE_SEQ_TYPE_TIP);

         ////////////////////////// Position
         if (getClauseType() == ClauseFunction.CLAUSE_TYPE_FOR) {

           GridData positionLabelData = new GridData();
           Label positionLabel = new Label(this, SWT.NONE);
           positionLabel.setText(DECLARE_POSITION);
           positionLabel.setToolTipText(DECLARE_POSITION_TIP);
           positionLabel.setLayoutData(positionLabelData);

           GridData positionData = new GridData();
           positionData.heightHint = TEXT_WIDGET_HEIGHT;
           positionData.widthHint = TEXT_WIDGET_WIDTH;
           Composite positionComposite = new Composite(parent, SWT.BORDER);
           positionComposite.setLayoutData(positionData);
           positionComposite.setToolTipText(DECLARE_POSITION_TIP);
           GridLayout positionLayout = new GridLayout(1, true);
           positionLayout.horizontalSpacing = 0;
           positionLayout.verticalSpacing = 0;
           positionLayout.marginHeight = 0;
           positionLayout.marginWidth = 0;
           positionComposite.setLayout(positionLayout);

           // Pass our context function
           positionEditor = new QNameSnippetEditor(getContextFunction());
           positionEditor.createPartControl(positionComposite);
           positionEditor.getSourceViewer().getControl().setLayoutData(positionData);
           positionEditor.setContextProvider(contextProvider);
           positionEditor.addCompilationListener(compilationListener);
           positionEditor.getSourceViewer().setEditable(false);
           positionEditor.setText("");
           positionEditor.setTooltip(DECLARE_POSITION_TIP);
         }
       }

    /**
     * For variable-style clauses, any field editor with errors counts. For order-by, this is true
     * only until the modifier controls have been created. Any other clause type always reports
     * errors, which keeps Add disabled.
     */
    protected boolean hasErrors() {
      switch(getClauseType()) {
      case ClauseFunction.CLAUSE_TYPE_FOR:
      case ClauseFunction.CLAUSE_TYPE_LET:
      case ClauseFunction.CLAUSE_TYPE_CASE:
        return
          variableEditor != null && variableEditor.hasErrors() ||
          sequenceTypeEditor != null && sequenceTypeEditor.hasErrors() ||
          positionEditor != null && positionEditor.hasErrors();
      case ClauseFunction.CLAUSE_TYPE_ORDER:
        return collationEditor == null;
      }
      return true;
    }

    /**
     * Order-by always reports dirty. The variable-style clauses report dirty when any field editor
     * is, and other types never do.
     */
    protected boolean isDirty() {
      switch(getClauseType()) {
      case ClauseFunction.CLAUSE_TYPE_FOR:
      case ClauseFunction.CLAUSE_TYPE_LET:
      case ClauseFunction.CLAUSE_TYPE_CASE:
        return
          variableEditor != null && variableEditor.isDirty() ||
          sequenceTypeEditor != null && sequenceTypeEditor.isDirty() ||
          positionEditor != null && positionEditor.isDirty();
      case ClauseFunction.CLAUSE_TYPE_ORDER:
        return true;
      }
      return false;
    }

    /**
     * Only the snippet editors carry a dirty flag; the order-by combos have none to reset.
     */
    protected void setDirty(boolean flag) {
      if (variableEditor != null)
        variableEditor.setDirty(flag);
      if (sequenceTypeEditor != null)
        sequenceTypeEditor.setDirty(flag);
      if (positionEditor != null)
        positionEditor.setDirty(flag);
    }

    /**
     * The string goes through the ClauseSingle constructor for the current node and clause type,
     * and the result is loaded into the fields.
     */
    public void setText(String string) {
      setText(new ClauseSingle
              (selTargetNode, clauseType, string));
    }

    /**
     * A null entry is ignored. For variable-style clauses each field is set or cleared. For
     * order-by, a combo is selected only when the matching flag is set.
     */
    public void setText(ClauseSingle clauseSingle) {
      if (clauseSingle == null) return;
      if (getClauseType() != ClauseFunction.CLAUSE_TYPE_ORDER) {
        if (clauseSingle.getLeadingVar() != null) {
          variableEditor.setText(clauseSingle.getLeadingVar().getName());
        }
        else {
          variableEditor.setText("");
        }
        if (clauseSingle.getSequenceType() != null) {
          sequenceTypeEditor.setText(clauseSingle.getSequenceType().toString());
        }
        else {
          sequenceTypeEditor.setText("");
        }
        if (positionEditor != null) {
          if (clauseSingle.getPositionVar() != null) {
            positionEditor.setText(clauseSingle.getPositionVar().getName());
          }
          else {
            positionEditor.setText("");
          }
        }
      }
      else {
        if (clauseSingle.isAscending()) {
          orderSortEditor.select(getIndexOf(sortOrders, " ascending "));
        }
        if (clauseSingle.isDescending()) {
          orderSortEditor.select(getIndexOf(sortOrders, " descending "));
        }
        if (clauseSingle.isEmptyGreatest()) {
          orderEmptyEditor.select(getIndexOf(emptyOrders, " empty greatest "));
        }
        if (clauseSingle.isEmptyLeast()) {
          orderEmptyEditor.select(getIndexOf(emptyOrders, " empty least "));
        }
      }
    }

    /**
     * Matches exactly, including the padding spaces in the arrays; returns -1 when nothing
     * matches.
     */
    private int getIndexOf(String[] strings, String text) {
      for (int i = 0; i < strings.length; i++) {
        if (strings[i].equals(text)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Returns null when the mapper's data model has no compiled AST.
     */
    protected List getXQueryExpressions(MapperEditor mapperEditor) {
      XQAstUnit unit = mapperEditor.getDataModel().getAstRoot();
      if (unit != null) {
        return unit.getChildrenByClass(XQAstExpression.class);
      }
      return null;
    }

    /**
     * For variable clauses, x, xs:string and i render as "$x as xs:string at $i". For order-by, "
     * descending " and " empty least " render as " descending  empty least  ", because a final
     * space is always appended.
     */
    public String getText() {
      StringBuffer buffer = new StringBuffer();
      if (getClauseType() != ClauseFunction.CLAUSE_TYPE_ORDER) {
        if (!isEmpty(variableEditor)) {
          buffer.append("$" + variableEditor.getText());
        }
        if (!isEmpty(sequenceTypeEditor)) {
          buffer.append(" as " + sequenceTypeEditor.getText());
        }
        if (!isEmpty(positionEditor)) {
          buffer.append(" at $" + positionEditor.getText());
        }
      }
      else {
        String sort = orderSortEditor.getText();
        if (!"".equals(sort)) {
          buffer.append(sort);
        }
        String empty = orderEmptyEditor.getText();
        if (!"".equals(empty)) {
          buffer.append(empty);
        }
        buffer.append(" ");
      }
      return buffer.toString();
    }

    /**
     * A new object is built on each call. Variable names are stored without the "$" that getText
     * adds. Ascending and descending are exclusive, and a blank combo sets neither flag.
     */
    public ClauseSingle getClauseSingle() {
      ClauseSingle clauseSingle =
        new ClauseSingle(selTargetNode, getClauseType());
      if (getClauseType() != ClauseFunction.CLAUSE_TYPE_ORDER) {
        if (!isEmpty(variableEditor)) {
          clauseSingle.setLeadingVar(variableEditor.getText());
        }
        if (!isEmpty(sequenceTypeEditor)) {
          clauseSingle.setSequenceType(sequenceTypeEditor.getText());
        }
        if (!isEmpty(positionEditor)) {
          clauseSingle.setPositionVar(positionEditor.getText());
        }
      }
      else {
        String sort = orderSortEditor.getText();
        if (" ascending ".equals(sort)) {
          clauseSingle.setAscending(true);
        }
        else
        if (" descending ".equals(sort)) {
          clauseSingle.setDescending(true);
        }
        String empty = orderEmptyEditor.getText();
        if (" empty greatest ".equals(empty)) {
          clauseSingle.setEmptyGreatest(true);
        }
        else
        if (" empty least ".equals(empty)) {
          clauseSingle.setEmptyLeast(true);
        }
      }
      return clauseSingle;
    }

    /**
     * A missing editor, null text or whitespace-only text all count as empty, so absent fields add
     * nothing.
     */
    private boolean isEmpty(EmbeddableSourceEditor editor) {
      if (editor == null ||
          editor.getText() == null ||
          editor.getText().trim().length() == 0) {
        return true;
      }
      return false;
    }
  }

  /**
   * Ignores the type and row arguments its callers pass and substitutes the builder's clause type
   * and current table row; the clause index passes through. getScopingFunction returns
   * getSelectedFunction, which calls back into this wrapper.
   */
  private class ContextFunction implements IContextFunction {

    IContextFunction delegate;

    public ContextFunction(IContextFunction delegate) {
      this.delegate = delegate;
    }

    public ClauseFunction getScopingClause(int type, int clause,
                                           int row) {
      return delegate.getScopingClause
        (getClauseType(), clause, getCurrentRow());
    }

    public ClauseSingle getScopingClauseSingle(int type,
                                               int clause, int row) {
      return delegate.getScopingClauseSingle
        (getClauseType(), clause, getCurrentRow());
    }

    public Function getScopingExprSingle() {
      return delegate.getScopingExprSingle();
    }

    /**
     * Unlike the other lookups, this goes through the builder's three-step selection fallback
     * instead of the wrapped object.
     */
    public Function getScopingFunction() {
      return getSelectedFunction();
    }

    public ClauseFunction getSelectedClause(int clauseType, int clause) {
      return delegate.getSelectedClause(clauseType, clause);
    }

    public int getScopingClauseIndex() {
      return delegate.getScopingClauseIndex();
    }
  }
}
