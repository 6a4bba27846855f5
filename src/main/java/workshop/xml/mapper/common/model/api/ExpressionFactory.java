package workshop.xml.mapper.common.model.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.expression.JoinExpression;
import workshop.xml.mapper.common.model.expression.MixedExpression;
import workshop.xml.mapper.common.model.expression.UserExpression;
import workshop.xml.mapper.common.model.function.DataFunction;

/**
  * This is the factory for mapping expression related classes.
  *
  * There are currently 4 types of expressions:
  * 1. mixed expression: mixed expression consists of a source path and a constant part
  * 2. join expression: join expression consists of the join condition
  * 3. user expression: user expression is just a string of the complete expression, for XQuery
  * 4. complex expression: complex expression consists of multiple sub-expressions
  */
public abstract class ExpressionFactory
{
    /**
     * This is a helper class for representing a potential part of an expression.
     * It can represent:
     * 1. a data value, could be text value or an attribute value
     * 2. a text string
     * 3. a user function
     */
    public static class ExpressionPart
    {
        /**
         * Type codes for an ExpressionPart. They do not line up with Function's codes (CONSTANT is
         * 1 here but 2 in Function), so raw ints from the two sets must never be compared; the
         * Function constructor maps between them.
         */
        public static final int DATA     = 0;
        public static final int CONSTANT = 1;
        public static final int USER     = 2;
        public static final int XPATH    = 3;
        public static final int XPATH_TEXT = 4; // path ending in text()

        private String      _value;      // the actual string of this part
        private SourcePath  _srcPath;    // source path of this part
        private int         _type;       // type of this part
        private String      _castFunction;

        private ExpressionPart(int type)
        {
            _type = type;
        }

        public ExpressionPart(String value, boolean user)
        {
            this(user ? USER : CONSTANT);
            _value = value;
        }

        public ExpressionPart(String compound, SourcePath srcPath, boolean data, String castFunction)
        {
            _type = data ? DATA : XPATH;
            _srcPath = srcPath;
            _castFunction = castFunction;
            _value = compound;
        }
        
        /**
         * The part is classified from its text. With at least one source path: a leading "data("
         * gives DATA, a trailing "text()" gives XPATH_TEXT, anything else gives USER, and only the
         * first path is kept. With no paths: a leading "$" gives USER, otherwise CONSTANT. For
         * example, "data($a/b)" with one path is DATA. The cast function always stays null here.
         */
        public ExpressionPart(String compound, List srcPaths)
        {
            _value = compound;

            if (srcPaths.size() > 0)
            {
                _srcPath = (SourcePath) srcPaths.get(0);
                // TODO: determine this better
                _type = compound.startsWith("data(") ? DATA : (compound.endsWith("text()") ? XPATH_TEXT : USER);
            }
            else
            {
                _type = compound.startsWith("$") ? USER : CONSTANT;
            }
        }

        /**
         * Maps Function type codes to part codes. DATA keeps its cast function and first source
         * path. CONSTANT keeps no path. Every other function kind becomes USER and keeps its first
         * path if it has one. The value is always the function's toString().
         */
        public ExpressionPart(Function function)
        {
            switch (function.getType())
            {
                case Function.DATA:
                    _type = DATA;
                    // Assumes every function reporting Function.DATA is a DataFunction; any other
                    // class throws ClassCastException here.
                    _castFunction = ((DataFunction) function).getCastFunction();
                    List srcPaths = function.getAllSourcePaths();
                    if (srcPaths.size() > 0)
                    {
                        _srcPath = (SourcePath) srcPaths.get(0);
                    }
                    break;
                case Function.CONSTANT:
                    _type = CONSTANT;
                    break;
                default:
                    _type = USER;
                    List paths = function.getAllSourcePaths();
                    if (paths.size() > 0)
                    {
                        _srcPath = (SourcePath) paths.get(0);
                    }
                    break;
            }
            _value = function.toString();
        }

        public int getType()
        {
            return _type;
        }

        public String getValue()
        {
            return _value;
        }
        
        public SourcePath getSourcePath()
        {
            return _srcPath;
        }

        public String getCastFunction()
        {
            return _castFunction;
        }
    }

