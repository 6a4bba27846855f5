/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): a module or snippet. */
package com.bea.wli.ide.xquery.core.ast;

public class XQAstUnit extends XQAstNode
{
	public int getNodeType()
	{
		return 60;
	}
}
