/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   an invisible root over the given nodes. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

public class HiddenRootNode extends SchemaTreeNode {
	private static final long serialVersionUID = 1L;

	public HiddenRootNode(SchemaTreeModel model, SchemaTreeNode[] children) {
		super(model, null);
		for (SchemaTreeNode child : children)
			if (child != null)
				add(child);
	}
}
