/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   makes the peers of nodes; null means a plain peer. */
package com.bea.wli.ide.typesystem.ui;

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

public interface ITypeSystemNodePeerFactory {

	ITypeSystemNodePeer createSchemaNodePeer(ITypeSystemNode node, IXSDSchema schema);

	ITypeSystemNodePeer createJavaPrimitiveTypeNodePeer(ITypeSystemNode node, IXSDSimpleType type);

	ITypeSystemNodePeer createElementNodePeer(ITypeSystemNode node, IXSDElement element, IXSDElementContainer container);

	ITypeSystemNodePeer createAttributeNodePeer(ITypeSystemNode node, IXSDAttribute attribute, IXSDAttributeContainer container);

	ITypeSystemNodePeer createWildcardAttributeNodePeer(ITypeSystemNode node, IXSDAttributeContainer container);

	ITypeSystemNodePeer createComplexTypeNodePeer(ITypeSystemNode node, IXSDComplexType type, IXSDSchema schema);

	ITypeSystemNodePeer createSimpleTypeNodePeer(ITypeSystemNode node, IXSDSimpleType type, IXSDSchema schema);

	ITypeSystemNodePeer createParticleNodePeer(ITypeSystemNode node, IXSDParticle particle, IXSDParticleContainer container);

	ITypeSystemNodePeer createAttributeGroupNodePeer(ITypeSystemNode node, IXSDAttributeGroup group, IXSDSchema schema);

	ITypeSystemNodePeer createModelGroupNodePeer(ITypeSystemNode node, IXSDModelGroup group, IXSDSchema schema);

	ITypeSystemNodePeer createTypeChoiceNodePeer(ITypeSystemNode node, IXSDComplexType type);

	ITypeSystemNodePeer createSubstitutionChoiceNodePeer(ITypeSystemNode node, IXSDElementContainer container, IXSDElement element);
}
