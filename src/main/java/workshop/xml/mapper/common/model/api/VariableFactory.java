/*
 * Builds the Variable objects that constraints hold, above all source variables that bind a source
 * path either alone or relative to an enclosing parent variable. The four-argument
 * createSourceVariable looks for that parent first among variables built earlier in the same
 * batch, then among the constraints on the target's ancestors. It records how far below the parent
 * the path continues. When the parent carries several paths, getPathIndexes and completePath
 * replay the same child positions under each of those paths. The list overload passes its earlier
 * results back in, so later paths can nest under earlier ones.
 */
package workshop.xml.mapper.common.model.api;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.variable.GroupVariable;
import workshop.xml.mapper.common.model.variable.MapLinkVariable;
import workshop.xml.mapper.common.model.variable.SourceVariable;
import workshop.xml.mapper.common.model.variable.UnionVariable;
import workshop.xml.mapper.common.model.variable.UserVariable;

public class VariableFactory
{
    public static Variable createSourceVariable(MapperNodePeer target, SourcePath srcPath, boolean extendTarget)
    {
        return VariableFactory.createSourceVariable(target, srcPath, extendTarget, null);
    }

    /**
     * Returns one variable per source path that an earlier variable did not absorb, so the result
     * can be shorter than srcPaths.
     */
    public static List createSourceVariable(MapperNodePeer target, List srcPaths, boolean extendTarget)
    {
        List vars = new ArrayList(srcPaths.size());

        // -- A single source path needs no matching against the others
        if (srcPaths.size() == 1)
        {
            vars.add(VariableFactory.createSourceVariable(
                target, (SourcePath)srcPaths.get(0), extendTarget, null));

            return vars;
        }

        // An array copy lets covered entries be nulled out without touching the caller's list.
        SourcePath[] srcPathAry =
            (SourcePath[])srcPaths.toArray(new SourcePath[srcPaths.size()]);

        // check each source path to see if we can map one or more other sourcepaths to the current variable
        for (int i = 0; i < srcPathAry.length; i++)
        {
            if (srcPathAry[i] == null)
            {
                continue;
            }

            SourcePath aSrcPath = srcPathAry[i];
            // Passing vars lets this path bind relative to a variable already built in this loop.
            Variable aVariable = VariableFactory.createSourceVariable(target, aSrcPath, extendTarget, vars);
            vars.add(aVariable);

            // -- check the parents to see if we can map other source paths to a parent variable
            List varParentSrcPaths = aVariable.getSourcePaths();
            // Only a variable carrying several paths can absorb later entries; a later entry equal
            // to one of them is not turned into a variable of its own.
            if (varParentSrcPaths.size() > 1)
            {
                for (int j = i + 1; j < srcPathAry.length; j++)
                {
                    if (srcPathAry[j] == null)
                    {
                        continue;
                    }

                    int parentIdx = varParentSrcPaths.indexOf(srcPathAry[j]);
                    if (parentIdx != -1)
                    {
                        // Puts the caller's instance into the slot of the equal path in the list
                        // returned by getSourcePaths.
                        varParentSrcPaths.set(parentIdx, srcPathAry[j]);
                        srcPathAry[j] = null;   // already covered by this variable, skip it
                    }
                }
            }
        }

        return vars;
    }

    public static Variable createUnionVariable(List children)
    {
        return new UnionVariable(children);
    }

    public static Variable createGroupVariable(Variable baseVar, List keys)
    {
        return new GroupVariable(baseVar, keys);
    }

    public static Variable createUserVariable(String symbol, String expressionString)
    {
        return new UserVariable(symbol, expressionString);
    }

    /**
     * idx is the path length minus the value isParent returned; for example, a 5-node path with
     * isParent returning 2 gives idx 3. getPathIndexes treats idx as the first position below the
     * parent. With no parent found, idx stays 0.
     */
    public static Variable createSourceVariable(
        MapperNodePeer target, SourcePath srcPath, boolean extendTarget, List previousVariables)
    {
        Variable eVar = null;
        int idx = 0;

        if (previousVariables != null && previousVariables.size() > 0)
        {
            // previous variables are normally short therefore a linear search should be ok
            for (int i = previousVariables.size() - 1; i >= 0; i--)
            {
                Variable pVar = (Variable)previousVariables.get(i);
                int parentIdx = pVar.isParent(srcPath);

                if (parentIdx >= 0)
                {
                    eVar = pVar;
                    idx = srcPath.getPath().size() - parentIdx;
                    break;
                }
            }
        }

        if (eVar == null)
        {
            Constraint constraint = null;

            MapperNodePeer node = target;

            // Starting at the parent means constraints on the target itself are never searched.
            if (extendTarget)
            {
                node = target.getParentNode();
            }

            // The walk stops at the first ancestor whose constraint has a variable that is a
            // parent of srcPath. Within one constraint, variables are tried last to first.
            while (node != null && node instanceof MapperNodePeer)
            {
                MapperNodePeer n = node;

                if ((constraint = n.getConstraint()) != null)
                {
                    List vars = constraint.getVariables();

                    for(int i = vars.size() - 1; i >= 0; i--)
                    {
                        Variable pVar = (Variable)vars.get(i);
                        int parentIdx = pVar.isParent(srcPath);

                        if (parentIdx >= 0)
                        {
                            eVar = pVar;
                            idx = srcPath.getPath().size() - parentIdx;
                            break;
                        }
                    }

                    if (eVar != null)
                    {
                        break;
                    }
                }

                node = n.getParentNode();
            }
        }

        SourceVariable expr;

        // -- if the target is a ModelGroupNode, the variable is a map link variable
        List baseVars = getSourceVariables(srcPath, idx, eVar);
        // Only a ModelGroupNodePeer target yields a MapLinkVariable, which also keeps the target.
        if (target instanceof ModelGroupNodePeer)
        {
            expr = new MapLinkVariable(target, baseVars, idx, eVar);
        }
        else
        {
            expr = new SourceVariable(baseVars, idx, eVar);
        }

        return expr;
    }
    
