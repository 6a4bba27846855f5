/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   an element over XMLBeans: a global element, or a local one (an element particle of its owner type's
   content model). Without a declaration it is the XmlObjectList pseudo element (any elements, repeated). */
package com.bea.wli.ide.typesystem.core.xsd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaField;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.eclipse.core.resources.IFile;

class XBeansElement extends XBeansComponent implements IXSDElement {
	private static final BigInteger UNBOUNDED = BigInteger.valueOf(-1);
	final SchemaLocalElement decl;
	/** The type whose content model holds this local element; null for a global one. */
	private final SchemaType owner;

	XBeansElement(XBeansTypeSystem ts, SchemaLocalElement decl, SchemaType owner) {
		super(ts);
		this.decl = decl;
		this.owner = owner;
		array = decl == null;
	}

	XBeansComponent copy() {
		return new XBeansElement(ts, decl, owner);
	}

	Object key() {
		return decl;
	}

	SchemaType documentType() {
		return ((SchemaGlobalElement) decl).getTypeSystem().findDocumentType(decl.getName());
	}

	String javaName(boolean fullyQualified) {
		if (decl == null)
			return fullyQualified ? "com.bea.xml.XmlObjectList" : "XmlObjectList";
		return javaName(isGlobal() ? documentType() : decl.getType(), fullyQualified);
	}

	public String getJavaTypeName(boolean fullyQualified) {
		return decl == null ? javaName(fullyQualified) : super.getJavaTypeName(fullyQualified);
	}

	public QName getQName() {
		return decl == null ? new QName("", "XmlObjectList") : decl.getName();
	}

	public IXSDType getType() {
		return ts.type(decl == null ? org.apache.xmlbeans.XmlObject.type : decl.getType());
	}

	public IFile getSourceFile() {
		if (decl == null)
			return null;
		return ts.file(isGlobal() ? ((SchemaGlobalElement) decl).getSourceName() : owner.getSourceName());
	}

	public boolean isGlobal() {
		return owner == null;
	}

	public BigInteger getMinOccurs() {
		return isGlobal() ? BigInteger.ONE : decl.getMinOccurs();
	}

	public BigInteger getMaxOccurs() {
		if (array)
			return UNBOUNDED;
		BigInteger max = isGlobal() ? BigInteger.ONE : decl.getMaxOccurs();
		return max == null ? UNBOUNDED : max;
	}

	public String generateInstance() {
		if (decl == null)
			return null;
		return isGlobal() ? SampleXmlUtil.createSampleForType(documentType()) : SampleXmlUtil.createSampleForType((SchemaField) decl);
	}

	/** From the global element or named complex type that encloses this element, down to it. */
	public Path path() {
		List<QName> steps = new ArrayList<QName>();
		steps.add(getQName());
		Path.Type kind = Path.Type.element;
		for (SchemaType t = owner; t != null; t = t.getOuterType()) {
			SchemaField field = t.getContainerField();
			if (!t.isAnonymousType() || field == null) {
				if (t.getName() != null) {
					steps.add(0, t.getName());
					kind = Path.Type.complexType;
				}
				break;
			}
			steps.add(0, field.getName());
			if (field instanceof SchemaGlobalElement)
				break;
		}
		return new Path(new QNamePath(steps.toArray(new QName[steps.size()])), kind);
	}
}
