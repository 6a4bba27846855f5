/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   a simple type node. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import com.bea.wli.ide.typesystem.core.xsd.*;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class SimpleTypeNode extends SchemaTreeNode {
	private static final long serialVersionUID = 1L;

	public SimpleTypeNode(SchemaTreeModel model, IXSDSimpleType type, IXSDSchema schema) {
		super(model, type);
		peer = model.driver.createSimpleTypeNodePeer(this, type, schema);
	}
}
