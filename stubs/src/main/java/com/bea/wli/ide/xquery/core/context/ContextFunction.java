/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.context): signature of an
   externally supplied function (kept only: the stand-in parser does not check function names). */
package com.bea.wli.ide.xquery.core.context;

import java.util.List;

import javax.xml.namespace.QName;

public class ContextFunction
{
	private final QName name;
	private final List<String> parameterTypes;
	private final String returnType;

	public ContextFunction(QName name, List<String> parameterTypes, String returnType)
	{
		this.name = name;
		this.parameterTypes = parameterTypes;
		this.returnType = returnType;
	}
}
