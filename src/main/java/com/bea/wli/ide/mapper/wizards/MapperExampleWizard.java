/*
 * A new-project wizard with a single MapperExamplePage; on finish, it creates the sample project
 * under the name entered on that page. Failures are logged and shown on the page, and the wizard
 * stays open.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.intro.CreateSampleProjectAction;
import com.bea.wli.ide.mapper.util.ResourceUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Creates a project, under the name typed into the MapperExamplePage, holding the
 * sample schemas, XML data and XQuery transformations of the welcome page.
 */
public class MapperExampleWizard extends Wizard implements INewWizard
{
    private MapperExamplePage page;

    public void init( IWorkbench workbench, IStructuredSelection selection )
    {
        // The window title is read from the mapper string bundle.
        setWindowTitle( ResourceUtil.getResourceBundle( "strings.workshop.xml.mapper.mapper" ).getString( "MapperExamplePage.title" ) );
    }

    public void addPages()
    {
        page = new MapperExamplePage();
        addPage( page );
    }

    public boolean performFinish()
    {
        try
        {
            // If no exception is thrown, the wizard closes.
            new CreateSampleProjectAction().createSampleProject( page.getProjectName() );
            return true;
        }
        catch (CoreException e)
        {
            // Returning false keeps the wizard open with the error shown, so the user can change
            // the name and retry.
            MapperPlugin.logError( e );
            page.setErrorMessage( e.getMessage() );
            return false;
        }
    }
}
