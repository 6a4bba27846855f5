/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core.compiler): a lexer token. */
package com.bea.wli.ide.xquery.core.compiler;

public class XQueryToken
{
	private String text;
	private final int offset;

	public XQueryToken(String text, int offset)
	{
		this.text = text;
		this.offset = offset;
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

	/** Document offset of the token, -1 for a token not read from a document. */
	public int getStartingOffset()
	{
		return offset;
	}
}
