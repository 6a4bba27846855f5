/* Stand-in for the maker's XQuery plug-in (com.bea.wli.ide.xquery.core), which can't be had:
   a source-faithful XQuery syntax tree, built by com.bea.wli.ide.xquery.core.parse.XQueryParser. */
package com.bea.wli.ide.xquery.core.ast;

import java.util.ArrayList;
import java.util.List;

import com.bea.wli.ide.xquery.core.compiler.XQueryToken;

public abstract class XQAstNode
{
	private XQAstNode parent;
	private final List<XQAstNode> children = new ArrayList<XQAstNode>();
	private String src;
	private int start, end;

	public abstract int getNodeType();

	/** Sets the document text and the node's span in it (end exclusive). */
	public void setSource(String src, int start, int end)
	{
		this.src = src;
		this.start = start;
		this.end = end;
	}

	public List getChildren()
	{
		return new ArrayList<XQAstNode>(children);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public XQAstNode getChild(int i)
	{
		return children.get(i);
	}

	public XQAstNode getLastChild()
	{
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public XQAstNode getParent()
	{
		return parent;
	}

	public List getChildrenByClass(Class c)
	{
		List<XQAstNode> out = new ArrayList<XQAstNode>();
		for (XQAstNode n : children)
			if (c.isInstance(n))
				out.add(n);
		return out;
	}

	public void addChild(XQAstNode child)
	{
		children.add(child);
		child.parent = this;
	}

	public void clearChildren()
	{
		children.clear();
	}

	public String getText()
	{
		return src == null ? "" : src.substring(start, end);
	}

	public int getStartingOffset()
	{
		return start;
	}

	public int getEndingOffset()
	{
		return end;
	}

	public XQueryToken getFirstToken()
	{
		String t = getText();
		int i = 0;
		if (i < t.length() && t.charAt(i) == '$')
			i++;
		while (i < t.length() && (Character.isLetterOrDigit(t.charAt(i)) || "_-.:".indexOf(t.charAt(i)) >= 0))
			i++;
		return new XQueryToken(t.substring(0, Math.max(i, Math.min(1, t.length()))));
	}

	/** Declared type of a parameter or function result (see XQAstParam). */
	public String getType()
	{
		return null;
	}

	public String getOccurrenceIndicator()
	{
		return null;
	}
}
