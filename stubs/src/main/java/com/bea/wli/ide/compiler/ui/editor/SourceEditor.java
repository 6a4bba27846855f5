/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.ui.editor), which can't be had:
   the text editor of a compiled document. Its document is the file buffer that CompilerSvc compiles,
   and the compiler's problem markers show in it. */
package com.bea.wli.ide.compiler.ui.editor;

import org.eclipse.ui.editors.text.TextEditor;

public class SourceEditor extends TextEditor {
	public SourceEditor() {
	}
}
