/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a schema type over XMLBeans' SchemaType. */
package com.bea.wli.ide.typesystem.core.xsd;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.eclipse.core.resources.IFile;

abstract class XBeansType extends XBeansComponent implements IXSDType {
	/** The origin of XSD types: a type found under a local element path. */
	static final int XSD_ORIGIN = 3;
	final SchemaType type;
	private IXSDFacetInfo facets;

	XBeansType(XBeansTypeSystem ts, SchemaType type) {
		super(ts);
		this.type = type;
	}

	Object key() {
		return type;
	}

	String javaName(boolean fullyQualified) {
		return javaName(type, fullyQualified);
	}

	public QName getQName() {
		return type.getName();
	}

	public IFile getSourceFile() {
		return ts.file(type.getSourceName());
	}

	public boolean isGlobal() {
		return !type.isAnonymousType() && !type.isDocumentType();
	}

	public String generateInstance() {
		return SampleXmlUtil.createSampleForType(type);
	}

	public int getTypeOrigin() {
		return XSD_ORIGIN;
	}

	public IXSDType getBaseType() {
		return ts.type(type.getBaseType());
	}

	public synchronized IXSDFacetInfo getFacetInfo() {
		if (facets == null)
			facets = new XBeansFacetInfo(type);
		return facets;
	}

	public boolean isBuiltinType() {
		return type.isBuiltinType();
	}
}
