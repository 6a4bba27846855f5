package workshop.xml.mapper.common.views;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeerFactory;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;
import com.bea.wli.ide.typesystem.ui.TypeSystemLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.views.events.IMapperSchemaPanelListener;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

/**
 * A panel that lets you display, expand, select, and some other stuff
 * for a complex type schema.  Used for displaying input/output schemas
 * to facilitate composition of mapping structures.
 */
public class MapperSchemaPanel extends Composite
{
  private static final long serialVersionUID = 1L;

  IProject project;

  TreeViewer treeViewer;

  private SelectionHandler selectionHandler = new SelectionHandler();

  private ArrayList<Object> recursionTrackingList;

  private boolean target;

  //Make a schema panel containing a tree with data content and labels
	// model is the XQDataModel 
  // require a selection handler for dispatching tree select events
  public MapperSchemaPanel(Composite parent, int style, XqDataModel dataModel)
  {
    super(parent, style);

    // The data model must be non-null and have an XQ file. Its project is used later to resolve
    // schema types.
    this.project = dataModel.getXQFile().getProject();

    setLayout(new FillLayout());
    // SWT.MULTI allows several rows to be selected, but the selection handler reports only the
    // first one.
    treeViewer = new TreeViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    MapperNodePeerFactory nodePeerFactory = new MapperNodePeerFactory(dataModel);
    MapperContentProvider contentProvider = new MapperContentProvider(nodePeerFactory, dataModel);
    treeViewer.setContentProvider(contentProvider);
    treeViewer.setLabelProvider(new MapperLabelProvider(dataModel.getMapModel()));
    new TreeItemToolTipHandler(treeViewer.getTree());

    treeViewer.addSelectionChangedListener(selectionHandler);

    treeViewer.getTree().addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e)
      {
        // suppress the default key handling of the tree
        e.doit = false;
      }

