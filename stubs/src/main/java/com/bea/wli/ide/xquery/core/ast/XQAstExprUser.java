/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): an expression kind without its own class (40), also union (44) and CDATA (20); children are its operands. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstExprUser extends XQAstExpression
{
	private final int type;

	public XQAstExprUser(int type)
	{
		this.type = type;
	}

	public int getNodeType()
	{
		return type;
	}

	public String getValue()
	{
		return getText();
	}
}
