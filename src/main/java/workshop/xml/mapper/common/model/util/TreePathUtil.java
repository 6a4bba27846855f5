package workshop.xml.mapper.common.model.util;

import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import java.util.Stack;

import javax.swing.tree.TreePath;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;

/**
 * The Class TreePathUtil.
 */
public class TreePathUtil {

  /** Defines no equality between the Schema Element of two nodes. */
  public static final int SCHEMA_ELEMENT_NOT_EQUAL = 0;

  /** Defines partial equality between the Schema Element of two nodes. */
  public static final int SCHEMA_ELEMENT_PARTIALLY_EQUAL = 1;

  /** Defines full equality between the Schema Element of two nodes. */
  public static final int SCHEMA_ELEMENT_EQUAL = 2;

  /**
   * Gets the lowest expanded path.
   * 
   * @param viewer the viewer
   * @param path the path
   * 
   * @return the lowest expanded path
   */
  public static TreePath getLowestExpandedPath(TreeViewer viewer, TreePath path) {
    TreePath newPath = path;

    // Climbs toward the root until a path whose item is visible is found. Returns null if there is
    // none.
    while (newPath != null && !isVisible(getTreeItem(viewer, newPath))) {
      newPath = newPath.getParentPath();
    }

    return newPath;
  }

  /**
   * Checks if is visible.
   * 
   * @param item the item
   * 
   * @return true, if is visible
   */
  private static boolean isVisible(TreeItem item) {
    if (item == null) {
      return false;
    }

    // An item is visible only if its bounds are non-empty and every ancestor item is both expanded
    // and visible.
    return !item.getBounds().isEmpty()
        && (item.getParentItem() == null || item.getParentItem().getExpanded() && isVisible(item.getParentItem()));
  }

  /**
   * Gets the lowest expanded tree item.
   * 
   * @param item the item
   * 
   * @return the lowest expanded tree item
   */
  public static TreeItem getLowestExpandedTreeItem(TreeItem item) {
    // A null item is returned as null, which also ends the upward recursion past a top-level item.
    if (item == null) {
      return item;
    }

    if (!isVisible(item)) {
      return getLowestExpandedTreeItem(item.getParentItem());
    }

    return item;
  }

  /**
   * Gets the tree item.
   * 
   * @param viewer the viewer
   * @param path the path
   * 
   * @return the tree item
   */
  public static TreeItem getTreeItem(TreeViewer viewer, TreePath path) {
    Object[] segments = path.getPath();
    TreeItem item = null;
    TreeItem[] items = null;
    try {
      // A missing tree is treated as having no items.
      items = viewer.getTree().getItems();
    } catch (NullPointerException e) {
      items = new TreeItem[0];
    }
    for (int i = 0; i < segments.length; i++) {
      item = getTreeItem(items, segments[i]);
      // When a segment is not found, the next segment is searched at the same level. The result is
      // whatever matched the last segment, or null.
      if (item != null) {
        items = item.getItems();
      }
    }
    return item;
  }

  /**
   * Gets the tree item.
   * 
   * @param items the items
   * @param o the o
   * 
   * @return the tree item
   */
  private static TreeItem getTreeItem(TreeItem[] items, Object o) {
    for (int n = 0; n < items.length; n++) {
      // Data is matched by identity, not equals().
      if (items[n].getData() == o) {
        return items[n];
      }
    }
    return null;
  }

  /**
   * Gets the tree path from node.
   * 
   * @param node the node
   * 
   * @return the tree path from node
   */
  public static TreePath getTreePathFromNode(MapperNodePeer node) {
    return getTreePathFromNode(node, false);
  }

