package workshop.xml.mapper.common.model.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;

/**
 * Base class for an XQuery variable bound by the constraints on mapper nodes. The static helpers
 * collect the names in scope and generate new names that do not clash.
 */
public abstract class Variable {

  protected Variable() {
  }

  /**
   * Get the name of this variable.
   * 
   * @return the variable name
   */
  public abstract String getName();

  /**
   * Get the source path of this variable.
   * 
   * @return the source path
   */
  public abstract SourcePath getSourcePath();

  /**
   * Get a list of SourcePaths referenced by this variable. This list may be empty but should never
   * be null. Note that each SourcePath returned should contain a valid QNamePath representing a
   * single node.
   * 
   * @return the source paths
   */
  public abstract List getSourcePaths();

  /**
   * Check if the specified path represents a node that is an ancestor of the node represented by
   * this variable. In this case, the node represented by this variable is contained by a mapped
   * collection node that is represented by the specified source path.
   * 
   * @param sourcePath represents the node that is tested as a possible parent
   * 
   * @return an integer describing the parent/child relation
   */
  public abstract int isParent(SourcePath sourcePath);

  /**
   * Get the string representing the XQuery variable represented by this object. It must represent
   * exactly one node.
   * 
   * @param includePrefix - whether the returned path should contain a namespace prefix for elements
   * 
   * @return the XQuery variable
   */
  public abstract String toString(boolean includePrefix);

  /**
   * This method should not be treated as a simple System.out. Call toString(boolean) instead
   * to really represents the XQuery variable in varName/path format.
   * 
   * @return the name of this variable
   */
  @Override
  public String toString() {
    return getName();
  }

  /**
   * Gets a String representation of the SourcePath object which begins with this Variable
   * 
   * @param sp SourcePath object
   * 
   * @param type String Representation type: XPATH/DEBUG/...
   * 
   * @param varName
   * 
   * @return String representation of the SourcePath object which begins with this Variable
   */
  public abstract String getString(SourcePath sp, int type, boolean varName);

  /**
   * Parses a SourcePath name including a variable name into a SourcePath and a Variable when
   * qualifyVar is TRUE
   * 
   * @param steps String steps of the SourcePath
   * 
   * @param throwNPEs throw or not NullPointerExceptions
   * 
   * @param qualifyVar qualifying the variable with its name or not
   * 
   * @return the parsed SourcePath
   */
  public abstract SourcePath parse(String[] steps, boolean throwNPEs, boolean qualifyVar);

  /**
   * Returns a LinkedHashMap of all the variables visible to the specified node.
   * 
   * @return the variable map
   * 
   * @param xParent- specified node
   */
  public static LinkedHashMap getVariables(MapperNodePeer xParent) {
    // Insertion order puts the nearest node first and then its ancestors. The first name seen
    // wins, so a nearer node shadows an ancestor. Within one constraint the list is read
    // backwards, so a later declaration of the same name wins.
    LinkedHashMap varMap = new LinkedHashMap();
    MapperNodePeer targetNode = xParent;
    while (targetNode != null && targetNode instanceof MapperNodePeer) {
      MapperNodePeer targetEp = targetNode;
      Constraint constraint = targetEp.getConstraint();
      if (constraint != null && constraint.getVariables() != null) {
        List vars = constraint.getVariables();
        for (int i = vars.size() - 1; i >= 0; i--) {
          Variable v = (Variable) vars.get(i);
          if (v != null && !varMap.containsKey(v.getName())) {
            varMap.put(v.getName(), v);
          }
        }
      }
      targetNode = targetEp.getParentNode();
    }
    return varMap;
  }

  /**
   * Generates a Map of MapperNodePeer objects keyed by their names from the specified array of
   * MapperNodePeer objects.
   * 
   * @param sourcePeers
   * 
   * @return map
   */
  public static Map getSourceNodeMap(MapperNodePeer[] sourcePeers) {
    // A null or empty array gives an empty map. When two peers share a node name, the later one
    // replaces the earlier.
    Map map = new HashMap();
    if (sourcePeers != null && sourcePeers.length > 0) {
      for (int i = 0; i < sourcePeers.length; i++) {
        MapperNodePeer peer = sourcePeers[i];
        map.put(peer.getNodeName(), peer);
      }
    }
    return map;
  }

