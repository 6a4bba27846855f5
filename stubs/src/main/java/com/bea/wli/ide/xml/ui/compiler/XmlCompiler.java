/* Stand-in for the maker's XML UI plug-in (com.bea.wli.ide.xml.ui.compiler), which can't be had:
   validates the XML text of an editor against a schema element declaration, with Apache XMLBeans. */
package com.bea.wli.ide.xml.ui.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

import com.bea.wli.ide.compiler.core.CompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.ui.editor.embeddable.EmbeddableSourceEditor;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.XBeansTypeSystem;

public class XmlCompiler {
	private final EmbeddableSourceEditor editor;
	private IXSDElement element;
	private boolean autoValidate, validating;

	public XmlCompiler(EmbeddableSourceEditor editor) {
		this.editor = editor;
	}

	public void setSchemaElement(IXSDElement element) {
		this.element = element;
	}

	/** Validates the editor's text against the element now. */
	public void validate(IXSDElement element) {
		this.element = element;
		validating = true;
		try {
			editor.compile();
		} finally {
			validating = false;
		}
	}

	/** Validate on every change of the text. */
	public void setAutoValidate(boolean autoValidate) {
		this.autoValidate = autoValidate;
		editor.compile();
	}

	/** The diagnostics of the text: its validation errors when validating, else none. */
	public List<ICompilerDiagnostic> check(String text) {
		SchemaType type = (autoValidate || validating) && text.trim().length() > 0 ? XBeansTypeSystem.documentType(element) : null;
		return type == null ? Collections.<ICompilerDiagnostic>emptyList() : validate(text, type);
	}

	/** Errors of an XML text against a document type (XMLBeans), with offsets in the text. */
	public static List<ICompilerDiagnostic> validate(String text, SchemaType documentType) {
		List<XmlError> errors = new ArrayList<XmlError>();
		try {
			XmlObject xml = XmlObject.Factory.parse(text, new XmlOptions().setDocumentType(documentType).setLoadLineNumbers());
			xml.validate(new XmlOptions().setErrorListener(errors));
		} catch (XmlException e) {
			errors.addAll(e.getErrors());
		}
		List<ICompilerDiagnostic> diagnostics = new ArrayList<ICompilerDiagnostic>();
		for (XmlError error : errors) {
			int line = Math.max(error.getLine(), 1) - 1, column = Math.max(error.getColumn(), 1) - 1, offset = 0;
			for (int i = 0, next; i < line && (next = text.indexOf('\n', offset)) >= 0; i++) {
				offset = next + 1;
			}
			offset = Math.min(text.length(), offset + column);
			int type = error.getSeverity() == XmlError.SEVERITY_ERROR ? ICompilerDiagnostic.ERROR : ICompilerDiagnostic.WARNING;
			diagnostics.add(new CompilerDiagnostic(type, error.getMessage(), offset, 1, line, column));
		}
		return diagnostics;
	}
}
