/*
 * Provides a constraints-view page that shows a bold, shaded where-clause header above a condition
 * expression builder, and passes the model and the selected target node on to that builder.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.views.ConstraintsView;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;

public class WhereClausePage extends ConstraintsView.ConstraintsPage {
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");
    
    private static String WHERE_CLAUSE=rsrcPkg.getString("lblWhereClause");
    
    /**
     * Light gray background for the header label.
     */
    private static RGB LABEL_BACKGROUND = new RGB(0xE7,0xE3,0xE7);

    private ConditionExpressionBuilder conditionBuilder;

    /**
     * The builder only exists after createControl, so the page must create its control before a
     * model or target is set.
     */
    public void setModel(XqDataModel model) {
        conditionBuilder.setModel(model);
    }

    public void setTargetNode(MapperNodePeer target) {
        // A target without a constraint, or a null target, clears the builder by passing null.
        if (target != null && target.getConstraint() != null) {
            conditionBuilder.setConstraint(target);
        } else {
            conditionBuilder.setConstraint(null);
        }
    }

    public void setFocus() {
        if (getControl() != null) {
            getControl().setFocus();    
        }
        
    }

    public void createControl(Composite parent) {
        Composite whereComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginHeight=0;
        gl.marginWidth=0;
        gl.verticalSpacing=0;
        gl.horizontalSpacing=0;
        whereComposite.setLayout(gl);
        GridData gd = new GridData(GridData.FILL_BOTH);
        whereComposite.setLayoutData(gd);
        
        Label lbl = new Label(whereComposite, SWT.BORDER);
        // The leading spaces indent the header text inside its bordered label.
        lbl.setText("    " + WHERE_CLAUSE);
        Color bgc = new Color(lbl.getDisplay(),LABEL_BACKGROUND);
        lbl.setBackground(bgc);
        // Takes the label's current font and makes only its first FontData entry bold.
        FontData[] fd = lbl.getFont().getFontData();
        fd[0].setStyle(SWT.BOLD);
        Font font = new Font(lbl.getDisplay(),fd[0]);
        lbl.setFont(font);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
        // Fixes the header height at 18 pixels while it fills the width.
        gd.heightHint=18;
        lbl.setLayoutData(gd);
        
        conditionBuilder  = new ConditionExpressionBuilder();
        conditionBuilder.createControl(whereComposite);
        // Makes the composite the page's control, which setFocus then uses.
        setControl(whereComposite);
    }
}
