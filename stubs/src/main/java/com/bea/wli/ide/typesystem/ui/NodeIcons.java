/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   the occurrence overlays ?, + and *, drawn in code. */
package com.bea.wli.ide.typesystem.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public final class NodeIcons {
	public static final ImageDescriptor OPTIONAL = glyph(" ### ", "#   #", "   # ", "  #  ", "     ", "  #  ");
	public static final ImageDescriptor REPEATABLE = glyph("     ", "  #  ", "  #  ", "#####", "  #  ", "  #  ");
	public static final ImageDescriptor REPEATABLE_OPTIONAL = glyph("     ", "# # #", " ### ", "#####", " ### ", "# # #");

	private NodeIcons() {
	}

	private static ImageDescriptor glyph(String... rows) {
		ImageData data = new ImageData(rows[0].length(), rows.length, 8,
				new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 160) }));
		data.transparentPixel = 0;
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				data.setPixel(x, y, rows[y].charAt(x) == '#' ? 1 : 0);
		return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
	}
}
