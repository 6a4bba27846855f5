/*
 * Chooses which mapper peer class wraps each type-system tree node, based on the schema object the
 * node holds. Elements and attributes from an "mfl"-flavored type system get the Mfl peer
 * variants. XML object lists and anyType elements get peers built on the global anyType. Plain
 * Java types get the JavaBean peer, and everything else gets the generic element peer. Particles,
 * schemas, wildcard attributes, attribute groups, type choices and substitution choices may get
 * null instead of a peer, and for particles this depends on the node's siblings in the tree.
 */
package workshop.xml.mapper.common.views;

import com.bea.ide.common.ui.INode;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttributeContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttributeGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElementContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDModelGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticleContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSchema;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeerFactory;

import java.util.Iterator;
import java.util.List;

import workshop.xml.mapper.common.model.data.AnyNodePeer;
import workshop.xml.mapper.common.model.data.AttributeNodePeer;
import workshop.xml.mapper.common.model.data.ElementNodePeer;
import workshop.xml.mapper.common.model.data.GlobalTypeNodePeer;
import workshop.xml.mapper.common.model.data.JavaBeanElementNodePeer;
import workshop.xml.mapper.common.model.data.JavaPrimitiveTypeNodePeer;
import workshop.xml.mapper.common.model.data.MflAttributeNodePeer;
import workshop.xml.mapper.common.model.data.MflElementNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.data.XmlObjectListNodePeer;
import workshop.xml.mapper.common.model.data.XmlObjectNodePeer;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.prolog.XQueryConstants;

/**
 * Create NodePeers for TreeNodes using the MapperNodePeerFactory.
 */
public class MapperNodePeerFactory implements ITypeSystemNodePeerFactory
{
  private XqDataModel model;

  public MapperNodePeerFactory(XqDataModel model) {
    super();
    this.model = model;
  }

  public MapperNodePeerFactory() {
    super();
  }

  public ITypeSystemNodePeer createSchemaNodePeer(ITypeSystemNode node, IXSDSchema schema)
  {
    return null;
  }

  public ITypeSystemNodePeer createJavaPrimitiveTypeNodePeer(ITypeSystemNode node, IXSDSimpleType simpleType)
  {
    return new JavaPrimitiveTypeNodePeer(node, simpleType);
  }

  public ITypeSystemNodePeer createElementNodePeer(ITypeSystemNode node, IXSDElement element, IXSDElementContainer elementContainer)
  {
    // The flavor test runs first, so an mfl element always gets an Mfl peer, even when its Java
    // type name would match one of the checks below.
    if (element.getTypeSystem().getFlavor().equals("mfl"))
      return new MflElementNodePeer(node, element);

    // The peer does not wrap the element itself. It wraps the global anyType, looked up in the
    // element's own source file.
    if ("com.bea.xml.XmlObjectList".equals(element.getJavaTypeName(true)))
      return new XmlObjectListNodePeer(node, element.getTypeSystem().findGlobalType(XQueryConstants.ANY_TYPE_QNAME, element.getSourceFile()));

    // Both conditions must hold. An anyType element whose Java type is something else falls
    // through to the plain-Java or generic cases.
    if (XQueryConstants.ANY_TYPE_QNAME.equals(element.getQName()) && "org.apache.xmlbeans.XmlObject".equals(element.getJavaTypeName(true)))
      return new XmlObjectNodePeer(node, element.getTypeSystem().findGlobalType(XQueryConstants.ANY_TYPE_QNAME, element.getSourceFile()));

    // Reached only by non-mfl elements that are neither XmlObjectList nor anyType-backed
    // XmlObject.
    if (element.isPlainJavaType())
      return new JavaBeanElementNodePeer(node, element);

    return new ElementNodePeer(node, element);
  }

  public ITypeSystemNodePeer createAttributeNodePeer(ITypeSystemNode node, IXSDAttribute attribute, IXSDAttributeContainer attributeContainer)
  {
    if (attribute.getTypeSystem().getFlavor().equals("mfl"))
      return new MflAttributeNodePeer(node, attribute);

    return new AttributeNodePeer(node, attribute);
  }

  public ITypeSystemNodePeer createWildcardAttributeNodePeer(ITypeSystemNode node, IXSDAttributeContainer attributeContainer)
  {
    return null;
  }

  public ITypeSystemNodePeer createComplexTypeNodePeer(ITypeSystemNode node, IXSDComplexType type, IXSDSchema schema)
  {
    // Only the global anyType gets the XmlObject peer. Every other named complex type, like every
    // simple type below, gets a GlobalTypeNodePeer.
    if (type.getQName().equals(XQueryConstants.ANY_TYPE_QNAME))
      return new XmlObjectNodePeer(node, type);

    return new GlobalTypeNodePeer(node, type);
  }

  public ITypeSystemNodePeer createSimpleTypeNodePeer(ITypeSystemNode node, IXSDSimpleType simpleType, IXSDSchema schema)
  {
    return new GlobalTypeNodePeer(node, simpleType);
  }

  public ITypeSystemNodePeer createParticleNodePeer(ITypeSystemNode node, IXSDParticle particle, IXSDParticleContainer particleContainer)
  {
    // A wildcard gets a peer only if it has a parent and no sibling is a non-redefined element.
    // For example, parent children [element a, any] give null for the "any", while [any] alone
    // gives an AnyNodePeer. A root wildcard with no parent gets null.
    if (particle.getType() == IXSDParticle.WILDCARD)
    {
      INode parent = node.getParent();
      if (parent != null)
      {
        // only gets an "any" peer when no element node sits beside it
        if (!hasElements(parent.getChildren()))
          return new AnyNodePeer(node, particle);
      }
    }
    else if (particle.getType() == IXSDParticle.CHOICE || particle.getType() == IXSDParticle.ALL)
    {
      // Choice and all groups get a peer only below a parent. A root group, and any particle type
      // not tested here, reaches the final null.
      if (node.getParent() != null)
        return new ModelGroupNodePeer(node, particle);
    }

    // Shared exit for every particle case that did not return a peer above.
    return null;
  }

  public ITypeSystemNodePeer createAttributeGroupNodePeer(ITypeSystemNode node, IXSDAttributeGroup attributeGroup, IXSDSchema schema)
  {
    return null;
  }

  public ITypeSystemNodePeer createModelGroupNodePeer(ITypeSystemNode node, IXSDModelGroup modelGroup, IXSDSchema schema)
  {
    return new ModelGroupNodePeer(node, modelGroup);
  }

  public ITypeSystemNodePeer createTypeChoiceNodePeer(ITypeSystemNode node, IXSDComplexType complexType)
  {
    return null;
  }

  public ITypeSystemNodePeer createSubstitutionChoiceNodePeer(ITypeSystemNode node, IXSDElementContainer elementContainer, IXSDElement element)
  {
    return null;
  }

  /**
   * Returns true if there is at least one element node among the
   * children that is not redefined
   */
  private boolean hasElements(List<? extends INode> children)
  {
    // An empty list returns false. Children that are not type-system nodes are skipped. The
    // wildcard node itself never counts, because its object is a particle, not an element.
    for (INode child : children) {
      if (child instanceof ITypeSystemNode) {
	ITypeSystemNode tsChild = (ITypeSystemNode) child;
	Object tsObject = tsChild.getObject();
	if (tsObject instanceof IXSDElement) {
	  // Redefined elements are ignored, so a parent whose only elements are redefined still lets
	  // its wildcard get an AnyNodePeer.
	  if (!tsChild.isRedefined())
	    return true;
	}
      }
    }
    return false;
  }
}
