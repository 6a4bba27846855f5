/*
 * Adds a menu action that flips whether a target node is nullable, which is shown to the user as
 * keeping or removing the node when it is empty. The label is fixed from the node's nullable state
 * when the action is built. The action applies only to optional nodes that already have a function
 * or constraint.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.views.actions.MenuItemListener;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

public class DiscardEmptyNodeAction extends MenuItemListener {
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
    private XqDataModel _model;
    private MapperNodePeer _targetNode;

    public DiscardEmptyNodeAction(XqDataModel model, MapperNodePeer node){
        super(node.isNullable()? rsrcPkg.getString("lblRetainEmptyNode") : rsrcPkg.getString("lblRemoveEmptyNode"));
        _model       = model;
        _targetNode  = node;
    }

    public void handleEvent(Event event) {
        try {
            // The new value is the negation of the current state, read at click time, so a stale
            // label still toggles correctly.
            _model.getMapModel().onSetNodeNullable(_targetNode, !_targetNode.isNullable());
        }
        catch (Throwable t) {
            // Any failure in the model update is logged rather than passed to the menu framework,
            // so the model keeps whatever state the failed call left.
            MapperPlugin.logError(t);
        }
    }

    public boolean canPerform() {
        return (_targetNode.isOptional() && (_targetNode.getFunction() != null || _targetNode.getConstraint() != null));
    }
}
