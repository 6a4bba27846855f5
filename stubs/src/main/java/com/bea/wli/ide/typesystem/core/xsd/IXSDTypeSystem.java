/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   the schema components of a project, of one flavor ("xsd" or "mfl"). */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;

import com.bea.wli.ide.typesystem.core.ITypeSystemListener;

public interface IXSDTypeSystem {

	String getFlavor();

	/** file, if not null, picks the defining file where a name is defined twice. */
	IXSDElement findGlobalElement(QName name, IFile file);

	IXSDType findGlobalType(QName name, IFile file);

	/** path: a global element, then local element names. */
	IXSDElement findLocalElement(IQNamePath path, IFile file);

	/** path: a global complex type, then local element names. */
	IXSDElement findComplexTypeLocalElement(IQNamePath path, IFile file);

	IXSDType getBuiltinType(QName name);

	/** null when nowhere defined. */
	Collection<IFile> findLocationsOfGlobalElement(QName name);

	Collection<IFile> findLocationsOfGlobalType(QName name);

	Collection<IFile> findLocationsOfLocalElement(IQNamePath path);

	Collection<IFile> findLocationsOfComplexTypeElement(IQNamePath path);

	/** True when a global name is defined in more than one file. */
	boolean needsLocationInfo();

	Collection<IXSDSchema> getSchemas();

	void addListener(ITypeSystemListener listener);

	void removeListener(ITypeSystemListener listener);
}
