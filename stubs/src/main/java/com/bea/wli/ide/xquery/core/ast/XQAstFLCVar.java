/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): one binding: the bound expression, then an optional positional variable. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstFLCVar extends XQAstNode
{
	private final String name, testKind;

	public XQAstFLCVar(String name, String testKind)
	{
		this.name = name;
		this.testKind = testKind;
	}

	public int getNodeType()
	{
		return 47;
	}

	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return name;
	}

	public String getTestKind()
	{
		return testKind;
	}
}
