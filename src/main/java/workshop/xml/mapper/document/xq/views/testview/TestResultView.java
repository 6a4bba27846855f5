/*
 * Runs the mapping query of the data model and shows its result in a read-only XML snippet editor.
 * The Test button first tells the registered execution listeners, then checks the model's init and
 * compile state, and only then asks the model to run. A text result is validated against the
 * schema element of the target type when there is one, while a byte array is shown as decoded
 * text. The export button, enabled once a result is shown, writes the last result to a file the
 * user picks. tabSelected enables Test only while the model is ready.
 */
package workshop.xml.mapper.document.xq.views.testview;

import com.bea.ide.common.help.HelpSvc;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.EclipseTabView;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.xml.ui.compiler.XmlCompiler;
import com.bea.wli.ide.xml.ui.editor.XmlSnippetEditor;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import workshop.xml.mapper.common.model.api.DataModel;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.util.IOUtils;
import workshop.xml.mapper.util.IXQTabChangeListener;

/**
 * The right pane of the test page: runs the transformation on the source data
 * and shows its result or its error.
 */
public class TestResultView extends EclipseTabView implements IXQTabChangeListener {

    protected static ResourceBundle res = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");

    protected static ResourceBundle msgs = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.outputmessages");

    protected static String RESULT_DATA = res.getString("lblResultData");

    protected static String TEST = res.getString("btnTest");

    protected static String EXPORT = res.getString("btnExport");

    protected static String ICON_EXPORT = res.getString("iconExport");

    protected static String TITLE_EXPORT = res.getString("titleExportXML");

    protected static String ERROR_TITLE = res.getString("errorTitle");

    /**
     * A MessageFormat pattern; onExport fills {0} with the exception message.
     */
    protected static String EXPORT_FAILURE = res.getString("testView.exportFailure");

    /** Told before the transformation runs (to save the editor and the source data). */
    public interface IXQueryExecutionListener extends EventListener {
        void onExecuteXQuery();
    }

    protected XqDataModel model;

    protected XmlSnippetEditor editor;

    protected ToolItem btnTest;

    protected ToolItem btnExport;

    /** The last result: an XML String, or byte[] for a binary (MFL) result. */
    protected Object result;

    /**
     * Told in registration order; dispose clears the list.
     */
    private List<IXQueryExecutionListener> listeners = new ArrayList<IXQueryExecutionListener>();

    /**
     * Every handler below reads the model given here.
     */
    public TestResultView(XqDataModel model) {
        this.model = model;
    }

    public void addXQueryExecutionListener(IXQueryExecutionListener listener) {
        listeners.add(listener);
    }

    public void removeXQueryExecutionListener(IXQueryExecutionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // A single tab, whose content comes from createContents.
        createTabItem(RESULT_DATA);
    }

