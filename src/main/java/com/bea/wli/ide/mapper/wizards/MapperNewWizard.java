/*
 * A new-file wizard whose three pages fill one shared NewXQFileModel with the location, file name,
 * source types and target type. On finish, it resolves the target container and creates the file
 * inside a WorkspaceModifyOperation run through the wizard container. It then opens the file in
 * the mapper editor and updates the perspective from the configuration element. init stores the
 * workbench and selection that addPages and performFinish depend on.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * File > New > XQuery Transformation: asks for the file, the source types and the
 * target type, writes the skeleton transformation and opens it in the mapper editor.
 */
public class MapperNewWizard extends Wizard implements INewWizard,
                                              IExecutableExtension
{
    /* names of required resource bundles */
    private static ResourceBundle mapperRes =
        ResourceUtil.getResourceBundle( "strings.workshop.xml.mapper.mapper" );
    /**
     * One model instance is shared by all three pages and read in performFinish.
     */
    protected NewXQFileModel model = new NewXQFileModel();
    protected IWorkbench workbench;
    protected ISelection selection;
    /**
     * Set by the extension registry through setInitializationData; updatePerspective uses it.
     */
    private IConfigurationElement mConfigElement;

    public MapperNewWizard()
    {
        // The banner image is optional; if the resource is missing, the wizard's default page
        // image is used.
        URL iconURL = MapperPlugin.class.getClassLoader().getResource("images/workshop/xml/mapper/xq-wiz-banner.gif");
        if (iconURL != null)
        {
            setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(iconURL));
        }
        // Needed because performFinish runs the file creation through getContainer().run with
        // progress.
        setNeedsProgressMonitor( true );
    }

    public void addPages()
    {
        // The pages receive the selection stored by init, which the workbench calls before
        // addPages.
        addPage( new MapperNewWizardPage( model, selection ) );
        addPage( new ConfigureInputsWizardPage( model, selection ) );
        addPage( new ConfigureOutputWizardPage( model, selection ) );
    }

    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException
    {
         mConfigElement = cfig;
    }

    public boolean performFinish()
    {
        // The container is looked up by the name held in the model.
        IContainer container = (IContainer) ResourcesPlugin.getWorkspace().getRoot().findMember( model.getContainerName() );
        // The file name passes through MapperSubstitutionWizard.ensureXQFileExtension before the
        // file handle is built.
        final IFile file = container.getFile( new Path( MapperSubstitutionWizard.ensureXQFileExtension( model.getFileName() ) ) );
        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException
            {
                try
                {
                    // The contents are generated from the file's full path, and the true flag
                    // forces creation.
                    file.create( model.getNewXQFileContents( file.getFullPath().toString(), file ), true, monitor );
                }
                catch (UnsupportedEncodingException e)
                {
                    // Wrapped so the encoding failure reaches the InvocationTargetException
                    // handler below.
                    throw new InvocationTargetException(e);
                }
            }
        };
        try
        {
            // Runs forked, and the user cannot cancel it.
            getContainer().run(true, false, op);
            IDE.openEditor( workbench.getActiveWorkbenchWindow().getActivePage(), file, MapperPlugin.MAPPER_EDITOR_ID );
            BasicNewProjectResourceWizard.updatePerspective( mConfigElement );
            return true;
        }
        catch (InterruptedException e)
        {
            // An interruption returns false, which keeps the wizard open.
            return false;
        }
        catch (InvocationTargetException e)
        {
            MapperPlugin.logError( e );
            // Shows the wrapped cause's message, so an encoding or resource failure is reported by
            // its own text.
            MessageDialog.openError(getShell(), "Error", e.getTargetException().getMessage());
            return false;
        }
        catch (PartInitException e)
        {
            MapperPlugin.logError( e );
            // The file was already created, so the wizard still closes even though the editor
            // failed to open.
            return true;
        }
    }

    public String getWindowTitle()
    {
        return mapperRes.getString( "NewXQueryWizard.titleWindow" );
    }

    public void init( IWorkbench workbench,
        IStructuredSelection selection )
    {
        this.workbench = workbench;
        this.selection = selection;
    }
}
