/*
 * Wizard page that hosts a ConfigureInputTypes panel and decides whether the page is complete from
 * the model's parameter array. Both the panel's validation callback and model parameter changes
 * lead to updateStates, which shows the panel's message first and otherwise an error when the
 * parameters are null. When the page becomes visible it runs a task to make the current project
 * type-system capable and then refreshes the panel's type tree.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.SWTThreadInvocationHandler;
import com.bea.wli.ide.typesystem.core.TypeSystemProjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

import workshop.xml.mapper.common.model.api.Parameter;

public class ConfigureInputsWizardPage extends WizardPage implements NewXQFileModel.ModelChangedListener
{
    protected ISelection selection;
    protected NewXQFileModel model;
    protected ConfigureInputTypes configInput;

    private static ResourceBundle res = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.xq");
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");

    /**
     * These strings are read once, when the class is loaded, from the mapper resource bundle.
     */
    private static String TITLE = rsrcPkg.getString("ConfigureInputsPage.title");
    private static String MESSAGE = rsrcPkg.getString("ConfigureInputsPage.titleMsg");
    private static String ERR_PARAMS = rsrcPkg.getString("ConfigureInputsPage.msgErrorSourceTypes");

    /**
     * Constructor.
     *
     * @param model     the model
     * @param selection the current selection
     */
    public ConfigureInputsWizardPage(NewXQFileModel model, ISelection selection)
    {
        super("wizardPage");

        this.model = model;
        setTitle(TITLE);
        setMessage(MESSAGE);

        // Registered through the same SWTThreadInvocationHandler wrapper that the panel uses.
        model.addModelChangedListener((NewXQFileModel.ModelChangedListener) SWTThreadInvocationHandler.wrap(this, NewXQFileModel.ModelChangedListener.class));
        this.selection = selection;
    }


    /**
     * Creates the configure inputs UI.
     *
     * @param parent the parent container
     */
    public void createControl(Composite parent)
    {
        // The panel is built before its control is created; updateStates relies on configInput
        // once callbacks start arriving.
        createConfigureInputTypes();
        setControl(configInput.createControl(parent));
    }

    /**
     * Create the configure input types
     */
    protected void createConfigureInputTypes()
    {
        configInput = new ConfigureInputTypes(model, new ConfigureInputTypes.IValidationListener()
        {
            public void validationMessageUpdated(String validationMessage)
            {
                // The message passed in is ignored, and updateStates reads it again through
                // getValidationMessage.
                updateStates();
            }
        });
    }

    public void modelChanged(NewXQFileModel model, String property)
    {
        if (property.equals(NewXQFileModel.PROP_parameters))
        {
            updateStates();
        }
    }

    public void updateStates()
    {
        Parameter params[] = model.getParameters();
        // The page is complete whenever the array is non-null, so an empty array counts as
        // complete, while the null stored after a container change does not. A name error can be
        // shown while the page is still complete.
        boolean complete = (params != null);

        String validationMessage = configInput.getValidationMessage();
        if (validationMessage != null)
            setErrorMessage(validationMessage);
        else
            setErrorMessage((params != null) ? null : ERR_PARAMS);

        setPageComplete(complete);
    }

    /**
     * Get the configure input types panel
     *
     * @return the configure input types panel
     */
    public ConfigureInputTypes getConfigureInputTypes()
    {
        return configInput;
    }

    /**
     * When the page becomes visible, makes sure the current project is type system capable and refreshes the
     * available types.
     *
     * @param visible - whether or not this wizard page is visible.
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if (visible)
        {
            try
            {
                // The JFace runnable context runs the task forked and non-cancelable while the
                // wizard is blocked.
                getContainer().run(true, false, new IRunnableWithProgress()
                {
                    public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException
                    {
                        try
                        {
                            TypeSystemProjectUtil.ensureTypeSystemCapable(model.getCurrentProject(), monitor);
                        }
                        catch (CoreException e)
                        {
                            // Wrapped so it fits the signature of run; the wrapped exception is
                            // only logged below.
                            throw new InvocationTargetException(e);
                        }
                    }
                });
            }
            catch (InvocationTargetException e)
            {
                MapperPlugin.logError(e);
            }
            catch (InterruptedException e)
            {
                MapperPlugin.logError(e);
            }

            // Runs after super.setVisible, so the panel's visibility check can pass, and it runs
            // even if the capability task failed.
            configInput.updateTypeSystem();
        }
    }

}
