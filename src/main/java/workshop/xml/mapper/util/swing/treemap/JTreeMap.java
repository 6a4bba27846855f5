/*
 * Keeps the on-screen end points of mapping links between a source and a target tree viewer in
 * step with those trees. It listens to the model for new links and to both trees for expand,
 * collapse, vertical scrolling and resize. On each event it sets a link end to the vertical
 * midpoint of the lowest visible tree item for that end, mapped into this composite's coordinates.
 * It then reports the change to TreeMapListeners through linkChanged. Points are java.awt.Point
 * values whose x is always 0, and updates are skipped until both trees are set.
 */
package workshop.xml.mapper.util.swing.treemap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapListener;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

public class JTreeMap extends Composite implements ISelectionChangedListener, TreeListener, SelectionListener, TreeMapModificationListener
{
    private static final long serialVersionUID = 1L;
    
    protected TreeViewer m_treeSource;
    protected TreeViewer m_treeTarget;    
    /** List of TreeMapListener */
    protected List<TreeMapListener> m_lstListeners;
    protected TreeMapModel _model;
    /**
     * Created in the constructor; registerDragDropDriver replaces it, and neither the trees nor
     * listeners given to the earlier driver are passed on to the new one.
     */
    protected TreeMapDragDropDriver _dndDriver;
    
    /**
     * Kept as one instance so removeListeners can unregister the same object. On resize it defers
     * scrollAdjusted with asyncExec, so the update runs after the current event. Passing the
     * tree's scroll bar means a resize is reported as a scroll of that tree.
     */
    private Listener resizeListener;
    
    public JTreeMap(Composite parent, int style, TreeMapModel model) {
        super(parent, style);
        
        _model=model;
		// Subscribes without a null check, so the constructor needs a non-null model, unlike
		// setModel.
		_model.addLinkModificationListener( this );
		
		_dndDriver=new TreeMapDragDropDriver();
		
		resizeListener = new Listener(){
            public void handleEvent( final Event e){
                Display.getCurrent().asyncExec(
                        new Runnable(){
                            public void run(){
                                scrollAdjusted( ((Tree)e.widget).getVerticalBar() );
                            }
                        });
            }
         };
    }
    

    public void setModel(TreeMapModel model) {
        // Moves the subscription from the old model to the new one; with a null model, tree events
        // are ignored.
        if(_model!=null) {
            _model.removeLinkModificationListener( this );
        }   
        _model=model;
        if(_model!=null) {
            _model.addLinkModificationListener( this );
        }
    }
    
    public TreeMapModel getModel() {
        return _model;
    }
    
    public void setSourceTree(TreeViewer src) {
        // The previous viewer is unhooked first so events from a replaced tree stop arriving; src
        // must be non-null because addListeners dereferences it.
        if(m_treeSource!=null) {
            removeListeners(m_treeSource);
        }
        
        m_treeSource=src;
        _dndDriver.setSourceTree(src);
        addListeners(m_treeSource);        
    }
    
    public void setTargetTree(TreeViewer targetTree) {
        if(m_treeTarget!=null) {
            removeListeners(m_treeTarget);
        }
        
        m_treeTarget=targetTree;
        _dndDriver.setTargetTree(m_treeTarget);
        addListeners(m_treeTarget);
    }
    
    private void addListeners(TreeViewer treeContr) {
        // Hooks expand/collapse, selection, vertical scroll bar and resize; removeListeners must
        // undo exactly these four registrations.
        Tree tree = treeContr.getTree();
        tree.addTreeListener(this);
        treeContr.addSelectionChangedListener(this);
        tree.getVerticalBar().addSelectionListener(this);
        tree.addListener(SWT.Resize, resizeListener);
    }
    
    private void removeListeners(TreeViewer treeContr) {
        Tree tree = treeContr.getTree();
        tree.removeTreeListener(this);
        treeContr.removeSelectionChangedListener(this);
        tree.getVerticalBar().removeSelectionListener(this);
        tree.removeListener(SWT.Resize, resizeListener);
    }
    
    public void registerDragDropDriver(TreeMapDragDropDriver v)
	{
		_dndDriver = v;
	}
    
