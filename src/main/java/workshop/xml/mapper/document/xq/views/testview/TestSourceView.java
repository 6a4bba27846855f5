/*
 * Shows and edits the test input for each unbound variable of the model: an XML snippet editor,
 * plus a command bar holding a combo of variables and buttons to generate, import, export and
 * auto-validate data. Tab-change callbacks drive the flow. Selecting the test tab rebuilds the
 * combo when its stored names no longer match the model, then loads the chosen variable's data
 * into the editor. Leaving the tab, switching variables or running the query writes the editor's
 * content back to the variable that was shown. currSelVarIndex is the shared cursor into the
 * combo, the source types and the unbound variables, which are read as parallel arrays. Variables
 * of MFL_ELEMENT origin are kept as bytes in binaryInstanceData and shown read-only; all others
 * are kept as editor text.
 */
package workshop.xml.mapper.document.xq.views.testview;

import com.bea.ide.common.help.HelpSvc;
import com.bea.wli.ide.compiler.ui.ICompilationEvent;
import com.bea.wli.ide.compiler.ui.ICompilationListener;
import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.EclipseTabView;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.xml.ui.compiler.XmlCompiler;
import com.bea.wli.ide.xml.ui.editor.XmlSnippetEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.variable.UnboundVariable;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.util.IOUtils;
import workshop.xml.mapper.util.IXQTabChangeListener;

public class TestSourceView extends EclipseTabView implements IXQTabChangeListener, TestResultView.IXQueryExecutionListener {

    /**
     * Read once when the class loads; every label, tooltip, icon key and message below comes from
     * it, so a missing key makes getString throw during class initialization.
     */
    protected static ResourceBundle res = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");

    // resource bundle related constants

    protected static String SOURCE_DATA = res.getString("lblSourceData");

    protected static String SOURCE_VARIABLE = res.getString("lblSourceVariable");

    protected static String GENERATE_DATA = res.getString("btnGenerateData");

    protected static String IMPORT = res.getString("btnImport");

    protected static String EXPORT = res.getString("btnExport");

    protected static String VALIDATE = res.getString("btnAutoValidate");

    protected static String ICON_GENERATE_DATA = res.getString("iconGenerateData");

    protected static String ICON_GENERATE_DATA_DISABLED = res.getString("iconGenerateDataDisabled");

    protected static String ICON_IMPORT = res.getString("iconImport");

    protected static String ICON_IMPORT_DISABLED = res.getString("iconImportDisabled");

    protected static String ICON_EXPORT = res.getString("iconExport");

    protected static String ICON_EXPORT_DISABLED = res.getString("iconExportDisabled");

    protected static String ICON_VALIDATE = res.getString("iconValidate");

    protected static String ICON_VALIDATE_DISABLED = res.getString("iconValidateDisabled");

    protected static String TITLE_IMPORT = res.getString("titleImportXML");

    protected static String TITLE_EXPORT = res.getString("titleExportXML");

    /**
     * MessageFormat pattern whose {0} receives the variable name when a binary variable is listed
     * in the combo.
     */
    protected static String BINARY_VAR_NAME = res.getString("testSourceView.binaryVarName");

    protected static String ERROR_TITLE = res.getString("errorTitle");

    /**
     * Pattern whose {0} receives the exception message from a failed export.
     */
    protected static String EXPORT_FAILURE = res.getString("testView.exportFailure");

    /**
     * Pattern whose {0} receives the exception message from a failed import.
     */
    protected static String IMPORT_FAILURE = res.getString("testView.importFailure");

    /**
     * Pattern whose {0} receives the name of the chosen file that does not exist.
     */
    protected static String IMPORT_NON_EXISTANT = res.getString("testView.importNonExistant");

    // state fields

    protected XqDataModel model;

    /**
     * Created in createContents; every other method that touches it assumes that has already run.
     */
    protected XmlSnippetEditor editor;

