/*
 * Shows and edits the expression behind the target node selected in a mapper design editor, as an
 * Eclipse view. Workbench part events and page selections drive it: when a design editor is
 * activated, its data model goes to the inner Panel and its map view selection is replayed; when
 * no design editor stays active, model and target are cleared. Panel stacks four expression pages
 * in one container, shows one at a time, and offers radio buttons for the expression type. Picking
 * a type can wrap the node's current function in a new if-then-else, FLWOR or typeswitch function
 * through the map model. Panel also listens to link changes on the model and re-applies the
 * current node. Both listeners use panel, so they are registered only after createPartControl has
 * built it.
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
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.function.ClauseFunction;
import workshop.xml.mapper.common.model.function.FlowerFunction;
import workshop.xml.mapper.common.model.function.IfThenElseFunction;
import workshop.xml.mapper.common.model.function.TypeswitchFunction;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.views.designview.FlowerExpressionPage;
import workshop.xml.mapper.document.xq.views.designview.FunctionExpressionPage;
import workshop.xml.mapper.document.xq.views.designview.IfThenElseExpressionPage;
import workshop.xml.mapper.document.xq.views.designview.MapView;
import workshop.xml.mapper.document.xq.views.designview.MapperNodeSelection;
import workshop.xml.mapper.document.xq.views.designview.TypeswitchExpressionPage;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

public class TargetExpression extends ViewPart {
	/**
	 * Labels are read once, when the class loads; ResourceBundle.getString throws
	 * MissingResourceException for an absent key, which would fail class initialization.
	 */
	private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle(
			"strings.workshop.xml.mapper.mapper"); //$NON-NLS-1$
	private static String EXPRESSION_TYPE = rsrcPkg
			.getString("lblExpressionType"); //$NON-NLS-1$
	private static String FUNCTION = rsrcPkg.getString("lblFunction"); //$NON-NLS-1$
	private static String IF_THEN_ELSE = rsrcPkg.getString("lblIfThenElse"); //$NON-NLS-1$
	private static String FLOWER = rsrcPkg.getString("lblFlower"); //$NON-NLS-1$
	private static String TYPESWITCH = rsrcPkg.getString("lblTypeswitch"); //$NON-NLS-1$

	/**
	 * Built in createPartControl and null until then; every listener below goes through it.
	 */
	private Panel panel;
	/**
	 * Panel assigns these four pages when it builds its container. Only the function page gets its
	 * control at once; the other three create theirs the first time they are shown.
	 */
	private FunctionExpressionPage pageFunctionExpr;
	private IfThenElseExpressionPage pageIfThenElseExpr;
	private FlowerExpressionPage pageFlowerExpr;
	private TypeswitchExpressionPage pageTypeswitchExpr;

	private IPartListener2 partListener = new IPartListener2() {
		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);

			// A design editor was activated, so its model is loaded and its current map view
			// selection is pushed through the selection listener.
			if (isDesignEditor(part)) {
				XqDataModel model = ((MapperEditor) part).getDataModel();
				panel.setModel(model);
				MapView mv = ((MapperEditor)part).getDesignEditor().getMapView();
				ISelection sel = mv.getSelection();
				// to ensure when 'activated' happen, the selection change
				// is applied
				selectionListener.selectionChanged(part, sel);
			} else {
				// Some other part was activated, for example this view itself. The panel is
				// cleared only if the page's active editor is not a design editor, so focusing
				// another view keeps the content of a mapper editor that is still open.
				if (!isDesignEditor(getSite().getPage().getActiveEditor())) {
					panel.setModel(null);
					// An empty target travels through the selection listener, which then disables
					// the buttons and clears every page's target.
					MapperNodeSelection fs = new MapperNodeSelection();
					fs.setTargetNode(null);
					selectionListener.selectionChanged(part, fs);
				}
			}
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		// Only closing a design editor clears the panel. A design editor activated afterwards
		// reloads its own model through partActivated.
		public void partClosed(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);
			if (isDesignEditor(part)) {
				panel.setModel(null);
				MapperNodeSelection fs = new MapperNodeSelection();
				fs.setTargetNode(null);
				selectionListener.selectionChanged(part, fs);
			}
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
			// Any selection that is not a mapper node selection is ignored, so the panel keeps its
			// last target.
			if (!(sel instanceof MapperNodeSelection)) {
				return;
			}

			MapperNodeSelection fs = (MapperNodeSelection) sel;
			MapperNodePeer targetNode = fs.getTargetNode();
			// Identity compare: the same node is not re-applied unless the selection forces it,
			// because setTargetNode re-runs the type switch logic.
			if (targetNode == panel.getCurrentTargetNode() && !fs.getForceSelection()) {
				return;
			}

			// The type buttons are enabled exactly when a target node exists.
			panel.enableButtons(targetNode != null);
			panel.setTargetNode(targetNode);
		}
	};
	
	/**
	 * A null part fails the instanceof test and so gives false, which lets callers pass
	 * getActiveEditor() directly.
	 */
	protected boolean isDesignEditor(IWorkbenchPart part) {
		if ( part instanceof MapperEditor && ((MapperEditor)part).getDesignEditor() != null) {
			return true;
		} else {
			return false; 
		}
	}

	public TargetExpression() {
		super();
	}

	public void createPartControl(Composite parent) {
		IWorkbenchPage page = getSite().getPage();
		panel = new Panel(parent);

		// Both listeners are removed again in dispose.
		page.addPartListener(partListener);

		page.addSelectionListener(selectionListener);

		// context sensitive help
		parent.addHelpListener(new TargetEpressionHelpListener());

		// check for an existing expressionEditor
		if(isDesignEditor(page.getActiveEditor())) {
			// retrieve the datamodel and give it to the panel
			MapperEditor editor = (MapperEditor) page.getActiveEditor();
			XqDataModel model = editor.getDataModel();
			panel.setModel(model);
			MapView mv = editor.getDesignEditor().getMapView();
			ISelection sel = mv.getSelection();
			// to ensure when 'activated' happen, the selection change is applied 
			selectionListener.selectionChanged(editor, sel);
		}
	}

	/**
	 * Panel picks the page to focus from the expression type shown last.
	 */
	public void setFocus() {
		panel.setFocus();
	}

	public void dispose() {
		// The page listeners are detached first so no event reaches the panel while its pages are
		// being disposed.
		getSite().getPage().removePartListener(partListener);
		getSite().getPage().removeSelectionListener(selectionListener);
		panel.dispose();
	}

	/**
	 * Returns null before createPartControl. The if-then-else, FLWOR and typeswitch pages may also
	 * lack a control until first shown.
	 */
	public FunctionExpressionPage getGeneralExpressionPage() {
		return pageFunctionExpr;
	}

	public IfThenElseExpressionPage getIfThenElseExpressionPage() {
		return pageIfThenElseExpr;
	}

	public FlowerExpressionPage getFlowerExpressionPage() {
		return pageFlowerExpr;
	}

	public TypeswitchExpressionPage getTypeswitchExpressionPage() {
		return pageTypeswitchExpr;
	}

	/**
	 * Abstract DialogPage contract with hooks for the model, the target node, the target function
	 * and focus.
	 */
	public static abstract class ExpressionPage extends DialogPage {
		public abstract void setModel(XqDataModel model);

		public abstract void setTargetNode(MapperNodePeer targetNode);

		public abstract void setTargetFunction(MapperNodePeer targetNode);

		public abstract void setFocus();
	}

	/**
	 * Owns the type radio buttons, the stacked page container, and the current model and target
	 * node that every listener and page call reads.
	 */
	private class Panel {
		Button rbtnGeneral, rbtnIfThenElse, rbtnFlower;
		Composite pnlExpressionContainer;
		Button rbtnTypeswitch;
		/**
		 * Starts as 0, the function type, which matches the page made visible first.
		 */
		int currExprType = 0;

		XqDataModel currModel;
		MapperNodePeer currTargetNode;

		public Panel(Composite parent) {
			createContents(parent);
		}

		/**
		 * Zero margins and spacing keep the type row and the page container flush; the container
		 * takes all remaining space.
		 */
		protected Control createContents(Composite parent) { 
			Composite pnlMain = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout();
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.verticalSpacing = 0;
			pnlMain.setLayout(gl);
			pnlMain.setLayoutData(new GridData(GridData.FILL_BOTH));

			createExpressionType(pnlMain);

			pnlExpressionContainer = createExpressionContainer(pnlMain);
			return pnlMain;
		}

		private void createExpressionType(Composite parent) {
			Composite pnlMain = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout();
			// One row holds the label and the four radio buttons. Each button starts disabled
			// until a target node is selected.
			gl.numColumns = 5;
			pnlMain.setLayout(gl);
			Label lblExpressionType = new Label(pnlMain, SWT.LEFT);
			lblExpressionType.setText(EXPRESSION_TYPE);
			GridData gridData = new GridData();
			gridData.verticalAlignment = GridData.CENTER;
			lblExpressionType.setLayoutData(gridData);

			rbtnGeneral = new Button(pnlMain, SWT.RADIO);
			rbtnGeneral.setText(FUNCTION);
			rbtnGeneral.setEnabled(false);
			rbtnGeneral.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onSelectExpressionType(0);
				}
			});

			rbtnIfThenElse = new Button(pnlMain, SWT.RADIO);
			rbtnIfThenElse.setText(IF_THEN_ELSE);
			rbtnIfThenElse.setEnabled(false);
			rbtnIfThenElse.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onSelectExpressionType(Function.IF_THEN_ELSE);
				}
			});

			rbtnFlower = new Button(pnlMain, SWT.RADIO);
			rbtnFlower.setText(FLOWER);
			rbtnFlower.setEnabled(false);
			rbtnFlower.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onSelectExpressionType(Function.FLOWER);
				}
			});

			rbtnTypeswitch = new Button(pnlMain, SWT.RADIO);
			rbtnTypeswitch.setText(TYPESWITCH);
			rbtnTypeswitch.setEnabled(false);
			rbtnTypeswitch.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onSelectExpressionType(Function.TYPESWITCH);
				}
			});
		}

		/**
		 * PageLayout gives every child the full client area, so the pages lie on top of one
		 * another and visibility decides which one is seen.
		 */
		private Composite createExpressionContainer(Composite parent) {
			Composite pnlMain = new Composite(parent, SWT.NONE);
			pnlMain.setLayout(new PageLayout());
			pnlMain.setLayoutData(new GridData(GridData.FILL_BOTH));

			pageFunctionExpr = new FunctionExpressionPage();
			pageFunctionExpr.createControl(pnlMain);
			pageIfThenElseExpr = new IfThenElseExpressionPage();
			pageFlowerExpr = new FlowerExpressionPage();
			pageTypeswitchExpr = new TypeswitchExpressionPage();
			return pnlMain;
		}

		public void enableButtons(boolean value) {
			rbtnGeneral.setEnabled(value);
			rbtnIfThenElse.setEnabled(value);
			rbtnFlower.setEnabled(value);
			rbtnTypeswitch.setEnabled(value);
		}

		// type codes: 0 function, 4 if-then-else, 5 FLWOR, 6 typeswitch
		public void setExpressionType(int type) {
			// Any code other than the three special ones, for example 0 or 3, checks the function
			// button. This method changes only radio state and the visible page, never the model.
			rbtnGeneral
					.setSelection(type != Function.IF_THEN_ELSE
							&& type != Function.FLOWER
							&& type != Function.TYPESWITCH);
			rbtnIfThenElse.setSelection(type == Function.IF_THEN_ELSE);
			rbtnFlower.setSelection(type == Function.FLOWER);
			rbtnTypeswitch.setSelection(type == Function.TYPESWITCH);

			if (type == Function.IF_THEN_ELSE) {
				showIfThenElseExprPanel();
			} else if (type == Function.FLOWER) {
				showFlowerExprPanel();
			} else if (type == Function.TYPESWITCH) {
				showTypeswitchExprPanel();
			} else {
				showGeneralExprPanel();
			}

			currExprType = type;
		}

		/**
		 * Keeps the pages and buttons in step with link edits by re-applying the current node
		 * after each significant change.
		 */
		private TreeMapModificationListener treeMapListener = new TreeMapModificationListener() {
			public void linkAdded(TreeMapEvent evt) {
				if (currTargetNode == null) {
					return;
				}
				if (evt.getIsSignificant()) {
					try {
						// Links from source to source do not affect the target expression and are
						// skipped.
						if (!evt.getMapLink().getSourceToSourceLink()) {
							// reset the type to set the state of buttons
							setTargetNode(currTargetNode);
						}
					} catch (Throwable e) {
						// Failures are logged rather than thrown, so they do not propagate out of
						// the link model's event dispatch.
						MapperPlugin.logError(e);
					}
				}
			}

			public void linkSelected(TreeMapEvent evt) {
			}

			public void linkRemoved(TreeMapEvent evt) {
				if (currTargetNode == null) {
					return;
				}
				if (currModel == null) {
					return;
				}
				if (evt.getIsSignificant()) {
					try {

						if (!evt.getMapLink().getSourceToSourceLink()) {
							// With no function left and no map model, or a map model that refuses
							// a new function, the buttons are disabled first. setTargetNode never
							// re-enables them, so they stay disabled.
							if (currTargetNode.getFunction() == null
									&& (currModel.getMapModel() == null || !currModel
											.getMapModel()
											.canAddFunction(
													currTargetNode,
													new MapModelInfo(true)))) {
								enableButtons(false);
								setTargetNode(currTargetNode);
							} else {
								setTargetNode(currTargetNode);
							}
						}
					} catch (Throwable e) {
						MapperPlugin.logError(e);
					}
				}
			}
		};

		public void setModel(XqDataModel model) {
			// Identity check: setting the same model again returns early without touching
			// listeners or pages.
			if (model == currModel) { // avoid re-registering the listeners for the same model
				return; 
			} 
			if (currModel != null && currModel.getLinkModel() != null) {
				currModel.getLinkModel().removeLinkModificationListener(
						treeMapListener);
			}
			currModel = model;
			if(currModel != null) {
				// Removing before adding means the listener is registered once, even if it was
				// already attached.
				if (currModel.getLinkModel() != null) {
					// the link model may not exist yet
					currModel.getLinkModel().removeLinkModificationListener(
							treeMapListener);
					currModel.getLinkModel().addLinkModificationListener(
							treeMapListener);
				}
			}
			// The pages always receive the model, including null when the panel is cleared.
			pageFunctionExpr.setModel(model);
			pageIfThenElseExpr.setModel(model);
			pageFlowerExpr.setModel(model);
			pageTypeswitchExpr.setModel(model);
		}

		public void setTargetNode(MapperNodePeer targetNode) {
			currTargetNode = targetNode;
			// The function page always exists, so it is updated unconditionally. The other pages
			// get the target only once their control exists; otherwise they receive it when first
			// shown.
			pageFunctionExpr.setTargetNode(targetNode);

			if (pageIfThenElseExpr.getControl() != null) {
				pageIfThenElseExpr.setTargetNode(targetNode);
			}

			if (pageFlowerExpr.getControl() != null) {
				pageFlowerExpr.setTargetNode(targetNode);
			}

			if (pageTypeswitchExpr.getControl() != null) {
				pageTypeswitchExpr.setTargetNode(targetNode);
			}

			// A null target leaves the radio selection and the visible page as they were.
			if (targetNode != null) {
				Function f = targetNode.getFunction();

				if (f != null) {
					// The node's own type is passed to onSelectExpressionType, so currType equals
					// newType and no new function is built; the call only shows the page and hands
					// it the node. With no function, 0 is passed, currType is 3, and the general
					// page is shown.
					setExpressionType(f.getType());
	
					onSelectExpressionType(f.getType());
				} else {
					setExpressionType(0);
	
					onSelectExpressionType(0);
				}
			}
		}
		
		public MapperNodePeer getCurrentTargetNode() {
			return currTargetNode;
		}

		/**
		 * Focus goes to the page matching currExprType; any code other than the three special ones
		 * falls to the function page.
		 */
		public void setFocus() {
			if (currExprType == Function.IF_THEN_ELSE) {
				pageIfThenElseExpr.setFocus();
			} else if (currExprType == Function.FLOWER) {
				pageFlowerExpr.setFocus();
			} else if (currExprType == Function.TYPESWITCH) {
				pageTypeswitchExpr.setFocus();
			} else {
				pageFunctionExpr.setFocus();
			}
		}

		/**
		 * The link listener is detached after the pages are disposed, while currModel is still
		 * set.
		 */
		public void dispose() {
			pageFunctionExpr.dispose();
			pageIfThenElseExpr.dispose();
			pageFlowerExpr.dispose();
			pageTypeswitchExpr.dispose();

			if (currModel != null && currModel.getLinkModel() != null) {
				currModel.getLinkModel().removeLinkModificationListener(
						treeMapListener);
			}
		}

		// Switches the target node's function to the chosen expression type,
		// wrapping an existing function; 3 stands for "no function".
		private void onSelectExpressionType(int newType) {
			// Example: for a node without a function, choosing if-then-else gives currType 3, so a
			// new IfThenElseFunction is added with onAddFunction. If the node already held a
			// different function, that function becomes the then branch and onChangeFunction
			// replaces it.
			Function function = currTargetNode.getFunction();
			int currType = function == null ? 
					3 : function.getType();

			if (newType == Function.IF_THEN_ELSE) {
				if (currTargetNode != null && currType != Function.IF_THEN_ELSE) {
					// When the model declines to proceed, the switch is abandoned, the function
					// radio is rechecked and currExprType is left unchanged.
					if (!currModel.proceedOnError() || !currModel.proceedOnError()) {
						rbtnGeneral.setSelection(true);
						return;
					}

					IfThenElseFunction ifThenElseFunction = new IfThenElseFunction(
							currTargetNode);
					if (function != null) {
						ifThenElseFunction.setThenExpression(function);
						currModel.getMapModel().onChangeFunction(
								currTargetNode, ifThenElseFunction);

					} else {
						currModel.getMapModel().onAddFunction(currTargetNode,
								ifThenElseFunction);
					}
				}

				// The page control is created on demand here and then given the node, so it reads
				// the function just installed.
				showIfThenElseExprPanel();
				pageIfThenElseExpr.setTargetNode(currTargetNode);
			} else if (newType == Function.FLOWER) {
				if (currTargetNode != null && currType != Function.FLOWER) {
					if (!currModel.proceedOnError() || !currModel.proceedOnError()) {
						rbtnGeneral.setSelection(true);
						return;
					}

					FlowerFunction flowerFunction = new FlowerFunction(
							currModel, currTargetNode);
					if (function != null) {
						// The existing function becomes the FLWOR return expression.
						flowerFunction.setReturnExpression(function);
						currModel.getMapModel().onChangeFunction(
								currTargetNode, flowerFunction);
					} else {
						currModel.getMapModel().onAddFunction(currTargetNode,
								flowerFunction);
					}
				}

				showFlowerExprPanel();
				pageFlowerExpr.setTargetNode(currTargetNode);
			} else if (newType == Function.TYPESWITCH) {
				if (currTargetNode != null && currType != Function.TYPESWITCH) {
					if (!currModel.proceedOnError() || !currModel.proceedOnError()) {
						rbtnGeneral.setSelection(true);
						return;
					}

					TypeswitchFunction typeswitchFunction = new TypeswitchFunction(
							currTargetNode);
					// A new typeswitch starts with one empty case clause, and any existing
					// function becomes its default.
					typeswitchFunction.addCaseClause(new ClauseFunction(
							currTargetNode));
					if (function != null) {
						typeswitchFunction.setDefaultFunction(function);
						currModel.getMapModel().onChangeFunction(
								currTargetNode, typeswitchFunction);

					} else {
						currModel.getMapModel().onAddFunction(currTargetNode,
								typeswitchFunction);
					}
				}

				showTypeswitchExprPanel();
				pageTypeswitchExpr.setTargetNode(currTargetNode);
			} else {
				// Choosing the function type never removes or rewrites a special function already
				// on the node; it only shows the general page.
				showGeneralExprPanel();
			}

			currExprType = newType;
		}

		private void showIfThenElseExprPanel() {
			pageFunctionExpr.setVisible(false);

			// Created lazily inside the stacked container, so PageLayout sizes it on the layout
			// call below.
			if (pageIfThenElseExpr.getControl() == null) {
				pageIfThenElseExpr
						.createControl(pnlExpressionContainer);
			}

			pageIfThenElseExpr.setVisible(true);

			if (pageFlowerExpr.getControl() != null) {
				pageFlowerExpr.setVisible(false);
			}

			if (pageTypeswitchExpr.getControl() != null) {
				pageTypeswitchExpr.setVisible(false);
			}
			pnlExpressionContainer.layout();
		}

		private void showFlowerExprPanel() {
			pageFunctionExpr.setVisible(false);

			if (pageIfThenElseExpr.getControl() != null) {
				pageIfThenElseExpr.setVisible(false);
			}

			if (pageFlowerExpr.getControl() == null) {
				pageFlowerExpr.createControl(pnlExpressionContainer);

			}
			pageFlowerExpr.setVisible(true);

			if (pageTypeswitchExpr.getControl() != null) {
				pageTypeswitchExpr.setVisible(false);
			}
			// Unlike the sibling methods, this also lays out every descendant of the container.
			pnlExpressionContainer.layout(true, true);
		}

		private void showTypeswitchExprPanel() {
			pageFunctionExpr.setVisible(false);

			if (pageIfThenElseExpr.getControl() != null) {
				pageIfThenElseExpr.setVisible(false);
			}

			if (pageFlowerExpr.getControl() != null) {
				pageFlowerExpr.setVisible(false);
			}

			// Created on first use, like the other special pages.
			if (pageTypeswitchExpr.getControl() == null) {
				pageTypeswitchExpr.createControl(pnlExpressionContainer);
			}

			pageTypeswitchExpr.setVisible(true);
			pnlExpressionContainer.layout();
		}

		/**
		 * The function page's control is built when the container is made, so it needs no null
		 * check.
		 */
		private void showGeneralExprPanel() {
			pageFunctionExpr.setVisible(true);

			if (pageIfThenElseExpr.getControl() != null) {
				pageIfThenElseExpr.setVisible(false);
			}

			if (pageFlowerExpr.getControl() != null) {
				pageFlowerExpr.setVisible(false);
			}

			if (pageTypeswitchExpr.getControl() != null) {
				pageTypeswitchExpr.setVisible(false);
			}
			pnlExpressionContainer.layout();
		}
	}

	private class PageLayout extends Layout {
		private Point minimumPageSize = new Point(400, 500);

		/**
		 * If both hints are given they are returned as is. Otherwise the size starts at 400×500,
		 * grows to the largest child's preferred size, and any single given hint overrides its own
		 * dimension. Example: children wanting 600×300 with no hints give 600×500; with wHint 350
		 * the result is 350×500.
		 */
		public Point computeSize(Composite composite, int wHint, int hHint,
				boolean force) {
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				return new Point(wHint, hHint);
			}

			composite.getClientArea();
			int x = minimumPageSize.x;
			int y = minimumPageSize.y;

			Control[] children = composite.getChildren();
			for (int i = 0; i < children.length; i++) {
				Point size = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT,
						force);
				x = Math.max(x, size.x);
				y = Math.max(y, size.y);
			}
			if (wHint != SWT.DEFAULT) {
				x = wHint;
			}
			if (hHint != SWT.DEFAULT) {
				y = hHint;
			}
			return new Point(x, y);
		}

		/**
		 * Each child gets the full client area size; its location is not set here.
		 */
		public void layout(Composite composite, boolean force) {
			Rectangle rect = composite.getClientArea();
			Control[] children = composite.getChildren();
			for (int i = 0; i < children.length; i++) {
				children[i].setSize(rect.width, rect.height);
			}
		}
	}

	/**
	 * Chooses the help context from the type of the current target node's function. A missing
	 * node, a missing function or any other type falls back to the default context.
	 */
	private class TargetEpressionHelpListener implements HelpListener,
			IViewHelpContextIds {

		// context sensitive help, chosen by the target node's expression type
		public void helpRequested(HelpEvent e) {
			MapperNodePeer targetNode = panel.getCurrentTargetNode();
			if (targetNode == null) {
				HelpSvc
						.displayHelp("com.bea.alsb.common.mapper.expressionView_default");
			} else {
				Function f = targetNode.getFunction();
				if (f == null) {
					HelpSvc
							.displayHelp("com.bea.alsb.common.mapper.expressionView_default");
				} else if (f.getType() == Function.IF_THEN_ELSE) {
					HelpSvc
							.displayHelp("com.bea.alsb.common.mapper.expressionView_ifThenElse");
				} else if (f.getType() == Function.FLOWER) {
					HelpSvc
							.displayHelp("com.bea.alsb.common.mapper.expressionView_forLetOrderWhereReturn");
				} else if (f.getType() == Function.TYPESWITCH) {
					HelpSvc
							.displayHelp("com.bea.alsb.common.mapper.expressionView_typeSwitch");
				} else {
					HelpSvc
							.displayHelp("com.bea.alsb.common.mapper.expressionView_default");
				}
			}
		}
	}

}