    public Expression createMixedExpression(MapperNodePeer target, SourcePath reference,
                                            String castFunction, String constant, int operator)
    {
        return new MixedExpression(target, reference, castFunction, constant, operator);
    }

    public Expression createMixedExpression(
            MapperNodePeer target, ExpressionPart path, ExpressionPart constant, int operator)
    {
        return new MixedExpression(target, path, constant, operator);
    }
    
    /**
     * Defaults to an Expression.EQ join.
     */
    public Expression createJoinExpression(MapperNodePeer target, SourcePath reference1, SourcePath reference2)
    {
        // default join type
        return createJoinExpression(target, reference1, reference2, Expression.EQ);
    }
    
    public Expression createJoinExpression(MapperNodePeer target, SourcePath reference1, SourcePath reference2, int joinType)
    {
        return new JoinExpression(target, reference1, reference2, joinType);
    }

    /**
     * Set the join expression
     * @param target  target node for the expression
     * @param path1   source path on the source tree
     * @param leftCastFunction   cast function applied to path1, or null
     * @param path2   source path on the join XML tree
     * @param rightCastFunction  cast function applied to path2, or null
     * @return
     */
    public Expression createJoinExpression(MapperNodePeer target, SourcePath path1, String leftCastFunction,
                                           SourcePath path2, String rightCastFunction, int joinType)
    {
        return new JoinExpression(target, path1, leftCastFunction, path2, rightCastFunction, joinType); 
    }
    
    public Expression createJoinExpression(MapperNodePeer target, ExpressionPart path1,
            ExpressionPart path2, int joinType)
    {
        return new JoinExpression(target, path1, path2, joinType);
    }

    public Expression createUserExpression(MapperNodePeer target, String raw)
    {
        return new UserExpression(target, raw);
    }

