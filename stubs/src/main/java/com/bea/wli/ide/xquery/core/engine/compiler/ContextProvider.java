/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.engine.compiler): the extra
   static context a compiler is given. */
package com.bea.wli.ide.xquery.core.engine.compiler;

public interface ContextProvider
{
}
