/*
 * A context-menu action that removes every link the link model holds. It runs only after the data
 * model lets it proceed and the user confirms a dialog. The removal itself goes through the map
 * model. canPerform enables the action only while at least one link exists.
 */
package workshop.xml.mapper.common.views.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.map.MapLinkModel;

public class DeleteAllLinksAction extends MenuItemListener {

  private static final long serialVersionUID = 1L;
  private static ResourceBundle rsrcPkg      = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
  private DataModel            _model;
  private MapLinkModel         _linkModel;

  public DeleteAllLinksAction(DataModel model) {
    super( rsrcPkg.getString("lblDeleteAllLinks"));
    _model = model;
    // The link model is fetched once here, and both canPerform and handleEvent reuse it.
    _linkModel = model.getLinkModel();
  }

  public boolean canPerform() {
    if (_linkModel.getMapLinks().size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  public void handleEvent(Event event) {
    // A false result from proceedOnError ends the action before any dialog appears.
    if (!_model.proceedOnError()) {
      return;
    }
    String prompt = rsrcPkg.getString("promptDeleteAllLinks");
    if (MessageDialog.openConfirm(null, rsrcPkg.getString("lblDeleteAllLinks"), prompt)) {
      // The map model's removeLinks receives the link model's own list.
      List mapLinks = _linkModel.getMapLinks();
      _model.getMapModel().removeLinks(mapLinks);
    }
  }
}