  /**
   * Creates a virtual tree path for the node. This path identifies a particle or attribute
   * node just as it would a text node.
   * 
   * @param node - the node for which to define the path
   * @param includeModelGroups - indicates whether or not model groups are included in the path
   * 
   * @return the treepath defining the node
   */
  public static TreePath getTreePathFromNode(MapperNodePeer node, boolean includeModelGroups) {
    ITypeSystemNode typeSysNode = node.getSchemaTreeNode();
    Stack stack = new Stack();
    while (typeSysNode != null) {
      // Only MapperNodePeer peers are collected. Model group peers are collected only when
      // includeModelGroups is true.
      if (typeSysNode.getNodePeer() instanceof MapperNodePeer) {
        if ((!(typeSysNode.getNodePeer() instanceof ModelGroupNodePeer) || includeModelGroups)) {
          stack.push(typeSysNode.getNodePeer());
        }
      }
      typeSysNode = (ITypeSystemNode) typeSysNode.getParent();
    }
    // The stack was filled leaf first, so popping yields root-first order; for example root, a, b
    // from the chain root > a > b.
    Object[] pathSegments = new Object[stack.size()];
    for (int count = 0; count < pathSegments.length; count++) {
      pathSegments[count] = stack.pop();
    }

    return new TreePath(pathSegments);
  }

  /**
   * Gets the schema tree path from node.
   * 
   * @param node the node
   * 
   * @return the schema tree path from node
   */
  public static TreePath getSchemaTreePathFromNode(MapperNodePeer node) {
    // Every type-system node is included, not its peer.
    ITypeSystemNode typeSysNode = node.getSchemaTreeNode();
    Stack stack = new Stack();
    while (typeSysNode != null) {
      stack.push(typeSysNode);
      typeSysNode = (ITypeSystemNode) typeSysNode.getParent();
    }
    Object[] pathSegments = new Object[stack.size()];
    for (int count = 0; count < pathSegments.length; count++) {
      pathSegments[count] = stack.pop();
    }

    return new TreePath(pathSegments);
  }

