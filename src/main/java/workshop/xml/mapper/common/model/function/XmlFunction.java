/*
 * Maps one source path to its XQuery variable text, either as the node itself or, in content mode,
 * as that node's attributes and child nodes. refresh must run before toString or
 * getAllSourcePaths, because both read the variable that refresh creates.
 */
package workshop.xml.mapper.common.model.function;

import java.util.Collections;
import java.util.List;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class XmlFunction extends Function
{
  public static final String ATTR_PATH = "/@*";
  public static final String NODE_PATH = "/node()";
  
  private boolean _isContent = false;
  private SourcePath _srcPath;
  private Variable _var;
  
  public XmlFunction(MapperNodePeer target, SourcePath sourcePath, boolean isContent)
  {
    super(target);
    _isContent = isContent;
    _srcPath = sourcePath;
  }

  public int getType()
  {
    return Function.XML;
  }

  public String toString()
  {
    // Example: if the variable renders as B, content mode gives "B/@* , B/node()", and plain mode
    // gives just B.
    String basevar = _var.toString(true);
    if (_isContent)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(basevar).append(ATTR_PATH).append(" , ").append(basevar)
        .append(NODE_PATH);
      return sb.toString();
    }
    return basevar;
  }

  public void refresh()
  {
    // Rebuilds the variable from the current target and the stored path, so the rendered text
    // follows any later changes to them.
    _var = VariableFactory.createSourceVariable(_target, _srcPath, false);
  }
  
  public List getSourcePaths()
  {
    // Returns only the stored path, while getAllSourcePaths returns the paths the refreshed
    // variable reports.
    return Collections.singletonList(_srcPath);
  }

  public List getAllSourcePaths()
  {
    return _var.getSourcePaths();
  }
  
  public boolean isContent()
  {
    return _isContent;
  }
}
