package workshop.xml.mapper.document.xq.views.designview;

import com.bea.ide.common.help.HelpSvc;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Workshop property descriptor that sets the help for its cell editor to a general set of help
 * topics.
 */
public class PropertyDescriptor extends org.eclipse.ui.views.properties.PropertyDescriptor {

  /**
   * Constructor.
   * 
   * @param id           The property id.
   * @param displayName  The display name.
   */
  public PropertyDescriptor(Object id, String displayName) {
    super(id, displayName);
  }

  /**
   * Create the property editor.  Attaches the default property editor help to the parent.
   * 
   * @param parent  The control's parent widget.
   * @return        The control. 
   * @override org.eclipse.ui.views.properties.PropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite)
   */
  public CellEditor createPropertyEditor(Composite parent) {
    // Every property that uses this descriptor gets the same fixed help context. It is attached to
    // the parent before the base class creates the editor.
    HelpSvc.setHelp(parent, "com.bea.alsb.common.mapper.propertyEditor_default");
    return super.createPropertyEditor(parent);
  }
}
