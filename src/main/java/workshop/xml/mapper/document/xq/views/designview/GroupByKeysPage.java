/*
 * Builds and drives a page for editing the grouping keys of a group constraint on a mapper target
 * node. createControl lays out a schema tree on the left and, on the right, a read-only staging
 * field, the current key list and Add/Remove buttons. It must run before setModel or
 * setTargetNode, because both call reset, which touches those widgets. setModel owns the schema
 * panel, and setTargetNode loads the constraint through setup and setKeys. A leaf picked in the
 * tree is staged by the selection listener, onAdd turns it into a SourcePath, and both onAdd and
 * onRemove send the whole key list to the map model.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.views.ConstraintsView;
import com.bea.wli.ide.typesystem.core.xsd.QNamePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.Constraint;
import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.constraint.GroupChildConstraint;
import workshop.xml.mapper.common.model.constraint.GroupConstraint;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.views.MapperSchemaPanel;
import workshop.xml.mapper.common.views.events.IMapperSchemaPanelListener;
import workshop.xml.mapper.common.views.events.MapperSchemaPanelEvent;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

/**
 * A ConstraintPage used for specifying Grouping Keys.
 */
public class GroupByKeysPage extends ConstraintsView.ConstraintsPage {

	/**
	 * Loaded once when the class is initialised; every label string below is read from it at that
	 * time, so a missing key fails class loading rather than page creation.
	 */
	private static ResourceBundle rsrcPkg = ResourceUtil
			.getResourceBundle("strings.workshop.xml.mapper.mapper");
	private static String GROUP_KEYS = rsrcPkg.getString("lblGroupKeys");
	private static String KEY_FIELD = rsrcPkg.getString("lblKeyField");
	private static String SELECT_GROUP_KEY = rsrcPkg
			.getString("lblSelectGroupKey");
	private static String KEY_FIELD_LIST = rsrcPkg.getString("captionKeyFieldList");
	private static String ADD_BUTTON_LABEL = rsrcPkg.getString("lblAdd");
	private static String REMOVE_BUTTON_LABEL = rsrcPkg.getString("lblRemove");

	// cell background
	private static RGB LABEL_BACKGROUND = new RGB(0xE7, 0xE3, 0xE7);
	private static RGB CAPTION_ACTIVE_RGB = new RGB(165, 186, 214);
	private static RGB CAPTION_INACTIVE_RGB = new RGB(239, 239, 239); // 0xEFEFEF

	// components
	private MapperSchemaPanel groupKeySelector;
	private List lstKeyFields;
	private Text txtGroupKey;
	private ToolItem btnAdd, btnRemove;
	private Composite pnlSchemaTree;

	// data members
	private DataModel model;
	/**
	 * Node whose constraint is being edited; reset clears it, so setTargetNode assigns it only
	 * after calling reset.
	 */
	private MapperNodePeer targetNode;
	/**
	 * First source path of a GROUP constraint, set only by setup; getKey builds new keys relative
	 * to its last node, so it must be set before onAdd can stage a key.
	 */
	private SourcePath constraintSrcPath;
	/**
	 * Leaf node picked in the tree and shown in txtGroupKey; non-null only while it is staged and
	 * not yet added.
	 */
	private MapperNodePeer selectedKeyNode;