    @Override
    protected void createCommandBar(Composite parent) {
        ToolBar commandBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        commandBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        // mouseListener comes from the superclass and is also added to the result text widget in
        // createContents.
        commandBar.addMouseListener(mouseListener);

        btnTest = new ToolItem(commandBar, SWT.PUSH);
        btnTest.setText(TEST);
        btnTest.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                onExecute();
            }
        });

        btnExport = new ToolItem(commandBar, SWT.PUSH);
        btnExport.setToolTipText(EXPORT);
        btnExport.setImage(ResourceUtil.getSWTImage(ICON_EXPORT));
        // Starts disabled; showResult enables it only for a non-null result.
        btnExport.setEnabled(false);
        btnExport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                onExport();
            }
        });
    }

    @Override
    protected void createContents(Composite contents) {
        editor = new XmlSnippetEditor();
        editor.createPartControl(contents);
        editor.getSourceViewer().getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        // The user can't edit the result; setText("") starts it empty.
        editor.getSourceViewer().setEditable(false);
        editor.setText("");
        editor.getSourceViewer().getTextWidget().addMouseListener(mouseListener);

        HelpSvc.setHelp(editor.getSourceViewer().getControl(), "com.bea.alsb.common.mapper.testView_result");
    }

    @Override
    public void dispose() {
        super.dispose();
        listeners.clear();
    }

    public void tabSelected(int newIndex, int oldIndex) {
        // Only the test tab matters here.
        if (newIndex != IXQTabChangeListener.TEST_TAB) {
            return;
        }
        // Ready means initialized and not failed; when not ready, showResult(null) clears the old
        // result and disables export.
        boolean ready = model.isInitialized() && !model.initFailed();
        btnTest.setEnabled(ready);
        if (!ready) {
            showResult(null);
        }
    }

    public void tabUnselected(int tabIdx, int lastTabId) {
    }

    private void onExecute() {
        // Iterates over a copy, so a listener may add or remove listeners while being told.
        IXQueryExecutionListener[] ls = listeners.toArray(new IXQueryExecutionListener[listeners.size()]);
        for (int i = 0; i < ls.length; i++) {
            ls[i].onExecuteXQuery();
        }
        // Failed init or fatal compile errors show an error with the model's status message and
        // skip the run.
        if (model.initFailed() || model.hasCompilationErrors() == XqDataModel.COMPILATION_ERROR_FATAL) {
            MessageDialog.openError(tabContainer.getShell(), ERROR_TITLE,
                    msgs.getString(MapModelInfo.CANNOT_EXECUTE_XQUERY) + "\n" + model.getStatusMessage());
            return;
        }
        // Non-fatal compile errors or model parse errors run only after the user confirms; Cancel
        // stops here.
        if ((model.hasCompilationErrors() != XqDataModel.COMPILATION_ERROR_NONE || model.hasModelParseErrors())
                && !MessageDialog.openConfirm(tabContainer.getShell(), TEST,
                        msgs.getString(MapModelInfo.WARN_EXECUTE_XQUERY) + "\n" + model.getStatusMessage())) {
            return;
        }
        model.executeXQuery(new DataModel.IXQueryExecutionListener() {
            public void xqueryExecuted(Object o) {
                // Skips showing once the view is disposed, since its editor and buttons are gone
                // by then.
                if (!isDisposed()) {
                    showResult(o);
                }
            }
        });
    }

    private void showResult(Object o) {
        // Kept for onExport; null disables export.
        result = o;
        btnExport.setEnabled(o != null);
        if (o instanceof byte[]) {
            // A binary result is shown as UTF-8 text and returns before any validation setting.
            editor.setEmbeddedContentType("bin");
            try {
                editor.setText(new String((byte[]) o, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // utf-8 is always supported
            }
            return;
        }
        String text = o == null ? "" : o.toString();
        editor.setEmbeddedContentType("xml");
        editor.setText(text);
        TransformType type = model.getTargetType();
        XmlCompiler compiler = editor.getXmlCompiler();
        // Validation needs a target type of global-element origin and non-empty text that doesn't
        // start with "<error>"; for example, a result of "" turns auto-validation off.
        boolean validate = type != null && type.getTypeOrigin() == TransformType.GLOBAL_ELEMENT && text.length() > 0
                && !text.startsWith("<error>");
        if (validate) {
            IXSDComponent component = TransformTypeFactory.getSchemaComponentForType(type,
                    model.getXQFile().getProject());
            // The schema component must be an element whose type is not simple; any other
            // component turns validation off.
            validate = component instanceof IXSDElement
                    && !(((IXSDElement) component).getType() instanceof IXSDSimpleType);
            if (validate) {
                compiler.setSchemaElement((IXSDElement) component);
                compiler.validate((IXSDElement) component);
            }
        }
        // Set on every text result, so auto-validation from an earlier result doesn't carry over
        // to one that fails the checks.
        compiler.setAutoValidate(validate);
    }

    private void onExport() {
        FileDialog dlgFile = new FileDialog(tabContainer.getShell(), SWT.SAVE);
        dlgFile.setFilterExtensions(new String[] { "*.xml", "*.*" });
        dlgFile.setText(TITLE_EXPORT);
        // The dialog opens in the project's folder on disk.
        dlgFile.setFilterPath(model.getXQFile().getProject().getLocation().toOSString());
        String filename = dlgFile.open();
        // null means the user cancelled.
        if (filename == null) {
            return;
        }
        try {
            FileOutputStream stm = new FileOutputStream(filename);
            // A binary result is written from the kept bytes, and a text result from the editor's
            // text.
            if (result instanceof byte[]) {
                IOUtils.writeMFL((byte[]) result, stm);
            } else {
                IOUtils.writeXML(editor.getText(), stm);
            }
        } catch (Exception e) {
            // A failed export is shown to the user and logged as well.
            MessageDialog.openError(tabContainer.getShell(), ERROR_TITLE,
                    MessageFormat.format(EXPORT_FAILURE, new Object[] { e.getMessage() }));
            MapperPlugin.logError(e);
        }
    }
}