    public void addTreeMapListener(TreeMapListener l)
	{
		// The list is created on first use. The listener is also given to the current
		// drag-and-drop driver so drag events reach it. A listener added twice is kept twice and
		// notified twice.
		if(m_lstListeners==null)
			m_lstListeners = new ArrayList<TreeMapListener>();
			
		m_lstListeners.add(l);
		_dndDriver.addTreeMapListener(l);
	}
	
	public void removeTreeMapListener(TreeMapListener l)
	{
		if(m_lstListeners!=null)
			m_lstListeners.remove(l);
			
		_dndDriver.removeTreeMapListener(l);
	}

	/** TreeMapModificationListener methods */
	public void linkAdded( TreeMapEvent se){
		// End points of a new link are computed immediately when both trees are set; otherwise
		// they stay as they are until a later tree event recomputes them.
		if(m_treeSource != null && m_treeTarget != null)
		{
			TreeMapLink link=se.getMapLink();
			setLinkSourcePoint(link);
			setLinkTargetPoint(link);
		
		}
	}
	
	public void linkRemoved( TreeMapEvent se){
	}
	
	public void linkSelected( TreeMapEvent se){
	}
		
    public void fireLinksChangedEvent( TreeMapEvent se){
		if(m_lstListeners != null){
			// Null entries are skipped; notification runs on the calling thread.
			for(int i=0; i<m_lstListeners.size(); i++){
				TreeMapListener l = m_lstListeners.get(i);
				if(l != null)
					l.linkChanged(se);
			}
		}
    }
    
	/** ISelectionChangedListener method*/  
    public void selectionChanged(SelectionChangedEvent e )
    {
    }

    /** TreeListener methods */
    public void treeCollapsed(final TreeEvent e )
    {
        treeChanged(e);
    }
    
    public void treeExpanded(final TreeEvent e )
    { 
        treeChanged(e);
    }
    
