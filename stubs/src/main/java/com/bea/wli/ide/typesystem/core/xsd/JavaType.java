/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a plain Java type (int, String ...), shown as the XSD built-in simple type it maps to. */
package com.bea.wli.ide.typesystem.core.xsd;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

class JavaType extends XBeansComponent implements IXSDSimpleType {
	static final int JAVA_ORIGIN = 7;
	private final String javaName;
	private final XBeansType xsdType;

	JavaType(String javaName, XBeansType xsdType) {
		super(XBeansTypeSystem.builtin());
		this.javaName = javaName;
		this.xsdType = xsdType;
	}

	XBeansComponent copy() {
		return new JavaType(javaName, xsdType);
	}

	Object key() {
		return javaName;
	}

	String javaName(boolean fullyQualified) {
		return fullyQualified ? javaName : javaName.substring(javaName.lastIndexOf('.') + 1);
	}

	public QName getQName() {
		return xsdType.getQName();
	}

	public IFile getSourceFile() {
		return null;
	}

	public boolean isGlobal() {
		return true;
	}

	public boolean isPlainJavaType() {
		return true;
	}

	public String generateInstance() {
		return xsdType.generateInstance();
	}

	public int getTypeOrigin() {
		return JAVA_ORIGIN;
	}

	public IXSDType getBaseType() {
		return xsdType.getBaseType();
	}

	public IXSDFacetInfo getFacetInfo() {
		return IXSDFacetInfo.NO_FACET_INFO;
	}

	public boolean isBuiltinType() {
		return true;
	}
}
