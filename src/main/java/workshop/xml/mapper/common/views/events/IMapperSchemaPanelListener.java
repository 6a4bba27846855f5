package workshop.xml.mapper.common.views.events;

import java.util.EventListener;

/**
 * Listener for MapperSchemaPanelEvent, which holds the new and old node selection.
 */
public interface IMapperSchemaPanelListener extends EventListener{
	
	//Called whenever the selection changes
	void selectionChanged(MapperSchemaPanelEvent e);
	

}
