/* Stand-in for the maker's XQuery AST (com.bea.wli.ide.xquery.core.ast): order by; children are the keys. */
package com.bea.wli.ide.xquery.core.ast;

import java.util.IdentityHashMap;
import java.util.Map;

public class XQAstFLOClause extends XQAstNode
{
	public static final int ASCENDING = 1, DESCENDING = 2, EMPTY_GREATEST = 4, EMPTY_LEAST = 8;
	private final Map<XQAstNode, Integer> modifiers = new IdentityHashMap<XQAstNode, Integer>();

	public int getNodeType()
	{
		return 49;
	}

	public void addKey(XQAstExpression key, int flags)
	{
		addChild(key);
		modifiers.put(key, flags);
	}

	private boolean has(XQAstExpression key, int flag)
	{
		Integer f = modifiers.get(key);
		return f != null && (f & flag) != 0;
	}

	public boolean isAscending(XQAstExpression key)
	{
		return has(key, ASCENDING);
	}

	public boolean isDescending(XQAstExpression key)
	{
		return has(key, DESCENDING);
	}

	public boolean isEmptyGreatest(XQAstExpression key)
	{
		return has(key, EMPTY_GREATEST);
	}

	public boolean isEmptyLeast(XQAstExpression key)
	{
		return has(key, EMPTY_LEAST);
	}
}
