/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): attribute of a direct constructor; children are its value parts. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstXMLAttr extends XQAstExpression
{
	private final String name;
	private final boolean apos;

	public XQAstXMLAttr(String name, boolean apos)
	{
		this.name = name;
		this.apos = apos;
	}

	public int getNodeType()
	{
		return 23;
	}

	public String getName()
	{
		return name;
	}

	public boolean getApos()
	{
		return apos;
	}
}
