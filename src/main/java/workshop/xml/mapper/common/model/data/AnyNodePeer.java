/*
 * Mapper tree peer for a wildcard particle. Its occurrence bounds come from the IXSDParticle,
 * while its type is a private IXSDComplexType built around the XMLBeans built-in type fetched by
 * the handle "_BI_anyType". The constructor hands that type to MapperNodePeer, and the namespace
 * and Java-name getters read the inherited schemaComponent field. The local name is fixed to
 * "any", and the node never counts as an attribute.
 */
package workshop.xml.mapper.common.model.data;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDFacetInfo;
import com.bea.wli.ide.typesystem.core.xsd.IXSDObject;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.eclipse.core.resources.IFile;

public class AnyNodePeer extends MapperNodePeer
{
    /**
     * Wildcard particle, kept only for the occurrence bounds; the type shown for the node comes
     * from AnySchemaType instead.
     */
    IXSDParticle anyParticle;

    public AnyNodePeer(ITypeSystemNode node, IXSDParticle anyParticle)
    {
        // The type is built on the particle's own type system, so its getTypeSystem answers the
        // same as the rest of the schema.
        super(node, new AnySchemaType(anyParticle.getTypeSystem()));

        this.anyParticle = anyParticle;
    }

    public IXSDComponent getSchemaObject()
    {
        return schemaComponent;
    }

    public String getLocalName()
    {
        return "any";
    }

    public String getNamespaceUri()
    {
        return schemaComponent.getNamespace();
    }

    /**
     * Uses the short Java name (false), unlike the element and attribute peers, which ask for the
     * full one.
     */
    public String getJavaQualifiedName()
    {
        return schemaComponent.getJavaTypeName(false);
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
        return anyParticle.getMinOccurs().intValue();
    }

    /**
     * A particle maxOccurs of -1 becomes Integer.MAX_VALUE; any other value, such as 5, is
     * returned as is.
     */
    protected int computeMaxOccurs()
    {
        if (anyParticle.getMaxOccurs().intValue() == -1)
            return Integer.MAX_VALUE;
        else
            return (anyParticle.getMaxOccurs().intValue());
    }

    public void decorate(ITypeSystemNodePeer.IDecorator decorator)
    {
        getNodeIcon(decorator, "JavaXmlObjectIcon", false, true);
    }

    /**
     * Complex type that answers naming, content and derivation queries from the XMLBeans built-in
     * type. Everything else gets a fixed answer: no base type, derived types, attributes, content
     * model or facets, not global, and always built in.
     */
    private static class AnySchemaType implements IXSDComplexType
    {
        /**
         * Looked up once per instance from the XMLBeans built-in type system by handle; the
         * content-type, abstract, extension, name and Java-name methods below all read it.
         */
        private SchemaType schemaType =
                XmlBeans.getBuiltinTypeSystem().typeForHandle("_BI_anyType");

        IXSDTypeSystem typeSystem;

        public AnySchemaType(IXSDTypeSystem typeSystem)
        {
            this.typeSystem = typeSystem;
        }

        public Collection getDerivedTypes()
        {
            return Collections.EMPTY_LIST;
        }

        public boolean isMutable()
        {
            return false;
        }

        /**
         * True only when the built-in type reports MIXED_CONTENT; isSimpleContent makes the same
         * test for SIMPLE_CONTENT.
         */
        public boolean isMixedContent()
        {
            if (schemaType.getContentType() == SchemaType.MIXED_CONTENT)
                return true;
            else
                return false;
        }

        public boolean isSimpleContent()
        {
            if (schemaType.getContentType() == SchemaType.SIMPLE_CONTENT)
                return true;
            else
                return false;
        }

        public boolean isAbstract()
        {
            return schemaType.isAbstract();
        }

        public boolean isExtension()
        {
            if (schemaType.getDerivationType() == SchemaType.DT_EXTENSION)
                return true;
            else
                return false;
        }

        public int getTypeOrigin()
        {
            return 6;
        }

        public IXSDType getBaseType()
        {
            return null;
        }

        public IXSDFacetInfo getFacetInfo()
        {
            return IXSDFacetInfo.NO_FACET_INFO;
        }

        /**
         * Returns null for an unnamed built-in type instead of calling getLocalPart; getNamespace
         * uses the same guard.
         */
        public String getName()
        {
            if (schemaType.getName() != null)
                return schemaType.getName().getLocalPart();
            else
                return null;
        }

        public QName getQName()
        {
            return schemaType.getName();
        }

        public String getJavaTypeName(boolean fullName)
        {
            if (fullName)
                return schemaType.getFullJavaName();
            else
                return schemaType.getShortJavaName();
        }

        public boolean isGlobal()
        {
            return false;
        }

        public boolean isReference()
        {
            return false;
        }

        public IXSDComponent getReferenced()
        {
            return null;
        }

        public IFile getSourceFile()
        {
            return null;
        }

        public IXSDTypeSystem getTypeSystem()
        {
            return typeSystem;
        }

        public String getNamespace()
        {
            if (schemaType.getName() != null)
                return schemaType.getName().getNamespaceURI();
            else
                return null;
        }

        /**
         * Identity check only, so two AnySchemaType instances made for different particles are
         * never the same object.
         */
        public boolean isSame(IXSDObject object)
        {
            if (object == this)
                return true;
            else
                return false;
        }

        public IXSDParticle getContentModel()
        {
            return null;
        }

        /**
         * Returns a new unmodifiable empty list on each call, so callers cannot add attributes to
         * it.
         */
        public List getAttributes()
        {
            return Collections.unmodifiableList(new ArrayList());
        }

        public boolean containsWildcardAttribute()
        {
            return false;
        }

        public String generateInstance()
        {
            return null;
        }

        public String generateSimpleContent(String string, Random random)
        {
            return null;
        }

        public boolean isPlainJavaType()
        {
            return false;
        }

        public boolean isMFLType()
        {
            return false;
        }

        public boolean isBuiltinType()
        {
            return true;
        }

        /**
         * Has no separate unrestricted form and returns the full Java name from
         * getJavaTypeName(true).
         */
        public String getUnrestrictedJavaTypeName()
        {
            return getJavaTypeName(true);
        }
    }
}
