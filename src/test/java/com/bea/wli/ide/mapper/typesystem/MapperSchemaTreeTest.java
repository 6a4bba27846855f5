/*
 * Builds the mapper schema tree of the order element from SchemaProject and checks its shape. It
 * checks the child order, the repeating item and its children, a required attribute, and the
 * parent and qualified path of a grandchild.
 */
package com.bea.wli.ide.mapper.typesystem;

import static com.bea.wli.ide.mapper.typesystem.SchemaProject.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.typesystem.core.xsd.QNamePath;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;

import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.data.ElementNodePeer;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.views.MapperNodePeerFactory;

/**
 * The mapper's schema tree of a global element (TypeSystemContentProvider with MapperNodePeerFactory): its
 * attributes, then its elements, with the repeating child item and item's own attribute and elements.
 */
class MapperSchemaTreeTest {

	private static List<String> childNames(MapperNodePeer peer) {
		List<String> names = new ArrayList<String>();
		for (Object child : peer.getChildren())
			names.add((((MapperNodePeer) child).isAttributeNode() ? "@" : "") + ((MapperNodePeer) child).getLocalName());
		return names;
	}

	/**
	 * Finds the first child by local name, attribute or element alike, so child(item, "line")
	 * finds the attribute; a missing name fails the test.
	 */
	private static ITypeSystemNode child(ITypeSystemNode node, String name) {
		for (ITypeSystemNode child : node.getChildren())
			if (name.equals(((MapperNodePeer) child.getNodePeer()).getLocalName()))
				return child;
		throw new AssertionError("no child " + name);
	}

	@Test
	void elementTree() throws Exception {
		IProject project = SchemaProject.create();
		TransformType type = TransformTypeFactory.createTransformType("com.example.ts.order.OrderDocument", project);
		TypeSystemContentProvider provider = new TypeSystemContentProvider(new MapperNodePeerFactory());

		// The provider gets a one-entry list holding the type's schema component, so exactly one
		// root is expected.
		Object[] roots = provider.getElements(List.of(type.component(project)));

		assertEquals(1, roots.length);
		ITypeSystemNode order = (ITypeSystemNode) roots[0];
		assertTrue(order.getNodePeer() instanceof ElementNodePeer);
		// Attributes come before elements, each in schema order: id, date, then customer, item,
		// shipTo.
		assertEquals(List.of("@id", "@date", "customer", "item", "shipTo"), childNames((MapperNodePeer) order.getNodePeer()));
		ITypeSystemNode item = child(order, "item");
		MapperNodePeer itemPeer = (MapperNodePeer) item.getNodePeer();
		assertTrue(itemPeer.isRepeatable());
		// These are the children of order's item; invoice's item would give @ref and amount
		// instead.
		assertEquals(List.of("@line", "sku", "qty"), childNames(itemPeer));
		assertTrue(((MapperNodePeer) child(item, "line").getNodePeer()).isAttributeRequired());
		ITypeSystemNode sku = child(item, "sku");
		assertSame(item, sku.getParent());
		// All three names are in NS, because the schema's elementFormDefault is qualified and
		// local elements share the target namespace.
		assertEquals(new QNamePath(new QName[] { q("order"), q("item"), q("sku") }), sku.getQNamePath());
	}
}
