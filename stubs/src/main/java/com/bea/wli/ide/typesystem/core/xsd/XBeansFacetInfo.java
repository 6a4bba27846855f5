/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   the facets a type declares itself (those it differs from its base type in), over XMLBeans. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlAnySimpleType;

class XBeansFacetInfo implements IXSDFacetInfo {
	private final SchemaType type;

	XBeansFacetInfo(SchemaType type) {
		this.type = type;
	}

	/** XMLBeans' facet code for the maker's facet id 1-10 (length ... whiteSpace). */
	private static int code(int facetId) {
		switch (facetId) {
		case 1: return SchemaType.FACET_LENGTH;
		case 2: return SchemaType.FACET_MIN_LENGTH;
		case 3: return SchemaType.FACET_MAX_LENGTH;
		case 4: return SchemaType.FACET_MIN_EXCLUSIVE;
		case 5: return SchemaType.FACET_MAX_EXCLUSIVE;
		case 6: return SchemaType.FACET_MIN_INCLUSIVE;
		case 7: return SchemaType.FACET_MAX_INCLUSIVE;
		case 8: return SchemaType.FACET_TOTAL_DIGITS;
		case 9: return SchemaType.FACET_FRACTION_DIGITS;
		case 10: return SchemaType.FACET_WHITE_SPACE;
		default: return -1;
		}
	}

	private static String value(SchemaType t, int code) {
		XmlAnySimpleType facet = t == null ? null : t.getFacet(code);
		return facet == null ? null : facet.getStringValue();
	}

	public boolean isFacetDefined(int facetId) {
		if (facetId == 11)
			return !getPatternFacets().isEmpty();
		if (facetId == 12)
			return !getEnumerationFacets().isEmpty();
		int code = code(facetId);
		String value = code < 0 ? null : value(type, code);
		return value != null && !value.equals(value(type.getBaseType(), code));
	}

	public String getFacetValue(int facetId) {
		if (facetId == 11 || facetId == 12) {
			List values = facetId == 11 ? getPatternFacets() : getEnumerationFacets();
			return values.isEmpty() ? null : (String) values.get(0);
		}
		int code = code(facetId);
		return code < 0 ? null : value(type, code);
	}

	public List getPatternFacets() {
		String[] patterns = type.getPatterns();
		SchemaType base = type.getBaseType();
		if (patterns == null || base != null && Arrays.equals(patterns, base.getPatterns()))
			return Collections.EMPTY_LIST;
		return Arrays.asList(patterns);
	}

	public List getEnumerationFacets() {
		XmlAnySimpleType[] values = type.getEnumerationValues();
		SchemaType base = type.getBaseType();
		if (values == null || base != null && base.getEnumerationValues() != null
				&& base.getEnumerationValues().length == values.length)
			return Collections.EMPTY_LIST;
		List<String> result = new ArrayList<String>();
		for (XmlAnySimpleType v : values)
			result.add(v.getStringValue());
		return result;
	}
}
