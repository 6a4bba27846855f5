/*
 * Wizard page that hosts a ConfigureOutputType panel and reflects the model's return type in its
 * own state. When a return type is set, the page is complete and shows no error. When the return
 * type is cleared, the page is incomplete and shows an error. Each time the page is shown, it runs
 * ensureTypeSystemCapable for the current project under the wizard container's progress, logs any
 * failure, and then reloads the available types.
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

/**
 * Wizard page to configure output parameters.
 *
 */
public class ConfigureOutputWizardPage extends WizardPage implements NewXQFileModel.ModelChangedListener{


    private static int BUTTON_WIDTH = 70;
    private ISelection selection;
    protected NewXQFileModel model;
    protected ConfigureOutputType configOutputType;

    private static ResourceBundle res = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.xq");
    private static ResourceBundle rsrcPkg = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");
    /**
     * These messages are read once, when the class is initialised, from the mapper bundle.
     */
    private static String TITLE = rsrcPkg.getString("ConfigureOutputsPage.title");
    private static String MESSAGE = rsrcPkg.getString("ConfigureOutputsPage.titleMsg");
    private static String ERR_RETURN = rsrcPkg.getString("ConfigureOutputsPage.msgErrorTargetTypes");

    public ConfigureOutputWizardPage(NewXQFileModel model, ISelection selection) {
        super("wizardPage");
        this.model = model;
        this.setTitle(TITLE);
        this.setMessage(MESSAGE);
        // Registers a proxy of this page made by SWTThreadInvocationHandler.wrap, in the same way
        // as the panel does.
        model.addModelChangedListener((NewXQFileModel.ModelChangedListener) SWTThreadInvocationHandler.wrap(this, NewXQFileModel.ModelChangedListener.class));
        this.selection = selection;
    }

    /**
     * The panel is built only here. The page starts incomplete with no error message, and stays
     * that way until a PROP_returnType event arrives.
     */
    public void createControl(Composite parent) {
        createConfigureOutputTypes();

        this.setControl(configOutputType.createControl(parent));

        this.setPageComplete(false);
    }

    /**
     * Protected factory, so a subclass can supply its own panel type.
     */
    protected void createConfigureOutputTypes() {
        configOutputType = new ConfigureOutputType(model);
    }

    public void modelChanged(NewXQFileModel model, String propertyName) {
        if (propertyName.equals(NewXQFileModel.PROP_returnType)) {
            if(model.getReturnType() == null) {
                this.setErrorMessage(ERR_RETURN);
                this.setPageComplete(false);
            }
            else {
                this.setErrorMessage(null);
                this.setPageComplete(true);
            }
        }
    }

    public ConfigureOutputType getConfigureOutputType() {
        return configOutputType;
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // When shown, make sure the project is type system capable and refresh the types.
        if (visible) {
            try {
                // Runs forked and not cancelable. The CoreException is wrapped in
                // InvocationTargetException because run only allows that or InterruptedException,
                // and both are logged with no dialog.
                getContainer().run(true, false, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            TypeSystemProjectUtil.ensureTypeSystemCapable(model.getCurrentProject(), monitor);
                        } catch (CoreException e) {
                            throw new InvocationTargetException(e);
                        }
                    }
                });
            } catch (InvocationTargetException e) {
                MapperPlugin.logError(e);
            } catch (InterruptedException e) {
                MapperPlugin.logError(e);
            }

            // Runs after super.setVisible, so the panel can pass its visibility check. It runs
            // even if the type-system step failed.
            configOutputType.updateTypeSystem();
        }
    }
}
