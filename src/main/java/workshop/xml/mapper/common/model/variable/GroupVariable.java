/*
 * Renders a parent variable's grouping keys as an XQuery distinct-values expression. toString
 * emits "distinct-values( for $p in <parent> return <group-key>...</group-key> )" with one element
 * per key path, each key's value written relative to the end of the parent's first source path.
 * getString and parse map a key path to "name/keyName" and back. The variable has no source paths
 * of its own, so its name and key paths carry all of its identity.
 */
package workshop.xml.mapper.common.model.variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;

public class GroupVariable extends Variable
{
	private Variable _parentVar;
	private int      _offset;
	private List	 _keys;
	
	public GroupVariable(Variable parent, List keys)
	{
		_parentVar = parent;
		_keys      = keys;
		// The offset is the length of the parent's first source path, so key paths render relative
		// to where that path ends; the parent must have at least one source path.
		_offset    = ((SourcePath)_parentVar.getSourcePaths().get(0)).getPath().size();
	}
	
	public String getName()
	{
		return _parentVar.getName();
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
		// Only an exact key match counts and yields 0; unlike SourceVariable, no prefix or depth
		// test is made.
		if ((_keys == null) || _keys.isEmpty())
			return -1;

		for (int i = 0; i < _keys.size(); i++)
		{
			if (((SourcePath)_keys.get(i)).equals(path))
			{
				return 0;
			}
		}

		return -1;
	}

	public String toString(boolean complete)
	{
		StringBuffer temp = new StringBuffer();
		temp.append("distinct-values( for ");
		temp.append(_parentVar.getName());
		temp.append(" in ");
		temp.append(_parentVar.toString(false));
		temp.append(" return\n");
		temp.append("    <group-key>\n");
		if ((_keys != null) && (_keys.size() > 0))
		{
			for (int j = 0; j < _keys.size(); j++)
			{
				SourcePath keyPath       = (SourcePath)_keys.get(j);
				MapperNodePeer keyNode   = keyPath.getLastNode();
				temp.append("        <");
				temp.append(keyPath.getName());
				temp.append(">{ ");
				// Node keys are wrapped in data() so the group-key element holds the node's
				// atomized value rather than a copy of the node.
				if (SchemaNodeUtils.isNode(keyNode))
				{
					temp.append("data(");
					temp.append(_parentVar.getString(keyPath, _offset, true));
					temp.append(")");
				}
				else
				{
					temp.append(_parentVar.getString(keyPath, _offset, true));
				}
				temp.append(" }</");
				temp.append(keyPath.getName());
				temp.append(">\n");
			}
		}
		temp.append("    </group-key>");
		temp.append(" )");
		
		return temp.toString();
	}

	public String getString(SourcePath path, int offset, boolean optional)
	{
		StringBuffer temp = new StringBuffer();
		temp.append(getName());
		
		if ((_keys != null) && !_keys.isEmpty())
		{
			for (int i = 0; i < _keys.size(); i++)
			{
				SourcePath kpath = (SourcePath)_keys.get(i);
				// Only the first equal key adds its step; a path that is no key yields the bare
				// variable name.
				if (kpath.equals(path))
				{
					temp.append('/');
					temp.append(kpath.getName());
					
					break;
				}
			}
		}	
		
		return temp.toString();
	}

	public SourcePath parse(String[] tokens, boolean optional, boolean complete)
	{
		// Only two-token forms such as {"$g","keyName"} resolve; the first key whose name equals
		// the second token wins, and the result is a copy of that key's full path.
		if ((tokens.length != 2) || (_keys == null) || _keys.isEmpty())
		{
			return null;
		}

		SourcePath match = null;
		
		for (int i = 0; i < _keys.size(); i++)
		{
			SourcePath key = (SourcePath)_keys.get(i);
			if (key.getName().equals(tokens[1]))
			{
				match = key;
				break;
			}
		}

		if (match == null)
		{
			return null;
		}
		
		List path = new ArrayList(match.getPath().size());
		path.addAll(match.getPath());

		return new SourcePath(path, false);
	}
}
