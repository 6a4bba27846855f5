/*
 * Wraps one literal text that toString gives back exactly as stored; it reports no source paths
 * and has nothing to refresh. Two static helpers classify raw text as a quoted string literal or
 * as a number.
 */
package workshop.xml.mapper.common.model.function;

import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * Represents a constant.
 */
public class ConstantFunction extends Function
{

    private String _constant;
    
    public ConstantFunction(MapperNodePeer target, String constant) 
    {
        super(target);
        this._constant = constant;
    }
    
    public int getType()
    {
        return Function.CONSTANT;
    }
    
    public String toString()
    {
        return this._constant;
    }

    public List getSourcePaths()
    {
        return Collections.EMPTY_LIST;
    }

    public List getAllSourcePaths()
    {
        return Collections.EMPTY_LIST;
    }

    public void refresh()
    {
    }
    
    public boolean isStringLiteral()
    {
        // Checks only the first character, so a constant that opens with a quote counts as a
        // string even if it does not close with one.
        return _constant.charAt(0) == '"' || _constant.charAt(0) == '\'';
    }

    public static boolean matchStringLiteral(String con)
    {
        char firstcharacter = con.charAt(0);
        // Rejects the text unless its first character is a double or single quote and its last
        // character is that same quote.
        if(firstcharacter != '"' && firstcharacter != '\'' || firstcharacter != con.charAt(con.length() - 1))
            return false;
        int i = 1;
        do
        {
            // Every inner quote must be doubled; for "a""b" the search from 1 finds index 2, sees
            // another quote at 3, jumps to 4, then finds the closing quote at 5 and returns true.
            i = con.indexOf(firstcharacter, i);
            if(i == -1)
                return false;
            if(i == con.length() - 1)
                return true;
            char c = con.charAt(i + 1);
            if(c != firstcharacter)
                return false;
            i += 2;
        } while(true);
    }

    public static boolean matchNumber(String con)
    {
        try
        {
            // Accepts whatever Double.parseDouble accepts, such as "1e3" or "NaN", not only plain
            // digits.
            Double.parseDouble(con);
            return true;
        }
        catch(NumberFormatException nfe)
        {
        }    
        return false;
    }
}
