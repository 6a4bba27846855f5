/*
 * An event that reports a schema panel selection change as two node peers, the new and the
 * previous selection, plus the source that EventObject requires.
 * IMapperSchemaPanelListener.selectionChanged receives it.
 */
package workshop.xml.mapper.common.views.events;

import java.util.EventObject;

import workshop.xml.mapper.common.model.data.MapperNodePeer;

public class MapperSchemaPanelEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private MapperNodePeer newSelection;
	private MapperNodePeer oldSelection;

	public MapperSchemaPanelEvent(Object source,MapperNodePeer newSelection, MapperNodePeer oldSelection) {
		
		// EventObject's constructor throws IllegalArgumentException for a null source, so every
		// event must carry one.
		super(source);
		this.newSelection = newSelection;
		this.oldSelection = oldSelection;
		
	}

	
	
	
	public MapperNodePeer getNewSelection(){
		return this.newSelection;	
	}
	
	public MapperNodePeer getOldSelection(){
		return this.oldSelection;	
	}
	

}
