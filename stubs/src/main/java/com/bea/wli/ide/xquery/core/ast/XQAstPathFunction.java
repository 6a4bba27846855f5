/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): function call; children are the arguments. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstPathFunction extends XQAstExpression
{
	private String name;

	public int getNodeType()
	{
		return 31;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
