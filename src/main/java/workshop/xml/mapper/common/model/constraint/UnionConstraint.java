/*
 * Constraint that turns its source paths into source variables through the list overload of
 * createSourceVariable and wraps them in one union variable, which getVariable, getVariables and
 * getAllSourcePaths read after refresh0.
 */
package workshop.xml.mapper.common.model.constraint;

import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class UnionConstraint extends Constraint
{
    private Variable _var;
    private List _srcPaths;

    public UnionConstraint(MapperNodePeer target, List srcPaths)
    {
        super(target);
        _srcPaths = srcPaths;
    }

    public int getType()
    {
        return Constraint.UNION;
    }

    public List getSourcePaths()
    {
        return _srcPaths;
    }

    public List getAllSourcePaths()
    {
        return _var.getSourcePaths();
    }

    public Variable getVariable()
    {
        return _var;
    }

    public List getVariables()
    {
        return Collections.singletonList(_var);
    }

    /**
     * Paths absorbed by an earlier variable in the list overload do not become a separate child of
     * the union.
     */
    public void refresh0()
    {
        _var = VariableFactory.createUnionVariable(
            VariableFactory.createSourceVariable(_target, _srcPaths, true));
    }
}
