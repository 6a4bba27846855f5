/*
 * Holds a variable bound to one fixed source path, adding that path and an optional schema
 * component to the name and type kept by UnboundVariable. Parsing an expression such as "$v/a/b"
 * starts from a copy of the bound path and appends the steps that follow the variable-name token.
 */
package workshop.xml.mapper.common.model.variable;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.TransformType;

public class BoundVariable extends UnboundVariable
{
    /**
     * Stays null when the name-only constructor is used, and parse asserts it is set.
     */
    private SourcePath sourcePath = null;
    private IXSDComponent schemaComponent;

    public BoundVariable(TransformType type, String name, SourcePath path)
    {
        // The project is passed as null, so the inherited getInstanceData always returns null for
        // this variable.
        super(type, name, null);
        sourcePath = path;
        schemaComponent = null;
    }

    public BoundVariable(String name)
    {
        super(name);
        schemaComponent = null;
    }

    public SourcePath getSourcePath()
    {
        return sourcePath;
    }

    public IXSDComponent getSchemaComponent()
    {
        return schemaComponent;
    }

    public void setSchemaComponent(IXSDComponent component)
    {
        schemaComponent = component;
    }

    public SourcePath parse(String[] parts, boolean validate, boolean indexRequired)
    {
        assert sourcePath != null;

        SourcePath base = sourcePath;
        // Sized for the base nodes plus one node per token after the name: a 3-node base with
        // parts {"$v","a","b"} gives capacity 5.
        List path = new ArrayList(base.getPath().size() + parts.length - 1);
        path.addAll(base.getPath());

        // skip the variable name part as already matching
        if (parts.length > 1)
        {
            // Steps are resolved from the last node of the bound path, and any step that fails to
            // resolve makes the whole parse return null.
            if (!SourcePath.parseRelativePath(parts, 1, validate, indexRequired, base.getLastNode(), path))
                return null;
        }

        return new SourcePath(path, false);
    }
}
