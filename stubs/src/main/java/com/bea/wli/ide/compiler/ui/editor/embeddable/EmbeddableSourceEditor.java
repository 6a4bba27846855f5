/* Stand-in for the maker's compiler plug-in (com.bea.wli.ide.compiler.ui.editor.embeddable), which can't be
   had: a small source viewer that compiles its text shortly after each change (at once when asked for its
   errors), underlines the errors, shows their messages as tooltip and tells its listeners (event type 2). */
package com.bea.wli.ide.compiler.ui.editor.embeddable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import com.bea.wli.ide.compiler.core.CompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;

public abstract class EmbeddableSourceEditor {
	private SourceViewer viewer;
	private final ListenerList<ICompilationListener> listeners = new ListenerList<ICompilationListener>();
	private List<ICompilerDiagnostic> diagnostics = Collections.emptyList();
	private boolean dirty, settingText, compilePending;
	private String tooltip;
	private final Runnable compileLater = new Runnable() {
		public void run() {
			if (compilePending && viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
				compile();
			}
		}
	};

	/** Compiles the text, giving its diagnostics. */
	protected abstract List<ICompilerDiagnostic> compile(String text);

	public void createPartControl(Composite parent) {
		createPartControl(parent, true);
	}

	/** scrollBars false makes a compact field. */
	public void createPartControl(Composite parent, boolean scrollBars) {
		viewer = new SourceViewer(parent, null, SWT.MULTI | SWT.WRAP | (scrollBars ? SWT.V_SCROLL : 0));
		viewer.getTextWidget().setFont(JFaceResources.getTextFont());
		viewer.setDocument(new Document());
		viewer.getDocument().addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				dirty |= !settingText;
				compilePending = true;
				viewer.getTextWidget().getDisplay().timerExec(300, compileLater);
			}
		});
		compile();
	}

	public SourceViewer getSourceViewer() {
		return viewer;
	}

	/** Replaces the text; the editor does not become dirty. */
	public void setText(String text) {
		settingText = true;
		try {
			getSourceViewer().getDocument().set(text == null ? "" : text);
		} finally {
			settingText = false;
		}
	}

	public String getText() {
		return getSourceViewer().getDocument().get();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
		showDiagnostics();
	}

	public void addCompilationListener(ICompilationListener listener) {
		listeners.add(listener);
	}

	public void removeCompilationListener(ICompilationListener listener) {
		listeners.remove(listener);
	}

	public boolean hasErrors() {
		for (ICompilerDiagnostic diagnostic : getDiagnostics()) {
			if (Integer.valueOf(ICompilerDiagnostic.ERROR).equals(diagnostic.getAttribute(ICompilerDiagnostic.TYPE))) {
				return true;
			}
		}
		return false;
	}

	/** Diagnostics of the current text. */
	public List<ICompilerDiagnostic> getDiagnostics() {
		if (compilePending) {
			compile();
		}
		return diagnostics;
	}

	/** Compiles the current text now and tells the listeners. */
	public void compile() {
		compilePending = false;
		diagnostics = compile(viewer == null ? "" : viewer.getDocument().get());
		showDiagnostics();
		for (ICompilationListener listener : listeners) {
			listener.compilationStateChange(() -> ICompilationEvent.COMPILED);
		}
	}

	private void showDiagnostics() {
		if (viewer == null || viewer.getTextWidget().isDisposed()) {
			return;
		}
		StyledText text = viewer.getTextWidget();
		List<StyleRange> ranges = new ArrayList<StyleRange>();
		StringBuilder messages = new StringBuilder();
		int next = 0;
		for (ICompilerDiagnostic diagnostic : diagnostics) {
			messages.append(messages.length() > 0 ? "\n" : "").append(diagnostic.getAttribute(ICompilerDiagnostic.MESSAGE));
			int start = Math.max(next, Math.min(CompilerDiagnostic.intValue(diagnostic, ICompilerDiagnostic.OFFSET), text.getCharCount() - 1));
			int end = Math.min(text.getCharCount(), start + Math.max(1, CompilerDiagnostic.intValue(diagnostic, ICompilerDiagnostic.LENGTH)));
			if (start >= 0 && start < end) {
				StyleRange range = new StyleRange(start, end - start, null, null);
				range.underline = true;
				range.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
				range.underlineColor = text.getDisplay().getSystemColor(SWT.COLOR_RED);
				ranges.add(range);
				next = end;
			}
		}
		text.setStyleRanges(ranges.toArray(new StyleRange[0]));
		text.setToolTipText(messages.length() > 0 ? messages.toString() : tooltip);
	}
}
