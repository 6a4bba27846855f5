/*
 * Adds a link to a mapper node on top of SourceVariable. The name gets a "-nodeName" suffix when
 * that node is a model group, and since getString and parse reuse the same source-path logic,
 * rendered paths and parsed expressions both start from the suffixed name. Parsing rebuilds a path
 * from the first source path, as in SourceVariable.
 */
package workshop.xml.mapper.common.model.variable;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;

public class MapLinkVariable extends SourceVariable
{
	private MapperNodePeer _node;
	
	public MapLinkVariable(MapperNodePeer node, List srcPaths, int offset, Variable parentVar)
	{
		super(srcPaths, offset, parentVar);
		_node = node;
	}
	
	public String getName()
	{
		StringBuffer temp = new StringBuffer();
		String name       = super.getName();
		temp.append(name);
		// The suffix is skipped when the inherited name already holds a hyphen: name "item" with
		// model-group node "choice" gives "item-choice", and "item-choice" stays unchanged.
		if (!name.contains("-"))
		{
			if (_node instanceof ModelGroupNodePeer)
			{
				temp.append("-");
				temp.append(_node.getNodeName());
			}
		}
		
		return temp.toString();
	}
	
	public String toString(boolean complete)
	{
		StringBuffer temp = new StringBuffer();
		temp.append(super.toString(complete));
		
		return temp.toString();
	}

	public String getString(SourcePath gpath, int offset, boolean optional)
	{
		StringBuffer temp = new StringBuffer();
		temp.append(getName());
		// Steps of gpath from offset onward are appended after the possibly suffixed name.
		SourcePath.getRelativePath(temp, gpath.getPath(), offset, optional);
		
		return temp.toString();
	}

	public SourcePath parse(String[] tokens, boolean validate, boolean indexRequired)
	{
		// The first source path is the base; tokens after the name are resolved from its last
		// node, and a failed step returns null.
		assert (_srcPaths != null) && !_srcPaths.isEmpty();
		
		SourcePath base = (SourcePath)_srcPaths.get(0);
		List path       = new ArrayList(base.getPath().size() + tokens.length - 1);
		path.addAll(base.getPath());
		
		// skip the variable name part as already matching
		if (tokens.length > 1)
		{
			if (!SourcePath.parseRelativePath(tokens, 1, validate, indexRequired, base.getLastNode(), path))
				return null;
		}
		
		return new SourcePath(path, false);
	}
}
