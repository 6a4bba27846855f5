/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): direct element constructor; children are attributes, then content. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstXMLElement extends XQAstExpression
{
	private final String name;

	public XQAstXMLElement(String name)
	{
		this.name = name;
	}

	public int getNodeType()
	{
		return 22;
	}

	public String getName()
	{
		return name;
	}
}
