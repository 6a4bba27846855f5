/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.compiler): a lexer token. */
package com.bea.wli.ide.xquery.core.compiler;

public class XQueryToken
{
	private String text;

	public XQueryToken(String text)
	{
		this.text = text;
	}

	public String getLexeme()
	{
		return text;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
