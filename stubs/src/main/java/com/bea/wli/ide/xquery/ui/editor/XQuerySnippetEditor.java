/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   an embeddable editor of an XQuery expression, compiled as it changes (getAstRoot: an XQAstUnit whose
   expression children are the snippet's), taking drops through its XQueryEditorDropAdapter. */
package com.bea.wli.ide.xquery.ui.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Composite;

import com.bea.wli.ide.compiler.core.ICompilerDiagnostic;
import com.bea.wli.ide.compiler.core.ICompilerResult;
import com.bea.wli.ide.compiler.ui.editor.embeddable.EmbeddableSourceEditor;
import com.bea.wli.ide.xquery.ui.XQueryUI;
import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;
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

	public void createPartControl(Composite parent, boolean scrollBars) {
		super.createPartControl(parent, scrollBars);
		final ISourceViewer viewer = getSourceViewer();
		viewer.configure(new SourceViewerConfiguration() {
			public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
				ContentAssistant assistant = new ContentAssistant();
				assistant.setContentAssistProcessor(new Completion(), IDocument.DEFAULT_CONTENT_TYPE);
				return assistant;
			}
		});
		viewer.getTextWidget().addVerifyKeyListener(event -> {
			if ((event.stateMask & SWT.MOD1) != 0 && event.keyCode == ' ') {
				event.doit = false;
				viewer.getTextOperationTarget().doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			}
		});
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

	/** Proposes, for the name before the cursor, "$" variables in scope, functions and namespace prefixes. */
	private class Completion implements IContentAssistProcessor {
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			String word = "";
			try {
				int start = offset;
				IDocument doc = viewer.getDocument();
				while (start > 0 && isNameChar(doc.getChar(start - 1))) {
					start--;
				}
				word = doc.get(start, offset - start);
			} catch (BadLocationException e) {
			}
			List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
			IXQuerySnippetContextProvider provider = getContextProvider();
			if (provider != null) {
				for (IXQuerySnippetContextProvider.Variable variable : provider.getVariables()) {
					add(proposals, word, offset, "$" + variable.getName(), "$" + variable.getName(), 0);
				}
				if (word.startsWith("$")) {
					return proposals.toArray(new ICompletionProposal[0]);
				}
				for (Object prefix : provider.getNamespaceMap().getPrefixToNamespaceMap().keySet()) {
					add(proposals, word, offset, prefix + ":", prefix + ":", 0);
				}
				for (IXQuerySnippetContextProvider.ExternalFunction function : provider.getExternalFunctions()) {
					QName qname = function.getQName();
					String name = qname.getPrefix().length() > 0 ? qname.getPrefix() + ":" + qname.getLocalPart() : qname.getLocalPart();
					add(proposals, word, offset, name + "()", name + function.getParameters().toString().replace('[', '(').replace(']', ')') + " as " + function.getReturnType(), 1);
				}
			}
			for (XQueryFunctionNode group : XQueryUI.addFunctionCategory(new XQueryFunctionNode[0])) {
				for (Object child : group.getChildren()) {
					String label = child.toString();
					add(proposals, word, offset, label.substring(0, label.indexOf('(')) + "()", label, 1);
				}
			}
			return proposals.toArray(new ICompletionProposal[0]);
		}

		/** Adds text when it or its local name starts with word; back: where the cursor ends before the text's end. */
		private void add(List<ICompletionProposal> proposals, String word, int offset, String text, String label, int back) {
			if (text.startsWith(word) || word.indexOf(':') < 0 && text.substring(text.indexOf(':') + 1).startsWith(word)) {
				proposals.add(new CompletionProposal(text, offset - word.length(), word.length(), text.length() - back, null, label, null, null));
			}
		}

		private boolean isNameChar(char c) {
			return Character.isLetterOrDigit(c) || c == '$' || c == '-' || c == '_' || c == '.' || c == ':';
		}

		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			return null;
		}

		public char[] getCompletionProposalAutoActivationCharacters() {
			return null;
		}

		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		public String getErrorMessage() {
			return null;
		}

		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}
}
