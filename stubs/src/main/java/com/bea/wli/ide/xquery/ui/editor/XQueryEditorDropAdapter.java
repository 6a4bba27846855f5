/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.editor), which can't be had:
   what a snippet editor does with a drop: a palette function goes in as its call template, whose first
   parameter placeholder ("$type-name") is then selected; text goes in as it is. */
package com.bea.wli.ide.xquery.ui.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;

import com.bea.wli.ide.xquery.ui.views.XQueryFunctionNode;

public abstract class XQueryEditorDropAdapter {
	protected XQuerySnippetEditor editor;
	/** The palette function last dropped into the editor. */
	protected XQueryFunctionNode currFunctionNode;

	protected XQueryEditorDropAdapter(XQuerySnippetEditor editor) {
		this.editor = editor;
	}

	public abstract Transfer[] getTransferTypes();

	protected String getTransferDataToString(Object transferData) {
		if (transferData instanceof XQueryFunctionNode) {
			currFunctionNode = (XQueryFunctionNode) transferData;
			return currFunctionNode.getFunction();
		}
		return transferData == null ? null : transferData.toString();
	}

	public boolean performDrop(Object data) {
		String text = getTransferDataToString(data);
		SourceViewer viewer = editor.getSourceViewer();
		if (text == null || viewer == null || viewer.getDocument() == null) {
			return false;
		}
		Point range = viewer.getSelectedRange();
		try {
			viewer.getDocument().replace(range.x, range.y, text);
		} catch (BadLocationException e) {
			return false;
		}
		int param = data instanceof XQueryFunctionNode ? text.indexOf("($") + 1 : 0;
		if (param > 0) {
			int end = text.indexOf(',', param);
			viewer.setSelectedRange(range.x + param, (end < 0 ? text.lastIndexOf(')') : end) - param);
		} else {
			viewer.setSelectedRange(range.x + text.length(), 0);
		}
		editor.setDirty(true);
		return true;
	}
}
