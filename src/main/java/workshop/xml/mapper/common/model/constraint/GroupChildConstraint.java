/*
 * Constraint that serves as the child of a GroupConstraint and holds one source path. refresh0
 * builds its single source variable, searching for a parent variable from the target's parent
 * upward. setKeys turns the group's key paths into one ComplexExpression holding one
 * GroupKeyExpression per key, stored as this constraint's expression. GroupConstraint.setChild
 * sets the back link and pushes keys here, and GroupConstraint.setKeys forwards later changes.
 * Setting expressions or the AND flag directly throws.
 */
package workshop.xml.mapper.common.model.constraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.expression.GroupKeyExpression;

public class GroupChildConstraint extends Constraint
{
    private SourcePath _srcPath;
    private Variable _var;
    private GroupConstraint _parent;

    public GroupChildConstraint(MapperNodePeer target, SourcePath srcPath)
    {
        super(target);
        _srcPath = srcPath;
    }

    public int getType()
    {
        return Constraint.GROUP_CHILD;
    }

    public SourcePath getSourcePath()
    {
        return _srcPath;
    }

    public List getSourcePaths()
    {
        return Collections.singletonList(_srcPath);
    }

    /**
     * _var is only assigned by refresh0, so this method and getVariable(s) need a refresh first.
     */
    public List getAllSourcePaths()
    {
        return _var.getSourcePaths();
    }


    public List getVariables()
    {
        return Collections.singletonList(_var);
    }

    public Variable getVariable()
    {
        return _var;
    }

    public void refresh0()
    {
        _var = VariableFactory.createSourceVariable(_target, _srcPath, true);
    }

    public void setExpressions(List expressions)
    {
        throw new UnsupportedOperationException("Invalid call");
    }

    public boolean isAndExpression()
    {
        return true;
    }

    public void setAndExpression(boolean andFlag)
    {
        throw new UnsupportedOperationException("Invalid call");
    }

    /**
     * Keys are added in list order, and each GroupKeyExpression refers back to this constraint. A
     * null or empty list clears the expression.
     */
    public void setKeys(List keys)
    {
        if (keys != null && !keys.isEmpty())
        {
            List expressions = new ArrayList(keys.size());
            for (int i = 0; i < keys.size(); i++)
            {
                SourcePath sp = (SourcePath)keys.get(i);
                expressions.add(new GroupKeyExpression(_target, sp, this));
            }

            ComplexExpression ce = new ComplexExpression(_target, true);
            for(int i = 0; i < expressions.size(); i++)
            {
                ce.addChildExpression((Expression)expressions.get(i));
            }
            super.setExpression(ce);
        }
        else
        {
            super.setExpression(null);
        }
    }

    public void setParent(GroupConstraint parent)
    {
        _parent = parent;
    }

    public GroupConstraint getParent()
    {
        return _parent;
    }
}
