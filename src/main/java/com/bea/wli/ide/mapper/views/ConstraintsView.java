/*
 * Keeps a side view in step with the mapper design editor that is active and with the target node
 * selected in its map. Radio buttons show the node's constraint type and whether its expression
 * joins with and or or, and a stack of panels shows an empty panel, the where-clause page or the
 * group-keys page. A part listener picks up the data model of the active design editor. A
 * selection listener picks up the target node, and a link listener on the model's link model
 * redraws that node when links change. Every path ends in setTargetNode, which rebuilds all
 * controls from the node's constraint; the radio handlers ask the map model for a change and then
 * call it again.
 */
package com.bea.wli.ide.mapper.views;

import com.bea.ide.common.help.HelpSvc;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.MapperEditor;
import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.designview.GroupByKeysPage;
import workshop.xml.mapper.document.xq.views.designview.MapperNodeSelection;
import workshop.xml.mapper.document.xq.views.designview.WhereClausePage;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/**
 * Shows the constraint of the selected target node: its kind (repeat, union,
 * group), and the where clause or the group keys.
 */
public class ConstraintsView extends ViewPart {
	private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle(
			"strings.workshop.xml.mapper.mapper"); //$NON-NLS-1$
	private static ResourceBundle condPkg = ResourceUtil.getResourceBundle(
			"strings.workshop.xml.mapper.conditionbuilder"); //$NON-NLS-1$

	// constraint types: 1 repeat, 2 union, 3 group by, 4 group by child
	private static final int[] TYPES = { Constraint.REPEATABILITY, Constraint.UNION, Constraint.GROUP };
	/**
	 * Index i of TYPES, TYPE_LABELS and rbtnTypes refers to the same constraint type, so the three
	 * arrays must keep the same length and order.
	 */
	private static final String[] TYPE_LABELS = { rsrcPkg.getString("lblRepeat"),
			rsrcPkg.getString("lblUnion"), rsrcPkg.getString("lblGroup") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private Button[] rbtnTypes = new Button[TYPES.length];
	private Button rbtnAnd, rbtnOr;
	private Composite pnlPages, pnlEmpty;
	private StackLayout pagesLayout = new StackLayout();
	private WhereClausePage whereClausePage = new WhereClausePage();
	private GroupByKeysPage groupByKeysPage = new GroupByKeysPage();
	private XqDataModel currModel;
	private MapperNodePeer currTargetNode;
	/**
	 * True while setTargetNode writes the radios, so the handlers made in createRadio ignore any
	 * selection event raised by that write.
	 */
	private boolean ignoreEvent;

	private IPartListener2 partListener = new IPartListener2() {
		// A design editor becoming active replaces the model. Any other part clears the model only
		// when the active editor is no longer a design editor, so focusing another view keeps the
		// editor's constraints shown.
		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);
			if (isDesignEditor(part)) {
				showEditor((MapperEditor) part);
			} else if (!isDesignEditor(getSite().getPage().getActiveEditor())) {
				setModel(null);
			}
		}

		public void partClosed(IWorkbenchPartReference partRef) {
			// Closing a design editor clears the view only if the editor left active is not a
			// design editor as well.
			if (isDesignEditor(partRef.getPart(false))
					&& !isDesignEditor(getSite().getPage().getActiveEditor())) {
				setModel(null);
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

		public void partVisible(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
	};

	private ISelectionListener selectionListener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection sel) {
			// Only map selections count; any other selection on the page leaves the view as it is.
			if (!(sel instanceof MapperNodeSelection)) {
				return;
			}
			MapperNodeSelection fs = (MapperNodeSelection) sel;
			// A repeated selection of the node already shown rebuilds the controls only when the
			// selection forces it.
			if (fs.getTargetNode() != currTargetNode || fs.getForceSelection()) {
				setTargetNode(fs.getTargetNode());
			}
		}
	};

	// links change the constraints: show the current node again
	private TreeMapModificationListener linkListener = new TreeMapModificationListener() {
		public void linkAdded(TreeMapEvent evt) {
			// Added and removed links are handled alike.
			linkRemoved(evt);
		}

		public void linkRemoved(TreeMapEvent evt) {
			// Only significant changes, and only while a node is shown, redraw that node so its
			// constraint reflects the new links.
			if (evt.getIsSignificant() && currTargetNode != null) {
				setTargetNode(currTargetNode);
			}
		}

		public void linkSelected(TreeMapEvent evt) {
		}
	};

