/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   one schema document. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.List;

import org.eclipse.core.resources.IFile;

public interface IXSDSchema {

	IFile getFile();

	/** The global elements, then the global types, the document defines. */
	List<IXSDComponent> getGlobalComponents();
}
