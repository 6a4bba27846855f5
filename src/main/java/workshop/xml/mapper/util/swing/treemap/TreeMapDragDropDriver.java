/*
 * Bridges SWT drag and drop between two trees into TreeMapListener events. A drag starts only from
 * the source tree, where dragStart records the dragged path and fires linkStarted. The drop
 * listener, hooked on both trees, fires linkInProgress whenever the item under the cursor changes,
 * and linkCompleted on drop. It ignores any drag this driver did not start, because _dragPath is
 * null then. The dragged node travels through LocalSelectionTransfer, or as an expression string
 * through TextTransfer, and dragFinished clears the shared drag state.
 */
package workshop.xml.mapper.util.swing.treemap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapListener;

/**
 * Turns a drag from a node of the source tree onto a node of the target tree,
 * or onto another node of the source tree (a source-to-source link), into
 * linkStarted / linkInProgress / linkCompleted events for the TreeMapListeners.
 */
public class TreeMapDragDropDriver
{
	/**
	 * Offered by both the drag source and the drop targets; dragEnter then narrows the choice to
	 * link or copy.
	 */
	private static final int OPERATIONS = DND.DROP_LINK | DND.DROP_COPY | DND.DROP_MOVE;
	private static final Transfer TRANSFER = LocalSelectionTransfer.getTransfer();

	private List<TreeMapListener> _listeners = new ArrayList<TreeMapListener>();
	private Tree _sourceTree;
	private Tree _targetTree;
	/**
	 * Non-null only while a drag started from the source tree is in progress.
	 */
	private TreePath _dragPath;
	/**
	 * The last item for which linkInProgress was fired, so repeated dragOver events over the same
	 * item fire nothing.
	 */
	private TreeItem _overItem;

	private final DragSourceAdapter _dragListener = new DragSourceAdapter() {
		public void dragStart(DragSourceEvent e) {
			// Uses the item under the drag point, falling back to the first selected item.
			TreeItem item = _sourceTree.getItem(new Point(e.x, e.y));
			if (item == null && _sourceTree.getSelectionCount() > 0) {
				item = _sourceTree.getSelection()[0];
			}
			_dragPath = getTreePath(item);
			// The drag is cancelled when no item is found.
			e.doit = (_dragPath != null);
			if (e.doit) {
				LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(_dragPath.getLastPathComponent()));
				fire(TreeMapEvent.LINK_STARTED, new TreeMapLink(_dragPath, null));
			}
		}

		public void dragSetData(DragSourceEvent e) {
			// Text drops receive an expression string for the node; every other type receives the
			// local selection.
			if (TextTransfer.getInstance().isSupportedType(e.dataType)) {
				// the node's path from its parameter, as the expression editors take it
				MapperNodePeer peer = (MapperNodePeer) ((ITypeSystemNode) _dragPath.getLastPathComponent()).getNodePeer();
				e.data = VariableFactory.createSourceVariable(peer, new SourcePath(peer, false), false).toString(true);
				return;
			}
			e.data = LocalSelectionTransfer.getTransfer().getSelection();
		}

