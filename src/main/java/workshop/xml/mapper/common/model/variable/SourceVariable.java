/*
 * Holds a variable made of one or more source paths, whose first path gives its name and its
 * expression root. toString renders the XQuery path text, delegating to a parent variable when one
 * exists so the text is written relative to the parent from _offset. getString serves child
 * variables by writing this name plus their steps, and parse turns a token array back into a
 * SourcePath based on the first path.
 */
package workshop.xml.mapper.common.model.variable;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class SourceVariable extends Variable
{
	protected List		 _srcPaths;
	/**
	 * The index within a source path where steps relative to the parent variable begin.
	 */
	protected int		 _offset;
	protected Variable   _parentVar;

	public SourceVariable(List srcPaths, int offset, Variable parentVar)
	{
		_srcPaths  = srcPaths;
		_parentVar = parentVar;
		_offset    = offset;
	}

	public String getName()
	{
		return ((SourcePath)_srcPaths.get(0)).getName();
	}

	public SourcePath getSourcePath()
	{
		return (SourcePath)_srcPaths.get(0);
	}

	public List getSourcePaths()
	{
		return _srcPaths;
	}

	public int isParent(SourcePath path)
	{
	    for (int i = 0; i < _srcPaths.size(); i++)
	    {
	        // The first path reporting a non-negative result decides, and that value is returned
	        // unchanged.
	        int res = ((SourcePath)_srcPaths.get(i)).isParent(path);
	        if (res >= 0)
	        	return res;
	    }

		return -1;
	}

	public String toString(boolean complete)
	{
		SourcePath gpath = (SourcePath)_srcPaths.get(0);

		// With a parent, the text is the parent's rendering of the first path from _offset, so the
		// root checks below apply only to parentless variables.
		if (_parentVar != null)
			return _parentVar.getString(gpath, _offset, complete);

		if (gpath == null)
			return "";

		List path = gpath.getPath();

		// always a variable name at the start of source path
		MapperNodePeer next = (MapperNodePeer)path.get(0);
		StringBuffer temp = new StringBuffer();
		// A root node bound to an unbound variable gets a "$" prefix unless its name already
		// starts with one.
		if ((next.getUnboundVariable() != null) && !next.getNodeName().startsWith("$"))
			temp.append("$");
		temp.append(next.getNodeName());

		// A repeatable, unbound root is pinned to its first item when more steps follow or
		// complete is set: path [order, line] with repeatable "order" starts as "order[1]".
		if (next.isRepeatable() && (next.getUnboundVariable() == null) && ((path.size() > 1) || complete))
			temp.append("[1]");

		// Steps after the root, from index 1, are appended by the shared relative-path writer.
		SourcePath.getRelativePath(temp, path, 1, complete);

		return temp.toString();
	}

	public String getString(SourcePath gpath, int offset, boolean optional)
	{
		StringBuffer temp = new StringBuffer();
		temp.append(getName());
		SourcePath.getRelativePath(temp, gpath.getPath(), offset, optional);

		return temp.toString();
	}

	public SourcePath parse(String[] tokens, boolean validate, boolean indexRequired)
	{
		assert (_srcPaths != null) && !_srcPaths.isEmpty();

		SourcePath base = (SourcePath)_srcPaths.get(0);
		List path		= new ArrayList(base.getPath().size() + tokens.length - 1);
		path.addAll(base.getPath());

		// start at index 1.  skip the variable name part as already matching
		if (tokens.length > 1)
		{
			if (!SourcePath.parseRelativePath(tokens, 1, validate, indexRequired, base.getLastNode(), path))
				return null;
		}

		return new SourcePath(path, false);
	}
}
