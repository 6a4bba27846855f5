/*
 * Adds a menu action that removes the copy function from a target node. It is enabled only when
 * the node has an XML-type function together with a RepeatConstraint. Clicking it asks the data
 * model through proceedOnError, then has the map model remove the node's function.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.constraint.RepeatConstraint;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.views.actions.MenuItemListener;

public class RemoveCopyAction extends MenuItemListener {
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
    private DataModel _model;
    private MapperNodePeer _targetNode;

    public RemoveCopyAction(DataModel model, MapperNodePeer node){
        super(rsrcPkg.getString("lblRemoveCopy"));
        _model = model;
        _targetNode   = node;
    }

    public void handleEvent(Event event) {
        if (!_model.proceedOnError())
            return;

        // The function is removed without any confirmation beyond proceedOnError.
        _model.getMapModel().onRemoveFunction(_targetNode);
    }

    public boolean canPerform() {
        // function type 1 is a repeat
        if ((_targetNode.getFunction() != null) &&
            (_targetNode.getFunction().getType() == Function.XML) &&
            (_targetNode.getConstraint() instanceof RepeatConstraint))
        {
                // All three conditions must hold: a node with a repeat constraint but no XML
                // function, or an XML function without the repeat, gets no menu item.
                return true;
        }

        return false;
    }
}