		// Clears the drag state and the shared local selection, so later drops from elsewhere are
		// ignored.
		public void dragFinished(DragSourceEvent e) {
			_dragPath = null;
			_overItem = null;
			LocalSelectionTransfer.getTransfer().setSelection(null);
		}
	};

	private final DropTargetAdapter _dropListener = new DropTargetAdapter() {
		public void dragEnter(DropTargetEvent e) {
			if (_dragPath != null) {
				// Prefers link, otherwise copy if offered: for example, COPY|MOVE yields COPY, and
				// MOVE alone yields 0, which refuses the drop.
				e.detail = ((e.operations & DND.DROP_LINK) != 0) ? DND.DROP_LINK : (e.operations & DND.DROP_COPY);
			}
		}

		public void dragOver(DropTargetEvent e) {
			if (_dragPath == null) {
				return;
			}
			e.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
			// Fires only when the item under the cursor changes; a null link (no item, or the
			// dragged item itself) sends a null event.
			if (e.item != _overItem) {
				_overItem = (TreeItem) e.item;
				TreeMapLink link = getLink(e);
				fire(TreeMapEvent.LINK_IN_PROGRESS, link);
			}
		}

		public void dragLeave(DropTargetEvent e) {
			if (_dragPath != null) {
				_overItem = null;
				// A null in-progress event tells listeners that the cursor has left the tree.
				fire(TreeMapEvent.LINK_IN_PROGRESS, null);
			}
		}

		public void drop(DropTargetEvent e) {
			if (_dragPath == null) {
				return;
			}
			TreeMapLink link = getLink(e);
			// SWT sends dragLeave before drop: announce the link again so that the
			// listeners have their in-progress state (e.g. several selected sources)
			if (link != null) {
				fire(TreeMapEvent.LINK_IN_PROGRESS, link);
			}
			// Fired even when the link is null, in which case listeners receive a null event.
			fire(TreeMapEvent.LINK_COMPLETED, link);
		}
	};

	public void setSourceTree(TreeViewer viewer) {
		// Detaches from the previous source tree, but only if it is still alive.
		if (_sourceTree != null && !_sourceTree.isDisposed()) {
			DragSource ds = (DragSource) _sourceTree.getData(DND.DRAG_SOURCE_KEY);
			if (ds != null) {
				ds.removeDragListener(_dragListener);
			}
			unhookDrop(_sourceTree);
		}
		_sourceTree = viewer.getTree();
		// An existing DragSource is reused, because an SWT control can hold only one.
		DragSource ds = (DragSource) _sourceTree.getData(DND.DRAG_SOURCE_KEY);
		if (ds == null) {
			ds = new DragSource(_sourceTree, OPERATIONS);
		}
		// Adds the local-selection and text transfers while keeping any types already registered.
		ds.setTransfer(withTransfer(withTransfer(ds.getTransfer(), TRANSFER), TextTransfer.getInstance()));
		// Removing before adding keeps a repeated setSourceTree call from registering the listener
		// twice.
		ds.removeDragListener(_dragListener);
		ds.addDragListener(_dragListener);
		// The source tree is also a drop target, so that source-to-source links can be made.
		hookDrop(_sourceTree);
	}

	public void setTargetTree(TreeViewer viewer) {
		// Keeps the drop listener when the old target tree is also the source tree.
		if (_targetTree != null && !_targetTree.isDisposed() && _targetTree != _sourceTree) {
			unhookDrop(_targetTree);
		}
		_targetTree = viewer.getTree();
		hookDrop(_targetTree);
	}

	public void addTreeMapListener(TreeMapListener l) {
		if (l != null && !_listeners.contains(l)) {
			_listeners.add(l);
		}
	}

	public void removeTreeMapListener(TreeMapListener l) {
		_listeners.remove(l);
	}

	private void hookDrop(Tree tree) {
		DropTarget dt = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		if (dt == null) {
			dt = new DropTarget(tree, OPERATIONS);
		}
		dt.setTransfer(withTransfer(dt.getTransfer(), TRANSFER));
		dt.removeDropListener(_dropListener);
		dt.addDropListener(_dropListener);
	}

	private void unhookDrop(Tree tree) {
		DropTarget dt = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		if (dt != null) {
			dt.removeDropListener(_dropListener);
		}
	}

	/**
	 * Appends a transfer only if absent; for example, [A] plus B gives [A, B], and [A, B] plus B
	 * returns the same array.
	 */
	private static Transfer[] withTransfer(Transfer[] transfers, Transfer transfer) {
		if (transfers == null) {
			return new Transfer[] { transfer };
		}
		if (Arrays.asList(transfers).contains(transfer)) {
			return transfers;
		}
		Transfer[] all = Arrays.copyOf(transfers, transfers.length + 1);
		all[transfers.length] = transfer;
		return all;
	}

	/** The link from the dragged node to the node under the cursor, or null. */
	private TreeMapLink getLink(DropTargetEvent e) {
		TreePath path = getTreePath((TreeItem) e.item);
		// Dropping onto the dragged node itself, or onto empty space, gives no link.
		if (path == null || path.equals(_dragPath)) {
			return null;
		}
		TreeMapLink link = new TreeMapLink(_dragPath, path);
		// The link counts as source-to-source when the drop target's control is the source tree.
		link.setSourceToSourceLink(((DropTarget) e.widget).getControl() == _sourceTree);
		return link;
	}

	/** The path of TreeItem data from the top-level item down to the item. */
	static TreePath getTreePath(TreeItem item) {
		if (item == null) {
			return null;
		}
		LinkedList<Object> segments = new LinkedList<Object>();
		// Walks up through the parent items, adding each one at the front; for example, C under B
		// under A gives [A, B, C].
		for (TreeItem i = item; i != null; i = i.getParentItem()) {
			segments.addFirst(i.getData());
		}
		return new TreePath(segments.toArray());
	}

	/** Tells the listeners; a null link is sent as a null event. */
	private void fire(int code, TreeMapLink link) {
		TreeMapEvent evt = null;
		if (link != null) {
			evt = new TreeMapEvent(this, link);
			evt.setEventCode(code);
		}
		// Iterates over a copy, so listeners may unregister while being notified.
		for (TreeMapListener l : new ArrayList<TreeMapListener>(_listeners)) {
			switch (code) {
			case TreeMapEvent.LINK_STARTED:
				l.linkStarted(evt);
				break;
			case TreeMapEvent.LINK_IN_PROGRESS:
				l.linkInProgress(evt);
				break;
			// Every code other than the two above is delivered as linkCompleted.
			default:
				l.linkCompleted(evt);
			}
		}
	}
}
