/*
 * Mapper tree peer for a type node with no element wrapper. Its name, namespace and full Java name
 * come from the inherited schemaComponent, and it always occurs at least once.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class GlobalTypeNodePeer extends MapperNodePeer
{
	public GlobalTypeNodePeer(ITypeSystemNode node, IXSDType type)
	{
		super(node, type);
	}

	public IXSDComponent getSchemaObject()
	{

		return schemaComponent;
	}

	public String getLocalName()
	{

		return schemaComponent.getName();
	}

	public String getNamespaceUri()
	{

		return schemaComponent.getNamespace();
	}

	public String getJavaQualifiedName()
	{

		return schemaComponent.getJavaTypeName(true);
	}

	public boolean isAttributeNode()
	{

		return false;
	}

	public String getAttributeDefaultValue()
	{

		return null;
	}

	public boolean isAttributeRequired()
	{

		return false;
	}

	protected int computeMinOccurs()
	{

		return 1;
	}

	protected int computeMaxOccurs()
	{
		// Array-typed nodes repeat: a Java name such as "Foo[]" gives Integer.MAX_VALUE, while
		// "Foo" or a null name gives 1. The name comes through the overridable
		// getJavaQualifiedName.
		String javaQualifiedName = this.getJavaQualifiedName();
		if(javaQualifiedName != null && javaQualifiedName.endsWith("[]"))
			return Integer.MAX_VALUE;
		
		return 1;
	}

	@Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator)
	{
		getNodeIcon(decorator, null, false, true);
	}

}
