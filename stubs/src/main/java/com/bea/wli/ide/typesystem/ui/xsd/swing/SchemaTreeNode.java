/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   a node of a SchemaPanel's tree, with the peer the driver made for it (only the roots the caller puts in; the Swing browser is not otherwise rebuilt). */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public abstract class SchemaTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	protected final SchemaTreeModel model;
	protected ITypeSystemNodePeer peer;

	protected SchemaTreeNode(SchemaTreeModel model, Object object) {
		super(object);
		this.model = model;
	}

	public ITypeSystemNodePeer getNodePeer() {
		return peer;
	}

	public SchemaTreeNode getParentSchemaNode() {
		return getParent() instanceof SchemaTreeNode && !(getParent() instanceof HiddenRootNode) ? (SchemaTreeNode) getParent() : null;
	}

	/** The child whose object is cookie. */
	public SchemaTreeNode childWithMatchingCookie(Object cookie) {
		for (Enumeration e = children(); e.hasMoreElements();) {
			SchemaTreeNode child = (SchemaTreeNode) e.nextElement();
			if (child.getUserObject() == cookie)
				return child;
		}
		return null;
	}

	public String toString() {
		String label = peer == null ? null : peer.getLabel();
		return label != null ? label : String.valueOf(getUserObject());
	}
}
