/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a simple or complex type. Origins 4, 5 and 6 are reserved for XmlObject, XmlObjectList and wildcards. */
package com.bea.wli.ide.typesystem.core.xsd;

public interface IXSDType extends IXSDComponent {

	int getTypeOrigin();

	IXSDType getBaseType();

	IXSDFacetInfo getFacetInfo();

	boolean isBuiltinType();
}
