/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   an attribute declaration; use 1 prohibited, 2 optional, 3 required. */
package com.bea.wli.ide.typesystem.core.xsd;

public interface IXSDAttribute extends IXSDComponent {

	IXSDType getType();

	int getUse();
}
