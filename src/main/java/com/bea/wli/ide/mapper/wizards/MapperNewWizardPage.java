/*
 * Backs the wizard page where the user picks a workspace folder and a file name for a new XQuery
 * file. Both text fields push their text into the shared NewXQFileModel as they change, and the
 * page listens to that model, so each edit comes back through modelChanged to updateState.
 * updateState runs the validation chain only while the page's control is visible: it checks the
 * parent folder first and the file name second. The chain shows its error, information or title
 * message and sets whether the page is complete. The container field is seeded from the workbench
 * selection when the controls are built, and it can be replaced through the Browse dialog.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.ide.common.util.XMLChar;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.SWTThreadInvocationHandler;
import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.TypeSystemProjectUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * The "New" wizard page allows setting the container for the
 * new file as well as the file name.  The file name may be given
 * with or without the .xq extension.
 *
 */
public class MapperNewWizardPage extends WizardPage implements NewXQFileModel.ModelChangedListener
{
    /* names of required resource bundles */
    private static ResourceBundle res =
        ResourceUtil.getResourceBundle( "strings.workshop.xml.mapper.mapper" );
    /**
     * Holds the workspace path of the target container as text; getParentFolder resolves it
     * against the workspace root.
     */
    private Text containerText;
    private Text fileText;
    /**
     * The workbench selection given at construction; it is only read by setInitialParentFolder.
     */
    private ISelection selection;
    private NewXQFileModel model;

    /**
     * Constructor for MapperNewWizardPage.
     * @param selection
     */
    public MapperNewWizardPage( NewXQFileModel model,
        ISelection selection )
    {
        // After this constructor the page holds the title message and no error message.
        super( "wizardPage" );
        this.model = model;
        setTitle( res.getString( "NewXQueryPage.title" ) );
        resetMessage( Validation.ok );
        this.selection = selection;
        // Registers the proxy returned by wrap, not this page itself, so the model reaches
        // modelChanged through that wrapper.
        model.addModelChangedListener( (NewXQFileModel.ModelChangedListener) SWTThreadInvocationHandler.wrap( this, NewXQFileModel.ModelChangedListener.class ) );
    }

    /**
     * Restores the default title message only for ok. For info it keeps the information text set
     * during validation. Any non-error result clears a stale error message, while error leaves the
     * message just set in place.
     */
    private void resetMessage( Validation severity )
    {
        if ( severity == Validation.ok ) setMessage( res.getString( "NewXQueryPage.titleMsg" ) );
        if ( severity != Validation.error ) setErrorMessage( null );
    }

