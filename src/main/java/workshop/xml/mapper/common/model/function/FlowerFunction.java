/*
 * Models an XQuery FLWOR expression for a target node: ordered for/let clauses, an optional where
 * expression, an optional order-by clause and a return function. toString writes the clauses in
 * list order, then where, then order by, then "return" with an indented body. _currentForLetClause
 * is a shared cursor: the add methods insert just after it, and
 * setCurrentForLetClause(ClauseFunction) replaces or removes the clause at it. Each newly added
 * clause is given the names of variables already bound by the existing clauses. visitUpto walks
 * the clauses in order, collecting bound variables until it reaches a given function, which yields
 * the variables in scope at that point.
 */
package workshop.xml.mapper.common.model.function;

import com.bea.wli.ide.mapper.util.XQuerySourceWriter;
import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction.ClauseSingle;
import workshop.xml.mapper.common.model.variable.UnboundVariable;
import workshop.xml.mapper.common.model.variable.UserVariable;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

public class FlowerFunction extends ExprSingleFunction {
    /**
     * Kept in output order; the add methods insert their argument here even when it is null.
     */
    private List<ClauseFunction> _forOrLetClause
        = new ArrayList<ClauseFunction>();
    private Expression _whereExpression;
    private ClauseFunction _orderByClause;
    private Function _returnExpression;
    /**
     * Starts at 0. When it is outside the list's bounds, the add methods append at the end.
     */
    private int _currentForLetClause;

    public FlowerFunction(XqDataModel dataModel, MapperNodePeer targetNode) {
        this(dataModel, targetNode, true);
    }

    public FlowerFunction(XqDataModel dataModel, MapperNodePeer targetNode,
        boolean useDefaultClause)
    {
        super(targetNode);
        // Starting from an empty list with cursor 0, the for clause is appended, giving [for]. The
        // let clause is then inserted at index 1 and the cursor moves to 1, leaving [for, let].
        if (useDefaultClause) {
            setForClause(new ClauseFunction(targetNode),
                dataModel.getUniqueVarName("for-var"));
            setLetClause(new ClauseFunction(targetNode),
                dataModel.getUniqueVarName("let-var"));
        }
    }

    public int getType() {
        return Function.FLOWER;
    }

    public String toString() {
        XQuerySourceWriter writer = new XQuerySourceWriter(4);
        toString(writer);
        return writer.toString();
    }

    public void toString(XQuerySourceWriter writer) {
        for (ClauseFunction clause : _forOrLetClause) {
            clause.toString(writer);
        }

        if (_whereExpression != null)
            writer.println("where " + _whereExpression.toString());
        if (_orderByClause != null)
            _orderByClause.toString(writer);

        // An absent return is written as "()". A single-expression function is written bare, and
        // any other function is wrapped in parentheses.
        writer.printlnI("return");
        writer.indent();
        if (_returnExpression == null) {
            writer.printlnI("()");
        } else if (_returnExpression instanceof ExprSingleFunction) {
            writer.printlnI(((ExprSingleFunction)_returnExpression).toString());
        } else if (_returnExpression instanceof XmlFunction &&
            ((XmlFunction)_returnExpression).isContent()) {
            writer.printlnI("(" + _returnExpression.toString() + ")");
        } else {
            writer.printlnI("(" + _returnExpression.toString() + ")");
        }
        writer.outdent();
    }

    /**
     * Paths are gathered from the for/let clauses, then order by, then where, then return, so
     * duplicates across parts are kept.
     */
    public List getSourcePaths() {
        List sourcePaths = new ArrayList();
        for (ClauseFunction clause: _forOrLetClause) {
            sourcePaths.addAll(clause.getSourcePaths());
        }
        if (_orderByClause != null) {
            sourcePaths.addAll(_orderByClause.getSourcePaths());
        }
        if (_whereExpression != null) {
            SourcePath[] whereSourcePaths = _whereExpression.getSourcePaths();
            for (int i=0; i<whereSourcePaths.length; i++) {
                sourcePaths.add(whereSourcePaths[i]);
            }
        }
        if (_returnExpression != null) {
            sourcePaths.addAll(_returnExpression.getSourcePaths());
        }
        return sourcePaths;
    }

