/*
 * Shows a caption label in the top row with a main composite, supplied by a subclass, filling the
 * area below it. The pane is painted black and the label gets the normal widget background, so the
 * one-pixel grid margins and spacing show as a thin dark border. The constructor only builds the
 * label; a subclass must call initComponents to set the layout and create the main composite.
 */
package workshop.xml.mapper.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class CaptionPane extends Composite {

    /**
     * Created in the field initializer, which runs after the superclass constructor, so the label
     * is the first child and takes the top grid row.
     */
    private CLabel label = new CLabel(this, SWT.LEFT);

    public CaptionPane(Composite parent, int style, String caption) {
        super(parent, style);
        setBackground(new Color(getDisplay(), 0, 0, 0));
        label.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)); // GTK would show the black through
        setCaption(caption);
    }
    
    public void setCaption(String caption) {
        // The tooltip repeats the caption so the full text can still be read when the label is
        // narrower than the caption.
        label.setText(caption);
        label.setToolTipText(caption);
        
    }
    
    public void setImage(Image image) {
        label.setImage(image);
    }
    
    public void setBold(boolean bold) {
     
    }
    
    /**
     * Called from initComponents with this pane as parent; the returned composite must be a direct
     * child of that parent because it is given GridData for this pane's GridLayout.
     */
    public abstract Composite createMainComposite(Composite parent);

    protected void initComponents() {
        // The single-column grid puts the label above the main composite; the main composite takes
        // all remaining space in both directions.
        GridLayout layout = new GridLayout();
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 1;
        setLayout(layout);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        label.setLayoutData(data);
        Composite composite = createMainComposite(this);
        GridData data2 = new GridData(GridData.FILL_BOTH);
        data2.horizontalAlignment = GridData.FILL;
        data2.verticalAlignment = GridData.FILL;
        composite.setLayoutData(data2);
    }

    
    
}
