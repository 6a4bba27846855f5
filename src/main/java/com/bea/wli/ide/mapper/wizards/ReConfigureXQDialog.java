/*
 * Shows a modal, resizable dialog that edits either the parameters (source mode) or the return
 * type (target mode) of an XQuery transformation function, chosen once by the isSource flag. The
 * dialog owns a NewXQFileModel that the input or output section edits. The model reports changes
 * back through modelChanged, and the input section also reports validation messages; both lead to
 * updateStates. OK starts disabled and is enabled only when updateStates finds the edited value
 * present. setParameters and setReturnType need the dialog area to be built first, while
 * getParameters and getReturnType read the result from the model.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.SWTThreadInvocationHandler;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;

/**
 * This Dialog is used to reconfigure the parameters or the return type of a given xquery transformation function.
 */
public class ReConfigureXQDialog
extends TitleAreaDialog
implements NewXQFileModel.ModelChangedListener {
    
    /**
     * Strings are loaded once when the class initializes. EDIT_TITLE is used as a MessageFormat
     * pattern, and configureShell fills it with TITLE_SOURCE or TITLE_TARGET.
     */
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle( "strings.workshop.xml.mapper.mapper"); //$NON-NLS-1$
    private static String EDIT_TITLE = rsrcPkg.getString("ReConfigureTypesDialog.title"); //$NON-NLS-1$
    private static String TITLE_SOURCE = rsrcPkg.getString("ConfigureInputsPage.title"); //$NON-NLS-1$
    private static String TITLE_TARGET = rsrcPkg.getString("ConfigureOutputsPage.title"); //$NON-NLS-1$
    private static String MESSAGE_SOURCE = rsrcPkg.getString("ConfigureInputsPage.titleMsg"); //$NON-NLS-1$
    private static String MESSAGE_TARGET = rsrcPkg.getString("ConfigureOutputsPage.titleMsg"); //$NON-NLS-1$
    private static String BANNER_IMAGE = rsrcPkg.getString("imageReconfigureBanner"); //$NON-NLS-1$
    private static String ERR_PARAMS = rsrcPkg.getString("ConfigureInputsPage.msgErrorSourceTypes"); //$NON-NLS-1$
    private static String ERR_RETURN = rsrcPkg.getString("ConfigureOutputsPage.msgErrorTargetTypes"); //$NON-NLS-1$

    /**
     * Fixed at construction, this flag selects which section is built and which getter returns
     * model data. Only the section field matching it is ever assigned; the other stays null.
     */
    private boolean isSource;
    private ConfigureInputTypes configInputTypes;
    private ConfigureOutputType configOutputType;
    private NewXQFileModel model;

    public ReConfigureXQDialog(Shell shell, IProject project, boolean isSource) {
        super(shell);
        setShellStyle(SWT.RESIZE|SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
        this.isSource = isSource;
        model = new NewXQFileModel();
        // The model's container name is set to the project's workspace-relative full path, so a
        // project named P gives "/P".
        model.updateModel(NewXQFileModel.PROP_containerName, project.getFullPath().toString());
        // The model is given a wrapper that SWTThreadInvocationHandler builds around this dialog,
        // typed as the listener interface, so model notices reach modelChanged through that
        // wrapper instead of directly.
        model.addModelChangedListener((NewXQFileModel.ModelChangedListener) SWTThreadInvocationHandler.wrap(this, NewXQFileModel.ModelChangedListener.class));
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(MessageFormat.format(EDIT_TITLE, new Object[] {isSource ? TITLE_SOURCE : TITLE_TARGET}));
    }

    protected Control createDialogArea(Composite parent) {
        // Create the display:
        setTitle(isSource ? TITLE_SOURCE : TITLE_TARGET);
        setMessage(isSource ? MESSAGE_SOURCE : MESSAGE_TARGET);
        // The banner image is another key in the same bundle, which ResourceUtil resolves to an
        // SWT image.
        getTitleImageLabel().setImage(ResourceUtil.getSWTImage(BANNER_IMAGE));

        // Setup the Dialog Area:
        Composite inner = new Composite(parent, SWT.NONE);
        // A single-column grid with no vertical margins, 5-pixel side margins and 10 pixels
        // between the separator, section and separator rows.
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 5;
        layout.verticalSpacing = 10;
        layout.horizontalSpacing = 0;
        inner.setLayout(layout);
        inner.setLayoutData(new GridData(GridData.FILL_BOTH));
        inner.setFont(parent.getFont());

        Label separator = new Label(inner, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));

        // The Parameters/Return Value Section:
        if (isSource) {
            // The input section reports its own validation message through this listener, and each
            // report reruns updateStates so the error line and OK button follow it.
            configInputTypes = new ConfigureInputTypes(model, new ConfigureInputTypes.IValidationListener() {
                public void validationMessageUpdated(String validationMessage) {
                    updateStates();
                }
            });
            configInputTypes.createControl(inner);
        } else {
            // The output section gets no validation listener, so its changes surface only through
            // the model's returnType property.
            configOutputType = new ConfigureOutputType(model);
            configOutputType.createControl(inner);
        }

        separator = new Label(inner, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));

        return inner;
    }

    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);
        // OK starts disabled because nothing has been validated yet; only updateStates enables it.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        return control;
    }

    protected Point getInitialSize() {
        return new Point(500,500);
    }

    public void modelChanged(NewXQFileModel model, String changedProperty) {
        // Other model properties, such as the container name set in the constructor, do not
        // trigger revalidation.
        if (changedProperty.equals(NewXQFileModel.PROP_parameters) || changedProperty.equals(NewXQFileModel.PROP_returnType)) {
            updateStates();
        }
    }

    /*
     * Updates the error message and the state of the OK button:
     */
    private void updateStates() {
        Parameter[] parameters = model.getParameters();
        TransformType type = model.getReturnType();
        // Each check passes automatically in the mode it does not cover. For example, source mode
        // with an empty array gives validatedParams false and validatedReturn true, so ERR_PARAMS
        // is shown and OK is disabled. Target mode with a null return type gives ERR_RETURN.
        boolean validatedParams = !(isSource && (parameters == null || parameters.length <= 0));
        boolean validatedReturn = !(!isSource && type == null);
        ConfigureInputTypes cit = configInputTypes;
        // The input section's own message takes priority over the generic errors. In target mode
        // cit is null, but the isSource test short-circuits before it is used.
        if (isSource && cit.getValidationMessage() != null) {
            setErrorMessage(cit.getValidationMessage());
        } else if (!validatedParams) {
            setErrorMessage(ERR_PARAMS);
        } else if (!validatedReturn) {
            setErrorMessage(ERR_RETURN);
        } else {
            setErrorMessage(null);
        }
        // Passing null clears the error line. OK enablement depends on the two model checks alone.
        getButton(IDialogConstants.OK_ID).setEnabled(validatedParams && validatedReturn);
    }
    
    /**
     * Needs createDialogArea to have run, since configInputTypes is created there. In target mode
     * the call is ignored.
     */
    public void setParameters(Parameter [] parameters) {
        if (isSource) {
            configInputTypes.setParameters(parameters);
        }
    }
    
    /**
     * Needs createDialogArea to have run, since configOutputType is created there. In source mode
     * the call is ignored.
     */
    public void setReturnType(TransformType type) {
        if (!isSource) {
            configOutputType.setReturnType(type);
        }
    }
    
    /**
     * Target mode yields an empty array, never null.
     */
    public Parameter[] getParameters() {
        if (isSource) {
            return model.getParameters();
        } else {
            return new Parameter[0];
        }
    }
    
    /**
     * Source mode always yields null.
     */
    public TransformType getReturnType() {
        if (!isSource) {
            return model.getReturnType();
        } else {
            return null;
        }
    }
}
