/*
 * Models an XQuery typeswitch and writes it out as source: an operand function, an ordered list of
 * case clauses and a default function. toString prints the operand header, lets each clause write
 * itself, and then prints a default return. The case list is edited by index through a
 * current-case cursor, and clauses added through addCaseClause are first marked as case clauses
 * and given a default sequence type. The visitUpto methods walk the clauses in order until a stop
 * function is reached, removing or adding clause variables along the way.
 */
package workshop.xml.mapper.common.model.function;

import com.bea.wli.ide.mapper.util.XQuerySourceWriter;
import com.bea.wli.ide.xquery.ui.editor.IXQuerySnippetContextProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.variable.UnboundVariable;
import workshop.xml.mapper.common.model.variable.UserVariable;

public class TypeswitchFunction extends ExprSingleFunction
{
    /**
     * Null operand is rendered as "()" and skipped when paths are collected or a refresh is done.
     */
    private Function _operandFunction;
    /**
     * Entries may be null; rendering, path collection and refresh all skip null entries.
     */
    private ArrayList<ClauseFunction> _caseFunctions = new ArrayList<ClauseFunction>();
    private Function _defaultFunction;
    /**
     * Index into _caseFunctions used by the current-case methods; they act only when it is below
     * the case count.
     */
    private int _currentCase=0;

    public TypeswitchFunction(MapperNodePeer target)
    {
        super(target);
    }

    public int getType()
    {
        return Function.TYPESWITCH;
    }

    public String toString()
    {
        XQuerySourceWriter writer = new XQuerySourceWriter(4);
        toString(writer);
        return writer.toString();
    }

    public void toString(XQuerySourceWriter writer)
    {
        // Example: operand X and no cases produce "typeswitch (X)" on one line, then "default
        // return ()".
        writer.print("typeswitch ");
        writer.print("(");                             
        
        if(_operandFunction == null)
        {
            writer.print("()");
        }
        else
        {
            
            writer.print(_operandFunction.toString());
        }
        writer.println(")");

          

        if(_caseFunctions!=null)
        {
            for(int i=0;i<_caseFunctions.size();i++)
            {
              ClauseFunction temp = _caseFunctions.get(i);
              if(temp!=null)
              {
                // Each clause writes its own case lines into the shared writer, in list order.
                temp.toString(writer);
              }
            }
        }


        // A default whose text is null or only whitespace is treated as absent, so the output
        // still ends with a valid "default return ()".
        if(_defaultFunction!=null && _defaultFunction.toString()!=null && !"".equals(_defaultFunction.toString().trim()))
        {


          
          writer.printlnI("default return "+_defaultFunction.toString());
        }
        else
        {
          writer.printlnI("default return ()");
        }
        


    }

    /**
     * Paths come in the order operand, cases in list order, then default, and duplicates are kept.
     */
    public List getSourcePaths()
    {
        List list = new ArrayList();
        if(_operandFunction!=null)
        {
            list.addAll(_operandFunction.getSourcePaths());
        }
        for(int i=0;i<_caseFunctions.size();i++)
        {
            if(_caseFunctions.get(i)!=null)
                list.addAll(_caseFunctions.get(i).getSourcePaths());
        }
        if(_defaultFunction!=null)
            list.addAll(_defaultFunction.getSourcePaths());
        return list;
    }

    public List getAllSourcePaths()
    {
        List list = new ArrayList();
        if(_operandFunction!=null)
        {
            list.addAll(_operandFunction.getAllSourcePaths());
        }
        for(int i=0;i<_caseFunctions.size();i++)
        {
            if(_caseFunctions.get(i)!=null)
                list.addAll(_caseFunctions.get(i).getAllSourcePaths());
        }
        if(_defaultFunction!=null)
            list.addAll(_defaultFunction.getAllSourcePaths());
        return list;
    }

    public void refresh()
    {
        if(_operandFunction!=null)
            _operandFunction.refresh();
        if(_caseFunctions!=null)
        { 
            for(int i=0;i<_caseFunctions.size();i++)
            {
                if(_caseFunctions.get(i)!=null)
                    _caseFunctions.get(i).refresh();
            }
        }
        if(_defaultFunction!=null)
            _defaultFunction.refresh();
    }

    public ClauseFunction[] getCaseFunctions()
    {
        // Returns an array of the cases, so changing the array does not change the case list.
        return _caseFunctions.toArray(new ClauseFunction[0]);
    }
    public void setCaseFunctions(ClauseFunction[] caseFunctions)
    {
        // The existing cases are discarded first, so the new array fully replaces them in its own
        // order; null entries are copied as they are.
        this._caseFunctions.clear();
        for(int i=0;i<caseFunctions.length;i++)
          this._caseFunctions.add(caseFunctions[i]);
    }
    public Function getDefaultFunction()
    {
        return this._defaultFunction;
    }
    public void setDefaultFunction(Function func)
    {
        this._defaultFunction = func;
    }
    public Function getOperandFunction()
    {
        return this._operandFunction;
    }
    public void setOperandFunction(Function func)
    {
        this._operandFunction = func;
    }
    public boolean isNestedFunction()
    {
        if(this.equals(_target.getFunction()))
            return false;
        else
            return true;
        
    }

    /**
     * findParent always returns null here, so this method returns null whether or not the
     * typeswitch is nested.
     */
    public Function getParentFunction()
    {
        if(this.equals(_target.getFunction()))
            return null;
        else
            return findParent(_target.getFunction());
    }
    
    private Function findParent(Function child)
    {
        return null;
    }

