/*
 * Builds constraints of each kind and converts one kind into another. Conversions read the source
 * paths of the given constraint and build a new constraint on the same target, and several also
 * copy over its expression. The add/remove variants append one path to a fresh list or take one
 * out, with duplicate and absent paths guarded only by assertions.
 */
package workshop.xml.mapper.common.model.api;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.constraint.GroupChildConstraint;
import workshop.xml.mapper.common.model.constraint.GroupConstraint;
import workshop.xml.mapper.common.model.constraint.ModelGroupConstraint;
import workshop.xml.mapper.common.model.constraint.RepeatConstraint;
import workshop.xml.mapper.common.model.constraint.UnionConstraint;
import workshop.xml.mapper.common.model.constraint.UserConstraint;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * A factory to create/convert Constraint objects.
 */
public class ConstraintFactory {

    public static Constraint createRepeatConstraint(
        MapperNodePeer target,
        SourcePath srcPath)
    {
        return new RepeatConstraint(target, srcPath);
    }

    public static Constraint createRepeatConstraint(
        MapperNodePeer target,
        List srcPaths)
    {
        return new RepeatConstraint(target, srcPaths);
    }

    /**
     * Adds or removes one source path of a repeat constraint. Whenever a constraint is returned,
     * it carries the old constraint's expression.
     */
    public static Constraint createRepeatConstraint(
        Constraint  constraint,
        SourcePath  srcPath,
        boolean     add)
    {
        assert(constraint.getType() == Constraint.REPEATABILITY) :
            "adding/removing to a non-repeat constraint:" + constraint.getType();

        List srcPaths = constraint.getSourcePaths();
        Constraint cn;

        if (add)
        {
            assert(!srcPaths.contains(srcPath)) :
                "adding a duplicate source to a repeat constraint";

            // The new list is sized for one extra element and filled from a copy, so the old
            // constraint's list is not modified here.
            List newSrcPaths = new ArrayList(srcPaths.size() + 1);
            newSrcPaths.addAll(srcPaths);
            newSrcPaths.add(srcPath);
            cn = new RepeatConstraint(constraint.getTarget(), newSrcPaths);
        }
        else
        {
            int index = srcPaths.indexOf(srcPath);

            assert(index != -1) : "removing a src path not in the repeat constraint";

            // Removing the only path returns null, and no expression is copied.
            if (srcPaths.size() == 1)
                return null;
            else if (srcPaths.size() == 2)
            {
                // With two paths the survivor is at 1 - index: removing index 0 keeps index 1, and
                // removing index 1 keeps index 0. It is then passed to the single-path
                // constructor.
                SourcePath theOtherSrcPath = (SourcePath)srcPaths.get(1 - index);
                cn = new RepeatConstraint(constraint.getTarget(), theOtherSrcPath);
            }
            else
            {
                // With three or more paths, copy the list and drop by position; removing index 1
                // of [a, b, c] leaves [a, c].
                List newSrcPaths = new ArrayList(srcPaths.size());
                newSrcPaths.addAll(srcPaths);
                newSrcPaths.remove(index);
                cn = new RepeatConstraint(constraint.getTarget(), newSrcPaths);
            }
        }

        cn.setExpression(constraint.getExpression());
        return cn;
    }

    /**
     * Converts a union, group, group-child or model-group constraint to a repeat constraint, and
     * any unlisted type returns null. A repeat input fails the assertion when assertions are
     * enabled; otherwise it breaks out and is rebuilt like the others.
     */
    public static Constraint createRepeatConstraint(Constraint constraint)
    {
        switch (constraint.getType())
        {
            case Constraint.REPEATABILITY:
                assert false : "idempotent repeat constraint conversion";
                break;
            case Constraint.UNION:
            case Constraint.GROUP:
            case Constraint.GROUP_CHILD:
            case Constraint.MODEL_GROUP:
                break;
            default:
                assert false : "unsupported repeat constraint conversion";
                return null;
        }

        // Every source path carries over, but the expression is kept only when the input is a
        // UNION.
        List srcPaths = constraint.getSourcePaths();
        Constraint cn = new RepeatConstraint(constraint.getTarget(), srcPaths);
        //drop the group predicate
        if (constraint.getType() == Constraint.UNION)
            cn.setExpression(constraint.getExpression());

        return cn;
    }

    public static Constraint createUnionConstraint(
        MapperNodePeer target,
        List srcPaths)
    {
        return new UnionConstraint(target, srcPaths);
    }

