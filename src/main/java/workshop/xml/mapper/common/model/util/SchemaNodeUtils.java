package workshop.xml.mapper.common.model.util;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.common.model.data.MapperNodePeer;

/**
 * The Class SchemaNodeUtils.
 */
public class SchemaNodeUtils {

  /** The Constant COMPLEX_NODE. */
  public static final int COMPLEX_NODE = 0;

  /** The Constant SIMPLE_NODE. */
  public static final int SIMPLE_NODE = 1;

  /** The Constant SIMPLE_ATTRIBUTE. */
  public static final int SIMPLE_ATTRIBUTE = 2;

  /** The Constant COMPLEX_ANYTYPE_NODE. */
  public static final int COMPLEX_ANYTYPE_NODE = 3;

  /** The Constant COMPLEX_ANY_NODE. */
  public static final int COMPLEX_ANY_NODE = 4;

  /** The Constant ROOT_ANY_NODE. */
  public static final int ROOT_ANY_NODE = 5;

  /** The Constant ROOT_SIMPLE_NODE. */
  public static final int ROOT_SIMPLE_NODE = 6;

  /** The Constant MODEL_GROUP. */
  public static final int MODEL_GROUP = 7;

  /** The Constant EMPTY_CONTENT. */
  public static final int EMPTY_CONTENT = 0;

  /** The Constant SIMPLE_CONTENT. */
  public static final int SIMPLE_CONTENT = 1;

  /** The Constant COMPLEX_CONTENT. */
  public static final int COMPLEX_CONTENT = 2;

  /**
   * Checks if is root.
   * 
   * @param schemaNode the schema node
   * 
   * @return true, if is root
   */
  public static boolean isRoot(MapperNodePeer schemaNode) {
    // A node without a parent is a root.
    if (schemaNode.getParentNode() == null) {
      return true;
    }
    return false;
  }

  /**
   * Checks if is node any.
   * 
   * @param schemaNode the schema node
   * 
   * @return true, if is node any
   */
  public static boolean isNodeAny(MapperNodePeer schemaNode) {
    // A root simple node is grouped with the 'any' kinds here.
    switch (schemaNode.getTypeOrigin()) {
      case ROOT_ANY_NODE:
      case COMPLEX_ANY_NODE:
      case ROOT_SIMPLE_NODE:
        return true;
      default:
        return false;

    }
  }

  /**
   * Checks if the passed node is a model group node.
   * 
   * @param schemaNode the schema node
   * 
   * @return true, if is node model group
   */
  public static boolean isNodeModelGroup(MapperNodePeer schemaNode) {
    if (schemaNode.isAllModelGroup() || schemaNode.isChoiceModelGroup()) {
      return true;
    }
    return false;
  }

  /**
   * Gets the node type.
   * 
   * @param schemaNode the schema node
   * 
   * @return the node type
   */
  public static int getNodeType(MapperNodePeer schemaNode) {
    // The order of checks decides the type. Complex nodes are handled first, and a parentless
    // primitive element is ROOT_SIMPLE_NODE before the attribute and model group checks apply.
    if (schemaNode.isComplexType()) {
      if (isNodeAny(schemaNode)) {
        if (schemaNode.getParentNode() != null) {
          return COMPLEX_ANY_NODE;
        } else {
          return ROOT_ANY_NODE;
        }
      } else {
        // Only an anyType node with no children is COMPLEX_ANYTYPE_NODE; an anyType node with
        // children falls through to COMPLEX_NODE.
        if (schemaNode.getExtendedType().equals("anyType")) { //$NON-NLS-1$
          if (schemaNode.getChildrenCount() == 0) {
            return COMPLEX_ANYTYPE_NODE;
          }
        }
        return COMPLEX_NODE;
      }
    } else if (schemaNode.isJavaPrimitiveElement() && isRoot(schemaNode)) {
      return ROOT_SIMPLE_NODE;
    } else if (schemaNode.isAttributeNode()) {
      return SIMPLE_ATTRIBUTE;
    } else if (schemaNode.isModelGroup()) {
      return MODEL_GROUP;
    } else {
      return SIMPLE_NODE;
    }
  }

  /**
   * Checks if the node is a regular node, i.e. neither a root 'any' node nor a root simple node.
   * 
   * @param schemaNode the schema node
   * 
   * @return true, if is node
   */
  public static boolean isNode(MapperNodePeer schemaNode) {
    int nodeType = getNodeType(schemaNode);
    // Only root 'any' and root simple nodes are excluded.
    switch (nodeType) {
      case ROOT_ANY_NODE:
      case ROOT_SIMPLE_NODE:
        return false;
      default:
        return true;
    }
  }

  /**
   * Checks if is text node.
   * 
   * @param schemaNode the schema node
   * 
   * @return true, if is text node
   */
  public static boolean isTextNode(MapperNodePeer schemaNode) {
    int nodeType = getNodeType(schemaNode);
    // Attributes, model groups and the 'any' and anyType kinds are not text nodes.
    switch (nodeType) {
      case COMPLEX_NODE:
      case SIMPLE_NODE:
        return true;
      default:
        return false;
    }
  }

