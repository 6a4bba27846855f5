/*
 * Constraint built from caller-supplied variables, with its for and let-result flags fixed at
 * construction. UserVariables are kept unchanged and left out of the reported source paths. Every
 * other variable is rebuilt on refresh0 from its own source path, nesting under a variable earlier
 * in the list or on an ancestor constraint.
 */
package workshop.xml.mapper.common.model.constraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.variable.UserVariable;

public class UserConstraint extends Constraint
{
    private boolean _isFor;
    private boolean _hasLetResult;
    private List _variables;

    public UserConstraint(MapperNodePeer target, boolean isFor, boolean hasLetResult, List variables)
    {
        super(target);
        _isFor = isFor;
        _hasLetResult = hasLetResult;
        // Null or empty input becomes the shared empty list, and getVariable then has no first
        // element to return.
        _variables = (variables != null && !variables.isEmpty()) ? variables : Collections.EMPTY_LIST;
    }

    public int getType()
    {
        return Constraint.USER;
    }

    public boolean isFor()
    {
        return _isFor;
    }

    public boolean isLetResultRequired()
    {
        return _hasLetResult;
    }

    public List getSourcePaths()
    {
        return getSourcePaths(false);
    }

    public List getAllSourcePaths()
    {
        return getSourcePaths(true);
    }

    /**
     * false gives one path per non-user variable from getSourcePath; true gives all paths each
     * such variable carries.
     */
    private List getSourcePaths(boolean getFullyQualifiedPaths)
    {
        List srcPaths = new ArrayList();
        for (int i = 0; i < _variables.size(); i++)
        {
            Variable var = (Variable)_variables.get(i);
            if (!(var instanceof UserVariable))
            {
                if (getFullyQualifiedPaths)
                {
                    srcPaths.addAll(var.getSourcePaths());
                }
                else
                {
                    srcPaths.add(var.getSourcePath());
                }
            }
        }

        return srcPaths;
    }

    public Variable getVariable()
    {
        return (Variable)_variables.get(0);
    }

    public List getVariables()
    {
        return _variables;
    }

    /**
     * Builds a new list in the original order. Passing the growing list lets each rebuilt variable
     * bind under variables placed before it.
     */
    public void refresh0()
    {
        List variables = new ArrayList(_variables.size());

        for (int i = 0; i < _variables.size(); i++)
        {
            Variable var = (Variable)_variables.get(i);

            if (!(var instanceof UserVariable))
            {
                SourcePath sp = var.getSourcePath();
                var = VariableFactory.createSourceVariable(getTarget(), sp, true, variables);
            }

            variables.add(var);
        }

        _variables = variables;
    }
}
