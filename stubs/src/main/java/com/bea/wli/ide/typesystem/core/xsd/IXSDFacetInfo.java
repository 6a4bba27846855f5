/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   the facets of a type; ids 1 length … 9 fractionDigits, 10 whiteSpace, 11 pattern, 12 enumeration. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.Collections;
import java.util.List;

public interface IXSDFacetInfo {
	IXSDFacetInfo NO_FACET_INFO = new IXSDFacetInfo() {
		public boolean isFacetDefined(int facetId) {
			return false;
		}

		public String getFacetValue(int facetId) {
			return null;
		}

		public List getPatternFacets() {
			return Collections.EMPTY_LIST;
		}

		public List getEnumerationFacets() {
			return Collections.EMPTY_LIST;
		}
	};

	boolean isFacetDefined(int facetId);

	String getFacetValue(int facetId);

	/** Strings. */
	List getPatternFacets();

	/** Strings. */
	List getEnumerationFacets();
}
