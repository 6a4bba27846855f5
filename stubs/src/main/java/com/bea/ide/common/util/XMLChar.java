/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.util), which can't be had:
   XML name checks, handed to XMLBeans' copy of Xerces' XMLChar. */
package com.bea.ide.common.util;

public final class XMLChar {

	private XMLChar() {
	}

	public static boolean isValidNCName(String name) {
		return org.apache.xmlbeans.impl.common.XMLChar.isValidNCName(name);
	}
}
