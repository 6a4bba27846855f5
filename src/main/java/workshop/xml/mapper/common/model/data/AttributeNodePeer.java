/*
 * Mapper tree peer for a schema attribute. Its name, namespace and Java type come from the
 * IXSDAttribute, and its use value sets both the required flag and the occurrence bounds.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class AttributeNodePeer extends MapperNodePeer
{
	IXSDAttribute attribute;
	
	public AttributeNodePeer(ITypeSystemNode node, IXSDAttribute attribute)
	{
		super(node,attribute.getType());
		this.attribute=attribute;
	}
	
	public IXSDComponent getSchemaObject()
	{
		return attribute;	
	}
	
	public String getLocalName()
	{
		return attribute.getName();
	}
	
	public String getNamespaceUri()
	{
		return attribute.getNamespace();
	}
	
	public String getJavaQualifiedName()
	{
		return attribute.getJavaTypeName(true);
	}
	
	public boolean isAttributeNode()
	{
		return true;
	}

	/**
	 * Always an empty string, whereas the element peers return null.
	 */
	public String 	getAttributeDefaultValue()
	{
		return "";
	}

	
	public boolean 	isAttributeRequired()
	{
		// use 3: required
		if(attribute.getUse()==3)
			return true;
		return false;
	}
	
	/**
	 * Use 3 gives 1..1, and use 1 gives 0..0 together with computeMaxOccurs; any other use value
	 * gives 0..1.
	 */
	protected int computeMinOccurs()
	{
		return (attribute.getUse()==3)?1:0; 
	}
	
	protected int computeMaxOccurs()
	{
		// use 1: prohibited
		return  (attribute.getUse()==1)?0:1; 
	}
	
	@Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator) 
	{
		getNodeIcon(decorator, null,false,true);
	}

}
