/*
 * Constraint that groups the values of one source path by a list of keys. refresh0 builds the
 * nested source variable for the path and then wraps it with the keys in a GroupVariable, which
 * getVariable and getVariables expose. getAllSourcePaths reports the nested variable's paths
 * instead. The constraint keeps an optional GroupChildConstraint in step: setKeys and setChild
 * both forward the current key list to it. It reports no expressions and rejects setting
 * expressions or the AND flag.
 */
package workshop.xml.mapper.common.model.constraint;

import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class GroupConstraint extends Constraint
{
    public static final String KEY_PREFIX = "key";
    
    private SourcePath _srcPath;
    private Variable _var;
    private Variable _nestedVar;
    private List _keys;
    private GroupChildConstraint _groupChild;

    public GroupConstraint(MapperNodePeer target, SourcePath srcPath)
    {
        super(target);
        _srcPath = srcPath;
    }

    /**
     * No child is linked yet at this point, so setKeys only stores the list.
     */
    public GroupConstraint(MapperNodePeer target, SourcePath srcPath, List keys)
    {
        super(target);
        _srcPath = srcPath;
        setKeys(keys);
    }

    public int getType()
    {
        return Constraint.GROUP;
    }

    public List getSourcePaths()
    {
        return Collections.singletonList(_srcPath);
    }

    public List getAllSourcePaths()
    {
        // _nestedVar is set only by refresh0, so this needs a refresh first.
        return _nestedVar.getSourcePaths();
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
     * The nested variable must be built first, because the group variable wraps it.
     */
    public void refresh0()
    {
        _nestedVar = VariableFactory.createSourceVariable(_target, _srcPath, true);
        _var = VariableFactory.createGroupVariable(_nestedVar, _keys);
    }

    public List getExpressions()
    {
        return Collections.EMPTY_LIST;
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

    public List getKeys()
    {
        return _keys;
    }

    /**
     * Stores the list reference as given and forwards it to the child when one is linked.
     */
    public void setKeys(List keys)
    {
        _keys = keys;
        if (_groupChild != null)
        {
            _groupChild.setKeys(_keys);
        }
    }

    /**
     * Links both ways and pushes the current keys, so the child's expression matches the group
     * when linked.
     */
    public void setChild(GroupChildConstraint childConstraint)
    {
        assert(childConstraint != null)
            : "Setting null child to group";

        _groupChild = childConstraint;
        _groupChild.setParent(this);
        _groupChild.setKeys(_keys);
    }

    public GroupChildConstraint getChild()
    {
        return _groupChild;
    }
}
