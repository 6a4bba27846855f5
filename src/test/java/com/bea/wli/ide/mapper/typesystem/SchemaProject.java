/*
 * Test fixture that writes a fixed XML schema into a workspace project and returns the project,
 * plus a helper that builds qualified names in the schema's target namespace. The schema's invoice
 * element also holds a local item, so tests can tell it apart from order's item.
 */
package com.bea.wli.ide.mapper.typesystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The workspace project "ts-test" with one schema, order.xsd: a global element order (attributes, a repeating
 * local element item), a decoy global element invoice with another local item, and a complex type Address.
 */
public final class SchemaProject {
	/**
	 * Must equal the targetNamespace in XSD; q() and the paths the tests expect depend on it.
	 */
	static final String NS = "http://ts.example.com/order";
	/**
	 * Relative to the project; create makes the schemas folder first.
	 */
	static final String FILE = "schemas/order.xsd";
	private static final String XSD = """
		<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:o="http://ts.example.com/order"
		    targetNamespace="http://ts.example.com/order" elementFormDefault="qualified">
		  <xs:element name="order">
		    <xs:complexType>
		      <xs:sequence>
		        <xs:element name="customer" type="xs:string"/>
		        <xs:element name="item" maxOccurs="unbounded">
		          <xs:complexType>
		            <xs:sequence>
		              <xs:element name="sku" type="xs:string"/>
		              <xs:element name="qty" type="xs:int"/>
		            </xs:sequence>
		            <xs:attribute name="line" type="xs:int" use="required"/>
		          </xs:complexType>
		        </xs:element>
		        <xs:element name="shipTo" type="o:Address"/>
		      </xs:sequence>
		      <xs:attribute name="id" type="xs:string" use="required"/>
		      <xs:attribute name="date" type="xs:date"/>
		    </xs:complexType>
		  </xs:element>
		  <xs:element name="invoice">
		    <xs:complexType>
		      <xs:sequence>
		        <xs:element name="item" minOccurs="0">
		          <xs:complexType>
		            <xs:sequence><xs:element name="amount" type="xs:decimal"/></xs:sequence>
		            <xs:attribute name="ref" type="xs:string"/>
		          </xs:complexType>
		        </xs:element>
		      </xs:sequence>
		    </xs:complexType>
		  </xs:element>
		  <xs:complexType name="Address">
		    <xs:sequence>
		      <xs:element name="street" type="xs:string"/>
		      <xs:element name="geo">
		        <xs:complexType><xs:attribute name="lat" type="xs:double"/></xs:complexType>
		      </xs:element>
		    </xs:sequence>
		  </xs:complexType>
		</xs:schema>
		""";

	private SchemaProject() {
	}

	/**
	 * The schema qualifies local elements, so every element name in it, global or local, is NS
	 * plus the local name.
	 */
	static QName q(String localName) {
		return new QName(NS, localName);
	}

	/** The open project, with order.xsd written. */
	public static IProject create() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ts-test");
		// Each step creates only what is missing, so several tests may call create in one
		// workspace.
		if (!project.exists())
			project.create(null);
		project.open(null);
		if (!project.getFolder("schemas").exists())
			project.getFolder("schemas").create(true, true, null);
		IFile file = project.getFile(FILE);
		InputStream in = new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten (force true, no local history), so each call resets the
		// schema to this text.
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return project;
	}
}