  /**
   * Gets all the variables names of the specified MapperNodePeer object and all its ancestors.
   * 
   * @param ep MapperNodePeer object
   * 
   * @param strip indicates whether the variable names of mapped descendant nodes are included too
   * 
   * @param whole indicates whether the names of the constraints' source paths are included too
   * 
   * @return the set of unique variable names of this object and all its ancestors (Strings)
   */
  public static Set getVariableNames(MapperNodePeer ep, boolean strip, boolean whole) {
    Set varNames = new HashSet();

    MapperNodePeer node = ep;
    while (node != null && node instanceof MapperNodePeer) {
      MapperNodePeer targetEp = node;
      Constraint constraint = targetEp.getConstraint();
      if (constraint != null) {
        getConstraintVariableNames(constraint, varNames, whole);
      }
      node = targetEp.getParentNode();
    }
    // The descendant walk is depth-first, with the list used as a stack. When strip is true, ep
    // must not be null.
    if (strip && (ep.getChildElementNodeCount() > 0)) {
      MapperNodePeer stripNode;
      List nodeStack = new ArrayList();
      nodeStack.addAll(ep.getChildParticleNodes());
      while (nodeStack.size() > 0) {
        stripNode = (MapperNodePeer) nodeStack.remove(nodeStack.size() - 1);
        Constraint constraint = stripNode.getConstraint();
        if (constraint != null) {
          getConstraintVariableNames(constraint, varNames, whole);
        }
        // Skip the children of unmapped nodes.
        if (!stripNode.isMapped() && stripNode.getChildElementNodeCount() > 0) {
            continue;
        }
        if (stripNode.getChildElementNodeCount() > 0) {
          nodeStack.addAll(stripNode.getChildParticleNodes());
        }
      }
    }

    return varNames;
  }

  /**
   * Requires constraint.getVariables() to be non-null. With whole set, source path names are also
   * added. The set drops duplicates.
   */
  private static void getConstraintVariableNames(Constraint constraint, Set varNames,
    boolean whole) {
    List vars = constraint.getVariables();
    for (int i = vars.size() - 1; i >= 0; i--) {
      varNames.add(((Variable) vars.get(i)).getName());
    }
    if (whole) {
      List srcPaths = constraint.getSourcePaths();
      for (int i = srcPaths.size() - 1; i >= 0; i--) {
        varNames.add(((SourcePath) srcPaths.get(i)).getName());
      }
    }
  }

  /**
   * Get a unique variable name for the specified name prepended with "$".
   * 
   * @param xParent - specified Xquery parent ep
   * 
   * @param xQueryEp - xQueryNodePeer object
   * 
   * @return variable name (unique)
   */
  public static String getUniqueVariableName(MapperNodePeer xParent, MapperNodePeer xQueryEp) {
    Set varNames = Variable.getVariableNames(xParent, true, true /* whole list */);
    return getUniqueVariableName(xQueryEp, varNames);
  }

  /**
   * Candidates keep the "$" prefix, so varNames must hold "$"-prefixed names for matches to be
   * seen. For example, if "$item" and "$item0" are taken, the result is "$item1". The numeric
   * suffix starts at 0 with no separator.
   */
  public static String getUniqueVariableName(MapperNodePeer xQueryEp, Set varNames) {
    String varName = "$" + xQueryEp.getLocalName();
    if (!varNames.contains(varName)) {
      return varName;
    }
    int assignInt = 0;
    String candidate;
    do {
      candidate = varName + assignInt;
      assignInt++; // try this one next time
    } while (varNames.contains(candidate));
    return candidate;
  }

  /**
   * Construct a data string for the specified variable.
   * 
   * @param variable - Variable object
   * 
   * @return string
   */
  public static String getDataString(Variable variable) {
    SourcePath sourcePath = variable.getSourcePath();
    // The text is wrapped as data(...) only when SchemaNodeUtils.isNode accepts the last step of
    // the path, for example "data($x/a)".
    if ((sourcePath != null)
      && SchemaNodeUtils.isNode(sourcePath.getLastNode())) {
      StringBuffer buf = new StringBuffer();
      buf.append("data(");
      buf.append(variable.toString(true));
      buf.append(')');
      return buf.toString();
    } else {
      return variable.toString(true);
    }
  }

  /**
   * Construct an XPath string for the specified variable.
   * 
   * @param variable - Variable object
   * 
   * @return string
   */
  public static String getXPathString(Variable variable) {
    variable.getSourcePath();
    // This always returns the unwrapped path, unlike getDataString.
    return variable.toString(true);
  }
}
