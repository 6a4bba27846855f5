package workshop.xml.mapper.common.model.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.expression.ComplexExpression;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.common.views.MapLink;
import workshop.xml.mapper.util.swing.treemap.TreeMapModel;

/**
 * Model used to represent the map links for the whole Map.
 * It acts also as a repository for the Map links that have been created.
 * 
 */
public class MapLinkModel extends TreeMapModel {
	/**
	 * In-memory selected link
	 */
	private MapLink _selectedLink;

	/**
	 * In-memory list of selected links
	 */
	private ArrayList _lstSelectedLinks = new ArrayList();

	/**
	 * Link the mouse is currently over
	 */
	private MapLink _mouseOverLink;

	/**
	 * Parent model of this model
	 */ 
	private DataModel _model;


	/**
	 * Map to hold all Links
	 */ 
	private Map _linkMap;

	/**
	 * _linkMap is keyed by target node; each value is the list of links whose target path ends at
	 * that node, including join links built from that node's constraint.
	 */
	public MapLinkModel(DataModel model) {
		_model = model;
		_linkMap = new HashMap();
	}


	/**
	 * Return the selected link on the map or <code>null</code> if there is none.
	 */
	public MapLink getSelectedLink() {
		return _selectedLink;
	}


	/**
	 * Set the selected link on the map. Parameter <code>null</code> will unselect
	 * the selected link.
	 */
	public void setSelectedLink(MapLink link) {
		if (null == link) { //Unselect
			if (null != _selectedLink) {
				_selectedLink.setSelected(false);
				_selectedLink = null;
			}
		} else {
			// Re-selecting the current link returns early: listeners are not notified and any
			// multi-selection made with addToSelectedLinks is kept.
			if (null != _selectedLink && _selectedLink.equals(link)) {
				return;
			}
			if (null != _selectedLink) {
				_selectedLink.setSelected(false);
			}

			_selectedLink = link;
			_selectedLink.setSelected(true);
		}
		
		// Clearing the multi-selection also deselects the current link when it is in that list, so
		// it is marked selected again just below.
		for(int i=0; i<_lstSelectedLinks.size(); i++) {
			((MapLink) _lstSelectedLinks.get(i)).setSelected(false);
		}
		_lstSelectedLinks.clear();
		if (null != _selectedLink) {
			_selectedLink.setSelected(true);
			_lstSelectedLinks.add(_selectedLink);
		}
				
		//Inform listeners
		selectLink(_selectedLink);
	}

	/**
	 * add map link to the list of selected links for the map
	 */
	public void addToSelectedLinks(MapLink link) {
		// Duplicates are ignored, so listeners hear about each link only once per selection.
		if (link != null && !_lstSelectedLinks.contains(link)) {
			link.setSelected(true);
			_lstSelectedLinks.add(link);

			//Inform listeners
			selectLink(link);
		}
	}
	
	/**
	 * Returns read-only list of the selected links for the map
	 */
	public List getSelectedLinks() {
		// The copy keeps later selection changes out of the returned list.
		return Collections.unmodifiableList(new ArrayList(_lstSelectedLinks));
	}
	
	/**
	 * Method to be called when we need to reset the links
	 */
	public void refreshLinks() {
		// Only selection state is dropped; the mouse-over link and the links themselves are kept.
		_selectedLink = null;
		for(int i=0; i<_lstSelectedLinks.size(); i++) {
			((MapLink) _lstSelectedLinks.get(i)).setSelected(false);
		}
		_lstSelectedLinks.clear();
		selectLink(null);
	}
	
	/**
	 * Returns the link for which the mouse is over or <code>null</code> if the mouse 
	 * is not over any link
	 */
	public MapLink getMouseOverLink() {
		return _mouseOverLink;
	}

	/**
	 * Set the link for which the mouse is over or <code>null</code> to unset it
	 */
	public void setMouseOverLink(MapLink link) {
		if (_mouseOverLink != null) _mouseOverLink.setMouseOver(false);
		_mouseOverLink = link;
		if (_mouseOverLink != null) _mouseOverLink.setMouseOver(true);
	}
	
	/**
	 * Returns the list of links contained in the model.
	 * 
	 */
	public List getMapLinks() {
		List mapLinks = super.getMapLinks();
		return (null != mapLinks) ? mapLinks : Collections.EMPTY_LIST;
	}

