/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.core), which can't be had. */
package com.bea.wli.ide.compiler.core;

import java.util.List;

public interface ICompilerResult {
	/** The root of the compiled tree, null when the text could not be parsed. */
	Object getDOM();

	boolean hasErrors();

	void addDiagnostic(ICompilerDiagnostic diagnostic);

	List<ICompilerDiagnostic> getDiagnostics();
}
