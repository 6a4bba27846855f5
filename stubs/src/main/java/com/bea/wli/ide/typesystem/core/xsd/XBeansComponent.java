/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   what the wrappers of XMLBeans components share; an array twin stands for a repeated value. */
package com.bea.wli.ide.typesystem.core.xsd;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

abstract class XBeansComponent implements IXSDComponent {
	final XBeansTypeSystem ts;
	boolean array;
	private XBeansComponent arrayTwin;

	XBeansComponent(XBeansTypeSystem ts) {
		this.ts = ts;
	}

	/** A copy of this wrapper, to become the array twin. */
	abstract XBeansComponent copy();

	/** The wrapped XMLBeans object. */
	abstract Object key();

	abstract String javaName(boolean fullyQualified);

	synchronized XBeansComponent asArray() {
		if (array)
			return this;
		if (arrayTwin == null) {
			arrayTwin = copy();
			arrayTwin.array = true;
		}
		return arrayTwin;
	}

	public IXSDTypeSystem getTypeSystem() {
		return ts;
	}

	public boolean isSame(IXSDObject other) {
		return other == this || other instanceof XBeansComponent && key() != null && key() == ((XBeansComponent) other).key()
				&& array == ((XBeansComponent) other).array;
	}

	public String getName() {
		QName q = getQName();
		return q == null ? null : q.getLocalPart();
	}

	public String getNamespace() {
		QName q = getQName();
		return q == null ? null : q.getNamespaceURI();
	}

	public String getJavaTypeName(boolean fullyQualified) {
		String name = javaName(fullyQualified);
		return name == null || !array ? name : name + "[]";
	}

	public boolean isMFLType() {
		return false;
	}

	public boolean isPlainJavaType() {
		return false;
	}

	static String javaName(SchemaType t, boolean fullyQualified) {
		String name = t == null ? null : fullyQualified ? t.getFullJavaName() : t.getShortJavaName();
		return name == null ? null : name.replace('$', '.');
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + getQName() + (array ? "[]" : "") + "]";
	}
}
