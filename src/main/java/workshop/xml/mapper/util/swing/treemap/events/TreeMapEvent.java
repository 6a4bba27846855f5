package workshop.xml.mapper.util.swing.treemap.events;

import java.util.EventObject;

import workshop.xml.mapper.util.swing.treemap.TreeMapLink;

/**
 * This provides an event used for treemap specific events.
 * 
 */
public class TreeMapEvent extends EventObject
{

    /**
     * This signifies that a link was started.
     */
    public final static int LINK_STARTED = 1;

    /**
     * This signifies that a link was completed.
     */
    public final static int LINK_COMPLETED = 2;

    /**
     * This signifies that a link is in progress.
     */
    public final static int LINK_IN_PROGRESS = 3;

    /**
     * This indicates that the source tree was expanded.
     */
    public final static int SOURCE_TREE_EXPANDED = 4;
    
    /**
     * This indicates that the source tree was collapsed.
     */
    public final static int SOURCE_TREE_COLLAPSED = 5;

    /**
     * This indicates that the target tree was expanded.
     */
    public final static int TARGET_TREE_EXPANDED = 6;
    
    /**
     * This indicates that the target tree was collapsed.
     */
    public final static int TARGET_TREE_COLLAPSED = 7;
        
    /**
     * This indicates that the source tree was scrolled up or down.
     */
    public final static int SOURCE_TREE_SCROLLED = 8;
    
    /**
     * This indicates that the target tree was scrolled up or down.
     */
    public final static int TARGET_TREE_SCROLLED = 9;
    
    private TreeMapLink _mapLink = null;
    /**
     * No constructor sets the event code, so it stays 0, which matches none of the constants,
     * until setEventCode is called.
     */
    private int m_nEventCode;
    private boolean m_bIsSignificant = false;

    /**
     * The constructor.
     *
     * @param source The source object that the event occurred on.
     * @param mapLink The map link involved in the event.
     */
    public TreeMapEvent(Object source, TreeMapLink mapLink)
    {
        // Events built this way are not significant unless setIsSignificant(true) is called later.
        this(source, mapLink, false);
    }

    /**
     * The constructor.
     *
     * @param source The source object that the event occurred on.
     * @param mapLink The map link involved in the event.
     * @param bIsSignificant Whether the event is significant.
     */
    public TreeMapEvent(Object source, TreeMapLink mapLink, boolean bIsSignificant)
    {
        // EventObject throws IllegalArgumentException on a null source, so the source must be
        // non-null.
        super(source);
        // The map link is not checked and may be null.
        _mapLink = mapLink;
        m_bIsSignificant = bIsSignificant;
    }

    /**
     * This gets the map link involved in the event.
     *
     * @return TreeMapLink The map link involved in the event.
     */
    public TreeMapLink getMapLink()
    {
        return _mapLink;
    }

    /**
     * This allows one to set the event code
     *
     * @param nEventCode The event code involved for the event.
     */
    public void setEventCode(int nEventCode)
    {
        // Any int is accepted; nothing checks it against the defined constants.
        m_nEventCode = nEventCode;
    }

    /**
     * This allows one to get the event code
     *
     * @return int The event code involved for the event.
     */
    public int getEventCode()
    {
        return m_nEventCode;
    }

    /**
     * This allows one to set whether the event is significant or not.
     *
     * @param bIsSignificant Whether the event is significant or not.
     */
    public void setIsSignificant(boolean bIsSignificant)
    {
        // The flag stays mutable after construction, so a change is seen by every holder of this
        // event object.
        m_bIsSignificant = bIsSignificant;
    }

    /**
     * This gets whether the event is significant.
     *
     * @return boolean returns true if the event is significant.
     */
    public boolean getIsSignificant()
    {
        return m_bIsSignificant;
    }
    
}
