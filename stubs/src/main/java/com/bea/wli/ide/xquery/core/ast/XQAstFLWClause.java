/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): where clause: the condition. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstFLWClause extends XQAstNode
{
	public int getNodeType()
	{
		return 48;
	}
}
