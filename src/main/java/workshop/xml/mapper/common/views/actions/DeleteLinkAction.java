/*
 * A context-menu action that removes a caller-supplied list of selected links. The data model can
 * stop the action first. The map model then reports whether the removal is allowed. A warning with
 * a description is shown for confirmation, and declining it stops the removal.
 */
package workshop.xml.mapper.common.views.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.map.MapModelInfo;

public class DeleteLinkAction extends MenuItemListener {

  private static final long serialVersionUID = 1L;
  private static ResourceBundle rsrcPkg      = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
  private DataModel            _model;
  private List                 _lstSelLinks;

  public DeleteLinkAction(DataModel model, List selLinks) {
    // The label is plural only when more than one link is selected, so a list of one or zero links
    // gets the singular label.
    super( selLinks.size() > 1 ? rsrcPkg.getString("lblDeleteLinks")
                              : rsrcPkg.getString("lblDeleteLink"));
    _model = model;
    _lstSelLinks = selLinks;
  }

  public void handleEvent(Event event) {
    if (!_model.proceedOnError()) {
      return;
    }
    MapModelInfo info = _model.getMapModel().canRemoveLinks(_lstSelLinks);
    // result type 1 asks the user to confirm before removing
    if (info._resultType == MapModelInfo.WARNING &&
      info._messageDescription != null) {
      if (!info.confirmMessageBox(_model.getEditor()))
        return;
    }
    // The same list checked by canRemoveLinks is the one removed.
    _model.getMapModel().removeLinks(_lstSelLinks);
  }

  public boolean canPerform() {
    // An empty list still counts as performable; only a null list disables the action.
    if (_lstSelLinks != null) {
      return true;
    } else {
      return false;
    }
  }
}