    /**
     * Same order as getSourcePaths, but children report all their paths. The where expression
     * contributes the same paths in both methods.
     */
    public List getAllSourcePaths() {
        List sourcePaths = new ArrayList();
        for (ClauseFunction clause: _forOrLetClause) {
            sourcePaths.addAll(clause.getAllSourcePaths());
        }
        if (_orderByClause != null) {
            sourcePaths.addAll(_orderByClause.getAllSourcePaths());
        }
        if (_whereExpression != null) {
            SourcePath[] whereSourcePaths = _whereExpression.getSourcePaths();
            for (int i=0; i<whereSourcePaths.length; i++) {
                sourcePaths.add(whereSourcePaths[i]);
            }
        }
        if (_returnExpression != null) {
            sourcePaths.addAll(_returnExpression.getAllSourcePaths());
        }
        return sourcePaths;
    }

    /**
     * Refreshes each present part in the same order the source paths are gathered.
     */
    public void refresh() {
        for (ClauseFunction clause: _forOrLetClause) {
            clause.refresh();
        }

        if (_orderByClause != null) {
            _orderByClause.refresh();
        }
        if (_whereExpression != null) {
            _whereExpression.refresh();
        }
        if (_returnExpression != null) {
            _returnExpression.refresh();
        }
    }

    /**
     * The clause receives its type and the names already bound before it is inserted just after
     * the cursor. Unlike addLetClause, the cursor is not advanced.
     */
    public void addForClause(ClauseFunction clause) {
        if (clause != null) {
            clause.setClauseType(ClauseFunction.CLAUSE_TYPE_FOR);
            clause.setSubClauses(getExistingVars());
        }
        if (getCurrentForLetClause() >= 0
            && getCurrentForLetClause() < _forOrLetClause.size()) {
            _forOrLetClause.add(getCurrentForLetClause()+1, clause);
        }
        else {
            _forOrLetClause.add(clause);
        }
    }

    /**
     * Collects leading and position variable names from every clause single, in list order. Null
     * names are skipped and duplicates are kept.
     */
    private ArrayList<String> getExistingVars() {

        ArrayList<String> existingVars = new ArrayList<String>();
        for (ClauseFunction forLetFunction: _forOrLetClause) {
            for (ClauseSingle single:forLetFunction.getClauseSingles()) {
                UserVariable var = single.getLeadingVar();
                if (var != null && var.getName() != null) {
                    existingVars.add(var.getName());
                }

                var = single.getPositionVar();
                if (var != null && var.getName() != null) {
                    existingVars.add(var.getName());
                }
            }
        }
            
        return existingVars;
    }
    
    public void setForClause(ClauseFunction clause) {
        setForLetClause(clause, ClauseFunction.CLAUSE_TYPE_FOR);
    }

    public void setLetClause(ClauseFunction clause) {
        setForLetClause(clause, ClauseFunction.CLAUSE_TYPE_LET);
    }

    /**
     * Replaces the first clause of the same type whose leading variable names agree with the new
     * clause's position by position, over the shorter of the two lengths. For example, an existing
     * [$a, $b] and a new [$a] match, so the existing clause is replaced. If either clause has no
     * singles, the first clause of that type matches. If nothing matches, the list is unchanged.
     */
    private void setForLetClause(ClauseFunction clause, int clauseType){
        
        for (int i = 0; i < _forOrLetClause.size(); i++) {
            ClauseFunction existing = _forOrLetClause.get(i);
            if (existing.getClauseType() == clauseType ) {
                int count = Math.min(existing.getClauseSingleCount(),
                    clause.getClauseSingleCount());
                boolean found = true;
                for (int j = 0; j < count; j++) {
                    ClauseSingle single1 = clause.getClauseSingleAt(j);
                    ClauseSingle single2 = existing.getClauseSingleAt(j);
                    if (!single2.getLeadingVar().getName()
                        .equals(single1.getLeadingVar().getName()))
                    {
                        found = false;
                    }
                }
                if (found) {
                    _forOrLetClause.set(i, clause);
                    return;
                }
            }
        }
    }
        