	/**
	 * Tree selections are handled on the workbench display thread via asyncExec, so the widget
	 * updates below run later, not inside the event call.
	 */
	private IMapperSchemaPanelListener keySelectionListener = new IMapperSchemaPanelListener() {
		public void selectionChanged(MapperSchemaPanelEvent event) {
			final MapperNodePeer newSelection = event.getNewSelection();
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						// Only leaves (no children) can become keys; selecting a non-leaf or
						// clearing the selection empties the staging field and disables Add.
						if (newSelection != null
								&& newSelection.getChildNodeCount() <= 0) {
							txtGroupKey.setText(newSelection.getNodeQName());
							selectedKeyNode = newSelection;

							// if selectedKeyNode is already in listbox, disable Add
							// button
							boolean newKeyExists = false;
							// Duplicates are found by comparing the node's QName string with each
							// list item's text. For example, picking a leaf whose QName text is
							// already listed stages it but leaves Add disabled.
							for (int i = 0; i < lstKeyFields.getItemCount(); ++i) {
								if (lstKeyFields.getItem(i).equals(
										newSelection.getNodeQName())) {
									newKeyExists = true;
									break;
								}
							}
							btnAdd.setEnabled(!newKeyExists);
						} else {
							txtGroupKey.setText("");
							selectedKeyNode = null;
							btnAdd.setEnabled(false);
						}
					} catch (Throwable th) {
						MapperPlugin.logError(th);
					}
				}
			});
		}
	};

	// ************** DESIGNVIEWPAGE LIFECYCLE METHODS ******************

	@Override
	public void setModel(XqDataModel model) {
		// reset runs first, while the old panel still exists, because it clears that panel's
		// schema type.
		this.reset();
		// The panel is kept when the same model is passed again and rebuilt only when the model
		// changes; a null model leaves no panel at all.
		if (groupKeySelector != null && model != this.model) {
			groupKeySelector.dispose();
			groupKeySelector = null;
		}
		this.model = model;
		if (model != null && groupKeySelector == null) {
			groupKeySelector = new MapperSchemaPanel(pnlSchemaTree, SWT.NONE, model);
			groupKeySelector.setLayoutData(new GridData(GridData.FILL_BOTH));
			// The parent is laid out again so the newly created panel gets its size inside the
			// existing tree area.
			pnlSchemaTree.layout();
			groupKeySelector.addSelectionListener(this.keySelectionListener);
		}
	}

	@Override
	public void setTargetNode(MapperNodePeer targetNode) {
		// Every call starts from a cleared page, so a null node or a non-group constraint leaves
		// the page empty with both buttons disabled.
		this.reset();
		this.targetNode = targetNode;
		if (targetNode != null && targetNode.getConstraint() != null) {
			int type = targetNode.getConstraint().getType();

			// 3 = group by, 4 = group by child
			if (type == Constraint.GROUP || type == Constraint.GROUP_CHILD) {
				this.setup();
			}
		}
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// Only the listener is detached here; the panel itself is disposed in setModel when the
		// model changes.
		if (groupKeySelector != null)
			groupKeySelector.removeSelectionListener(this.keySelectionListener);
	}

	// ************** UI CREATION ******************

	public void createControl(Composite parent) {

		Composite pnlGroupByKeys = new Composite(parent, SWT.NONE);
		GridLayout outerLayout = new GridLayout();
		// Two columns: the title spans both, then the key selector takes the left cell and
		// pnlRight the right.
		outerLayout.numColumns = 2;
		outerLayout.marginHeight = 0;
		outerLayout.marginWidth = 0;
		outerLayout.verticalSpacing = 0;
		outerLayout.horizontalSpacing = 0;
		pnlGroupByKeys.setLayout(outerLayout);
		pnlGroupByKeys.setLayoutData(new GridData(GridData.FILL_BOTH));

		// *****************************
		{
			Label lblTitle = new Label(pnlGroupByKeys, SWT.BORDER);
			lblTitle.setText("    " + GROUP_KEYS);
			lblTitle.setBackground(new Color(lblTitle.getDisplay(),
					LABEL_BACKGROUND));
			FontData[] fontDataTitle = lblTitle.getFont().getFontData();
			// Only the first FontData entry is made bold and used to build the title font.
			fontDataTitle[0].setStyle(SWT.BOLD);
			lblTitle.setFont(new Font(lblTitle.getDisplay(), fontDataTitle[0]));
			GridData lblTitleLayout = new GridData(GridData.FILL_HORIZONTAL);
			lblTitleLayout.heightHint = 18;
			lblTitleLayout.horizontalSpan = 2;
			lblTitle.setLayoutData(lblTitleLayout);
		}

		createKeySelector(pnlGroupByKeys);

		Composite pnlRight = new Composite(pnlGroupByKeys, SWT.NONE);
		GridLayout pnlRightLayout = new GridLayout();
		pnlRightLayout.numColumns = 2;
		pnlRightLayout.marginHeight = 0;
		pnlRightLayout.marginWidth = 0;
		pnlRightLayout.verticalSpacing = 0;
		pnlRightLayout.horizontalSpacing = 0;
		pnlRight.setLayout(pnlRightLayout);
		pnlRight.setLayoutData(new GridData(GridData.FILL_BOTH));

		// *****************************
		createKeyList(pnlRight);

		createButtonBar(pnlRight);

		// Must come after createKeyList and createButtonBar, since reset uses the list, the text
		// field and both buttons.
		this.reset();
		// Set the value to the control.
		setControl(pnlGroupByKeys);
	}

	private void createKeySelector(Composite parent) {
		Composite pnlGroupKeySelector = new Composite(parent, SWT.NONE);
		GridLayout outerLayout = new GridLayout();
		outerLayout.numColumns = 1;
		outerLayout.marginHeight = 4;
		outerLayout.marginWidth = 4;
		outerLayout.verticalSpacing = 2;
		outerLayout.horizontalSpacing = 4;
		pnlGroupKeySelector.setLayout(outerLayout);
		GridData pnlGroupByKeySelectorLayout = new GridData(
				GridData.VERTICAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING
						| GridData.GRAB_VERTICAL);
		// The selector column has a fixed preferred width of 300 pixels, while the right panel
		// fills the remaining space.
		pnlGroupByKeySelectorLayout.widthHint = 300;
		pnlGroupKeySelector.setLayoutData(pnlGroupByKeySelectorLayout);

		// *****************************
		{
			Label lblSelectGroupKey = new Label(pnlGroupKeySelector,
					SWT.CENTER | SWT.BORDER);
			lblSelectGroupKey.setText(SELECT_GROUP_KEY);
			lblSelectGroupKey.setBackground(new Color(lblSelectGroupKey
					.getDisplay(), CAPTION_INACTIVE_RGB));
			GridData lblAvailableLayout = new GridData(GridData.FILL_HORIZONTAL);
			lblAvailableLayout.heightHint = 18;
			lblSelectGroupKey.setLayoutData(lblAvailableLayout);
		}

		// *****************************
		{
			// SWT.CENTER is SWT.EMBEDDED for a Composite: a plain one holds the schema panel
			pnlSchemaTree = new Composite(pnlGroupKeySelector, SWT.BORDER);
			GridLayout pnlSchemaTreeLayout = new GridLayout();
			pnlSchemaTree.setLayout(pnlSchemaTreeLayout);
			// The column count is set after setLayout, which still works because GridLayout reads
			// its fields each time it lays out.
			pnlSchemaTreeLayout.numColumns = 1;
			pnlSchemaTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
					true, true));
		}
	}

	private void createKeyList(Composite parent) {
		Composite pnlKeys = new Composite(parent, SWT.NONE);
		GridLayout pnlKeysLayout = new GridLayout();
		pnlKeysLayout.numColumns = 1;
		pnlKeysLayout.marginHeight = 4;
		pnlKeysLayout.marginWidth = 4;
		pnlKeysLayout.verticalSpacing = 2;
		pnlKeysLayout.horizontalSpacing = 4;
		pnlKeys.setLayout(pnlKeysLayout);
		pnlKeys.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_BEGINNING));

		// *****************************
		{
			Label lblKeyField = new Label(pnlKeys, SWT.LEFT);
			lblKeyField.setText(KEY_FIELD);
			lblKeyField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

		// *****************************
		txtGroupKey = new Text(pnlKeys, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		GridData txtGroupKeyLayout = new GridData(GridData.FILL_HORIZONTAL);
		txtGroupKey.setLayoutData(txtGroupKeyLayout);

		// *****************************
		{
			Label lblCurrentKeys = new Label(pnlKeys, SWT.CENTER | SWT.BORDER);
			lblCurrentKeys.setText(KEY_FIELD_LIST);
			lblCurrentKeys.setBackground(new Color(lblCurrentKeys
					.getDisplay(), CAPTION_INACTIVE_RGB));
			GridData lblCurrentKeysLayout = new GridData(
					GridData.FILL_HORIZONTAL);
			lblCurrentKeysLayout.heightHint = 18;
			lblCurrentKeys.setLayoutData(lblCurrentKeysLayout);
		}

		// *****************************
		lstKeyFields = new List(pnlKeys, SWT.BORDER);
		// The key list grabs both directions so it takes all spare space in the right-hand panel.
		GridData lstKeysLayout = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		lstKeyFields.setLayoutData(lstKeysLayout);
	}

	private void createButtonBar(Composite parent) {

		Composite pnlButtons = new Composite(parent, SWT.NONE);
		GridLayout pnlButtonsLayout = new GridLayout();
		pnlButtonsLayout.numColumns = 1;
		// Evaluates to 18 pixels of top and bottom margin around the toolbar.
		pnlButtonsLayout.marginHeight = 30 - 12;
		pnlButtonsLayout.marginWidth = 4;
		pnlButtonsLayout.verticalSpacing = 2;
		pnlButtonsLayout.horizontalSpacing = 4;
		pnlButtons.setLayout(pnlButtonsLayout);
		pnlButtons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		// *****************************
		ToolBar tb = new ToolBar(pnlButtons, SWT.RIGHT
				| SWT.VERTICAL | SWT.FLAT);

		// ADD BUTTON
		btnAdd = new ToolItem(tb, SWT.PUSH);
		btnAdd.setText(ADD_BUTTON_LABEL);
		btnAdd.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(
				"IMG_TOOL_NEW_WIZARD"));
		btnAdd.setDisabledImage(PlatformUI.getWorkbench().getSharedImages()
				.getImage("IMG_TOOL_NEW_WIZARD_DISABLED"));
		btnAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				onAdd();
			}
		});

		// REMOVE BUTTON
		btnRemove = new ToolItem(tb, SWT.PUSH);
		btnRemove.setText(REMOVE_BUTTON_LABEL);
		btnRemove.setImage(PlatformUI.getWorkbench().getSharedImages()
				.getImage("IMG_TOOL_DELETE"));
		btnRemove.setDisabledImage(PlatformUI.getWorkbench().getSharedImages()
				.getImage("IMG_TOOL_DELETE_DISABLED"));
		btnRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				onRemove();
			}
		});
	}

	// ************** UI LOGIC ******************

	private void reset() {
		// Brings the widgets and the editing state back to empty; the schema panel is also
		// cleared, so the tree shows nothing until setup sets a schema type.
		lstKeyFields.removeAll();
		txtGroupKey.setText("");
		this.btnAdd.setEnabled(false);
		this.btnRemove.setEnabled(false);
		if (groupKeySelector != null) {
			groupKeySelector.setSchemaType(null);
		}
		this.targetNode = null;
		this.constraintSrcPath = null;
		this.selectedKeyNode = null;
	}

	private void setup() {

		// Only GROUP constraints load a schema into the tree; for GROUP_CHILD the tree stays empty
		// and only the keys are shown.
		Constraint constraint = this.targetNode.getConstraint();
		if (constraint.getType() == Constraint.GROUP) {
			this.constraintSrcPath = (SourcePath) constraint.getSourcePaths()
					.get(0);
			java.util.List<MapperNodePeer> src = constraintSrcPath.getPath();
			// Each node of the constraint's source path becomes a QName, in the order getPath
			// returns them, forming the path the panel uses to find its root type.
			QName[] schemaDerivationPath = new QName[src.size()];
			for (int i = 0; i < src.size(); ++i) {
				MapperNodePeer node = src.get(i);
				schemaDerivationPath[i] = new QName(node.getNamespaceUri(),
						node.getLocalName());
			}
			QNamePath qNamePath = new QNamePath(schemaDerivationPath);
			MapperNodePeer rootNode = groupKeySelector
					.setSchemaType(qNamePath);
			// When the panel resolves a root node, the model assigns namespace prefixes to it.
			if (rootNode != null)
				this.model.setNamespacePrefix(rootNode);
		}
		this.setKeys(constraint);
		// After loading, the last key is selected so Remove has a target.
		if (lstKeyFields.getItemCount() > 0) {
			lstKeyFields.select(lstKeyFields.getItemCount() - 1);
			// Remove is enabled only for GROUP constraints, so a GROUP_CHILD page lists its
			// parent's keys without letting them be removed.
			this.btnRemove.setEnabled(constraint.getType() == Constraint.GROUP);
		}
	}

	private void setKeys(Constraint cst) {
		GroupConstraint constraint = null;
		// Any type other than GROUP is cast to GroupChildConstraint, and the keys of its parent
		// group are shown.
		if (cst.getType() == Constraint.GROUP){
			constraint = (GroupConstraint)cst;
		}
		else {
			GroupChildConstraint childConstraint = (GroupChildConstraint)cst;
			constraint = childConstraint.getParent();
		}
		java.util.List<SourcePath> keys = constraint.getKeys();
		// A null or empty key list leaves the list box empty.
		if (keys == null || keys.isEmpty())
			return;
		SourcePath keyPath;
		MapperNodePeer keyNode;
		for (int i = 0; i < keys.size(); ++i) {
			keyPath = keys.get(i);
			keyNode = keyPath.getLastNode();
			lstKeyFields.add(keyNode.getNodeQName());
			// Each key's SourcePath is stored under the item's QName text, which is also how
			// getKeys reads it back.
			lstKeyFields.setData(keyNode.getNodeQName(), keyPath);
		}
	}

	private void onAdd() {
		// The model can veto the edit; when proceedOnError returns false, nothing changes and the
		// model is not notified.
		if (!this.model.proceedOnError()) return;
		
		if (selectedKeyNode != null) {
			// The staged QName becomes both the list item and the lookup key for its SourcePath.
			lstKeyFields.add(txtGroupKey.getText());
			SourcePath key = this.getKey();
			lstKeyFields.setData(txtGroupKey.getText(), key);
			// Select the last item.
			lstKeyFields.select(lstKeyFields.getItemCount() - 1);
			this.btnAdd.setEnabled(false);
			this.btnRemove.setEnabled(true);

			// Reset the staging area.
			txtGroupKey.setText("");
			this.selectedKeyNode = null;
		}
		// The full list is sent even when nothing was staged, so the map model always receives the
		// list as currently shown.
		java.util.List<SourcePath> keys = this.getKeys();
		this.model.getMapModel().onChangeKeys((GroupConstraint)(this.targetNode.getConstraint()), keys);
		
	}

	private void onRemove() {
		// Gated by the model the same way as onAdd.
		if (!this.model.proceedOnError()) return;
		
		lstKeyFields.remove(lstKeyFields.getSelectionIndex());
		// Select the last item.
		lstKeyFields.setSelection(lstKeyFields.getItemCount() - 1);
		this.btnRemove.setEnabled(lstKeyFields.getItemCount() > 0);
		
		java.util.List<SourcePath> keys = this.getKeys();
		this.model.getMapModel().onChangeKeys((GroupConstraint)(this.targetNode.getConstraint()), keys);
	}

	/**
	 * Walks parent links up from the node, then reverses the list so it runs root first. For
	 * example, leaf c under b under a gives [a, b, c].
	 */
	private java.util.List<MapperNodePeer> getPath(MapperNodePeer node) {
		java.util.List<MapperNodePeer> nodes = new ArrayList<MapperNodePeer>();
		MapperNodePeer child = node;
		nodes.add(child);
		while (child.getParentNode() != null) {
			child = child.getParentNode();
			nodes.add(child);
		}
		Collections.reverse(nodes);
		return nodes;
	}

	/**
	 * Depends on setup having set constraintSrcPath; the new key is built from the chain from the
	 * root down to the staged leaf, relative to the constraint path's last node.
	 */
	private SourcePath getKey() {
		java.util.List<MapperNodePeer> nodes = getPath(this.selectedKeyNode);
		return SourcePath.getSourcePath(this.constraintSrcPath.getLastNode(),
				nodes);
	}

	private java.util.List<SourcePath> getKeys() {
		java.util.List<SourcePath> keys = new ArrayList<SourcePath>();
		SourcePath sp;
		// Keys are returned in list order; any item with no stored SourcePath is skipped.
		for (int i = 0; i < lstKeyFields.getItemCount(); ++i) {
			sp = (SourcePath) lstKeyFields.getData(lstKeyFields.getItem(i));
			if (sp != null) {
				keys.add(sp);
			}
		}
		return keys;
	}

	/**
	 * Returns the schema panel used to select group keys.
	 */
	public MapperSchemaPanel getGroupKeySelector() {
		// Null until setModel receives a non-null model, and null again after setModel changes the
		// model to null.
		return this.groupKeySelector;
	}
}