    private void treeChanged(final TreeEvent e )
    {
		// Nothing is recomputed or fired without both trees, a model and at least one link.
		if(m_treeSource == null || m_treeTarget == null || _model == null){
			return;
		}
		List lstMapLinks = _model.getMapLinks();
		if(lstMapLinks == null || lstMapLinks.size() == 0)
		{	
			return;
		}
		 
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
            //  use asyncExec so that all the treenodes will have expanded when the model changes
           public void run()
           {
               // Expand and collapse of the same tree send the same code, so listeners cannot tell
               // them apart by code. The event's source is the viewer of the changed tree, and the
               // event carries the first link in the list.
               boolean boolSourceTree = ((Tree)e.getSource()) == m_treeSource.getTree()  ;
               //  5: source tree changed, 7: target tree changed
               int evtCode = boolSourceTree ? 5 : 7;
               updateMapPoints( null, lstMapLinks, evtCode );                
               TreeMapEvent evt = 
                   new TreeMapEvent( boolSourceTree ? m_treeSource : m_treeTarget, (TreeMapLink)lstMapLinks.get( 0 ));
               evt.setEventCode( evtCode );
               fireLinksChangedEvent( evt );
           }
        }) ;            

    }

    /**
     * Recomputes the source or target points of the links after a node
     * of the source tree (event codes 4, 5) or target tree (6, 7) changed.
     */
    protected void updateMapPoints(TreePath modPath, List lstMapLinks, int treeEvent)
    {
        TreePath path = null;
        TreePath path2 = null;

        TreeViewer theTree = null;

        
        if(lstMapLinks == null || lstMapLinks.size() == 0)
        {	return;
        }

        //  all of the affected points end up equal to the point for the collapsed or expanding node
        //  so we just adjust the point for the middle point of the changed node's occurrence

        TreeMapLink link;
        for(int it=0; it<lstMapLinks.size(); it++)
        {
            link = (TreeMapLink)lstMapLinks.get(it);
            if(link == null){
                continue;
            }
            // A target-tree event moves only target ends. A source-tree event moves source ends,
            // and also the target end of a source-to-source link, since that end lies in the
            // source tree too. A code matching no case leaves path null, so nothing changes.
            switch (treeEvent) {
            	case TreeMapEvent.TARGET_TREE_EXPANDED:
            	case TreeMapEvent.TARGET_TREE_COLLAPSED:
            		path = link.getTargetTreePath();
            		theTree = m_treeTarget;
            		break;
	            case TreeMapEvent.SOURCE_TREE_EXPANDED:
	            case TreeMapEvent.SOURCE_TREE_COLLAPSED:
	            	path = link.getSourceTreePath();
	            	path2 = link.getSourceToSourceLink() ? link.getTargetTreePath() : null;  
	            	theTree = m_treeSource;
	            	break;            	
            }
            
            if(path != null && theTree != null){    
                //  path corresponds to a path of nodes
                //  of which at least the first is expanded

                //  this gets the lowest expanded parent of the path
                path = TreePathUtil.getLowestExpandedPath( theTree, path );

                //  now make the value of the expanded path at the source or target's point
                TreeItem modItem = TreePathUtil.getTreeItem( theTree, path );
                // getBounds yields null when no item exists, which skips the update for this end.
                Rectangle modRect = getBounds(modItem);

                if(path != null && modRect != null)
                {
                    // Item bounds are relative to the tree, so the midpoint is mapped into this
                    // composite. For example, an item at y=40 with height 18 has its midpoint at
                    // 49, shifted by the tree's offset.
                    Point p = getDisplay().map(theTree.getTree(), this, 0, modRect.y+ (modRect.height / 2) );
                    java.awt.Point newPoint = new java.awt.Point( 0, p.y );
                    
                    if (treeEvent == TreeMapEvent.SOURCE_TREE_EXPANDED || treeEvent == TreeMapEvent.SOURCE_TREE_COLLAPSED)
                    {	link.setSourcePoint( newPoint );
                    }
                    else
                    {	link.setTargetPoint( newPoint );
                    }
                }
            }
            
            // The second end of a source-to-source link is looked up in the source tree, where
            // that target lies.
            if (path2 != null && theTree != null)
            {	path2 = TreePathUtil.getLowestExpandedPath( theTree, path2 );
            	
            	 TreeItem modItem = TreePathUtil.getTreeItem( m_treeSource, path2 );
                 Rectangle modRect = getBounds(modItem);

                 if(path2 != null && modRect != null)
                 {
                     Point p = getDisplay().map(theTree.getTree(), this, 0, modRect.y+ (modRect.height / 2) );
                     java.awt.Point newPoint = new java.awt.Point( 0, p.y );            	
                     
                	 link.setTargetPoint( newPoint );
                 }
            }
        }
    }

    /**
     * Recomputes both ends of every link, whichever tree moved. Each end is placed at the row of
     * the lowest expanded ancestor of its path. If the source path has no such ancestor, both of
     * that link's points are left unchanged.
     */
    protected void adjustForScrolling(final List lstMapLinks )
    {
        TreeViewer theTree = null;

        for(int it=0; it<lstMapLinks.size(); it++)
        {
            TreeMapLink link = (TreeMapLink)lstMapLinks.get(it);
            TreePath path = link.getSourceTreePath();
            path = TreePathUtil.getLowestExpandedPath( m_treeSource, path );

            if(path != null)
            {
                TreeItem modItem = TreePathUtil.getTreeItem( m_treeSource, path );
                Rectangle modRect = getBounds(modItem);
                if(modRect != null)
                {	
                	Point p = getDisplay().map(m_treeSource.getTree(), this, 0, modRect.y+ (modRect.height / 2) );
                    link.setSourcePoint( new java.awt.Point( 0, p.y ) ); 
                }

                path = link.getTargetTreePath();

                // The target of a source-to-source link lies in the source tree, so that tree is
                // used to find its row.
                if (link.getSourceToSourceLink())
                {	theTree = m_treeSource;
                }
                else
                {	theTree = m_treeTarget;
                }

                modItem = TreePathUtil.getTreeItem( theTree, TreePathUtil.getLowestExpandedPath( theTree, path ));
                modRect = getBounds(modItem);

                if(modRect != null)
                {	Point p = getDisplay().map(theTree.getTree(), this, 0, modRect.y+ (modRect.height / 2) );
                	link.setTargetPoint(new java.awt.Point( 0, p.y ) );
                }
            }
        }
    }

    /**
     * Tolerates a null item so callers can skip links whose node has no tree item.
     */
    private static Rectangle getBounds(TreeItem item){
        if(item==null) {
            return null;
        }
        return item.getBounds();
    }
  
    public void widgetSelected( final SelectionEvent e )
    {
        // Both trees' scroll bars deliver here; e.widget is the bar itself, which scrollAdjusted
        // compares with the source tree's bar.
        scrollAdjusted(e.widget);
    }

    public void widgetDefaultSelected( final SelectionEvent e )
    {
        scrollAdjusted(e.widget);
    }

   private void scrollAdjusted( Widget trigger )
   {
      if(m_treeSource == null || m_treeTarget == null || _model == null){
          return;
      }
      
      // The resize path runs later through asyncExec, so the trees or their bars may already be
      // disposed by then.
      if(m_treeSource.getTree().isDisposed() || m_treeTarget.getTree().isDisposed()){
          return;
      }
      if(m_treeSource.getTree().getVerticalBar().isDisposed() || 
              m_treeTarget.getTree().getVerticalBar().isDisposed()){
          return;
      }

      List lst = _model.getMapLinks();

      if(lst == null || lst.size() == 0)
      {	return;
      }

      Tree theTree=null;
      int evtCode ;

      //  determine the scrolled tree so that the correct event type can be set
      //  (8: source tree scrolled, 9: target tree scrolled)

      if (trigger == m_treeSource.getTree().getVerticalBar())
      {	theTree = m_treeSource.getTree();
      	// Any trigger other than the source bar, including the target bar passed by the resize
      	// listener, counts as a target-tree scroll.
      	evtCode = TreeMapEvent.SOURCE_TREE_SCROLLED;
      }
      else
      {	theTree = m_treeTarget.getTree();
      	evtCode = TreeMapEvent.TARGET_TREE_SCROLLED;
      }

      // Unlike treeChanged, the event's source is the Tree widget rather than the viewer, and it
      // carries the first link.
      adjustForScrolling(lst);
      TreeMapEvent evt = new TreeMapEvent(theTree, (TreeMapLink)lst.get(0));
		evt.setEventCode(evtCode);
		fireLinksChangedEvent(evt);
   }

	public static boolean isDescendant( TreePath path, TreePath testPath )
	{
		// True only when testPath is strictly longer and each element of path is the same object,
		// not merely equal, at the same position. For example, [root,a] against [root,a,b] gives
		// true, but against [root,a] gives false.
		if (testPath.getPathCount() <= path.getPathCount())
		{	return false;
		}
		
		Object [] pathObjects = path.getPath();
		Object [] testPathObjects = testPath.getPath();
		
		for (int i=0; i<pathObjects.length; i++)
		{	if (pathObjects[i] != testPathObjects[i])
			{	return false;
			}
		}
		
		return true;
	}
    
    public void setLinkSourcePoint(TreeMapLink link) {
        java.awt.Point p = new java.awt.Point();
		
		// Uses the item for the exact source path, with no fallback to an expanded ancestor; with
		// no item the point stays (0,0).
		TreeItem tmi = TreePathUtil.getTreeItem( m_treeSource, link.getSourceTreePath() );
			
		Rectangle modRect = (tmi != null) ? tmi.getBounds() : null;
		
		if(modRect != null)
			{	p.setLocation(0, getDisplay().map(m_treeSource.getTree(), this, 0, modRect.y + (modRect.height / 2)).y );
			}
		
		link.setSourcePoint(p);       	
    }
    
    public void setLinkTargetPoint(TreeMapLink link) {
        java.awt.Point p;
		TreeViewer theTreeViewer=null;
		TreePath path;
		
		//  the target of a source-to-source link lies in the source tree
		path = link.getTargetTreePath();
		
		// A source-to-source link's target is looked up in the source tree; with no item the point
		// stays (0,0).
		if(link.getSourceToSourceLink())
			theTreeViewer = m_treeSource;
		else
			theTreeViewer = m_treeTarget;
		
		p = new java.awt.Point();
		
		TreeItem tmi = TreePathUtil.getTreeItem( theTreeViewer, path );

		Rectangle modRect = (tmi != null) ? tmi.getBounds() : null;
		
		if(modRect != null)
			{	p.setLocation(0, getDisplay().map(theTreeViewer.getTree(), this, 0, modRect.y + (modRect.height / 2)).y );
			}
		
		link.setTargetPoint(p);   	
        
    }
}
