/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   an element declaration; max occurs -1 means unbounded. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.math.BigInteger;

public interface IXSDElement extends IXSDComponent {

	IXSDType getType();

	BigInteger getMinOccurs();

	BigInteger getMaxOccurs();

	Path path();
}
