/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): (a, b): the items; () has none. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprParenthesis extends XQAstExpression
{
	public int getNodeType()
	{
		return 50;
	}
}