  /**
   * Checks if is descendant.
   * 
   * @param tree1 the tree1
   * @param tree2 the tree2
   * 
   * @return true, if is descendant
   */
  public static boolean isDescendant(TreePath tree1, TreePath tree2) {
    // tree1 is the candidate ancestor. A path with the same segments counts as its own descendant,
    // and segments are compared by identity.
    if (tree2.getPathCount() < tree1.getPathCount()) {
      return false;
    }

    Object[] path = tree1.getPath();
    Object[] descendantPath = tree2.getPath();
    for (int n = 0; n < path.length; n++) {
      if (path[n] != descendantPath[n]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Performs a deep evaluation of the two nodes, examining the nodes and their children.
   * The result is an integer rather than a boolean so that partial equality can be reported.
   * 
   * @param node1 the node1
   * @param node2 the node2
   * @param matchNamesAndOccurs whether local names and occurrence bounds must also match
   * 
   * @return one of SCHEMA_ELEMENT_NOT_EQUAL, SCHEMA_ELEMENT_PARTIALLY_EQUAL or SCHEMA_ELEMENT_EQUAL
   */
  public static int areSchemasIdentical(MapperNodePeer node1, MapperNodePeer node2, boolean matchNamesAndOccurs) {
    int retVal = SCHEMA_ELEMENT_NOT_EQUAL;

    // Every 'any' node is compared under the name "anyType", whatever its local name.
    String name1 = SchemaNodeUtils.isNodeAny(node1) ? "anyType" : node1.getLocalName();
    String name2 = SchemaNodeUtils.isNodeAny(node2) ? "anyType" : node2.getLocalName();
    boolean sameName = name1.equals(name2);

    // Name and occurrence bounds are enforced only on request; child comparisons always request
    // them.
    if (matchNamesAndOccurs) {
      if (!sameName) {
        return SCHEMA_ELEMENT_NOT_EQUAL;
      }
      if (node1.getMinOccurs() != node2.getMinOccurs() || node1.getMaxOccurs() != node2.getMaxOccurs()) {
        return SCHEMA_ELEMENT_NOT_EQUAL;
      }
    }
    // The kind (complex, attribute, model group) must match in every case.
    if (node1.isComplexType() != node2.isComplexType() || node1.isAttributeNode() != node2.isAttributeNode() || node1.isModelGroup() != node2.isModelGroup()) {
      return SCHEMA_ELEMENT_NOT_EQUAL;
    }

    // An empty namespace is treated the same as no namespace.
    String namespace1 = node1.getNamespaceUri();
    if (namespace1 != null && namespace1.length() == 0) {
      namespace1 = null;
    }
    String namespace2 = node2.getNamespaceUri();
    if (namespace2 != null && namespace2.length() == 0) {
      namespace2 = null;
    }
    // The same name in the same non-empty namespace is a full match, and children are not
    // compared.
    if (sameName && namespace1 != null && namespace2 != null && namespace1.equals(namespace2)) {
      return SCHEMA_ELEMENT_EQUAL;
    }
    // An identical Java qualified name is also a full match.
    if (node1.getJavaQualifiedName() != null && node2.getJavaQualifiedName() != null && node1.getJavaQualifiedName().equals(node2.getJavaQualifiedName())) {
      return SCHEMA_ELEMENT_EQUAL;
    }
    // Simple types are compared by attributes, if any, and by base type. A namespace on either
    // side lowers the result to partial, since no full match was found above.
    if (!node1.isComplexType()) {
      retVal = SCHEMA_ELEMENT_EQUAL;
      if (node1.getAttributeNodeCount() > 0 || node2.getAttributeNodeCount() > 0) {
        // Need to compare attribute nodes here.
        if (node1.getAttributeNodeCount() != node2.getAttributeNodeCount()) {
          return SCHEMA_ELEMENT_NOT_EQUAL;
        }
        retVal = areChildrenSchemasIdentical(node1, node2);
        if (retVal == SCHEMA_ELEMENT_NOT_EQUAL) {
          return retVal;
        }
      }
      if (!node1.getBaseType().equals(node2.getBaseType())) {
        return SCHEMA_ELEMENT_NOT_EQUAL;
      }
      if (namespace1 != null || namespace2 != null) {
        retVal = SCHEMA_ELEMENT_PARTIALLY_EQUAL;
      }
      return retVal;
    }

    // Complex types must have equal attribute and child element counts before their children are
    // compared.
    if (node1.getAttributeNodeCount() == node2.getAttributeNodeCount() && node1.getChildElementNodeCount() == node2.getChildElementNodeCount()) {
      retVal = areChildrenSchemasIdentical(node1, node2);
      if (retVal == SCHEMA_ELEMENT_NOT_EQUAL) {
        return retVal;
      }
      if (namespace1 != null || namespace2 != null) {
        retVal = SCHEMA_ELEMENT_PARTIALLY_EQUAL;
      }
      return retVal;
    }

    return SCHEMA_ELEMENT_NOT_EQUAL;
  }

  /**
   * Are children schemas identical.
   * 
   * @param parent1 the parent1
   * @param parent2 the parent2
   * 
   * @return int
   */
  private static int areChildrenSchemasIdentical(MapperNodePeer parent1, MapperNodePeer parent2) {
    // Children are compared pairwise by index, so order matters and parent2 needs at least as many
    // children as parent1. Any mismatch fails the whole comparison, and any partial match makes
    // the result partial.
    int retVal = SCHEMA_ELEMENT_EQUAL;
    int childEquality = SCHEMA_ELEMENT_EQUAL;
    for (int count = 0; count < parent1.getChildNodeCount(); count++) {
      childEquality = areSchemasIdentical(parent1.getChildNodeAt(count), parent2.getChildNodeAt(count), true);
      switch (childEquality) {
        case SCHEMA_ELEMENT_NOT_EQUAL:
          return SCHEMA_ELEMENT_NOT_EQUAL;
        case SCHEMA_ELEMENT_PARTIALLY_EQUAL:
          retVal = SCHEMA_ELEMENT_PARTIALLY_EQUAL;
      }
    }
    return retVal;
  }

  /**
   * Checks for descendant links.
   * 
   * @param mapperNodePeer the node
   * 
   * @return true, if descendant links
   */
  public static boolean hasDescendantLinks(MapperNodePeer mapperNodePeer) {
    if (mapperNodePeer.getChildNodeCount() > 0) {
      // Only the mapped flags of direct children are examined.
      for (int count = 0; count < mapperNodePeer.getChildNodeCount(); count++) {
        if (mapperNodePeer.getChildNodeAt(count).isMapped()) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

}