    /**
     * Returns a list that always starts with srcPath. When there is no parent, or the parent has a
     * single path, that is all it holds. Otherwise it adds one rebuilt path for each parent path
     * that is not itself a parent of srcPath. A parent path is dropped when its structure lacks
     * one of the replayed child positions.
     */
    private static List getSourceVariables(SourcePath srcPath, int idx, Variable parentVariable)
    {
        if (parentVariable == null)
        {
            List vars = new ArrayList(1);
            vars.add(srcPath);
            return vars;
        }

        List parentPaths = parentVariable.getSourcePaths();
        if (parentPaths.size() == 1)
        {
            List vars = new ArrayList(1);
            vars.add(srcPath);
            return vars;
        }

        // -- Record the child indexes below the parent and replay them on each of the other parent paths
        int[] pathData = getPathIndexes(srcPath.getPath(), idx);

        List vars = new ArrayList(parentPaths.size());
        vars.add(srcPath);

        for (int i = 0; i < parentPaths.size(); i++)
        {
            SourcePath pp = (SourcePath)parentPaths.get(i);
            if (pp.isParent(srcPath) < 0)
            {
                List path = new ArrayList((pp.getPath().size()) + pathData.length);
                path.addAll(pp.getPath());
                if (completePath(path, pathData))
                {
                    vars.add(new SourcePath(path, true));
                }
            }
        }

        return vars;
    }

    /**
     * Encodes each step from startIdx onward as a position in the parent's combined child list,
     * with attributes first and then particles offset by the attribute count. For example, with 2
     * attributes, the second particle (index 1) encodes as 3. startIdx must be at least 1, because
     * the node before it is the starting parent.
     */
    private static int[] getPathIndexes(List path, int startIdx)
    {
        int[] pathData = new int[path.size() - startIdx];

        MapperNodePeer parent = (MapperNodePeer)path.get(startIdx - 1);

        for (int i = startIdx, j = 0; i < path.size(); i++, j++)
        {
            MapperNodePeer child = (MapperNodePeer)path.get(i);
            int idx;

            if (parent.getAttributeNodeCount() > 0 &&
                (idx = parent.getAttributeNodes().indexOf(child)) != -1)
            {
                pathData[j] = idx;
                parent = child;
            }
            else if (parent.getChildElementNodeCount() > 0 &&
                (idx = parent.getChildParticleNodes().indexOf(child)) != -1)
            {
                pathData[j] = idx + parent.getAttributeNodeCount();
                parent = child;
            }
            else
            {
                // If a child is in neither list, the assertion fires when assertions are enabled;
                // otherwise the entry keeps the default 0 and parent does not advance.
                assert(false)
                    : "Unable to find child in its parent !?";
            }
        }

        return pathData;
    }

    /**
     * Decodes the positions from getPathIndexes below the last node of path, appending each
     * resolved node to path. For example, with 2 attributes, code 3 resolves to the particle at
     * index 1. Returns false as soon as a code is beyond the attribute count plus the child
     * element count; path then holds only the steps appended so far.
     */
    private static boolean completePath(List path, int[] pathData)
    {
        MapperNodePeer parent = (MapperNodePeer)path.get(path.size() - 1);

        for (int i = 0; i < pathData.length; i++)
        {
            // Read again on each step, because parent moves one level down every iteration.
            int ac = parent.getAttributeNodeCount();

            if (pathData[i] < ac)
            {
                parent = parent.getAttributeNodeAt(pathData[i]);
                path.add(parent);
            }
            else if (pathData[i] < ac + parent.getChildElementNodeCount())
            {
                parent = parent.getChildParticleNodeAt(pathData[i] - ac);
                path.add(parent);
            }
            else  // not found !
            {
                return false;
            }
        }

        return true;
    }
}
