/*
 * Callbacks for moving between the design, source and test tabs, which are identified by the three
 * index constants below.
 */
package workshop.xml.mapper.util;

import java.util.EventListener;

public interface IXQTabChangeListener extends EventListener {
    
    public static final int DESIGN_TAB = 0;
    public static final int SOURCE_TAB = 1;
    public static final int TEST_TAB = 2;

    public void tabUnselected(int tabIdx, int lastTabId);

    public void tabSelected(int tabIdx, int lastTabId);

}
