/*
 * Base class for expressions tied to a target node. Each subclass reports a kind code and a text
 * form, and expressions nest through a parent link. It also holds the operator codes with their
 * text and a helper that mirrors an ordering comparison.
 */
package workshop.xml.mapper.common.model.api;

import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * Condition expression.
 */
public abstract class Expression {
 
    public final static int JOIN   = 1;
    public final static int MIXED  = 2;
    public final static int GROUP_KEY = 3;
    public final static int USER   = 4;
    public final static int COMPLEX = 5;
  
    public static final int GE = 0;
    public static final int GT = 1;
    public static final int LE = 2;
    public static final int LT = 3;
    public static final int EQ = 4;
    public static final int NE = 5;
    public static final int IN = 6;
    public static final int AS = 7;
    public static final int RE = 8;
    
    /**
     * Both arrays are indexed by operator code: OP_STRING covers GE to NE (0 to 5), and
     * ALL_OPS_STRING adds IN, AS and RE. So OP_STRING[EQ] is " = " and ALL_OPS_STRING[AS] is " :=
     * ".
     */
    public static final String[] OP_STRING = { " >= ", " > ", " <= ", " < ", " = ", " != " };
    public static final String[] ALL_OPS_STRING = { " >= ", " > ", " <= ", " < ", " = ", " != ", " in ", " := ", " return " };
   
    protected Expression(MapperNodePeer target) {
        _target = target;
    }
    
    public MapperNodePeer getTarget() { return _target; }

    public void setParent(Expression parent) { _parent = parent; }

    public Expression getParent() { return _parent; }

    abstract public int getType();
    
    @Override
    abstract public String toString();
    
    /**
     * Only JOIN and MIXED count as condition expressions.
     */
    public boolean isConditionExpression() {
        if (getType() == JOIN || getType() == MIXED) {
            return true;
        }
        
        return false;
    }
    
    /**
     * The base throws here; kinds that have source paths override this method.
     */
    public SourcePath[] getSourcePaths() {
        throw new UnsupportedOperationException("This type does not support this operation");
    }
    
    public abstract void refresh();

    /**
     * Mirrors an ordering operator for swapped operands: GT becomes LT, so "a > b" reads "b < a".
     * EQ, NE and every other code are returned unchanged.
     */
    public static int reverseOperator(int op) {
        int js = op;

        switch (op) {
            case Expression.GE: js = Expression.LE; break;
            case Expression.GT: js = Expression.LT; break;
            case Expression.LE: js = Expression.GE; break;
            case Expression.LT: js = Expression.GT; break;
        }

        return js;
    }

    protected MapperNodePeer _target;
    
    protected Expression _parent;
}
