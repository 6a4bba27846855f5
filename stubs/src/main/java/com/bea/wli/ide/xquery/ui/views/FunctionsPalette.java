/* Stand-in for the maker's XQuery UI plug-in (com.bea.wli.ide.xquery.ui.views), which can't be had:
   the Functions palette view, the built-in functions by group plus the categories of the active
   IFunctionPaletteUpdater editor; a function drags out as an XQueryFunctionNode or as its call. */
package com.bea.wli.ide.xquery.ui.views;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

import com.bea.wli.ide.xquery.ui.XQueryUI;
import com.bea.wli.ide.xquery.ui.editor.XQueryFunctionTransfer;

public class FunctionsPalette extends ViewPart implements IPartListener2 {
	public static final String ID = "com.bea.alsb.common.xquery.ui.views.FunctionsPalette";

	private TreeViewer viewer;
	private IFunctionPaletteUpdater updater;

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			public Object[] getChildren(Object node) {
				return ((XQueryFunctionNode) node).getChildren();
			}

			public Object getParent(Object node) {
				return null;
			}

			public boolean hasChildren(Object node) {
				return ((XQueryFunctionNode) node).getNumberOfChildren() > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider());
		viewer.addDragSupport(DND.DROP_COPY, new Transfer[] { XQueryFunctionTransfer.getInstance(), TextTransfer.getInstance() },
			new DragSourceAdapter() {
				public void dragStart(DragSourceEvent event) {
					event.doit = selected() != null;
				}

				public void dragSetData(DragSourceEvent event) {
					XQueryFunctionNode node = selected();
					event.data = XQueryFunctionTransfer.getInstance().isSupportedType(event.dataType) ? node : node.getFunction();
				}
			});
		refreshInput(XQueryUI.addFunctionCategory(new XQueryFunctionNode[0]));
		getSite().getPage().addPartListener(this);
		IWorkbenchPart editor = getSite().getPage().getActiveEditor();
		if (editor != null) {
			editorActivated(editor);
		}
	}

	private XQueryFunctionNode selected() {
		Object node = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		return node instanceof XQueryFunctionNode && ((XQueryFunctionNode) node).getFunction() != null ? (XQueryFunctionNode) node : null;
	}

	public void refreshInput(XQueryFunctionNode[] input) {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(input);
		}
	}

	private void editorActivated(IWorkbenchPart editor) {
		updater = editor instanceof IFunctionPaletteUpdater ? (IFunctionPaletteUpdater) editor : null;
		if (updater != null && updater.isUpdateRequired()) {
			updater.update(this);
		} else {
			refreshInput(XQueryUI.addFunctionCategory(new XQueryFunctionNode[0]));
		}
	}

	public void partActivated(IWorkbenchPartReference ref) {
		if (ref.getPage().getActiveEditor() == ref.getPart(false)) {
			editorActivated(ref.getPart(false));
		}
	}

	public void partClosed(IWorkbenchPartReference ref) {
		if (ref.getPart(false) == updater) {
			editorActivated(null);
		}
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		getSite().getPage().removePartListener(this);
		if (updater != null) {
			updater.onViewClose(this);
		}
		super.dispose();
	}
}
