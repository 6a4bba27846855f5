/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): declare namespace p = "uri". */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstNSDecl extends XQAstNode
{
	private final String prefix, uri;

	public XQAstNSDecl(String prefix, String uri)
	{
		this.prefix = prefix;
		this.uri = uri;
	}

	public int getNodeType()
	{
		return 61;
	}

	public String getPrefix()
	{
		return prefix;
	}

	/** The URI literal with its quotes. */
	public String getUri()
	{
		return uri;
	}
}
