/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   where a local element sits: the QNames from its global element or complex type down to it. */
package com.bea.wli.ide.typesystem.core.xsd;

public class Path {

	public enum Type {
		element, complexType
	}

	private final IQNamePath qnames;
	private final Type type;

	public Path(IQNamePath qnames, Type type) {
		this.qnames = qnames;
		this.type = type;
	}

	public IQNamePath qnames() {
		return qnames;
	}

	public Type type() {
		return type;
	}
}
