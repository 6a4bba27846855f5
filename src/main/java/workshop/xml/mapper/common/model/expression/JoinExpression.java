package workshop.xml.mapper.common.model.expression;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * This is a join expression.
 */
public class JoinExpression extends ConditionExpression {

    /////////////////////////////////////////////////////////////////////////
    // Public constructors.
    /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a condition with operator 4 for given source paths that
     * referes merge node tree.
     */
    public JoinExpression(MapperNodePeer target, SourcePath leftSrcPath, 
        SourcePath rightSrcPath) {
        // Uses the equality operator with no cast functions on either side. The six-argument
        // constructor sets both sides to the DATA type.
        this(target, leftSrcPath, null, rightSrcPath, null, Expression.EQ);
    }

    /**
     * Creates a join condition for given source paths and operator that 
     * referes merge node tree.
     */
    public JoinExpression(MapperNodePeer target, SourcePath leftSrcPath, 
        SourcePath rightSrcPath, int operator) {
        this(target, leftSrcPath, null, rightSrcPath, null, operator);
        // Both sides are printed with getDataString rather than as XPath.
        _lhsExprType = ExpressionFactory.ExpressionPart.DATA;
        _rhsExprType = ExpressionFactory.ExpressionPart.DATA;
    }

    /**
     * Creates a join condition using two different expression parts.
     * Each expression can be a xpath expression or a user defined
     * expression
     */
    public JoinExpression(MapperNodePeer target, 
        ExpressionFactory.ExpressionPart lhsPart, 
        ExpressionFactory.ExpressionPart rhsPart, int operator) {
        // delegate with null paths first,
        // then set the part of the variables to actual value
        this(target,  null, null, null, null, operator);
        
        // These checks run only when assertions are enabled (-ea). A CONSTANT part is rejected
        // here. With assertions off, any other type falls through to the cast-function branch
        // below.
        assert((lhsPart.getType() == ExpressionFactory.ExpressionPart.DATA || 
           lhsPart.getType() == ExpressionFactory.ExpressionPart.XPATH ||
           lhsPart.getType() == ExpressionFactory.ExpressionPart.XPATH_TEXT ||
           lhsPart.getType() == ExpressionFactory.ExpressionPart.USER)): 
           "the LHS expression is not a xpath or user expression";
        assert((rhsPart.getType() == ExpressionFactory.ExpressionPart.DATA || 
           rhsPart.getType() == ExpressionFactory.ExpressionPart.XPATH ||
           rhsPart.getType() == ExpressionFactory.ExpressionPart.XPATH_TEXT ||
           rhsPart.getType() == ExpressionFactory.ExpressionPart.USER)): 
           "the RHS expression is not a xpath or user expression";
           
        // The source path is kept even for a USER side, so getSourcePaths and refresh still
        // include it.
        _leftSrcPath = lhsPart.getSourcePath();
        // For a USER side the cast function stays null. Rendering prints the user function instead
        // of the variable.
        if (lhsPart.getType() == ExpressionFactory.ExpressionPart.USER) {
            _leftUserFunction = lhsPart.getValue();
        } else {
            _leftCastFunction = lhsPart.getCastFunction();
        }
        // This must come after the delegated constructor, which set both types to DATA.
        _lhsExprType = lhsPart.getType();
        
        _rightSrcPath = rhsPart.getSourcePath();
        if (rhsPart.getType() == ExpressionFactory.ExpressionPart.USER) {
            _rightUserFunction = rhsPart.getValue();
        } else {
            _rightCastFunction = rhsPart.getCastFunction();
        }
        _rhsExprType = rhsPart.getType();
    }
    
    /**
     * Creates a join condition for given source paths and operator that
     * referes merge node tree.
     */
    public JoinExpression(MapperNodePeer target, SourcePath leftSrcPath, 
        String leftCastFunction, SourcePath rightSrcPath, 
        String rightCastFunction, int operator) {
        // refresh later reads _target, which this call stores, to build the source variables.
        super(target);
        _leftSrcPath = leftSrcPath;
        _leftCastFunction = leftCastFunction;
        _rightSrcPath = rightSrcPath;
        _rightCastFunction = rightCastFunction;
        _operator = operator;
        // With DATA, each side prints through getDataString unless a later constructor overrides
        // the type.
        _lhsExprType = ExpressionFactory.ExpressionPart.DATA;
        _rhsExprType = ExpressionFactory.ExpressionPart.DATA;
    }


    /////////////////////////////////////////////////////////////////////////
    // Accessor methods.
    /////////////////////////////////////////////////////////////////////////

