/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   a Java type node. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import com.bea.wli.ide.typesystem.core.xsd.*;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class JavaTypeNode extends SchemaTreeNode {
	private static final long serialVersionUID = 1L;

	public JavaTypeNode(SchemaTreeModel model, IXSDSimpleType type) {
		super(model, type);
		peer = model.driver.createJavaTypeNodePeer(this, type);
	}
}
