/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   anything of a schema type system. */
package com.bea.wli.ide.typesystem.core.xsd;

public interface IXSDObject {

	IXSDTypeSystem getTypeSystem();

	boolean isSame(IXSDObject other);
}
