/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   an immutable path of QNames, compared by value (QName.equals ignores prefixes). */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.Arrays;

import javax.xml.namespace.QName;

public class QNamePath implements IQNamePath {
	private final QName[] components;

	/** components may be null: an empty path. */
	public QNamePath(QName[] components) {
		this.components = components == null ? new QName[0] : components.clone();
	}

	public int componentCount() {
		return components.length;
	}

	public QName componentAt(int index) {
		return components[index];
	}

	public QName[] components() {
		return components.clone();
	}

	public QName firstComponent() {
		return components.length == 0 ? null : components[0];
	}

	public QName lastComponent() {
		return components.length == 0 ? null : components[components.length - 1];
	}

	public IQNamePath subPath(int begin) {
		return begin >= components.length ? null : new QNamePath(Arrays.copyOfRange(components, begin, components.length));
	}

	public boolean equals(Object o) {
		return o instanceof QNamePath && Arrays.equals(components, ((QNamePath) o).components);
	}

	public int hashCode() {
		return Arrays.hashCode(components);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (QName q : components)
			sb.append(sb.length() == 0 ? "" : "/").append(q);
		return sb.toString();
	}
}
