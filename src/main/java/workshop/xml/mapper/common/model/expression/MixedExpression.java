package workshop.xml.mapper.common.model.expression;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.ExpressionFactory;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * This is a mixed expression that is composed from a source variable
 * and a primitive expression with a simple operator.
 */
public class MixedExpression extends ConditionExpression {

    /////////////////////////////////////////////////////////////////////////
    // Public constructors.
    /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a mixed condition for given source path and user text
     * that refers to merge node tree peer. The left-hand side
     * expression type defaults to 0.
     */
    public MixedExpression(MapperNodePeer target, SourcePath sourcePath, 
        String castFunction, String userText, int operator) {
        // No user function is set, so the left side always prints in its cast/data form.
        super(target);
        _srcPath = sourcePath;
        _castFunction = castFunction;
        _operator = operator;
        _userText = userText;
        _lhsExprType = ExpressionFactory.ExpressionPart.DATA;
    }

    /**
     * Creates a mixed condition for given expression parts
     * that refers to merge node tree peer
     */
    public MixedExpression(MapperNodePeer target, 
        ExpressionFactory.ExpressionPart lhsPart, 
        ExpressionFactory.ExpressionPart rhsPart, int operator) {
        
        super(target);
        // These checks run only when assertions are enabled. With assertions off, a wrong part
        // type is accepted silently.
        assert((lhsPart.getType() == ExpressionFactory.ExpressionPart.DATA || 
           lhsPart.getType() == ExpressionFactory.ExpressionPart.XPATH ||
           lhsPart.getType() == ExpressionFactory.ExpressionPart.XPATH_TEXT ||
           lhsPart.getType() == ExpressionFactory.ExpressionPart.USER)): 
           "the LHS expression is not a xpath or user expression";
        
        // The right side must be a CONSTANT part, whose value becomes the literal right-hand text.
        assert(rhsPart.getType() == ExpressionFactory.ExpressionPart.CONSTANT) 
            : "the RHS expression is not a constant expression";
        
        // The path is kept even when the left side is a user function, so refresh and
        // getSourcePaths still use it.
        _srcPath = lhsPart.getSourcePath();
        if (lhsPart.getType() == ExpressionFactory.ExpressionPart.USER) {
            _userFunction = lhsPart.getValue();
        } else {
            _castFunction = lhsPart.getCastFunction();
        }
        _lhsExprType = lhsPart.getType();
        
        // The constant is printed verbatim, with no quoting and no variable substitution.
        _userText = rhsPart.getValue();
        _operator = operator;
    }            

    /////////////////////////////////////////////////////////////////////////
    // Accessor methods.
    /////////////////////////////////////////////////////////////////////////

    public int getType() {
        return Expression.MIXED;
    }

    /**
     * The three parts are joined with nothing between them, so any spacing must come from the
     * operator string. Unlike JoinExpression.toString, this uses ALL_OPS_STRING.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(getLHSExpressionValue());
        b.append(getOperatorValue());
        b.append(getRHSExpressionValue());
        return b.toString();
    }

    /**
     * Refreshes the expression. The refresh process should call the 
     * variable factory method to appropriately create variables for 
     * each source path.
     */
    public void refresh() {
        // _variable stays null until this runs. Call refresh before getLHSExpressionValue for a
        // non-user left side.
        _variable = VariableFactory.createSourceVariable(_target, _srcPath, false);
    }

    /**
     * Returns the string representation of the left hand side expression
     */
    public String getLHSExpressionValue() {
        StringBuffer b = new StringBuffer();
        // A user function takes precedence over the cast function and the expression type.
        if (_userFunction != null) {
            b.append(_userFunction);
        } else {
            if (_castFunction != null) {
                b.append(_castFunction);
                b.append('(');
            }
            // Every type except XPATH and XPATH_TEXT prints the data string. XPATH_TEXT adds
            // "/text()" inside any cast.
            if (_lhsExprType != ExpressionFactory.ExpressionPart.XPATH_TEXT && _lhsExprType != ExpressionFactory.ExpressionPart.XPATH) {
                b.append(Variable.getDataString(_variable));
            } else {
                b.append(Variable.getXPathString(_variable));
                if (_lhsExprType == ExpressionFactory.ExpressionPart.XPATH_TEXT) {
                    b.append("/text()");
                }
            }
            if (_castFunction != null) {
                b.append(')');
            }
        }
        return b.toString();
    }

    /**
     * Returns the string representation of the right hand side expression
     */
    public String getRHSExpressionValue() {
        return _userText;
    }

    /**
     * Returns the operator value between the expression
     */
    public String getOperatorValue() {
        return ALL_OPS_STRING[_operator];
    }

    /**
     * Returns the operator of this mixed expression
     */
    public int getOperator() {
        return _operator;
    }

    public SourcePath[] getSourcePaths() {
        // A null path gives an empty array, never a null element.
        return _srcPath != null 
            ? new SourcePath[] {_srcPath} : new SourcePath[] {};
    }

    /////////////////////////////////////////////////////////////////////////
    // Private members.
    /////////////////////////////////////////////////////////////////////////

    /** Source path. */
    private SourcePath _srcPath;

    /** Cast function for the left hand side. */
    private String _castFunction;

    /** User defined function name for the left hand side. */
    private String _userFunction;

    /** Variable for the left-hand side. */
    private Variable _variable;

    /** Operator. */
    private int _operator;

    /** User text. */
    private String _userText;

    /** LHS Expression type. */
    private int _lhsExprType;

}
