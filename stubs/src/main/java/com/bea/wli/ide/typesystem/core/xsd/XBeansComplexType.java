/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a complex type over XMLBeans' SchemaType (named groups arrive inlined, as XMLBeans compiles them). */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaType;

class XBeansComplexType extends XBeansType implements IXSDComplexType {
	private List<IXSDAttribute> attributes;

	XBeansComplexType(XBeansTypeSystem ts, SchemaType type) {
		super(ts, type);
	}

	XBeansComponent copy() {
		return new XBeansComplexType(ts, type);
	}

	public boolean isSimpleContent() {
		return type.getContentType() == SchemaType.SIMPLE_CONTENT;
	}

	public IXSDParticle getContentModel() {
		return ts.particle(type.getContentModel(), type);
	}

	public synchronized List getAttributes() {
		if (attributes == null) {
			List<IXSDAttribute> list = new ArrayList<IXSDAttribute>();
			if (type.getAttributeModel() != null)
				for (SchemaLocalAttribute a : type.getAttributeModel().getAttributes())
					list.add(ts.attribute(a, type));
			attributes = Collections.unmodifiableList(list);
		}
		return attributes;
	}
}