    /**
     * Wraps a single for binding named varName in the given clause and inserts it via
     * addForClause.
     */
    private void setForClause(ClauseFunction clause, String varName) {
        ClauseSingle forClauseSingle =
            new ClauseSingle(getTarget(), ClauseFunction.CLAUSE_TYPE_FOR);
        forClauseSingle.setLeadingVar(varName);
        clause.addClauseSingle(forClauseSingle);
        clause.setClauseType(ClauseFunction.CLAUSE_TYPE_FOR);
        addForClause(clause);
    }

    public ClauseFunction getForOrLetClause(int index) {
        // An index out of range gives null instead of throwing.
        if (_forOrLetClause.size() > index && index >= 0) {
            return _forOrLetClause.get(index);
        } else {
            return null;
        }
    }

    public ClauseFunction[] getForOrLetClauses() {
        ClauseFunction[] clauseFunctions =
            new ClauseFunction[_forOrLetClause.size()];
        for (int i=0; i<_forOrLetClause.size(); i++) {
            clauseFunctions[i] = _forOrLetClause.get(i);
        }
        return clauseFunctions;
    }
    
    /**
     * When the cursor is in range, the clause goes right after it and the cursor moves onto it, so
     * repeated let additions stay in call order. When the cursor is out of range, the clause is
     * appended and the cursor is left alone.
     */
    public void addLetClause(ClauseFunction clause) {
        if (clause != null) {
            clause.setClauseType(ClauseFunction.CLAUSE_TYPE_LET);
            clause.setSubClauses(getExistingVars());
        }
        if (getCurrentForLetClause()<0
            || getCurrentForLetClause()>= _forOrLetClause.size())
        {
            _forOrLetClause.add(clause);
        } else {
            _forOrLetClause.add(getCurrentForLetClause() + 1, clause);
            setCurrentForLetClause(getCurrentForLetClause() + 1);
        }
    }

    private void setLetClause(ClauseFunction clause, String varName) {
        ClauseSingle letClauseSingle =
            new ClauseSingle(getTarget(), ClauseFunction.CLAUSE_TYPE_LET);
        letClauseSingle.setLeadingVar(varName);
        clause.addClauseSingle(letClauseSingle);
        clause.setClauseType(ClauseFunction.CLAUSE_TYPE_LET);
        addLetClause(clause);
    }

    public int getCurrentForLetClause() {
        return _currentForLetClause;
    }

    public void setCurrentForLetClause(int forletClause) {
        _currentForLetClause = forletClause;
    }

    /**
     * A null clause removes the entry at the cursor, and the cursor is not adjusted afterwards.
     * Nothing happens when the cursor is out of range.
     */
    public void setCurrentForLetClause(ClauseFunction clause) {
        if (getCurrentForLetClause() >= 0
            && getCurrentForLetClause() < _forOrLetClause.size()) {
            if (clause != null) {
                _forOrLetClause.set(getCurrentForLetClause(), clause);
            } else {
                _forOrLetClause.remove(getCurrentForLetClause());
            }
        }
    }

    public ClauseFunction getOrderByClause() {
        return _orderByClause;
    }

    /**
     * Like the for/let adders, the clause is tagged and given the existing variable names; null
     * clears the order-by part.
     */
    public void setOrderByClause(ClauseFunction orderByclause) {
        if (orderByclause != null) {
            orderByclause.setClauseType(ClauseFunction.CLAUSE_TYPE_ORDER);
            orderByclause.setSubClauses(getExistingVars());
        }
        _orderByClause = orderByclause;
    }

    public Expression getWhereExpression() {
        return _whereExpression;
    }

    public void setWhereExpression(Expression whereExpression) {
        _whereExpression = whereExpression;
    }

    public void setReturnExpression(Function returnExpr) {
        _returnExpression = returnExpr;
    }

    public Function getReturnExpression() {
        return _returnExpression;
    }

    public boolean isNestedFunction() {
        // The expression is top-level only when it is the target node's own function; anywhere
        // else counts as nested.
        if (this.equals(_target.getFunction())) {
            return false;
        } else {
            return true;
        }
    }

    public Function getParentFunction() {
        if (this.equals(_target.getFunction())) {
            return null;
        }
        // The search starts at the target's top-level function.
        return findParent(_target.getFunction());
    }

