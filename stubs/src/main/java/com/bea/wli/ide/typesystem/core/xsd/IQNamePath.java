/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   an immutable path of QNames, compared by value. */
package com.bea.wli.ide.typesystem.core.xsd;

import javax.xml.namespace.QName;

public interface IQNamePath {

	int componentCount();

	QName componentAt(int index);

	QName[] components();

	QName firstComponent();

	QName lastComponent();

	/** The path from begin on, or null if nothing is left. */
	IQNamePath subPath(int begin);
}
