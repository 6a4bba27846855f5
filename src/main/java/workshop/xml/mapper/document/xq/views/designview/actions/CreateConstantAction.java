/*
 * Adds a context-menu action that gives a target mapper node a constant value, or edits the
 * constant it already has. The constructor picks a create or update label from the node's function
 * at the time the menu is built. handleEvent shows a one-field input dialog pre-filled with any
 * existing constant. If the node holds some other function, the user must confirm before that
 * function is removed and replaced. After the map model is updated, the target tree's selection is
 * cleared and restored.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.views.actions.MenuItemListener;
import workshop.xml.mapper.document.xq.views.designview.MapView;

public class CreateConstantAction extends MenuItemListener {
	/**
	 * Both bundles are loaded once per class; only rsrcPkg is read in the code shown.
	 */
	private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
	private static ResourceBundle mapperRsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");

	private DataModel _model;
	private TreeViewer _tgtTree;
	private MapView _mapView;
	private MapperNodePeer _targetNode;
	
	public CreateConstantAction(DataModel model, MapView mapView, TreeViewer tgtTree, MapperNodePeer node) {
		// function type 2 is a constant
		super(node.getFunction() == null || node.getFunction().getType() != Function.CONSTANT  ? 
			  rsrcPkg.getString("lblCreateConstant") : rsrcPkg.getString("lblUpdateConstant"));
		this._model = model;
		_mapView = mapView;
		_tgtTree = tgtTree;
		_targetNode = node;
	}

	@Override
	public boolean canPerform() {
		// Both checks must pass: the data model must be in a valid state, and the map model must
		// accept a constant on this particular node.
		if (_model.isStateValid() && _model.getMapModel().canCreateConstant(_targetNode))
			return true;
		return false;
	}

	@Override
	public void handleEvent(Event event) {
		// Re-checked here because the model or node may have changed after the menu item was
		// enabled.
		if (!canPerform()) { return; }

		// if this is an existing constant, pass in its value
		String init = null;
		// Only an existing constant pre-fills the dialog; a node with any other function starts
		// with an empty field.
		if (_targetNode.getFunction() != null && _targetNode.getFunction().getType() == Function.CONSTANT)
			init = _targetNode.getFunction().toString();

		// show the dialog
		CreateConstantDialog dialog = new CreateConstantDialog(_tgtTree.getControl().getShell(), init);
		// OK is only reachable once the validator accepts the text, so the value read below is
		// non-empty.
		if (dialog.open() == Window.OK) {
			// if the current node has a variable or expression, confirm that the "Create Constant"
			// operation is okay. don't let it be applied if the user cancels the confirm dialog
			if (_targetNode.getFunction() != null && _targetNode.getFunction().getType() != Function.CONSTANT) {
				// The node is named for the warning as name@namespace, e.g. node "order" in
				// namespace "ns" gives "order@ns", or just "order" when the namespace is null.
				Object[] args = new Object[] { _targetNode.getNodeName() + ((_targetNode.getNamespaceUri() != null) ? "@"+_targetNode.getNamespaceUri() : "") };
				// proceedOnError and the confirmation are both asked for only when a non-constant
				// function is about to be replaced; either one returning false ends the action
				// with the model unchanged.
				if (!_model.proceedOnError()) { return; }
				MapModelInfo info = new MapModelInfo(false);
				info.setWarning("msgConstantFunction", args);
				if (!info.confirmMessageBox(_model.getEditor())) { return; }

				// if they agreed, then remove the function first
				_model.getMapModel().onRemoveFunction(_targetNode);
			}
			
			// now set the constant
			String value = dialog.getValue();
			// For a replacement, the old function was removed just above, so this call always
			// finds the node without a non-constant function.
			_model.getMapModel().onCreateConstant(_targetNode, value);
			
			// update the tree viewer
			ISelection selection = _tgtTree.getSelection();
			// Clearing the selection and then restoring the same one makes the viewer report a
			// selection change, so anything listening refreshes and shows the new constant.
			_tgtTree.setSelection(null);
			_tgtTree.setSelection(selection);			
		}
	}

	// constant dialog
	private class CreateConstantDialog extends InputDialog {
		public CreateConstantDialog(Shell parentShell, String value) {
			super(parentShell, rsrcPkg.getString("lblCreateConstant"), 
					rsrcPkg.getString("lblConstantValue"), value, new ConstantValidator());
		}
	}

	/**
	 * JFace InputDialog treats any non-null result as invalid and disables OK. An empty string
	 * blocks empty input without showing an error message; null accepts any other text, including
	 * whitespace.
	 */
	private static class ConstantValidator implements IInputValidator {
		public String isValid(String newText) {
			String result = null;

			if (newText.length() == 0)
				result = "";

			return result;
		}
	}

}
