/*
 * A workbench view that shows a VariablesGrid for the mapper editor whose design editor is active.
 * A part listener switches the grid's data model when such an editor is activated and clears the
 * grid when no design editor remains active. A page selection listener forwards
 * MapperNodeSelection changes so the grid follows the selected target node and context function.
 * Both listeners are added in createPartControl and removed in dispose.
 */
package com.bea.wli.ide.mapper.views;

import com.bea.ide.common.help.HelpSvc;
import com.bea.wli.ide.mapper.editors.MapperEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

import workshop.xml.mapper.document.xq.views.designview.MapperNodeSelection;
import workshop.xml.mapper.document.xq.views.designview.VariablesGrid;

/**
 * The "variables" view: shows the variables in scope of the target node
 * selected in the active mapper editor.
 */
public class DataPalette extends ViewPart {

	/**
	 * Created in createPartControl, so the listeners below assume that method has already run.
	 */
	private VariablesGrid grid;

	private IPartListener2 partListener = new IPartListener2() {
		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);
			// Activating any other part clears the grid only when the page's active editor is not
			// a design editor, so focusing an unrelated view keeps the grid's contents.
			if (isDesignEditor(part)) {
				showEditor((MapperEditor) part);
			} else if (!isDesignEditor(getSite().getPage().getActiveEditor())) {
				grid.setModel(null);
			}
		}

		public void partClosed(IWorkbenchPartReference partRef) {
			// After a design editor closes, the grid is cleared only if the newly active editor is
			// not a design editor.
			if (isDesignEditor(partRef.getPart(false))
					&& !isDesignEditor(getSite().getPage().getActiveEditor())) {
				grid.setModel(null);
			}
		}

		public void partVisible(IWorkbenchPartReference partRef) {
			// Only this view's own visibility is handled; grid.setVisible(true) is called when the
			// view becomes visible.
			if (partRef.getPart(false) == DataPalette.this) {
				grid.setVisible(true);
			}
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
	};

	private ISelectionListener selectionListener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection sel) {
			// Selections of any other type leave the grid unchanged.
			if (sel instanceof MapperNodeSelection) {
				setTargetNode((MapperNodeSelection) sel);
			}
		}
	};

	/**
	 * A MapperEditor without a design editor does not count, because showEditor needs its map
	 * view.
	 */
	protected boolean isDesignEditor(IWorkbenchPart part) {
		return part instanceof MapperEditor
				&& ((MapperEditor) part).getDesignEditor() != null;
	}

	public void createPartControl(Composite parent) {
		grid = new VariablesGrid(parent, SWT.NONE);
		HelpSvc.setHelp(grid, IViewHelpContextIds.DATAPALETTE_DEFAULT);

		IWorkbenchPage page = getSite().getPage();
		page.addPartListener(partListener);
		page.addSelectionListener(selectionListener);
		// The view can open after a design editor is already active, and no activation event
		// arrives for it then, so the current editor is shown here.
		if (isDesignEditor(page.getActiveEditor())) {
			showEditor((MapperEditor) page.getActiveEditor());
		}
	}

	private void showEditor(MapperEditor editor) {
		// The model is replaced only when it differs, so reactivating the same editor does not
		// reset the grid.
		if (grid.getCurrentModel() != editor.getDataModel()) {
			grid.setModel(editor.getDataModel());
		}
		// Aligns the grid with the node already selected in the editor's map view.
		ISelection sel = editor.getDesignEditor().getMapView().getSelection();
		if (sel instanceof MapperNodeSelection) {
			setTargetNode((MapperNodeSelection) sel);
		}
	}

	private void setTargetNode(MapperNodeSelection sel) {
		// Compares both values by identity and calls setTargetNode only when either one has
		// changed.
		if (sel.getTargetNode() != grid.getCurrentTargetNode()
				|| sel.getContextFunction() != grid.getContextFunction()) {
			grid.setTargetNode(sel.getTargetNode(), sel.getContextFunction());
		}
	}

	public VariablesGrid getVariablesGrid() {
		return grid;
	}

	public void setFocus() {
		grid.setFocus();
	}

	/**
	 * Removes the listeners added in createPartControl before the part is disposed.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(partListener);
		getSite().getPage().removeSelectionListener(selectionListener);
		grid.removeListeners();
		super.dispose();
	}
}
