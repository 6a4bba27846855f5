package workshop.xml.mapper.util.swing.treemap.events;

import java.util.EventListener;

/**
 * This provides a listener for treemap link events.
 *
 */
public interface TreeMapListener extends EventListener
{

    /**
     * This listener method responds to map link events where the link has begun.
     *
     * @param treeMapEvent The treemap event.
     */
    void linkStarted(TreeMapEvent treeMapEvent);

    /**
     * This listener method responds to map link events where the link has completed.
     *
     * @param treeMapEvent The treemap event.
     */
    void linkCompleted(TreeMapEvent treeMapEvent);

    /**
     * This listener method responds to map link events where the link has changed.
     *
     * @param treeMapEvent The treemap event.
     */
    void linkChanged(TreeMapEvent treeMapEvent);

    /**
     * This listener method responds to map link events where the link is currently
     * in progress.
     * 
     * @param treeMapEvent The treemap event.
     */
    void linkInProgress(TreeMapEvent treeMapEvent);
        
}
