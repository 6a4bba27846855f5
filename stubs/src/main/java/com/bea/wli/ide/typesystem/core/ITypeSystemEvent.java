/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core), which can't be had:
   a change of a type system; no file means "everything may have changed". */
package com.bea.wli.ide.typesystem.core;

import java.util.Collection;

import org.eclipse.core.resources.IFile;

public interface ITypeSystemEvent {

	IFile getFile();

	Collection<String> getChangedNamespaces();

	Collection<String> getRemovedNamespaces();
}
