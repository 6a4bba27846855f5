/*
 * Represents a grouping key condition tied to a GroupChildConstraint, rendered as an equality
 * between the key's data and the same-named child of the parent constraint's variable.
 */
package workshop.xml.mapper.common.model.expression;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.constraint.GroupChildConstraint;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class GroupKeyExpression extends Expression {
    private SourcePath _key;

    private GroupChildConstraint _parent ;



    public GroupKeyExpression(MapperNodePeer target, SourcePath key, GroupChildConstraint gcc) {

        super(target);

        _key = key;
        
        _parent = gcc ;

    }



    public int getType() {

        return Expression.GROUP_KEY;

    }



    /**
     * returns the key comparison: data(key) = data(parentVariable/keyName).
     */

    public String toString() {

        StringBuffer buf = new StringBuffer();

        buf.append("data(");

        Variable var = _parent.getVariable() ;

        // The number of steps in the constraint's own source path is passed to the variable to
        // write the key path.
        int size = _parent.getSourcePath().getPath().size() ;

        buf.append(var.getString(_key, size, true));

        buf.append(") = data(");
        
        // get parent variable name
        
        buf.append(_parent.getParent().getVariable().getName()) ;
        

        buf.append('/');
        

        buf.append(_key.getName());

        buf.append(')');

        return buf.toString();

    }


    /**
     * Empty because toString recomputes the text from _key and _parent on every call.
     */
    public void refresh() {

    }

}
