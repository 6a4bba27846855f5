/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.compiler), which can't be had:
   compiles an XQuery document whenever it changes (shortly after, on the UI thread), runs the registered
   checkers on the result, puts its diagnostics on the file as problem markers and tells the listeners. */
package com.bea.wli.ide.xquery.ui.compiler;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;

import com.bea.wli.ide.compiler.core.CompilerDiagnostic;
import com.bea.wli.ide.compiler.core.IChecker;
import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerResult;
import com.bea.wli.ide.compiler.ui.CompilerSvc;
import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.compiler.ui.ICompiler;
import com.bea.wli.ide.xquery.core.context.XQueryContextProvider;
import com.bea.wli.ide.xquery.core.engine.compiler.ContextProvider;
import com.bea.wli.ide.xquery.core.parse.XQueryParser;

public class XQueryCompiler implements ICompiler, IDocumentListener {
	private final IFile file;
	private final IDocument document;
	private final XQueryContextProvider contextProvider = new XQueryContextProvider();
	private final ListenerList<ICompilationListener> listeners = new ListenerList<ICompilationListener>();
	private final ListenerList<IChecker> checkers = new ListenerList<IChecker>();
	private ICompilerResult result;
	private final Runnable compileLater = this::compile;

	public XQueryCompiler(IFile file, IDocument document) {
		this.file = file;
		this.document = document;
		document.addDocumentListener(this);
	}

	/** The extra static context (an XQueryContextProvider) the editor sets. */
	public ContextProvider getContextProvider() {
		return contextProvider;
	}

	public void addCompilationListener(ICompilationListener listener) {
		listeners.add(listener);
	}

	public void removeCompilationListener(ICompilationListener listener) {
		listeners.remove(listener);
	}

	public void registerChecker(IChecker checker) {
		checkers.add(checker);
	}

	public ICompilerResult getCompilerResult() {
		return result;
	}

	public synchronized void compile() {
		result = XQueryParser.compile(document.get());
		for (IChecker checker : checkers) {
			try {
				checker.check(result);
			} catch (RuntimeException e) {
				ILog.of(getClass()).log(Status.error("XQuery checker failed", e));
			}
		}
		updateMarkers(result.getDiagnostics());
		for (ICompilationListener listener : listeners) {
			listener.compilationStateChange(() -> ICompilationEvent.COMPILED);
		}
	}

	private void updateMarkers(final List<ICompilerDiagnostic> diagnostics) {
		if (!file.exists()) {
			return;
		}
		IWorkspace workspace = file.getWorkspace();
		try {
			workspace.run(monitor -> {
				file.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
				for (ICompilerDiagnostic diagnostic : diagnostics) {
					int offset = CompilerDiagnostic.intValue(diagnostic, ICompilerDiagnostic.OFFSET);
					boolean error = CompilerDiagnostic.intValue(diagnostic, ICompilerDiagnostic.TYPE) == ICompilerDiagnostic.ERROR;
					file.createMarker(IMarker.PROBLEM).setAttributes(
						new String[] { IMarker.SEVERITY, IMarker.MESSAGE, IMarker.LINE_NUMBER, IMarker.CHAR_START, IMarker.CHAR_END },
						new Object[] { error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING,
							String.valueOf(diagnostic.getAttribute(ICompilerDiagnostic.MESSAGE)),
							CompilerDiagnostic.intValue(diagnostic, ICompilerDiagnostic.LINE) + 1, offset,
							offset + CompilerDiagnostic.intValue(diagnostic, ICompilerDiagnostic.LENGTH) });
				}
			}, workspace.getRuleFactory().markerRule(file), IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			ILog.of(getClass()).log(e.getStatus());
		}
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	/** Recompiles shortly after the last change of an edit on the UI thread, else at once. */
	public void documentChanged(DocumentEvent event) {
		Display display = Display.getCurrent();
		if (display != null) {
			display.timerExec(300, compileLater);
		} else {
			compile();
		}
	}

	public void cleanup() {
		Display display = Display.getCurrent();
		if (display != null) {
			display.timerExec(-1, compileLater);
		}
		document.removeDocumentListener(this);
		listeners.clear();
		checkers.clear();
		CompilerSvc.get().release(file, document);
	}
}