    public static Constraint createUnionConstraint(Constraint constraint)
    {
        assert(constraint.getType() == Constraint.REPEATABILITY) :
            "invalid conversion, expect repeat, got:" + constraint.getType();

        List srcPaths = constraint.getSourcePaths();
        Constraint cn = new UnionConstraint(constraint.getTarget(), srcPaths);
        cn.setExpression(constraint.getExpression());

        return cn;
    }

    /**
     * Unlike the repeat variant, there is no special case for one or two paths, so removing the
     * last path yields a union with an empty list.
     */
    public static Constraint createUnionConstraint(
        Constraint  constraint,
        SourcePath  srcPath,
        boolean     add)
    {
        assert(constraint.getType() == Constraint.UNION) :
            "invalid conversion, expect union, got:" + constraint.getType();

        List srcPaths = constraint.getSourcePaths();

        if (add) {
            assert(!srcPaths.contains(srcPath)) :
                "adding a duplicate source to a union constraint";

            List newSrcPaths = new ArrayList(srcPaths.size() + 1);
            newSrcPaths.addAll(srcPaths);
            newSrcPaths.add(srcPath);
            srcPaths = newSrcPaths;
        }
        else {
            int index = srcPaths.indexOf(srcPath);

            assert(index != -1) :
                "removing a src path not in the union constraint";

            List newSrcPaths = new ArrayList(srcPaths.size());
            newSrcPaths.addAll(srcPaths);
            newSrcPaths.remove(index);
            srcPaths = newSrcPaths;
        }

        Constraint cn = new UnionConstraint(constraint.getTarget(), srcPaths);
        cn.setExpression(constraint.getExpression());

        return cn;
    }

    /**
     * Appends srcPath like a union add but accepts a constraint of any type. It then renames the
     * first path with a variable name made unique for the target and the parent of that path's
     * last node.
     */
    public static Constraint createNormalizedConstraint(
        Constraint  constraint,
        SourcePath  srcPath)
    {
        List srcPaths = constraint.getSourcePaths();

        assert (!srcPaths.contains(srcPath)) :
            "adding a duplicate source to a union constraint";

        List newSrcPaths = new ArrayList(srcPaths.size() + 1);
        newSrcPaths.addAll(srcPaths);
        newSrcPaths.add(srcPath);
        srcPaths = newSrcPaths;

        //Set the varname for the first src path.
        SourcePath firstSrcPath = (SourcePath)srcPaths.get(0);
        // If the constraint had no paths before, the first path is the one just added.
        MapperNodePeer lastNode = firstSrcPath.getLastNode();
        firstSrcPath.setName(Variable.getUniqueVariableName(constraint.getTarget(), lastNode.getParentNode()));

        Constraint cn = new UnionConstraint(constraint.getTarget(), srcPaths);
        cn.setExpression(constraint.getExpression());
        return cn;
    }

    public static Constraint createGroupConstraint(
        MapperNodePeer target,
        SourcePath srcPath,
        List groupNodes)
    {
        return new GroupConstraint(target, srcPath, groupNodes);
    }

    /**
     * Keeps only the first source path and does not copy the expression. An empty source list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    public static Constraint createGroupConstraint(Constraint constraint)
    {
        assert(constraint.getType() == Constraint.REPEATABILITY) :
            "invalid conversion, expect repeat, got:" + constraint.getType();

        List srcPaths = constraint.getSourcePaths();
        SourcePath srcPath = (SourcePath)srcPaths.get(0);
        return new GroupConstraint(constraint.getTarget(), srcPath);
    }

    public static Constraint createGroupChildConstraint(
        MapperNodePeer target,
        SourcePath srcPath)
    {
        return new GroupChildConstraint(target, srcPath);
    }

    /**
     * Like the group conversion, only the first path is kept and the expression is not copied.
     */
    public static Constraint createGroupChildConstraint(Constraint constraint)
    {
        assert(constraint.getType() == Constraint.REPEATABILITY) :
            "invalid conversion, expect repeat, got:" + constraint.getType();

        List srcPaths = constraint.getSourcePaths();
        SourcePath srcPath = (SourcePath)srcPaths.get(0);
        return new GroupChildConstraint(constraint.getTarget(), srcPath);
    }

    public static Constraint createModelGroupConstraint(
        MapperNodePeer target,
        SourcePath srcPath) {
        return new ModelGroupConstraint(target, srcPath);
    }

    public static Constraint createModelGroupConstraint(
        MapperNodePeer target,
        List modelGroupSourcePaths) {
        return new ModelGroupConstraint(target, modelGroupSourcePaths);
    }

    public static Constraint createUserConstraint(
        MapperNodePeer target,
        boolean isFor,
        boolean hasLetResult,
        List letVars) {
        return new UserConstraint(target, isFor, hasLetResult, letVars);
    }
}
