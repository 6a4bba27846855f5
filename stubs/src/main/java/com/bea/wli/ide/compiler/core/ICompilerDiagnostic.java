/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.core), which can't be had:
   one diagnostic of a compilation, a map of attributes under the keys below. */
package com.bea.wli.ide.compiler.core;

public interface ICompilerDiagnostic {
	int TYPE = 1, MESSAGE = 2, LINE = 3, COLUMN = 4, OFFSET = 5, LENGTH = 6;
	/** Values of TYPE. */
	int ERROR = 1, WARNING = 2;

	Object getAttribute(int key);

	void setAttribute(int key, Object value);
}
