/*
 * Global type peer named "XmlObject" that always occurs exactly once, bypassing the array check in
 * GlobalTypeNodePeer. It uses "JavaXmlObjectIcon" with true as the third icon argument.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class XmlObjectNodePeer extends GlobalTypeNodePeer
{
	public XmlObjectNodePeer(ITypeSystemNode node, IXSDType type)
	{
		super(node, type);
	}

	public String getLocalName()
	{

		return "XmlObject";
	}
	
	protected int computeMinOccurs()
	{

		return 1;
	}
	
	protected int computeMaxOccurs()
	{
		return 1;
	}
	

	@Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator)
	{
		getNodeIcon(decorator, "JavaXmlObjectIcon", true, true);
	}

	public int getTypeOrigin()
	{
		return 4;
	}

}
