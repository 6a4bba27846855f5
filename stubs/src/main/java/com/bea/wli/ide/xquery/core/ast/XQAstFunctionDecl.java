/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): declare function: parameters, then the body { }. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstFunctionDecl extends XQAstNode
{
	private final String name, type, occurrence;

	/** type and occurrence of the result, as for XQAstParam. */
	public XQAstFunctionDecl(String name, String type, String occurrence)
	{
		this.name = name;
		this.type = type;
		this.occurrence = occurrence;
	}

	public int getNodeType()
	{
		return 62;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getOccurrenceIndicator()
	{
		return occurrence;
	}
}