	/**
	 * Delete all links in the model
	 */
	public void clear() {
		_selectedLink = null;
		_lstSelectedLinks.clear();
		_mouseOverLink = null;
		
		List mapLinks = getMapLinks();
		if (mapLinks != null) {
			for(int i=0; i<mapLinks.size(); i++) {
				// false is passed for every link here, including source-to-source join links.
				removeLink((MapLink) mapLinks.get(i), false);
			}
			mapLinks.clear();
		}
		// _linkMap is emptied last, so removeLink above still runs while the per-node lists exist.
		_linkMap.clear();
	}
	
	
	/**
	 * Initialize links model to what was loaded from persistence.
	 */
	public void iniLinks() {
		// Rebuilds from the function and constraint source paths of the target tree, starting from
		// the target root.
		clear();
		List list = new ArrayList();
		List links = new ArrayList();
		
		/* PASS 1 */
		list.add(_model.getTargetNode());
		// Depth-first walk using the list as a stack, covering attribute and particle children of
		// every node.
		while (!list.isEmpty()) {
			MapperNodePeer node = (MapperNodePeer) list.remove(list.size()-1);
			if (node.getAttributeNodeCount() > 0) {
				list.addAll(node.getAttributeNodes());
			}
			if (node.getChildParticleNodeCount() > 0) {
				list.addAll(node.getChildParticleNodes());
			}

			/* Get new links */
			List nodeLinks = getNodeLinks(node);
			if ((nodeLinks != null) && !nodeLinks.isEmpty()) {
				_linkMap.put(node, nodeLinks);
				links.addAll(nodeLinks);
			}

		}

		/* PASS 2 */
		list.add(_model.getTargetNode());
		while (!list.isEmpty()) {
			MapperNodePeer node = (MapperNodePeer) list.remove(list.size()-1);

			/* Descend only into nodes that are not debugged */
			if ((node.getChildElementNodeCount() > 0) && !node.isDebugged()) {
				list.addAll(node.getChildParticleNodes());
			}
			setLinkDebugged(node, node.isDebugged());
		}		

		/* Add links */
		for(int i=0; i<links.size(); i++) {
			// Links are added only after their debugged status is set.
			addLink((MapLink) links.get(i), false);
		}
	}
	
	/**
     * Checks if there is a link between the two NodePeers
     */
    public boolean linkExists(MapperNodePeer nodePeerSrc, MapperNodePeer nodePeerTgt) {
    	return (getLink(nodePeerSrc, nodePeerTgt) != null);
    }
	
