/*
 * Repeatability constraint over one or more source paths. refresh0 turns those paths into source
 * variables through the list overload of createSourceVariable, nesting each under an earlier or
 * ancestor variable where possible. isFor weighs the occurrence bounds of each variable's last
 * node against the target's bounds. Apart from the getters that return the stored paths and the
 * constraint type, the getters read _vars, so refresh0 must run first.
 */
package workshop.xml.mapper.common.model.constraint;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class RepeatConstraint extends Constraint
{
    private List _srcPaths;
    private List _vars;

    public RepeatConstraint(MapperNodePeer target, SourcePath srcPath)
    {
        super(target);
        _srcPaths = new ArrayList();
        _srcPaths.add(srcPath);
    }

    public RepeatConstraint(MapperNodePeer target, List srcPaths)
    {
        super(target);
        _srcPaths = srcPaths;
    }

    public int getType()
    {
        return Constraint.REPEATABILITY;
    }

    /**
     * Returns true when an expression is present. Otherwise it returns true when the sources can
     * repeat and the target repeats or may be absent, or when the sources may be absent and so may
     * the target. For example, a source maxOccurs of 4 against a target with minOccurs 0 gives
     * true.
     */
    public boolean isFor()
    {
        if (_expression != null)
        {
            return true;
        }

        int minMaxOccurs[] = getMinMaxOccurs();

        if (minMaxOccurs[1] > 1 && (_target.getMaxOccurs() > 1 ||
            _target.getMinOccurs() == 0))
        {
            return true;
        }

        if (minMaxOccurs[0] == 0 && _target.getMinOccurs() == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Result is {min, max}: the highest minOccurs, starting from 0, and the highest maxOccurs,
     * starting from 1, among the last nodes of the variables' paths. For example, bounds 0..1 and
     * 0..1 give {0,1}.
     */
    public int[] getMinMaxOccurs()
    {
        int maxOccurs = 1;
        int minOccurs = 0;

        for (int i = 0; i < _vars.size(); i++)
        {
            SourcePath sp = ((Variable)_vars.get(i)).getSourcePath();
            MapperNodePeer np = sp.getLastNode();
            maxOccurs = Math.max(maxOccurs, np.getMaxOccurs());
            minOccurs = Math.max(minOccurs, np.getMinOccurs());
        }

        return new int[]{ minOccurs, maxOccurs };
    }

    public List getSourcePaths()
    {
        return _srcPaths;
    }

    /**
     * With one variable its list is returned directly; with several, their paths are combined in
     * order into a new list.
     */
    public List getAllSourcePaths()
    {
        List l;
        if (_vars.size() == 1)
        {
            l = ((Variable)_vars.get(0)).getSourcePaths();
        }
        else
        {
            l = new ArrayList();
            for (int i = 0; i < _vars.size(); i++)
            {
                l.addAll(((Variable)_vars.get(i)).getSourcePaths());
            }
        }

        return l;
    }

    public Variable getVariable()
    {
        return (Variable)_vars.get(0);
    }

    public List getVariables()
    {
        return _vars;
    }

    public void refresh0()
    {
        _vars = VariableFactory.createSourceVariable(_target, _srcPaths, true);
    }
}
