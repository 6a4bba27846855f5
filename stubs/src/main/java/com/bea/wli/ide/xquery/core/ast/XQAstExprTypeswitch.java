/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): typeswitch: operand, case clauses (54), default expression. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprTypeswitch extends XQAstExpression
{
	public int getNodeType()
	{
		return 53;
	}

	public static boolean isOperandExpression(XQAstExpression expr)
	{
		XQAstNode p = expr.getParent();
		return p instanceof XQAstExprTypeswitch && p.getChildCount() > 0 && p.getChild(0) == expr;
	}
}