	/**
	 * Return the MapLink which goes from the given source NodePeer to the given target NodePeer
	 * @param nodePeerSrc the source nodePeer
	 * @param nodePeerTgt the target element NodePeer
	 * @return the MapLink
	 */
	public MapLink getLink(MapperNodePeer nodePeerSrc, MapperNodePeer nodePeerTgt) {
		List listLinks = (List) _linkMap.get(nodePeerTgt);
		if (listLinks == null) return null;
		for(int i=0; i<listLinks.size(); i++) {
			MapLink link = (MapLink) listLinks.get(i);
			//Link type 0: schema link
			if ((link.getLinkType() == MapLink.DATA_LINK) &&
				(link.getNodePeerSourcePath().getLastPathComponent() == nodePeerSrc) ) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Return the join link of the given NodePeer for the given expression.
	 * @param nodePeerTgt one of the nodePeers for which the join is valid
	 * @param expr the join expression
	 * @return the join MapLink
	 */
	public MapLink getLink(MapperNodePeer nodePeerTgt, Expression expr) {
		List listLinks = (List) _linkMap.get(nodePeerTgt);
		if (listLinks == null) return null;
		for(int i=0; i<listLinks.size(); i++) {
			MapLink link = (MapLink) listLinks.get(i);
			//Link type 1: join link
			if ((link.getLinkType() == MapLink.SOURCE_JOIN_LINK) &&
					(link.getExpression() == expr) ) {
					return link;
				}
		}
		return null;
	}
		
	/**
	 * Referesh links for given element parameter.
	 * @param nodePeer element to refresh links for.
	 */
	public void refreshNodeLinks(MapperNodePeer nodePeer) {
		// The old list is taken out before new links are built, so getLink never returns a stale
		// link during the rebuild.
		List listLinks = (List) _linkMap.remove(nodePeer);
		/* Check if user has unlinked all fields */
		if (listLinks != null && !listLinks.isEmpty()) {
			// The selection is cleared first so it never points at a removed link.
			if ((_selectedLink != null) && listLinks.contains(_selectedLink)) {
				setSelectedLink(null);
			}
			for(int i=0; i<listLinks.size(); i++) {
				MapLink link = (MapLink) listLinks.get(i);
				removeLink(link, link.getSourceToSourceLink());
			}
		}
		List nodeLinks = getNodeLinks(nodePeer);
		if ((nodeLinks != null) && !nodeLinks.isEmpty()) {
			_linkMap.put(nodePeer, nodeLinks);
			for(int i=0; i<nodeLinks.size(); i++) {
				addLink((MapLink) nodeLinks.get(i), false);
			}
		}
		setLinkDebugged(nodePeer, nodePeer.isDebugged());
	}
	
	/**
	 * Returns null when the node has neither function nor constraint source paths; otherwise one
	 * link per distinct source path plus join links.
	 */
	private List getNodeLinks(MapperNodePeer nodePeer) {
		Function func = nodePeer.getFunction();
		Constraint constraint = nodePeer.getConstraint();
		
		List funcPaths = (func == null) ? Collections.EMPTY_LIST : func.getAllSourcePaths();
		List constraintPaths = (constraint == null) ? Collections.EMPTY_LIST : constraint.getAllSourcePaths();
		
		//No source links for node
		if (funcPaths.isEmpty() && constraintPaths.isEmpty()) {
			return null;
		}
		
		TreePath tp = TreePathUtil.getTreePathFromNode(nodePeer, true);
		List listLinks = new ArrayList();
		Map mapLinks = new HashMap();
		
		if (!funcPaths.isEmpty()) {
			for(int i=0; i<funcPaths.size(); i++) {
				SourcePath path = (SourcePath) funcPaths.get(i);
				if (path != null) {
					// Null entries are skipped only in the function path list.
					MapLink link = getLink(path, tp);
					link.setFunctionType(func.getType());
					
					//Add to map
					mapLinks.put(path, link);

				}
			}
		}
		if (!constraintPaths.isEmpty()) {
			for(int i=0; i<constraintPaths.size(); i++) {
				SourcePath path = (SourcePath) constraintPaths.get(i);
				//Check if there is already a link for that source path, otherwise
				//create a new one.
				MapLink link = (MapLink) mapLinks.get(path);
				if (link == null) {
					link = getLink(path, tp);
					mapLinks.put(path, link);
				} else {
					link.setVirtual(path.isVirtual());
				}
				link.setConstraintType(constraint.getType());
			}
		}
		
		// HashMap values come out in no fixed order, so link order within a node is unspecified.
		listLinks.addAll(mapLinks.values());
				
		/* Now add links of JOIN expressions */
		if (constraint != null && constraint.getExpression() != null) {
			createJoinLinks(constraint.getExpression(), listLinks);
		}					
		
		return listLinks;
	}
	

	/**
	 * Create JOIN type links for JOIN expressions or recursively for COMPLEX Expressions.
	 * This method should only get called for constraint expressions
	 */
	private void createJoinLinks(Expression expr, List listLinks) {
		//Expression type 1: join expression
		if (expr.getType() == Expression.JOIN) {
			//For join expressions we have 2 source expressions
			SourcePath [] srcPaths = expr.getSourcePaths();
			// A join whose two sides are equal gets no link. The link runs from the first path to
			// the second.
			if (!srcPaths[0].equals(srcPaths[1])) {
				MapLink link = new MapLink(getTreePath(srcPaths[0]), getTreePath(srcPaths[1]));
				link.setExpression(expr);
				link.setSourceToSourceLink(true);
				link.setLinkType(MapLink.SOURCE_JOIN_LINK);
				
				listLinks.add(link);
			}
		}

		//Expression type 5: complex expression
		if (expr.getType() == Expression.COMPLEX) {
			List exprList = ((ComplexExpression) expr).getChildExpressions();
			for(int i=0; i<exprList.size(); i++) {
				createJoinLinks((Expression) exprList.get(i), listLinks);
			}
		}
		
	}

	
	private MapLink getLink(SourcePath path, TreePath tp) {
		TreePath tpSource = getTreePath(path);
		MapLink link = new MapLink(tpSource, tp);
		link.setVirtual(path.isVirtual());
		
		return link;
	}


    /**
     * Iterates recursively through the model to set the Links "debugged" status.
     * @param nodePeer starting node
     * @param isDebugged debugged status
     */
    private void setLinkDebugged(MapperNodePeer nodePeer, boolean isDebugged) {
    	
    	List listLinks = (List) _linkMap.get(nodePeer);
    	if (listLinks == null) return;
    	
    	for(int i=0; i<listLinks.size(); i++) {
    		MapLink link = (MapLink) listLinks.get(i);
    		//Join links (type 1) are left unchanged
    		if (link.getLinkType() != MapLink.SOURCE_JOIN_LINK) {
				link.setDebugged(isDebugged);
    		}
    	}

    	/* Set all the child nodes link debug status EXCEPT those that are debugged themselves */
    	for(int i=0; i<nodePeer.getChildNodeCount(); i++) {
    		MapperNodePeer nChild = nodePeer.getChildNodeAt(i);
			if (!nChild.isDebugged()) {
    			setLinkDebugged(nChild, isDebugged);
			}
    	}
    }
	
    /**
     * return the treePath for this source path
     */
    private TreePath getTreePath(SourcePath path) {
    	// Builds a path from the tree root: for source path [C, D], with C's parent B and B's
    	// parent A, the result is [A, B, C, D].
    	Object [] pathArry;
		List listObj = path.getPath();
		MapperNodePeer nodePeer = (MapperNodePeer) listObj.get(0);
		if (null != nodePeer.getParentNode()) {
			//Prefix the source path with all ancestors of its first node
			MapperNodePeer parent = nodePeer.getParentNode();
			List list = new ArrayList();
			while(true) {
				list.add(parent);
				parent = parent.getParentNode();
				if (null == parent) {
					break;
				}
			}
			Collections.reverse(list);
			list.addAll(listObj);
			pathArry = list.toArray();
		} else {
			pathArry = listObj.toArray();
		}
		return new TreePath(pathArry);		    	
    }

}
