/*
 * Represents an XQuery if-then-else in the mapper model and writes it out as source text. The
 * condition is an Expression, while the then and else branches are Functions that can themselves
 * be IfThenElseFunction instances, which gives a chain or tree of conditionals. toString walks
 * that tree, printing nested conditionals at deeper indentation. getParentFunction searches it
 * from the function stored on the target peer. Source-path collection and refresh are passed on to
 * whichever of the three parts are set.
 */
package workshop.xml.mapper.common.model.function;

import com.bea.wli.ide.mapper.util.XQuerySourceWriter;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class IfThenElseFunction extends ExprSingleFunction
{
    /**
     * A null condition is written as fn:boolean("true"), so the then branch is the one that
     * applies.
     */
    private Expression _ifExpression;
    private Function _thenExpression;
    private Function _elseExpression;
    /**
     * These three values are the settings surroundingFactor can hold; it starts at
     * TARGET_SURROUNDS_IF_THEN_ELSE, and in this class it is only set and read back through its
     * accessors.
     */
    public static final int TARGET_SURROUNDS_IF_THEN_ELSE=0;
    public static final int THEN_CLAUSE_SURROUNDS_TARGET=1;
    public static final int ELSE_CLAUSE_SURROUNDS_TARGET=2;
    private int surroundingFactor=TARGET_SURROUNDS_IF_THEN_ELSE;
  
    public IfThenElseFunction(MapperNodePeer target)
    {
        super(target);
    }

    public int getType()
    {
        return Function.IF_THEN_ELSE;
    }

    public java.lang.String toString()
    {
        XQuerySourceWriter writer = new XQuerySourceWriter(4);
        toString(writer);
        return writer.toString();
    }

    public void toString(XQuerySourceWriter writer)
    {
        
        writer.printI("if (");
        // Example: with no condition and a then branch rendering as X, the output begins "if
        // (fn:boolean("true")) then" followed by "(X)" one level deeper.
        writer.print(_ifExpression!=null?_ifExpression.toString():"fn:boolean(\"true\")");
        writer.println(") then");
        writer.indent();
        if(_thenExpression==null)
        { 
            writer.printlnI("()");
        }
        else
        {
            // A nested conditional writes itself into the same writer at the current indent, so no
            // parentheses are added around it.
            if(_thenExpression instanceof IfThenElseFunction)
            {
                ((IfThenElseFunction)_thenExpression).toString(writer);
            }
            else if((_thenExpression instanceof XmlFunction)&&((XmlFunction)_thenExpression).isContent())
            {
                // Content mode renders a comma-separated sequence, so the parentheses keep the
                // whole sequence as the single then value.
                writer.printlnI("("+_thenExpression.toString()+")");
            }
            else
            {
                String temp = _thenExpression.toString();
                // A branch whose text is null still needs some expression after "then", so the
                // empty sequence is written instead.
                if(temp == null)
                { 
                    writer.printlnI("()");
                }
                else
                {
                    writer.printlnI("("+temp+")");
                }
            }
        }
        // The indent is dropped for every kind of then branch before "else" is printed.
        writer.outdent();

	writer.printlnI("else ");
	writer.indent();

        // An unset else branch gives "else ()", because XQuery requires an else part.
        if(_elseExpression==null)
        {
            writer.printlnI("()");
            writer.outdent();
        }
        else
        {
            if(_elseExpression instanceof IfThenElseFunction)
            {
                ((IfThenElseFunction)_elseExpression).toString(writer);
            }
            else if((_elseExpression instanceof XmlFunction)&&((XmlFunction)_elseExpression).isContent())
            {
                writer.printlnI("("+_elseExpression.toString()+")");
            }
            else
            {
                // Other else branches are written as their text with no surrounding parentheses.
                writer.printlnI(_elseExpression.toString());
                writer.outdent();
            }
        }
    }

    /**
     * Paths are gathered in the order condition, then branch, else branch, and duplicates are
     * kept; the condition returns an array, so it is copied in element by element.
     */
    public List getSourcePaths()
    {
        List list = new ArrayList();
        SourcePath[] path;
        if(_ifExpression!=null)
        {
            path=_ifExpression.getSourcePaths();
            for(int i=0;i<path.length;i++)
                list.add(path[i]);
        }
        if(_thenExpression!=null)
            list.addAll(_thenExpression.getSourcePaths());
        if(_elseExpression!=null)
            list.addAll(_elseExpression.getSourcePaths());
        return list;
    }

    /**
     * Only the then and else branches add to this list; the condition's paths are not collected
     * here.
     */
    public List getAllSourcePaths()
    {
        List list = new ArrayList();
        if(_thenExpression!=null)
            list.addAll(_thenExpression.getAllSourcePaths());
        if(_elseExpression!=null)
            list.addAll(_elseExpression.getAllSourcePaths());
        return list;
    }

    public void refresh()
    {
        if(_ifExpression!=null)
            _ifExpression.refresh();
        if(_thenExpression!=null)
            _thenExpression.refresh();
        if(_elseExpression!=null)
            _elseExpression.refresh();
    }

    public void setIfExpression(Expression expr)
    {
        this._ifExpression=expr;
    } 

    public Expression getIfExpression()
    {
        return this._ifExpression;
    }
    public void setThenExpression(Function func)
    {
        this._thenExpression=func;
    }
    public Function getThenExpression()
    {
        return this._thenExpression;
    }
    public void setElseExpression(Function func)
    {
        this._elseExpression=func;
    }
    public Function getElseExpression()
    {
        return this._elseExpression;
    }
    public boolean isNestedFunction()
    {
        // Only the function held directly by the target peer counts as top level; any other
        // instance, such as one reached as a branch, reports itself as nested.
        if(this.equals(_target.getFunction()))
            return false;
        else
            return true;
        
    }
    public void toggleSurroundingFactor(int surroundingFactor)
    {
        setSurroundingFactor(surroundingFactor);
    }

    public Function getParentFunction()
    {
        if(this.equals(_target.getFunction()))
            return null;
        else
            return findParent(_target.getFunction());
    }
    
    /**
     * Depth-first search that checks the then branch before the else branch and only descends into
     * branches that are IfThenElseFunction instances. It returns the conditional whose branch
     * equals this one, or null if no such branch is found below child.
     */
    private Function findParent(Function child)
    {
        IfThenElseFunction currentfunc = (IfThenElseFunction)child;

        Function thenchild = currentfunc.getThenExpression();
        if((thenchild!=null)&&(thenchild instanceof IfThenElseFunction))
        {
            if(this.equals(thenchild))
            {
                return currentfunc;
            }
            else
            {
                Function recursive = null;
                recursive = findParent(thenchild);
                if(recursive!=null)
                    return recursive;
            }
        }
        Function elsechild = currentfunc.getElseExpression();
        if((elsechild!=null)&&(elsechild instanceof IfThenElseFunction))
        {
            if(this.equals(elsechild))
            {
                return currentfunc;
            }
            else
            {
                Function recursive = null;
                recursive = findParent(elsechild);
                if(recursive!=null)
                    return recursive;
            }
        }
        return null;
    }

    public int getSurroundingFactor()
    {
        return this.surroundingFactor;
    }
    public void setSurroundingFactor(int factor)
    {
        this.surroundingFactor = factor;
    }

  public boolean isEmpty()
  {
    
    // With no then branch the conditional has nothing to produce, so it is empty whatever the
    // superclass would report.
    if(this.getThenExpression()==null)
      return true;
    else
      return super.isEmpty();
  }
}
