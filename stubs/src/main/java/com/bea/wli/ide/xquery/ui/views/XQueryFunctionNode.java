/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.views), which can't be had:
   a node of the Functions palette, a category (label and children) or a function with its call
   template, e.g. "fn:concat($xs:anyAtomicType?-arg1, $xs:anyAtomicType?-arg2)". */
package com.bea.wli.ide.xquery.ui.views;

import java.util.ArrayList;
import java.util.List;

public class XQueryFunctionNode {
	private final String label;
	private final String function;
	private final String returnType;
	private final String[] parameterTypes;
	private final List<XQueryFunctionNode> children = new ArrayList<XQueryFunctionNode>();

	public XQueryFunctionNode(String label, String function, String returnType, String[] parameterTypes) {
		this.label = label;
		this.function = function;
		this.returnType = returnType;
		this.parameterTypes = parameterTypes == null ? new String[0] : parameterTypes;
	}

	public void addChild(XQueryFunctionNode child) {
		children.add(child);
	}

	public int getNumberOfChildren() {
		return children.size();
	}

	public Object getChild(int index) {
		return children.get(index);
	}

	public Object[] getChildren() {
		return children.toArray();
	}

	/** Call template, null for a category. */
	public String getFunction() {
		return function;
	}

	public String getReturnType() {
		return returnType;
	}

	public String[] getParameterTypes() {
		return parameterTypes;
	}

	public String toString() {
		return label;
	}
}
