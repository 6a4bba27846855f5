/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   labels and icons of type-system nodes, from their peers; overlays are composed with DecorationOverlayIcon. */
package com.bea.wli.ide.typesystem.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import com.bea.wli.ide.typesystem.core.xsd.IXSDSchema;

public class TypeSystemLabelProvider extends LabelProvider {
	private LocalResourceManager resources;

	public TypeSystemLabelProvider() {
	}

	public String getText(Object element) {
		if (!(element instanceof ITypeSystemNode))
			return super.getText(element);
		ITypeSystemNode node = (ITypeSystemNode) element;
		String label = node.getNodePeer().getLabel();
		return label != null ? label : TypeSystemNode.describe(node.getObject());
	}

	public Image getImage(Object element) {
		if (!(element instanceof ITypeSystemNode))
			return null;
		ITypeSystemNode node = (ITypeSystemNode) element;
		final ImageDescriptor[] base = { defaultIcon(node.getObject()) };
		final ImageDescriptor[] overlays = new ImageDescriptor[5];
		final boolean[] decorated = { false };
		node.getNodePeer().decorate(new ITypeSystemNodePeer.IDecorator() {
			public void replaceBase(ImageDescriptor descriptor) {
				base[0] = descriptor;
			}

			public void addDecoration(ImageDescriptor overlay, Location where) {
				overlays[where == Location.topLeft ? IDecoration.TOP_LEFT : where == Location.topRight ? IDecoration.TOP_RIGHT
						: where == Location.bottomLeft ? IDecoration.BOTTOM_LEFT : IDecoration.BOTTOM_RIGHT] = overlay;
				decorated[0] = true;
			}
		});
		if (base[0] == null)
			return null;
		if (resources == null)
			resources = new LocalResourceManager(JFaceResources.getResources());
		Image image = resources.createImageWithDefault(base[0]);
		return decorated[0] ? resources.createImageWithDefault(new DecorationOverlayIcon(image, overlays)) : image;
	}

	private static ImageDescriptor defaultIcon(Object object) {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		return PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(object instanceof IXSDSchema ? ISharedImages.IMG_OBJ_FILE : ISharedImages.IMG_OBJ_ELEMENT);
	}

	public boolean isLabelProperty(Object element, String property) {
		return true;
	}

	public void dispose() {
		if (resources != null)
			resources.dispose();
		resources = null;
		super.dispose();
	}
}
