/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   a complex type node. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import com.bea.wli.ide.typesystem.core.xsd.*;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class ComplexTypeNode extends SchemaTreeNode {
	private static final long serialVersionUID = 1L;

	public ComplexTypeNode(SchemaTreeModel model, IXSDComplexType type, IXSDSchema schema) {
		super(model, type);
		peer = model.driver.createComplexTypeNodePeer(this, type, schema);
	}
}
