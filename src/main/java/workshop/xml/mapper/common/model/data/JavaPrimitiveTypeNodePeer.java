/*
 * Mapper tree peer for a Java type node. It reads the name, namespace and full Java name from the
 * inherited schemaComponent and derives its occurrence bounds from that Java name alone.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

import org.eclipse.jdt.core.dom.PrimitiveType;

public class JavaPrimitiveTypeNodePeer extends MapperNodePeer {

	public JavaPrimitiveTypeNodePeer(ITypeSystemNode node, IXSDType type) {
		super(node, type);
	}

	@Override
	public IXSDComponent getSchemaObject() {
		return schemaComponent;
	}

	@Override
	public String getLocalName() {
		return schemaComponent.getName();
	}

	@Override
	public String getNamespaceUri() {
		return schemaComponent.getNamespace();
	}

	@Override
	public String getJavaQualifiedName() {
		return schemaComponent.getJavaTypeName(true);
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

    /**
     * Worked cases through both bounds: "int" gives 1..1, and "java.lang.String" gives 0..1.
     * "int[]" gives 0..Integer.MAX_VALUE, because toCode does not accept the array suffix.
     */
    @Override
    protected int computeMinOccurs()
    {
        if( isPrimitive(getJavaQualifiedName())){
            return 1;
        }
        return 0;
    }
        
    @Override
    protected int computeMaxOccurs()
    {
        String javaQualifiedName = this.getJavaQualifiedName();
        if(javaQualifiedName != null && javaQualifiedName.endsWith("[]"))
            return Integer.MAX_VALUE;
        return 1;
    }
 
	@Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator) {
		getNodeIcon(decorator, null, false, true);
	}
    
    /**
     * Relies on JDT PrimitiveType.toCode, which returns null for names other than the primitive
     * keywords; this is the same test JavaBeanElementNodePeer uses.
     */
    private static boolean isPrimitive(String name)
    {
        if (PrimitiveType.toCode(name) != null)
            return true;
        return false;
    }

}
