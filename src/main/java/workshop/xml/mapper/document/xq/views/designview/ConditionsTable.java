package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.common.ui.widgets.HTMLToolTip;
import com.bea.wli.ide.common.ui.widgets.HTMLUtil;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.expression.ConditionExpression;
import workshop.xml.mapper.document.xq.model.expression.XqXQueryExpressionFactory;
import workshop.xml.mapper.document.xq.model.util.Utils;

public class ConditionsTable extends TableViewer {

    /**
     * All lookups in this class are static, so a missing key fails when the class is initialised.
     */
    private static final ResourceBundle RESOURCE = ResourceUtil
            .getResourceBundle("strings.workshop.xml.mapper.conditionbuilder");

    private static final String LHS_EXPRESSION = 
           RESOURCE.getString("lblLhsExpression");
    
    private static final String RHS_EXPRESSION =
        RESOURCE.getString("lblRhsExpression");
    
    private static final String OPERATOR_COLUMN_NAME =
        RESOURCE.getString("columnNameOperator");
    
    private static final String[] COLUMN_NAMES = {
        LHS_EXPRESSION, 
        OPERATOR_COLUMN_NAME,
        RHS_EXPRESSION
    };

    private static final int LHS_EXPRESSION_CELL_LEFT_BORDER = 5;
    private static final int LHS_EXPRESSION_CELL_INDENT = 20;
    private static final int RHS_EXPRESSION_CELL_INDENT = 10;
    private static final int ICON_TEXT_SPACING = 5;
    private static final RGB ANCESTOR_LINE_COLOR = new RGB(206, 207, 206);
    private static final RGB JOIN_CONDITION_COLOR = new RGB(0, 0, 206);
    private static final RGB JOIN_CONDITION_SELECTED_COLOR = new RGB(255, 255, 49);
    private static final RGB SELECTED_TEXT_COLOR = new RGB(255, 255, 255);

    private static final Image JOIN_CONDITION_IMAGE = ResourceUtil.getSWTImage(
            RESOURCE.getString("iconJoinCondition"));
    private static final Image CONDITION_IMAGE = ResourceUtil.getSWTImage(
            RESOURCE.getString("iconCondition"));
    

    /** Use this to specify that the whole expression should be used. */
    protected static final int EXPRESSION_PART_WHOLE = 1;
    
    /** 
     * Use this to specify that the LHS part of the expression should be used. 
     */
    protected static final int EXPRESSION_PART_LHS   = 2;
    
    /** 
     * Use this to specify that the RHS part of the expression should be used. 
     */
    protected static final int EXPRESSION_PART_RHS   = 3;

    private ConditionTableModel model;



    /**
     * Constructor.
     * 
     * @param parent
     *            the shell on which to display this component
     * @param style
     *            a table style bitmap
     * @param headerVisible
     *            whether the table header is visible or not
     * @param indentRhs
     *            whether to indent the RHS expression cell
     */
    public ConditionsTable(Composite parent, int style, boolean headerVisible,
            boolean indentRhs) {
        // SWT.SINGLE makes getSelectionIndex() name the one selected row that the renderers
        // highlight.
        super(new Table(parent, style | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER));

        model = new ConditionTableModel();

        getTable().setLinesVisible(false);
        setupTableColumns(indentRhs);
        getTable().setHeaderVisible(headerVisible);
        setLabelProvider(new ConditionsLabelProvider());
        setContentProvider(new ConditionsContentProvider());
        setInput(model);

        new TableItemToolTipHandler(getTable());
        
        SelectionListener listener = new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
                getTable().redraw();
            }

