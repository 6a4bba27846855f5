/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.views), which can't be had:
   an editor that adds its own function categories to the Functions palette. */
package com.bea.wli.ide.xquery.ui.views;

public interface IFunctionPaletteUpdater {
	void update(FunctionsPalette palette);

	void onViewClose(FunctionsPalette palette);

	boolean isUpdateRequired();
}
