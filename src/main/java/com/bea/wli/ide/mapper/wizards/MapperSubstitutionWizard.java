/*
 * A one-page wizard that lets the user choose either the input parameter or the output type for an
 * XQuery transformation tied to an existing .xq file. The constructor seeds a NewXQFileModel with
 * that file's container and name. addPages then adds either a ConfigureInputsWizardPage or a
 * ConfigureOutputWizardPage, depending on the source flag, and both share that model. On finish,
 * doFinish runs in the wizard container and turns the model's parameters or return type into an
 * XqParameter, which callers read through getXqParameter. ensureXQFileExtension is a static helper
 * that the new-file page also uses.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;

public class MapperSubstitutionWizard extends Wizard implements INewWizard,
                                                       IExecutableExtension
{
    /* names of required resource bundles */
    private static ResourceBundle mapperRes =
        ResourceUtil.getResourceBundle( "strings.workshop.xml.mapper.mapper" );
    public static final String FILE_EXT = "xq";
    protected ConfigureInputsWizardPage sourcePage;
    protected ConfigureOutputWizardPage targetPage;
    protected NewXQFileModel model;
    protected MapperNodePeer node;
    protected boolean source;
    protected ISelection selection;
    protected IResource xqFile;
    protected XqParameter xqParameter;
    private IConfigurationElement mConfigElement;

    /**
     * The fields must be assigned before createXQFileModel runs, because that method reads xqFile.
     */
    public MapperSubstitutionWizard(boolean isSource, MapperNodePeer peer,
            IResource xqfile)
    {
        node = peer;
        source = isSource;
        xqFile = xqfile;
        model = createXQFileModel();

        URL iconURL;
        // The banner image is optional; if the resource is missing, the page keeps its default
        // image.
        iconURL = MapperPlugin.class.getClassLoader().getResource("images/workshop/xml/mapper/xq-wiz-banner.gif");
        if (iconURL != null) 
        {
            setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(iconURL));
        }
        
        setNeedsProgressMonitor( true );
    }

    public final NewXQFileModel createXQFileModel()
    {
        NewXQFileModel model = new NewXQFileModel();

        // The container property is the full workspace path of the .xq file's parent, in the same
        // form as the new-file page's container field.
        model.updateModel( NewXQFileModel.PROP_containerName, xqFile.getParent().getFullPath().toString());

        String fname = xqFile.getName();

        model.updateModel( NewXQFileModel.PROP_fileName, fname );
        return model;
    }

    /**
     * Adding the page to the wizard.
     */
    public void addPages()
    {
        if (source) // external source
        {
            // The selection is null unless init ran before addPages.
            sourcePage = new ConfigureInputsWizardPage(model, selection );
            this.addPage( sourcePage );
        } else // external target
        {
            targetPage = new ConfigureOutputWizardPage(model, selection );
            this.addPage( targetPage );
        }
    }

    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException
    {
         // Kept only so that updatePerspective can pass it on once the wizard finishes
         // successfully.
         mConfigElement = cfig;
    }

    public boolean performFinish()
    {
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException
            {
                try
                {
                    doFinish(node, monitor);
                }
                catch (CoreException e)
                {
                    // Wrapping lets the CoreException cross run(), which only allows
                    // InvocationTargetException; it is unwrapped below for the error dialog.
                    throw new InvocationTargetException(e);
                }
                finally
                {
                    monitor.done();
                }
            }
        };
        try
        {
            // Forks the operation, which cannot be cancelled; the perspective update only happens
            // if it completes without an exception.
            getContainer().run(true, false, op);
            updatePerspective();
            return true;
        }
        catch (InterruptedException e)
        {
            return false;
        }
        catch (InvocationTargetException e)
        {
            MapperPlugin.logError( e );
            Throwable realException = e.getTargetException();

            MessageDialog.openError(getShell(), "Error", realException.getMessage());
            return false;
        }
    }

    /**
     * The worker method. It remembers the parameter chosen on the page.
     */
    private void doFinish( final MapperNodePeer node, IProgressMonitor monitor ) throws CoreException
    {
        if( source )
        {
            // remember the single chosen input parameter
            Parameter[] parameters = model.getParameters();
            // getParameters returns an empty array when no parameter was chosen, so in that case,
            // or with several parameters, nothing is stored and getXqParameter stays null.
            if (parameters != null && parameters.length==1)
            {
                setXqParameter((XqParameter) parameters[0]);
            }
        }
        else
        {
            // build a parameter named after the chosen return type
            TransformType aType = model.getReturnType();
            String typeName = aType.getTypeName();
            // Builds the variable name from the type name. For example, a type named "Order" gives
            // "$any-Order".
            String vName = "$any-" + typeName;
            XqParameter targetVar = new XqParameter(vName, aType);
            setXqParameter(targetVar);
    	}
    }

    protected void updatePerspective() {
        BasicNewProjectResourceWizard.updatePerspective( mConfigElement );
    }

    public static String ensureXQFileExtension( String fileName )
    {
        String goodFileName = fileName;

        // The check is case-sensitive. For example, "map" becomes "map.xq", while "map.xq" is
        // returned unchanged.
        if ( !( goodFileName.endsWith( "." + FILE_EXT ) ) )
        {
            goodFileName += "." + FILE_EXT;
        }

        return goodFileName;
    }

    public String getWindowTitle()
    {
        return mapperRes.getString( "NewXQueryWizard.titleWindow" );
    }

    public void init( IWorkbench workbench,
        IStructuredSelection selection )
    {
        this.selection = selection;
    }

    public XqParameter getXqParameter()
    {
        return xqParameter;
    }

    public void setXqParameter(XqParameter xqParameter)
    {
        this.xqParameter = xqParameter;
    }
}
