/*
 * Shows an XQuery mapping as three side-by-side panes: a source schema tree, a link-drawing
 * mapping panel and a target schema tree, behind a page book that shows an "initializing" page
 * until setViewInitializing(false) is called. MapView listens to the link model, to both schema
 * panels' node selections, to editor tab switches and to expression changes, and it acts as an
 * ISelectionProvider. Its one live MapperNodeSelection records the chosen source and target nodes,
 * and listeners receive a fresh copy of it on every change. Switching away from the design tab can
 * rebuild the XQuery text from the model. Switching back after a source-tab edit rebuilds the
 * links, or reloads the whole document if the model was never initialized. The usual order of
 * calls is: construct, setInputTypes and setOutputType, initLinksFromXQuery, then
 * setViewInitializing(false).
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.tree.TreePath;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.PageBook;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.common.views.MapLink;
import workshop.xml.mapper.common.views.MapperSchemaPanel;
import workshop.xml.mapper.common.views.MappingPanel;
import workshop.xml.mapper.common.views.SelectionHandler;
import workshop.xml.mapper.common.views.actions.DeleteLinkAction;
import workshop.xml.mapper.common.views.actions.MapInductionAction;
import workshop.xml.mapper.common.views.events.ExpressionChangeEvent;
import workshop.xml.mapper.common.views.events.IExpressionChangeListener;
import workshop.xml.mapper.common.views.events.IMapperSchemaPanelListener;
import workshop.xml.mapper.common.views.events.MapperSchemaPanelEvent;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.designview.actions.CreateConstantAction;
import workshop.xml.mapper.document.xq.views.designview.actions.DiscardEmptyNodeAction;
import workshop.xml.mapper.document.xq.views.designview.actions.NodeDebugAction;
import workshop.xml.mapper.document.xq.views.designview.actions.RedefineWildcardAction;
import workshop.xml.mapper.document.xq.views.designview.actions.ReconfigureAction;
import workshop.xml.mapper.document.xq.views.designview.actions.RemoveCopyAction;
import workshop.xml.mapper.document.xq.views.designview.actions.ViewCodeAction;
import workshop.xml.mapper.util.CaptionPane;
import workshop.xml.mapper.util.IXQTabChangeListener;
import workshop.xml.mapper.util.swing.treemap.TreeMapLink;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

public class MapView extends Composite implements IXQTabChangeListener, TreeMapModificationListener,
    IExpressionChangeListener, IMapperSchemaPanelListener, ISelectionProvider
{

  private static final long serialVersionUID = 1L;

  /**
   * ResourceBundle.getString throws MissingResourceException for an absent key, so a key missing
   * from this bundle would make the static initializers below fail when the class loads.
   */
  private static ResourceBundle rsrcPkg = ResourceUtil
      .getResourceBundle("strings.workshop.xml.mapper.mapper"); 

  /**
   * Only INITIALIZING_MESSAGE is read from this second bundle.
   */
  private static ResourceBundle rsrcPkg2 = ResourceUtil
      .getResourceBundle("strings.workshop.xml.mapper.outputmessages");

  private static String SOURCE_SCHEMA = rsrcPkg.getString("source_schema");
  
  private static String TARGET_SCHEMA = rsrcPkg.getString("target_schema");
  
  private static String TAB_FUNCTIONS = rsrcPkg.getString("functionsTab");
  
  private static String TAB_CONSTRAINTS = rsrcPkg.getString("constraintsTab");
  
  private static String SOURCE_ERRORS = rsrcPkg.getString("sourceErrors");
  
  private static String MODEL_PARSE_ERRORS = rsrcPkg.getString("modelParseErrors");

  private static String INITIALIZING_MESSAGE = rsrcPkg2.getString("msgInitializing");
  
  /**
   * The constructor turns this RGB into an SWT Color on the widget's own display.
   */
  private static RGB BACKGROUND_COLOR = new RGB( 239, 235, 222);
  
  /**
   * The one data model, shared with both tree panes, the mapping panel and every menu action
   * created below.
   */
  private XqDataModel _model;
  private TreePane    _sourceXSDPane;
  private TreePane    _targetXSDPane;
  private MappingPanel _xsdMapPane;
  
  /**
   * Set by linkSelected only when the selected link is a source-to-source link, and cleared to
   * null on every other link selection.
   */
  private Expression _selectedExpression;
  
  /**
   * The live selection that getSelection returns. fireSelectionChangedEvent never hands this
   * object to listeners; it sends copies built from its fields.
   */
  private MapperNodeSelection _selection = new MapperNodeSelection();
  /**
   * The int argument sets the list's mode. Value 1 is ListenerList.IDENTITY, so add and remove
   * match listeners by == rather than equals.
   */
  private ListenerList _selectionListeners = new ListenerList( 1);

  /**
   * Becomes true only inside initLinksFromXQuery, and only when the model passes its error checks.
   */
  private boolean isInitalized = false;
  
  /**
   * Holds two pages, initPanel and sashComposite. setViewInitializing decides which one is
   * visible.
   */
  private PageBook book;
  private Composite sashComposite;
  private Composite initPanel;

  
  /**
   * Registers as a link listener before any child widget exists. Any link event that arrives
   * before initComponents has run would therefore reach null tree panes.
   */
  public MapView( XqDataModel model, Composite parent, int style)
  {
    super(parent, style );    
    setLayout( new FillLayout());
    
    _model = model;
    // Undone in removeListeners, which is the only place this registration is removed.
    _model.getLinkModel().addLinkModificationListener( this);
    
    Color bgColor = new Color( getDisplay(), BACKGROUND_COLOR);
    setBackground( bgColor);
    bgColor.dispose();
    
    initComponents();
    
  }
  
  
  /**
   * Returns the TreePane typed as its CaptionPane base. Callers needing the schema panel use
   * getSourceTree instead.
   */
  public CaptionPane getSourceXSDPane()
  {
    return _sourceXSDPane;
  }
  
  
  public CaptionPane getTargetXSDPane()
  {
    return _targetXSDPane;
  }
  
  
  public MappingPanel getXSDMapPane()
  {
    return _xsdMapPane;
  }
  
  
  /**
   * Unwraps TreePane, then MapperSchemaPanel, down to the JFace viewer. It returns null only while
   * the target pane field is still null.
   */
  public TreeViewer getTargetTree()
  {
    if (_targetXSDPane != null) 
    {
      return _targetXSDPane.getTreePane().getTree();
    }
    return null;
  }

  /*
   * Expand and refresh the target tree pane at the input node in the view.
   */
  public void refreshTargetTree(Object node)
  {
    // Delegates to the schema panel's expandTree. Nothing is done when the target pane is null.
    if(_targetXSDPane != null) {
        _targetXSDPane.getTreePane().expandTree(node);
    }
  }
  
  public TreeViewer getSourceTree()
  {
    //get the tree under the caption pane
    if (_sourceXSDPane != null) 
    {
      return _sourceXSDPane.getTreePane().getTree();
    } 
    return null;
  }
  
  
  /**
   * Returns a menu only while showTargetNodeMenu is running its event loop. Before and after that,
   * the pane's popupMenu field is null.
   */
  public Menu getTargetPopupMenu()
  {
    return _targetXSDPane.getPopupMenu();
  }
  

  public Menu getSourcePopupMenu()
  {
    return _sourceXSDPane.getPopupMenu();
  }
  
  /**
   * Reports the flag set by initLinksFromXQuery, not whether the page book is showing the trees.
   */
  public boolean isViewInitialized()
  {
      return isInitalized;
  }
  
  /*
   * IXQTabChangeListener
   */
  public void tabUnselected(int tabIdx, int lastTabId)
  {

    // Acts only when the tab being left is the design tab.
    if (lastTabId == IXQTabChangeListener.DESIGN_TAB)
    {
      // Clearing before firing means listeners see an empty source and target while another tab is
      // active.
      this.clear();
      this.fireSelectionChangedEvent(new SelectionChangedEvent(this, _selection));
      // Modify the xquery expression if the Design View
      // was changed and is currently unmodified
      if (!_model.getXQueryEditted() && _model.getXQueryChanged())
      {
        // Rebuilds the text only when the design side changed and the text was not hand-edited, so
        // manual source edits are never overwritten. Resetting the changed flag stops the next tab
        // switch from rebuilding again.
        _model.setXQuery( _model.buildXQuery());
        _model.setXQueryChanged(false);        
      }
    }
  }
  
  /*
   * IXQTabChangeListener
   */
  public void tabSelected(int tabIndex, int previousIndex)
  {
    // Acts only when the design tab becomes active. restoreSelections runs before the event so
    // listeners receive the restored nodes.
    if (tabIndex == IXQTabChangeListener.DESIGN_TAB)
    {
      _selection.restoreSelections();
      this.fireSelectionChangedEvent(new SelectionChangedEvent(this, _selection));
      // The xquery editor was modified, refresh the xml mapping 
      if (previousIndex == IXQTabChangeListener.SOURCE_TAB && _model.getXQueryEditted())
      {
        // An initialized model only needs its links rebuilt from the edited text. Otherwise the
        // whole document is reloaded through a workspace runnable, and the caption is refreshed in
        // both cases.
        if (_model.isInitialized()) 
        {
          this.initLinksFromXQuery();
        }
        else 
        {
          reloadDesignView();
        }
        updateCaption();         
      }      
    }    
  }


  /*
   * TreeMapModificationListener
   */
  public void linkAdded(TreeMapEvent evt)
  {
    // A significant link is treated as selected as soon as it is added, which highlights both of
    // its ends in the trees.
    if (evt.getIsSignificant())
    {      
      linkSelected(evt);
    }
    // The source tree only needs repainting, whereas the target viewer is refreshed so its label
    // provider recomputes each node's label.
    _sourceXSDPane.getTreePane().getTree().getTree().redraw();
    _targetXSDPane.getTreePane().getTree().refresh(); // new labels: the copy colour

  }
  
  /*
   * TreeMapModificationListener
   */
  public void linkRemoved(TreeMapEvent evt)
  {
    _sourceXSDPane.getTreePane().getTree().getTree().redraw();
    _targetXSDPane.getTreePane().getTree().refresh(); // new labels: the copy colour
  }
  
  /*
   * TreeMapModificationListener
   */
  public void linkSelected(TreeMapEvent evt)
  {
    // Turns a link's two endpoints into tree items and selects them. For a source-to-source link,
    // the target end comes from the target node of the link's expression rather than from the
    // link's own target path.
    TreePath startPath, endPath;   
    TreeMapLink mapLink = evt.getMapLink();
    
    if (mapLink == null)
      return;
    
    TreeViewer previousTree;
    TreeViewer tree;
    
    // highlight selected source tree path
    previousTree = _sourceXSDPane.getTreePane().getTree();
    startPath = mapLink.getSourceTreePath();
    TreeItem sourceItem = TreePathUtil.getTreeItem(previousTree, startPath);
    if (sourceItem != null)
    {     
      // The second argument, true, makes the viewer scroll so the selected item is revealed.
      previousTree.setSelection( new StructuredSelection( sourceItem.getData()), true);
    }
    
    // Reset first so that a plain source-to-target link never leaves an older expression selected.
    _selectedExpression = null;
    
    // get the target node
    MapLink link = null;
    // Source-to-source links are cast to MapLink, because only MapLink exposes getExpression.
    if (mapLink.getSourceToSourceLink())
    {
        link = (MapLink)mapLink;
        endPath = getJoinTargetTreePath( link);
        _selectedExpression = link.getExpression();
    }  
    else
    {
        endPath = mapLink.getTargetTreePath();
    }

    
    // highlight selected target tree path
    tree = _targetXSDPane.getTreePane().getTree();
    
    // When no tree item matches the path, the target selection is left unchanged.
    TreeItem targetItem = TreePathUtil.getTreeItem(tree, endPath);
    if (targetItem != null)
    {      
      tree.setSelection( new StructuredSelection( targetItem.getData()), true);
    }
    

  }
 
  
  /*
   * Get the targetNode associated with a source-to-source join link
   */
  private TreePath getJoinTargetTreePath( MapLink link)
  {
      // Returns null when the link carries no expression. Otherwise it returns the schema tree
      // path of that expression's target node.
      MapperNodePeer targetNode = null;
      Expression expr = link.getExpression();
      
      if (expr == null)
      {
          return null;
      }
      else
      {
          targetNode = expr.getTarget();
      }
      return TreePathUtil.getSchemaTreePathFromNode(targetNode);
  }
  
  /**
   * This method is called when a source or target tree node is selected. It 
   * fires a selection change event.
   */
  public void selectionChanged(final MapperSchemaPanelEvent e)
  {
    // Works out which tree fired by comparing the event source with each pane's viewer. An event
    // from any other source changes neither node but still fires a selection event.
    MapperNodePeer newNode = e.getNewSelection();
    
    if (e.getSource() == _sourceXSDPane.getTreePane().getTree())
    {
      this._selection.setSourceNode(newNode);
    }
    else if (e.getSource() == _targetXSDPane.getTreePane().getTree())
    {
      this._selection.setTargetNode(newNode);
    }
    
    // Listeners are notified even when the new node is null, which is how a deselection reaches
    // them.
    fireSelectionChangedEvent(new SelectionChangedEvent(this, _selection));
  }


  private void clear()
  {
    // clearSelections empties the live selection only. Listeners hear of it when a caller fires
    // afterwards.
    this._selection.clearSelections();
  }

  /**
   * This method is called to fire selection changed event to notify the
   * workspace selection listner when the selection event generated by the
   * mapping workspace. The caller must set the _selection before calling this
   * method.
   */
  private void fireSelectionChangedEvent(final SelectionChangedEvent event)
  {
    // a new object each time: the E4 selection service passes on only a selection that is not the last one
    final MapperNodeSelection sel = new MapperNodeSelection();
    // Copies the source node, target node and force flag into a new selection object, so every
    // listener in this loop receives the same snapshot. Each listener runs inside SafeRunner, so
    // an exception thrown by one listener is logged and the loop goes on to the next.
    sel.setSourceNode(_selection.nodePeerSource);
    sel.setTargetNode(_selection.nodePeerTarget);
    sel.setForceSelection(_selection.getForceSelection());
    final SelectionChangedEvent evt = new SelectionChangedEvent(this, sel);
    // getListeners returns an array, so listeners added or removed during the loop do not change
    // this pass.
    Object[] listeners = _selectionListeners.getListeners();
    for (int i = 0; i < listeners.length; i++)
    {
      final ISelectionChangedListener l = (ISelectionChangedListener) listeners[i];
      SafeRunner.run(new SafeRunnable()
      {
        public void run()
        {
          l.selectionChanged(evt);
          // The live force flag is cleared after the first listener returns, but the copy still
          // carries true. For example, with three listeners and force set, all three receive
          // force=true, and the live flag is false afterwards.
          if (_selection.getForceSelection())
            _selection.setForceSelection(false);
        }
      });
    }
  }

  public void initLinksFromXQuery()
  {
    // Only allow initialization if there are no errors
    if (!_model.initFailed() && _model.isStateValid())
    {
      // Rebuilds the link model from the current XQuery text. The redraws, path expansion and
      // target refresh below depend on those links.
      _model.initXQueryModel();

      // redraw, expand links and reselect target node
      _xsdMapPane.redraw();
      _sourceXSDPane.getTreePane().getTree().getTree().redraw();
      expandLinkPaths(); 
      _targetXSDPane.getTreePane().getTree().refresh(); // new labels: the copy colour
    
      // simulate a selection change to force a property change event
      // to be propagated
      ISelection selection;
      // Raising the force flag before re-applying the same target selection makes the next
      // fireSelectionChangedEvent carry force=true. The flag stays set until at least one listener
      // has been called.
      if (_targetXSDPane.getTreePane().getTree().getSelection() != null)
      {
        selection = _targetXSDPane.getTreePane().getTree().getSelection();
        _selection.setForceSelection(true);
        _targetXSDPane.getTreePane().getTree().setSelection(selection);
      }
      // This is skipped when initialization failed or the model state is invalid, so
      // isViewInitialized stays false in those cases.
      isInitalized = true;
     }
  }

  
  /**
  * Populates the source tree with the given input types.
  */     
  public void setInputTypes( TransformType[] inputTypes)
  {
    // An invalid model state makes the call a no-op, and the source tree keeps its earlier
    // contents.
    if (!_model.isStateValid())
    {
      return;
    }
    
    // Insert the input types into the source xsd tree pane
    _sourceXSDPane.setInputTypes( inputTypes);
  }
  
  
  /**
  * Populates the target tree with the given output type.
  */     
  public void setOutputType(TransformType outputType)
  {
    // Only allow the output type to be set if there are no errors
    if (!_model.isStateValid())
    {
      return;
    }
    
    // Insert the output type into the target xsd tree pane
    _targetXSDPane.setOutputType( outputType);
    // The mapping panel is put into its error state exactly when no output type is given.
    _xsdMapPane.setError( outputType == null);
  }
  
  
  /**
   * Forces the target tree node of the given MapperNodePeer to be selected.
   */
  public void setSelectedTargetNode( MapperNodePeer targetNode)
  {
    // A null node, or a node with no schema path, clears the target tree selection by setting
    // StructuredSelection.EMPTY.
    TreePath targetPath = (targetNode == null) ? null : 
        TreePathUtil.getSchemaTreePathFromNode( targetNode);
    
    _targetXSDPane.getTreePane().getTree().setSelection((targetPath == null) ? StructuredSelection.EMPTY :
        new StructuredSelection(targetPath.getLastPathComponent()));
  }
  
  
  public void updateCaption()
  {
    // Compilation errors take priority over parse errors, with an error icon and a warning icon
    // respectively. With neither kind of error, the caption becomes empty and the image null,
    // which removes any earlier message.
    String caption = "";
    Image img = null;
    if (_model.hasCompilationErrors() != XqDataModel.COMPILATION_ERROR_NONE)
    {
      caption = SOURCE_ERRORS;
      img = ResourceUtil.getSWTImage( rsrcPkg.getString("iconError"));
      
    }
    else if (_model.hasModelParseErrors())
    {
      caption = MODEL_PARSE_ERRORS;
      img = ResourceUtil.getSWTImage( rsrcPkg.getString("iconWarning"));
    }
    _xsdMapPane.setCaption( caption);
    _xsdMapPane.setImage( img);
    _xsdMapPane.redraw();
  }
  
  
  /**
   * Child order inside the SashForm fixes the pane order: source on the left, mapping panel in the
   * middle, target on the right. The page book starts on the initializing page.
   */
  private void initComponents()
  {
    
    book = new PageBook(this,SWT.NONE);
    initPanel = new InitializingPanel(book,SWT.NONE);
    sashComposite = new Composite(book,SWT.NONE);
    FillLayout fill = new FillLayout();
    sashComposite.setLayout(fill);
	SashForm sashForm = new SashForm( sashComposite, SWT.NONE);
	_sourceXSDPane = new TreePane(sashForm, SWT.NONE, true);
	_xsdMapPane    = new XqMappingPanel(sashForm, SWT.NONE, _model);
	_targetXSDPane = new TreePane(sashForm, SWT.NONE, false);
	// Tooltips from the mapping panel are attached to this whole composite rather than to the
	// panel.
	_xsdMapPane.setToolTipComponent(this);
	
	book.showPage(initPanel);

  }
  
  
  /**
   * For each link, it expands both trees so that the link's source node and target node are
   * visible.
   */
  private void expandLinkPaths()
  {   
    List links = _model.getLinkModel().getMapLinks();
    for (int i=0; i<links.size(); i++)
    {
      MapLink link = (MapLink) links.get(i);
      makeLinkNodeVisible( link.getSourceTreePath(), _sourceXSDPane.getTreePane().getTree());
      makeLinkNodeVisible( link.getTargetTreePath(), _targetXSDPane.getTreePane().getTree());
    }
  }
  
  
  /**
   * A null path is ignored. expandToLevel with level 0 expands only the ancestors needed to make
   * the node visible and leaves the node itself collapsed.
   */
  private void makeLinkNodeVisible(TreePath linkPath, TreeViewer tree)
  {
    if (linkPath == null)
      return;
    TreePath treePath = linkPath.getParentPath();
    tree.expandToLevel(linkPath.getLastPathComponent(),0);
  }
  
  
  /**
   * One class serves both sides. The constructor flag and whichever of setInputTypes or
   * setOutputType is called decide the caption, the model role and the context menu.
   */
  private class TreePane extends CaptionPane
  {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned only in createMainComposite, so getTreePane returns null until that method has run.
     */
    private MapperSchemaPanel _pane;
    private boolean m_bIsSourcePane = false;
    /**
     * Per-pane guard so that the MenuDetect listener is attached to this pane's tree only once.
     */
    private boolean _menuListened = false;
      
    public TreePane( Composite parent, int style, boolean bIsSourcePane)
    {
      // The caption always starts as the source caption and is replaced when this is the target
      // pane.
      super( parent, style, SOURCE_SCHEMA);
      
      if( bIsSourcePane == false)
      {
    	  setCaption( TARGET_SCHEMA);
      }
      m_bIsSourcePane = bIsSourcePane;

      initComponents();
    }
    
    
    @Override
    public Composite createMainComposite( Composite parent)
    {      
      // The schema panel is built over the same shared model as the rest of the view.
      _pane = new MapperSchemaPanel( parent, SWT.NONE, _model);
      
      return _pane.getComponent();
    }
    
    
    public Composite getComponent()
    {
      return this;
    }
    
    
    public MapperSchemaPanel getTreePane()
    {
      return _pane;
    }
    
    
    public void setInputTypes( TransformType[] inputTypes)
    {
      // Marks the panel as the source side before the schema types are loaded.
      _pane.setTarget( false);
      
      MapperNodePeer[] roots;
      // The model's source nodes are set only for a non-empty input list. A null or empty list
      // just empties the tree and leaves the model's source nodes as they were.
      if (inputTypes != null && inputTypes.length > 0) 
      {
        roots = _pane.setSchemaTypes( inputTypes, true);        
        _model.setSourceNodes( roots, null);
      }
      else
      {
        roots = _pane.setSchemaTypes(new TransformType[0], true);
      }
      
      // make connection to tree map linking panel
      _xsdMapPane.setSchemaTree( _pane, true);
      // Routes this tree's node selections to MapView.selectionChanged. The earlier setSchemaTree
      // call passes true, which links the panel to the mapping panel as its source side.
      _pane.addSelectionListener( MapView.this);
      
      // The old nodes no longer exist in the new tree, so the selection is cleared and listeners
      // are told.
      _selection.clearSelections();
      MapView.this.fireSelectionChangedEvent( new SelectionChangedEvent( MapView.this, _selection));

      // Right-clicks on the source tree open showSourceNodeMenu.
      if (!_menuListened)
      _pane.getTree().getTree().addListener( SWT.MenuDetect, new Listener()
      {
        public void handleEvent(Event event)
        {
          showSourceNodeMenu(event);
        }
      });
      _menuListened = true;
    }
    
    
    public void setOutputType( TransformType outputType)
    {
      // Marks the panel as the target side. At most one root is expected, because only one output
      // type is loaded.
      _pane.setTarget( true);
      
      if (outputType != null) 
      {
    	  TransformType[] types = new TransformType[1];
    	  types[0] = outputType;
          MapperNodePeer[] roots = _pane.setSchemaTypes( types, true);
          // If no roots come back, the model's target node is not set.
          if( roots.length > 0)
          {
              // there will only be only root node.
          _model.setTargetNode( roots[0]);
          }
      }
      else
      {
          _pane.setSchemaTypes(new TransformType[0], true);
      }
     
      // The second argument, false, attaches this panel to the mapping panel as its target side.
      _xsdMapPane.setSchemaTree( _pane, false);
      _pane.addSelectionListener( MapView.this);
      
      _selection.clearSelections();
      MapView.this.fireSelectionChangedEvent( new SelectionChangedEvent( MapView.this, _selection));
 
      // Right-clicks on the target tree open showTargetNodeMenu.
      if (!_menuListened)
      _pane.getTree().getTree().addListener( SWT.MenuDetect, new Listener()
      {
          public void handleEvent(Event event)
          {
              showTargetNodeMenu(event);
          }
      });
      _menuListened = true;
    }
    
    /**
     * Finds the item under the pointer and, if it differs from the current selection, selects it
     * first. It then builds a two-item menu from that node: wildcard redefinition in source mode
     * (false) and reconfiguration.
     */
    private void showSourceNodeMenu( Event event)
    {
        TreeViewer tree = _pane.getTree();
        Display display = getDisplay();
        // MenuDetect gives display coordinates, and getItem needs coordinates relative to the
        // tree, hence the mapping.
        Point pt = display.map( null, tree.getTree(), event.x, event.y);
        // A click on empty space finds no item, and no menu is shown.
        TreeItem item = tree.getTree().getItem( pt);
        if( item == null)
            return;

        // treePath1 is the current selection's path and treePath2 is the clicked item's path.
        // Either can be null when its node has no schema path.
        TreePath treePath1 = TreePathUtil.getSchemaTreePathFromNode(((MapperNodePeer)((ITypeSystemNode)((IStructuredSelection)tree.getSelection()).getFirstElement()).getNodePeer()));
        TreePath treePath2 = TreePathUtil.getSchemaTreePathFromNode(((MapperNodePeer)((ITypeSystemNode)item.getData()).getNodePeer()));
        
        // Both paths null means there is nothing to act on, so the method returns.
        if(treePath1 == null && treePath2 == null)
            return;
        else if(treePath2 != null)
        {
            // if not the initial selection, re-invoke the selection on the tree 
        	// before showing the popup menu.
            if(treePath1 == null || treePath2.equals(treePath1) != true) {
                // Selecting the clicked item through the viewer also notifies MapView, so the
                // property views follow the right-clicked node.
                tree.setSelection(new StructuredSelection(treePath2.getLastPathComponent()));
            }
            treePath1 = TreePathUtil.getSchemaTreePathFromNode(
            		((MapperNodePeer)((ITypeSystemNode)((IStructuredSelection)tree.getSelection()).getFirstElement()).getNodePeer()));
        }
        // treePath1 is re-read after any selection change, so the menu always acts on the node
        // that is now selected.
        ITypeSystemNode treeNode = (ITypeSystemNode)treePath1.getLastPathComponent();
        // Don't display the menu unless the node has a MapperNodePeer.
        if(treeNode.getNodePeer() == null || !(treeNode.getNodePeer() instanceof MapperNodePeer))
            return;
        MapperNodePeer mapperNodePeer = (MapperNodePeer)treeNode.getNodePeer();

		// Stored in the field so that getPopupMenu can return it while the menu is open.
		popupMenu = new Menu( tree.getTree().getShell(), SWT.POP_UP);
        //Wildcard Redefine Action
		RedefineWildcardAction selectWildcard = new RedefineWildcardAction( 
				MapView.this._model,mapperNodePeer, false);
        // Every action is always added to the menu, and canPerform only greys it out. The mapping
        // panel's menu instead leaves out actions that cannot run.
        MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
        menuItem.setEnabled( selectWildcard.canPerform());
        menuItem.setText( selectWildcard.getText());        
        menuItem.addListener( SWT.Selection, selectWildcard);     

        // Reconfigure Action
        ReconfigureAction reconfigure = new ReconfigureAction( MapView.this._model, false);
        menuItem = new MenuItem( popupMenu, SWT.POP_UP);
        menuItem.setEnabled( reconfigure.canPerform());
        menuItem.setText( reconfigure.getText());
        menuItem.addListener( SWT.Selection, reconfigure);

        // setLocation takes display coordinates, which is why the raw event x and y are used here.
        popupMenu.setLocation( event.x, event.y);
        popupMenu.setVisible( true); 
        
        // force the menu items to execute in the same thread
        while( ! popupMenu.isDisposed())
        {
            // The nested event loop keeps dispatching until the menu is hidden or disposed, so
            // SWT.Selection reaches the actions before the menu is disposed below.
            if( ! popupMenu.isVisible())
            {
                break;
            }
            
            if( ! display.readAndDispatch())
            {
                display.sleep();
            }
        }
        // After disposal the field is reset, so getPopupMenu returns null again.
        popupMenu.dispose();
        popupMenu = null;
    }  
    
    /**
     * Uses the same pointer-to-item and selection steps as the source menu, but builds five items:
     * view code, create constant, node debug, wildcard redefinition in target mode (true) and
     * reconfiguration in target mode.
     */
    private void showTargetNodeMenu( Event event)
    {
        TreeViewer tree = _pane.getTree();
        Display display = getDisplay();
        Point pt = display.map( null, tree.getTree(), event.x, event.y);
        TreeItem item = tree.getTree().getItem( pt);
        if( item == null)
            return;

        // Both paths are computed the same way as in the source menu.
        TreePath treePath1 = TreePathUtil.getSchemaTreePathFromNode(((MapperNodePeer)((ITypeSystemNode)((IStructuredSelection)tree.getSelection()).getFirstElement()).getNodePeer()));
        TreePath treePath2 = TreePathUtil.getSchemaTreePathFromNode(((MapperNodePeer)((ITypeSystemNode)item.getData()).getNodePeer()));
        
        if(treePath1 == null && treePath2 == null)
            return;
        else if(treePath2 != null)
        {
            // if not the initial selection, re-invoke the selection on the tree 
        	// before showing the popup menu.
            if(treePath1 == null || treePath2.equals(treePath1) != true) {
                tree.setSelection(new StructuredSelection(treePath2.getLastPathComponent()));
            }
            treePath1 = TreePathUtil.getSchemaTreePathFromNode(
            		((MapperNodePeer)((ITypeSystemNode)((IStructuredSelection)tree.getSelection()).getFirstElement()).getNodePeer()));
        }
        
        ITypeSystemNode treeNode = (ITypeSystemNode)treePath1.getLastPathComponent();
        // Don't display the menu unless the node has a MapperNodePeer.
        if(treeNode.getNodePeer() == null || !(treeNode.getNodePeer() instanceof MapperNodePeer))
            return;
        MapperNodePeer mapperNodePeer = (MapperNodePeer)treeNode.getNodePeer();

		// The menu is owned by the tree's shell and stored in the field while it is open.
		popupMenu = new Menu( tree.getTree().getShell(), SWT.POP_UP);
		//View Code Action
        ViewCodeAction viewCodeAction = new ViewCodeAction( MapView.this._model, mapperNodePeer); 
        // The view-code item is added even when disabled.
        MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
        menuItem.setEnabled( viewCodeAction.canPerform());
        menuItem.setText( viewCodeAction.getText());        
        menuItem.addListener( SWT.Selection, viewCodeAction);     
                         
        // Create Constant Action
        CreateConstantAction createConstantAction = new CreateConstantAction( 
                MapView.this._model, MapView.this, MapView.this._targetXSDPane.getTreePane().getTree(), mapperNodePeer);      
        // Unlike the other actions, create-constant also receives this view and the target viewer.
        menuItem = new MenuItem( popupMenu, SWT.POP_UP);
        menuItem.setEnabled( createConstantAction.canPerform());
        menuItem.setText( createConstantAction.getText());        
        menuItem.addListener( SWT.Selection, createConstantAction);
        
        // Node Debug Action
		NodeDebugAction nodeDebugAction = new NodeDebugAction( 
				MapView.this._model,mapperNodePeer);      
		menuItem = new MenuItem( popupMenu, SWT.POP_UP);
		menuItem.setEnabled(nodeDebugAction.canPerform());
		menuItem.setText( nodeDebugAction.getText());        
		menuItem.addListener(SWT.Selection,nodeDebugAction);
		
		//Wildcard Redefine Action
		RedefineWildcardAction selectWildcard = new RedefineWildcardAction( 
				MapView.this._model,mapperNodePeer, true);
        menuItem = new MenuItem( popupMenu, SWT.POP_UP);
        menuItem.setEnabled( selectWildcard.canPerform());
        menuItem.setText( selectWildcard.getText());        
        menuItem.addListener( SWT.Selection, selectWildcard);     

        // Reconfigure Action
        ReconfigureAction reconfigure = new ReconfigureAction( MapView.this._model, true);
        // The true argument selects the target-side behaviour, where the source menu passes false.
        menuItem = new MenuItem( popupMenu, SWT.POP_UP);
        menuItem.setEnabled( reconfigure.canPerform());
        menuItem.setText( reconfigure.getText());
        menuItem.addListener( SWT.Selection, reconfigure);

        popupMenu.setLocation( event.x, event.y);
        popupMenu.setVisible( true); 
        
        // force the menu items to execute in the same thread
        while( ! popupMenu.isDisposed())
        {
            if( ! popupMenu.isVisible())
                break;
            
            if( ! display.readAndDispatch())
                display.sleep();
        }
        popupMenu.dispose();
        popupMenu = null;
    }  
     
    /**
     * Non-null only while one of the context menus is open.
     */
    private Menu popupMenu;
    public Menu getPopupMenu() { return popupMenu;  }
    public boolean getIsSourcePane() { return m_bIsSourcePane;  }

  }
  
     /**
      * Supplies the mapping panel's context menu for selected links and silences its message
      * output.
      */
     private class XqMappingPanel extends MappingPanel {

         private static final long serialVersionUID = 1L;

         public XqMappingPanel(Composite parent, int style, XqDataModel _model){
                 super(parent, style, _model);               
         }

         @Override
         protected void populatePopupMenu( Menu popupMenu)
         {
       
           // _linkModel is inherited from MappingPanel. The menu depends on how many links are
           // currently selected.
           List mapLinks = _linkModel.getSelectedLinks();
           
           // These actions are only offered when a single link is selected
           if(mapLinks.size() == 1)
           {
             // The remove-copy, view-code, debug and discard-empty actions all work on the target
             // node at the end of this link's node-peer target path. Each is added only if its
             // canPerform returns true.
             MapLink link = (MapLink) mapLinks.get(0);
            
             RemoveCopyAction removeExprAction = new RemoveCopyAction( MapView.this._model, 
                 (MapperNodePeer) link.getNodePeerTargetPath().getLastPathComponent());
             if (removeExprAction.canPerform())
             {
               MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
               menuItem.setText( removeExprAction.getText());        
               menuItem.addListener( SWT.Selection, removeExprAction);
             }
             
             MapInductionAction mapInducationAction = new MapInductionAction(MapView.this._model, link);
             if(mapInducationAction.canPerform())
             {
               MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
               menuItem.setText( mapInducationAction.getText());        
               menuItem.addListener( SWT.Selection, mapInducationAction);
             }
            
             // View Code action
             ViewCodeAction viewCodeAction = new ViewCodeAction( MapView.this._model, 
                       (MapperNodePeer) link.getNodePeerTargetPath().getLastPathComponent()); 
             if (viewCodeAction.canPerform()) 
             {
               MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
               menuItem.setText( viewCodeAction.getText());        
               menuItem.addListener( SWT.Selection, viewCodeAction);
             }
             
             // The debug action is not offered for source-to-source links.
             if (!link.getSourceToSourceLink())
             {
               NodeDebugAction nodeDebugAction = new NodeDebugAction( MapView.this._model, 
                         (MapperNodePeer) link.getNodePeerTargetPath().getLastPathComponent()); 
               if (nodeDebugAction.canPerform())
               {
                 MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
                 menuItem.setText( nodeDebugAction.getText());        
                 menuItem.addListener( SWT.Selection, nodeDebugAction);
               }
             }
             
             DiscardEmptyNodeAction discardEmptyNodeAction = new DiscardEmptyNodeAction(
                 MapView.this._model, 
                 (MapperNodePeer) link.getNodePeerTargetPath().getLastPathComponent());  
             if (discardEmptyNodeAction.canPerform())
             {
               MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
               menuItem.setText( discardEmptyNodeAction.getText());        
               menuItem.addListener( SWT.Selection, discardEmptyNodeAction);
             }
           }
           
           // DeleteLinkAction is Always Appended to the popup menu     
           DeleteLinkAction deleteAction = new DeleteLinkAction( MapView.this._model, mapLinks);
           // The delete action receives the whole selected list, so it is considered for one link
           // or many. canPerform decides whether it appears.
           if (deleteAction.canPerform())
           {
             MenuItem menuItem = new MenuItem( popupMenu, SWT.POP_UP);
             menuItem.setText( deleteAction.getText());        
             menuItem.addListener( SWT.Selection, deleteAction);
           }
       
         }
         
         /**
          * Overridden as a no-op, so nothing the mapping panel reports through this method is
          * shown.
          */
         @Override
         protected void outputMessage(String pMessage, int pSeverity) {
             
            // messages are not shown
         }
         
     }

    /**
     * A bold caption showing INITIALIZING_MESSAGE above an empty body. It is the page book's first
     * page.
     */
    private class InitializingPanel extends CaptionPane
    {
    	
        private static final long serialVersionUID = 1L;
        public InitializingPanel(Composite parent, int style)
    	{
    		super( parent, style, INITIALIZING_MESSAGE);
    		setBold(true);
    		initComponents(); 
    		
    	}

        @Override
        public Composite createMainComposite(Composite parent)
        {
        	return new Composite(parent,SWT.NONE);
        }

    }


	/**
	 * Passing false shows the trees and schedules recomputation of the link endpoints. Passing
	 * true goes back to the initializing page.
	 */
	public void setViewInitializing(boolean initializing)
	{
        if (!initializing)
        {
            book.showPage(sashComposite);
            // links added while the trees were hidden have no tree item bounds on every platform
            getDisplay().asyncExec(new Runnable()
            {
              public void run()
              {
                // The runnable runs later on the UI thread, by which point the view may already
                // have been disposed.
                if (isDisposed())
                  return;
                // Recomputes each link's source and target points now that the tree items are laid
                // out, then redraws the tree map once at the end.
                List links = _model.getLinkModel().getMapLinks();
                for (int i = 0; i < links.size(); i++)
                {
                  _xsdMapPane.getTreeMap().setLinkSourcePoint((TreeMapLink) links.get(i));
                  _xsdMapPane.getTreeMap().setLinkTargetPoint((TreeMapLink) links.get(i));
                }
                _xsdMapPane.getTreeMap().redraw();
              }
            });
        }
        else
        {
        	// Only the visible page changes; links and trees are left as they are.
        	book.showPage(initPanel);
        }

	}


	/**
	 * Remove all the listeners registered in this class.
	 */
	public void removeListeners() {
		// A null model or a null link model skips only this step.
		if(_model !=null && _model.getLinkModel()!=null) {
			_model.getLinkModel().removeLinkModificationListener(this);			
		}
		// Removes every selection listener registered on either schema panel, not only this view.
		// The workbench listeners held in _selectionListeners are not touched.
		IMapperSchemaPanelListener[] listeners=_targetXSDPane.getTreePane().getSelectionListeners();
		for(int i=0;i<listeners.length;i++){
			_targetXSDPane.getTreePane().removeSelectionListener(listeners[i]);
		}
		listeners=_sourceXSDPane.getTreePane().getSelectionListeners();
		for(int i=0;i<listeners.length;i++){
		_sourceXSDPane.getTreePane().removeSelectionListener(listeners[i]);
		}
		// The mapping panel's own listeners are cleared last.
		_xsdMapPane.removeListeners();			
	
	}

	/**
	 * Listeners added here receive copies of the selection from fireSelectionChangedEvent.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		_selectionListeners.add(listener);		
	}

	public ISelection getSelection() {
		
		// Returns the live object, not a copy, so a caller sees later changes to it.
		return _selection;
	}

	/**
	 * Removal matches by identity because of the list's mode.
	 */
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		_selectionListeners.remove(listener);
		
	}

	/**
	 * Only a MapperNodeSelection replaces the stored selection, and no event is fired. Any other
	 * selection type is ignored.
	 */
	public void setSelection(ISelection selection) {	
		if(selection instanceof MapperNodeSelection)
			_selection=(MapperNodeSelection)selection;		
	}
	
	/**
	 * Reload the current document and view.
	 */
	private void reloadDesignView() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
        try {
			// AVOID_UPDATE holds back resource change notifications until the runnable ends. The
			// null rule and null monitor mean no scheduling rule and no progress reporting.
			workspace.run(new MapperEditor.LoadDocumentRunnable( this, _model), null, IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			// A CoreException is logged and not rethrown, so the view stays as it was.
			MapperPlugin.logError(e);
		}       
	}
    /**
     * Always taken from the source tree's schema panel.
     */
    public SelectionHandler getSelectionHandler()
	{
    	  return _sourceXSDPane.getTreePane().getSelectionHandler();
	}


	/* 
	 * Forwards the expression change to the map model, if there is one.
	 */
	public void selectionChanged(ExpressionChangeEvent evt)
	{
	    // This overload takes an ExpressionChangeEvent, not a schema-panel event. Nothing happens
	    // when there is no model or no map model.
	    if(_model != null && _model.getMapModel() != null)
	    {
	        _model.getMapModel().exprModified(evt);
	    }
	}

}
