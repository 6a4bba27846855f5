/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   a factory that makes no peers, so that every node gets a plain one. */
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

public class NullNodePeerFactory implements ITypeSystemNodePeerFactory {

	public NullNodePeerFactory() {
	}

	public ITypeSystemNodePeer createSchemaNodePeer(ITypeSystemNode node, IXSDSchema schema) {
		return null;
	}

	public ITypeSystemNodePeer createJavaPrimitiveTypeNodePeer(ITypeSystemNode node, IXSDSimpleType type) {
		return null;
	}

	public ITypeSystemNodePeer createElementNodePeer(ITypeSystemNode node, IXSDElement element, IXSDElementContainer container) {
		return null;
	}

	public ITypeSystemNodePeer createAttributeNodePeer(ITypeSystemNode node, IXSDAttribute attribute, IXSDAttributeContainer container) {
		return null;
	}

	public ITypeSystemNodePeer createWildcardAttributeNodePeer(ITypeSystemNode node, IXSDAttributeContainer container) {
		return null;
	}

	public ITypeSystemNodePeer createComplexTypeNodePeer(ITypeSystemNode node, IXSDComplexType type, IXSDSchema schema) {
		return null;
	}

	public ITypeSystemNodePeer createSimpleTypeNodePeer(ITypeSystemNode node, IXSDSimpleType type, IXSDSchema schema) {
		return null;
	}

	public ITypeSystemNodePeer createParticleNodePeer(ITypeSystemNode node, IXSDParticle particle, IXSDParticleContainer container) {
		return null;
	}

	public ITypeSystemNodePeer createAttributeGroupNodePeer(ITypeSystemNode node, IXSDAttributeGroup group, IXSDSchema schema) {
		return null;
	}

	public ITypeSystemNodePeer createModelGroupNodePeer(ITypeSystemNode node, IXSDModelGroup group, IXSDSchema schema) {
		return null;
	}

	public ITypeSystemNodePeer createTypeChoiceNodePeer(ITypeSystemNode node, IXSDComplexType type) {
		return null;
	}

	public ITypeSystemNodePeer createSubstitutionChoiceNodePeer(ITypeSystemNode node, IXSDElementContainer container, IXSDElement element) {
		return null;
	}
}
