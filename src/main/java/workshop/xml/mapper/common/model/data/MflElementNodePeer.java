/*
 * Element peer that behaves like ElementNodePeer but always reports an empty namespace URI instead
 * of the element's own.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

public class MflElementNodePeer extends ElementNodePeer
{
	public MflElementNodePeer(ITypeSystemNode node, IXSDElement elementNode)
	{
		super(node,elementNode);
	}	

	public String getNamespaceUri()
	{
		return "";
	}
	
}