    public void setVisible( boolean visible )
    {
        super.setVisible( visible );

        // The file name is the field the user most likely still has to fill in, because the
        // container is usually pre-filled.
        if ( visible )
            fileText.setFocus();
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl( Composite parent )
    {
        Composite container = new Composite( parent, SWT.NULL );
        GridLayout layout = new GridLayout();
        container.setLayout( layout );
        // Three columns: a label, a text field and a cell for the Browse button. The file row
        // leaves its third cell empty.
        layout.numColumns = 3;
        layout.verticalSpacing = 9;
        Label label = new Label( container, SWT.NULL );
        label.setText( res.getString( "NewXQueryPage.lblContainer" ) );
        containerText = new Text( container, SWT.BORDER | SWT.SINGLE );
        GridData gd = new GridData( GridData.FILL_HORIZONTAL );
        containerText.setLayoutData( gd );
        containerText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    model.updateModel( NewXQFileModel.PROP_containerName, getContainerName() );
                }
        });

        Button button = new Button( container, SWT.PUSH );
        button.setText( res.getString( "NewXQueryPage.lblBrowse" ) );
        button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    handleBrowse();
                }
        });
        label = new Label( container, SWT.NULL );
        label.setText( res.getString( "NewXQueryPage.lblFileName" ) );
        fileText = new Text( container, SWT.BORDER | SWT.SINGLE );
        gd = new GridData( GridData.FILL_HORIZONTAL );
        fileText.setLayoutData( gd );
        fileText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    model.updateModel( NewXQFileModel.PROP_fileName, getFileName() );
                }
        });

        // Runs before setControl, so getControl() is still null here and updateState marks the
        // page incomplete until it is shown and edited.
        setInitialParentFolder();
        updateState();
        setControl( container );
    }

    public void modelChanged( NewXQFileModel model,
        String propertyName )
    {
        // Only the two properties this page edits trigger validation; changes to parameters or
        // return type made by other pages are ignored here.
        if ( propertyName.equals( model.PROP_containerName ) ||
            propertyName.equals( model.PROP_fileName ) )
        {
            updateState();
        }
    }

    public int getMessageType()
    {
        return super.getMessageType();
    }

    public IWizardPage getNextPage()
    {
        return super.getNextPage();
    }

    protected boolean isCurrentPage()
    {
        return super.isCurrentPage();
    }

    /**
     * The page is complete only while it is visible and valid.
     */
    private void updateState()
    {
        // A hidden page is never reported complete, even if its fields hold valid values.
        if ( getControl() != null && getControl().isVisible() )
        {
            setPageComplete( validate() );
        }
        else
        {
            setPageComplete( false );
        }
    }

    /**
     * Tests if the current workbench selection is a suitable
     * container to use.
     */
    private void setInitialParentFolder()
    {
        IResource parentFolder = null;

        // With nothing usable selected, parentFolder stays null and the first open project is used
        // instead.
        if ( selection != null && !selection.isEmpty() &&
            selection instanceof IStructuredSelection )
        {
            IStructuredSelection ssel = (IStructuredSelection) selection;

            // A multiple selection returns at once, so the container field stays empty and the
            // open-project fallback is skipped.
            if ( ssel.size() > 1 ) return;

            Object obj = ssel.getFirstElement();

            if ( obj instanceof IJavaElement )
                obj = ( (IJavaElement) obj ).getResource();

            if ( obj instanceof IResource )
            {
                if ( obj instanceof IContainer )
                {
                    parentFolder = (IContainer) obj;
                }
                else
                {
                    // A selected file gives its parent folder. For example, selecting
                    // /proj/src/a.xq gives /proj/src.
                    parentFolder = ( (IResource) obj ).getParent();
                }
            }
        }

        if ( parentFolder == null || !parentFolder.isAccessible() )
        {
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
            // Takes the first open project in the order the workspace root returns them.
            for ( int i = 0; i < projects.length; i++ )
            {
                if ( projects[i].isOpen() )
                {
                    parentFolder = projects[i];
                    break;
                }
            }
        }

        if ( parentFolder != null && parentFolder.isAccessible() )
        {
            containerText.setText( parentFolder.getFullPath().toString() );
        }
    }

    /**
     * Uses the standard container selection dialog to
     * choose the new value for the container field.
     */
    private void handleBrowse()
    {
        ContainerSelectionDialog dialog =
            new ContainerSelectionDialog( getShell(), ResourcesPlugin.getWorkspace().getRoot(), false, res.getString( "NewXQueryPage.lblChooseFolder" ) );
        if ( dialog.open() == ContainerSelectionDialog.OK )
        {
            Object[] result = dialog.getResult();
            if ( result.length == 1 )
            {
                // The modify listener on containerText has usually already pushed this text. The
                // explicit update below is then a no-op, because updateModel ignores a value equal
                // to the stored one.
                containerText.setText( ( (Path) result[0] ).toString() );
                model.updateModel( NewXQFileModel.PROP_containerName, getContainerName() );
            }
        }
    }

    /**
     * Ensures that both text fields are set.
     */
    private boolean validate()
    {
        // The file name check runs only if the folder check did not fail. validateFileName
        // dereferences the parent folder, and this order guarantees it exists.
        Validation val = validateParentFolder();
        if ( val != Validation.error )
            val = Validation.worst( val, validateFileName() );

        if ( val != Validation.error )
        {
            resetMessage( val );
        }

        // Information still counts as valid, so a project that needs upgrading does not block the
        // page.
        return val == Validation.ok || val == Validation.info;
    }

    private Validation validateParentFolder()
    {
        IResource parentFolder = getParentFolder();

        // Checks run from cheapest to costliest: an empty text, then a resource that is not a
        // project or folder (missing, a file or the workspace root), then a closed project, then
        // type system support.
        if ( getContainerName().length() == 0 )
        {
            setErrorMessage( res.getString( "NewXQueryPage.msgMustSpecifyContainer" ) );
            return Validation.error;
        }

        if ( parentFolder == null || ( parentFolder.getType() & ( IResource.PROJECT | IResource.FOLDER ) ) == 0 )
        {
            setErrorMessage( MessageFormat.format( res.getString( "NewXQueryPage.msgContainerMustExist" ), getContainerName() ) );
            return Validation.error;
        }

        if ( !parentFolder.isAccessible() )
        {
            if ( parentFolder instanceof IProject )
            {
                setErrorMessage( MessageFormat.format( res.getString( "NewXQueryPage.msgProjectMustBeOpen" ), getContainerName() ) );
                return Validation.error;
            }
            else
            {
                assert false : "should have already been caught by existence check"; //$NON-NLS-1$
            }
        }
        else
        {
            try
            {
                // Only the no and needsUpgrade results change the outcome; any other result
                // reaches the final ok.
                switch ( TypeSystemProjectUtil.getTypeSystemSupport( parentFolder.getProject() ) )
                {
                    case no:
                    {
                        setErrorMessage( res.getString( "NewXQueryPage.msgProjectNotSupported" ) );
                        return Validation.error;
                    }
                    case needsUpgrade:
                    {
                        setMessage( res.getString( "NewXQueryPage.msgProjectNeedsUpgrade" ), IMessageProvider.INFORMATION );
                        return Validation.info;
                    }
                }
            }
            catch ( CoreException e )
            {
                setMessage( MessageFormat.format( res.getString( "NewXQueryPage.msgFailedToValidateProject" ), e.getMessage() ) );
                return Validation.error;
            }
        }

        return Validation.ok;
    }

    private Validation validateFileName()
    {
        IResource parentFolder = getParentFolder();
        IContainer parentContainer = null;

        if ( parentFolder instanceof IContainer )
        {
            parentContainer = (IContainer) parentFolder;
        }

        String fileName = getFileName();

        // Each check sets its own error message and returns at once, so only the first failure is
        // shown.
        if ( fileName.length() == 0 )
        {
            setErrorMessage( res.getString( "NewXQueryPage.msgFileNameEmpty" ) );
            return Validation.error;
        }

        IStatus stat = ResourcesPlugin.getWorkspace().validateName( fileName, IResource.FILE );
        if ( !stat.isOK() )
        {
            setErrorMessage( stat.getMessage() );
            return Validation.error;
        }

        stat = ResourcesPlugin.getWorkspace().validatePath( parentFolder.getFullPath().append( fileName ).toString(), IResource.FOLDER );
        if ( !stat.isOK() )
        {
            setErrorMessage( stat.getMessage() );
            return Validation.error;
        }

        // Uses the last dot, so "a.b.xq" passes with extension "xq", while "a.txt" fails. A name
        // without a dot skips this check and gets ".xq" appended below.
        int pt = fileName.lastIndexOf( '.' );
        if ( pt != -1 )
        {
            // if a file extension is provided, check it!
            if ( !fileName.substring( pt + 1 ).equalsIgnoreCase( "xq" ) )
            {
                setErrorMessage( res.getString( "NewXQueryPage.msgInvalidExtension" ) );
                return Validation.error;
            }
        }

        String xqFileName = MapperSubstitutionWizard.ensureXQFileExtension( fileName );

        // Strips the three characters of ".xq" and checks the rest as an XML NCName. For example,
        // "Map1" becomes "Map1.xq", and "Map1" is then tested.
        if ( !XMLChar.isValidNCName( xqFileName.substring( 0, xqFileName.length() - ( "xq".length() + 1 ) ) ) )
        {
            setErrorMessage( MessageFormat.format( res.getString( "NewXQueryPage.msgFileNameInvalid" ), new Object[]
            {
                    fileName,
            }
            ) );
            return Validation.error;
        }

        IPath filePath = parentFolder.getFullPath().append( xqFileName );
        // Checks for an exact-name resource first, so the case-insensitive scan below only reports
        // names that differ in case.
        IResource fileResource = parentFolder.getWorkspace().getRoot().findMember( filePath );
        if ( fileResource != null && fileResource.exists() )
        {
            setErrorMessage( MessageFormat.format( res.getString( "NewXQueryPage.msgFileExists" ), new Object[]
            {
                    xqFileName,
                getContainerName()
            }
            ) );
            return Validation.error;
        }

        if ( findExistingResourceVariant( parentContainer, xqFileName ) )
        {
            setErrorMessage( MessageFormat.format( res.getString( "NewXQueryPage.msgFileExistsWithDiffCase" ), new Object[]
            {
                    xqFileName,
                getContainerName()
            }
            ) );
            return Validation.error;
        }

        return Validation.ok;
    }

    /**
     * Scans only the direct children of the folder and returns true on the first name that matches
     * while ignoring case. A null folder, or a failure while listing members, gives false.
     */
    private boolean findExistingResourceVariant( IContainer folder,
        String fileName )
    {
        try
        {
            if ( folder != null )
            {
                IResource[] children = folder.members();
                for ( IResource child : children )
                {
                    if ( child.getName().equalsIgnoreCase( fileName ) )
                    {
                        return true;
                    }
                }
            }
        }
        catch ( CoreException e )
        {
            // ignore
        }
        catch ( Throwable t )
        {
            // ignore
        }
        return false;
    }

    /**
     * Returns null when the text does not name an existing workspace resource.
     */
    private IResource getParentFolder()
    {
        return ResourcesPlugin.getWorkspace().getRoot().
            findMember( new Path( getContainerName() ) );
    }

    private boolean hasSchemas( IProject p )
    {
        if ( TypeSystemCore.getXSDTypeSystem( p, "xsd" ).getSchemas().size() +
            TypeSystemCore.getXSDTypeSystem( p, "mfl" ).getSchemas().size() != 0 ) {
            return true;
        }

        return false;
    }

    private String getContainerName()
    {
        return containerText.getText();
    }

    private String getFileName()
    {
        return fileText.getText();
    }

    /**
     * The constants are declared from least to most severe, and worst relies on that order.
     */
    static enum Validation
    {
        ok,
        info,
        error;

        public static Validation worst( Validation val1,
            Validation val2 )
        {
            // Returns the value with the higher ordinal. For example, worst(info, ok) gives info,
            // and worst(info, error) gives error.
            return ( val1.ordinal() < val2.ordinal() ) ? val2 : val1;
        }
    }
}