  /**
   * Gets the content type.
   * 
   * @param schemaNode the schema node
   * 
   * @return the content type
   */
  public static int getContentType(MapperNodePeer schemaNode) {
    // EMPTY_CONTENT is never returned.
    if (schemaNode.isComplexType()) {
      return COMPLEX_CONTENT;
    }
    return SIMPLE_CONTENT;
  }

  /**
   * Clear node info.
   * 
   * @param node the node
   */
  public static void clearNodeInfo(MapperNodePeer node) {
    // The tree is walked with an explicit stack, taking the last entry, instead of recursion. Each
    // node is initialized before its attributes and child particles are queued, and null entries
    // are skipped.
    ArrayList nodes = new ArrayList();
    nodes.add(node);
    while (!nodes.isEmpty()) {
      MapperNodePeer nodePeer = (MapperNodePeer) nodes.remove(nodes.size() - 1);
      if (nodePeer == null) {
        continue;
      }
      nodePeer.initalize();
      if (nodePeer.getAttributeNodeCount() > 0) {
        nodes.addAll(nodePeer.getAttributeNodes());
      }
      if (nodePeer.getChildElementNodeCount() > 0) {
        nodes.addAll(nodePeer.getChildParticleNodes());
      }
    }
  }

  /**
   * Sets the mapping node info.
   * 
   * @param mappingNode the mapping node
   * 
   * @return true, if the node or any of its descendants is mapped
   */
  public static boolean setMappingNodeInfo(MapperNodePeer mappingNode) {
    boolean mapped = false;
    // The operator |= evaluates every child, so every subtree gets its mapped flag even after one
    // child is found mapped. Using || would skip the remaining children.
    for (int i = 0; i < mappingNode.getChildrenCount(); i++) {
      mapped |= setMappingNodeInfo(mappingNode.getChildAt(i));
    }
    // A node counts as mapped if it has a constraint, a function or any mapped descendant.
    mapped |= mappingNode.getConstraint() != null;
    mapped |= mappingNode.getFunction() != null;
    mappingNode.setMapped(mapped);
    return mapped;
  }

  /**
   * Sets the node mapped.
   * 
   * @param mappingNode the new node mapped
   */
  public static void setNodeMapped(MapperNodePeer mappingNode) {
    // The walk stops at the first node that is already mapped, because its ancestors are expected
    // to be mapped already.
    while (mappingNode != null && !mappingNode.isMapped()) {
      mappingNode.setMapped(true);
      mappingNode = mappingNode.getParentNode();
    }
  }

  /**
   * Sets the node un mapped.
   * 
   * @param mappingNode the new node un mapped
   */
  public static void setNodeUnMapped(MapperNodePeer mappingNode) {
    // The node itself is cleared whatever it holds. Ancestors are cleared upward until one still
    // has a function, a constraint or another mapped attribute or child particle.
    mappingNode.setMapped(false);
    while (mappingNode.getParentNode() != null) {
      mappingNode = mappingNode.getParentNode();
      if (mappingNode.getFunction() != null || mappingNode.getConstraint() != null || hasMappedChild(mappingNode)) {
        return;
      }
      mappingNode.setMapped(false);
    }
  }

  /**
   * Checks for mapped attribute.
   * 
   * @param mappingNode the mapping node
   * 
   * @return true, if mapped attribute
   */
  public static boolean hasMappedAttribute(MapperNodePeer mappingNode) {
    if (mappingNode.getAttributeNodeCount() > 0) {
      List attributes = mappingNode.getAttributeNodes();
      for (int i = 0; i < attributes.size(); i++) {
        if (((MapperNodePeer) attributes.get(i)).isMapped()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks for mapped element.
   * 
   * @param mappingNode the mapping node
   * 
   * @return true, if mapped element
   */
  public static boolean hasMappedElement(MapperNodePeer mappingNode) {
    // Only child particles are checked here; attributes are handled by hasMappedAttribute.
    if (mappingNode.getChildParticleNodeCount() > 0) {
      List elements = mappingNode.getChildParticleNodes();
      for (int i = 0; i < elements.size(); i++) {
        if (((MapperNodePeer) elements.get(i)).isMapped()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks for mapped child.
   * 
   * @param mappingNode the mapping node
   * 
   * @return true, if mapped child
   */
  public static boolean hasMappedChild(MapperNodePeer mappingNode) {
    return hasMappedAttribute(mappingNode) || hasMappedElement(mappingNode);
  }

  /**
   * Checks for debugged parent.
   * 
   * @param mappingNode the mapping node
   * 
   * @return true, if debugged parent
   */
  public static boolean hasDebuggedParent(MapperNodePeer mappingNode) {
    // The search starts at the parent, so the node's own debugged flag is not considered.
    MapperNodePeer parentNode = mappingNode.getParentNode() != null ? mappingNode.getParentNode() : null;
    while (parentNode != null) {
      if (parentNode.isDebugged()) {
        return true;
      }
      parentNode = parentNode.getParentNode() != null ? parentNode.getParentNode() : null;
    }
    return false;
  }
}
