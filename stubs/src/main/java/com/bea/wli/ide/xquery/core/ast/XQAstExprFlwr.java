/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): FLWOR: clauses, then the return expression. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprFlwr extends XQAstExpression
{
	public int getNodeType()
	{
		return 45;
	}
}
