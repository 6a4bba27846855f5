/*
 * Stores a function declaration's raw text, name, return type and parameter types, reports its
 * kind as Prolog.FUNCTION, and returns the raw text from toString.
 */
package workshop.xml.mapper.common.model.prolog;

import java.util.Map;

import workshop.xml.mapper.common.model.api.Prolog;

public class UserFunctionDecl extends Prolog
{
  protected String _value;

  protected String _name;

  protected String _returnType;

  protected String[] _paramTypes;

  protected Map< String, String > _paramMap;

  public UserFunctionDecl( String data, String name, String returnType, String[] paramTypes )
  {
    _value = data;
    _name = name;
    _returnType = returnType;
    _paramTypes = paramTypes;
  }

  public UserFunctionDecl( String data, String name, String returnType, Map< String, String > paramMap )
  {
    _value = data;
    _name = name;
    _returnType = returnType;
    _paramMap = paramMap;
    // The types are the map's values in its iteration order, and the keys are kept only in
    // _paramMap, which stays null under the array constructor; paramMap must not be null.
    _paramTypes = paramMap.values().toArray(new String[0]);
  }
 
  @Override
  public int getType()
  {
    return Prolog.FUNCTION;
  }

  @Override
  public String toString()
  {
    return _value;
  }

  public String getName()
  {
    return _name;
  }

  public String getReturnType()
  {
    return _returnType;
  }

  public String[] getParameterTypes()
  {
    return _paramTypes;
  }
}
