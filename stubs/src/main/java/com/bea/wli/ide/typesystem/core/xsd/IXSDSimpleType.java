/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a simple type. */
package com.bea.wli.ide.typesystem.core.xsd;

public interface IXSDSimpleType extends IXSDType {
}
