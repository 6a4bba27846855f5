/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   an embeddable editor of an XQuery SequenceType, e.g. "element(ns0:PO)", "xs:string*". */
package com.bea.wli.ide.xquery.ui.editor;

import java.util.Collections;
import java.util.regex.Pattern;

import com.bea.wli.ide.compiler.core.CompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerResult;
import com.bea.wli.ide.xquery.core.compiler.XQueryCompilerResult;

public class SequenceTypeSnippetEditor extends XQuerySnippetEditor {
	private static final String QNAME = "(?:[\\p{L}_][\\w.\\-]*:)?[\\p{L}_][\\w.\\-]*";
	private static final Pattern SEQUENCE_TYPE = Pattern.compile("empty-sequence\\(\\s*\\)|(?:(?:item|node|text|comment)\\(\\s*\\)"
		+ "|(?:element|attribute)\\(\\s*(?:(?:\\*|" + QNAME + ")(?:\\s*,\\s*" + QNAME + "\\??)?)?\\s*\\)"
		+ "|schema-(?:element|attribute)\\(\\s*" + QNAME + "\\s*\\)|document-node\\((?:[^()]|\\([^()]*\\))*\\)"
		+ "|processing-instruction\\(\\s*[^)]*\\)|" + QNAME + ")\\s*[?*+]?");

	public SequenceTypeSnippetEditor(Object contextObject) {
		super(contextObject, null);
	}

	protected ICompilerResult parse(String text) {
		return result(SEQUENCE_TYPE.matcher(text.trim()).matches(), text, "Not a valid sequence type: " + text.trim());
	}

	/** A result without tree, valid or with one error over the whole text. */
	static ICompilerResult result(boolean valid, String text, String message) {
		ICompilerResult result = new XQueryCompilerResult(null, Collections.emptyList());
		if (!valid) {
			result.addDiagnostic(new CompilerDiagnostic(ICompilerDiagnostic.ERROR, message, 0, text.length(), 0, 0));
		}
		return result;
	}
}
