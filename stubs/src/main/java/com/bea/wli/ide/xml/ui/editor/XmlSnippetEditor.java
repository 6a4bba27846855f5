/* Stand-in for the maker's XML UI plug-in (com.bea.wli.ide.xml.ui.editor), which can't be had:
   an embeddable XML editor whose XmlCompiler validates the text against a schema element. */
package com.bea.wli.ide.xml.ui.editor;

import java.util.Collections;
import java.util.List;

import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.ui.editor.embeddable.EmbeddableSourceEditor;
import com.bea.wli.ide.xml.ui.compiler.XmlCompiler;

public class XmlSnippetEditor extends EmbeddableSourceEditor {
	private final XmlCompiler xmlCompiler = new XmlCompiler(this);
	private String contentType = "xml";

	public XmlCompiler getXmlCompiler() {
		return xmlCompiler;
	}

	/** "xml", or "bin" for binary (MFL) data, which is not validated. */
	public void setEmbeddedContentType(String contentType) {
		this.contentType = contentType;
		compile();
	}

	protected List<ICompilerDiagnostic> compile(String text) {
		return "xml".equals(contentType) ? xmlCompiler.check(text) : Collections.<ICompilerDiagnostic>emptyList();
	}
}
