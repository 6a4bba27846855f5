/*
 * Hosts the strip between a source and a target tree viewer in a schema mapper. A page book shows
 * either the link-drawing map panel or a wrapped message label. The panel listens to both the link
 * model and the map panel, so drag feedback, link creation and selection changes arrive here and
 * become validation results, tooltips and redraws. The _linkInProgress array and the link model's
 * selected and mouse-over links are shared by the map panel's painting, its mouse and key
 * handlers, and two tree paint listeners that draw dotted stubs from linked items to the tree
 * edge. createMainComposite must build the panel and page book before setSchemaTree, setError or
 * any link event can use them.
 */
package workshop.xml.mapper.common.views;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.tree.TreePath;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapLinkModel;
import workshop.xml.mapper.common.model.map.MapModel;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.common.views.actions.DeleteAllLinksAction;
import workshop.xml.mapper.common.views.actions.DeleteLinkAction;
import workshop.xml.mapper.util.CaptionPane;
import workshop.xml.mapper.util.swing.JPopupTip;
import workshop.xml.mapper.util.swing.treemap.JTreeMap;
import workshop.xml.mapper.util.swing.treemap.TreeMapLink;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapListener;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/**
 *  Purposes of this class:
 *      - initialize the mapper panel parent composite
 *      - register map listeners
 *      - control message output
 *      - handle map context menu
 *
 */
