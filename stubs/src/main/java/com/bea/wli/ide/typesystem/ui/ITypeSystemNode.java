/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   a node of a type-system tree over a schema component or particle; children and peer come lazily. */
package com.bea.wli.ide.typesystem.ui;

import java.util.List;

import com.bea.ide.common.ui.INode;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;

public interface ITypeSystemNode extends INode {

	Object getObject();

	/** Never null: the factory's peer, or a plain one. */
	ITypeSystemNodePeer getNodePeer();

	List<? extends ITypeSystemNode> getChildren();

	boolean childrenCreated();

	/** The element and attribute names from the root down to this node (groups and wildcards add none). */
	IQNamePath getQNamePath();

	void notifyPresentationChanged();

	/** True for a node put in place of a wildcard. */
	boolean isRedefined();

	/** The wildcard node this node stands in for. */
	ITypeSystemNode getRedefinedIn();

	/** The node standing in for this wildcard node. */
	ITypeSystemNode getRedefinedBy();

	void setRedefinedIn(ITypeSystemNode node);

	void setRedefinedBy(ITypeSystemNode node);
}
