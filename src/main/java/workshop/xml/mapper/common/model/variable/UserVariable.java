/*
 * Holds a named variable defined by a user-written expression. It renders as that expression text,
 * has no source paths, never reports a path as a child, and parse always returns null. getString
 * is refused outright.
 */
package workshop.xml.mapper.common.model.variable;

import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;

public class UserVariable extends Variable
{
	private String _name;
	private String _expression;

	public UserVariable(String name, String expression)
	{
		_name       = name;
		_expression = expression;
	}

	public String getName()
	{
		return _name;
	}

	public SourcePath getSourcePath()
	{
		return null;
	}

	public List getSourcePaths()
	{
		return Collections.EMPTY_LIST;
	}

	public int isParent(SourcePath path)
	{
		return -1;
	}

	public String toString(boolean complete)
	{
		return _expression;
	}

	public String getString(SourcePath gpath, int offset, boolean optional)
	{
		assert (false) : "getString cannot be called on UserVariable";
		// Throws even when assertions are disabled, so callers must never route path rendering
		// through this class.
		throw new IllegalStateException("Illegal Call");
	}

	public SourcePath parse(String[] tokens, boolean validate, boolean indexRequired)
	{
		return null;
	}
}