	/**
	 * The part listener and createPartControl call this test before casting the part to
	 * MapperEditor.
	 */
	protected boolean isDesignEditor(IWorkbenchPart part) {
		return part instanceof MapperEditor
				&& ((MapperEditor) part).getDesignEditor() != null;
	}

	public void createPartControl(Composite parent) {
		Composite pnlMain = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		pnlMain.setLayout(gl);

		Composite pnlType = new Composite(pnlMain, SWT.NONE);
		// Column count, worked: label + three type radios + separator + And + Or = 7 =
		// TYPES.length + 4, so all of them sit on one row.
		pnlType.setLayout(new GridLayout(TYPES.length + 4, false));
		new Label(pnlType, SWT.LEFT).setText(rsrcPkg.getString("lblConstraintType")); //$NON-NLS-1$
		for (int i = 0; i < TYPES.length; i++) {
			final int type = TYPES[i];
			rbtnTypes[i] = createRadio(pnlType, TYPE_LABELS[i], new Runnable() {
				public void run() {
					onSwitchConstraintType(type);
				}
			});
		}
		new Label(pnlType, SWT.SEPARATOR | SWT.VERTICAL).setLayoutData(new GridData(2, 16));
		rbtnAnd = createRadio(pnlType, condPkg.getString("btnAnd"), new Runnable() { //$NON-NLS-1$
			public void run() {
				onSwitchExpressionOp(true);
			}
		});
		rbtnOr = createRadio(pnlType, condPkg.getString("btnOr"), new Runnable() { //$NON-NLS-1$
			public void run() {
				onSwitchExpressionOp(false);
			}
		});

		// pnlPages stacks pnlEmpty and the two page controls; setTargetNode picks the one on top.
		pnlPages = new Composite(pnlMain, SWT.NONE);
		pnlPages.setLayout(pagesLayout);
		pnlPages.setLayoutData(new GridData(GridData.FILL_BOTH));
		pnlEmpty = new Composite(pnlPages, SWT.NONE);
		whereClausePage.createControl(pnlPages);
		groupByKeysPage.createControl(pnlPages);

		parent.addHelpListener(new HelpListener() {
			public void helpRequested(HelpEvent e) {
				// The help id follows the constraint shown at the moment of the request; see
				// getHelpContextId.
				HelpSvc.displayHelp(getHelpContextId());
			}
		});

		IWorkbenchPage page = getSite().getPage();
		page.addPartListener(partListener);
		page.addSelectionListener(selectionListener);
		// Starts with the empty panel and disabled radios, then loads an editor that is already
		// active when the view is built.
		setTargetNode(null);
		if (isDesignEditor(page.getActiveEditor())) {
			showEditor((MapperEditor) page.getActiveEditor());
		}
	}

