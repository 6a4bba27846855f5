/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.context): the extra static
   context handed to the XQuery compiler; only the external functions (ContextFunction) are kept. */
package com.bea.wli.ide.xquery.core.context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.bea.wli.ide.xquery.core.engine.compiler.ContextProvider;

public class XQueryContextProvider implements ContextProvider
{
	private List userFunctions = Collections.EMPTY_LIST;

	public void setContext(Map nonFunctionDecls, List dataServiceConstraints, List userFunctions)
	{
		this.userFunctions = userFunctions;
	}
}