    /**
     * The search descends only through return expressions that are themselves FLWOR expressions. A
     * FLWOR expression reached any other way gives null.
     */
    private Function findParent(Function targetFunc) {
        if (targetFunc instanceof FlowerFunction) {
            FlowerFunction targetFlowerFunc = (FlowerFunction)targetFunc;
            if (targetFlowerFunc.getReturnExpression() != null) {
                if (targetFlowerFunc.getReturnExpression() instanceof
                    FlowerFunction) {
                    if (this.equals(targetFlowerFunc.getReturnExpression())) {
                        return targetFlowerFunc;
                    } else {
                        Function foundNestedFunc = findParent(
                            targetFlowerFunc.getReturnExpression());
                        if (foundNestedFunc != null) {
                            return foundNestedFunc;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean visitUpto(
        List<IXQuerySnippetContextProvider.Variable> variables,
        Function toFunction,
        IXQuerySnippetContextProvider contextProvider)
    {
        if (this.equals(toFunction)) {
            return true;
        }
        try {
            for (ClauseFunction clause : _forOrLetClause) {
                if (clause.equals(toFunction)) {
                    return true;
                } else {
                    for ( ClauseSingle singleClause : clause.getClauseSingles()) {
                        // The variables of each single are added before it is compared with the
                        // stop point, so the stop single's own binding is included.
                        addVariable(variables, singleClause, contextProvider);
                        if (singleClause.equals(toFunction)) {
                            return true;
                        }
                        if (singleClause.getNestedFunction()
                            .equals(toFunction))
                        {
                            if (toFunction instanceof FlowerFunction) {
                                FlowerFunction fw = (FlowerFunction) toFunction;
                                fw.visitUpto(variables,
                                    toFunction,
                                    contextProvider);
                            }
                            return true;
                        }
                    }
                }

            }
        } finally {
            // The return expression is visited on every exit, including the early returns above,
            // and its result is discarded.
            if (_returnExpression != null) {
                _returnExpression.visitUpto (variables,
                    toFunction, contextProvider);
            }
        }

        return false;
    }

    /**
     * Same walk as the list-based visitUpto, but variables go into a name-keyed map and the return
     * expression is not visited.
     */
    public boolean visitUpto(Map<String,UnboundVariable> variables,
        Function toFunction)
    {
        if (this.equals(toFunction)) {
            return true;
        }
        for (ClauseFunction clause : _forOrLetClause) {
            if (clause.equals(toFunction)) {
                return true;
            } else {
                for ( ClauseSingle singleClause : clause.getClauseSingles()) {
                    addVariable(variables, singleClause);
                    if (singleClause.equals(toFunction)) {
                        return true;
                    }
                    if (singleClause.getNestedFunction().equals(toFunction)) {
                        if (toFunction instanceof FlowerFunction) {
                            FlowerFunction fw = (FlowerFunction) toFunction;
                            fw.visitUpto(variables, toFunction);
                        }
                        return true;
                    }
                }
            }

        }
        return false;
    }

    protected void addVariable(Map<String,UnboundVariable> variables,
        ClauseSingle clauseSingle)
    {
        super.addVariable(variables, clauseSingle);
        if (clauseSingle.getClauseType() == ClauseFunction.CLAUSE_TYPE_FOR) {
            // Relies on super.addVariable having stored an entry under the leading variable's
            // name; for-bound variables are then flagged.
            UnboundVariable var = variables.
                get(clauseSingle.getLeadingVar().getName());
            var.setForVariable(true);
        }
    }
    
    // returns the for/let clause that is the given source, null otherwise
    public Function getPreviousClause(Object source) {
        ClauseFunction previous = null;
        for (ClauseFunction clause:_forOrLetClause) {
            // Matching is by identity, not equals.
            if (source == clause) {
                return clause;
            }
        }
        if (source == getWhereExpression()) {
            return previous;
        }
        if (source == getOrderByClause()) {
            return previous;
        }
        if (source == getReturnExpression()) {
            return previous;
        }
        return null; 
    }

    public int getForOrLetClauseCount() {
        return _forOrLetClause.size();
    }

}
