/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): string or numeric literal as written. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstPathLiteral extends XQAstExpression
{
	private String value;

	public int getNodeType()
	{
		return 32;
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
