/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   the tree of a SchemaPanel. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import javax.swing.JTree;

public class SchemaTree extends JTree {
	private static final long serialVersionUID = 1L;

	public SchemaTree(SchemaTreeModel model) {
		super(model);
	}

	public SchemaTreeModel getSchemaTreeModel() {
		return (SchemaTreeModel) getModel();
	}
}
