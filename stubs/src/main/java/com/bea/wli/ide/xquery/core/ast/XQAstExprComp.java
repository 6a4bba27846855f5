/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): comparison [lhs, rhs]; operators 0-5 value (eq ne lt le gt ge), 6-11 general (= != < <= > >=), 12-14 is << >>. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprComp extends XQAstExpression
{
	private int operator;

	public int getNodeType()
	{
		return 43;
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
