/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core), which can't be had:
   told when the schema files of a type system change. */
package com.bea.wli.ide.typesystem.core;

import java.util.EventListener;

public interface ITypeSystemListener extends EventListener {

	void fileAdded(ITypeSystemEvent event);

	void fileRemoved(ITypeSystemEvent event);

	void fileChanged(ITypeSystemEvent event);

	void typeSystemChanged(ITypeSystemEvent event);
}