    /**
     * Is target a factor of the expression?
     * @param expr
 	 * @param target
     * @return
     */
    public boolean containsExpression(Expression expr, Expression target)
    {
        // 5 is the complex expression type
        if (expr.getType() != Expression.COMPLEX)
        {
            // Matching is by toString(), so two separately built expressions with the same text
            // count as the same.
            return expr.toString().equals(target.toString());
        }
        else
        {
            ComplexExpression ce = (ComplexExpression) expr;
            // Only direct children are compared. The complex expression's own text and deeper
            // descendants are not checked.
            for (int i = 0; i < ce.getChildExpressionCount(); i++)
            {
                if (ce.getChildExpression(i).toString().equals(target.toString()))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Children are added in list order and every element must be an Expression. An empty list
     * yields a complex expression with no children.
     */
    public Expression createComplexExpression(MapperNodePeer target, boolean conjunctive, List children)
    {
        ComplexExpression result = new ComplexExpression(target, conjunctive);

        for (int i = 0; i < children.size(); i++)
        {

            result.addChildExpression((Expression) children.get(i));
        }

        return result;
    }

    /**
     * Parse the text and create an Expression object out of it.
     * @param owner
     * @param text
     * @param functions
     * @return Expression object
     */
    public abstract Expression parse(MapperNodePeer owner, String text, List functions);

    public abstract ExpressionPart parse(MapperNodePeer owner, String text, Map<String, ? extends Variable> variables);
    
    public abstract ExpressionPart parse(MapperNodePeer owner, String text);
    
    /**
     * Add a new expression to an instance expression of the same class
     * @param oxml old expression
     * @param sxml the new expression
     * @param conjunctive whether the new expression is to be put in a conjunctive clause
     * @return new expression instance
     */
    public Expression addToExpression(Expression oxml, Expression sxml, boolean conjunctive)
    {
        // A null old expression returns sxml itself. A complex old expression of the same AND/OR
        // kind gets sxml appended in place and is returned mutated. Every other case wraps both in
        // a new complex expression with the old one first.
        Expression result;
        MapperNodePeer target = (oxml != null) ? oxml.getTarget() : null;

        if (oxml == null)
        {
            result = sxml;
        }
        else if (oxml.getType() == Expression.COMPLEX)
        {
            if (((ComplexExpression) oxml).isAnd() == conjunctive)
            {
                result = oxml;
                ((ComplexExpression) result).addChildExpression(sxml);
            }
            else
            {
                // AND/OR kinds differ, so the old group is nested rather than extended. For
                // example, (a AND b) plus c disjunctively gives ((a AND b) OR c).
                List children = new ArrayList();
                children.add(oxml);
                children.add(sxml);

                result = createComplexExpression(target, conjunctive, children);
            }
        }
        else
        {
            List children = new ArrayList();
            children.add(oxml);
            children.add(sxml);

            result = createComplexExpression(target, conjunctive, children);
        }

        return result;
    }

    /**
     * Remove an expression from an instance expression
     * @param oldExpr old expression
     * @param toRemove the expression to remove
     * @return new expression instance
     *    The return value will be oldExpression if this is the added expression
     *    The return value will be a new ComplexExpression if the old expression is part of it
     */
    public Expression removeFromExpression(Expression oldExpr, Expression toRemove)
    {
        Expression result = null;

        assert oldExpr != null : "Illegal argument, old expression is null";

        // Removing the only, non-complex expression leaves nothing, so the result is null. The
        // equality check runs only when assertions are enabled.
        if (oldExpr.getType() != Expression.COMPLEX)
        {
            assert oldExpr.equals(toRemove) : "The expression tree does not contain the expression to remove";
            result = null;
        }
        else if (oldExpr.getType() == Expression.COMPLEX)
        {
            // Removal goes through toRemove's own parent link rather than searching from oldExpr,
            // so toRemove must already be linked into this tree.
            ComplexExpression parent = (ComplexExpression) toRemove.getParent();

            // toRemove has no parent, so it is the root itself and the whole tree is removed.
            if (parent == null)
            {
                result = null;
            }
            else
            {
                result = oldExpr;
                parent.removeChildExpression(toRemove);

                // check if we need to push the tree
                if (parent.getChildExpressionCount() == 1)
                {
                    // A group left with a single child is collapsed. At the root, the survivor
                    // becomes the new root with its parent cleared, so (a AND b) minus b returns
                    // a. Below the root, the survivor moves up into the grandparent in place of
                    // the group.
                    ComplexExpression grandParent = (ComplexExpression) parent.getParent();

                    if (grandParent == null)
                    {
                        result = (Expression) parent.getChildExpressions().get(0);
                        ((Expression) parent.getChildExpressions().get(0)).setParent(null);
                    }
                    else
                    {
                        grandParent.removeChildExpression(parent);
                        grandParent.addChildExpression((Expression) parent.getChildExpressions().get(0));
                    }
                }
             }
        }

        return result;
    }

    /**
     * Update an expression to instance expression of the same class
     * @param oldExpr old expression
     * @param newExpr new expression
     * @param toUpdate the expression to update
     * @return new expression instance
     *    The return value will be oldExpression if this is the added expression
     *    The return value will be a new ComplexExpression if the old expression is part of it
     */
    public Expression updateExpression(Expression oldExpr, Expression newExpr, Expression toUpdate)
    {
        assert(oldExpr != null) : "Illegal argument, old expression is null";
        assert(newExpr != null) : "Illegal argument, new expression is null";

        if (oldExpr.getType() != Expression.COMPLEX)
        {
            // A non-complex root is replaced wholesale; toUpdate is not consulted.
            return newExpr;
        }
        else
        {
            ComplexExpression parent = (ComplexExpression) toUpdate.getParent();
            assert(parent != null) : "The expression tree does not contain the expression to update";

            for (int i = 0; i < parent.getChildExpressionCount(); i++)
            {
                if (parent.getChildExpression(i).equals(toUpdate))
                {
                    // The insert happens before the removal so that newExpr takes index i, the
                    // slot toUpdate held. Matching uses equals(), so the first equal child is the
                    // one replaced.
                    parent.insertChildExpression(newExpr, i);
                    parent.removeChildExpression(toUpdate);

                    return oldExpr;
                }
            }
        }

        // Reached only when toUpdate's parent holds no child equal to it.
        return null;
    }

    /**
     * Update a join expression.
     * @param oldExpression      old expression where the join expression is contained
     * @param beforeChildExpr    old join expression
     * @param afterChildExpr     new join expression
     * @param conjunctive        whether the two expressions are in a conjunctive clause
     * @return the new expression
     */
    public Expression updateJoinExpression(ComplexExpression oldExpression, Expression beforeChildExpr,
                                           Expression afterChildExpr, boolean conjunctive)
    {
        assert oldExpression != null: "Illegal argument, cannot update the join condition of the expression";
        assert beforeChildExpr != null: "Illegal argument, beforeChildExpr cannot be null";
        assert afterChildExpr != null: "Illegal argument, afterChildExpr cannot be null";

        MapperNodePeer target    = oldExpression != null ? oldExpression.getTarget() : null;
        ComplexExpression parent = (ComplexExpression) oldExpression.getParent();
        List children            = new ArrayList();

        // There are two strategies. When oldExpression is the root or does not have exactly two
        // children, the pair is regrouped inside oldExpression. When it is a two-child group under
        // a parent of the same AND/OR kind, oldExpression is dissolved into that parent. A
        // two-child group under a parent of the other kind is left unchanged.
        if (parent == null || oldExpression.getChildExpressionCount() != 2 )
        {

            // Note : code below handles all cases where oldExpression != 
            //        complex expression with two children
            //
            for (int i=0; i<oldExpression.getChildExpressionCount(); i++)
            {
                Expression exp = oldExpression.getChildExpression(i);

                // find the place to put the new join expression
                if (exp.equals(beforeChildExpr))
                {
                    // Both are taken out of oldExpression; the new group built below takes their
                    // place.
                    oldExpression.removeChildExpression(beforeChildExpr);
                    oldExpression.removeChildExpression(afterChildExpr);

                    // Accumulate children of the old child expressions
                    // in an array list which we will use to create 
                    // a new complex expression.
                    //
                    if ( beforeChildExpr instanceof ComplexExpression && 
                         ((ComplexExpression)beforeChildExpr).isAnd() == conjunctive )
                    {
                        // A child group of the same AND/OR kind is flattened. For example, (a AND
                        // b) joined conjunctively with c gives a AND b AND c, not (a AND b) AND c.
                        children.addAll( ((ComplexExpression)beforeChildExpr).getChildExpressions() );
                    }
                    else
                    {
                        children.add(beforeChildExpr);
                    }

                    if ( afterChildExpr instanceof ComplexExpression && 
                         ((ComplexExpression)afterChildExpr).isAnd() == conjunctive )
                    {
                        children.addAll( ((ComplexExpression)afterChildExpr).getChildExpressions() );
                    }
                    else
                    {
                        children.add(afterChildExpr);
                    }

                    // Create a new AND/OR expression containing these children.
                    // 
                    Expression newExpression = createComplexExpression(target, conjunctive, children);
                    // If the pair were oldExpression's only children, the new group replaces it as
                    // the returned value. Otherwise the group goes in at beforeChildExpr's old
                    // index.
                    if ( oldExpression.getChildExpressionCount() == 0 )
                    {
                        // Original XML is only child, so replace it wholesale.
                        //
                        oldExpression = (ComplexExpression) newExpression;
                    }
                    else
                    {
                        // Note : this will work even if oldExpression is the 
                        //        parent of this join.
                        //
                        oldExpression.insertChildExpression(newExpression, i);
                    }
                    // Stop at once, because the child list has just changed and index i no longer
                    // matches it.
                    break;
                }
            }
        }
        else  if ( parent.isAnd() == conjunctive )
        {
            // Expression has an immediate parent of same "conjunctive" type 
            // so we can do a minor insertion as shown below.

            int pos = 0;
            // pos tracks oldExpression's index in parent. The before parts and then the after
            // parts are inserted from that index on, keeping their order.
            for (int i = 0; i < parent.getChildExpressionCount(); i++)
            {
                Expression exp = parent.getChildExpression(i);

                // find the place to put the new join expression
                if (exp.equals(oldExpression))
                {
                    // oldExpression is dissolved and its replacements take its slot.
                    parent.removeChildExpression(oldExpression);

                    // insert the beforeChildExpr and afterChildExpr first
                    // see if we got the join under a conjunctive
                    if ( beforeChildExpr instanceof ComplexExpression && 
                         ((ComplexExpression)beforeChildExpr).isAnd() == parent.isAnd() )
                    {
                        // Get the expressions under beforeChildExpr
                        for (int j = 0; j < ((ComplexExpression) beforeChildExpr).getChildExpressionCount(); j++)
                        {
                            parent.insertChildExpression(((ComplexExpression) beforeChildExpr).getChildExpression(j), pos++);
                        }
                    }
                    else
                    {
                        parent.insertChildExpression(beforeChildExpr, pos);
                        pos++;
                    }

                    // insert the after part now
                    // Check for grouping

                    if ( afterChildExpr instanceof ComplexExpression &&
                         ((ComplexExpression)afterChildExpr).isAnd() == parent.isAnd() )
                    {
                        for (int j = 0; j < ((ComplexExpression) afterChildExpr).getChildExpressionCount(); j++)
                        {
                            parent.insertChildExpression(((ComplexExpression) afterChildExpr).getChildExpression(j), pos++);
                        }
                    }
                    else
                    {
                        parent.insertChildExpression(afterChildExpr, pos);
                    }
                break;
                }

                // Counts the siblings passed before the match.
                pos++;
            }
        }

        // Whatever changed, the topmost expression is returned by walking parent links.
        // oldExpression, or its replacement, is returned only when it had no parent.
        if ( parent != null )
        {
            // walk up to the root expression
            //
            while (parent.getParent() != null)
            {
                parent = (ComplexExpression) parent.getParent();
            }

            return parent;
        }

        return oldExpression;
    }


    /**
     *
     * @param oldExpr
     * @param toInsert
     * @param anchor
     * @param conjunctive
     * @param after
     * @return The return value will be oldExpression if this is the added expression
     * The return value will be a new ComplexExpression if the old expression is part of it
     */
    public Expression insertToExpression
            (Expression oldExpr, Expression toInsert, Expression anchor, boolean conjunctive, boolean after)
    {
        assert oldExpr != null : "Illegal argument, old expression is null";
        assert toInsert != null : "Illegal argument, expression to insert is null";

        // if the anchor is null, then just add the new expression to an end
        if (anchor == null)
        {
            // With no anchor, this behaves like addToExpression and appends at the end.
            return this.addToExpression(oldExpr, toInsert, conjunctive);
        }

        MapperNodePeer target = (oldExpr != null) ? oldExpr.getTarget() : null;

        if (oldExpr.getType() != Expression.COMPLEX)
        {
            if (after)
            {
                return this.addToExpression(oldExpr, toInsert, conjunctive);
            }
            // Single root with the insert going before it: a new group is built with toInsert
            // first. For example, inserting x before a gives (x, a).
            List children = new ArrayList();
            children.add(toInsert);
            children.add(oldExpr);

            return createComplexExpression(target, conjunctive, children);
        }

        // the old expression must be a Complex Expression at this point
        ComplexExpression parent = (ComplexExpression) anchor.getParent();
        // The anchor must already be linked under a complex parent in this tree.
        assert parent != null : "The expression tree does not contain the expression to update";

        for (int i = 0; i < parent.getChildExpressionCount(); i++)
        {
            Expression exp = parent.getChildExpression(i);

            if (exp.equals(anchor))
            {
                // we have found the place to insert
                // check first if we need to create a new node
                if (parent.isAnd() == conjunctive)
                {
                    // Same AND/OR kind: toInsert sits beside the anchor, at i + 1 when after is
                    // set and at i otherwise.
                    parent.insertChildExpression(toInsert, after ? i + 1 : i);

                    return oldExpr;
                }
                else
                {
                    // Different kind: the anchor is replaced at index i by a new group holding
                    // anchor and toInsert in the requested order. For example, inserting b after a
                    // with OR inside an AND group gives ... AND (a OR b) AND ...
                    parent.removeChildExpression(exp);
                    boolean first = !after;

                    List children = new ArrayList();
                    children.add(first ? toInsert : exp);
                    children.add(first ? exp : toInsert);

                    parent.insertChildExpression(createComplexExpression(target, conjunctive, children), i);

                    return oldExpr;
                }
            }
        }

        // return null if the anchor is not found
        return null;
    }

}
