/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): if: condition, then, else. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprIf extends XQAstExpression
{
	public int getNodeType()
	{
		return 51;
	}
}
