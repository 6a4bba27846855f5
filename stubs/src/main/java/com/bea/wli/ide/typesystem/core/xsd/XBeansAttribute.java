/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   an attribute over XMLBeans' SchemaLocalAttribute (use codes are the same). */
package com.bea.wli.ide.typesystem.core.xsd;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.eclipse.core.resources.IFile;

class XBeansAttribute extends XBeansComponent implements IXSDAttribute {
	private final SchemaLocalAttribute attribute;
	private final SchemaType owner;

	XBeansAttribute(XBeansTypeSystem ts, SchemaLocalAttribute attribute, SchemaType owner) {
		super(ts);
		this.attribute = attribute;
		this.owner = owner;
	}

	XBeansComponent copy() {
		return new XBeansAttribute(ts, attribute, owner);
	}

	Object key() {
		return attribute;
	}

	String javaName(boolean fullyQualified) {
		return javaName(attribute.getType(), fullyQualified);
	}

	public QName getQName() {
		return attribute.getName();
	}

	public IXSDType getType() {
		return ts.type(attribute.getType());
	}

	public int getUse() {
		return attribute.getUse();
	}

	public IFile getSourceFile() {
		return ts.file(owner.getSourceName());
	}

	public boolean isGlobal() {
		return false;
	}

	public String generateInstance() {
		return SampleXmlUtil.createSampleForType(attribute.getType());
	}
}
