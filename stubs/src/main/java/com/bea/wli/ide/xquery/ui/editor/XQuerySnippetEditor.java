/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   an embeddable editor of an XQuery expression, compiled as it changes (getAstRoot: an XQAstUnit whose
   expression children are the snippet's), taking drops through its XQueryEditorDropAdapter. */
package com.bea.wli.ide.xquery.ui.editor;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerResult;
import com.bea.wli.ide.compiler.ui.editor.embeddable.EmbeddableSourceEditor;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;
import com.bea.wli.ide.xquery.core.parse.XQueryParser;

public class XQuerySnippetEditor extends EmbeddableSourceEditor {
	private Object contextObject;
	private IXQuerySnippetContextProvider contextProvider;
	private XQueryEditorDropAdapter dropAdapter;
	private DropTarget dropTarget;
	private boolean dragDropEnabled = true;
	private ICompilerResult result;

	public XQuerySnippetEditor(String hoverInfo) {
		this(null, hoverInfo);
	}

	/** contextObject: the caller's object the expression belongs to. */
	public XQuerySnippetEditor(Object contextObject, String hoverInfo) {
		this.contextObject = contextObject;
		setTooltip(hoverInfo);
	}

	public void setContextObject(Object contextObject) {
		this.contextObject = contextObject;
	}

	public void setContextProvider(IXQuerySnippetContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	public IXQuerySnippetContextProvider getContextProvider() {
		return contextProvider;
	}

	public void setDropAdapter(XQueryEditorDropAdapter adapter) {
		dropAdapter = adapter;
		if (dropTarget == null) {
			dropTarget = new DropTarget(getSourceViewer().getTextWidget(), DND.DROP_COPY | DND.DROP_MOVE);
			dropTarget.addDropListener(new DropTargetAdapter() {
				public void dragEnter(DropTargetEvent event) {
					event.detail = isDragDropEnabled() ? DND.DROP_COPY : DND.DROP_NONE;
				}

				public void dragOperationChanged(DropTargetEvent event) {
					dragEnter(event);
				}

				public void drop(DropTargetEvent event) {
					if (!isDragDropEnabled() || !dropAdapter.performDrop(event.data)) {
						event.detail = DND.DROP_NONE;
					}
				}
			});
		}
		dropTarget.setTransfer(adapter.getTransferTypes());
	}

	public XQueryEditorDropAdapter getDropAdapter() {
		return dropAdapter;
	}

	public void setDragDropEnabled(boolean enabled) {
		dragDropEnabled = enabled;
	}

	public boolean isDragDropEnabled() {
		return dragDropEnabled;
	}

	/** The tree of the current text, null while it is empty or does not parse. */
	public XQAstNode getAstRoot() {
		getDiagnostics();
		return result == null ? null : (XQAstNode) result.getDOM();
	}

	public boolean hasSyntaxErrors() {
		return hasErrors();
	}

	protected List<ICompilerDiagnostic> compile(String text) {
		result = text.trim().length() == 0 ? null : parse(text);
		return result == null ? Collections.<ICompilerDiagnostic>emptyList() : result.getDiagnostics();
	}

	/** Parses a non-empty text. */
	protected ICompilerResult parse(String text) {
		return XQueryParser.compile(text);
	}
}
