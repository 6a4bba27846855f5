/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.core), which can't be had:
   an extra check run on every compilation once the tree is built. */
package com.bea.wli.ide.compiler.core;

public interface IChecker {
	void check(ICompilerResult result);
}
