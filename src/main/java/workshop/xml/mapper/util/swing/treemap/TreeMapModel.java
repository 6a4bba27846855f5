package workshop.xml.mapper.util.swing.treemap;

import java.util.ArrayList;
import java.util.List;

import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/**
 * The links of a tree map. getMapLinks() is the live list; adding, removing
 * and selecting a link is told to the modification listeners.
 */
public class TreeMapModel
{
	private List _mapLinks = new ArrayList();
	private List<TreeMapModificationListener> _listeners = new ArrayList<TreeMapModificationListener>();

	public List getMapLinks() {
		return _mapLinks;
	}

	public void addLink(TreeMapLink link, boolean significant) {
		_mapLinks.add(link);
		TreeMapEvent evt = new TreeMapEvent(this, link, significant);
		for (TreeMapModificationListener l : listeners()) {
			l.linkAdded(evt);
		}
	}

	public void removeLink(TreeMapLink link, boolean significant) {
		_mapLinks.remove(link);
		TreeMapEvent evt = new TreeMapEvent(this, link, significant);
		for (TreeMapModificationListener l : listeners()) {
			l.linkRemoved(evt);
		}
	}

	public void selectLink(TreeMapLink link) {
		TreeMapEvent evt = new TreeMapEvent(this, link);
		for (TreeMapModificationListener l : listeners()) {
			l.linkSelected(evt);
		}
	}

	public void addLinkModificationListener(TreeMapModificationListener l) {
		if (l != null && !_listeners.contains(l)) {
			_listeners.add(l);
		}
	}

	public void removeLinkModificationListener(TreeMapModificationListener l) {
		_listeners.remove(l);
	}

	/** A copy, so that listeners may unregister while being told. */
	private List<TreeMapModificationListener> listeners() {
		return new ArrayList<TreeMapModificationListener>(_listeners);
	}
}
