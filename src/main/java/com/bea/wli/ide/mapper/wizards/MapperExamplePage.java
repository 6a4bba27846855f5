/*
 * Single-field wizard page that collects a name for a new project and ties page completeness to
 * that name being valid. Every edit first runs the workspace's project-name validation and then a
 * case-insensitive comparison against existing top-level workspace resources. The page is complete
 * only when both checks pass. getProjectName returns the text exactly as typed.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.util.ResourceUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page where user types in the name of the example project
 *
 */
public class MapperExamplePage extends WizardPage {

    private static final ResourceBundle RESOURCE = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.mapper");

    private static final String PAGE_TITLE = RESOURCE.getString("MapperExamplePage.title");
    private static final String PAGE_DESCRIPTION = RESOURCE.getString("MapperExamplePage.description");
    private static final String DUPLICATE_PROJECT = RESOURCE.getString("MapperExamplePage.duplicateProject");
    private static final String PROJECT_NAME_LABEL = RESOURCE.getString("MapperExamplePage.ProjectName.label");

    private Text projectText;

    /**
     * Constructor for MapperExamplePage.
     */
    public MapperExamplePage() {
        super("wizardPage");
        setTitle(PAGE_TITLE);
        setDescription(PAGE_DESCRIPTION);
        // Starts incomplete because no modify event fires for the initially empty field, so the
        // user must type a name first.
        setPageComplete(false);
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 2;
        layout.verticalSpacing = 9;

        Label label = new Label(container, SWT.NULL);
        label.setText(PROJECT_NAME_LABEL);

        projectText = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        projectText.setLayoutData(gd);

        // Validation runs on every keystroke, so the error message and the Finish or Next state
        // track the text live.
        projectText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateError();
            }
        });

        setControl(container);
    }


    public void setVisible(boolean visible){
        super.setVisible(visible);

        if (visible) {
            // Puts the cursor in the name field each time the page is shown.
            projectText.setFocus();
        }
    }

    public String getProjectName(){
        return projectText.getText();
    }

    /**
     * Syntax is checked before duplicates, so an invalid name shows the workspace's own message.
     * For example, typing Foo while foo exists passes validateName and then shows
     * DUPLICATE_PROJECT formatted with Foo. A CoreException from listing the workspace shows its
     * message and leaves the page incomplete.
     */
    private void updateError(){
        // validate the name
        String projectName = projectText.getText();

        try {
            IStatus status = ResourcesPlugin.getWorkspace().validateName(projectName, IResource.PROJECT);
            if (!status.isOK()) {
                setErrorMessage(status.getMessage());
                setPageComplete(false);
            } else if (existsInWorkspace(projectName)) {
                setErrorMessage(MessageFormat.format(DUPLICATE_PROJECT, new Object[]{projectName}));
                setPageComplete(false);
            } else {
                setErrorMessage(null);
                setPageComplete(true);
            }
        } catch(CoreException e) {
            setErrorMessage(e.getMessage());
            setPageComplete(false);
        }
    }

    /**
     * Lower-cases both sides with the default locale and compares the name against every member of
     * the workspace root. This means any top-level resource name matches regardless of case, and
     * the first match returns true.
     */
    private boolean existsInWorkspace(String name) throws CoreException {
        IResource[] members = ResourcesPlugin.getWorkspace()
                                             .getRoot()
                                             .members();

        // Guards against a null member array; an empty workspace simply returns false.
        if (members != null) {
            for (IResource member : members) {
                if (member.getName().toLowerCase().equals(name.toLowerCase()))
                    return true;
            }
        }

        return false;
    }
}
