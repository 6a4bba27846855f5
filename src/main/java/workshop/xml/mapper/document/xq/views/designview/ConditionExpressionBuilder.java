/*
 * Builds an SWT panel for editing a list of XQuery conditions, each a left expression, an operator
 * and a right expression, joined by And or Or. The conditions belong either to a mapper node's
 * constraint or to the if-clause or where-clause of a function. Two XQuerySnippetEditor instances
 * and an operator combo compose one condition, and a toolbar adds, updates, inserts, moves or
 * removes rows in a ConditionsTable whose model holds the expression tree. Every edit follows the
 * same path: change the table model, push its root expression to the MapModel through
 * onChangeExpressions, then select a row so that enableButtons reloads the editors and button
 * states from it. createControl must run before setModel, setConstraint or setFunction, because
 * those methods use the editors and table it creates.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.ui.editor.XQuerySnippetEditor;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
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
import workshop.xml.mapper.common.model.api.IContextFunction;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.expression.ConditionExpression;
import workshop.xml.mapper.common.model.function.ExprSingleFunction;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.document.xq.views.designview.ConditionsTable.ConditionTableModel;

/**
 * 
 * Builder for XQuery predicate expressions for conditional logic
 */
public class ConditionExpressionBuilder {

  /**
   * Returns the text widget of the left editor, or null while createControl has not yet built that
   * editor.
   */
  public StyledText getLHSExprText() {
    return lhsExprEditor == null? null : lhsExprEditor.getSourceViewer().getTextWidget();
  }
  
  /**
   * Returns the text widget of the right editor, or null while createControl has not yet built
   * that editor.
   */
  public StyledText getRHSExprText() {
    return rhsExprEditor == null? null : rhsExprEditor.getSourceViewer().getTextWidget();
  }
  
  /**
   * Returns the operator combo, which stays null until createExpressionControl creates it.
   */
  public Combo getOperatorCombo() {
    return comboOperators == null? null : comboOperators;
  }
  
  /**
   * Exposes the conditions viewer; it is null until createControl has run.
   */
  public TableViewer getConditionsTable() {
    return conditionsViewer;
  }
  
  /**
   * The table's ConditionTableModel owns the expression tree being edited. Row indexes used by the
   * handlers are SWT table indexes of this viewer.
   */
  protected ConditionsTable conditionsViewer;
  protected XQuerySnippetEditor lhsExprEditor;
  protected XQuerySnippetEditor rhsExprEditor;
  /**
   * Set true for the whole of enableButtons, so that onChangeOperatorType and onChangeJoinType
   * ignore selection events fired while widgets are filled from code rather than by the user.
   */
  private boolean ignoreEvent;
  /**
   * Decides whether a plain click on the Add tool item calls onUpdate (true) or onAdd (false). The
   * compilation, operator and join handlers set it, and enableButtons clears it when no row is
   * selected.
   */
  private boolean isUpdateMode;
  /**
   * onChangeExpressions writes to the constraint when it is set, else to xqFunction. setFunction
   * clears the constraint, and reset clears both, so after reset edits reach neither.
   */
  private Constraint xqConstraint;
  private Function xqFunction;
  protected DataModel model;
  protected MapModel mapModel;
  /**
   * The node the conditions belong to. It is handed to parsing and to the drop adapters, and while
   * it is null the compilation and operator handlers return without acting.
   */
  protected MapperNodePeer selTargetNode; 
  /**
   * One provider is shared by both editors and follows the target node set in setup and reset.
   */
  protected AbstractXQuerySnippetContextProvider contextProvider;
  
  /**
   * Package-visible widgets, assigned in createExpressionControl and createActionsControl and used
   * by enableButtons, which therefore needs all of them to exist.
   */
  Combo comboOperators;
  ToolItem btnAdd;
  ToolItem btnMoveUp;
  ToolItem btnMoveDown;
  ToolItem btnRemove;
  Button rbtnAnd;
  Button rbtnOr;
  
  /**
   * Registered on both editors. Only COMPILED events act, and the work is posted with asyncExec to
   * the workbench display so widgets are changed on its UI thread. Any throwable from
   * onExpressionCompilation is logged instead of escaping the runnable.
   */
  private ICompilationListener compilationListener = new ICompilationListener(){
    public void compilationStateChange(ICompilationEvent event) {
      if (event.getType() == ICompilationEvent.COMPILED) {
        Workbench.getInstance().getDisplay().asyncExec(new Runnable() {
          public void run() {
            try {
              onExpressionCompilation();
            } catch (Throwable t) {
              MapperPlugin.logError(t);
            }
          }
        });
      }
    }    
  };
  
  /**
   * Supplies the scoping functions whose variables createNewExpression passes to the parser; it
   * may be null, as with the no-argument constructor.
   */
  protected IContextFunction contextFunction;
  
  /**
   * The bundle and every label below are looked up once, when the class is initialized, so each
   * key must exist in the bundle for the class to load.
   */
  static ResourceBundle rsrcPkg =
      ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.conditionbuilder");
  private static String LHS_EXPRESSION = 
    rsrcPkg.getString("lblLhsExpression");
  private static String RHS_EXPRESSION = 
    rsrcPkg.getString("lblRhsExpression");
  private static String OPERATOR = 
    rsrcPkg.getString("columnNameOperator");
  private static String JOIN_OPERATOR = 
    rsrcPkg.getString("lblJoinCondition");
  private static String JOIN_TYPE_AND = 
    rsrcPkg.getString("btnAnd");
  private static String JOIN_TYPE_OR = 
    rsrcPkg.getString("btnOr");
  private static String ADD_BUTTON_LABEL = 
    rsrcPkg.getString("btnAdd");
  private static String REMOVE_BUTTON_LABEL = 
    rsrcPkg.getString("btnRemove");
  private static String MOVE_UP_BUTTON_LABEL = 
    rsrcPkg.getString("tooltipMoveUp");
  private static String MOVE_DOWN_BUTTON_LABEL = 
    rsrcPkg.getString("tooltipMoveDown");
  private static String MENU_ITEM_ADD = 
    rsrcPkg.getString("miAdd");
  private static String MENU_ITEM_UPDATE = 
    rsrcPkg.getString("miUpdate");
  private static String MENU_ITEM_INSERT_BEFORE = 
    rsrcPkg.getString("miInsertBefore");
  private static String MENU_ITEM_INSERT_AFTER = 
    rsrcPkg.getString("miInsertAfter");
  private static String CHANGE_JOIN_CONDITION_TO_AND = 
    rsrcPkg.getString("miChangeToAnd");
  private static String CHANGE_JOIN_CONDITION_TO_OR = 
    rsrcPkg.getString("miChangeToOr");
  
