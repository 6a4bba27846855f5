/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): for (0), let (1) or typeswitch case (54) clause; children are XQAstFLCVar. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstFLCClause extends XQAstNode
{
	private final int flcType;

	public XQAstFLCClause(int flcType)
	{
		this.flcType = flcType;
	}

	public int getNodeType()
	{
		return 46;
	}

	public int getFLCType()
	{
		return flcType;
	}
}
