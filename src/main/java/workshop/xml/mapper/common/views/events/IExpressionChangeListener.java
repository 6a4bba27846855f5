package workshop.xml.mapper.common.views.events;

import java.util.EventListener;

/**
 * Listener for ExpressionChangeEvent, which holds the new and old Function.
 */
public interface IExpressionChangeListener extends EventListener {

  // Called whenever the Map Expression changes
  void selectionChanged(ExpressionChangeEvent e);

}
