/*
 * Renders the text value of one or more source nodes, optionally wrapped in a cast call such as
 * xs:int( ... ). The constructors store only the source paths. refresh builds the variable list
 * from those paths through VariableFactory, and both toString and getAllSourcePaths read that
 * list, so refresh must run before either one is called. A single variable is rendered with
 * Variable.getDataString, and any other count is joined inside concat.
 */
package workshop.xml.mapper.common.model.function;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * text of an element or attribute and its casting function is known.
 * Sample
 * xs:int(Customer_ID)
 */
public class DataFunction extends Function
{

    /**
     * Paths as handed to the constructor; the list form is kept by reference rather than copied.
     */
    private List _srcPaths;
    private String _castFunction;
    /**
     * Built only by refresh, and stays null until refresh has run.
     */
    private List _vars;
    
    public DataFunction(MapperNodePeer target, String castFunction, SourcePath srcPath) 
    {
        super(target);
        this._castFunction = castFunction;
        this._srcPaths = new ArrayList();
        this._srcPaths.add(srcPath);
    }

    public DataFunction(MapperNodePeer target, String castFunction, List srcPaths) 
    {
        super(target);
        this._castFunction = castFunction;
        this._srcPaths = srcPaths;
    }

    public int getType()
    {
        return Function.DATA;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if(_castFunction != null)
        {
            sb.append(_castFunction);
            // The space inside the brackets matches the " )" appended at the end, giving for
            // example "xs:int( x )".
            sb.append("( ");
        }
        // Any count other than one, including zero, goes through concat: two variables give
        // concat(a , b), and none gives concat().
        if(_vars.size() != 1)
        {
            sb.append("concat(");
            for(int i=0; i<_vars.size(); i++)
            {
                if(i > 0)sb.append(" , ");
                Variable var = (Variable)_vars.get(i);
                sb.append(var.toString(true));
            }
            sb.append(")");
        }
        else
        {
            Variable var = (Variable)_vars.get(0);
            sb.append(Variable.getDataString(var));
        }
        if(_castFunction != null)
        {
            sb.append(" )");
        }
        return sb.toString();
    }

    public List getSourcePaths()
    {
        // Returns the stored list itself, so changes made by a caller reach this function.
        return _srcPaths;
    }

    public List getAllSourcePaths()
    {
        // Collects paths from the variables, not from _srcPaths, so the result reflects what the
        // latest refresh built.
        if(_vars.size() == 1)
        {
            Variable var = (Variable)_vars.get(0);
            return var.getSourcePaths();
        }
        else
        {
            List allSourcePaths = new ArrayList();
            for(int i=0; i<_vars.size(); i++)
            {
                Variable v = (Variable)_vars.get(i);
                allSourcePaths.addAll(v.getSourcePaths());
            }
            return allSourcePaths;
        }
    }
    
    public String getCastFunction()
    {
        return _castFunction;
    }

    public void refresh()
    {
        // Replaces the variable list on every call, so it picks up changes to the target or to the
        // stored paths.
        _vars = VariableFactory.createSourceVariable(_target, _srcPaths, false);
    }
}
