/*
 * A read-only event that carries the function selected before and after a map expression change,
 * along with its source. IExpressionChangeListener.selectionChanged receives it.
 */
package workshop.xml.mapper.common.views.events;

import java.util.EventObject;

import workshop.xml.mapper.common.model.api.Function;

public class ExpressionChangeEvent extends EventObject {
  private static final long serialVersionUID = 1L;
  private Function          newSelection;
  private Function          oldSelection;

  public ExpressionChangeEvent(Object source, Function newSelection, Function oldSelection) {
    super(source);
    // Neither selection is null-checked, so listeners get whatever the caller passed.
    this.newSelection = newSelection;
    this.oldSelection = oldSelection;
  }

  public Function getNewSelection() {
    return newSelection;
  }

  public Function getOldSelection() {
    return oldSelection;
  }
}
