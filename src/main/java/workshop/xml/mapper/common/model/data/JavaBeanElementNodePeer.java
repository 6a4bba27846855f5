/*
 * Element peer for a Java bean property. It keeps ElementNodePeer's name, namespace and type
 * lookups but caps occurrence at one and makes only primitive-typed properties mandatory. It never
 * reports itself recursive and uses one icon regardless of position.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

import org.eclipse.jdt.core.dom.PrimitiveType;

public class JavaBeanElementNodePeer extends ElementNodePeer
{

    /**
     * Unlike ElementNodePeer.decorate, this ignores the parent and the global flag and always
     * passes false as the third argument.
     */
    @Override
	public void decorate(ITypeSystemNodePeer.IDecorator decorator) 
    {
		getNodeIcon(decorator, null, false, true);
    }
    
    @Override
    public String getAttributeDefaultValue()
    {
    	return super.getAttributeDefaultValue();
    }
    
    @Override
    public String getJavaQualifiedName()
    {
    	return super.getJavaQualifiedName();
    }
    
    @Override
    public String getLocalName()
    {
    	return super.getLocalName();
    }
    
    /**
     * PrimitiveType.toCode returns null for anything that is not a Java primitive name, so "int"
     * gives minOccurs 1, and "java.lang.Integer" or "int[]" gives 0.
     */
    @Override
    protected int computeMinOccurs()
    {
        if (isPrimitive(getJavaQualifiedName()))
        {
            return 1;
        }
        return 0;
    }
    
    @Override
    protected int computeMaxOccurs()
    {
        return 1;
    }
    
    @Override
    public String getNamespaceUri()
    {
    	return super.getNamespaceUri();
    }
    
    @Override
    public IXSDComponent getSchemaObject()
    {
    	return super.getSchemaObject();
    }
    
    @Override
    public boolean isAttributeNode()
    {
    	return false;
    }
    
    @Override
    public boolean isAttributeRequired()
    {
    	return false;
    }
    
	public JavaBeanElementNodePeer(ITypeSystemNode node,
			IXSDElement elementNode) 
	{
		super(node, elementNode);
	}

    @Override
	public boolean isRecursive()
	{
		return false;
	}
	
    private static boolean isPrimitive(String name)
    {
        if (PrimitiveType.toCode(name) != null)
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }

}
