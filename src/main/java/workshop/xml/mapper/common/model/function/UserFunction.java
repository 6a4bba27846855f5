/*
 * Wraps a fixed piece of expression text and a list of source paths given when it is built.
 * Nothing is recomputed on refresh, and the text is returned exactly as supplied, which may be
 * null.
 */
package workshop.xml.mapper.common.model.function;

import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class UserFunction extends Function
{
  private String _function = null;
  private List _srcPaths = null;
  
  public UserFunction(MapperNodePeer target, String function, List srcPaths)
  {
    super(target);
    _function = function;
    // A null or empty list becomes Collections.EMPTY_LIST, so both path getters return a non-null
    // list that cannot be changed.
    _srcPaths = (srcPaths == null || srcPaths.isEmpty()) ?
      Collections.EMPTY_LIST : srcPaths;
  }

  public int getType()
  {
    return Function.USER;
  }

  public String toString()
  {
    return _function;
  }

  public void refresh()
  {
    return;
  }
  
  public List getSourcePaths()
  {
    return _srcPaths;
  }

  public List getAllSourcePaths()
  {
    return _srcPaths;
  }
}
