/* Stand-in for the maker's Swing type-system browser (com.bea.wli.ide.typesystem.ui.xsd.swing), which can't be had:
   a type browser. */
package com.bea.wli.ide.typesystem.ui.xsd.swing;

public interface ITypeSystemBrowser {
}
