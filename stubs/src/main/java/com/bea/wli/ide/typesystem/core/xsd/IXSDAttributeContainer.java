/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   what holds attributes. */
package com.bea.wli.ide.typesystem.core.xsd;

public interface IXSDAttributeContainer {
}