public abstract class MappingPanel extends CaptionPane 
                                   implements TreeMapListener, TreeMapModificationListener {

    /**
     * Bundle holding the texts for linking results and error dialogs, loaded once for the class
     * and shared by all instances.
     */
    static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.outputmessages");
    /**
     * Bundle whose keys name the icon resources loaded below.
     */
    static ResourceBundle rsrcPkg2 = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");
    
    /**
     * Background of the map panel; the PanelMap constructor turns it into an SWT Color.
     */
    private static RGB BACKGROUND_COLOR = new RGB(247, 243, 247);
    /**
     * Tooltip background used when the aggregated drag result is ERROR.
     */
    private static RGB ERROR_TOOLTIP_BACKGROUND = new RGB(255, 204, 204);
    /**
     * Tooltip background used when the aggregated drag result is WARNING.
     */
    private static RGB WARNING_TOOLTIP_BACKGROUND = new RGB(254, 224, 166);
    /**
     * Created once when the class loads and shared by every panel; shown beside the tooltip text
     * for an error result.
     */
    private static Image ERROR_IMAGE = ResourceUtil.getSWTImage(rsrcPkg2.getString("iconError"));
    private static Image WARNING_IMAGE = ResourceUtil.getSWTImage(rsrcPkg2.getString("iconWarning"));
    
    /**
     * Parent of the two pages, the map panel and the message composite; setError decides which
     * page is visible.
     */
    private PageBook pageBook;
    
    private Composite messageComposite;
    private Label messageLabel;
    /**
     * The drawing area for links; getTreeMap exposes it as a JTreeMap, and it stays null until
     * createMainComposite runs.
     */
    private PanelMap _pnlMap;
    
    /**
     * Assigned only by setSchemaTree and null before that; the drag, click and key handlers and
     * the paint listeners dereference these viewers.
     */
    protected TreeViewer _treeSource;
    protected TreeViewer _treeTarget;

    /** multiple source links in progress */
    protected MapLink[] _linkInProgress = null;
    /**
     * Created only by setToolTipComponent; linkInProgress checks it for null before use.
     */
    protected JPopupTip _linkInProgressToolTip = null;

    /**
     * The model whose link model and map model are cached below; its valid-state and init-failed
     * checks gate painting, validation and link adding.
     */
    protected DataModel _modelXMLMap;
    /**
     * Holds the list of links, the selection and the mouse-over link that this panel reads and
     * updates.
     */
    protected MapLinkModel _linkModel;
    /**
     * Validates candidate links (canAddLink) and applies new ones (onAddLink, onAddMultipleLinks).
     */
    protected MapModel _xsdMapModel;
    /**
     * A new menu is built for each right-click; it is non-null only while onShowMapPopup is
     * waiting for the menu to close.
     */
    private Menu popupMenu;

    private boolean error;
    
    /**
     * One instance per side, so setSchemaTree can remove the exact listener it added to a previous
     * tree before adding it to a new one.
     */
    private SourceLinkPaintListener sourceLinkPainter;
    private TargetLinkPaintListener targetLinkPainter;

    /**
     * @param composite parent composite
     * @param swtStyle SWT style bits
     * @param model mapper data model
     */
    public MappingPanel(Composite composite, int swtStyle, DataModel model) {
        // Empty caption text for the caption pane.
        super(composite, swtStyle, "");

        this._modelXMLMap = model;
        this._linkModel = model.getLinkModel();
        // Registers for link add, remove, change and select notifications; removeListeners
        // unregisters.
        this._linkModel.addLinkModificationListener(this);
        this._xsdMapModel = model.getMapModel();
        
        // Built once here and reused for every tree attached later.
        sourceLinkPainter = new SourceLinkPaintListener();
        targetLinkPainter = new TargetLinkPaintListener();

        // Initialize GUI components
        initComponents();
    }

    /** Populate the given popup menu. **/
    protected abstract void populatePopupMenu(Menu popupMenu);
    /** Output a message from a linking event **/
    protected abstract void outputMessage(String msg, int resultType);

    /**
     * Returns null until createMainComposite has run.
     */
    public JTreeMap getTreeMap() {
        return _pnlMap;
    }

    /**
	 * Create the main composite.
	 */
    public Composite createMainComposite(Composite superComposite) {
        // Both pages are children of this page book, so only one of them is visible at a time.
        pageBook = new PageBook(superComposite, SWT.NONE);
        // SWT.DOUBLE_BUFFERED makes the frequent redraws during mouse moves and drags paint
        // off-screen first.
        this._pnlMap = new PanelMap(pageBook, SWT.DOUBLE_BUFFERED, this._linkModel);
        // The panel reports link start, progress and completion to this object.
        this._pnlMap.addTreeMapListener(this);

        // Second page, shown when setError(true) is called.
        messageComposite = new Composite(pageBook, SWT.NONE);
        FillLayout layout = new FillLayout(SWT.HORIZONTAL);
        layout.marginWidth = 4;
        layout.marginHeight = 4;
        messageComposite.setLayout(layout);
        // Wrapping lets long status messages break across lines inside the 4-pixel margins.
        messageLabel = new Label(messageComposite, SWT.LEFT | SWT.WRAP);
        
        return(pageBook);
    }

    /** 
     * Set the appropriate source or target tree (panel) for the treemap panel 
     * Also add a paint listener to the schema tree.
     * @param pnl the panel to set on the treemap panel
     * @param isSource true if the panel is the source, false if target
     * */
    public void setSchemaTree(MapperSchemaPanel pnl, boolean isSource) {
        // Each side updates both the map panel's tree and the cached viewer that drag feedback and
        // painting use.
        if (isSource) {
            this._pnlMap.setSourceTree(pnl.getTree());
            
            // Removing the listener from the old tree stops it drawing stubs for this panel and
            // prevents a double registration when the same tree is set again.
            if (_treeSource != null) {
                _treeSource.getTree().removePaintListener(sourceLinkPainter);
            }
            _treeSource = pnl.getTree();
            _treeSource.getTree().addPaintListener(sourceLinkPainter);
        }
        else {
            // Same steps as the source branch, using the target painter.
            this._pnlMap.setTargetTree(pnl.getTree());

            if (_treeTarget != null) {
                _treeTarget.getTree().removePaintListener(targetLinkPainter);
            }
            _treeTarget = pnl.getTree();
            _treeTarget.getTree().addPaintListener(targetLinkPainter);
        }
    }
    
    /**
     * The tooltip is parented on the given composite, so it can float outside this panel.
     */
    public void setToolTipComponent(Composite toolTipComposite) {
        _linkInProgressToolTip = new JPopupTip(toolTipComposite);
    }

    /**
     * Nothing to prepare here; feedback begins with the first linkInProgress call.
     */
    public void linkStarted(TreeMapEvent evt) {
    }

    /**
     * Called repeatedly during a drag; it builds one in-progress link per selected source node
     * toward the hovered target, validates each, and shows a combined tooltip. Costly work runs
     * only when the hovered target peer changes (identity comparison with the previous target).
     */
    public void linkInProgress(TreeMapEvent evt) {
        MapperNodePeer targetPeer = null;
        MapperNodePeer prevPeer = null;
        
        // null event means disable the mapping arrow and tooltip
        if (evt == null) {
            // Every in-progress link shares one target path, so clearing the active mark on
            // element 0's target clears it for all.
            if (_linkInProgress != null && _linkInProgress.length > 0) {
                ((MapperNodePeer)_linkInProgress[0].getNodePeerTargetPath().getLastPathComponent()).setActiveNode(false);
                
                _pnlMap.redraw();
                _treeSource.getTree().redraw();
                _treeTarget.getTree().redraw();
                _linkInProgress = null;
            }
            if (_linkInProgressToolTip != null && _linkInProgressToolTip.isShowing()) {
                _linkInProgressToolTip.hidePopup();
            }

            return;
        }
        
        // Wraps the event's link; its target path becomes the shared target of each in-progress
        // link built below.
        MapLink newLink = new MapLink(evt.getMapLink());

        if (evt.getMapLink() != null) {
            // Drag feedback is left unchanged unless both ends are mapper node peers.
            if (!((newLink.getNodePeerSourcePath().getLastPathComponent() instanceof MapperNodePeer) && 
                  (newLink.getNodePeerTargetPath().getLastPathComponent() instanceof MapperNodePeer))) {
                return;
            }

            targetPeer = (MapperNodePeer)newLink.getNodePeerTargetPath().getLastPathComponent();

        }
        
        // The target from the previous call; comparing it with targetPeer decides whether anything
        // is rebuilt.
        if (_linkInProgress != null && _linkInProgress.length > 0) {
            prevPeer = (MapperNodePeer)_linkInProgress[0].getNodePeerTargetPath().getLastPathComponent();
        }

        // Source paths to link, deduplicated with TreePath.equals; the primary selection goes in
        // first so it lands at index 0.
        List treePaths = new ArrayList();
        
        // Add source tree selection (if it is a map node).
        ISelection selection = _treeSource.getSelection();
        // Only the first selected element is added here, and only if it is a type-system node.
        if (selection instanceof IStructuredSelection && ((IStructuredSelection)selection).getFirstElement() instanceof ITypeSystemNode) {
            treePaths.add(TreePathUtil.getTreePathFromNode(
                (MapperNodePeer)((ITypeSystemNode)((IStructuredSelection)selection).getFirstElement()).getNodePeer(), true));
        }
        
        // Add additional source tree selections (those that are based on ctrl+click).
        Object[] selectedPeers = null;
        // All selected elements, including ctrl+click additions and the first element again.
        if (selection instanceof IStructuredSelection) {
            selectedPeers = ((IStructuredSelection)selection).toArray();
        }
        if (selectedPeers != null && selectedPeers.length > 0) {
            for (int i = 0; i < selectedPeers.length; i++) {
                if (selectedPeers[i] instanceof ITypeSystemNode) {
                    TreePath treePath = TreePathUtil.getTreePathFromNode(
                        (MapperNodePeer)((ITypeSystemNode)selectedPeers[i]).getNodePeer(), true);
                    // Skips the path already added for the first element; a selection of A then B
                    // gives the list [A, B].
                    if (!treePaths.contains(treePath)) {
                        treePaths.add(treePath);
                    }
                }
            }
        }
        // Only change mapping arrows if we are over a new target node.
        if (prevPeer != targetPeer) {

            // Clear old target mapping if necessary.
            if (prevPeer != null) {
                // Drops the highlight from the target the drag just left.
                prevPeer.setActiveNode(false);
            }
            
            // Initialize new mapping array.
            _linkInProgress = new MapLink[treePaths.size()];
                        
            // Aggregated result for all in-progress links. The tooltip starts as "<html>", later
            // messages are joined with "<br><br>", and the closing tag is appended after the loop.
            MapModelInfo multipleInfo = new MapModelInfo(true);
            // Starts at the panel height so that any link's target point lowers it; it ends as the
            // smallest target y, which is the topmost arrow and where the tooltip is placed.
            int yLocation = _pnlMap.getBounds().height;
            multipleInfo._messageToolTip = "<html>";
            
            for (int i = 0; i < treePaths.size(); i++) {
                TreePath newSourcePath = (TreePath)treePaths.get(i);
                

                //copy the link (it should have the source to source link information)
                _linkInProgress[i] = new MapLink(newSourcePath, newLink.getNodePeerTargetPath());
                // Carries the source-to-source flag over to each copy, since the copy was built
                // only from the two paths.
                _linkInProgress[i].setSourceToSourceLink(newLink.getSourceToSourceLink());
                
                // Draw the arrow for the mapping.
                _pnlMap.setLinkSourcePoint(_linkInProgress[i]);
                // Fills in the end points in panel coordinates, so getTargetPoint is valid on the
                // next line.
                _pnlMap.setLinkTargetPoint(_linkInProgress[i]);
                if (_linkInProgress[i].getTargetPoint().y < yLocation) {
                    yLocation = _linkInProgress[i].getTargetPoint().y;
                }
                
                MapModelInfo info = new MapModelInfo(true);

                // Check if multiple links are valid (if more than one).
                if (treePaths.size() > 1) {
                    // The same arguments are checked on every iteration, so all in-progress links
                    // receive the same multi-link result when several sources are dragged.
                    info = getMultiLinkInfo((TreePath[])treePaths.toArray(new TreePath[0]), targetPeer);
                }
                
                // If no error message from multiple link check, get normal error message.
                if (info._resultType != MapModelInfo.OK) {
                    // Replaces rather than appends the aggregated text. The multi-link message
                    // loses its last seven characters, which is the length of "</html>", and keeps
                    // its leading "<html>", so "<html>X</html>" becomes "<html>X" until the
                    // closing tag is added after the loop.
                    multipleInfo._messageToolTip = 
                        info._messageToolTip.substring(0, info._messageToolTip.length() - "<html>".length() - 1);
                    multipleInfo._resultType = info._resultType;
                    // The multi-link result is stored on the link and ordinary validation is
                    // skipped for this source.
                    _linkInProgress[i].setLinkInfo(info);
                }
                else {
                    // Get normal mapping information
                    info = getLinkInfo(_linkInProgress[i]);
                    // Each link keeps its own validation result, which its rendering can use.
                    _linkInProgress[i].setLinkInfo(info);
                    
                    // If error occurred, output message.
                    if (info._resultType != MapModelInfo.OK) {
                        // Removes the six-character "<html>" prefix and the seven-character
                        // suffix, so "<html>Bad type</html>" yields "Bad type".
                        String msg = info._messageToolTip.substring("<html>".length(), 
                            info._messageToolTip.length() - "<html>".length() - 1);
                        
                        // Create multiple link panel message.
                        multipleInfo._messageToolTip += (multipleInfo._messageToolTip.equals("<html>") ? 
                            msg : ("<br><br>" + msg));
                        // ERROR outranks WARNING: a later warning never downgrades an error, and
                        // WARNING is set only while the aggregate is still OK.
                        if (info._resultType == MapModelInfo.ERROR) {
                            multipleInfo._resultType = MapModelInfo.ERROR;
                        }
                        else if (multipleInfo._resultType == MapModelInfo.OK){
                            multipleInfo._resultType = MapModelInfo.WARNING;
                        }
                    }
                }
            }
            
            // Closes the HTML text whether or not any message was added, so an OK result ends as
            // "<html></html>".
            multipleInfo._messageToolTip += "</html>";
            
            if (_linkInProgressToolTip != null) {
                // Any other result, which in practice is OK, hides a tooltip that may still be
                // showing.
                if (multipleInfo._resultType == MapModelInfo.ERROR || multipleInfo._resultType == MapModelInfo.WARNING) {
                    _linkInProgressToolTip.setPopupText(
                        (multipleInfo._resultType == MapModelInfo.WARNING) ? WARNING_IMAGE : ERROR_IMAGE, 
                        multipleInfo._messageToolTip
                    );
                    // Horizontally centred on this panel, at the topmost target arrow's height.
                    Point point = new Point(getBounds().x + getBounds().width/2, yLocation);
                    
                    // Set popup tool tip background and display it.
                    _linkInProgressToolTip.setPopupBackground(multipleInfo._resultType == MapModelInfo.ERROR ? ERROR_TOOLTIP_BACKGROUND : WARNING_TOOLTIP_BACKGROUND);
                    // Hides the popup first, so it reappears at the new point with the new text
                    // and colour.
                    if (_linkInProgressToolTip.isShowing()) {
                        _linkInProgressToolTip.hidePopup();
                    }
                    _linkInProgressToolTip.showPopup(point);
                }
                else {
                    _linkInProgressToolTip.hidePopup();
                }
            }
                
            if (targetPeer != null) {
                // Marks the hovered target active. The mark is cleared on the next target change,
                // on a null event, or when the link completes.
                targetPeer.setActiveNode(true);
            }
            
            // All three controls repaint: the panel for arrows, and the trees for the active node
            // and stubs.
            _pnlMap.redraw();
            _treeSource.getTree().redraw();
            _treeTarget.getTree().redraw();
        }
    }

    /**
     * A link is added only when the model state is valid. The drag feedback below is torn down in
     * every case, including a drop on empty space.
     */
    public void linkCompleted(TreeMapEvent evt) {
        if (evt != null && evt.getMapLink() != null && _modelXMLMap.isStateValid()) {
            // onAddLink reads _linkInProgress to decide between single and multiple adding, so it
            // has to run before the array is cleared below.
            this.onAddLink(new MapLink(evt.getMapLink()));
        }
        
        // Disable all active links.
        if (this._linkInProgress != null && this._linkInProgress.length > 0) {
            ((MapperNodePeer)_linkInProgress[0].getNodePeerTargetPath().getLastPathComponent()).setActiveNode(false);
        }
            
        // Clearing the array stops paintControl drawing in-progress arrows.
        this._linkInProgress = null;
        if (this._linkInProgressToolTip.isShowing()) {
            this._linkInProgressToolTip.hidePopup();
        }
        this._pnlMap.redraw();
        this._treeSource.getTree().redraw();
        this._treeTarget.getTree().redraw();
    }

    /**
     * Only a repaint is needed; link geometry comes from the model.
     */
    public void linkChanged(TreeMapEvent evt) {
        this._pnlMap.redraw();
    }
    /**
     * asyncExec runs the work later on the UI thread, after the current event handling returns, so
     * the tree items are looked up at that later time.
     */
    public void linkAdded(final TreeMapEvent evt) {
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (evt.getMapLink() instanceof MapLink) {
                    MapLink link = (MapLink)evt.getMapLink();
                    // Links with the XML function type get a second link between the last visible
                    // descendants on each side; the panel paints its area and scroll handling
                    // adjusts it.
                    if (link.getFunctionType() == Function.XML) {
                        TreeMapLink childLink = getCopyChildLink(link);
                        link.setCopyChildLink(childLink);
                    }
                }
                _pnlMap.redraw();
            }});
            
        
    }
    /**
     * Only a repaint is needed.
     */
    public void linkRemoved(TreeMapEvent evt) {
        this._pnlMap.redraw();
    }
    /**
     * Focus moves to the panel so that key handling (Delete, Ctrl+A, arrows) applies to the new
     * selection.
     */
    public void linkSelected(TreeMapEvent evt) {
        this._pnlMap.redraw();
        this._pnlMap.setFocus();
    }
    
    private List getDFS(TreeViewer treeViewer) { 
        return new ArrayList();
    }
    
    /**
     * Walks down through the last child whose bounds are non-empty; hidden children of collapsed
     * items have empty bounds. For A expanded with children B and C, where C is collapsed, it
     * returns C's path. Returns null for a null item, and the item's own path when no child is
     * visible.
     */
    private TreePath getLastVisibleChild(TreeItem item) {
        if (item == null) return null;
        
        TreeItem[] items = item.getItems();
        int itemCount = item.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            // Iterates from the last child backwards.
            TreeItem childItem = items[itemCount - i - 1];
            if (!childItem.getBounds().isEmpty()) {
                return getLastVisibleChild(childItem);
            }
        }
        // Assumes the item's data is a type-system node that wraps a mapper node peer.
        return TreePathUtil.getSchemaTreePathFromNode((MapperNodePeer)((ITypeSystemNode)item.getData()).getNodePeer());
    }
    /**
     * Builds a link between the last visible descendants under the link's source and target items.
     * A null item on either side falls back to that side's original path. The new link is passed
     * to the panel's linkAdded before it is returned.
     */
    private TreeMapLink getCopyChildLink(TreeMapLink line) {
        TreePath sourcePath = line.getSourceTreePath();
        TreeItem fromItem = TreePathUtil.getTreeItem(_treeSource, sourcePath);
        TreePath toPath = getLastVisibleChild(fromItem);
        
        TreePath targetPath = line.getTargetTreePath();
        TreeItem targetItem = TreePathUtil.getTreeItem(_treeTarget, targetPath);
        TreePath toTarget = getLastVisibleChild(targetItem);

        if (toPath == null) toPath = sourcePath;
        if (toTarget == null) toTarget = targetPath;

        // Wrapped as a MapLink so it is drawn through MapLink's rendering.
        TreeMapLink response = new MapLink(new TreeMapLink(toPath, toTarget));

        TreeMapEvent evt = new TreeMapEvent(this, response);
        this._pnlMap.linkAdded(evt);
        return response;
    }
    
    /**
     * Clean up the listeners and member variables that were referenced.
     */
    public void removeListeners() {
        // Detaches from both the link model and the panel, so neither calls back into this object
        // afterwards.
        this._linkModel.removeLinkModificationListener(this);
        this._pnlMap.removeTreeMapListener(this);
        this._pnlMap.removeListeners();
        
        // Drops the reference so the popup can be released with this panel.
        if (this._linkInProgressToolTip != null) {
            this._linkInProgressToolTip = null;
        }
    }

    /**
     * Handle a map link select or multiple select.
     * */
    private void onSelectLink(MouseEvent evt) {
        // Reuses the coordinate-based overload, which the popup handler also calls.
        onSelectLink(evt.x, evt.y, evt.stateMask);
    }

    /**
     * Hit-tests at the point; the result may be null. With Ctrl held, that result, null included,
     * is passed to addToSelectedLinks; otherwise it replaces the whole selection.
     */
    private void onSelectLink(int x, int y, int stateMask) {
        // On control key down, add to the selection. Otherwise clear the selection.
        MapLink mapLinkSelected = getLinkUnder(new java.awt.Point(x, y));
        if ((stateMask & SWT.CONTROL) != 0) {
            _linkModel.addToSelectedLinks(mapLinkSelected);
        }
        else {
            this._linkModel.setSelectedLink(mapLinkSelected);
        }

        // If no map link selected, clear trees.
        if (mapLinkSelected == null) {
            // A click on empty space also clears both tree selections.
            this._treeSource.setSelection(null);
            this._treeTarget.setSelection(null);
        }
    }
    
    /**
     * Handle right-click that shows the popup when selecting a map link or right clicking to remove all links.
     * As such, if you right-click on a different link than the current selection, it will change selection.
     * @param evt event that happened on the map
     * @param control control from where the event was generated (map or trees)
     */
    private void onShowMapPopup(Event evt, Control control) {
        // MenuDetect events carry display coordinates; mapping them into the control's coordinates
        // makes them comparable with link positions.
        Display display = getDisplay();
        Point eventLocation = display.map(null, control, evt.x, evt.y);
        MapLink mapLinkSelected = getLinkUnder(new java.awt.Point(eventLocation.x, eventLocation.y));
        
        // Create the popup menu.
        this.popupMenu = new Menu(getShell(), SWT.POP_UP);

        if (mapLinkSelected != null) {
            // Only force a new selection if the selected link is not part of the current multiple selection.
            boolean inSelection = false;
            // Membership is decided by equal source and target paths, not by object identity.
            List list = this._linkModel.getSelectedLinks();
            for (int i = 0; i < list.size(); i++) {
                MapLink link = (MapLink)list.get(i);
                if (link.getSourceTreePath().equals(mapLinkSelected.getSourceTreePath()) &&
                        link.getTargetTreePath().equals(mapLinkSelected.getTargetTreePath())) {
                    inSelection = true;
                    break;
                }
            }
            // Right-clicking a link outside the current selection selects it the way a left-click
            // would, honouring Ctrl.
            if (!inSelection) {
                onSelectLink(eventLocation.x, eventLocation.y, evt.stateMask);
            }
        
            // Link-specific entries are added only with a selection and a valid model; otherwise
            // the menu is empty.
            if (this._linkModel.getSelectedLink() != null && _modelXMLMap.isStateValid()) {
                populatePopupMenu(this.popupMenu);
            }
        }
        else {
            // A right-click on empty space offers a single delete-all item.
            DeleteAllLinksAction deleteAllLinks = new DeleteAllLinksAction(this._modelXMLMap);
            MenuItem menuItem = new MenuItem(this.popupMenu, SWT.POP_UP);
            menuItem.setText(deleteAllLinks.getText());
            menuItem.addListener(SWT.Selection, deleteAllLinks);

        }

        // Show the popup menu and wait for user response.
        // Block until the menu is disposed.
        this.popupMenu.setLocation(evt.x, evt.y);
        // The location above uses the original display coordinates, which is what Menu.setLocation
        // expects.
        this.popupMenu.setVisible(true);
        
        // A nested event loop keeps this method from returning until the menu is hidden or
        // disposed, so the chosen action has run or the menu was dismissed by the time it returns.
        while (!this.popupMenu.isDisposed() && this.popupMenu.isVisible()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Disposes the menu if nothing else has, then clears the field so getPopupMenu returns
        // null again.
        this.popupMenu.dispose();
        this.popupMenu = null;

    }

    /**
     * Non-null only while a popup is open.
     */
    public Menu getPopupMenu() {
        return this.popupMenu;
    }

    /**
     * Set the place that is being hovered over and update the display.
     * @param pos point following mouse motion
     */
    private void onMouseOverLink(java.awt.Point pos ) {
        // null when no link is under the point.
        MapLink mapLink = this.getLinkUnder(pos);

        // Reference comparison; repainting only on a change means that moving within one link, or
        // across empty space, does not repaint.
        if (this._linkModel.getMouseOverLink() != mapLink) {
            this._linkModel.setMouseOverLink(mapLink);
            _pnlMap.redraw();
        }
    }

    /**
     * Return the link that is under the point given.
	 * @param pos point under a map link.
	 * @return The map link directly under pos.
	 */
    private MapLink getLinkUnder(java.awt.Point pos) {
        // Scans in model order, the same order paintControl uses.
        List mapLinks = this._linkModel.getMapLinks();

        // Incremented before the hit test, so the nth source-to-source link is tested with count
        // n, matching the count it was drawn with.
        int STLCount = 0;
        MapLink returnLink = null;
        
        for (int i = 0; i < mapLinks.size(); i++) {
            MapLink link = (MapLink)mapLinks.get(i);
            
            if (link.getSourceToSourceLink()) {
                STLCount++;
            }
            
            if (link.isUnderPoint(pos, STLCount)) {
                // A copy link is only a fallback; other links under the point take priority.
                if (link.getFunctionType() == Function.XML) {
                    // XML copy links are remembered and returned only when no other link is under
                    // the point; if several match, the last one in the list wins.
                    returnLink = link;
                }
                else {
                    // The first non-copy link under the point wins immediately.
                    return link;
                }
            }
        }
        return returnLink;
    }
    
    /** 
     * @param link Source to target line
     * @return Validation information for adding the link.
     */
    private MapModelInfo getLinkInfo(MapLink link) {
        // When the model state is invalid, the map model is not consulted and an error keyed
        // "msgXQueryDefaultParseError" is returned instead.
        if (_modelXMLMap.isStateValid()) {
            return this._xsdMapModel.canAddLink(link, link.getNodePeerTargetPath());
        }
        else {
            MapModelInfo info = new MapModelInfo(true);
            info.setError("msgXQueryDefaultParseError", null);
            return info;
        }
    }

    /** 
     * @param sourcePaths The new source links
     * @param target The target node
     * @return If multiple links form an error.
     */
    private MapModelInfo getMultiLinkInfo(TreePath[] sourcePaths, MapperNodePeer target) {
        // Checks only that every source matches the target's complex-or-simple kind, stopping at
        // the first mismatch. For a complex target with one complex source and one simple source,
        // the result is an error.
        if (_modelXMLMap.isStateValid()) {
            MapModelInfo multipleInfo = new MapModelInfo(true);
            
            for (int i = 0; i < sourcePaths.length; i++) {
                MapperNodePeer nodePeer = (MapperNodePeer)sourcePaths[i].getLastPathComponent();
                if (nodePeer.isComplexType() != target.isComplexType()) {
                    multipleInfo.setError("msgMultipleLinksInvalid", null);
                    break;
                }
            }
            
            return multipleInfo;
        }
        else {
            // An invalid model state gives the same parse error as getLinkInfo.
            MapModelInfo multipleInfo = new MapModelInfo(true);
            multipleInfo.setError("msgXQueryDefaultParseError", null);
            return multipleInfo;
        }
    }
    
    /**
     * Add a new link to the map, displaying an error message if necessary.
     * @param link MapLink to add to the model
     * @return If the link validated
     */
    private boolean onAddLink(MapLink link) {
        // The target path is shared by the single link and by every in-progress link.
        TreePath targetPath = link.getNodePeerTargetPath();
        MapModelInfo info = null;


        // If the model declines to go on, nothing is added and no message is shown here.
        if (!_modelXMLMap.proceedOnError()) {
            return false;
        }
        
        // More than one in-progress link means several sources were dragged; all of them are added
        // together and the link argument is used only for its target path.
        if (_linkInProgress != null && _linkInProgress.length > 1) {
            info = this._xsdMapModel.onAddMultipleLinks(_linkInProgress, targetPath);
        }
        else {
            info = this._xsdMapModel.onAddLink(link, targetPath);
        }

        // A warning is shown but still counts as added; an error is shown and returns false; any
        // other result type returns false without a message.
        switch(info._resultType) {
            case MapModelInfo.OK:
                return(true);
            case MapModelInfo.WARNING:
                outputMessage(info._messageDescription, info._resultType);
                return(true);
            case MapModelInfo.ERROR:
                outputMessage(info._messageDescription, info._resultType);
                return(false);
            default:
                return(false);
        }
    }
    
    public void setError(boolean error) {
        // true shows the message page and false shows the map panel.
        pageBook.showPage(error ? messageComposite : _pnlMap);
        // The label is updated only when init failed or the state is invalid; otherwise it keeps
        // its previous text.
        if (error && (_modelXMLMap.initFailed() || !_modelXMLMap.isStateValid())) {
            messageLabel.setText(_modelXMLMap.getStatusMessage());
        }
    }

    /**
     * Panel map class for handling key and mouse events.
     */
    private class PanelMap extends JTreeMap implements MouseListener, MouseMoveListener, KeyListener, PaintListener {

        /**
         * Kept in a field so removeListeners can remove the same instance it added for
         * SWT.MenuDetect.
         */
        private Listener menuListener = new Listener() {
            public void handleEvent(Event evt) {
                onShowMapPopup(evt, PanelMap.this);
            }
        };
        
        /**
         * The panel registers itself for its own mouse, move, key, paint and context-menu events.
         */
        public PanelMap(Composite superComposite, int swtStyle, MapLinkModel modelLinks) {
            super(superComposite, swtStyle, modelLinks);
            
            Color bcolor = new Color(getDisplay(), BACKGROUND_COLOR);
            this.setBackground(bcolor);
            bcolor.dispose();
            
            this.addMouseListener(this);
            this.addMouseMoveListener(this);
            this.addKeyListener(this);
            this.addPaintListener(this);
            this.addListener(SWT.MenuDetect, menuListener);
        }

        /**
         * Paints in layers: copy-link areas for all links first, so they lie beneath; then each
         * link; then in-progress links on top.
         */
        public void paintControl(PaintEvent evt) {
            GC gc = evt.gc;

            // Nothing is drawn while the model is unusable.
            if (_modelXMLMap.initFailed() || !_modelXMLMap.isStateValid()) {
                return;
            }

            //paint the copy link to be under the regular link
            List links = MappingPanel.this._linkModel.getMapLinks();
            for (int i = 0; i < links.size(); i++) {
                MapLink link = (MapLink)links.get(i);
                link.renderCopyLinkArea(gc, this.getBounds().width);
            }

            // Counts source-to-source links so far, the same way getLinkUnder does. For links
            // [a(stl), b, c(stl)] the counts passed are 1, 1, 2.
            int STLcount = 0;
            for (int i = 0; i < links.size(); i++) {
                MapLink link = (MapLink)links.get(i);
                
                if (link.getSourceToSourceLink()) STLcount++;
                
                link.renderLink(gc, this.getBounds().width, STLcount);
            }

            if (_linkInProgress != null && _linkInProgress.length > 0) {
                for (int i = 0; i < _linkInProgress.length; i++) {
                    // In-progress links are always drawn with count 1.
                    _linkInProgress[i].renderLink(gc, this.getBounds().width, 1);
                }
            }
        }
        
        public void treeCollapsed(final TreeEvent e) {
            // Ignored until both trees are attached; the update is deferred to the UI queue and
            // then passes the copy-child links and the collapse kind to updateMapPoints before the
            // superclass handling runs.
            if (m_treeSource != null && m_treeTarget != null) {
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        Tree thisTree = (Tree)e.getSource();
                        // Source or target is decided by comparing the event's tree with the
                        // source viewer's tree.
                        updateMapPoints(null, getCopyChildLinks(), (thisTree == m_treeSource.getTree() ? TreeMapEvent.SOURCE_TREE_COLLAPSED : TreeMapEvent.TARGET_TREE_COLLAPSED));
                        PanelMap.super.treeCollapsed(e);
                    }});
            }
        }
        
        public void treeExpanded(final TreeEvent e) {
            // Mirror of treeCollapsed, with the expand event kinds.
            if (m_treeSource != null && m_treeTarget != null) {
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        Tree thisTree = (Tree)e.getSource(); 
                        updateMapPoints(null, getCopyChildLinks(), (thisTree == m_treeSource.getTree() ? TreeMapEvent.SOURCE_TREE_EXPANDED : TreeMapEvent.TARGET_TREE_EXPANDED));
                        PanelMap.super.treeExpanded(e);
                    }});
            }
        }

        public void widgetSelected(SelectionEvent e) {
            // Copy-child links are adjusted for scrolling before the superclass handles the
            // selection event.
            adjustForScrolling(getCopyChildLinks());
            super.widgetSelected(e);
        }
        
        public void widgetDefaultSelected(SelectionEvent e) {
            adjustForScrolling(getCopyChildLinks());
            super.widgetDefaultSelected(e);
        }

        
        /**
         * One entry per link with the XML function type, in model order.
         */
        private List getCopyChildLinks() {
            List copyChildren = new ArrayList();
            List links = MappingPanel.this._linkModel.getMapLinks();
            for (int i = 0; i < links.size(); i++) {
                MapLink link = (MapLink)links.get(i);
                if (link.getFunctionType() == Function.XML)
                    copyChildren.add(link.getCopyChildLink());
            }
            return copyChildren;
        }
        
        public void removeListeners() {
            // Calling methods on a disposed SWT widget throws, so removal is skipped once the
            // panel is disposed.
            if (!this.isDisposed()) {
                removeMouseListener(this);
                removeMouseMoveListener(this);
                removeListener(SWT.MenuDetect, menuListener);
            }
        }
        
        /** Ignore for now. **/
        public void mouseDoubleClick(MouseEvent evt) {
        }

        /** If left mouse button, select a mapping link. **/
        public void mouseDown(MouseEvent evt) {
            // Clicks are ignored until both trees are attached; only button 1 (left) selects, and
            // right-click goes through MenuDetect.
            if (m_treeSource != null && m_treeTarget != null) {
                if (evt.button == 1) {
                    onSelectLink(evt);
                }
            }
        }
        
        /** Ignore for now. **/
        public void mouseUp(MouseEvent evt) {
        }

        public void mouseMove(MouseEvent evt) {
            if (m_treeSource != null && m_treeTarget != null) {
                // Tracks the hovered link for highlighting, once both trees are set.
                onMouseOverLink(new java.awt.Point(evt.x, evt.y));
            }
        }

        /** Change the default behavior of keyboard traversal, we do not need it **/
        public void keyPressed(KeyEvent ke) {
            // Setting doit to false cancels the default processing of every key press in the
            // panel.
            ke.doit = false;
        }
        
        /** Allows keyboard manipulation of the map panel **/
        public void keyReleased(KeyEvent e) {
            if (m_treeSource != null && m_treeTarget != null) {
                // If pressing delete, remove link.
                if (e.keyCode == SWT.DEL) {
                    // Delete acts on the whole current selection.
                    List links = MappingPanel.this._linkModel.getSelectedLinks();
                    DeleteLinkAction deleteLink = new DeleteLinkAction(_modelXMLMap, links);
                    // If the action refuses, an error dialog is shown when a workbench window is
                    // active, and nothing is deleted.
                    if (!deleteLink.canPerform()) {
    					String msg = rsrcPkg.getString("msgCannotDeleteLinks");
    					String title = rsrcPkg.getString("titleXqueryTransformation");
    					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    					if (window != null) {
    						MessageDialog.openError(window.getShell(), title, msg);
    					}
                    	return;
                    }
                    // Runs the action directly; no triggering event is needed.
                    deleteLink.handleEvent(null);
                    
                    // Redraw the trees so that the link markers are updated.
                    _treeSource.getTree().redraw();
                    _treeTarget.getTree().redraw();
                }
                // If pressing ctrl+a from within the panel, select all links.
                else if (e.character == (char)1) {
                	// Ctrl+A arrives as character code 1. The selection is cleared and each link
                	// is added in model order, so the result is every link.
                	List links = MappingPanel.this._linkModel.getMapLinks();
                	MappingPanel.this._linkModel.setSelectedLink(null);
                	for (int i = 0; i < links.size(); i++) {
                		MapLink link = (MapLink)links.get(i);
                		MappingPanel.this._linkModel.addToSelectedLinks(link);
                	}
                } 
                // If pressing down or up arrows, move among links based on the selected link.
                else if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
                	// Arrow keys move the single selection through the model's link list.
                	MapLink selectedLink = MappingPanel.this._linkModel.getSelectedLink();
                	List links = MappingPanel.this._linkModel.getMapLinks();
    			
                	// If no selected link, then select the first one.
                	if (selectedLink == null && links.size() > 0) {
                		// With nothing selected, the first link is selected.
                		MappingPanel.this._linkModel.setSelectedLink((MapLink)links.get(0));
                	}
                	else {
                		// indexOf uses equals; a selected link that is no longer in the list gives
                		// -1, and selection restarts at the first link.
                		int index = links.indexOf(selectedLink);
                		if (index == -1 && links.size() > 0) {
                			MappingPanel.this._linkModel.setSelectedLink((MapLink)links.get(0));
                		}
                		else if (links.size() > 0) {
                			// Wraps at both ends: with 3 links, Down from index 2 gives 3, which
                			// becomes 0, and Up from index 0 gives -1, which becomes 2.
                			index = (e.keyCode == SWT.ARROW_DOWN ? index + 1 : index - 1);
        				if (index >= links.size()) index = 0;
        				else if (index < 0) index = links.size() - 1;
        				MappingPanel.this._linkModel.setSelectedLink((MapLink)links.get(index));
                		}
                	}
                }
            }
        }
    } // end PanelMap
    
    /**
     * Shared dotted-stub painting for the two trees; subclasses choose which items are marked and
     * in which direction the line runs.
     */
    private abstract class LinkPaintListener implements PaintListener {
        public void paintControl(PaintEvent evt) {
            // Draws only while the model is initialised and valid, the same condition the map
            // panel uses.
            if (!_modelXMLMap.initFailed() && _modelXMLMap.isStateValid()) {
                // Paint link arrows on trees.
                GC gc = evt.gc;
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
                gc.setLineWidth(1);
                // One-pixel black dotted lines, set before any stub is drawn.
                gc.setLineStyle(SWT.LINE_DOT);
                // Items are resolved from the current link list on every paint.
                List links = getItems(_linkModel.getMapLinks());
                
                for (int i = 0; i < links.size(); i++) {
                    TreeItem item = (TreeItem)links.get(i);
                    drawLink(item, gc);
                }
            }  
        }
        
        protected abstract void drawLink(TreeItem item, GC gc);
        protected abstract List getItems(List links);
    }
    
    private class SourceLinkPaintListener extends LinkPaintListener {
        /**
         * Collects the source item of every link whose item can be found in the source tree.
         */
        protected List getItems(List links) {
            List items = new ArrayList();
            for (int i = 0; i < links.size(); i++) {
                MapLink link = (MapLink)links.get(i);
                TreePath path = link.getSourceTreePath();
                TreeItem sourceItem = TreePathUtil.getTreeItem(_treeSource, path);
                if (sourceItem != null) { 
                    items.add(sourceItem);
                }
                
                // If source to source link, also draw target to separate from source arrow.
                if (link.getSourceToSourceLink()) {
                    // For a source-to-source link the target path is also in the source tree, so
                    // it is looked up in _treeSource.
                    TreePath targetPath = link.getTargetTreePath();
                    TreeItem targetItem = TreePathUtil.getTreeItem(_treeSource, targetPath);
                    if (targetItem != null) {
                        items.add(targetItem);
                    }
                }
            }
            return items;
        }
        
        protected void drawLink(TreeItem item, GC gc) {
            Rectangle bounds = item.getBounds();
            // Empty bounds mean the item is not visible, so no line is drawn.
            if (!bounds.isEmpty()) {
                // Vertical middle of the row: bounds with y=40 and height=18 give y=49.
                int y = bounds.y + bounds.height / 2;
                // Runs from the right edge of the item to the right edge of the source tree,
                // toward the map panel.
                gc.drawLine(bounds.x + bounds.width, y, _treeSource.getTree().getBounds().width, y);
            }
        }
    }

    private class TargetLinkPaintListener extends LinkPaintListener {
        /**
         * Source-to-source links are skipped because both of their ends are in the source tree.
         */
        protected List getItems(List links) {
            List items = new ArrayList();
            for (int i = 0; i < links.size(); i++) {
                MapLink link = (MapLink)links.get(i);
                if (!link.getSourceToSourceLink()) {
                    TreePath path = link.getTargetTreePath();
                    TreeItem treeItem = TreePathUtil.getTreeItem(_treeTarget, path);
                    if (treeItem != null) { 
                        items.add(treeItem);
                    }
                }
            }
            return items;
        }
        
        protected void drawLink(TreeItem item, GC gc) {
            // Prefers the column-0 image bounds so the line stops at the icon; falls back to the
            // whole item bounds when those are empty.
            Rectangle bounds = item.getImageBounds(0);
            if (bounds.isEmpty()) {
                bounds = item.getBounds();
            }
            if (!bounds.isEmpty()) {
                int y = bounds.y + bounds.height / 2;
                // Runs from the tree's left edge, next to the map panel, to the start of the item.
                gc.drawLine(0, y, bounds.x, y);
            }
        }
    }
}
