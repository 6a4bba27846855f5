/*
 * Shows a clause function as a three-column Swing table: the left-hand expression, the operator
 * and the right-hand expression of each clause single, one single per row. ClauseTableModel holds
 * the ClauseFunction, the target node and the two factories. Each edit asks the FunctionFactory
 * for a new ClauseFunction, stores it in place of the old one, then calls fireModelChanged, which
 * refreshes the table and notifies listeners. The table registers one such listener to keep
 * exactly one row selected at the model's current row. The cell renderers call
 * getHtmlFormattedExpressionText, which parses one side of a single against the target node with
 * the model's expression factory and turns the result into HTML, so that factory must be set
 * before rows are rendered.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstExpression;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.text.MessageFormat;
import java.util.EventListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.FunctionFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.document.xq.model.expression.XqXQueryExpressionFactory;
import workshop.xml.mapper.document.xq.model.util.Utils;

public class ClauseFunctionTable extends JTable {
    /**
     * All labels, icon names and the operator font pattern come from this bundle.
     * ResourceBundle.getString throws MissingResourceException for an absent key, so a missing key
     * fails when the class initialises.
     */
    static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.clausebuilder");

    private static  String VAR_DECLARATION = rsrcPkg.getString("lblVarDeclaration");
    private static  String EXPR_SINGLE = rsrcPkg.getString("lblExprSingle");
    private static  String OPERATOR_COLUMN_NAME = rsrcPkg.getString("columnNameOperator");
    /**
     * The order here matches the column index switches in setupTableColumns and getValueAt: 0 is
     * the left side, 1 the operator and 2 the right side.
     */
    private static  String[] _columnNames = { VAR_DECLARATION, OPERATOR_COLUMN_NAME, EXPR_SINGLE };
 
    /**
     * Renderers are attached per column in setupTableColumns, so these declared classes do not
     * decide which renderer paints a cell.
     */
    private static Class[] _columnTypes = { String.class, String.class, String.class };
    
    /**
     * Pixel padding before the content of a left-hand cell, before any nesting indent is added.
     */
    private static int LHS_EXPRESSION_CELL_LEFT_BORDER = 5;
    /**
     * Pixels added per nesting level in the left-hand cell, both for its padding and for where
     * paintComponent and drawAncestorLines place their fills and lines.
     */
    private static int LHS_EXPRESSION_CELL_INDENT = 20;
    /**
     * Left padding in pixels of a right-hand cell, applied only when the table was built with
     * indentRHS true.
     */
    private static int RHS_EXPRESSION_CELL_INDENT = 10;
    
    private static Color ANCESTOR_LINE_COLOR = new Color( 206, 207, 206 );
    
    private static Color JOIN_CONDITION_COLOR = new Color( 0, 0, 206 );
    private static Color STRING_LITERAL_COLOR = new Color( 0, 130, 132 );
    private static Color NUMERIC_LITERAL_COLOR = new Color( 0, 0, 255 );
    
    private static Color SELECTED_TEXT_COLOR = new Color( 255, 255, 255 );
    /**
     * Fill colour behind a selected row, used by all three renderers in place of the table
     * background.
     */
    private static Color SELECTED_BACKGROUND_COLOR = new Color( 165, 186, 214 );
    
    private static Icon JOIN_CONDITION_ICON = ResourceUtil.getIcon( rsrcPkg.getString( "iconJoinCondition" ) );  
    private static Icon CONDITION_ICON = ResourceUtil.getIcon( rsrcPkg.getString( "iconCondition" ) );
    
    /**
     * Selectors for getHtmlFormattedExpressionText: the whole single, only its left side, or only
     * its right side.
     */
    protected static final int EXPRESSION_PART_WHOLE = 1;
    protected static final int EXPRESSION_PART_LHS = 2;
    protected static final int EXPRESSION_PART_RHS = 3;
    
    
    /**
     * displayColumnHeaders false removes the header entirely; indentRHS is passed on to the
     * right-hand renderer. The model is created here, so callers reach it by casting getModel() to
     * ClauseTableModel to set factories and the clause.
     */
    public ClauseFunctionTable( boolean displayColumnHeaders, boolean indentRHS ) {
        super();

        // The model must be installed before setupTableColumns, because JTable creates its column
        // model from the model's column count, and setupTableColumns reads columns 0 to 2 from it.
        setModel( new ClauseTableModel() );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setShowGrid( false );
        setIntercellSpacing( new Dimension( 0, 0 ) );
        setColumnSelectionAllowed( false );
        setRowSelectionAllowed( true );
        setDragEnabled( false );
        setupTableColumns( indentRHS );
        
        if( !displayColumnHeaders ) {
            setTableHeader( null );
        } else {
            // Column order is fixed, because renderers and getValueAt are keyed by column index.
            getTableHeader().setReorderingAllowed( false );
        }

        ClauseTableModel model = (ClauseTableModel) getModel();
        // After every model change, the row stored as the model's current row is selected again,
        // so a rebuilt clause keeps its highlighted row. A negative current row falls back to row
        // 0, for example -1 selects row 0.
        model.addModelChangedListener( new ClauseModelChangedListener() {
            public void modelChanged( ClauseTableModel model, int type ) {
            	int selRow = model._currRow;
                if ( selRow < 0 || selRow > model.getRowCount() ) {
                	selRow = 0;
                }
                // changeSelection also scrolls the row into view when autoscrolls is on. The
                // setSelectionInterval call that follows forces the selection to exactly this one
                // row, whatever the toggle and extend flags did.
                changeSelection( selRow, 1, true, true );
                getSelectionModel().setSelectionInterval( selRow, selRow );
            }
        } );
    }
    
    
    /**
     * Gives each column its own renderer instance and a preferred width of 250, 20 and 250 pixels,
     * so the narrow operator column sits between two wide expression columns.
     */
    private void setupTableColumns( boolean indentRHS ) {
        Object renderer = null;
        TableColumn column;
    
        for( int i=0; i < _columnNames.length; i++ ) {
            column = getColumnModel().getColumn( i );
            switch( i ) {
                case 0: // column for expressions to the left of the operator
                    column.setPreferredWidth( 250 );
                    column.setCellRenderer( new LHSExpressionCellRenderer() );
                    break;
                    
                case 1: // column for the operators
                    column.setPreferredWidth( 20 );
                    column.setCellRenderer( new OperatorCellRenderer( ) );
                    break;
                    
                case 2: // column for expressions to the right of the operator
                    column.setPreferredWidth( 250 );
                    column.setCellRenderer( new RHSExpressionCellRenderer( indentRHS ) );
                    break;
            }
        }
        
    }
    
    /**
     * Reads the target node and expression factory from the model, parses the chosen text of cs
     * against that node, builds an AST expression from the parsed part and formats it as HTML
     * through Utils; useFullExpansion is passed straight through. The factory is cast to
     * XqXQueryExpressionFactory, so a factory of any other type causes a ClassCastException here.
     */
    protected String getHtmlFormattedExpressionText( ClauseFunction.ClauseSingle cs, int type, boolean useFullExpansion ) {
        MapperNodePeer targetNode = ((ClauseTableModel) getModel()).getTargetNode();
        ExpressionFactory ef = ((ClauseTableModel) getModel()).getExpressionFactory();
        XQAstExpression xqaexp = null;

        StringBuffer sb = new StringBuffer( "" );
        switch( type ) {
        case EXPRESSION_PART_LHS: 
            {
                // as we are dealing with a clause single, the LHS is equivalent to an ExpressionPart type left
                ExpressionFactory.ExpressionPart leftPart = ((XqXQueryExpressionFactory)ef).parse( targetNode, escapeWildcards( cs.getLHSCellValue() ));
                // A null parse result leaves xqaexp null, so the method returns an empty string
                // and the cell shows no text.
                if( leftPart != null ) {
                    xqaexp = ((XqXQueryExpressionFactory)ef).buildExpressionPart( targetNode, leftPart );
                }               
            }
            break;
        case EXPRESSION_PART_RHS: 
            {
                // as we are dealing with a clause single, the RHS is equivalent to an ExpressionPart type right
                ExpressionFactory.ExpressionPart rightPart = ((XqXQueryExpressionFactory)ef).parse( targetNode, escapeWildcards( cs.getRHSCellValue() ));
                if( rightPart != null ) {
                    xqaexp = ((XqXQueryExpressionFactory)ef).buildExpressionPart( targetNode, rightPart );
                } 
            }
            break;
            
        case EXPRESSION_PART_WHOLE:   
            {
                ExpressionFactory.ExpressionPart rightPart = ((XqXQueryExpressionFactory)ef).parse( targetNode, escapeWildcards( cs.getALLExpressionValue() ));
                xqaexp = ((XqXQueryExpressionFactory)ef).buildExpressionPart( targetNode, rightPart );
            }
            break;
        }
        
        // Every branch that produced no AST reaches this point with xqaexp null and returns an
        // empty string rather than null.
        if( xqaexp != null ) {
            return( Utils.getHtmlFormattedExpression( xqaexp, useFullExpansion ));    
        }
        return( "" );
    }
    
    private String escapeWildcards( String text ) {
        // the text is currently returned unchanged
        return( text );
    }
    
    /**
     * A cell renderer for the left-hand side of the where clause
     */
    protected class LHSExpressionCellRenderer implements TableCellRenderer {

        public LHSExpressionCellRenderer() {
        }
        
        /**
         * A new panel is built on every call, so the HTML formatting is redone on each repaint of
         * the cell. Any value that is not a ClauseSingle yields null.
         */
        public Component getTableCellRendererComponent( JTable table, Object value,
                                                        final boolean isSelected, boolean hasFocus,
                                                        int row, int col ) {
            
            if( value instanceof ClauseFunction.ClauseSingle ) {
                return( new LHSExpressionCellPanel( (ClauseFunction.ClauseSingle) value, isSelected, row ) );
            }
            return( null ); 
        }

        /**
         * A panel which contains the actual expression.
         */
        private class LHSExpressionCellPanel extends JPanel {
            /**
             * Nesting depth that paintComponent uses to place the start of its selection fill.
             */
            private int _indent;
            private boolean _isSelected;
            private ClauseFunction.ClauseSingle _varClause;
            /**
             * The table row this panel renders, the starting point for the sibling and parent
             * searches.
             */
            private int _row;

            public LHSExpressionCellPanel( ClauseFunction.ClauseSingle varClause, 
                                            boolean isSelected,
                                            int row ) {
                super();
                _varClause = varClause;
                _isSelected = isSelected;
                _row = row;
                
                setBackground( ClauseFunctionTable.this.getBackground() );
                setLayout( new BorderLayout() );
                setOpaque( false );

                Expression parent = null;
                int pad = LHS_EXPRESSION_CELL_LEFT_BORDER;
                _indent = 0;
                while( parent != null ) {
                    pad += LHS_EXPRESSION_CELL_INDENT;
                    parent = parent.getParent();
                    _indent++;
                }
                
                // The empty border shifts the label right by pad pixels, with the 5-pixel left
                // border when no levels are added.
                setBorder( new EmptyBorder( 0, pad, 0, 0 ) );
                
                JLabel varDeclLabel = null;
                String leftLabelValue = null;
                String titleText = null;
                // The label shows the short form of the left side only, while titleText holds the
                // whole single fully expanded.
                if( varClause != null ) {
                    leftLabelValue = getHtmlFormattedExpressionText( varClause, EXPRESSION_PART_LHS, false );
                    titleText = getHtmlFormattedExpressionText( varClause, EXPRESSION_PART_WHOLE, true );
                    
                } else {
                    leftLabelValue = varClause.toString();
                }
                
                varDeclLabel = new JLabel( leftLabelValue );
                if( varClause!= null ) {
                    // Rows with a clause single get a bold label in the join-condition colour.
                    varDeclLabel.setFont(varDeclLabel.getFont().deriveFont( Font.BOLD) );
                    varDeclLabel.setForeground( JOIN_CONDITION_COLOR );
                } else {
                    setToolTipText( titleText );
                } 
              
                // The join-condition icon goes with a non-null single and the plain condition icon
                // otherwise.
                varDeclLabel.setIcon( varClause != null ? JOIN_CONDITION_ICON : CONDITION_ICON );
               
                add( varDeclLabel, BorderLayout.CENTER );
            }
            
            /**
             * start works out to LEFT_BORDER plus _indent times the indent, for example 5 + 0 = 5
             * at depth 0 and 5 + 20 = 25 at depth 1. The selection or background colour fills from
             * there to the right edge. Swing paints children after paintComponent, so the label is
             * drawn over this fill.
             */
            public void paintComponent( Graphics g ) {
                super.paintComponent( g );
                
                g.setColor( ANCESTOR_LINE_COLOR );
                
                
                int start = ClauseFunctionTable.LHS_EXPRESSION_CELL_LEFT_BORDER + ((_indent - 1) * LHS_EXPRESSION_CELL_INDENT) + LHS_EXPRESSION_CELL_INDENT;
                g.setColor( _isSelected ? SELECTED_BACKGROUND_COLOR : ClauseFunctionTable.this.getBackground() );
                g.fillRect( start, 0, getWidth() - start, getHeight() );
            }
            
            /**
             * Linear scan of the rows after this one, comparing each row's single with equals and
             * stopping at the first match. Every index it visits is within the row count, so
             * getClauseSingleAtRow does not return null there.
             */
            private boolean isSiblingBelow( Expression expression ) {
                ClauseTableModel model = (ClauseTableModel) ClauseFunctionTable.this.getModel();
                // start at the row after this row and look for a row holding the given expression
                
                for( int i=_row + 1; i < model.getRowCount(); i++ ) {
                    if( model.getClauseSingleAtRow( i ).equals( expression )) {
                        return( true );
                    }
                }
                return( false );
            }
            
            /**
             * Mirror of isSiblingBelow that walks upward from the row above this one, ending when
             * the index reaches 0.
             */
            private boolean isSiblingAbove( Expression expression ) {
                ClauseTableModel model = (ClauseTableModel) ClauseFunctionTable.this.getModel();
                // start at the row above this row and look for a row holding the given expression

                for( int i=_row - 1; i > 0; i-- ) {
                    if( model.getClauseSingleAtRow( i ).equals( expression )) {
                        return( true );
                    }
                }
                return( false );
            }
            
            /**
             * The parent is cast to ComplexExpression, so a parent of another expression type
             * throws ClassCastException. A top-level expression has no parent and gives false.
             */
            private boolean isParentBelow( Expression expression ) {
                ComplexExpression parent = (ComplexExpression) expression.getParent();

                if( parent == null ) {
                    return( false );
                }
                ClauseTableModel model = (ClauseTableModel) ClauseFunctionTable.this.getModel();
                // start at the row after this row and look for a row holding the parent
                
                for( int i=_row + 1; i < model.getRowCount(); i++ ) {
                    if( model.getClauseSingleAtRow( i ).equals( parent )) {
                        return( true );
                    }
                }
                return( false );
            }
            
            /**
             * Same search as isParentBelow but walking upward from the row above this one.
             */
            private boolean isParentAbove( Expression expression ) {
                ComplexExpression parent = (ComplexExpression) expression.getParent();

                if( parent == null ) {
                    return( false );
                }
                ClauseTableModel model = (ClauseTableModel) ClauseFunctionTable.this.getModel();
                // start at the row above this row and look for a row holding the parent
                
                for( int i=_row - 1; i > 0; i-- ) {
                    if( model.getClauseSingleAtRow( i ).equals( parent )) {
                        return( true );
                    }
                }
                return( false );
            }
            
            /**
             * Walks up the ancestor chain one level per step, decreasing indentLevel each time. It
             * draws a full-height vertical line at that level's x position when the chain
             * continues both above and below this row. For example, indentLevel 2 gives lineX = 5
             * + 1 * 20 = 25. The loop stops at the root or when the level goes below 0.
             */
            private void drawAncestorLines( Graphics g, int indentLevel, Expression exp ) {
                ComplexExpression parent = (ComplexExpression) exp.getParent();
                Expression previousParent = exp;
                while( indentLevel >= 0 && parent != null ) {
                    int lineX = LHS_EXPRESSION_CELL_LEFT_BORDER + ((indentLevel - 1) * LHS_EXPRESSION_CELL_INDENT);
                    if(( isParentBelow( previousParent ) && isParentAbove( parent )) ||
                       ( isParentAbove( previousParent ) && isParentBelow( parent ))) {
                        g.drawLine( lineX, 0, lineX, getHeight() );
                    }
                    
                    previousParent = parent;
                    parent = (ComplexExpression) parent.getParent();
                    indentLevel--;
                }
            }
        }
    }

    /**
     * One label instance paints every operator cell, as in the usual Swing renderer pattern, so
     * all its properties are set again on each call.
     */
    private class OperatorCellRenderer extends JLabel implements TableCellRenderer {

        private OperatorCellRenderer() {
            super();
            // Opaque is needed so the background set in getTableCellRendererComponent actually
            // fills the cell.
            setOpaque( true );
        }

        private String getHtmlEscapedOperatorValue( String opval ) {
            if( opval.equals( " in " ) ) {
                return( " in " );
            } else if( opval.equals( " := " ) ) {
                return( " := " );
            } else if( opval.equals( " return " ) ) {
                return( " return " );
            }
            return( opval );
        }
        
        public Component getTableCellRendererComponent( JTable table, Object value, 
                                                        boolean isSelected, boolean hasFocus,
                                                        int row, int col ) {
            if(( value != null ) && value instanceof String ) {
                setHorizontalAlignment( JLabel.CENTER );
                String newOpValue = getHtmlEscapedOperatorValue((String) value);
                // The operator replaces {0} in the bundle's conditionsListFont pattern.
                // MessageFormat treats single quotes in that pattern as quoting, so they must be
                // doubled to appear literally.
                String fontedString = MessageFormat.format( rsrcPkg.getString( "conditionsListFont" ) , 
                                          new Object[] { newOpValue });

                setText( fontedString );
            }
            // The background is updated on every call, even when no text was set, so selected rows
            // stay highlighted across this column.
            setBackground( isSelected ? SELECTED_BACKGROUND_COLOR : ClauseFunctionTable.this.getBackground() );
            return( this );
        }
    }
    
    /**
     * A cell renderer for the right-hand side of the where clause
     */
    protected class RHSExpressionCellRenderer implements TableCellRenderer {
        private boolean _indentRHS;
        
        public RHSExpressionCellRenderer( boolean indentRHS ) {
            _indentRHS = indentRHS;
        }

        /**
         * Builds a new panel per call whose paintComponent fills the whole cell with the selection
         * or table background. The label added later is painted over that fill.
         */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col ) {
            JPanel result = new JPanel() {
                public void paintComponent( Graphics g ) {
                    super.paintComponent( g );
                    g.setColor( isSelected ? SELECTED_BACKGROUND_COLOR : ClauseFunctionTable.this.getBackground() );
                    g.fillRect( 0, 0, getWidth(), getHeight() );
                }
            };
            result.setBackground( ClauseFunctionTable.this.getBackground() );
            result.setLayout( new BorderLayout() );
            result.setOpaque( false );
            // indentRHS is fixed at construction, so every right-hand cell in this table gets the
            // same 10-pixel or zero padding.
            result.setBorder( new EmptyBorder( 0, _indentRHS ? RHS_EXPRESSION_CELL_INDENT : 0, 0, 0 ) );
            
            // The value passed should be a ClauseFunction.ClauseSingle instance
            if( value instanceof ClauseFunction.ClauseSingle ) {
                JLabel label = new JLabel();
                ClauseFunction.ClauseSingle cs = (ClauseFunction.ClauseSingle) value;
                if( cs != null ) {
                    // The label shows the short form of the right side, while the tooltip shows
                    // the same side fully expanded.
                    String rhsStr = ClauseFunctionTable.this.getHtmlFormattedExpressionText( cs, EXPRESSION_PART_RHS, false );
                    String fullStr = ClauseFunctionTable.this.getHtmlFormattedExpressionText( cs, EXPRESSION_PART_RHS, true );
                    label.setText( rhsStr );
                    result.setToolTipText( fullStr );
                } else {
                    label.setForeground( ClauseFunctionTable.this.getForeground() );
                    label.setText( "" );
                }
                result.add( label );
            } else{
            	// Only ClauseSingle values are rendered; anything else, including null, gives no
            	// component.
            	return null;
            }
            return( result );
        }
    }
    
    /**
     * Rows map one to one onto the clause's singles in list order. With no clause set, there are
     * zero rows and every cell is null.
     */
    public class ClauseTableModel extends AbstractTableModel {
        /**
         * Change kinds passed to fireModelChanged by the editing methods.
         */
        public final static int EXPRESSION_SET = 1;
        public final static int EXPRESSION_ADDED = 2;
        public final static int EXPRESSION_INSERTED = 3;
        public final static int EXPRESSION_MOVED = 4;
        public final static int EXPRESSION_REMOVED = 5;
        public final static int EXPRESSION_UPDATED = 6;
        public final static int JOIN_CONDITION_CHANGED = 7;
        
        /**
         * Needed by every editing method; these delegate to it and replace _clause with the clause
         * it returns.
         */
        private FunctionFactory _functionFactory;
        /**
         * Read by the table through getExpressionFactory when rendering. It must be an
         * XqXQueryExpressionFactory for getHtmlFormattedExpressionText to work.
         */
        private ExpressionFactory _expressionFactory;
        /**
         * Node the expressions are parsed against. It is set only through setClause, and reset
         * leaves it unchanged.
         */
        private MapperNodePeer _targetNode;
        
        /**
         * Listeners are stored under the ClauseModelChangedListener class key, which getListeners
         * uses again in fireModelChanged.
         */
        private EventListenerList _listeners = new EventListenerList();

        /**
         * null means no clause is loaded; getRowCount then returns 0, while getClauseSingleAtRow
         * requires a non-null clause.
         */
        private ClauseFunction _clause; 
        /**
         * The row that updateCurrentClauseSingle acts on and that the table reselects after each
         * change. It is written only by setCurrentRow and is separate from the table selection
         * returned by getCurrentRow.
         */
        private int _currRow;

        public void setExpressionFactory( ExpressionFactory ef ) {
            _expressionFactory = ef;
        }

        public ExpressionFactory getExpressionFactory() {
            return( _expressionFactory );
        }
        
        public void setFunctionFactory( FunctionFactory factory ) {
            _functionFactory = factory;
        }
        
        public FunctionFactory getFunctionFactory() {
            return _functionFactory;
        }
        
        public MapperNodePeer getTargetNode() {
            return( _targetNode );
        }
        
        public void addModelChangedListener( ClauseModelChangedListener listener ) {
            _listeners.add( ClauseModelChangedListener.class, listener );
        }
        
        public void removeModelChangedListener( ClauseModelChangedListener listener ) {
            _listeners.remove( ClauseModelChangedListener.class, listener );
        }
        
        public int getRowCount() {
            if( _clause != null ) {
                return( getRowCountForExpression( _clause ) );
            } else {
                return( 0 );
            }
        }
        
        public int getColumnCount() {
            return( _columnNames.length );
        }
        
        public String getColumnName( int column ) { 
            return( _columnNames[column] );
        }
        
        public Class getColumnClass( int column ) {
            return( _columnTypes[column] );
        }

        /**
         * Columns 0 and 2 both return the whole ClauseSingle, and each renderer picks its own
         * side. Column 1 returns an operator string chosen by the clause type, and falls back to
         * the single for other types. A row outside the clause gives null.
         */
        public Object getValueAt( int row, int column ) {
            if( _clause != null ) {
                ClauseFunction.ClauseSingle rowSingle = getClauseSingleAtRow( row );
                if( rowSingle != null )
               { 
                    switch( column ) {
                        case 0: 
                            return( rowSingle );
                        case 1:
                            switch(_clause.getClauseType()){
                            case ClauseFunction.CLAUSE_TYPE_FOR:
                               return Expression.ALL_OPS_STRING[6]; 
                            case ClauseFunction.CLAUSE_TYPE_LET:
                               return Expression.ALL_OPS_STRING[7];
                            case ClauseFunction.CLAUSE_TYPE_CASE:
                               return Expression.ALL_OPS_STRING[8];        	
                         
                            }
                         
                            return( rowSingle );
                        case 2:
                            return( rowSingle );
                    }
                }
                
            }
            return( null );
        }
        
        /**
         * Clears only the clause, so the target node and factories survive for the next setClause.
         */
        public void reset() {
            _clause = null;
            fireModelChanged( EXPRESSION_SET );
        }
        
        public void setClause( MapperNodePeer targetNode, ClauseFunction clause ) {
            _targetNode = targetNode;
            _clause = clause;
            fireModelChanged( EXPRESSION_SET );
        }
        
        /**
         * The factory returns the updated clause, which replaces the held one. _functionFactory
         * must be set first, as all the editing methods below need it.
         */
        public void addClauseSingle( ClauseFunction.ClauseSingle singles ) {
            _clause = _functionFactory.addToClauseFunction( _clause, singles);
            fireModelChanged( EXPRESSION_ADDED );
        }
        
        public void removeClauseSingle( ClauseFunction.ClauseSingle singles ) {
            _clause = _functionFactory.removeFromClauseFunction( _clause, singles );
            fireModelChanged( EXPRESSION_REMOVED );
        }
        
        /**
         * The single currently at row is the reference the factory inserts above or below,
         * depending on insertAbove.
         */
        public void insertClauseSingle( ClauseFunction.ClauseSingle single, int row, boolean insertAbove ) {
            ClauseFunction.ClauseSingle refSingle = getClauseSingleAtRow( row );
            _clause = _functionFactory.insertToClauseFunction( _clause, single, refSingle, insertAbove );
            fireModelChanged( EXPRESSION_INSERTED );
        }
        
        /**
         * Acts on the stored _currRow, not on the table's live selection.
         */
        public void updateCurrentClauseSingle( ClauseFunction.ClauseSingle singles ) {
            updateClauseSingle( singles, _currRow );
        }
        
        public void updateClauseSingle( ClauseFunction.ClauseSingle singles, int row ) {
            ClauseFunction.ClauseSingle refSingle = getClauseSingleAtRow( row );
            _clause = _functionFactory.updateClauseFunction( _clause, singles, refSingle );
            fireModelChanged( EXPRESSION_UPDATED );
        }
        
        /**
         * Clones the row's single and sets the nested function on the clone, so the original stays
         * unchanged and can serve as refSingle for the factory to locate. The row must be valid,
         * because a null refSingle cannot be cloned.
         */
        public void updateNestedFunction(Function nestedFunc, int row) {
            ClauseFunction.ClauseSingle refSingle = getClauseSingleAtRow( row );  
            ClauseFunction.ClauseSingle newSingle = (ClauseFunction.ClauseSingle) refSingle.clone();
            newSingle.setNestedFunction(nestedFunc);
            _clause = _functionFactory.updateClauseFunction( _clause, newSingle, refSingle );
            fireModelChanged( EXPRESSION_UPDATED );
        }
        
        public void updateJoinCondition( int row, boolean isJoin ) {
            getClauseSingleAtRow( row );
        }
        
        /**
         * Edits the held clause in place rather than through the factory. It removes the first
         * equal single at index i and reinserts it at i+1 or i-1 of the shortened list. For
         * example, moving down from index 2 puts it at 3, after the single that was at 3, which
         * swaps the two. A null single returns without firing a change.
         */
        public void moveClauseSingle( ClauseFunction.ClauseSingle single, boolean downOne ) {
            if( single == null ) {
                return;
            }
            for( int i = 0; i < getClause().getClauseSingles().size(); i++) {
                ClauseFunction.ClauseSingle singles= getClause().getClauseSingleAt( i );
                if( singles.equals( single ) ) {
                    getClause().removeSingleChild(singles);
                    getClause().insertSingleChild( single, downOne ? i + 1 : i - 1 );
                    fireModelChanged( EXPRESSION_MOVED );
                    return;
                }
            }   
        }
        
        public ClauseFunction getClause() {
            return( _clause );
        }
        
        /**
         * Bounds-checks the row and returns null outside 0 to count-1. _clause is dereferenced
         * first, so it must be non-null.
         */
        public ClauseFunction.ClauseSingle getClauseSingleAtRow( int row ) {
            if(( row >= 0 ) && ( row < _clause.getClauseSingleCount())) {
                return( (ClauseFunction.ClauseSingle) _clause.getClauseSingles().get(row) );
               
            }
            return( null );
        }
        
        /**
         * Reverse lookup: returns the index of the first row whose single equals the argument, or
         * -1 when none matches.
         */
        public int getClauseSingleAtRow( ClauseFunction.ClauseSingle  single ) {
            for( int i=0; i < getRowCount(); i++ ) {
                if( getClauseSingleAtRow( i ).equals( single )) {
                    return( i );
                }
            }
            return( -1 );
        }
        
        private int getRowCountForExpression( ClauseFunction c ) {
            return c != null ? c.getClauseSingleCount() : 0;
        }
        
        /**
         * Returns the single one row before or after origRow, or null when that row is outside the
         * clause.
         */
        private ClauseFunction.ClauseSingle getChildExpressionFromRow( ComplexExpression parent, 
                                                 int origRow, 
                                                 boolean previous ) {
            int tgtRow = previous ? origRow - 1 : origRow + 1;
            return( getClauseSingleAtRow( tgtRow ) );
        }

        
        /**
         * Listeners run after the table refresh, so the selection listener reselects against the
         * new row count.
         */
        protected void fireModelChanged( int changeType ) {
            fireTableDataChanged();             // since rows may have been added or removed
            ClauseModelChangedListener[] listeners = (ClauseModelChangedListener[]) 
                _listeners.getListeners( ClauseModelChangedListener.class );
            for( int i=0; i < listeners.length; i++ ) {
                listeners[i].modelChanged( this, EXPRESSION_SET );
            }
        }
        
        public void updateCurrentClauseSingle(Function f)
        {
            updateNestedFunction(f, _currRow);
        }
        /**
         * Reads the table's selected row, which is -1 when nothing is selected, not the stored
         * _currRow.
         */
        public int getCurrentRow() { return ClauseFunctionTable.this.getSelectedRow(); }
        /**
         * Stores the row and refreshes; through fireModelChanged, the table's listener then
         * selects this row.
         */
        public void setCurrentRow( int row ) { _currRow = row; fireTableDataChanged(); fireModelChanged(EXPRESSION_UPDATED); }
    }

    /**
     * Called by fireModelChanged after every change; the table's own constructor registers one to
     * restore the selection.
     */
    public interface ClauseModelChangedListener extends EventListener {
        public void modelChanged( ClauseTableModel model, int type );
    }
}
