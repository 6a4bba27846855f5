/*
 * Base class for a constraint attached to a target node. Each subclass reports one of the type
 * codes below, its source paths and its variables, and may carry an optional expression. refresh()
 * runs the subclass's refresh0() and then refreshes that expression. isLetResultRequired() uses
 * the target's repeatability and the variables' source nodes to decide whether a let-bound result
 * is needed.
 */
package workshop.xml.mapper.common.model.api;

import java.util.List;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;

/**
 * Constraint.
 * 
 *
 */
public abstract class Constraint {

    public static final int NONE                    = 0;
    public static final int REPEATABILITY           = 1;
    public static final int UNION                   = 2;
    public static final int GROUP                   = 3;
    public static final int GROUP_CHILD             = 4;
    public static final int USER                    = 5;
    public static final int MODEL_GROUP             = 6;

    public static final String LET_RESULT_VAR_NAME  = "$result";
    /**
     * The XQuery positional predicate selects only the first item bound to $result.
     */
    public static final String LET_RESULT_RETURN_EXPR  = Constraint.LET_RESULT_VAR_NAME + "[1]";
    public static final String DEBUG_VAR_NAME       = "$__debug";          //$NON-NLS-1$
    public static final String NULLABLE_VAR_NAME    = "$__nullable";       //$NON-NLS-1$
    /**
     * Used as a whole-string regex: a name must start with "$" and contain a hyphen after it, so
     * "$src-1" matches and "$src1" does not.
     */
    public static final String MODEL_GROUP_VAR_NAME_PATTERN = "\\$.*-.*";  //$NON-NLS-1$
    
    protected Constraint (MapperNodePeer target) {
        _target = target;
    }

    public MapperNodePeer getTarget () {
        return _target;
    }
    
    abstract public int getType ();

    public boolean isFor() { return true; }
    
    abstract public List getSourcePaths ();

    abstract public List getAllSourcePaths ();

    public abstract Variable getVariable ();
    
    public abstract List getVariables ();
    
    /**
     * The subclass state is refreshed before the expression, and a null expression is skipped.
     */
    public void refresh() {
        refresh0();
        refreshExpression();
    }
    
    public abstract void refresh0();
    
    public Expression getExpression() { return _expression; }
    
    public void setExpression(Expression expression) { _expression = expression; }
    
    public void refreshExpression() { 
        if (_expression != null) {
            _expression.refresh();
        }
    }

    /**
     * Only a COMPLEX expression carries an and/or flag, so with no expression or any other type
     * the result is false.
     */
    public boolean isAndExpression() {
        boolean isAnd = false;
        if (_expression != null &&
                _expression.getType() == Expression.COMPLEX) {
            isAnd = ((ComplexExpression) _expression).isAnd();
        }
        
        return isAnd;
    }

    /**
     * Does nothing unless the expression is COMPLEX.
     */
    public void setAndExpression(boolean isAnd) {
        if (_expression != null &&
                _expression.getType() == Expression.COMPLEX) {
            ((ComplexExpression) _expression).setIsAnd(isAnd);
        }
    }

    /**
     * True only when the target is not repeatable, isFor() holds, and some variable's source path
     * ends at a node with maxOccurs above 1. For example, a single target fed by a source element
     * with maxOccurs 3 gives true, and the loop stops at that first match.
     */
    public boolean isLetResultRequired() {
        boolean isLetResultRequired = false;
        
        if(!_target.isRepeatable() && isFor()) {
            List vars = getVariables();
            
            if(vars != null && !vars.isEmpty()) {
                int count = vars.size();
                
                for(int i = 0; i < count; ++i) {
                    Variable var = (Variable) vars.get(i);
                    MapperNodePeer node = var.getSourcePath().getLastNode();
                    if(node.getMaxOccurs() > 1) {
                        isLetResultRequired = true;
                        break;
                    }
                }
            }
        }
        
        return isLetResultRequired;
    }
    
    protected MapperNodePeer _target;
    protected Expression _expression;
}