    /**
     * Appends the clause after marking it as a case clause and preparing its sub-clauses. Any
     * sub-clause whose sequence type ClauseFunction.isFunctionEmpty reports as empty gets
     * "element(*)", so each appended case has a type to test.
     */
    public void addCaseClause(ClauseFunction caseClause)
    {
      caseClause.setClauseType(ClauseFunction.CLAUSE_TYPE_CASE);
      caseClause.setSubClauses();
      for(ClauseFunction.ClauseSingle clause:caseClause.getClauseSingles())
      {
      if(ClauseFunction.isFunctionEmpty(clause.getSequenceType()))
        clause.setSequenceType("element(*)");
      }

      _caseFunctions.add(caseClause);
    }

    public int getCurrentCase()
    {
        return this._currentCase;
    }
    public void setCurrentCase(int index)
    {
        this._currentCase = index;
    }
    public int getCaseCount()
    {
        return this._caseFunctions.size();
    }
    /**
     * Replaces the case at the cursor; when the cursor is at or past the end of the list, nothing
     * happens.
     */
    public void setCurrentCase(ClauseFunction func)
    {
        if(getCurrentCase()<getCaseCount())
            this._caseFunctions.set(getCurrentCase(),func);
    }
    /**
     * Later cases shift down while the cursor stays put. Example: cases [a, b, c] with cursor 1
     * become [a, c], and the cursor now points at c.
     */
    public void removeCurrentCase()
    {
        if(getCurrentCase()<getCaseCount())
            this._caseFunctions.remove(getCurrentCase());
    }
    public void removeCurrentCasesFunction()
    {
        if(getCurrentCase()<getCaseCount())
        {
            // Only nested-function slot 0 of the current clause is cleared; the clause itself
            // stays in the list.
            this._caseFunctions.get(getCurrentCase()).setNestedFunction(0,null);
        }
    }

    /**
     * Same preparation as the single-argument addCaseClause, but the clause is inserted at index,
     * shifting later cases up; an index outside 0..size makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public void addCaseClause(ClauseFunction func, int index)
    {
      func.setClauseType(ClauseFunction.CLAUSE_TYPE_CASE);
      func.setSubClauses();
      for(ClauseFunction.ClauseSingle clause:func.getClauseSingles())
      {
      if(ClauseFunction.isFunctionEmpty(clause.getSequenceType()))
        clause.setSequenceType("element(*)");
      }

        this._caseFunctions.add(index,func);
    }
    
    /**
     * Removes every list entry whose name equals the sub-clause's leading variable name,
     * duplicates included; a missing variable or name leaves the list untouched.
     */
    private void removeVariable(List<IXQuerySnippetContextProvider.Variable> list, ClauseFunction.ClauseSingle clauseSingle)
    {
                UserVariable var = clauseSingle.getLeadingVar();
                if(var == null)
                {
                    return;
                }
                String name = var.getName();
                if(name == null)
                {
                    return;
                }
                Iterator<IXQuerySnippetContextProvider.Variable> iter = list.iterator();
                while(iter.hasNext())
                {
                    IXQuerySnippetContextProvider.Variable variable = iter.next();
                    if(name.equals(variable.getName()))
                    {
                        iter.remove();
                    }
                }

    }

  /**
   * Walks the sub-clauses of each case in order and removes each one's leading variable from
   * uControlVars before checking it against stopFunction. The stop sub-clause's own variable is
   * therefore removed as well. Returns true when this typeswitch, a sub-clause or a sub-clause's
   * nested function equals stopFunction; otherwise returns false after all removals.
   */
  public boolean visitUpto(List<IXQuerySnippetContextProvider.Variable> uControlVars,Function stopFunction,IXQuerySnippetContextProvider provider)
  {
    if(this.equals(stopFunction))
        return true;
      


    if(getCaseCount()>0)
    {
      ClauseFunction currentClause = null;
      for(ClauseFunction clause:getCaseFunctions())
      {
        currentClause =  clause;
        for(ClauseFunction.ClauseSingle clauseSingle:currentClause.getClauseSingles())
        {
            this.removeVariable(uControlVars,clauseSingle);
            if(clauseSingle.equals(stopFunction))
                return true;
            else if((clauseSingle.getNestedFunction()!=null)&&(clauseSingle.getNestedFunction().equals(stopFunction)))
              return true;
           
        }
      }

    }
    
    return false;
  }

  /**
   * Unlike the list form, this walk removes nothing; it calls addVariable only when a sub-clause's
   * nested function is the stop point, and a match on the sub-clause itself returns true without
   * adding.
   */
  public boolean visitUpto(Map<String, UnboundVariable> uControlVars,Function stopFunction)
  {
    if(this.equals(stopFunction))
      return true;
      
    if(getCaseCount()>0)
    {
      ClauseFunction currentClause = null;
      for(ClauseFunction clause:getCaseFunctions())
      {
        currentClause =  clause;
        for(ClauseFunction.ClauseSingle clauseSingle:currentClause.getClauseSingles())
        {
          if(clauseSingle.equals(stopFunction))
            return true;
          else if((clauseSingle.getNestedFunction()!=null)&&(clauseSingle.getNestedFunction().equals(stopFunction)))
          {
            addVariable(uControlVars,clauseSingle);
            return true;
          }
           
        }
      }
    }
    
    return false;
  }

  /**
   * Compares by reference. Every case clause maps to the operand rather than to the case before
   * it: with cases [c0, c1], passing c1 returns the operand. The operand and unknown objects give
   * null.
   */
  public Function getPreviousClause(Object thisClause)
  { 
    if(thisClause==getOperandFunction())
    {
      return null;
    }
    for(ClauseFunction clause:getCaseFunctions())
    {
      if(thisClause==clause)
      {
        return getOperandFunction();
      }
    }
    return null;
    
  }

}
