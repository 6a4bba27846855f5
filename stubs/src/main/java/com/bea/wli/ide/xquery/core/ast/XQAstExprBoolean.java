/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): and (1) / or (0) of its operands. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprBoolean extends XQAstExpression
{
	private int operator;

	public int getNodeType()
	{
		return 42;
	}

	public int getOperator()
	{
		return operator;
	}

	public void setOperator(int operator)
	{
		this.operator = operator;
	}
}
