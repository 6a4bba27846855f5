/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.ui), which can't be had. */
package com.bea.wli.ide.compiler.ui;

public interface ICompilationEvent {
	/** Type of the event sent when a compilation has finished and its result is available. */
	int COMPILED = 2;

	int getType();
}
