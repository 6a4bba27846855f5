/*
 * Checks that TransformTypeFactory turns the generated Java type names of a schema into transform
 * types, each carrying its origin, its name or name path and its occurrence, and that each one
 * resolves back to the matching schema component in the project. The project is built once from
 * SchemaProject and shared by both tests. Each resolved component is then inspected through its
 * attribute names, which tells apart elements that share a local name.
 */
package com.bea.wli.ide.mapper.typesystem;

import static com.bea.wli.ide.mapper.typesystem.SchemaProject.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.QNamePath;

import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;

/**
 * TransformTypeFactory turns the Java type names of a project's schema into transform types (global element,
 * local element of an element, local element of a complex type) that resolve to the right components.
 */
class TransformTypeFactoryTest {
	/**
	 * Created once in createProject and only read by the tests, so the two tests see the same
	 * workspace project.
	 */
	private static IProject project;

	@BeforeAll
	static void createProject() throws Exception {
		project = SchemaProject.create();
	}

	/**
	 * Assumes the element's type is a complex type, since the cast would fail on a simple type;
	 * names come back in the order getAttributes returns them.
	 */
	private static List<String> attributeNames(IXSDElement element) {
		List<String> names = new ArrayList<String>();
		for (Object a : ((IXSDComplexType) element.getType()).getAttributes())
			names.add(((IXSDAttribute) a).getName());
		return names;
	}

	@Test
	void globalElement() {
		TransformType type = TransformTypeFactory.createTransformType("com.example.ts.order.OrderDocument", project);

		assertEquals(TransformType.GLOBAL_ELEMENT, type.getTypeOrigin());
		assertEquals(q("order"), type.getQName());
		assertEquals(project.getFile(SchemaProject.FILE), type.getSourceFile());
		// component looks the type up again in the project, so this checks the whole route from
		// the Java name to the schema and back.
		IXSDElement order = (IXSDElement) type.component(project);
		assertTrue(order.isGlobal());
		assertEquals(List.of("id", "date"), attributeNames(order));
	}

	@Test
	void localElementPaths() {
		// The nested Order.Item name gives the name path order/item, and the trailing "[]" becomes
		// occurrence "*".
		TransformType items = TransformTypeFactory.createTransformType("com.example.ts.order.OrderDocument.Order.Item[]", project);

		assertEquals(TransformType.LOCAL_ELEMENT_OF_ELEMENT, items.getTypeOrigin());
		assertEquals(new QNamePath(new QName[] { q("order"), q("item") }), items.getQNamePath());
		assertEquals("*", items.getOccurrence());
		IXSDElement item = (IXSDElement) items.component(project);
		assertEquals(List.of("line"), attributeNames(item)); // not invoice/item, which has "ref"
		// An unbounded maxOccurs is reported as -1.
		assertEquals(-1, item.getMaxOccurs().intValue());

		// A name under a complex type's class, Address here, resolves to a local element of that
		// type, giving the path Address/geo and not an element path.
		TransformType geo = TransformTypeFactory.createTransformType("com.example.ts.order.Address.Geo", project);

		assertEquals(TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE, geo.getTypeOrigin());
		assertEquals(new QNamePath(new QName[] { q("Address"), q("geo") }), geo.getQNamePath());
		assertEquals(List.of("lat"), attributeNames((IXSDElement) geo.component(project)));
	}
}