    /**
     * Item i stores the variable name minus its first character under the data key
     * String.valueOf(i). tabSelected compares these keys to decide on a rebuild, and
     * computeDefaultParamFilename reuses them as file names.
     */
    protected Combo selectSourceVarCombo;

    protected ToolItem btnGenerateData;

    protected ToolItem btnImport;

    protected ToolItem btnExport;

    protected ToolItem btnValidate;

    /**
     * Index of the variable whose data the editor currently shows. saveParameterData writes to
     * this index, so it may change only after the old variable has been saved.
     */
    protected int currSelVarIndex;

    /**
     * Bytes of the current variable when its origin is MFL_ELEMENT; set in updateParameterUI and
     * returned by getCurrentParameterData in place of the editor text.
     */
    protected byte[] binaryInstanceData;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors //
    // ///////////////////////////////////////////////////////////////////////

    public TestSourceView(XqDataModel model) {
        // Only stores the model; all widgets are built later, through createControl.
        this.model = model;
    }

    // ///////////////////////////////////////////////////////////////////////
    // TabView //
    // ///////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wli.ide.mapper.util.EclipseTabView#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        createTabItem(SOURCE_DATA);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wli.ide.mapper.util.EclipseTabView#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createContents(Composite contents) {
        editor = new XmlSnippetEditor();
        editor.createPartControl(contents);

        // The editor's control fills and grabs space in both directions of its grid cell.
        GridData gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
        editor.getSourceViewer().getControl().setLayoutData(gd);

        editor.addCompilationListener(compilationListener);
        // Starts empty and non-editable; updateParameterUI turns editing on for variables whose
        // origin is not MFL_ELEMENT.
        editor.getSourceViewer().setEditable(false);
        editor.setText("");
        editor.getSourceViewer().getTextWidget().addMouseListener(mouseListener);

        HelpSvc.setHelp(editor.getSourceViewer().getControl(), "com.bea.alsb.common.mapper.testView_source");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wli.ide.mapper.util.EclipseTabView#createCommandBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createCommandBar(Composite parent) {
        // Three columns put the label, the combo and the toolbar side by side on one row.
        Composite commandBarParent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginHeight = 0;
        layout.marginWidth = 5;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 5;
        commandBarParent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        commandBarParent.setLayout(layout);
        commandBarParent.addMouseListener(mouseListener);

        Label label = new Label(commandBarParent, SWT.LEFT);
        label.setText(SOURCE_VARIABLE);
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        label.addMouseListener(mouseListener);

