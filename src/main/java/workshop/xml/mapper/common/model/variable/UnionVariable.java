/*
 * Combines several variables into one XQuery union expression. Name, single source path, parsing
 * and path rendering come from the first member, while source paths and parent checks span every
 * member in list order. The list must be non-empty for any of these calls.
 */
package workshop.xml.mapper.common.model.variable;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;

public class UnionVariable extends Variable
{
	private List _variables;
	
	public UnionVariable(List variables)
	{
		_variables = variables;
	}
	
	public String getName()
	{
		Variable var = (Variable)_variables.get(0);
		return var.getName();
	}

	public SourcePath getSourcePath()
	{
		return ((Variable)_variables.get(0)).getSourcePath();
	}
	
	public List getSourcePaths()
	{
		// Members' paths are concatenated in list order, so the first member's paths come first.
		List paths = new ArrayList();
	    for (int i = 0; i < _variables.size(); i++)
	    {
	    	Variable var = (Variable)_variables.get(i);
	    	paths.addAll(var.getSourcePaths());
	    }
	    
	    return paths;
	}

	public int isParent(SourcePath path)
	{
	    for (int i = 0; i < _variables.size(); i++)
	    {
	        Variable var = (Variable)_variables.get(i);
	        int res = var.isParent(path);
			// The first member whose result is not -1 decides, even if a later member would match
			// more closely.
			if (res != -1)
				return res;
	    }

		return -1;
	}

	public String toString(boolean complete)
	{
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < _variables.size(); i++)
		{
			// Two members rendering "$a/x" and "$b/x" give "$a/x union $b/x"; each member is
			// rendered with complete false whatever the argument.
			if (i > 0)
				temp.append(" union ");

			Variable var = (Variable)_variables.get(i);
			temp.append(var.toString(false));
		}
		
		return temp.toString();
	}

	public String getString(SourcePath gpath, int offset, boolean optional)
	{
		StringBuffer temp = new StringBuffer();
		temp.append(getName());
		// Steps of gpath from offset onward follow the first member's name.
		SourcePath.getRelativePath(temp, gpath.getPath(), offset, optional);
		return temp.toString();
	}

	public SourcePath parse(String[] tokens, boolean validate, boolean indexRequired)
	{
		assert (_variables != null) && !_variables.isEmpty();
		Variable var = (Variable)_variables.get(0);
		
		return var.parse(tokens, validate, indexRequired);
	}
}
