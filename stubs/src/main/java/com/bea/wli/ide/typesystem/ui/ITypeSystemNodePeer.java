/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   the label, tool tip and icon of a node. */
package com.bea.wli.ide.typesystem.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public interface ITypeSystemNodePeer {

	String getLabel();

	/** HTML, or null. */
	String getTooltip();

	void decorate(IDecorator decorator);

	interface IDecorator {

		enum Location {
			topLeft, topRight, bottomLeft, bottomRight
		}

		void replaceBase(ImageDescriptor base);

		void addDecoration(ImageDescriptor overlay, Location where);
	}
}
