/*
 * Mapper tree peer for a schema element. It reads the name, namespace, full Java type name and
 * occurrence bounds from the IXSDElement and passes the element's type to MapperNodePeer.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class ElementNodePeer extends MapperNodePeer
{
	private IXSDElement elementNode;
	
	public ElementNodePeer(ITypeSystemNode node, IXSDElement elementNode)
	{
		super(node,elementNode.getType());
		this.elementNode=elementNode;
	}	

	public IXSDComponent getSchemaObject()
	{
	    return elementNode;	
	}
	
	public String getLocalName()
	{
		return elementNode.getName();
	}
	
	public String getNamespaceUri()
	{
		return elementNode.getNamespace();
	}
	
	public String getJavaQualifiedName()
	{
		return elementNode.getJavaTypeName(true);
	}
	
	public boolean isAttributeNode()
	{
		return false;
	}

	public String 	getAttributeDefaultValue()
	{
		return null;
	}
	
	public boolean 	isAttributeRequired()
	{
		return false;
	}
	
	protected int computeMinOccurs()
	{
		return elementNode.getMinOccurs().intValue();
	}
	
	protected int computeMaxOccurs()
	{
		// A maxOccurs of -1 is reported as Integer.MAX_VALUE, while minOccurs is passed through
		// unchanged.
		if( elementNode.getMaxOccurs().intValue()==-1)
			return Integer.MAX_VALUE;
		else
			return (elementNode.getMaxOccurs().intValue());
	}

	
	@Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator) 
	{
		// Icon choice: a node without a parent gets the default icon when its element is global
		// and "XmlLocalElementIcon" when it is local. A nested node always passes true as the
		// third argument.
		if(getParentNode()==null)
		{
			if(elementNode.isGlobal())
				getNodeIcon(decorator, null,false,true);
			else
				getNodeIcon(decorator, "XmlLocalElementIcon",false,true);
		}
		else		
			getNodeIcon(decorator, null,true,true);
	}

}