        // READ_ONLY limits the user to the listed items, so the selection index stays usable as an
        // index into the model arrays.
        selectSourceVarCombo = new Combo(commandBarParent, SWT.LEFT | SWT.READ_ONLY | SWT.DROP_DOWN);
        selectSourceVarCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        selectSourceVarCombo.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                onChangeSourceVar();
            }
        });
        selectSourceVarCombo.addMouseListener(mouseListener);

        ToolBar commandBar = new ToolBar(commandBarParent, SWT.FLAT);
        commandBar.addMouseListener(mouseListener);

        btnGenerateData = new ToolItem(commandBar, SWT.PUSH);
        btnGenerateData.setToolTipText(GENERATE_DATA);

        btnGenerateData.setImage(ResourceUtil.getSWTImage(ICON_GENERATE_DATA));
        btnGenerateData.setDisabledImage(ResourceUtil.getSWTImage(ICON_GENERATE_DATA_DISABLED));

        btnGenerateData.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                onGenerateData();
            }
        });

        btnImport = new ToolItem(commandBar, SWT.PUSH);
        btnImport.setToolTipText(IMPORT);

        btnImport.setImage(ResourceUtil.getSWTImage(ICON_IMPORT));
        btnImport.setDisabledImage(ResourceUtil.getSWTImage(ICON_IMPORT_DISABLED));

        btnImport.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                onImport();
            }
        });

        btnExport = new ToolItem(commandBar, SWT.PUSH);
        btnExport.setToolTipText(EXPORT);

        btnExport.setImage(ResourceUtil.getSWTImage(ICON_EXPORT));
        btnExport.setDisabledImage(ResourceUtil.getSWTImage(ICON_EXPORT_DISABLED));

        btnExport.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                onExport();
            }
        });

        // CHECK style makes this a toggle; its selection state is what updateValidation and
        // onValidate pass to setAutoValidate.
        btnValidate = new ToolItem(commandBar, SWT.CHECK);
        btnValidate.setToolTipText(VALIDATE);

        btnValidate.setImage(ResourceUtil.getSWTImage(ICON_VALIDATE));
        btnValidate.setDisabledImage(ResourceUtil.getSWTImage(ICON_VALIDATE_DISABLED));

        btnValidate.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                onValidate();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wli.ide.mapper.util.EclipseTabView#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();

        // Detaches the same listener instance that createContents registered.
        editor.removeCompilationListener(compilationListener);
    }

    // ///////////////////////////////////////////////////////////////////////
    // IXQTabChangeListener //
    // ///////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     * 
     * @see workshop.xml.mapper.util.IXQTabChangeListener#tabUnselected(int, int)
     */
    public void tabUnselected(int tabIdx, int lastTabId) {
        // An empty source-type array means there is nothing to save; a null array falls through to
        // the checks below.
        if (model.getSourceTypes() != null && model.getSourceTypes().length == 0) {
            return;
        }
        // only save when leaving tab index 2
        if (!(lastTabId == IXQTabChangeListener.TEST_TAB)) {
            return;
        }
        // Nothing is written back unless the model is initialized and its initialization did not
        // fail.
        if (!model.isInitialized() || model.initFailed()) {
            return;
        }

        // For example, moving from the test tab to another tab arrives with lastTabId equal to
        // TEST_TAB, so the editor content is stored in the selected variable.
        saveParameterData();
    }

    /*
     * (non-Javadoc)
     * 
     * @see workshop.xml.mapper.util.IXQTabChangeListener#tabSelected(int, int)
     */
    public void tabSelected(int newIndex, int oldIndex) {
        // With no source types, updateParameterUI takes its else branch and disables the editor
        // and all buttons, whichever tab was selected.
        if (model.getSourceTypes() != null && model.getSourceTypes().length == 0) {
            updateParameterUI();
            return;
        }
        if (!(newIndex == IXQTabChangeListener.TEST_TAB)) {
            return;
        }
        // A model that is not usable leaves the pane blank, with every command disabled and the
        // combo emptied.
        if (model.initFailed() || !model.isInitialized()) {
            btnGenerateData.setEnabled(false);
            btnImport.setEnabled(false);
            btnExport.setEnabled(false);
            btnValidate.setEnabled(false);
            selectSourceVarCombo.removeAll();
            editor.setText("");
            return;
        }

        boolean needsRebuild = false;

        // make sure the content (select source variables) is up-to-date

        UnboundVariable[] variables = model.getUnboundVariables();
        // A rebuild is needed when the combo is empty, when the counts differ, or when any
        // position's stored key differs. For example, variables named "$a" and "$b" against keys
        // "a" and "c" fail at i=1, because "b" is not "c".
        if (selectSourceVarCombo.getItemCount() == 0) {
            needsRebuild = true;
        } else if (variables.length == selectSourceVarCombo.getItemCount()) {
            for (int i = 0; i < variables.length; i++) {
                // substring(1) drops the first character of the name, matching the way keys are
                // stored in the rebuild loop below.
                String varName = variables[i].getName().substring(1);
                Object keyName = selectSourceVarCombo.getData(String.valueOf(i));
                if (!varName.equals(keyName)) {
                    needsRebuild = true;
                    break;
                }
            }
        } else {
            needsRebuild = true;
        }

        // If the combo still matches, the current selection, index and editor content are left
        // untouched.
        if (!needsRebuild) {
            return;
        }

        selectSourceVarCombo.removeAll();
        for (int i = 0; i < variables.length; i++) {
            // Index i of getSourceTypes() and of getUnboundVariables() is read as describing the
            // same variable.
            int type = model.getSourceTypes()[i].getTypeOrigin();
            String varName = variables[i].getName().substring(1);
            // type origin 5 is binary data
            String itemText = type == TransformType.MFL_ELEMENT ? MessageFormat.format(BINARY_VAR_NAME, new Object[] { varName }) : varName;
            selectSourceVarCombo.add(itemText);
            selectSourceVarCombo.setData(String.valueOf(i), varName);
        }
        // A rebuild always resets to the first variable, and updateParameterUI then loads that
        // variable's data.
        selectSourceVarCombo.select(0);
        currSelVarIndex = 0;

        updateParameterUI();
    }

    /**
     * Yields a byte[] for MFL_ELEMENT origin, the editor's String otherwise, and null when there
     * are no source types; callers cast to match the type origin.
     */
    private Object getCurrentParameterData() {
        Object parmData = null;
        if (model.getSourceTypes().length != 0) {
            int typeOrigin = model.getSourceTypes()[currSelVarIndex].getTypeOrigin();
            if (typeOrigin == TransformType.MFL_ELEMENT) {
                parmData = binaryInstanceData;
            } else {
                parmData = editor.getText();
            }
        }
        return parmData;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Toolbar and Source Variables Select list Commands //
    // ///////////////////////////////////////////////////////////////////////

    private void onChangeSourceVar() {
        if (model.getSourceTypes().length == 0) {
            return;
        }
        // Order matters: the old variable is saved under the old index before the new selection is
        // read, or the editor text would land on the newly chosen variable.
        saveParameterData();
        currSelVarIndex = selectSourceVarCombo.getSelectionIndex();
        updateParameterUI();
    }

    private void saveParameterData() {
        if (model.getSourceTypes().length == 0) {
            return;
        }
        Object parmData = getCurrentParameterData();
        String selectedItem = selectSourceVarCombo.getItem(currSelVarIndex);
        // Writes to the variable at currSelVarIndex, the one whose data the editor is showing.
        model.getUnboundVariables()[currSelVarIndex].setInstanceData(parmData);
    }

    private void onGenerateData() {
        if (model == null || model.getSourceTypes() == null || model.getSourceTypes().length == 0) {
            return;
        }
        UnboundVariable[] bindVars = model.getUnboundVariables();
        // Uses the combo's selection index, which matches currSelVarIndex after a rebuild or
        // onChangeSourceVar.
        UnboundVariable var = bindVars[selectSourceVarCombo.getSelectionIndex()];
        // Cast to String; updateParameterUI disables this button for MFL_ELEMENT variables, so
        // only text-typed variables get here through the button.
        String xmlText = (String) var.getInstanceData(true);
        editor.setText(xmlText);
        updateValidation(selectSourceVarCombo.getSelectionIndex());
    }

    /**
     * Public entry to the private refresh, for callers outside this class.
     */
    public void updateParameterUIForAutomation() {
        updateParameterUI();
    }

    private void updateParameterUI() {
        if (model.getSourceTypes().length != 0) {

            int type = model.getSourceTypes()[currSelVarIndex].getTypeOrigin();

            // The embedded content type is "bin" for MFL_ELEMENT origin and "xml" for every other
            // origin.
            String contentType = (type == TransformType.MFL_ELEMENT) ? "bin" : "xml";
            editor.setEmbeddedContentType(contentType);

            Object varData = model.getUnboundVariables()[currSelVarIndex].getInstanceData(false);
            // Data that is not a String is treated as raw bytes: kept in binaryInstanceData and
            // shown decoded as UTF-8.
            if (varData instanceof String) {
                editor.setText((String) varData);
            } else {
                binaryInstanceData = (byte[]) varData;
                try {
                    editor.setText(new String((byte[]) varData, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // the binary data can always be converted to a string
                }
            }

            // Binary variables are read-only in the editor, so their bytes change only through
            // import.
            editor.getSourceViewer().setEditable(type != TransformType.MFL_ELEMENT);
            // type origin 1 is XML
            boolean isXml = type == TransformType.GLOBAL_ELEMENT;
            btnValidate.setEnabled(isXml);
            // For a global-element variable of a model that did not fail, the validate toggle is
            // switched on again on each refresh, and validation runs.
            if (!model.initFailed() && isXml) {
                btnValidate.setSelection(true);
                updateValidation(currSelVarIndex);
            }
            // Generating data is offered only for variables that are not of MFL_ELEMENT origin.
            btnGenerateData.setEnabled(type != TransformType.MFL_ELEMENT);
            btnImport.setEnabled(true);
            btnExport.setEnabled(true);
        } else {
            // With no source types, the editor control itself is disabled as well as every button.
            editor.getSourceViewer().getControl().setEnabled(false);
            btnValidate.setEnabled(false);
            btnGenerateData.setEnabled(false);
            btnImport.setEnabled(false);
            btnExport.setEnabled(false);
        }
    }

    /**
     * Acts only on GLOBAL_ELEMENT variables; other origins leave the compiler's settings as they
     * were.
     */
    private void updateValidation(int index) {
        if (model.getSourceTypes()[index].getTypeOrigin() == TransformType.GLOBAL_ELEMENT) {
            IXSDComponent bindComponent = TransformTypeFactory.getSchemaComponentForType(model.getSourceTypes()[currSelVarIndex],
                    model.getXQFile().getProject());
            XmlCompiler compiler = editor.getXmlCompiler();

            // The schema element is set and validated only when a component was found and its type
            // is not simple; auto-validate follows the toggle either way.
            if (bindComponent != null && !(((IXSDElement) bindComponent).getType() instanceof IXSDSimpleType)) {
                compiler.setSchemaElement((IXSDElement) bindComponent);
                compiler.validate((IXSDElement) bindComponent);
            }
            compiler.setAutoValidate(btnValidate.getSelection());
        }
    }

    private void onImport() {
        // The index is captured before the dialog opens and is used for both the type lookup and
        // the store.
        int selIndex = selectSourceVarCombo.getSelectionIndex();
        String varFileName = computeDefaultParamFilename();
        FileDialog dlgFile = new FileDialog(tabContainer.getShell(), SWT.OPEN);
        // The filter offers "*.xml" first and "*.*" second.
        dlgFile.setFilterExtensions(new String[] { "*.xml", "*.*" });
        dlgFile.setFileName(varFileName);
        // The dialog starts in the project's location on disk.
        dlgFile.setFilterPath(model.getXQFile().getProject().getLocation().toOSString());
        dlgFile.setText(TITLE_IMPORT);
        String filename = dlgFile.open();
        // The dialog returns null on cancel, which ends the import with no change.
        if (filename != null) {
            try {
                File file = new File(filename);
                // Reports a name that does not exist as a file instead of failing while opening
                // it.
                if (!file.exists()) {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE, MessageFormat
                            .format(IMPORT_NON_EXISTANT, new Object[] { file.getName() }));
                    return;
                }

                int type = model.getSourceTypes()[selIndex].getTypeOrigin();

                FileInputStream inStm = new FileInputStream(file);
                // MFL_ELEMENT data is loaded as bytes and other origins as XML text, stored on the
                // variable, and then reloaded into the editor by updateParameterUI.
                if (type == TransformType.MFL_ELEMENT) {
                    byte[] mfl = IOUtils.loadMFL(inStm);
                    model.getUnboundVariables()[selIndex].setInstanceData(mfl);
                } else {
                    String xml = IOUtils.loadXML(inStm);
                    model.getUnboundVariables()[selIndex].setInstanceData(xml);
                }
                updateParameterUI();
            } catch (Exception e) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE, MessageFormat.format(IMPORT_FAILURE, new Object[] { e.getMessage() }));
                MapperPlugin.logError(e);
            }
        }
    }

    /**
     * Builds the default file name from the combo's stored key. For example, key "order" gives
     * "order.xml" for an XML-typed variable and plain "order" for MFL_ELEMENT origin.
     */
    private String computeDefaultParamFilename() {
        int selIndex = selectSourceVarCombo.getSelectionIndex();
        int type = model.getSourceTypes()[selIndex].getTypeOrigin();
        String suffix = (type == TransformType.MFL_ELEMENT) ? "" : ".xml";
        return selectSourceVarCombo.getData(String.valueOf(selIndex)) + suffix;
    }

    private void onExport() {
        int selIndex = selectSourceVarCombo.getSelectionIndex();
        String varFileName = computeDefaultParamFilename();
        // Same setup as onImport, but a save dialog.
        FileDialog dlgFile = new FileDialog(tabContainer.getShell(), SWT.SAVE);
        dlgFile.setFilterExtensions(new String[] { "*.xml", "*.*" });
        dlgFile.setFileName(varFileName);
        dlgFile.setText(TITLE_EXPORT);
        dlgFile.setFilterPath(model.getXQFile().getProject().getLocation().toOSString());
        String filename = dlgFile.open();
        if (filename != null) {
            try {
                File file = new File(filename);
                // The file is created first if it does not exist yet.
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream stm = new FileOutputStream(file);
                // Exports the live editor text or binary bytes, not the variable's stored value,
                // so edits not yet saved are included.
                Object parmData = getCurrentParameterData();

                int type = model.getSourceTypes()[selIndex].getTypeOrigin();
                // The type decides the cast: byte[] goes to writeMFL, String goes to writeXML.
                if (type == TransformType.MFL_ELEMENT) {
                    IOUtils.writeMFL((byte[]) parmData, stm);
                } else {
                    IOUtils.writeXML((String) parmData, stm);
                }
            } catch (Exception e) {
                // Any failure while writing is shown in an error dialog with its message and also
                // logged.
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE, MessageFormat.format(EXPORT_FAILURE, new Object[] { e.getMessage() }));
                MapperPlugin.logError(e);
            }
        }
    }

    private void onValidate() {
        // Applies the toggle's new state directly to the editor's compiler.
        editor.getXmlCompiler().setAutoValidate(btnValidate.getSelection());
    }

    // ///////////////////////////////////////////////////////////////////////
    // IXQueryExecutionListener
    // ///////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     * 
     * @see workshop.xml.mapper.document.xq.views.testview.TestResultView.IXQueryExecutionListener#onExecuteXQuery()
     */
    public void onExecuteXQuery() {
        // Executing the query is handled like leaving the test tab, so the editor content is
        // written to the selected variable under the same checks as a tab switch.
        tabUnselected(IXQTabChangeListener.DESIGN_TAB, IXQTabChangeListener.TEST_TAB);
    }

    // ///////////////////////////////////////////////////////////////////////
    // internal methods //
    // ///////////////////////////////////////////////////////////////////////

    public String getSelectionText() {
        // Returns only the selected part of the editor's text.
        return editor.getSourceViewer().getTextWidget().getSelectionText();
    }

    public StyledText getTextEditor() {
        return editor.getSourceViewer().getTextWidget();
    }

    public XmlSnippetEditor getEditor() {
        return editor;
    }

    public Combo getSourceVariableCombo() {
        return selectSourceVarCombo;
    }

    /**
     * Held in a field so that dispose removes the same instance that createContents added.
     */
    private ICompilationListener compilationListener = new ICompilationListener() {

        public void compilationStateChange(ICompilationEvent event) {
            event.getType();
        }
    };
}
