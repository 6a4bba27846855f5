package workshop.xml.mapper.common.views;

import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import javax.swing.event.EventListenerList;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.views.events.IMapperSchemaPanelListener;
import workshop.xml.mapper.common.views.events.MapperSchemaPanelEvent;

/**
 * Notifies the listeners when the current selection changes; used
 * as a SelectionChangedListener
 *
 */
public class SelectionHandler implements ISelectionChangedListener
{
  private EventListenerList listenerList = new EventListenerList();

  private MapperNodePeer selectedNode;

  public SelectionHandler()
  {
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
    listenerList.add(IMapperSchemaPanelListener.class, listener);
  }

  /**
   * Removes the listener from the collection of listeners who will
   * be notified when the current selection changes.
   *
   * @param listener the listener which will be notified
   */
  public void removeSelectionListener(IMapperSchemaPanelListener listener)
  {
    listenerList.remove(IMapperSchemaPanelListener.class, listener);
  }

  public IMapperSchemaPanelListener[] getSelectionListeners()
  {
    return listenerList.getListeners(IMapperSchemaPanelListener.class);
  }

  /**
   * Non-structured selections are ignored and no listener is notified. For a multi-row selection
   * only the first element is used.
   */
  public void selectionChanged(SelectionChangedEvent event)
  {
    ISelection selection = event.getSelection();
    if (selection instanceof IStructuredSelection)
    {
      IStructuredSelection structuredSelection = (IStructuredSelection)selection;
      Object item = structuredSelection.getFirstElement();

      MapperNodePeer newSelection = null;
      // The previous selection is captured before being overwritten, so the event carries both old
      // and new.
      MapperNodePeer oldSelection = selectedNode;
      if (item instanceof ITypeSystemNode)
      {
        ITypeSystemNode node = (ITypeSystemNode)item;

        if (node.getNodePeer() instanceof MapperNodePeer)
        {
          newSelection = (MapperNodePeer)node.getNodePeer();
        }
      }
      // Anything other than a node with a MapperNodePeer clears the selection to null, and
      // listeners are still notified. The event is also sent when the selection does not change.
      selectedNode = newSelection;

      MapperSchemaPanelEvent eventObject = new MapperSchemaPanelEvent(event.getSource(), newSelection, oldSelection);

      // EventListenerList returns a fresh array, so a listener can add or remove listeners during
      // dispatch without affecting this loop.
      IMapperSchemaPanelListener[] lsnrs = getSelectionListeners();
      for (int i = 0; i < lsnrs.length; i++)
      {
        IMapperSchemaPanelListener listener = lsnrs[i];
        listener.selectionChanged(eventObject);
      }
    }
  }

  public MapperNodePeer getSelectedNode()
  {
    return selectedNode;
  }

}