  private static String WHERE_LHS_EXPR_HOVER_INFO = 
    rsrcPkg.getString("hiWhereLhsExpr");
  private static String WHERE_RHS_EXPR_HOVER_INFO = 
    rsrcPkg.getString("hiWhereRhsExpr");

  /**
   * Caption colours: the active one is shown while the matching editor has keyboard focus, the
   * inactive one otherwise.
   */
  private static RGB CAPTION_ACTIVE_RGB = new RGB(165, 186, 214);
  private static RGB CAPTION_INACTIVE_RGB = new RGB(239, 239, 239);
  /**
   * Optional panel background. The create methods read it, so it only takes effect when set before
   * createControl.
   */
  private Color builderBackgroundColor = null;

  /**
   * Delegates with a null context function; the snippet context provider is then built with null
   * as well.
   */
  public ConditionExpressionBuilder() {
    this(null);
  }

  /**
   * The context function is stored before the provider is built, so both start from the same
   * value. Later calls to setContextFunction do not replace this provider.
   */
  public ConditionExpressionBuilder(IContextFunction contextFunction) {
    super();
    setContextFunction(contextFunction);
    this.contextProvider = new MapperXQSnippetContextProvider(contextFunction);
  }

  /**
   * reset runs first, which touches the table and editors, so createControl must already have run.
   * The model, or null for a null model, is then handed to both drop adapters, the context
   * provider, and the table model as its expression factory.
   */
  public void setModel(final DataModel model) {
    reset();
    this.model = model;
    this.mapModel = model == null? null : model.getMapModel();
    ExpressionFactory expressionFactory = model == null? null : model.getExpressionFactory();
    MapperDropAdapter adapter;
    adapter= (MapperDropAdapter) this.lhsExprEditor.getDropAdapter();
    adapter.setModel(model);
    adapter = (MapperDropAdapter) this.rhsExprEditor.getDropAdapter();
    adapter.setModel(model);
    contextProvider.setModel(model);
    conditionsViewer.getModel().setExpressionFactory(expressionFactory);
  }

  /**
   * Loads the node's constraint expression into the table, or clears everything for a null node.
   * The assert that a constraint exists is only checked when assertions are enabled; otherwise a
   * node without one fails on getExpression.
   */
  public void setConstraint(MapperNodePeer selTargetNode) {
    this.selTargetNode = selTargetNode;
    if (selTargetNode != null) {
      assert(this.selTargetNode.getConstraint() != null);
      xqConstraint = this.selTargetNode.getConstraint();
      setup(xqConstraint.getExpression());
    }
    else {
      reset();
    }
    enableButtons();
  }

  /**
   * For an if-then-else function the if-expression is loaded, and for a FLWOR function the
   * where-expression. Either is loaded only when it is complex or a condition expression. For
   * example, an if-expression that is neither gives setup(null): an empty table with drag and drop
   * enabled. For any other function type the function is stored but the table is left as it was.
   */
  public void setFunction(MapperNodePeer selTargetNode, Function xqFunction) {
    this.selTargetNode = selTargetNode;
    if ((selTargetNode == null) || (xqFunction == null)) {
      reset();
    }
    else {
      // The type check is an assert, so without assertions enabled other function kinds pass
      // through to the branches below.
      assert(xqFunction instanceof ExprSingleFunction) : "This type does not support this operation";
      this.xqFunction = xqFunction;
      xqConstraint = null;
      if (xqFunction instanceof IfThenElseFunction) {
        Expression expr = ((IfThenElseFunction)this.xqFunction).getIfExpression();
        if ((expr != null) && ((expr.getType() == Expression.COMPLEX) || expr.isConditionExpression()))
          setup(((IfThenElseFunction)this.xqFunction).getIfExpression());
        else
          setup(null);
      }
      else if (xqFunction instanceof FlowerFunction) {
        Expression expr = ((FlowerFunction)this.xqFunction).getWhereExpression();
        if ((expr != null) && ((expr.getType() == Expression.COMPLEX) || expr.isConditionExpression()))
          setup(((FlowerFunction)this.xqFunction).getWhereExpression());
        else
          setup(null);
      }
      else if (xqFunction instanceof TypeswitchFunction) {
        // nothing is set up for a typeswitch
      }
    }
    enableButtons();
  }


