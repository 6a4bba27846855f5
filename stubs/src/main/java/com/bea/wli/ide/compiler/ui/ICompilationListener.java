/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.ui), which can't be had. */
package com.bea.wli.ide.compiler.ui;

public interface ICompilationListener {
	void compilationStateChange(ICompilationEvent event);
}
