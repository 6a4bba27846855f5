/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   an element node. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

import com.bea.wli.ide.typesystem.core.xsd.*;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;

public class ElementNode extends SchemaTreeNode {
	private static final long serialVersionUID = 1L;

	public ElementNode(SchemaTreeModel model, IXSDElement element, IXSDElementContainer container) {
		super(model, element);
		peer = model.driver.createElementNodePeer(this, element, container);
	}
}
