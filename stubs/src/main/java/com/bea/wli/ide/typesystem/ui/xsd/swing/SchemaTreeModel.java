/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   the model of a SchemaPanel's tree; its nodes get their peers from the panel's driver. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import javax.swing.tree.DefaultTreeModel;

public class SchemaTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;
	final ISchemaPanelUIDriver driver;

	public SchemaTreeModel(ISchemaPanelUIDriver driver) {
		super(null);
		this.driver = driver;
	}

	public SchemaTreeNode getSchemaTreeRoot() {
		return (SchemaTreeNode) getRoot();
	}
}
