/*
 * Attribute peer that behaves like AttributeNodePeer but always reports an empty namespace URI
 * instead of the attribute's own.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

public class MflAttributeNodePeer extends AttributeNodePeer
{
	public MflAttributeNodePeer(ITypeSystemNode node, IXSDAttribute attribute)
	{
		super(node,attribute);
	}

	public String getNamespaceUri()
	{
		return "";
	}
}
