package workshop.xml.mapper.common.model.variable;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;

import java.util.List;

import org.eclipse.core.resources.IProject;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.api.Variable;

/**
 * A variable known only by name. It may carry a schema type and project for generating sample
 * instance data, and it has no source paths.
 */
public class UnboundVariable extends Variable
{
    private TransformType _sourceType;
    private Object _instanceData;
    private IProject _project;
    private String _name;
    private int _instanceErrorState = INSTANCE_ERROR_NONE;
    private boolean _forVariable;

    public UnboundVariable(String name)
    {
        this(null, name, null);
    }

    public UnboundVariable(TransformType sourceType, String name, IProject project)
    {
        _name = name;
        _sourceType = sourceType;
        _project = project;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Copies only the type, name and project. Instance data, error state and the for-variable flag
     * are not carried over.
     */
    public Object clone()
    {
        return new UnboundVariable(_sourceType, _name, _project);
    }

    public void clear()
    {
    }

    /**
     * Gets the instance data for this variable.
     *
     * @return this variables schema instance. May return null or "" or byte[].
     */
    public Object getInstanceData(boolean forceNew)
    {
        // Without both a source type and a project there is nothing to generate from, so null is
        // returned.
        if ((_sourceType != null) && (_project != null))
        {
            // type origin 5: MFL variable
            if (_sourceType.getTypeOrigin() == TransformType.MFL_ELEMENT)
            {
                // MFL content is never generated, only returned as set. An empty byte array is
                // returned when none has been set.
                if (forceNew)
                    throw new UnsupportedOperationException("Cannot generate instance data for MFL variables");

                return _instanceData == null ? new byte[0] : _instanceData;
            }
            else if (forceNew || (_instanceData == null))
            {
                IXSDComponent sourceComponent = TransformTypeFactory.getSchemaComponentForType(_sourceType, _project);
                _instanceData = sourceComponent != null ? sourceComponent.generateInstance() : null;
            }

            // An empty string means generation produced nothing.
            return _instanceData == null ? "" : _instanceData;
        }

        return null;
    }

    /**
     * Sets the instance data for this variable.
     *
     * @param instanceData this variables XML instance.
     */
    public void setInstanceData(Object instanceData)
    {
        _instanceData = instanceData;
    }

    /**
     * Sets the error state for this variable. The current error state is replaced.
     *
     * @param errorState One of the INSTANCE_ERROR_* constants.
     */
    public void setInstanceErrorState(int errorState)
    {
        _instanceErrorState = errorState;
    }

    /**
     * Gets the error state for this variable.
     *
     * @return One of the INSTANCE_ERROR_* constants.
     */
    public int getInstanceErrorState()
    {
        return _instanceErrorState;
    }

    public void setSourceType(TransformType sourceType)
    {
        _sourceType = sourceType;
    }

    public TransformType getSourceType()
    {
        return _sourceType;
    }

    public SourcePath getSourcePath()
    {
        return null;
    }

    /**
     * Returns null here, not an empty list.
     */
    public List getSourcePaths()
    {
        return null;
    }

    /**
     * Always the bare name. The path, offset and optional arguments are ignored.
     */
    public String getString(SourcePath gpath, int offset, boolean optional)
    {
        return getName();
    }

    public int isParent(SourcePath path)
    {
        return -1;
    }

    public SourcePath parse(String[] tokens, boolean validate, boolean indexRequired)
    {
        return null;
    }

    public String toString(boolean complete)
    {
        return getName();
    }

    /**
     * Gets whether this UnboundVariable was created by a 'for' FLWOR expression
     */
    public boolean isForVariable()
    {
        return _forVariable;
    }

    /**
     * Sets whether this UnboundVariable was created by a 'for' FLWOR expression
     */
    public void setForVariable(boolean forVariable)
    {
        _forVariable = forVariable;
    }

    /**
     * Instance generation was successful.
     */
    public static final int INSTANCE_ERROR_NONE = 1;

    /**
     * Instance data had syntax errors.
     */
    public static final int INSTANCE_ERROR_SYNTAX = 2;

    /**
     * Instance data had validation errors.
     */
    public static final int INSTANCE_ERROR_VALIDATION = 3;
}
