/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a simple type over XMLBeans' SchemaType. */
package com.bea.wli.ide.typesystem.core.xsd;

import org.apache.xmlbeans.SchemaType;

class XBeansSimpleType extends XBeansType implements IXSDSimpleType {

	XBeansSimpleType(XBeansTypeSystem ts, SchemaType type) {
		super(ts, type);
	}

	XBeansComponent copy() {
		return new XBeansSimpleType(ts, type);
	}
}
