package workshop.xml.mapper.common.model.expression;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * This is an expression that is defined by the user.
 */
public class UserExpression extends Expression {

    /////////////////////////////////////////////////////////////////////////
    // Public constructors.
    /////////////////////////////////////////////////////////////////////////

    /**
     * This creates an expression that does not perform any source 
     * path variable substitution.
     */
    public UserExpression(MapperNodePeer target, String expression) {
        // The text is stored as given, and toString returns it unchanged, even when it is null.
        super(target);
        _expression = expression;
    }

    /////////////////////////////////////////////////////////////////////////
    // Accessor methods.
    /////////////////////////////////////////////////////////////////////////

    public int getType() {
        return Expression.USER;
    }

    public String toString() {
        return _expression;
    }

    /**
     * Nothing to refresh; this expression has no source paths.
     */
    public void refresh() {
    }

    public SourcePath[] getSourcePaths() {
        // The array is always empty, so no source variables depend on this expression and refresh
        // has nothing to rebuild.
        return new SourcePath[] { };
    }

    /////////////////////////////////////////////////////////////////////////
    // Private members.
    /////////////////////////////////////////////////////////////////////////

    /** User expression. */
    private String _expression;

}
