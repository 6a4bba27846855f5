/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.ui), which can't be had:
   the compiler of one document, recompiling it as it changes. */
package com.bea.wli.ide.compiler.ui;

import com.bea.wli.ide.compiler.core.IChecker;
import com.bea.wli.ide.compiler.core.ICompilerResult;

public interface ICompiler {
	void addCompilationListener(ICompilationListener listener);

	void removeCompilationListener(ICompilationListener listener);

	void registerChecker(IChecker checker);

	void compile();

	/** Last result, null before the first compilation. */
	ICompilerResult getCompilerResult();

	/** Stops following the document and releases it. */
	void cleanup();
}
