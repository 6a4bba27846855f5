/*
 * Global type peer named "XmlObjectList" that may occur zero or any number of times, whatever its
 * type's Java name; its getTypeOrigin code is 5.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

public class XmlObjectListNodePeer extends GlobalTypeNodePeer
{
	public XmlObjectListNodePeer(ITypeSystemNode node, IXSDType type)
	{
		super(node, type);
	}

	public String getLocalName()
	{
		return "XmlObjectList";
	}

	public int getTypeOrigin()
	{
		return 5;
	}

	protected int computeMinOccurs()
	{
		return 0;
	}

	protected int computeMaxOccurs()
	{
		return Integer.MAX_VALUE;
	}

}
