package workshop.xml.mapper.common.model.api;

import workshop.xml.mapper.common.model.function.ClauseFunction;

/**
 * Interface for functions that provide a scope for variables.
 */
public interface IContextFunction
{
    /**
     * Get the scoping expression single of this context.
     */
    public Function getScopingExprSingle();

    /**
     * Get the scoping clause single for the given indexes.
     * @param clauseIndex the index of the scoping clause
     * @param singleIndex the index of the scoping expression single
     * @param nestingLevel the nesting level of the query
     */
    public ClauseFunction.ClauseSingle getScopingClauseSingle(int clauseIndex, int singleIndex, 
                                                              int nestingLevel);

    /**
     * Same indexes as getScopingClauseSingle, but returns the whole clause that holds the single.
     */
    public ClauseFunction getScopingClause(int clauseIndex, int singleIndex, int nestingLevel);

    /**
     * Looks up a clause by index without a nesting level.
     */
    public ClauseFunction getSelectedClause(int clauseIndex, int singleIndex);
    
    /**
     * This is the function which defines the context.
     * @return the definition function.
     */
    public Function getScopingFunction();

	/**
	 * Index of the clause that provides this scope.
	 */
	public int getScopingClauseIndex();
    
}
