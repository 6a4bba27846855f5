package workshop.xml.mapper.util.swing.treemap.events;

import java.util.EventListener;

/**
 * This provides a listener for treemap link modification events.
 *
 */
public interface TreeMapModificationListener extends EventListener
{

    /**
     * This listener method responds to map link events where the link has been added.
     *
     * @param treeMapEvent The treemap event.
     */
    void linkAdded(TreeMapEvent treeMapEvent);

    /**
     * This listener method responds to map link events where the link has been
     * removed.
     *
     * @param treeMapEvent The treemap event.
     */
    void linkRemoved(TreeMapEvent treeMapEvent);

    /**
     * This listener method responds to map link events where the link has been
     * selected.
     * 
     * @param treeMapEvent The treemap event.
     */
    void linkSelected(TreeMapEvent treeMapEvent);
    
    
}
