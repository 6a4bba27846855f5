/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): literal text of element or attribute content. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstXMLText extends XQAstExpression
{
	private final String value;

	public XQAstXMLText(String value)
	{
		this.value = value;
	}

	public int getNodeType()
	{
		return 24;
	}

	/** The character content, references resolved. */
	public String getValue()
	{
		return value;
	}
}
