/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.ui), which can't be had:
   a node of a tree; roots have no parent. */
package com.bea.ide.common.ui;

import java.util.List;

public interface INode {

	INode getParent();

	List<? extends INode> getChildren();
}
