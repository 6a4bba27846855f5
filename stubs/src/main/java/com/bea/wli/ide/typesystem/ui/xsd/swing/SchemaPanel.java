/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   a Swing panel with a tree whose roots the driver puts in. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SchemaPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final SchemaTree tree;

	public SchemaPanel(ISchemaPanelUIDriver driver) {
		super(new BorderLayout());
		SchemaTreeModel model = new SchemaTreeModel(driver);
		tree = new SchemaTree(model);
		driver.initRoots(model);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public SchemaTree getTree() {
		return tree;
	}

	public void expandSchemaTree() {
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
	}
}