	private Button createRadio(Composite parent, String text, final Runnable action) {
		Button rbtn = new Button(parent, SWT.RADIO);
		rbtn.setText(text);
		rbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT reports both the radio turned off and the one turned on; checking
				// getSelection runs the action only for the one turned on.
				if (!ignoreEvent && ((Button) e.widget).getSelection()) {
					action.run();
				}
			}
		});
		return rbtn;
	}

	private void showEditor(MapperEditor editor) {
		// setModel resets the target node to null, so the selection replayed next counts as a
		// change and the view shows the editor's current target node.
		setModel(editor.getDataModel());
		selectionListener.selectionChanged(editor, editor.getDesignEditor()
				.getMapView().getSelection());
	}

	private void setModel(XqDataModel model) {
		// The same model keeps its listener registration and the node that is shown.
		if (model == currModel) {
			return;
		}
		// Moves the link listener from the old model's link model to the new one, so only changes
		// to the shown model's links redraw the view; a null model or link model leaves it
		// unregistered.
		if (currModel != null && currModel.getLinkModel() != null) {
			currModel.getLinkModel().removeLinkModificationListener(linkListener);
		}
		currModel = model;
		if (model != null && model.getLinkModel() != null) {
			model.getLinkModel().addLinkModificationListener(linkListener);
		}
		whereClausePage.setModel(model);
		groupByKeysPage.setModel(model);
		setTargetNode(null);
	}

	private void setTargetNode(MapperNodePeer targetNode) {
		currTargetNode = targetNode;
		// No model or no node gives a null constraint, which drives every control to its empty
		// state.
		Constraint con = targetNode == null || currModel == null ? null : targetNode.getConstraint();
		int type = con == null ? Constraint.NONE : con.getType();
		// group covers both group kinds. For GROUP_CHILD no type radio is selected because TYPES
		// has no such entry, yet the keys page is shown.
		boolean group = type == Constraint.GROUP || type == Constraint.GROUP_CHILD;
		ignoreEvent = true;
		try {
			for (int i = 0; i < TYPES.length; i++) {
				// A radio is enabled only when the constraint type lies from REPEATABILITY to
				// GROUP and the map model allows a switch to that radio's type.
				rbtnTypes[i].setSelection(type == TYPES[i]);
				rbtnTypes[i].setEnabled(type >= Constraint.REPEATABILITY && type <= Constraint.GROUP
						&& currModel.getMapModel().canSwitchConstraintType(con, TYPES[i]));
			}
			// And and Or apply only to a where-clause expression of COMPLEX type; for group
			// constraints or simple expressions both are disabled and unselected.
			Expression expr = con == null || group ? null : con.getExpression();
			boolean complex = expr != null && expr.getType() == Expression.COMPLEX;
			rbtnAnd.setEnabled(complex);
			rbtnOr.setEnabled(complex);
			rbtnAnd.setSelection(complex && con.isAndExpression());
			rbtnOr.setSelection(complex && !con.isAndExpression());

			whereClausePage.setTargetNode(con == null || group ? null : targetNode);
			groupByKeysPage.setTargetNode(group ? targetNode : null);
		} catch (Throwable e) {
			// A failure while filling the controls is logged, not thrown, and finally resets
			// ignoreEvent so the radios keep working afterwards.
			MapperPlugin.logError(e);
		} finally {
			ignoreEvent = false;
		}
		// Chosen after the try, so the panel still switches if filling failed: a null constraint
		// shows pnlEmpty, a group shows the keys page, anything else the where page. layout() is
		// what makes StackLayout show the new top control.
		pagesLayout.topControl = con == null ? pnlEmpty
				: group ? groupByKeysPage.getControl() : whereClausePage.getControl();
		pnlPages.layout();
	}

	private void onSwitchConstraintType(int type) {
		Constraint con = currTargetNode.getConstraint();
		// proceedOnError gates the change. setTargetNode runs either way, so the radios return to
		// the model's state when the switch is refused or changes nothing.
		if (con.getType() != type && currModel.proceedOnError()) {
			currModel.getMapModel().onSwitchConstraintType(con, type);
		}
		setTargetNode(currTargetNode);
	}

	private void onSwitchExpressionOp(boolean andOp) {
		Constraint con = currTargetNode.getConstraint();
		// Same flow as onSwitchConstraintType, for the and/or choice of the expression.
		if (con.isAndExpression() != andOp && currModel.proceedOnError()) {
			currModel.getMapModel().onSwitchExpressionOp(con, andOp);
		}
		setTargetNode(currTargetNode);
	}

	private String getHelpContextId() {
		// GROUP_CHILD shares the group help; no node or no constraint gives the default help.
		Constraint con = currTargetNode == null ? null : currTargetNode.getConstraint();
		int type = con == null ? Constraint.NONE : con.getType();
		if (type == Constraint.REPEATABILITY) {
			return IViewHelpContextIds.CONSTRAINTSVIEW_REPEATIBILITY;
		} else if (type == Constraint.UNION) {
			return IViewHelpContextIds.CONSTRAINTSVIEW_UNION;
		} else if (type == Constraint.GROUP || type == Constraint.GROUP_CHILD) {
			return IViewHelpContextIds.CONSTRAINTSVIEW_GROUP;
		}
		return IViewHelpContextIds.CONSTRAINTSVIEW_DEFAULT;
	}

	public void setFocus() {
		// Focus goes to the keys page when it is on top; otherwise it goes to the where page, also
		// while the empty panel is showing.
		if (pagesLayout.topControl == groupByKeysPage.getControl()) {
			groupByKeysPage.setFocus();
		} else {
			whereClausePage.setFocus();
		}
	}

	public void dispose() {
		// Unregisters everything registered in createPartControl and setModel, so neither the page
		// nor the link model calls into the disposed view.
		getSite().getPage().removePartListener(partListener);
		getSite().getPage().removeSelectionListener(selectionListener);
		if (currModel != null && currModel.getLinkModel() != null) {
			currModel.getLinkModel().removeLinkModificationListener(linkListener);
		}
		whereClausePage.dispose();
		groupByKeysPage.dispose();
		super.dispose();
	}

	/**
	 * The contract of a page in the stack: it gets the model, then the target node (null clears
	 * it), and takes focus when the view does.
	 */
	public static abstract class ConstraintsPage extends DialogPage {
		public abstract void setModel(XqDataModel model);

		public abstract void setTargetNode(MapperNodePeer targetNode);

		public abstract void setFocus();
	}
}
