/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): function parameter $name as SequenceType. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstParam extends XQAstNode
{
	private final String name, type, occurrence;

	/** type: element QName, "*" for element()/element(*), else the type text; occurrence "?", "*", "+" or "". */
	public XQAstParam(String name, String type, String occurrence)
	{
		this.name = name;
		this.type = type;
		this.occurrence = occurrence;
	}

	public int getNodeType()
	{
		return 63;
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
