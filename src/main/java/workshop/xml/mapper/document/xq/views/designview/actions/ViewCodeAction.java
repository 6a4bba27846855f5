/*
 * Adds a menu action that shows the generated XQuery behind a target node's function or
 * constraint. handleEvent resolves an AST node for it through ViewCodeUtils. It then asks the
 * editor to show that span of source.
 */
package workshop.xml.mapper.document.xq.views.designview.actions;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.xquery.core.ast.XQAstNode;

import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Event;

import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.views.actions.MenuItemListener;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.document.xq.model.util.ViewCodeUtils;

public class ViewCodeAction extends MenuItemListener {
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.action");
    private XqDataModel _model;
    private MapperNodePeer _targetNode;

    public ViewCodeAction(XqDataModel model, MapperNodePeer node){
        super(rsrcPkg.getString("lblViewCode"));
  
        this._model       = model;
        this._targetNode  = node;
    }

    public void handleEvent(Event event) {
        XQAstNode ast = null;

        // A function takes precedence; the constraint is used only when the node has no function.
        if (_targetNode.getFunction() != null)
            ast = ViewCodeUtils.getFunctionXQueryExpression(_targetNode.getFunction(), _model);
        else if (_targetNode.getConstraint() != null)
            ast = ViewCodeUtils.getConstraintXQueryExpression(_targetNode.getConstraint(), _model);

        // canPerform guarantees a function or constraint exists, but the lookup can still yield
        // null, and then nothing is shown.
        if (ast != null) {
            int start  = ast.getStartingOffset();
            int end    = ast.getEndingOffset();
            try{
                // The editor takes a start and a length, so an AST spanning offsets 120 to 185
                // gives viewCode(120, 65).
                _model.getEditor().viewCode(start, end - start);
            }
            catch (Throwable t) {
                // Editor failures are logged instead of propagated, so a bad offset leaves the
                // view unchanged.
                MapperPlugin.logError(t);
            }
        }
    }

    public boolean canPerform() {
        // Uses the same condition that handleEvent uses to pick a source.
        if ((_targetNode.getFunction() != null) || (_targetNode.getConstraint() != null))
            return true;

        return false;
    }
}
