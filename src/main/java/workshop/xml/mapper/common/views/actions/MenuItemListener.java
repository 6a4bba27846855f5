/*
 * Base for SWT menu actions. It keeps a fixed label given at construction and makes subclasses
 * report through canPerform whether they can currently run.
 */
package workshop.xml.mapper.common.views.actions;

import org.eclipse.swt.widgets.Listener;

public abstract class MenuItemListener implements Listener {

  private String text;

  public MenuItemListener(String text) {
    this.text = text;
  }

  public String getText() {
    return this.text;
  }

  public abstract boolean canPerform();
}
