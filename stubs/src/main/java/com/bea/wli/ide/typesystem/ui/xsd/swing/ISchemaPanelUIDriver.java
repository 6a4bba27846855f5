/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   makes the peers of the nodes of a SchemaPanel and its first roots. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import com.bea.wli.ide.typesystem.core.xsd.*;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public interface ISchemaPanelUIDriver {

	ITypeSystemNodePeer createSchemaNodePeer(SchemaTreeNode node, IXSDSchema schema);

	ITypeSystemNodePeer createJavaTypeNodePeer(SchemaTreeNode node, IXSDSimpleType type);

	ITypeSystemNodePeer createElementNodePeer(SchemaTreeNode node, IXSDElement element, IXSDElementContainer container);

	ITypeSystemNodePeer createAttributeNodePeer(SchemaTreeNode node, IXSDAttribute attribute, IXSDAttributeContainer container);

	ITypeSystemNodePeer createWildcardAttributeNodePeer(SchemaTreeNode node, IXSDAttributeContainer container);

	ITypeSystemNodePeer createComplexTypeNodePeer(SchemaTreeNode node, IXSDComplexType type, IXSDSchema schema);

	ITypeSystemNodePeer createSimpleTypeNodePeer(SchemaTreeNode node, IXSDSimpleType type, IXSDSchema schema);

	ITypeSystemNodePeer createParticleNodePeer(SchemaTreeNode node, IXSDParticle particle, IXSDParticleContainer container);

	ITypeSystemNodePeer createAttributeGroupNodePeer(SchemaTreeNode node, IXSDAttributeGroup group, IXSDSchema schema);

	ITypeSystemNodePeer createModelGroupNodePeer(SchemaTreeNode node, IXSDModelGroup group, IXSDSchema schema);

	ITypeSystemNodePeer createTypeChoiceNodePeer(SchemaTreeNode node, IXSDComplexType type);

	ITypeSystemNodePeer createSubstitutionChoiceNodePeer(SchemaTreeNode node, IXSDElementContainer container, IXSDElement element);

	void initRoots(SchemaTreeModel model);
}
