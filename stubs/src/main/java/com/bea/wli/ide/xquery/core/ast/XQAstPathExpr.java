/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): path, variable reference or filter expression; the value is its text without blanks. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstPathExpr extends XQAstExpression
{
	private String value;

	public int getNodeType()
	{
		return 30;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getText()
	{
		return getEndingOffset() == 0 ? value : super.getText();
	}
}
