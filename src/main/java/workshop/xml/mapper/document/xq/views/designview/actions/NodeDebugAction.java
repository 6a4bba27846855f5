/*
 * Adds a menu action that turns debugging on or off for one mapped target node. It asks the data
 * model through proceedOnError, then toggles the node's debugged flag in the map model. canPerform
 * limits the action to mapped element nodes that are not primitives, wildcards or roots, and have
 * no debugged ancestor.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.common.views.actions.MenuItemListener;

public class NodeDebugAction extends MenuItemListener {
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
    private MapperNodePeer _targetNode;
    private DataModel _model;

    public NodeDebugAction(DataModel model, MapperNodePeer node){
        // The label is chosen from the debugged state when the menu is built; handleEvent reads
        // the state again when clicked.
        super( (node.isDebugged()) ? rsrcPkg.getString("lblDebugEnableNode") :
                                     rsrcPkg.getString("lblDebugDisableNode"));
        _targetNode  = node;
        _model = model;
    }

    public void handleEvent(Event event) {
        if (!_model.proceedOnError())
            return;

        _model.getMapModel().onSetNodeDebugging(_targetNode, !_targetNode.isDebugged());
    }

    public boolean canPerform() {
        // A Java primitive element is rejected before the schema checks below run.
        if (_targetNode.isJavaPrimitiveElement())
            return false;

        return (!_targetNode.isAttributeNode() &&
                !SchemaNodeUtils.isNodeAny(_targetNode) &&
                !SchemaNodeUtils.isRoot(_targetNode) &&
                _targetNode.isMapped() && /* debug node of node which is not mapped is meaningless. */
                !SchemaNodeUtils.hasDebuggedParent(_targetNode));
    }
}