  /**
   * Builds a two-column grid. GridLayout fills cells in creation order, so the editors take column
   * one of the first row, the actions column takes column two and spans both rows, and the
   * conditions list takes column one of the second row. enableButtons runs last because it needs
   * every widget to exist.
   */
  public void createControl(final Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    if (builderBackgroundColor != null)
      container.setBackground(builderBackgroundColor);
    final GridLayout containerLayout = new GridLayout();
    containerLayout.numColumns= 2;
    containerLayout.marginHeight= 0;
    containerLayout.marginWidth= 0;
    containerLayout.verticalSpacing= 0;
    containerLayout.horizontalSpacing= 0;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH));
    createExpressionControl(container);
    Composite operationsColumn = createActionsControl(container);
    GridData layoutData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    // A span of two rows keeps the action column beside both the editors and the conditions table.
    layoutData.verticalSpan = 2;
    layoutData.verticalAlignment = GridData.FILL;
    operationsColumn.setLayoutData(layoutData);
    createConditionsListControl(container);
    enableButtons();
  }
  
  /**
   * Overridable factory for the left and right caption labels, so subclasses can change their
   * style.
   */
  protected Label createExpressionTitleLabel(Composite container) {
    return new Label(container, SWT.CENTER | SWT.BORDER);
  }

  /**
   * Overridable factory for the operator caption label.
   */
  protected Label createOperationTitleLabel(Composite container) {
    return new Label(container, SWT.CENTER | SWT.BORDER);
  }

  /**
   * Creates the variable button hidden. A subclass may override this to return a visible one; the
   * image, tooltip and layout below are applied either way.
   */
  protected Button createLHSVarButton(Composite container) {
    Button btn = new Button(container, SWT.PUSH);
    btn.setVisible(false);
    return btn;
  }
  
  protected Button createRHSVarButton(Composite container) {
    Button btn = new Button(container, SWT.PUSH);
    btn.setVisible(false);
    return btn;
  }
  
  
  protected Button rightVarButton;
  protected Button leftVarButton;
  
  /**
   * Five columns give two rows. Row one holds the left caption, left variable button, operator
   * caption, right caption and right variable button. Row two holds the left editor container
   * spanning two cells, the operator combo, and the right editor container spanning two cells.
   */
  private Composite createExpressionControl(Composite mainContainer) {
    Composite container = new Composite(mainContainer, SWT.NONE);
    if (builderBackgroundColor != null)
      container.setBackground(builderBackgroundColor);
    final GridLayout containerLayout = new GridLayout();
    containerLayout.numColumns= 5;
    containerLayout.marginHeight= 4;
    containerLayout.marginWidth= 4;
    containerLayout.verticalSpacing= 2;
    containerLayout.horizontalSpacing= 4;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));
    
    final Label lblLHSExpr = createExpressionTitleLabel(container);
    lblLHSExpr.setText(LHS_EXPRESSION);
    lblLHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
    layoutData.heightHint = 18;
    lblLHSExpr.setLayoutData(layoutData);

    leftVarButton = createLHSVarButton(container);
    leftVarButton.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconDropDownPressed")));
    leftVarButton.setToolTipText(rsrcPkg.getString("clicktoselectVariable"));
    GridData layoutData5 = new GridData(SWT.END, SWT.CENTER, false, false);
    layoutData5.heightHint = 16;
    layoutData5.widthHint = 15;
    leftVarButton.setLayoutData(layoutData5);
    
    final Label lblOperator = createOperationTitleLabel(container);
    lblOperator.setText(OPERATOR);
    lblOperator.setBackground(new Color(lblOperator.getDisplay(), CAPTION_INACTIVE_RGB));
    GridData layoutData1 = new GridData();
    layoutData1.heightHint = 18;
    layoutData1.horizontalAlignment = GridData.FILL;
    lblOperator.setLayoutData(layoutData1);

    final Label lblRHSExpr = createExpressionTitleLabel(container);
    lblRHSExpr.setText(RHS_EXPRESSION);
    lblRHSExpr.setBackground(new Color(lblRHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
    GridData layoutData2 = new GridData(GridData.FILL_HORIZONTAL);
    layoutData2.heightHint = 18;
    lblRHSExpr.setLayoutData(layoutData2);

    rightVarButton = createRHSVarButton(container);
    rightVarButton.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconDropDownPressed")));
    rightVarButton.setToolTipText(rsrcPkg.getString("clicktoselectVariable"));
    GridData layoutData6 = new GridData(SWT.END, SWT.CENTER, false, false);
    layoutData6.heightHint = 16;
    layoutData6.widthHint = 15;
    rightVarButton.setLayoutData(layoutData6);

    final Composite lhsExprTextContainer = new Composite(container, SWT.BORDER);
    final GridLayout controlContainerLayout = new GridLayout();
    controlContainerLayout.marginHeight= 0;
    controlContainerLayout.marginWidth= 0;
    controlContainerLayout.verticalSpacing= 0;
    controlContainerLayout.horizontalSpacing= 0;
    lhsExprTextContainer.setLayout(controlContainerLayout);
    GridData lhsExprTextContainerLayoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
    lhsExprTextContainerLayoutData.horizontalSpan = 2;
    lhsExprTextContainer.setLayoutData(lhsExprTextContainerLayoutData);
    // Keeps the table columns aligned with the editors above them. Columns 0 and 2 take the left
    // container's width and column 1 takes the combo width plus 8; for example, a 200-pixel
    // container and a 60-pixel combo give widths 200, 68 and 200. The null check covers resizes
    // that happen before createConditionsListControl builds the table.
    lhsExprTextContainer.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent event) {
        Point containerSize = lhsExprTextContainer.getSize();
        if (conditionsViewer != null) {
          int opWidth = comboOperators.getSize().x + 8;
          conditionsViewer.getTable().getColumn(0).setWidth(containerSize.x);
          conditionsViewer.getTable().getColumn(1).setWidth(opWidth);
          conditionsViewer.getTable().getColumn(2).setWidth(containerSize.x);
        }
      }
    });

    // Each editor gets a drop adapter that setModel and setup configure later, the shared context
    // provider, and the compilation listener that drives Add/Update enabling.
    lhsExprEditor = 
        new XQuerySnippetEditor(getContextFunction(), WHERE_LHS_EXPR_HOVER_INFO);
    lhsExprEditor.createPartControl(lhsExprTextContainer, false);
    GridData layoutDataE = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
    lhsExprEditor.getSourceViewer().getControl().setLayoutData(layoutDataE);
    lhsExprEditor.setDropAdapter(new MapperDropAdapter(lhsExprEditor));
    lhsExprEditor.setContextProvider(contextProvider);
    lhsExprEditor.addCompilationListener(compilationListener);
    lhsExprEditor.setText("");
    // Highlights the left caption while its editor has focus.
    lhsExprEditor.getSourceViewer().getControl().addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        lblLHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_ACTIVE_RGB));
      }
      public void focusLost(FocusEvent e) {
        lblLHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
      }
    });

    // The combo is read-only, and its selection index is used directly as the operator code, both
    // when building an expression and when showing one. The order of Expression.OP_STRING must
    // therefore match the operator constants.
    comboOperators = new Combo(container, SWT.CENTER | SWT.READ_ONLY | SWT.DROP_DOWN);
    GridData layoutData3 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    comboOperators.setLayoutData(layoutData3);
    comboOperators.setItems(Expression.OP_STRING);
    comboOperators.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        onChangeOperatorType();
      }
    });
    
    final Composite rhsExprTextContainer = new Composite(container, SWT.BORDER);
    final GridLayout controlContainerLayout2 = new GridLayout();
    controlContainerLayout2.marginHeight= 0;
    controlContainerLayout2.marginWidth= 0;
    controlContainerLayout2.verticalSpacing= 0;
    controlContainerLayout2.horizontalSpacing= 0;
    rhsExprTextContainer.setLayout(controlContainerLayout2);
    GridData rhsExprTextContainerLayoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
    rhsExprTextContainerLayoutData.horizontalSpan = 2;
    rhsExprTextContainer.setLayoutData(rhsExprTextContainerLayoutData);

    rhsExprEditor = 
        new XQuerySnippetEditor(getContextFunction(), WHERE_RHS_EXPR_HOVER_INFO);
    rhsExprEditor.createPartControl(rhsExprTextContainer, false);
    GridData layoutDataE2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
    rhsExprEditor.getSourceViewer().getControl().setLayoutData(layoutDataE2);
    rhsExprEditor.setDropAdapter(new MapperDropAdapter(rhsExprEditor));
    rhsExprEditor.setContextProvider(contextProvider);
    rhsExprEditor.addCompilationListener(compilationListener);
    rhsExprEditor.setText("");
    // Highlights the right caption while the right editor has focus.
    rhsExprEditor.getSourceViewer().getControl().addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        lblRHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_ACTIVE_RGB));
      }
      public void focusLost(FocusEvent e) {
        lblRHSExpr.setBackground(new Color(lblLHSExpr.getDisplay(), CAPTION_INACTIVE_RGB));
      }
    });

    return container;
  }

  /**
   * The table fills the lower-left cell. Both the JFace selection event and the raw SWT selection
   * event refresh the buttons and editors through enableButtons. A right-button press opens the
   * And/Or menu for the row under the pointer.
   */
  private Composite createConditionsListControl(Composite mainContainer) {
    Composite container = new Composite(mainContainer, SWT.NONE);
    if (builderBackgroundColor != null)
      container.setBackground(builderBackgroundColor);
    final GridLayout containerLayout = new GridLayout();
    containerLayout.marginHeight= 2;
    containerLayout.marginWidth= 4;
    containerLayout.verticalSpacing= 4;
    containerLayout.horizontalSpacing= 4;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH));
    conditionsViewer = createConditionsTable(container, SWT.BORDER);
    final Composite control = conditionsViewer.getTable();
    if (builderBackgroundColor != null)
      control.setBackground(builderBackgroundColor);
    final GridLayout controlContainerLayout = new GridLayout();
    control.setLayout(controlContainerLayout);
    controlContainerLayout.numColumns= 1;
    control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    conditionsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        enableButtons();
      }
      
    });
    conditionsViewer.getTable().addSelectionListener(new SelectionListener(){

      public void widgetDefaultSelected(SelectionEvent e) {
        enableButtons();
      }

      public void widgetSelected(SelectionEvent e) {
        enableButtons();
      }
      
    });
    
    conditionsViewer.getTable().addMouseListener(new MouseListener() {
      public void mouseDoubleClick(MouseEvent e) {
      }
      
      public void mouseDown(MouseEvent e) {
        // In SWT mouse events, button 3 is the right mouse button.
        if (e.button == 3) {
          showAndOrMenu(e);
        }
      }
      
      public void mouseUp(MouseEvent e) {
      }
      
    });

    return container;
  }
  
  /**
   * Overridable factory so subclasses can supply their own table; the two boolean flags are passed
   * to ConditionsTable as given.
   */
  protected ConditionsTable createConditionsTable(Composite container, int style) {
    return new ConditionsTable(container, style, false, true);
  }

  /**
   * Builds one vertical column: a join label with And/Or radio buttons, then a vertical toolbar
   * holding Add, a separator, Move Up, Move Down and Remove.
   */
  private Composite createActionsControl(Composite mainContainer) {
    Composite container = new Composite(mainContainer, SWT.NONE);
    if (builderBackgroundColor != null)
      container.setBackground(builderBackgroundColor);
    final GridLayout containerLayout = new GridLayout();
    containerLayout.numColumns= 1;
    containerLayout.marginHeight= 4;
    containerLayout.marginWidth= 4;
    containerLayout.verticalSpacing= 12;
    containerLayout.horizontalSpacing= 0;
    container.setLayout(containerLayout);
    
    {
      Composite joinContainer = new Composite(container, SWT.NONE);
      if (builderBackgroundColor != null)
        joinContainer.setBackground(builderBackgroundColor);
      final GridLayout joinContainerLayout = new GridLayout();
      joinContainerLayout.numColumns= 1;
      joinContainerLayout.marginHeight= 4;
      joinContainerLayout.marginWidth= 0;
      joinContainerLayout.verticalSpacing= 2;
      joinContainerLayout.horizontalSpacing= 4;
      joinContainer.setLayout(joinContainerLayout);
      
      Label lblJoinCondition = new Label(joinContainer, SWT.LEFT);
      if (builderBackgroundColor != null)
        lblJoinCondition.setBackground(builderBackgroundColor);
      lblJoinCondition.setText(JOIN_OPERATOR);
      
      rbtnAnd = new Button(joinContainer, SWT.RADIO);
      if (builderBackgroundColor != null)
        rbtnAnd.setBackground(builderBackgroundColor);
      rbtnAnd.setText(JOIN_TYPE_AND);
      // And starts selected. The And radio's state is the join flag passed to add, insert and
      // update.
      rbtnAnd.setSelection(true);
      rbtnAnd.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          onChangeJoinType();
        }
      });
      
      rbtnOr = new Button(joinContainer, SWT.RADIO);
      if (builderBackgroundColor != null)
        rbtnOr.setBackground(builderBackgroundColor);
      rbtnOr.setText(JOIN_TYPE_OR);
      rbtnOr.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          onChangeJoinType();
        }
      });
    }
    
    final ToolBar buttonBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT | SWT.VERTICAL);
    if (builderBackgroundColor != null)
      buttonBar.setBackground(builderBackgroundColor);
    
    btnAdd = new ToolItem(buttonBar, SWT.DROP_DOWN);
    btnAdd.setText(ADD_BUTTON_LABEL);
    btnAdd.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_NEW_WIZARD));
    btnAdd.setDisabledImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_NEW_WIZARD_DISABLED));
    // The arrow part of this drop-down item opens a menu of four actions, each enabled only when
    // canInsertOrUpdate is true. A click on the main part runs onUpdate or onAdd depending on
    // isUpdateMode.
    btnAdd.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
          // A new menu is built on every arrow click, so its enabled states reflect the current
          // selection.
          Menu menu = new Menu(buttonBar);
          
          MenuItem miAdd = new MenuItem(menu, SWT.PUSH);
          miAdd.setText(MENU_ITEM_ADD);
          miAdd.setEnabled(canInsertOrUpdate());
          miAdd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              onAdd();
            }
          });
          
          MenuItem miUpdate = new MenuItem(menu, SWT.PUSH);
          miUpdate.setText(MENU_ITEM_UPDATE);
          miUpdate.setEnabled(canInsertOrUpdate());
          miUpdate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              onUpdate();
            }
          });

          MenuItem miInsertBefore = new MenuItem(menu, SWT.PUSH);
          miInsertBefore.setText(MENU_ITEM_INSERT_BEFORE);
          miInsertBefore.setEnabled(canInsertOrUpdate());
          miInsertBefore.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              onInsertBefore();
            }
          });

          MenuItem miInsertAfter = new MenuItem(menu, SWT.PUSH);
          miInsertAfter.setText(MENU_ITEM_INSERT_AFTER);
          miInsertAfter.setEnabled(canInsertOrUpdate());
          miInsertAfter.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              onInsertAfter();
            }
          });
          
          // Places the menu at the bottom-right corner of the Add item, converted to display
          // coordinates. For example, bounds x=0, y=30, width 60 and height 22 give the point (60,
          // 52) within the toolbar.
          Rectangle bounds = btnAdd.getBounds();
          Point point = new Point(bounds.x + bounds.width, bounds.y + bounds.height);
          menu.setLocation(buttonBar.toDisplay(point));
          menu.setVisible(true);
        }
        else {
          if (isUpdateMode) onUpdate(); else onAdd();
        }
      }
    });
    
    new ToolItem(buttonBar, SWT.SEPARATOR);
    
    btnMoveUp = new ToolItem(buttonBar, SWT.PUSH);
    btnMoveUp.setText(MOVE_UP_BUTTON_LABEL);
    btnMoveUp.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconMoveUp")));
    btnMoveUp.setDisabledImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconMoveUpDisable")));
    btnMoveUp.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        onMoveUp();
      }
    });
    
    btnMoveDown = new ToolItem(buttonBar, SWT.PUSH);
    btnMoveDown.setText(MOVE_DOWN_BUTTON_LABEL);
    btnMoveDown.setImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconMoveDown")));
    btnMoveDown.setDisabledImage(ResourceUtil.getSWTImage(rsrcPkg.getString("iconMoveDownDisable")));
    btnMoveDown.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        onMoveDown();
      }
    });        
    
    btnRemove = new ToolItem(buttonBar, SWT.PUSH);
    btnRemove.setText(REMOVE_BUTTON_LABEL);
    btnRemove.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE));
    btnRemove.setDisabledImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE_DISABLED));
    btnRemove.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        onRemove();
      }
    });
    
    return container;
  }

  /**
   * Points both drop adapters and the context provider at the current node, then loads the root
   * into the table model. With a root, selecting row 0 also runs enableButtons, which fills the
   * editors from that row; with no root, enableButtons clears them.
   */
  protected void setup(Expression root) {
    MapperDropAdapter adapter;
    adapter = (MapperDropAdapter) lhsExprEditor.getDropAdapter();
    adapter.setTargetNode(selTargetNode);
    adapter = (MapperDropAdapter) rhsExprEditor.getDropAdapter();
    adapter.setTargetNode(selTargetNode);
    contextProvider.setTargetNode(selTargetNode);
    conditionsViewer.getTable().deselectAll();
    conditionsViewer.getModel().setExpression(selTargetNode, root);
    if (root != null)
      select(0);
    else
      enableButtons();
    lhsExprEditor.setDragDropEnabled(true);
    rhsExprEditor.setDragDropEnabled(true);
  }

  /**
   * Clears the table model and detaches the node from the adapters and provider. enableButtons
   * runs while the table is empty, so it disables the buttons and resets the combo. The target,
   * constraint and function are nulled afterwards, so onChangeExpressions then has nothing to
   * update.
   */
  protected void reset() {
    conditionsViewer.getModel().reset();
    MapperDropAdapter adapter;
    adapter = (MapperDropAdapter) lhsExprEditor.getDropAdapter();
    adapter.setTargetNode(null);
    adapter = (MapperDropAdapter) rhsExprEditor.getDropAdapter();
    adapter.setTargetNode(null);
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
   * Must be called before createControl, since only the create methods read this colour.
   */
  protected void setBuilderBackgroundColor(Color backgroundColor) {
    this.builderBackgroundColor = backgroundColor;
  }
  
  /**
   * Does nothing when the model reports that it should not proceed. Otherwise it builds an
   * expression from the editors, appends it with the current And/Or choice, pushes the new root to
   * the map model, and selects the new row found through getRowForExpression.
   */
  private void onAdd() {
    if (!model.proceedOnError())
      return;
    Expression expression = createNewExpression();
    conditionsViewer.getTable().deselectAll();
    ConditionTableModel tableModel = conditionsViewer.getModel();
    tableModel.addExpression(expression, rbtnAnd.getSelection());
    onChangeExpressions();
    select(tableModel.getRowForExpression(expression));
  }
  
  /**
   * The selected index is read before deselectAll, which would make getSelectionIndex return -1. A
   * condition row is replaced by a freshly built expression. Any other row is a group, so only its
   * And/Or join is changed, following the radio buttons.
   */
  private void onUpdate() {
    if (!model.proceedOnError())
      return;
    ConditionTableModel tableModel = conditionsViewer.getModel();
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    Expression expression = tableModel.getExpressionAtRow(selectionIndex);
    conditionsViewer.getTable().deselectAll();
    if (expression.isConditionExpression())
      tableModel.updateExpression(createNewExpression(), selectionIndex);
    else
      tableModel.updateJoinCondition(selectionIndex, rbtnAnd.getSelection());
    onChangeExpressions();
    select(selectionIndex);
  }

  /**
   * Inserts the new condition before the selected row; the final false argument picks "before".
   * The index is read before deselecting, and the row is found again afterwards because the insert
   * shifts positions.
   */
  private void onInsertBefore() {
    if (!model.proceedOnError())
      return;
    Expression expression = createNewExpression();
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    conditionsViewer.getTable().deselectAll();
    ConditionTableModel tableModel = conditionsViewer.getModel();
    tableModel.insertExpression(expression, selectionIndex, rbtnAnd.getSelection(), false);
    onChangeExpressions();
    select(tableModel.getRowForExpression(expression));
  }

  /**
   * Same as onInsertBefore, except that the final true argument inserts after the selected row.
   */
  private void onInsertAfter() {
    if (!model.proceedOnError())
      return;
    Expression expression = createNewExpression();
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    conditionsViewer.getTable().deselectAll();
    ConditionTableModel tableModel = conditionsViewer.getModel();
    tableModel.insertExpression(expression, selectionIndex, rbtnAnd.getSelection(), true);
    onChangeExpressions();
    select(tableModel.getRowForExpression(expression));
  }

  /**
   * The expression is captured before the move and its row looked up afterwards, because moving
   * changes the index. Without a selected row nothing happens. The false argument moves it up, and
   * enableButtons disables the button when the row is first among its siblings.
   */
  private void onMoveUp() {
    if (!model.proceedOnError())
      return;
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    if (selectionIndex == -1)
      return;
    ConditionTableModel tableModel = conditionsViewer.getModel();
    conditionsViewer.getTable().deselectAll();
    Expression expression = tableModel.getExpressionAtRow(selectionIndex);
    tableModel.moveExpression(expression, false);
    onChangeExpressions();
    select(tableModel.getRowForExpression(expression));
  }
  
  /**
   * Mirror of onMoveUp; true moves the expression down within its parent group.
   */
  private void onMoveDown() {
    if (!model.proceedOnError())
      return;
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    if (selectionIndex == -1)
      return;
    ConditionTableModel tableModel = conditionsViewer.getModel();
    conditionsViewer.getTable().deselectAll();
    Expression expression = tableModel.getExpressionAtRow(selectionIndex);
    tableModel.moveExpression(expression, true);
    onChangeExpressions();
    select(tableModel.getRowForExpression(expression));
  }
  
  /**
   * Removing a complex row, a group with children, first asks for confirmation, and cancelling
   * leaves everything unchanged. After removal no row is selected, so enableButtons clears the
   * editors and disables the row buttons.
   */
  private void onRemove() {
    if (!model.proceedOnError())
      return;
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    if (selectionIndex == -1) { 
      return;
    }
    ConditionTableModel tableModel = conditionsViewer.getModel();
    Expression expression = tableModel.getExpressionAtRow(selectionIndex);
    if (expression.getType() == Expression.COMPLEX) {
      MapModelInfo info = new MapModelInfo(false);
      info.setWarning("msgRemoveComplexCondition", null);
      if (!info.confirmSWTMessageBox()) { 
        return;
      }
    }
    conditionsViewer.getTable().deselectAll();
    tableModel.removeExpression(expression);
    onChangeExpressions();
    enableButtons();
  }
  
  /**
   * Re-checks the condition when the operator changes. Only the left text is parsed, and it must
   * not be a constant. Both editors must be non-empty and error-free. A dirty left editor means a
   * new condition, so the button offers Add; otherwise it offers Update. For example, loading a
   * row and changing only the operator switches the button to Update.
   */
  private void onChangeOperatorType() {
    if (ignoreEvent)
      return;
    if (selTargetNode == null)
      return;
    ExpressionFactory factory = model.getExpressionFactory();
    ExpressionPart part = factory.parse(selTargetNode, lhsExprEditor.getText());
    setNamespacePrefixOnExprPart(part);
    boolean isValidCondition = (lhsExprEditor.getText().length() > 0) && !lhsExprEditor.hasErrors() &&
      (rhsExprEditor.getText().length() > 0) && !rhsExprEditor.hasErrors() &&
      (part != null) && (part.getType() != ExpressionPart.CONSTANT);
    if (isValidCondition) {
      if (lhsExprEditor.isDirty()) {
        isUpdateMode = false;
        btnAdd.setText(MENU_ITEM_ADD);
      }
      else {
        isUpdateMode = true;
        btnAdd.setText(MENU_ITEM_UPDATE);
      }
      if (conditionsViewer.getTable().getItemCount() > 0) {
        rbtnAnd.setEnabled(true);
        rbtnOr.setEnabled(true);
      }
    }
    btnAdd.setEnabled(isValidCondition);
  }

  /**
   * Only reacts when the selected row is a group whose current join differs from the radio choice.
   * It then switches to update mode and enables the button. Choosing the original join again does
   * not switch back.
   */
  private void onChangeJoinType() {
    if (ignoreEvent)
      return;
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    if (selectionIndex == -1)
      return;
    Expression expression = conditionsViewer.getModel().getExpressionAtRow(selectionIndex);
    boolean isAnd = rbtnAnd.getSelection();
    if (expression instanceof ComplexExpression)
    {
      if (((ComplexExpression) expression).isAnd() != isAnd)
      {
        isUpdateMode = true;
        btnAdd.setText(MENU_ITEM_UPDATE);
        btnAdd.setEnabled(true);
      }
    }
  }
  
  /**
   * Only a complex row under the pointer gets a one-item menu that offers the opposite join. A
   * nested event loop runs until the menu closes, so the action's handleEvent runs inside this
   * method, before the menu is disposed.
   */
  private void showAndOrMenu(MouseEvent e) {
    Table table = conditionsViewer.getTable();
    TableItem item = table.getItem(new Point(e.x, e.y));
    if (item != null) {
      Expression expression = (Expression) item.getData();
      if (expression.getType() == Expression.COMPLEX) {
        Display display = e.display; 
        final Menu menu = new Menu(conditionsViewer.getTable().getShell(), SWT.POP_UP);
        final int index = table.indexOf(item);
        ChangeJoinConditionAction changeToAction = 
            new ChangeJoinConditionAction(((ComplexExpression) expression).isAnd(), index);
        MenuItem mi = new MenuItem(menu, SWT.PUSH);
        mi.setText(changeToAction.getText());
        mi.addListener(SWT.Selection, changeToAction);
        menu.setLocation(display.map(table, null, e.x, e.y));
        menu.setVisible(true);
        while (!menu.isDisposed() && menu.isVisible()) {
          if (!display.readAndDispatch())
            display.sleep();
        }
        menu.dispose();
      }
    }
  }
  
  /**
   * With an empty table or no selection, every row button is disabled, the editors are cleared,
   * the combo is reset to EQ and the button shows Add. Otherwise the editors and radios are loaded
   * from the selected row. ignoreEvent stays true throughout and is cleared before each return.
   */
  protected void enableButtons() {
    ignoreEvent = true;
    if ((conditionsViewer.getTable().getItemCount() == 0) || (conditionsViewer.getTable().getSelectionIndex() == -1)) {
      btnRemove.setEnabled(false);
      btnMoveUp.setEnabled(false);
      btnMoveDown.setEnabled(false);
      rbtnAnd.setEnabled(false);
      rbtnOr.setEnabled(false);
      btnAdd.setEnabled(false);
      comboOperators.select(Expression.EQ);
      lhsExprEditor.setText("");
      lhsExprEditor.setDirty(false);
      rhsExprEditor.setText("");
      rhsExprEditor.setDirty(false);
      isUpdateMode = false;
      btnAdd.setText(ADD_BUTTON_LABEL);
      ignoreEvent = false;
      return;
    }
    
    {
      int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
      if (selectionIndex == -1) {
        ignoreEvent = false;
        return;
      }
      TableItem tableItem = conditionsViewer.getTable().getItem(selectionIndex);
      Expression expression = (Expression) tableItem.getData();
      if (expression == null) {
        ignoreEvent = false;
        return;
      }
      // The parent is cast to ComplexExpression. Move Up is disabled for the first child of its
      // parent and Move Down for the last; a root without a parent cannot move. For example, in a
      // group of three, selecting child 0 disables only Move Up.
      ComplexExpression parentExpression = (ComplexExpression) expression.getParent();
      if (parentExpression != null) {
        btnMoveUp.setEnabled(!expression.equals(parentExpression.getChildExpression(0)));
        btnMoveDown.setEnabled(!expression.equals(parentExpression.getChildExpression(parentExpression.getChildExpressionCount() - 1)));
      }
      else {
        btnMoveUp.setEnabled(false);
        btnMoveDown.setEnabled(false);
      }
      // A condition row shows its left text, right text and operator. A group row shows empty
      // editors, and a complex one shows its And/Or in the radios.
      if (expression.isConditionExpression()) {
        lhsExprEditor.setText(((ConditionExpression) expression).getLHSExpressionValue());
        rhsExprEditor.setText(((ConditionExpression) expression).getRHSExpressionValue());
        comboOperators.select(((ConditionExpression) expression).getOperator());
      }
      else {
        lhsExprEditor.setText("");
        rhsExprEditor.setText("");
        comboOperators.select(Expression.EQ);
        if (expression.getType() == Expression.COMPLEX) {
          rbtnAnd.setSelection(((ComplexExpression) expression).isAnd());
          rbtnOr.setSelection(!((ComplexExpression) expression).isAnd());
        }
      }
      // Marking both editors clean means later compilation events judge dirtiness against the text
      // just loaded from the row.
      lhsExprEditor.setDirty(false);
      rhsExprEditor.setDirty(false);
      rbtnAnd.setEnabled(true);
      rbtnOr.setEnabled(true);
      btnRemove.setEnabled(true);
      // Add/Update is enabled only for condition rows; a group row becomes updatable only through
      // a join change.
      btnAdd.setEnabled(expression.isConditionExpression());
      ignoreEvent = false;
    }
  }

  /**
   * Sends the table model's current root expression to the map model, for the constraint if one is
   * set, otherwise for the function.
   */
  protected void onChangeExpressions() {
    Expression expression = conditionsViewer.getModel().getExpression();
    if (xqConstraint != null)
      mapModel.onChangeExpression(xqConstraint, expression);
    else if (xqFunction != null)
      mapModel.onChangeCondition(xqFunction, expression);
  }
  
  /**
   * Called on every parsed part before it is checked or used, so subclasses can set namespace
   * prefixes there.
   */
  protected void setNamespacePrefixOnExprPart(ExpressionPart expressionPart) {
    // extenders can override this to set the namespace prefix(es) to an expression part
  }

  /**
   * Runs on the UI thread after an editor compiles. An empty left text disables the button at
   * once. Otherwise both texts are parsed, and the condition is valid when both are non-empty,
   * error-free and parse to non-null parts. If only the right editor changed, the button offers
   * Update; in every other case it offers Add. For example, editing only the right value of a
   * loaded row gives Update, and editing the left value gives Add.
   */
  private void onExpressionCompilation() {
    if (selTargetNode == null) return;
    if (lhsExprEditor.getText().length() == 0) {
      btnAdd.setEnabled(false);
      return;
    }
    ExpressionFactory factory = model.getExpressionFactory();
    ExpressionPart part = factory.parse(selTargetNode, lhsExprEditor.getText());    
    ExpressionPart part2 = factory.parse(selTargetNode, rhsExprEditor.getText());
    setNamespacePrefixOnExprPart(part);
    setNamespacePrefixOnExprPart(part2);
    boolean isValidCondition = (lhsExprEditor.getText().length() > 0) && !lhsExprEditor.hasErrors() &&
      (rhsExprEditor.getText().length() > 0) && !rhsExprEditor.hasErrors() &&
      (part != null) && (part2 != null);
    if (isValidCondition) {
      if (rhsExprEditor.isDirty() && !lhsExprEditor.isDirty()) {
        isUpdateMode = true;
        btnAdd.setText(MENU_ITEM_UPDATE);
      }
      else {
        isUpdateMode = false;
        btnAdd.setText(ADD_BUTTON_LABEL);
      }
      if (conditionsViewer.getTable().getItemCount() > 0) {
        rbtnAnd.setEnabled(true);
        rbtnOr.setEnabled(true);
      }
    }
    btnAdd.setEnabled(isValidCondition);
  }
  
  /**
   * Collects the variables in scope, from the enclosing function up to the scoping function, into
   * a map that is given to the parser so both texts resolve against them. A right part that the
   * factory parses as CONSTANT produces a mixed expression; any other produces a join expression.
   * The combo index serves as the operator code.
   */
  private Expression createNewExpression() {
    ExpressionFactory factory = model.getExpressionFactory();
    HashMap scopedVariablesUptoTarget = new HashMap();
    if (contextFunction != null) {
      Function enclosingFunction = contextFunction.getScopingExprSingle();
      Function scopingFunction = contextFunction.getScopingFunction();
      if (enclosingFunction != null) {
        enclosingFunction.visitUpto(scopedVariablesUptoTarget, scopingFunction);
      }
    }
    ExpressionPart part = factory.parse(selTargetNode, lhsExprEditor.getText(), scopedVariablesUptoTarget);
    setNamespacePrefixOnExprPart(part);
    ExpressionPart part2 = factory.parse(selTargetNode, rhsExprEditor.getText(), scopedVariablesUptoTarget);
    setNamespacePrefixOnExprPart(part2);
    Expression expression;
    if (part2.getType() == ExpressionPart.CONSTANT)
      expression = factory.createMixedExpression(selTargetNode, part, part2, comboOperators.getSelectionIndex());
    else
      expression = factory.createJoinExpression(selTargetNode, part, part2, comboOperators.getSelectionIndex());
    expression.refresh();
    return expression;
  }
  
  /**
   * True only when a row is selected and it is a condition row. For example, selecting a group row
   * disables all four menu actions.
   */
  private boolean canInsertOrUpdate() {
    int selectionIndex = conditionsViewer.getTable().getSelectionIndex();
    if ((conditionsViewer.getTable().getItemCount() > 0) && (selectionIndex != -1)) {
      ConditionTableModel tableModel = conditionsViewer.getModel();
      Expression expression = tableModel.getExpressionAtRow(selectionIndex);
      return expression.isConditionExpression();
    }
    return false;
  }
  
  // Wraps the value in quotes unless it is a variable reference or a number
  @SuppressWarnings("unused")
  private String massage(String value) {
    if (!value.trim().startsWith("$")) {
      String bound = value.trim();
      try {
        Double.parseDouble(bound);
      }
      catch (NumberFormatException e) {
        if (!bound.startsWith("\"")) {
          bound = "\"" + bound;
        }
        if (!bound.endsWith("\"")) {
          bound += "\"";
        }
      }
      return bound;
    }
    return value;
  }

  /**
   * Selects the row, reloads editors and buttons from it through enableButtons, then moves
   * keyboard focus to the table.
   */
  private void select(int row) {
    conditionsViewer.getTable().select(row);
    enableButtons();
    conditionsViewer.getTable().forceFocus();
  }
  
  /**
   * Popup action for one group row. It captures the row and its join when the menu is built, and
   * its label offers the opposite join.
   */
  private class ChangeJoinConditionAction implements Listener {
    private static final long serialVersionUID = 1L;

    private String text;
    private boolean isAnd;
    private int row;
    
    public ChangeJoinConditionAction(boolean isAnd, int row) {
      // For example, a group joined by And gets the "change to Or" text, and handleEvent then sets
      // its join to Or.
      this.text = isAnd? CHANGE_JOIN_CONDITION_TO_OR : CHANGE_JOIN_CONDITION_TO_AND;
      this.isAnd = isAnd;
      this.row = row;
    }
    
    public String getText() {
      return this.text;
    }

    /**
     * Does nothing when the model reports it should not proceed. Otherwise it flips the captured
     * row's join, reselects that row so the radios show the new value, and pushes the new root to
     * the map model.
     */
    public void handleEvent(Event event) {
        if (!model.proceedOnError())
          return;
      conditionsViewer.getTable().deselectAll();
      conditionsViewer.getModel().updateJoinCondition(row, !isAnd);
      select(row);
      onChangeExpressions();
    }
  }
  
  /**
   * Read by createExpressionControl when the editors are built, so changing the value after
   * createControl does not reach those editors.
   */
  protected IContextFunction getContextFunction() {
    return contextFunction;
  }
  
  /**
   * Only stores the value. The snippet context provider and any editors already built keep the
   * context function they were given.
   */
  protected void setContextFunction(IContextFunction contextFunction) {
    this.contextFunction = contextFunction;
  }
}
