/*
 * Builds a three-column panel in which the user picks a type from a type-system tree, names it and
 * adds it as a parameter to a list backed by NewXQFileModel. A selection in the left tree goes
 * through handleSelection, which maps it to a TransformType, proposes a unique name and recomputes
 * the buttons and validation message in updateStates. Add, Remove and Remove All change the
 * right-hand ParameterTreeViewer and then write its full parameter list into the model, whose
 * change events come back through modelChanged. Validation messages reach the IValidationListener
 * only when they differ from the last one sent. createControl must run before any handler or
 * updateStates, since they all use the widgets it creates.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.typesystem.BuiltinTypesFilteredContentProvider;
import com.bea.wli.ide.mapper.typesystem.ContentFilterRegistry;
import com.bea.wli.ide.mapper.typesystem.IContentFilter;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.SWTThreadInvocationHandler;
import com.bea.wli.ide.mapper.util.XQueryUtil;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.TypeSystemTreeViewerUtil;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ISchemaPanelSelection;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ITypeSystemBrowser;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.document.xq.model.prolog.XQueryConstants;
import workshop.xml.mapper.document.xq.model.prolog.XqParameter;

public class ConfigureInputTypes implements ParameterSchemaPanel.ParameterChangedListener,
    NewXQFileModel.ModelChangedListener, ISelectionChangedListener
{
    private static ResourceBundle res = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.xq");

    /**
     * Called from setValidationMessage, and only when the message actually changes.
     */
    protected IValidationListener validationListener;

    protected Button btnAdd;
    protected Button btnRemove;
    protected Button btnRemoveAll;
    protected Text edtParameterName;
    protected Button rbtnSchemas;
    protected Button rbtnMFLs;
    protected Button rbtnJavaTypes;

    // The tree in which the user selects a type to add as a parameter
    protected TreeViewer availableTypesTreeViewer;

    // The tree to display the parameters that have been added
    protected ParameterTreeViewer selectedTypesTreeViewer;

    /**
     * The type built from the current tree selection, or null when nothing usable is selected;
     * updateStates enables Add only when it is set, and onAdd relies on it.
     */
    protected TransformType currSelParamType;
    /**
     * Last selection passed to handleSelection; it is null when the selected tree item is not an
     * ITypeSystemNode or nothing is selected.
     */
    protected ISchemaPanelSelection currAvailSelection;
    /**
     * Parameter selected in the right-hand tree, set by parameterChanged; Remove is enabled only
     * while it is non-null.
     */
    protected Parameter currSelParameter;

    // The XQueryMap model to hold all of the data.
    protected NewXQFileModel model;

    protected Composite rootComposite;
    /**
     * Last message sent to the listener; null means there is no error to show.
     */
    protected String validationMessage;
    /**
     * True while selectionChanged runs, so that programmatic text changes in the name field do not
     * trigger a second updateStates through its modify listener.
     */
    protected boolean handlingEvent;
    /**
     * Stays null if createControl found no project, and it is passed as-is to later tree
     * initialisations in updateTypeSystem.
     */
    protected Set<QName> untypedNames;
    /**
     * Keeps its default of true unless the project's content filter supplies a value.
     */
    protected boolean javaTypeDisplayed = true;

    /**
     * This inteface is a call back for a validation listener.
     */
    public interface IValidationListener
    {
        /**
         * Receives the new message, or null once the error has cleared.
         */
        void validationMessageUpdated(String validationMessage);
    }

    /**
     * Constructor.
     *
     * @param model              the model
     * @param validationListener the validation listener to provide callbacks to
     */
    public ConfigureInputTypes(NewXQFileModel model, IValidationListener validationListener)
    {
        this.model = model;

        // The model gets the wrapper built by SWTThreadInvocationHandler.wrap, not this object, so
        // model changes reach modelChanged through that handler.
        model.addModelChangedListener((NewXQFileModel.ModelChangedListener)SWTThreadInvocationHandler.wrap(this, NewXQFileModel.ModelChangedListener.class));
        this.validationListener = validationListener;
    }

    /**
     * Build the ConfigureInputTypes UI
     *
     * @param parent The parent control for this UI.
     *
     * @return The composite containing the UI.
     */
    public Control createControl(Composite parent)
    {
        rootComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        // The three columns are filled in creation order below: available types, the button bar,
        // then the selected parameters.
        layout.numColumns = 3;
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 5;
        rootComposite.setLayout(layout);
        rootComposite.setLayoutData(new GridData(GridData.FILL_BOTH));


        // create the availableTypes Control.  This will be in the first column of the layout
        createAvailableTypesControl(rootComposite);

        // create the screen used to show the add, remove selections
        createButtonBar(rootComposite);

        // create the screen to show the input parameters that are defined
        createSelectedTypesComposite(rootComposite);

        IProject currentProject = model.getCurrentProject();
        // Without a project the available-types tree gets no input and untypedNames stays null.
        if (currentProject != null)
        {
            // Defaults to an empty set so that initialize gets a non-null set when the project has
            // no content filter.
            untypedNames = Collections.emptySet();
            IContentFilter contentFilter = ContentFilterRegistry.getInstance().getFilter(currentProject);
            if (contentFilter != null)
            {
                untypedNames = contentFilter.getUntypedNames();
                javaTypeDisplayed = contentFilter.isJavaTypeDisplayed();
            }
            // The initial "xsd" filter matches the Schemas radio button, which starts out
            // selected.
            TypeSystemTreeViewerUtil.initialize(availableTypesTreeViewer, "xsd", untypedNames, currentProject, javaTypeDisplayed);
        }

        selectedTypesTreeViewer.setProject(currentProject);
        return rootComposite;
    }


    public String getValidationMessage()
    {
        return validationMessage;
    }

    /**
     * Contains all of the UI elements that present the user with a list of the types available to be added as parameters.
     * These are presented in a in the leftmost column of the main Configure Inputs screen.
     *
     * @param parent the parent container.
     */
    protected void createAvailableTypesControl(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 2;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label label = new Label(composite, SWT.LEFT);
        label.setText(res.getString("lblAvailableSourceTypes"));

        Composite filterComposite = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 2;
        layout.horizontalSpacing = 5;
        filterComposite.setLayout(layout);

        rbtnSchemas = new Button(filterComposite, SWT.LEFT | SWT.RADIO);
        rbtnSchemas.setText(res.getString("lblSchemas"));
        // Schemas is preselected, which matches the "xsd" filter used by createControl.
        rbtnSchemas.setSelection(true);
        rbtnSchemas.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // Each radio button refreshes the tree through updateTypeSystem, which reads all
                // three buttons to choose the content.
                updateTypeSystem();
            }
        });

        rbtnMFLs = new Button(filterComposite, SWT.LEFT | SWT.RADIO);
        rbtnMFLs.setText(res.getString("lblMFL"));
        rbtnMFLs.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                updateTypeSystem();
            }
        });

        rbtnJavaTypes = new Button(filterComposite, SWT.LEFT | SWT.RADIO);
        rbtnJavaTypes.setText(res.getString("lblSimple"));
        rbtnJavaTypes.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                updateTypeSystem();
            }
        });

        availableTypesTreeViewer = new TreeViewer(composite, SWT.BORDER);
        GridLayout gridLayout = new GridLayout();
        availableTypesTreeViewer.getTree().setLayout(gridLayout);
        gridLayout.numColumns = 1;
        availableTypesTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Selection changes in this tree go to selectionChanged, which drives handleSelection.
        availableTypesTreeViewer.addSelectionChangedListener(this);

        new Label(composite, SWT.LEFT).setText(res.getString("lblParameterName"));

        edtParameterName = new Text(composite, SWT.BORDER | SWT.SINGLE);
        edtParameterName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        edtParameterName.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // The flag is also set here, so changes that updateStates itself causes cannot
                // re-enter it.
                if (!handlingEvent)
                {
                    handlingEvent = true;
                    updateStates();
                    handlingEvent = false;
                }
            }
        });

        // The 'V' mnemonic on the available types label moves focus to the available types tree
        label.addTraverseListener(new TraverseListener()
        {
            public void keyTraversed(TraverseEvent e)
            {
                // Handles the 'V' mnemonic in either case, and setting doit to false stops the
                // default traversal so the tree keeps the forced focus.
                if (Character.toUpperCase(e.character) == 'V')
                {
                    e.doit = false;
                    availableTypesTreeViewer.getTree().forceFocus();
                }
            }
        });
    }

    /**
     * Reads the viewer's current selection rather than the event's; if the first element is not an
     * ITypeSystemNode, null is passed on, which clears the chosen type and the proposed name.
     */
    public void selectionChanged(SelectionChangedEvent selectionChangedEvent)
    {
        try
        {
            handlingEvent = true;
            IStructuredSelection structuredSelection = (IStructuredSelection)availableTypesTreeViewer.getSelection();
            Object item = structuredSelection.getFirstElement();
            ISchemaPanelSelection node = null;
            if (item instanceof ITypeSystemNode)
                node = SchemaPanelSelectionFactory.createSelection((ITypeSystemNode)item);
            handleSelection(node);
        }
        finally
        {
            // Cleared in finally, so a failure in handleSelection cannot leave the name field's
            // listener disabled.
            handlingEvent = false;
        }
    }

    /**
     * Strips one leading '$' so the name is stored without its XQuery prefix. For example "$order"
     * gives "order" and "$$a" gives "$a", while an empty field stays empty.
     */
    protected String getParamNameEntry()
    {
        String s = edtParameterName.getText();
        if (s.length() == 0)
            return s;
        if (s.startsWith("$"))
        {
            return s.substring(1);
        }
        return s;
    }

    /**
     * A name is valid when it is non-empty, its first character can start a Java identifier, and
     * it contains none of XQueryUtil.invalidXQParamChars. For example "1abc" fails the
     * first-character check.
     */
    protected boolean isParamNameValid(String s)
    {
        if (s.length() == 0)
            return false;
        if (!Character.isJavaIdentifierStart(s.charAt(0)))
            return false;
        for (int i = 0; i < XQueryUtil.invalidXQParamChars.length; i++)
        {
            if (s.indexOf(XQueryUtil.invalidXQParamChars[i]) != -1)
                return false;
        }
        return true;
    }

    /**
     * Picks at most one message, in this order: a missing name (only while a type is chosen), a
     * duplicate name, then an invalid name. For example, with a type chosen and a unique name
     * "1x", the message is msgParameterNameInvalid and Add stays disabled.
     */
    protected void updateStates()
    {
        String paramName = getParamNameEntry();
        boolean haveParamName = paramName.length() != 0;
        // Uniqueness is checked against the names already shown in the right-hand tree, not
        // against the model.
        boolean isUnique = selectedTypesTreeViewer.isParamNameUnique(paramName);
        boolean isValid = isParamNameValid(paramName);

        Parameter[] params = model.getParameters();
        // Remove All is driven by the model's parameters, not by the viewer's.
        boolean haveParams = (params != null) && (params.length > 0);
        boolean haveParamType = currSelParamType != null;

        String validationMsg = null;

        if ((currSelParamType != null) && !haveParamName)
        {
            validationMsg = res.getString("msgMissingParamName");
        }
        else if (!isUnique)
        {
            validationMsg = MessageFormat.format(res.getString("msgDuplicateParameterName"), paramName);
        }
        else if (!isValid)
        {
            validationMsg = MessageFormat.format(res.getString("msgParameterNameInvalid"), paramName);
        }

        boolean isAddEnabled = (haveParamName && isUnique && isValid && haveParamType);
        // Name errors are shown only while a type is selected, so clearing the tree selection also
        // clears any message.
        if (!haveParamType)
            validationMsg = null;

        setValidationMessage(validationMsg);

        btnAdd.setEnabled(isAddEnabled);
        btnRemoveAll.setEnabled(haveParams);
        btnRemove.setEnabled(currSelParameter != null);
    }

    /**
     * Notifies the listener only on a real change. Going from "A" to "A" or from null to null
     * sends nothing, while going from "A" to null sends null.
     */
    protected void setValidationMessage(String newValidationMessage)
    {
        // if they're both null OR they're both the same string, return.
        if (validationMessage == null && newValidationMessage == null)
            return;
        if (validationMessage != null && validationMessage.equals(newValidationMessage))
            return;

        validationMessage = newValidationMessage;
        validationListener.validationMessageUpdated(newValidationMessage);
    }

    /**
     * Handles the UI elements for adding or removing Parameters from the list of parameters. These buttons will appear
     * in the middle column of the main configure inputs screen.
     *
     * @param parent the parent
     */
    private void createButtonBar(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        // The tall top and bottom margin pushes the buttons down in the middle column.
        layout.marginHeight = 30;
        layout.marginWidth = 0;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        GridData gridData = new GridData(GridData.FILL_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
        composite.setLayoutData(gridData);

        btnAdd = new Button(composite, SWT.NONE);
        btnAdd.setText(res.getString("lblAdd"));
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        btnAdd.setLayoutData(gridData);
        btnAdd.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                onAdd();
            }
        });
        // Each button starts disabled until updateStates runs after a selection or a model change.
        btnAdd.setEnabled(false);

        btnRemove = new Button(composite, SWT.NONE);
        btnRemove.setText(res.getString("lblRemove"));
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        btnRemove.setLayoutData(gridData);
        btnRemove.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                onRemove();
            }
        });
        btnRemove.setEnabled(false);

        btnRemoveAll = new Button(composite, SWT.NONE);
        btnRemoveAll.setText(res.getString("lblRemoveAll"));
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        btnRemoveAll.setLayoutData(gridData);
        btnRemoveAll.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                onRemoveAll();
            }
        });
        btnRemoveAll.setEnabled(false);
    }

    /**
     * Creates the composite on the far right of the main configure inputs panel, which shows the parameters that
     * have been added.
     *
     * @param parent the parent container
     */
    private void createSelectedTypesComposite(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 2;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // create the controls themselves
        createSelectedTypesControl(composite);
    }

    /**
     * Create the ui elements on the right side of the Configure Inputs panel.
     *
     * @param parent the parent container
     */
    protected void createSelectedTypesControl(Composite parent)
    {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(res.getString("lblSelectedSourceTypes"));

        selectedTypesTreeViewer = new ParameterTreeViewer(parent, SWT.BORDER);
        GridLayout gridLayout = new GridLayout();
        selectedTypesTreeViewer.getTree().setLayout(gridLayout);
        gridLayout.numColumns = 1;
        selectedTypesTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Selections in the parameter tree come back through parameterChanged.
        selectedTypesTreeViewer.addParameterChangedListener(this);
    }

    /**
     * params must be non-null. Each parameter is offered to the viewer, and the model is then
     * given the viewer's resulting list rather than the argument.
     */
    public void setParameters(Parameter[] params)
    {
        for (int i = 0; i < params.length; i++)
            selectedTypesTreeViewer.addParameter(params[i]);
        model.updateModel(NewXQFileModel.PROP_parameters, selectedTypesTreeViewer.getParameters());
    }

    /**
     * Handles the selection of a source type from within the types available for selection.
     *
     * @param selection the selection.
     */
    private void handleSelection(ISchemaPanelSelection selection)
    {
        // Checks run in this order: when a type QName is present they test simple type, the fully
        // qualified XmlObjectList name, plain Java type, non-complex (an MFL or global element),
        // and finally complex (xs:anyType or a global type). With only a QName path the result is
        // a local element of an element or of a complex type.
        currAvailSelection = selection;

        if (currAvailSelection == null ||
            (currAvailSelection.getTypeQName() == null && currAvailSelection.getQNamePath() == null))
        {
            currSelParamType = null;
        }
        else
        {
            // Add the selected type as a new possible parameter.  First, find out what it is
            if (currAvailSelection.getTypeQName() != null)
            {
                if (currAvailSelection.isSimpleType())
                {
                    currSelParamType = TransformTypeFactory.createTransformType(currAvailSelection.getTypeQName(),
                        currAvailSelection.getSourceFile(),
                        TransformType.BUILTIN_SIMPLE_TYPE,
                        null);
                }
                else if ("com.bea.xml.XmlObjectList".equals(currAvailSelection.getTypeName(true)))
                {
                    // An XmlObjectList maps to a sequence of any type
                    currSelParamType = TransformTypeFactory.createTransformType(
                        XQueryConstants.ANY_TYPE_LIST_QNAME,
                        currAvailSelection.getSourceFile(),
                        TransformType.ANY_TYPE,
                        "*");
                }
                else if (currAvailSelection.isPlainJavaType())
                {
                    // A plain Java type is built from its qualified name and the current project
                    // instead of a QName and source file.
                    currSelParamType = TransformTypeFactory.createTransformType(currAvailSelection.getTypeName(true),
                        model.getCurrentProject());
                }
                else if (!currAvailSelection.isComplexType())
                {
                    currSelParamType = TransformTypeFactory.createTransformType(currAvailSelection.getTypeQName(),
                        currAvailSelection.getSourceFile(),
                        currAvailSelection.isMFL() ?
                            TransformType.MFL_ELEMENT : TransformType.GLOBAL_ELEMENT,
                        null);
                }
                else
                {
                    // Only anyType in the XML Schema namespace becomes ANY_TYPE; every other
                    // complex type is a GLOBAL_TYPE.
                    if (currAvailSelection.getTypeQName().equals(new QName("http://www.w3.org/2001/XMLSchema", "anyType")))
                    {
                        currSelParamType = TransformTypeFactory.createTransformType(currAvailSelection.getTypeQName(),
                            currAvailSelection.getSourceFile(),
                            TransformType.ANY_TYPE, null);
                    }
                    else
                    {
                        currSelParamType = TransformTypeFactory.createTransformType(currAvailSelection.getTypeQName(),
                            currAvailSelection.getSourceFile(),
                            TransformType.GLOBAL_TYPE, null);
                    }
                }
            }
            else
            {
                // No type QName but a path is present, so the selection is a local element
                // addressed by its path.
                IQNamePath qNamePath = currAvailSelection.getQNamePath();
                if (!currAvailSelection.isComplexType())
                {
                    currSelParamType = TransformTypeFactory.createTransformType(qNamePath,
                        currAvailSelection.getSourceFile(),
                        TransformType.LOCAL_ELEMENT_OF_ELEMENT,
                        null);
                }
                else
                {
                    currSelParamType = TransformTypeFactory.createTransformType(qNamePath,
                        currAvailSelection.getSourceFile(),
                        TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE,
                        null);
                }
            }
        }
        // The name is proposed before updateStates runs, so validation judges the new name.
        // Because handlingEvent is set by the caller, the text change does not trigger an extra
        // update.
        populateUniqueParamName();
        updateTypes(selection);
        updateStates();
    }

    /**
     * Gives a hook to other classes to modify the display types.
     *
     * @param selection the current selection
     */
    public void updateTypes(ISchemaPanelSelection selection)
    {
    }


    /**
     * Populate the unique parameter name.
     */
    private void populateUniqueParamName()
    {
        // The starting name is the local part of the selection's QName, or failing that of the
        // chosen type's QName. It is then passed through the viewer's getUniqueParameterName so
        // that it does not clash with existing parameters.
        String initialParamName = null;
        if (currAvailSelection != null)
            initialParamName = currAvailSelection.getQName().getLocalPart();
        else if (currSelParamType != null)
            initialParamName = currSelParamType.getQName().getLocalPart();

        if (initialParamName != null)
        {
            String uniqueParamName = selectedTypesTreeViewer.getUniqueParameterName(initialParamName);
            edtParameterName.setText(uniqueParamName);
            // Selecting the whole proposed name lets the user type over it at once.
            edtParameterName.setSelection(0, uniqueParamName.length());
        }
        else
            edtParameterName.setText("");
    }

    /**
     * Respond to the parameter changed event
     *
     * @param evt the parameter changed event
     */
    public void parameterChanged(ParameterSchemaPanel.ParameterChangedEvent evt)
    {
        try
        {
            // Any Throwable is logged instead of being thrown back into the parameter tree's event
            // dispatch.
            currSelParameter = evt.getParameter();
            updateStates();
        }
        catch (Throwable t)
        {
            MapperPlugin.logError(t);
        }
    }

    /**
     * The two property checks are independent. A container change reloads the type tree and clears
     * every parameter, and a parameters change refreshes the proposed name and the button states.
     */
    public void modelChanged(NewXQFileModel model, String property)
    {
        if (property.equals(NewXQFileModel.PROP_containerName))
        {
            updateTypeSystem();
            selectedTypesTreeViewer.removeAllParameters();
            // Stores null rather than an empty array; ConfigureInputsWizardPage.updateStates
            // treats null as incomplete and shows its error.
            model.updateModel(NewXQFileModel.PROP_parameters, null);
        }
        if (property.equals(NewXQFileModel.PROP_parameters))
        {
            populateUniqueParamName();
            updateStates();
        }
    }

    /**
     * Does nothing while the panel is hidden; ConfigureInputsWizardPage.setVisible calls it once
     * the page is shown. The MFL radio gives the "mfl" filter and the others give "xsd", while
     * Java types use a built-in types content provider instead of a filter.
     */
    protected void updateTypeSystem()
    {
        if (!rootComposite.isVisible())
            return;
        String filter = rbtnMFLs.getSelection() ? "mfl" : "xsd";

        IProject currentProject = model.getCurrentProject();
        if (currentProject != null)
        {
            if (!rbtnJavaTypes.getSelection())
                TypeSystemTreeViewerUtil.initialize(availableTypesTreeViewer, filter, untypedNames, currentProject, javaTypeDisplayed);
            else
            {
                BuiltinTypesFilteredContentProvider btContentProvider = new BuiltinTypesFilteredContentProvider(currentProject);
                TypeSystemTreeViewerUtil.initialize(availableTypesTreeViewer, currentProject, btContentProvider);
            }
        }
        // The parameter tree gets the project even when it is null.
        selectedTypesTreeViewer.setProject(model.getCurrentProject());
    }

    private void onAdd()
    {
        // The assertion only runs when assertions are enabled; in normal use Add is enabled only
        // while a type is chosen.
        assert currSelParamType != null;

        // The '$' stripped by getParamNameEntry is added back, so typing "id" or "$id" both
        // produce "$id".
        Parameter newParam = new XqParameter("$" + getParamNameEntry(), currSelParamType);
        boolean wasAdded = selectedTypesTreeViewer.addParameter(newParam);
        // The model changes only if the viewer accepted the new parameter.
        if (wasAdded)
            model.updateModel(NewXQFileModel.PROP_parameters, selectedTypesTreeViewer.getParameters());
    }

    private void onRemove()
    {
        // The model receives the viewer's remaining parameters after the removal.
        if (currSelParameter != null)
        {
            selectedTypesTreeViewer.removeParameter(currSelParameter);
            model.updateModel(NewXQFileModel.PROP_parameters, selectedTypesTreeViewer.getParameters());
        }
    }

    private void onRemoveAll()
    {
        selectedTypesTreeViewer.removeAllParameters();
        model.updateModel(NewXQFileModel.PROP_parameters, selectedTypesTreeViewer.getParameters());
    }

    public ITypeSystemBrowser getTypeSystemBrowser()
    {
        // Always returns null here.
        return null;
    }

    public TreeViewer getAvailableTypesTreeViewer()
    {
        return availableTypesTreeViewer;
    }
}