            public void widgetDefaultSelected(SelectionEvent event) {
                getTable().redraw();
            }
        };
        // Cells are drawn by hand, so scrolling in either direction forces a full redraw of the
        // table.
        getTable().getVerticalBar().addSelectionListener(listener);
        getTable().getHorizontalBar().addSelectionListener(listener);
    }

    /**
     * Sets up the columns of the table.
     * 
     * @param indentRhs
     *            whether to indent the RHS expression cell
     */
    private void setupTableColumns(boolean indentRhs) {
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            new TableColumn(getTable(), SWT.CENTER).setText(COLUMN_NAMES[i]);
        }
        
        // Setup the cell renderers
        TableCellRenderer[] renderers = {
            new LHSExpressionCellRenderer(),
            new OperatorCellRenderer(),
            new RHSExpressionCellRenderer(indentRhs)
        };
        // GTK draws its cells over what a paint listener draws: render each cell as it is painted
        getTable().addListener(SWT.PaintItem, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                int row = getTable().indexOf(item);
                // Each renderer takes gc.getClipping() as the cell rectangle when placing text and
                // lines, so the clip must be set to the cell first. Otherwise everything would be
                // placed relative to the whole paint area.
                event.gc.setClipping(item.getBounds(event.index));
                // The renderers array is indexed by column, so its order must match COLUMN_NAMES:
                // LHS, operator, RHS.
                renderers[event.index].renderCell(event.gc, item, event.index, row,
                        getTable().getSelectionIndex() == row);
            }
        });
    }

    public ConditionTableModel getModel() {
        return model;        
    }
    
    /**
     * Returns the HTML-formatted String for the specified part of the supplied
     * ConditionExpression.
     * 
     * @param expression the expression to render
     * @param partType the part to use in the calculated expression.  Use one of 
     *      the EXPRESSION_PART_* constants
     * @param forToolTip whether it is to be output in the form for display in a 
     *      tool tip
     * @return the HTML representation of the specified part of the supplied 
     *      expression
     */
    protected String getHtmlFormattedExpressionText(
            ConditionExpression expression, int partType, boolean forToolTip) {
        MapperNodePeer target = model.getTargetNode();
        ExpressionFactory expressionFactory = model.getExpressionFactory();

        XQAstExpression xqExpression = null;
        ExpressionFactory.ExpressionPart expressionPart = null;
        
        // The model's factory must be an XqXQueryExpressionFactory or these casts throw. An
        // unknown partType and a part that fails to parse both end in an empty string.
        switch (partType) {
        case EXPRESSION_PART_WHOLE:
            xqExpression = ((XqXQueryExpressionFactory)expressionFactory).
                buildComparisonExpression(target, expression);
            break;

        case EXPRESSION_PART_LHS:
            expressionPart = ((XqXQueryExpressionFactory)expressionFactory).
                parse(target, expression.getLHSExpressionValue());
            if (expressionPart != null) {
                xqExpression = ((XqXQueryExpressionFactory)expressionFactory).
                    buildExpressionPart(target, expressionPart);
            }
            break;
            
        case EXPRESSION_PART_RHS:
            expressionPart = ((XqXQueryExpressionFactory)expressionFactory).
                parse(target, expression.getRHSExpressionValue());
            if (expressionPart != null) {
                xqExpression = ((XqXQueryExpressionFactory)expressionFactory).
                    buildExpressionPart(target, expressionPart);
            }
            break;
            
        default:
            break;  // Illegal argument
        }
        
        if (xqExpression != null) {
            return Utils.getHtmlFormattedExpression(xqExpression, forToolTip);
        } else {
            return ""; //$NON-NLS-1$
        }
    }
    
    /**
     * Renders the supplied String to the current GC using the supplied font and
     * foreground colour.  Note that supplied strings are stripped of HTML tags
     * before they are rendered.
     * 
     * @param gc
     *            the GC for the caller
     * @param stringToRender
     *            the string to render
     * @param x
     *            the x co-ordinate of the string
     * @param y
     *            the y co-ordinate of the string
     * @param font
     *            the font to use
     * @param foregroundColor
     *            the foreground colour to use
     */
    private void renderString(GC gc, String stringToRender, int x, int y,
            FontData[] font, RGB foregroundColor) {
        Color currentForeground = gc.getForeground();
        Color newForeground = null;
        // A null colour or font keeps whatever the GC already has.
        if (foregroundColor != null) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            newForeground = new Color(display, foregroundColor);
            gc.setForeground(newForeground);
        }
        Font oldFont = gc.getFont();
        Font newFont = null;
        if (font != null) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            newFont = new Font(display, font);
            gc.setFont(newFont);
        }
        
        // The text arrives as HTML (the same text feeds tool tips) and the GC draws plain text, so
        // tags are stripped first. Drawing transparently leaves the row's background showing
        // behind the text.
        gc.drawString(HTMLUtil.stripHTML(stringToRender), x, y, true);
        
        // The GC still holds the new colour and font, so the old ones are restored before the new
        // ones are disposed. Each call creates and disposes its own resources and leaves the GC as
        // it found it.
        if (newForeground != null) {
            gc.setForeground(currentForeground);
            newForeground.dispose();
        }
        if (newFont != null) {
            gc.setFont(oldFont);
            newFont.dispose();
        }
    }
    
    /**
     * A model for the ConditionsTable.
     */
    public class ConditionTableModel {
        private Expression expression;
        private int currentRow;
        private ExpressionFactory expressionFactory;
        private MapperNodePeer targetNode;


        /**
         * Explicitly set the ExpressionFactory which should be used when
         * updating the model.
         * 
         * @param expressionFactory
         *            the ExpressionFactory to use
         */
        public void setExpressionFactory(ExpressionFactory expressionFactory) {
            this.expressionFactory = expressionFactory;        
        }
        
        public ExpressionFactory getExpressionFactory() {
            return expressionFactory;
        }
        
        /**
         * Returns the target node currently associated with the model.
         * 
         * @return the MapperNodePeer currently associated with this model
         */
        public MapperNodePeer getTargetNode() {
            return targetNode;
        }
        
        /**
         * Returns the number of rows in the table, which is the composite 
         * result of walking down the tree from the current expression.
         * 
         * @return the number of rows spanned by the nested expressions
         */
        public int getRowCount() {
            if (expression != null) {
                return getRowCountForExpression(expression);
            } else {
                // With no expression the table is empty, which also keeps the row walk from
                // running.
                return 0;
            }
        }


        /**
         * Resets the model, which unsets the current expression.
         */
        public void reset() {
            this.expression = null;
            updateModel();
        }
        
        /**
         * Explicitly set the expression which will be displayed in the table.
         * 
         * @param expression
         *            the current expression being displayed
         */
        public void setExpression(MapperNodePeer targetNode, 
                Expression expression) {
            this.targetNode = targetNode;
            this.expression = expression;
            updateModel();
        }

        /**
         * Adds an expression to the existing expression.
         * 
         * @param expression
         *            the expression to add
         * @param startOfList
         *            whether the expression should be added to the start of the
         *            list
         */
        public void addExpression(Expression expression, boolean startOfList) {
            // this.expression is passed as is, even when it is null after reset().
            this.expression = expressionFactory.addToExpression(this.expression,
                    expression, startOfList);
            updateModel();
        }
        
        /**
         * Removes the specified expression.  If the expression belongs to
         * a composite expression, then the parent node will take over its
         * place in the nested expression structure.
         * 
         * @param expression the Expression to remove 
         */
        public void removeExpression(Expression expression) {
            this.expression = expressionFactory.removeFromExpression(
                    this.expression, expression);
            updateModel();
        }
        
        /**
         * Inserts an expression at the specified row.
         * 
         * @param expression
         *            the expression to insert
         * @param row
         *            the row at which to insert the expression
         * @param atEnd
         *            whether the expression should be inserted at the
         *            end of the list
         * @param primary
         *            whether the expression should be a primary AND-OR
         *            expression
         */
        public void insertExpression(Expression expression, int row,
                boolean atEnd, boolean primary) {
            // The expression at the row is the anchor passed to the factory. On a join row that
            // anchor is the whole complex expression.
            Expression existingExpression = getExpressionAtRow(row);
            this.expression = expressionFactory.insertToExpression(
                    this.expression, expression, existingExpression, atEnd, 
                    primary);
            updateModel();
        }
        
        /**
         * Updates the specified row with the new expression.  The old
         * expression is replaced with the new one - which could be either:
         * <ul>
         * <li>a new <code>ComparisonExpression</code>, or</li>
         * <li>the existing <code>ComparisonExpression</code>, with one of the
         *      sub-expressions updated with a function call - in which case 
         *      it needs to be detached from the existing tree and replaced 
         *      in the <code>Expression</code> tree</li>
         * </ul>
         * 
         * @param newExpression the new expression to use
         * @param row the row in which the expression is to be updated
         */
        public void updateExpression(Expression newExpression, int row) {
            Expression existingExpression = getExpressionAtRow(row);
            this.expression = expressionFactory.updateExpression(
                    this.expression, newExpression, existingExpression);
            updateModel();
        }
        
        /**
         * Given a particular row, updates the specified row with the specified 
         * join condition.
         * 
         * @param row
         *            the row with a join condition in it
         * @param join
         *            the new join condition
         */
        public void updateJoinCondition(int row, boolean join) {
            Expression joinCondition = getExpressionAtRow(row);
            // Only join rows, which hold complex expressions, are changed; a condition row is
            // ignored. The two subtrees passed are the ones directly on each side of this join
            // row, not all of its children.
            if (joinCondition != null && joinCondition instanceof
                    ComplexExpression) {
                Expression leftTree = getChildExpressionFromRow(
                        (ComplexExpression) joinCondition, row, true);
                Expression rightTree = getChildExpressionFromRow(
                        (ComplexExpression) joinCondition, row, false);
                this.expression = expressionFactory.updateJoinExpression(
                        (ComplexExpression) joinCondition, leftTree, rightTree,
                        join);
                updateModel();
            }
        }
        
        /**
         * Moves the selected expression to the next or previous position within
         * the enclosing composite expression.
         * 
         * @param expression the expression to move
         * @param down whether the selected item is to be moved down (rather than
         *          up)
         */
        public void moveExpression(Expression expression, boolean down) {
            if (expression == null) {
                return;
            }

            // Every parent is a complex expression. The root has no parent, so it is never moved.
            ComplexExpression parent = (ComplexExpression) expression.
                    getParent();
            if (parent == null) {
                return;
            }

            for (int i = 0; i < parent.getChildExpressionCount(); i++) {
                Expression child = parent.getChildExpression(i);
                if (child.equals(expression)) {
                    parent.removeChildExpression(child);
                    // The new index counts positions in the list after removal. With children [A,
                    // B, C], moving B (i = 1) down inserts at 2, giving [A, C, B]; moving up
                    // inserts at 0, giving [B, A, C]. The first child moved up gets -1, and the
                    // last moved down gets one past the end; what that does is up to
                    // insertChildExpression. The break is needed because both i and the list have
                    // just changed.
                    parent.insertChildExpression(expression, (down ? ++i : --i));
                    updateModel();
                    break;
                } 
            }
        }
        
        /**
         * Returns the expression currently associated with this model.
         * 
         * @return the expression associated with this model.
         */
        public Expression getExpression() {
            return expression;
        }
        
        /**
         * Returns the <code>Expression</code> at the specified row.  Multi-line
         * expressions span more than one row;  this method is responsible for
         * mapping the row to the <code>Expression</code> that spans the 
         * supplied row.
         * 
         * @param row the row at which the <code>Expression</code> (or portion
         *      thereof) can be found
         * @return the <code>Expression</code> found at the specified row 
         */
        public Expression getExpressionAtRow(int row) {
            // currentRow is a cursor shared by the recursive walk below. It is reset here on every
            // public call, so the walk must never be interleaved with another lookup. Row layout:
            // each leaf takes one row, and each complex expression takes one join row between each
            // pair of its children, in depth-first order. For A and (B or C) the rows are A=0,
            // and=1, B=2, or=3, C=4.
            currentRow = 0;
            return getExpressionAtRow(this.expression, row);
        }

        /**
         * Returns the first row of the supplied Expression.  Returns -1 if the 
         * expression does not occur anywhere in the tree.
         * 
         * @param expression
         *            the expression to search for
         * @return the row at which the first subsequent 
         *      <code>Expression</code> occurs
         */
        public int getRowForExpression(Expression expression) {
            // Join rows repeat the same complex expression, so for a complex expression this
            // returns its first join row. Rows below getRowCount() never yield null.
            for (int i = 0; i < getRowCount(); i++) {
                Expression candidateExpression = getExpressionAtRow(i);
                if (candidateExpression.equals(expression)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns the number of rows ocuppied by the supplied 
         * <code>Expression</code>.  This takes multi-line expressions spanning
         * multiple rows into account.
         * 
         * @param expression
         *            the <code>Expression</code> to find the number of rows
         *            for
         * @return the number of rows which the supplied 
         *            <code>Expression</code> occupies
         */
        private int getRowCountForExpression(Expression expression) {
            // Type 5 denotes a complex (and/or) expression
            if (expression.getType() == Expression.COMPLEX) {
                ComplexExpression nestedExpression = 
                    (ComplexExpression) expression;
                // We will need one row for every nested expression
                int rowCount = 0;
                for (int i = 0; i < nestedExpression
                        .getChildExpressionCount(); i++) {
                    rowCount += getRowCountForExpression(nestedExpression
                            .getChildExpression(i));
                }

                // Because they only appear between expressions, there will
                // always be one fewer join condition than there are expressions
                rowCount += (nestedExpression.getChildExpressionCount() - 1);
                // For example, A and (B or C) gives 1 + (1 + 1 + 1) + 1 = 5 rows. A complex
                // expression with no children would give -1.
                return rowCount;
            } else {
                return 1;
            }
        }

        /**
         * Returns the <code>Expression</code> found at the supplied row.  As 
         * multi-line expressions can span multiple rows, this method recurses
         * down through the <code>Expression</code> tree until it finds the 
         * <code>Expression</code> which spans the supplied row - and returns it.
         * 
         * @param expression
         *            the <code>Expression</code> sub-tree to search beneath
         * @param row
         *            the row for which to find the <code>Expression</code> that
         *            spans it
         * @return the corresponding <code>Expression</code>, or 
         *      <code>null</code> if none can be found
         */
        private Expression getExpressionAtRow(
            Expression expression, int row) {
            // The type is read without a null check, so the model must hold an expression. The
            // content provider only gets here when getRowCount() is above zero.
            if (expression.getType() == Expression.COMPLEX) {
                ComplexExpression nestedExpression = 
                    (ComplexExpression) expression;
                for (int i = 0;
                     i < nestedExpression.getChildExpressionCount();
                     i++) {

                    Expression subExpression = nestedExpression.
                        getChildExpression(i);
                    Expression ret = getExpressionAtRow(subExpression, row);
                    if (ret != null) {
                        return ret;
                    } else {
                        // The join row between child i and child i+1 is counted only after child
                        // i's whole subtree has been walked, and the last child has no join row
                        // after it. A complex expression with three children therefore returns
                        // itself for two different rows.
                        if (i != nestedExpression.getChildExpressionCount() - 1) {
                            if (currentRow == row) {
                                return expression;
                            } else {
                                currentRow++;
                            }
                        }
                    }
                }

                // Null means the row lies beyond this subtree. By then currentRow has advanced
                // past every row the subtree spans, so the caller continues counting from there.
                return null;
            } else {
                if (row == currentRow) {
                    return expression;
                } else {
                    currentRow++;
                }
            }
            return null;
        }

        /**
         * Given a row which is used for displaying a join condition, this 
         * method finds the child <code>Expression</code> which belongs to it
         * by looking at the line immediately above or below the supplied row 
         * (as specified by the <code>before</code> argument), and walking
         * up the <code>Expression</code> tree until the parent 
         * <code>Expression</code> of the join condition is found.
         * 
         * @param joinCondition
         *            the parent condition of the Expression to find
         * @param row
         *            the row at which we will find the child 
         *            <code>Expression</code>
         * @param before
         *            whether to look at the row above (rather than below)
         * @return the child <code>Expression</code> found
         */
        private Expression getChildExpressionFromRow(
                ComplexExpression joinCondition, int row, boolean before) {
            // Get the row which may hold the required expression
            int helperRow = before ? row - 1 : row + 1;
            // For a join row, row - 1 is the last leaf of the left child and row + 1 is the first
            // leaf of the right child. The climb then stops at the direct child of joinCondition.
            // For row 1 of A and (B or C), row 2 gives B, whose climb ends at (B or C).
            Expression helperExpression = getExpressionAtRow(helperRow);            
            // Make sure we move up the tree until we find it
            if (helperExpression != null && helperExpression.getParent() != 
                    null) {
                // The climb relies on joinCondition being an ancestor of the neighbouring row.
                // That holds when row is one of joinCondition's join rows.
                while (!helperExpression.getParent().equals(joinCondition) 
                        && helperExpression.getParent() != null) {
                    helperExpression = helperExpression.getParent();
                }
            }
            return helperExpression;
        }

        private void updateModel() {
            // Setting the model as input again makes the viewer fetch its elements from the
            // content provider. This refreshes every row after each change.
            setInput(this);
        }
    }

    /**
     * A simple <code>IStructuredContentProvider</code> class for the 
     * ConditionsTable.
     */
    private class ConditionsContentProvider 
            implements IStructuredContentProvider {

        /**
         * Returns an array of <code>Expression</code> objects as determined by
         * the supplied <code>ConditionTableModel</code>.
         * 
         * @param inputElement the model object for this ConditionsTable
         * @return an array of <code>Expression</code> objects
         */
        public Object[] getElements(Object inputElement) {
            Object[] result;
            ConditionTableModel model = (ConditionTableModel) inputElement;
            // There is one element per row, so a complex expression with n children appears n - 1
            // times, once per join row. Each lookup re-walks the whole tree.
            result = new Object[model.getRowCount()];
            for (int i = 0; i < result.length; i++) {
                result[i] = model.getExpressionAtRow(i);
            }
            return result;
        }

        public void dispose() {
            // No implementation necessary
        }

        public void inputChanged(Viewer viewer, Object oldInput, 
                Object newInput) {
            // No implementation necessary
        }
    }

    /**
     * An <code>ITableLabelProvider</code> for the ConditionsTable.  The cells
     * are painted by the <code>TableCellRenderer</code>s, so no images or text
     * are supplied here.
     */
    private class ConditionsLabelProvider extends LabelProvider
            implements ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
        
        public String getColumnText(Object obj, int column) {
            return null;
        }
    }
    
    /**
     * A renderer which takes an <code>Expression</code> and uses the supplied
     * GC to draw the correct string in the correct place.
     */
    private interface TableCellRenderer {
        /**
         * Renders the text and/or image for the supplied <code>Expression</code>
         * using the supplied GC.
         * 
         * @param gc
         *            the GC for the caller
         * @param cellItem
         *            the TableItem to render
         * @param column
         *            the column to render
         * @param row
         *            the row to render
         * @param selected
         *            whether the specified item is currently selected
         */
        public void renderCell(GC gc, TableItem cellItem, int column, int row, 
                boolean selected);
    }
    
    /**
     * A <code>TableCellRenderer</code> implementation which renders the LHS
     * <code>Expression</code> for the specified row, and draws it into the
     * correct cell.
     */
    private class LHSExpressionCellRenderer implements TableCellRenderer {
        
        /**
         * Renders the text and/or image for the supplied <code>Expression</code>
         * using the supplied GC.
         * 
         * @param gc
         *            the GC for the caller
         * @param cellItem
         *            the TableItem to render
         * @param column
         *            the column to render
         * @param row
         *            the row to render
         * @param selected
         *            whether the specified item is currently selected
         */
        public void renderCell(GC gc, TableItem cellItem, int column, int row, 
                boolean selected) {
            Rectangle clippingArea = gc.getClipping();
            int y = clippingArea.y;
            int x = clippingArea.x;

            Expression expression = (Expression) cellItem.getData();
            Expression parent     = expression.getParent();
            int depth             = 0;

            // x works out to cell.x + 5 + 20 per ancestor, with depth counting the ancestors. At
            // depth 2 the icon starts at cell.x + 45, and the text follows after the icon width
            // plus 5.
            x += LHS_EXPRESSION_CELL_LEFT_BORDER;
            while (parent != null) {
                x += LHS_EXPRESSION_CELL_INDENT;
                parent = parent.getParent();
                depth++;
            }
            
            // Default colours
            RGB foregroundColour = SELECTED_TEXT_COLOR;
            RGB deselectedForegroundColour = null;
            FontData[] boldFontData = null;

            Image imageToRender = null;
            String stringToRender = null;

            if (expression.isConditionExpression()) {
                stringToRender = getHtmlFormattedExpressionText(
                        (ConditionExpression) expression, EXPRESSION_PART_LHS, 
                        false);

            } else if (expression.getType() == Expression.COMPLEX) {
                // Join rows are bold, yellow when selected and blue otherwise. Condition rows use
                // white when selected and null otherwise, which keeps the GC's colour.
                foregroundColour = JOIN_CONDITION_SELECTED_COLOR;
                deselectedForegroundColour = JOIN_CONDITION_COLOR;
                boldFontData = gc.getFont().getFontData();
                boldFontData[0].setStyle(boldFontData[0].getStyle() | SWT.BOLD);
                stringToRender = ((ComplexExpression)expression).isAnd() ? 
                        "and" : "or"; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                // Something very wrong indeed!
                stringToRender = expression.toString();
            }

            // This is never null, because anything that is not complex gets CONDITION_IMAGE. The
            // width read below therefore always has an image.
            imageToRender = (expression.getType() == Expression.COMPLEX) ?
                    JOIN_CONDITION_IMAGE : CONDITION_IMAGE;

            if (imageToRender == JOIN_CONDITION_IMAGE) {
                gc.drawImage(imageToRender, x, y - 5);
            } else if (imageToRender == CONDITION_IMAGE) {
                gc.drawImage(imageToRender, x, y - 3);
            }

            x += imageToRender.getImageData().width;
            x += ICON_TEXT_SPACING;
            renderString(gc, stringToRender, x, y, boldFontData,
                    selected ? foregroundColour : deselectedForegroundColour);
            paintLines(gc, clippingArea, expression, depth, row);
        }

        /**
         * Draws the lines from the supplied <code>Expression</code> to its 
         * parent and its siblings, if they occur...
         * 
         * @param gc
         *            the GC for the caller
         * @param cell
         *            an <code>Rectangle</code> defining the cell to be renered
         * @param expression
         *            the <code>Expression</code> to draw the lines for
         * @param depth
         *            the depth in the <code>Expression</code> tree at which
         *            this expression occurs
         * @param row
         *            the row at which the supplied expression occurs
         */
        private void paintLines(GC gc, Rectangle cell, Expression expression,
                int depth, int row) {
            int height = cell.height;
            int y      = cell.y;
            int x      = cell.x;

            Display display = PlatformUI.getWorkbench().getDisplay();
            Color prevColour = gc.getForeground();
            Color colour = new Color(display, ANCESTOR_LINE_COLOR);

            gc.setForeground(colour);

            x += LHS_EXPRESSION_CELL_LEFT_BORDER;
            // Lines sit in the parent's column, one indent left of this row's icon. At depth 1, x
            // = cell.x + 5 and xEnd = cell.x + 25, where the icon starts. The root (depth 0) has
            // no parent and gets no lines.
            x += (depth - 1) * LHS_EXPRESSION_CELL_INDENT;
            int xEnd = x + LHS_EXPRESSION_CELL_INDENT;

            ComplexExpression parent = (ComplexExpression) expression.
                    getParent();
            if (parent != null) {
                gc.drawLine(x, y + (height / 2), xEnd, y + (height / 2));
                // Both cases true means the parent has join rows above and below this row. For
                // example, B in A and B and C sits on row 2 between join rows 1 and 3, so the line
                // passes straight through.
                if (isParentAbove(expression, row) && 
                    isParentBelow(expression, row)) {
                    gc.drawLine(x, y + (height / 2), x, y + height);
                    gc.drawLine(x, y , x, y + (height / 2));
                } else if (isParentBelow(expression, row)) {
                    gc.drawLine(x, y + (height / 2), x, y + height);
                    if (expression.getType() == Expression.COMPLEX) {
                        ComplexExpression complexExpression =
                            (ComplexExpression) expression;
                        // A complex expression with more than two children spans several join
                        // rows, so the vertical line continues up towards its earlier join row.
                        // With two children there is only one join row and no line is needed.
                        if (complexExpression.getChildExpressionCount() > 2 &&
                                isSiblingAbove(expression, row)) {
                            gc.drawLine(x, y, x, y + (height / 2));
                        }
                    }
                } else if (isParentAbove(expression, row)) {
                    gc.drawLine(x, y , x, y + (height / 2));
                    if (expression.getType() == Expression.COMPLEX) {
                        ComplexExpression complexExpression =
                            (ComplexExpression) expression;
                        if (complexExpression.getChildExpressionCount() > 2 &&
                                isSiblingBelow(expression, row)) {
                            gc.drawLine(x, y + (height / 2), 
                                    x, y + height);
                        }
                    }
                }

                // The depth is one less because this row's own connector has just been drawn. The
                // loop handles the columns of the ancestors further up.
                drawAncestorLines(gc, cell, depth - 1, expression, row);
            }
            
            gc.setForeground(prevColour);
            colour.dispose();
        }
        
        /**
         * Returns whether the supplied <code>Expression</code> occurs below
         * the specified row on the screen. (Different <code>Expression</code>s
         * might have the same parent, so we need to check for an exact match.)
         * 
         * @param expression
         *            the <code>Expression</code> to check for
         * @param row
         *            the current row
         * @return <code>true</code> if the supplied <code>Expression</code>
         *            is below the specified row in the current view, or
         *            <code>false</code> otherwise
         */
        private boolean isSiblingBelow(Expression expression, int row) {
            // A complex expression appears on one row per join. Finding it again below means this
            // join row is not its last one, while a leaf never matches another row. Each probe
            // re-walks the tree, so one call costs a walk per remaining row.
            for (int i = row + 1; i < model.getRowCount(); i++) {
                Expression e = model.getExpressionAtRow(i);
                if (e.equals(expression)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns whether the supplied <code>Expression</code> occurs above
         * the specified row on the screen. (Different <code>Expression</code>s
         * might have the same parent, so we need to check for an exact match.)
         * 
         * @param expression
         *            the <code>Expression</code> to check for
         * @param row
         *            the current row
         * @return <code>true</code> if the supplied <code>Expression</code>
         *            is above the specified row in the current view, or
         *            <code>false</code> otherwise
         */
        private boolean isSiblingAbove(Expression expression, int row) {
            // The loop stops before row 0, which is always the first leaf and never a join row.
            // Only complex expressions are looked up here, so skipping it loses no match.
            for (int i = row - 1; i > 0; i--) {
                Expression e = model.getExpressionAtRow(i);
                if (e.equals(expression)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Returns whether the supplied <code>Expression</code>'s parent occurs
         * below the specified row on the screen.
         * 
         * @param expression
         *            the <code>Expression</code> whose parent to check for
         * @param row
         *            the current row
         * @return <code>true</code> if the supplied <code>Expression</code>'s
         *            parent is found below the specified row in the current 
         *            view, or <code>false</code> otherwise
         */
        private boolean isParentBelow(Expression expression, int row) {
            ComplexExpression parent = (ComplexExpression) expression.
                    getParent();
            if (parent == null) {
                return false;
            }
            for (int i = row + 1; i < model.getRowCount(); i++) {
                Expression e = model.getExpressionAtRow(i);
                if (e.equals(parent)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns whether the supplied <code>Expression</code>'s parent occurs
         * above the specified row on the screen.
         * 
         * @param expression
         *            the <code>Expression</code> whose parent to check for
         * @param row
         *            the current row
         * @return <code>true</code> if the supplied <code>Expression</code>'s
         *            parent is found above the specified row in the current 
         *            view, or <code>false</code> otherwise
         */
        private boolean isParentAbove(Expression expression, int row) {
            ComplexExpression parent = (ComplexExpression) expression.
                    getParent();
            if (parent == null) {
                return false;
            }

            // The loop stops before row 0, which loses nothing. As long as every complex
            // expression has children, row 0 is always the first leaf and never a join row, so no
            // parent can sit there.
            for (int i = row - 1; i > 0; i--) {
                Expression e = model.getExpressionAtRow(i);

                if (e.equals(parent)) {
                    return true;
                }
            }

            return false;
        }

        private void drawAncestorLines(GC gc, Rectangle cell,
                int depth, Expression expression, int row) {
            
            int y      = cell.y;
            int x      = cell.x;
            int height = cell.height;

            x += LHS_EXPRESSION_CELL_LEFT_BORDER;

            Expression child = expression;
            ComplexExpression parent = (ComplexExpression) expression.
                    getParent();

            while (depth >= 0 && parent != null) {
                // Each ancestor's column is one indent further left. A full-height line is drawn
                // when this row lies between the child's parent join row and that parent's own
                // parent join row, meaning an ancestor's connector passes through this row.
                int xStart = x + (depth - 1) * LHS_EXPRESSION_CELL_INDENT;
                if ((isParentBelow(child, row) && 
                        isParentAbove(parent, row)) || 
                    (isParentAbove(child, row) &&
                        isParentBelow(parent, row))) {
                    gc.drawLine(xStart, y, xStart, y + height);
                }
                child = parent;
                parent = (ComplexExpression)parent.getParent();
                depth--;
            }
        }
    }
    
    /**
     * A <code>TableCellRenderer</code> which handles the rendering of the 
     * comparison operator.
     */
    private class OperatorCellRenderer implements TableCellRenderer {
        
        /**
         * Renders the text and/or image for the supplied <code>Expression</code>
         * using the supplied GC.
         * 
         * @param gc
         *            the GC for the caller
         * @param cellItem
         *            the TableItem to render
         * @param column
         *            the column to render
         * @param row
         *            the row to render
         * @param selected
         *            whether the specified item is currently selected
         */
        public void renderCell(GC gc, TableItem cellItem, int column, int row, 
                boolean selected) {
            Rectangle clippingArea = gc.getClipping();
            int y = clippingArea.y;
            int x = clippingArea.x;
            
            Object modelElement = cellItem.getData();
            if (modelElement instanceof Expression) {
                Expression expression = (Expression) modelElement;
                String stringToRender = "";    //$NON-NLS-1$
                if (expression.isConditionExpression()) {
                    String operator = ((ConditionExpression) expression).
                            getOperatorValue();
                    
                    // Operators need to be HTML-escaped before we process them
                    operator = getHtmlEscapedOperatorValue(operator);
                    stringToRender = MessageFormat.format(
                            RESOURCE.getString("conditionsListFont"), operator);
                }
                
                RGB colour = selected ? SELECTED_TEXT_COLOR : null;
                // The text starts at the cell's horizontal middle rather than being centred on it.
                // Join rows render an empty string here.
                x += clippingArea.width / 2;
                renderString(gc, stringToRender, x, y, null, colour);
            }
        }


        /**
         * Returns the supplied operator HTML-escaped.
         * 
         * @param operator
         *            the operator to process
         * @return the correctly HTML-escaped operator
         */
        private String getHtmlEscapedOperatorValue(String operator) {
            if (operator.equals(" < ")) { //$NON-NLS-1$
                return " &lt; "; //$NON-NLS-1$
            } else if (operator.equals(" <= ")) { //$NON-NLS-1$
                return " &lt;= "; //$NON-NLS-1$
            } else if (operator.equals(" > ")) { //$NON-NLS-1$
                return " &gt; "; //$NON-NLS-1$
            } else if (operator.equals(" >= ")) { //$NON-NLS-1$
                return " &gt;= "; //$NON-NLS-1$
            } else {
                return operator;
            }
        }
    }

    /**
     * Renders the RHS <code>Expression</code> for a specified row.
     */
    private class RHSExpressionCellRenderer implements TableCellRenderer {
        private boolean indentRHS;
        
        /**
         * Constructor.
         * 
         * @param indentRHS
         *            whether to indent the RHS expression cell
         */
        public RHSExpressionCellRenderer(boolean indentRHS) {
            this.indentRHS = indentRHS;
        }
        
        /**
         * Renders the text and/or image for the supplied <code>Expression</code>
         * using the supplied GC.
         * 
         * @param gc
         *            the GC for the caller
         * @param cellItem
         *            the TableItem to render
         * @param column
         *            the column to render
         * @param row
         *            the row to render
         * @param selected
         *            whether the specified item is currently selected
         */
        public void renderCell(GC gc, TableItem cellItem, int column, int row, 
                boolean selected) {
            Rectangle clippingArea = gc.getClipping();
            int y = clippingArea.y;
            int x = clippingArea.x;
            
            Object modelElement = cellItem.getData();
            if (modelElement instanceof Expression) {
                Expression expression = (Expression) modelElement;
                String stringToRender = "";    //$NON-NLS-1$
                if (expression.isConditionExpression()) {
                    stringToRender = getHtmlFormattedExpressionText(
                            (ConditionExpression) expression, 
                            EXPRESSION_PART_RHS, false);
                }

                RGB colour = selected ? SELECTED_TEXT_COLOR : null;

                // The 10-pixel indent is added only when the constructor asked for an indented
                // RHS.
                x += indentRHS ? RHS_EXPRESSION_CELL_INDENT : 0;
                renderString(gc, stringToRender, x, y, null, colour);
            }            
        }
    }

    /**
     * A paint listener for the cells.  This delegates to the various 
     * <code>TableCellRenderer</code> objects passed to the constructor.
     */
    private class TableCellPaintListener implements PaintListener {

        private TableCellRenderer[] renderers;
        
        
        /**
         * Constructor.
         * 
         * @param renderers
         *            an array of corresponding TableCellRenderers for each
         *            column in the table
         */
        public TableCellPaintListener(TableCellRenderer[] renderers) {
            this.renderers = renderers;
        }
        
        /**
         * Paints the cell specified in the supplied event.
         * 
         * @param e the PaintEvent which specified the cell to render
         */
        public void paintControl(PaintEvent e) {
            GC gc = e.gc;

            Color fgColour = gc.getForeground();
            Color bgColour = gc.getBackground();
            Rectangle oldClippingArea = gc.getClipping();
            
            TableItem[] items = getTable().getItems();
            if (items == null || items.length == 0) {
                return;
            }
            
            int selectedRow = getTable().getSelectionIndex(); 
            
            for (int row = 0; row < items.length; row++) {
                for (int column = 0; column < getTable().getColumnCount(); 
                        column++) {
                    Rectangle cell = items[row].getBounds(column);
                    gc.setClipping(cell);
                    renderers[column].renderCell(gc, items[row], column, 
                            row, selectedRow == row);
                }
            }
            
            gc.setClipping(oldClippingArea);
            gc.setForeground(fgColour);
            gc.setBackground(bgColour);
        }
    }

    private class ToolTipInfo {
        private int column;
        private TableItem item;

        public ToolTipInfo(TableItem item, int column) {
            this.column = column;
            this.item = item;
        }
        
        public int getColumn() {
            return column;
        }
        
        public TableItem getItem() {
            return item;
        }
    }
    
    private class TableItemToolTipHandler extends HTMLToolTip {
        private Table table;

        public TableItemToolTipHandler(Table table) {
            super(table);
            this.table = table;
        }
        
        protected Object getCurrentObject(Point position) {
            TableItem item = table.getItem(position);
            if (item != null) {
                // This finds the column under the pointer. The result is null when the pointer is
                // outside every item or cell.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    if (item.getBounds(i).contains(position)) {
                        return new ToolTipInfo(table.getItem(position), i);
                    }
                }
            } else {
                return null;
            }
            return null;
        }

        protected String getToolTipText(Object obj) {
            ToolTipInfo toolTipInfo = (ToolTipInfo) obj;
            Expression expression = (Expression) toolTipInfo.getItem().
                    getData();

            String stringToRender = null;
            if (expression.isConditionExpression()) {
                // Column 0 shows the whole comparison and column 2 shows the RHS. The operator
                // column and join rows give null.
                switch (toolTipInfo.getColumn()) {
                case 0:
                    stringToRender = getHtmlFormattedExpressionText(
                            (ConditionExpression) expression, 
                            EXPRESSION_PART_WHOLE, true);
                    break;
                case 2:
                    stringToRender = getHtmlFormattedExpressionText(
                            (ConditionExpression) expression, 
                            EXPRESSION_PART_RHS, true);
                    break;
                default:
                    break;
                }
            }
                
            return stringToRender;        
        }

        protected Point getTipLocation(Object obj, Point position) {
            ToolTipInfo toolTipInfo = (ToolTipInfo) obj;
            Rectangle rect = toolTipInfo.getItem().getBounds(toolTipInfo.
                    getColumn());
            return new Point(rect.x, rect.y);
        }

        protected int getVerticalOffset(Object obj) {
            ToolTipInfo toolTipInfo = (ToolTipInfo) obj;
            Rectangle rect = toolTipInfo.getItem().getBounds(toolTipInfo.
                    getColumn());          
            // The offset is twice the cell height, for example 36 for an 18-pixel row.
            return rect.height * 2;
        }
    }
}
