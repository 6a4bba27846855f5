/*
 * A menu action that reopens ReConfigureXQDialog to change either the target type or the source
 * parameters of the transformation's main function. After the dialog is confirmed, a warning must
 * also be accepted before the model is reconfigured.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.wizards.ReConfigureXQDialog;

import java.util.ResourceBundle;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.views.actions.MenuItemListener;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

/**
 * Changes the source types (parameters) or the target type (return type) of the transformation.
 */
public class ReconfigureAction extends MenuItemListener {
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
    private XqDataModel _model;
    private boolean _target;

    /**
     * The target flag fixes the mode: it picks the menu label here, and later the dialog mode and
     * the model call.
     */
    public ReconfigureAction(XqDataModel model, boolean target){
        super(target ? rsrcPkg.getString("lblEditTargetType") : rsrcPkg.getString("lblEditSourceTypes"));
        _model = model;
        _target = target;
    }

    public void handleEvent(Event event) {
        // If proceedOnError returns false, the action stops before any dialog is shown.
        if (!_model.proceedOnError())
            return;

        // The last argument is true when the source types are being edited.
        ReConfigureXQDialog dlg = new ReConfigureXQDialog(Display.getCurrent().getActiveShell(),
                                                          _model.getXQFile().getProject(), !_target);
        // The dialog is created before the current values are set, so its controls exist when they
        // are filled.
        dlg.create();
        if (_target)
            dlg.setReturnType(_model.getTargetType());
        else
            dlg.setParameters(_model.getMainFunction().getParameters());
        if (dlg.open() != Window.OK)
            return;

        // A warning is shown before changes are applied; declining it leaves the model untouched.
        MapModelInfo info = new MapModelInfo(false);
        info.setWarning(_target ? MapModelInfo.RECONFIGURE_TARGET : MapModelInfo.RECONFIGURE_SOURCE, null);
        if (!info.confirmMessageBox(_model.getEditor()))
            return;

        if (_target)
            _model.reconfigureTarget(dlg.getReturnType());
        else
            _model.reconfigureSource(dlg.getParameters());
    }

    /**
     * Requires a valid model state, a successful initialization, and a main function, since
     * handleEvent reads its parameters.
     */
    public boolean canPerform() {
        return _model.isStateValid() && !_model.initFailed() && _model.getMainFunction() != null;
    }
}
