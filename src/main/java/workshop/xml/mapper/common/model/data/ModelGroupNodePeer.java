/*
 * Mapper tree peer for a choice, all or other model group. The particle kept in choiceParticle
 * decides the generated local name, the model-type code and the occurrence bounds. Namespace and
 * Java name come from the inherited schemaComponent when it is present. The local name depends on
 * the node's position among its parent's children, so it changes if siblings are added or
 * reordered.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDModelGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class ModelGroupNodePeer extends MapperNodePeer {
	
	public static final int SEQUENCE_MODEL_GROUP = 0;
	public static final int CHOICE_MODEL_GROUP = 1;
	public static final int ALL_MODEL_GROUP = 2;
	public static final int NOT_MODEL_GROUP = -1; 
	
	private static final String CHOICE_MODEL_GROUP_NAME_PREFIX = "choice";
	private static final String ALL_MODEL_GROUP_NAME_PREFIX = "all";
	
	/**
	 * Set by both constructors: either the given particle itself, or the group's content model
	 * when the peer is built from an IXSDModelGroup.
	 */
	IXSDParticle choiceParticle;

	public ModelGroupNodePeer(ITypeSystemNode node, IXSDParticle particle) {
		super(node, particle.getXSDModelGroup());
		choiceParticle = particle;
	}
	
	public ModelGroupNodePeer(ITypeSystemNode node, IXSDModelGroup group){
		super(node, group);	
		choiceParticle = group.getContentModel();
	}

	@Override
	public IXSDComponent getSchemaObject() {
		return this.schemaComponent;
	}

	@Override
	public String getLocalName() {
        StringBuffer localNamePrefix = new StringBuffer();
        
        // particle type 2: choice group, 3: all group
        switch(choiceParticle.getType()) {
        case IXSDParticle.CHOICE:
            localNamePrefix.append(ModelGroupNodePeer.CHOICE_MODEL_GROUP_NAME_PREFIX);
            break;
        case IXSDParticle.ALL:
            localNamePrefix.append(ModelGroupNodePeer.ALL_MODEL_GROUP_NAME_PREFIX);
            break;
        }
        
        if (schemaComponent != null && schemaComponent.getName() != null)
            localNamePrefix.append(schemaComponent.getName());
        
        // indexOf is zero-based, so the third child gets 3. With the prefix, an unnamed choice
        // group in that slot is named "choice3", and a sequence group gets no prefix, just "3".
        int nodePosition = this.node.getParent().getChildren().indexOf(this.node) + 1;
        localNamePrefix.append(nodePosition);
        
        return localNamePrefix.toString();
		
	}
	
	/**
	 * Maps CHOICE to CHOICE_MODEL_GROUP and ALL to ALL_MODEL_GROUP; any other particle type yields
	 * NOT_MODEL_GROUP.
	 */
	public int getModelType(){
		switch(choiceParticle.getType()) {
        case IXSDParticle.CHOICE:
        	return ModelGroupNodePeer.CHOICE_MODEL_GROUP;
        case IXSDParticle.ALL:
        	return ModelGroupNodePeer.ALL_MODEL_GROUP;        
   		}
		
		return ModelGroupNodePeer.NOT_MODEL_GROUP;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public String getNamespaceUri() {
		return (schemaComponent != null) ? schemaComponent.getNamespace() : null;
	}

	@Override
	public String getJavaQualifiedName() {
		return (schemaComponent != null) ? schemaComponent.getJavaTypeName(false) : null;
	}

	@Override
	public boolean isAttributeNode() {
		return false;
	}

	@Override
	public String getAttributeDefaultValue() {
		return null;
	}

	@Override
	public boolean isAttributeRequired() {
		return false;
	}

	@Override
	protected int computeMinOccurs() {
		return choiceParticle.getMinOccurs().intValue();
	}

	@Override
	protected int computeMaxOccurs() {
		// A maxOccurs of -1 is reported as Integer.MAX_VALUE, the same convention the element and
		// wildcard peers use.
		if( choiceParticle.getMaxOccurs().intValue()==-1)
			return Integer.MAX_VALUE;
		else{
			return (choiceParticle.getMaxOccurs().intValue());
		}
	}
	
	@Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator) {
		getNodeIcon(decorator, "ChoiceGroupIcon",false,true);
	}

}