    public int getType() {
        return Expression.JOIN;
    }

    /**
     * The variables are null until refresh has run. Call refresh before rendering any side that
     * has no user function.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        if (_leftUserFunction != null) {
            b.append(_leftUserFunction);
        } else {
            toString(b, _leftCastFunction, _leftVariable, _lhsExprType);
        }
        // _operator indexes OP_STRING directly, so a value outside the table throws
        // ArrayIndexOutOfBoundsException.
        b.append(OP_STRING[_operator]);
        if (_rightUserFunction != null) {
            b.append(_rightUserFunction);
        } else {
            toString(b, _rightCastFunction, _rightVariable, _rhsExprType);
        }
        return b.toString();
    }

    public String getOperatorValue() {
        // This reads ALL_OPS_STRING, but toString reads OP_STRING, so the operator text here can
        // differ from the text in toString.
        return ALL_OPS_STRING[_operator];
    }

    public int getOperator() {
        return _operator;
    }

    /**
     * Gives the same left-hand text that toString prints, without the operator.
     */
    public String getLHSExpressionValue() {
        StringBuffer buffer = new StringBuffer();
        if (_leftUserFunction != null) {
            buffer.append(_leftUserFunction);
        } else {
            toString(buffer, _leftCastFunction, _leftVariable, _lhsExprType);
        }
        return buffer.toString();
    }

    /**
     * Gives the same right-hand text that toString prints, without the operator.
     */
    public String getRHSExpressionValue() {
        StringBuffer buffer = new StringBuffer();
        if (_rightUserFunction != null) {
            buffer.append(_rightUserFunction);
        } else {
            toString(buffer, _rightCastFunction, _rightVariable, _rhsExprType);
        }
        return buffer.toString();
    }

    /** 
     * Print the expression for the cast function and a variable.
     * No cast function is printed if cast function is null. Prints
     * xpath if expression type is 3 or 4 (with "/text()" appended
     * for 4), otherwise prints data.
     *  
     * @param b the buffer to print this information
     * @param castFunction the cast function to be used
     * @param variable the variable to be printed
     * @param exprType the type of the expression
     */
    private void toString(StringBuffer b , String castFunction, Variable variable, int exprType) {
        // The cast wraps either form. For example, cast "number" with XPATH_TEXT gives "number(" +
        // xpath + "/text())".
        if (castFunction != null) {
            b.append(castFunction);
            b.append('(');
        }
        // Every type except XPATH and XPATH_TEXT prints the data string, including DATA and USER.
        if (exprType != ExpressionFactory.ExpressionPart.XPATH_TEXT && exprType != ExpressionFactory.ExpressionPart.XPATH) {
            b.append(Variable.getDataString(variable));
        } else {
            b.append(Variable.getXPathString(variable));
            if (exprType == ExpressionFactory.ExpressionPart.XPATH_TEXT) {
                b.append("/text()");
            }
        }
        if (castFunction != null) {
            b.append(')');
        }
    }

    public SourcePath[] getSourcePaths() {
        // The array always has two entries, and either entry may be null. MixedExpression instead
        // drops a null path.
        return new SourcePath[] { _leftSrcPath, _rightSrcPath };
    }

    public void refresh() {
        // Both variables are rebuilt from the current paths, replacing any earlier ones.
        _leftVariable = VariableFactory.createSourceVariable(_target, _leftSrcPath, false);
        _rightVariable = VariableFactory.createSourceVariable(_target, _rightSrcPath, false);
    }

    /////////////////////////////////////////////////////////////////////////
    // Private members.
    /////////////////////////////////////////////////////////////////////////

    /** Source node on left-hand side of equation. */
    private SourcePath _leftSrcPath;

    /** Cast function for source node on left-hand side of equation. */
    private String _leftCastFunction;

    /** User defined function for source node on left-hand side of equation. */
    private String _leftUserFunction;

    /** Expression for source node on left-hand side of equation. */
    private Variable _leftVariable;

    /** LHS Expression type. */
    private int _lhsExprType;

    /** Source node on right-hand side of equation. */
    private SourcePath _rightSrcPath;

    /** Cast function for source node on right-hand side of equation. */
    private String _rightCastFunction;

    /** User defined function for source node on right-hand side of equation. */
    private String _rightUserFunction;

    /** Expression for source node on right-hand side of equation. */
    private Variable _rightVariable;

    /** RHS Expression type. */
    private int _rhsExprType;

    /** Operator. */
    private int _operator;

}
