/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): { a, b }: the items. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprEnclosed extends XQAstExpression
{
	public int getNodeType()
	{
		return 41;
	}
}