      public void keyReleased(KeyEvent e)
      {
      }
    });

  }

  /**
   * Adds the listener to the collection of listeners who will
   * be notified when the current selection changes, by sending
   * them a MapperSchemaPanelEvent.
   *
   * @param listener the listener which will be notified
   */
  public void addSelectionListener(IMapperSchemaPanelListener listener)
  {
    selectionHandler.addSelectionListener(listener);
  }

  /**
   * Removes the listener from the collection of listeners who will
   * be notified when the current selection changes.
   *
   * @param listener the listener which will be notified
   */
  public void removeSelectionListener(IMapperSchemaPanelListener listener)
  {
    selectionHandler.removeSelectionListener(listener);
  }

  public IMapperSchemaPanelListener[] getSelectionListeners()
  {
    return selectionHandler.getSelectionListeners();
  }


  /**
   * Each item's data must be a type-system node whose peer is a MapperNodePeer, or the casts
   * throw. The result keeps the length and order of the items.
   */
  public static MapperNodePeer[] getNodePeers(TreeItem[] treeItems)
  {
    MapperNodePeer[] peers = new MapperNodePeer[treeItems.length];
    for (int i = 0; i < treeItems.length; i++)
    {
      ITypeSystemNode node = (ITypeSystemNode)treeItems[i].getData();
      peers[i] = (MapperNodePeer)node.getNodePeer();
    }
    return peers;
  }

  /**
   * Sets the root nodes of the tree to reflect the given primary types
   * and returns the peer instances resulting from this setting.
   *
   * @param typeNames the tree root nodes
   * @param makeConnections whether the tree is expanded afterwards
   * @return the node peers corresponding to the given types
   */
  public MapperNodePeer[] setSchemaTypes(TransformType[] typeNames, boolean makeConnections)
  {
    // Each type adds one tree root, in order. peers[i] is paired with typeNames[i], which assumes
    // the tree shows exactly one top item per input.
    List<Object> newInput = new ArrayList<Object>();

    for (int i = 0; i < typeNames.length; i++)
    {
      newInput.add(TransformTypeFactory.getSchemaComponentForType(typeNames[i], project));
    }

    // The input must be set before reading the items, because the roots are rebuilt from it.
    treeViewer.setInput(newInput);

    MapperNodePeer[] peers = getNodePeers(treeViewer.getTree().getItems());
    for (int i = 0; i < peers.length; i++)
    {
      peers[i].setTransformType(typeNames[i]);
    }
    if (makeConnections)
    	expandTree();
    return peers;
  }

	/**
	 * Expands 4 levels below the roots, or below the given element when it is not null. Peers are
	 * created first for every node that has children.
	 */
	public void expandTree(Object peerToExpand) {
    TreeItem[] rootNodes = treeViewer.getTree().getItems();

    Collection<ITypeSystemNode> nodesToExpand = new ArrayList<ITypeSystemNode>();
    // The tracking list is reset on each call, so objects visited by an earlier expansion do not
    // block this one.
    recursionTrackingList = new ArrayList<Object>();
    computeNodesToExpand(typeSystemNodes(rootNodes), nodesToExpand);

    // make sure every node to expand has its peer created
    for (ITypeSystemNode tsNode : nodesToExpand)
    {
      tsNode.getNodePeer();
    }

    if (peerToExpand == null)
      treeViewer.expandToLevel(4);
    else
      treeViewer.expandToLevel(peerToExpand, 4);
  }

  private void expandTree() {
    expandTree(null);
  }

  /**
   * Walks up through the parents comparing the schema object by identity. The walk stops with
   * false at the root.
   */
  private boolean appearsInPath (ITypeSystemNode node, Object obj) {
    if (node == null)
      return false;

    Object nodeObject = node.getObject();
    if (nodeObject == obj)
      return true;
    else
      return appearsInPath((ITypeSystemNode) node.getParent(), obj);
  }

  /**
   * Helper method for expandTree().  Computes which nodes should be expanded within
   * the UI and adds them to a list.
   */
  private void computeNodesToExpand(Collection<? extends ITypeSystemNode> children, Collection<ITypeSystemNode> nodesToExpandList)
  {
    // we don't want to recursion infinitely into recursive schemas.
    // we keep track of which objects have been recursed into, and don't recurse multiple times into the same
    // xsd object.
    for (ITypeSystemNode typeSystemNode : children) {

      // Tracking is by the node's schema object, not the node. The same XSD object reached by
      // another path is descended only once, and so is a type that nests itself.
      if (!recursionTrackingList.contains(typeSystemNode.getObject())) {
        recursionTrackingList.add(typeSystemNode.getObject());
          List typeSystemChildren = typeSystemNode.getChildren();
          // Only nodes that have children are queued for expansion. Leaves are still recorded as
          // visited.
          if (typeSystemChildren.size() > 0) {
            nodesToExpandList.add(typeSystemNode);
            computeNodesToExpand(typeSystemChildren, nodesToExpandList);
          }
      }
    }
  }


	/**
   * Returns all the TypeSystemNodes based on the given tree items
   */
  private Collection<ITypeSystemNode> typeSystemNodes(TreeItem[] treeItems)
  {
    Collection<ITypeSystemNode> result = new ArrayList<ITypeSystemNode>();
    for (TreeItem treeItem : treeItems) {
      result.add(node(treeItem));
    }
    return result;
  }

  /**
   * Returns the TypeSystemNode that corresponds to the given TreeItem.
   */
  private ITypeSystemNode node(TreeItem treeItem)
  {
    return (ITypeSystemNode) treeItem.getData();
  }

  /**
   * Shows the tree of the element at the given path (a global element or
   * complex type, then local element names) and returns its peer.
   */
  public MapperNodePeer setSchemaType(IQNamePath typeName)
  {
    // A null path skips the lookup, clears the tree and returns null. Only the "xsd" type system
    // is searched: first as an element path, then as a complex type's local element.
    IXSDTypeSystem ts = typeName == null ? null : TypeSystemCore.getXSDTypeSystem(project, "xsd");
    IXSDElement root = ts == null ? null : ts.findLocalElement(typeName, null);
    if (root == null && ts != null)
      root = ts.findComplexTypeLocalElement(typeName, null);
    treeViewer.setInput(root == null ? null : Collections.singletonList(root));
    if (root == null)
      return null;
    expandTree();
    // Index 0 is the only root, because the input is a singleton list.
    return getNodePeers(treeViewer.getTree().getItems())[0];
  }

  /**
   * Used by the mapper view to get the current selected node
   * in the tree
   */
  public MapperNodePeer getSelectedNode()
  {
    return selectionHandler.getSelectedNode();
  }

  public Composite getComponent()
  {
    return this;
  }

  /**
   * @return The XML tree
   */
  public TreeViewer getTree()
  {
    return treeViewer;
  }

  public boolean isTarget()
  {
    return target;
  }

  public void setTarget(boolean target)
  {
    this.target = target;
  }

  public SelectionHandler getSelectionHandler()
  {
    return selectionHandler;
  }

  /**
   * Content provider that delegates substitutions to the data model
   */
  public class MapperContentProvider extends TypeSystemContentProvider implements ITreeContentProvider
  {
    private XqDataModel model;

    public MapperContentProvider()
    {
      super();
    }

    public MapperContentProvider(ITypeSystemNodePeerFactory symbolsFactory, XqDataModel model)
    {
      super(symbolsFactory);
      setModel(model);
    }

    public XqDataModel getModel()
    {
      return model;
    }

    public void setModel(XqDataModel model)
    {
      this.model = model;
    }

    public Object makeSubstitution(Object node, ITypeSystemNode peerNode)
    {
      // The data model decides substitutions and is told whether this panel is the target side.
      return getModel().makeSubstitution(node, peerNode, MapperSchemaPanel.this.isTarget());
    }
  }

  public class MapperLabelProvider extends TypeSystemLabelProvider implements IColorProvider
  {
    private MapModel model;

    public MapperLabelProvider(MapModel model)
    {
      super();
      this.model = model;
    }

    /*
     * Nodes that have a parent XML function get a distinct system color.
     */
    public Color getForeground(Object element)
    {
    	// we use null to indicate default color for an item
    	
    	if (element instanceof ITypeSystemNode) {

        ITypeSystemNode node = (ITypeSystemNode) element;
        
        // Only MapperNodePeer nodes with a parent XML function get the system color. Other peers
        // and non-node elements fall through to the default.
        if (node.getNodePeer() instanceof MapperNodePeer)
        {
          MapperNodePeer peer = (MapperNodePeer) node.getNodePeer();
          if (model.hasParentXMLFunction(peer))
            return MapperSchemaPanel.this.getDisplay().getSystemColor(34);
        }
      }

      return null;
    }

    public Color getBackground(Object element)
    {
      return null;
    }
  }
}
