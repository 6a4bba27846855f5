/*
 * A context-menu action tied to one map link that asks the map model to induce a map from that
 * link. It runs only once the data model lets it proceed. canPerform defers to the map model's
 * canInduceMap and treats a missing link as disabled.
 */
package workshop.xml.mapper.common.views.actions;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.views.MapLink;

public class MapInductionAction extends MenuItemListener {
  private static ResourceBundle rsrcPkg  = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
  private DataModel _model;
  private MapLink               _mapLink;

  public MapInductionAction(DataModel model, MapLink link) {

    super(rsrcPkg.getString("lblInduceMap"));
    _model = model;
    _mapLink = link;
  }

  public void handleEvent(Event event) {
    if(!_model.proceedOnError()){
      return;
    }
    _model.getMapModel().onInduceMap(_mapLink);
  }

  public boolean canPerform() {
    // A null link is rejected here, so canInduceMap never receives null.
    if (_mapLink == null) {
      return false;

    } else {
      return _model.getMapModel().canInduceMap(_mapLink);

    }

  }
}
