/*
 * Adds a menu action that either redefines a wildcard node through a substitution wizard or turns
 * an earlier redefinition back into a wildcard. Both paths end with one call to
 * onSetWildcardRedefined on the map model, passing the node, an XqParameter and the target flag. A
 * new redefinition takes its parameter from the wizard. A revert passes null. canPerform offers
 * the action on non-attribute, non-primitive nodes that are wildcards or already redefiners.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.wizards.MapperSubstitutionWizard;

import java.util.ResourceBundle;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.util.SchemaNodeUtils;
import workshop.xml.mapper.common.views.actions.MenuItemListener;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;

public class RedefineWildcardAction extends MenuItemListener{
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
    private MapperNodePeer  _mapNode;
    private DataModel _model;
    /**
     * Tells whether the node belongs to the target tree; the wizard receives its negation, and the
     * map model receives it unchanged.
     */
    private boolean _target;

    public RedefineWildcardAction(DataModel model, MapperNodePeer node, boolean target){
        super(!node.isRedefiner() ?  rsrcPkg.getString("lblRedefineWildcardNode") :
                                     rsrcPkg.getString("lblRevertBackToWildcardNode"));
        _mapNode = node;
        _model = model;
        _target = target;
    }

    public void handleEvent(Event event) {
        if (!_model.proceedOnError())
            return;

        XqParameter xqParam = null;
        // Only a node that is not yet a redefiner opens the wizard; for a redefiner, xqParam stays
        // null, which the map model call receives as a revert.
        if (!_mapNode.isRedefiner()){
            MapperSubstitutionWizard wizard = new MapperSubstitutionWizard(!_target, _mapNode,
                                                                           _model.getXQFile());

            // The wizard is parented on the currently active shell, so this must run on the UI
            // thread.
            WizardDialog dlg = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
            dlg.setBlockOnOpen(true);
            dlg.create();
            // The shell exists only after create(), so sizing and activating it have to come after
            // that call and before open().
            dlg.getShell().setSize(500, 500);
            
            dlg.getShell().setVisible(true);
            dlg.getShell().setEnabled(true);
            dlg.getShell().setFocus();
            dlg.getShell().setActive();
            
            
            // With setBlockOnOpen(true), open() waits until the wizard closes, so the parameter is
            // read only after the user finishes.
            if (dlg.open() == WizardDialog.OK){
                xqParam = wizard.getXqParameter();
            }
        }
        /* set parameter name to null if it is already defined. */
        _model.getMapModel().onSetWildcardRedefined(_mapNode, xqParam, _target);
    }

    public boolean canPerform() {
        if (_mapNode.isJavaPrimitiveElement())
            return false;

        if (_mapNode.isAttributeNode())
            return false;

        // A redefiner can always be reverted, even though it no longer counts as a wildcard for
        // the check below.
        if (_mapNode.isRedefiner())
            return true;

        return SchemaNodeUtils.isNodeAny(_mapNode);
    }
}
