/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   an embeddable editor of a bare QName (a variable name without "$"). */
package com.bea.wli.ide.xquery.ui.editor;

import org.apache.xmlbeans.impl.common.XMLChar;

import com.bea.wli.ide.compiler.core.ICompilerResult;

public class QNameSnippetEditor extends XQuerySnippetEditor {
	public QNameSnippetEditor(Object contextObject) {
		super(contextObject, null);
	}

	protected ICompilerResult parse(String text) {
		String name = text.trim();
		int colon = name.indexOf(':');
		boolean valid = XMLChar.isValidNCName(name.substring(colon + 1))
			&& (colon < 0 || XMLChar.isValidNCName(name.substring(0, colon)));
		return SequenceTypeSnippetEditor.result(valid, text, "Not a valid QName: " + name);
	}
}
