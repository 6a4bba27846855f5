/*
 * Builds a three-column SWT panel where the user picks one output type for a new XQuery file. On
 * the left is a tree of available types, in the middle are Add and Remove buttons, and on the
 * right is a tree showing the chosen type. Selecting a node on the left turns it into a
 * TransformType held in currSelAvailableType. Add shows that type on the right and writes it to
 * the shared NewXQFileModel as the return type, and Remove clears both. Model events reload the
 * left tree when the container changes and reset the buttons when the return type changes.
 * createControl must run before updateTypeSystem or the button logic, since both use the widgets
 * it creates.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.typesystem.BuiltinTypesFilteredContentProvider;
import com.bea.wli.ide.mapper.typesystem.ContentFilterRegistry;
import com.bea.wli.ide.mapper.typesystem.IContentFilter;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.SWTThreadInvocationHandler;
import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;
import com.bea.wli.ide.typesystem.ui.TypeSystemLabelProvider;
import com.bea.wli.ide.typesystem.ui.TypeSystemTreeViewerUtil;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ISchemaPanelSelection;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ITypeSystemBrowser;

import java.util.ArrayList;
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

import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;

/**
 * Acts as both the model listener and the JFace selection listener, and the selection side is
 * attached only to the available-types tree.
 */
public class ConfigureOutputType implements NewXQFileModel.ModelChangedListener, ISelectionChangedListener {
    /**
     * Shared label bundle for this panel, read by keys such as lblAdd and lblSchemas.
     */
    protected static ResourceBundle res = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.xq");
    protected Button btnAdd, btnRemove, rbtnSchemas, rbtnMFLs, rbtnJavaTypes;

    protected TreeViewer availableTypesTreeViewer;
    protected TreeViewer selectedTypeTreeViewer;

    /**
     * TransformType built from the latest selection in the available tree. It is null when nothing
     * usable is selected, and a null here keeps Add disabled.
     */
    protected TransformType currSelAvailableType;
    protected NewXQFileModel model;
    protected Composite rootComposite;

    /**
     * True only while selectionChanged runs, and reset in a finally block even if handling the
     * selection throws.
     */
    protected boolean handlingEvent; // keeps track if selectionChanged is in progess.

    /**
     * Names handed to the tree initializer. Once a project exists it starts as an empty set and is
     * replaced by the project's content filter if one is registered; without a project it stays
     * null.
     */
    protected Set<QName> untypedNames;    
    /**
     * Whether Java types are shown in the schema tree. It defaults to true and can be overridden
     * by the project's content filter in createControl.
     */
    private boolean javaTypeDisplayed = true;

    public ConfigureOutputType(NewXQFileModel model) {
        this.model = model;
        // The model receives a proxy made by SWTThreadInvocationHandler.wrap for the listener
        // interface, not this object itself.
        model.addModelChangedListener((NewXQFileModel.ModelChangedListener) SWTThreadInvocationHandler.wrap(this, NewXQFileModel.ModelChangedListener.class));
    }

    /**
     * The three create calls fill the three grid columns left to right, so their order sets the
     * screen layout. The project's content filter is read before the first tree load so that later
     * reloads in updateTypeSystem reuse the same untypedNames and javaTypeDisplayed.
     */
    public Control createControl(Composite parent) {
        rootComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 5;
        rootComposite.setLayout(layout);
        rootComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createAvailableTypesControl(rootComposite);
        createButtonBar(rootComposite);
        createSelectedTypeComposite(rootComposite);

        IProject project =model.getCurrentProject();

        if (project != null) {
            untypedNames = Collections.emptySet();
            IContentFilter filter = ContentFilterRegistry.getInstance().getFilter(project);
            if (filter != null) {
                untypedNames = filter.getUntypedNames();
                javaTypeDisplayed = filter.isJavaTypeDisplayed();
            }

            // The first load uses the xsd extension, which matches the Schemas radio button being
            // selected by default.
            TypeSystemTreeViewerUtil.initialize(availableTypesTreeViewer, "xsd", untypedNames,
                    project, javaTypeDisplayed);
        }

        // updateTypeSystem returns early while the root composite is not visible, so at creation
        // time this call may do nothing.
        updateTypeSystem();

        return rootComposite;
    }

    protected void createAvailableTypesControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 2;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label l = new Label(composite, SWT.LEFT);
        l.setText(res.getString("lblAvailableTargetTypes"));

        // Three-column row holding the three radio buttons side by side. Because they are SWT
        // radio siblings in one composite, only one can be selected at a time.
        Composite composite2 = new Composite(composite, SWT.NONE);
        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 3;
        layout2.marginHeight = 0;
        layout2.marginWidth = 0;
        layout2.verticalSpacing = 2;
        layout2.horizontalSpacing = 0;
        composite2.setLayout(layout2);

        rbtnSchemas = new Button(composite2, SWT.RADIO | SWT.LEFT);
        rbtnSchemas.setText(res.getString("lblSchemas"));
        // Schemas is the starting choice, which matches the xsd load in createControl.
        rbtnSchemas.setSelection(true);
        // Each radio listener only reloads the tree; updateTypeSystem reads which radio is
        // selected to pick the content.
        rbtnSchemas.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                updateTypeSystem();
            }
        });

        rbtnMFLs = new Button(composite2, SWT.RADIO | SWT.LEFT);
        rbtnMFLs.setText(res.getString("lblMFL"));
        rbtnMFLs.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                updateTypeSystem();
            }
        });

        rbtnJavaTypes = new Button(composite2, SWT.RADIO | SWT.LEFT);
        rbtnJavaTypes.setText(res.getString("lblSimple"));
        rbtnJavaTypes.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                updateTypeSystem();
            }
        });

        // The layout object is set on the Tree before numColumns is assigned. Since the same
        // object is mutated afterwards, the value of 1 still applies.
        availableTypesTreeViewer = new TreeViewer(composite, SWT.BORDER);
        GridLayout layout3 = new GridLayout();
        availableTypesTreeViewer.getTree().setLayout(layout3);
        layout3.numColumns = 1;
        availableTypesTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        availableTypesTreeViewer.addSelectionChangedListener(this);

        // When a traversal on the label carries the character v or V, default traversal is
        // cancelled and the available-types tree takes focus.
        l.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent evt) {
                if (Character.toUpperCase(evt.character) == 'V') {
                    evt.doit = false;
                    availableTypesTreeViewer.getTree().forceFocus();
                }
            }
        });
    }

    /**
     * Only the first selected element counts. An empty selection or a non-ITypeSystemNode element
     * passes null to handleSelection, which clears currSelAvailableType and disables Add.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        try {
            handlingEvent = true;

            IStructuredSelection selection = (IStructuredSelection)availableTypesTreeViewer.getSelection();
            Object selElement = selection.getFirstElement();
            ISchemaPanelSelection selectionBox = null;

            if (selElement instanceof ITypeSystemNode){
                selectionBox = SchemaPanelSelectionFactory.createSelection((ITypeSystemNode) selElement);
            }

            handleSelection(selectionBox);

        } finally {
            handlingEvent = false;
        }
    }

    /**
     * Builds the middle column. Both buttons start disabled and are only enabled later by
     * updateStates.
     */
    private void createButtonBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        // The 30-pixel top and bottom margin pushes the buttons down, away from the labels above
        // the trees.
        layout.marginHeight = 30;
        layout.marginWidth = 0;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(
                new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_VERTICAL));
        btnAdd = new Button(composite, SWT.NONE);
        btnAdd.setText(res.getString("lblAdd"));
        btnAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnAdd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                onAdd();
            }
        });
        btnAdd.setEnabled(false);

        btnRemove = new Button(composite, SWT.NONE);
        btnRemove.setText(res.getString("lblRemove"));
        btnRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                onRemove();
            }
        });
        btnRemove.setEnabled(false);
    }

    private void createSelectedTypeComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 2;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        createSelectedTypesControl(composite);
    }

    /**
     * Builds the right column. Its providers are set here because its input is the one-item list
     * built by displaySelectedType, not a tree loaded by TypeSystemTreeViewerUtil.
     */
    protected void createSelectedTypesControl(Composite parent) {
        Label l = new Label(parent, SWT.LEFT);
        l.setText(res.getString("lblSelectedTargetType"));

        selectedTypeTreeViewer = new TreeViewer(parent, SWT.BORDER);
        GridLayout layout = new GridLayout();
        selectedTypeTreeViewer.getTree().setLayout(layout);
        layout.numColumns = 1;
        selectedTypeTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        selectedTypeTreeViewer.setContentProvider(new TypeSystemContentProvider());
        selectedTypeTreeViewer.setLabelProvider(new TypeSystemLabelProvider());
    }

    /**
     * Public way to preset the return type. It updates the view first and then the model, and the
     * resulting PROP_returnType event refreshes the buttons and the page's completeness.
     */
    public void setReturnType(TransformType tType) {
        displaySelectedType(tType);
        this.model.updateModel(NewXQFileModel.PROP_returnType, tType);
    }

    /**
     * Shows the type as the single root of the selected tree, using its component resolved against
     * the current project.
     */
    private void displaySelectedType(TransformType tType) {
        ArrayList vList = new ArrayList();
        vList.add(tType.component(model.getCurrentProject()));
        selectedTypeTreeViewer.setInput(vList);
    }

    /**
     * Maps a selection to a TransformType kind. Type names are checked in this order: simple,
     * plain Java, xs:anyType, non-complex element, then global type. For example, a selection
     * whose type QName is xs:anyType and is neither simple nor plain Java becomes ANY_TYPE,
     * because that test comes before the complex-type test. A selection with only a QName path
     * becomes a local element kind.
     */
    private void handleSelection(ISchemaPanelSelection sel) {
        // A selection with neither a type QName nor a path has nothing to build from.
        if (sel == null ||(sel.getTypeQName() == null && sel.getQNamePath() == null)) {
            currSelAvailableType = null;
        } else if (sel.getTypeQName() != null) {
            // Selected a type

            String typeName = sel.getTypeName(true);

            // The XmlObjectList type name is rejected, so selecting it leaves Add disabled.
            if ("com.bea.xml.XmlObjectList".equals(typeName))
                currSelAvailableType = null;
            else if (sel.isSimpleType())
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        sel.getTypeQName(), sel.getSourceFile(),
                        TransformType.BUILTIN_SIMPLE_TYPE, null);
            else if (sel.isPlainJavaType())
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        typeName, model.getCurrentProject());
            else if (sel.getTypeQName().equals(new QName("http://www.w3.org/2001/XMLSchema", "anyType")))
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        sel.getTypeQName(), sel.getSourceFile(),
                        TransformType.ANY_TYPE, null);
            else if (!sel.isComplexType())
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        sel.getTypeQName(), sel.getSourceFile(),
                        sel.isMFL() ? TransformType.MFL_ELEMENT : TransformType.GLOBAL_ELEMENT, null);
            else
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        sel.getTypeQName(), sel.getSourceFile(),
                        TransformType.GLOBAL_TYPE, null);
        } else {
            // Selected an element or an attribute

            IQNamePath nameExpr = sel.getQNamePath();

            // With a path, a non-complex selection becomes LOCAL_ELEMENT_OF_ELEMENT and a complex
            // one becomes LOCAL_ELEMENT_OF_COMPLEX_TYPE.
            if (!sel.isComplexType())
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        nameExpr, sel.getSourceFile(),
                        TransformType.LOCAL_ELEMENT_OF_ELEMENT, null);
            else
                currSelAvailableType = TransformTypeFactory.createTransformType(
                        nameExpr, sel.getSourceFile(),
                        TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE, null);
        }

        // The updateTypes hook runs before the button states are recomputed.
        updateTypes(sel);
        updateStates();
    }

    /**
     * Empty hook that receives each handled selection, possibly null; subclasses can override it.
     */
    public void updateTypes(ISchemaPanelSelection sel){
    }

    /**
     * On a container change, the tree is reloaded and the chosen type is cleared. Writing null as
     * the return type fires a PROP_returnType event, which in turn runs updateStates here and sets
     * the page's error state.
     */
    public void modelChanged(NewXQFileModel m, String propertyName) {
        if (propertyName.equals(NewXQFileModel.PROP_containerName)) {
            updateTypeSystem();
            // empty the selected type as the container has changed.
            this.selectedTypeTreeViewer.setInput(null);
            m.updateModel(NewXQFileModel.PROP_returnType, null);
        }

        if (propertyName.equals(NewXQFileModel.PROP_returnType)) {
            updateStates();
        }
    }

    /**
     * Does nothing while the panel is hidden or there is no project. MFL selects the mfl
     * extension, and anything else selects xsd. When the Java radio is on, the extension is not
     * used and the tree instead gets a BuiltinTypesFilteredContentProvider.
     */
    protected void updateTypeSystem() {
        if (!rootComposite.isVisible())
            return;

        String extToUse = rbtnMFLs.getSelection() ? "mfl" : "xsd";
        final IProject project = model.getCurrentProject();

        if (project != null) {
            if (!rbtnJavaTypes.getSelection()){
                TypeSystemTreeViewerUtil.initialize(availableTypesTreeViewer, extToUse, 
                        untypedNames, project,
                        javaTypeDisplayed);
            } else {
                // Java types
                BuiltinTypesFilteredContentProvider contentProvider = new BuiltinTypesFilteredContentProvider(project);
                TypeSystemTreeViewerUtil.initialize(availableTypesTreeViewer, project, contentProvider);
            }
        }
    }

    /**
     * Only one output type is allowed. Add is enabled only when no return type is set and a
     * selection exists, and Remove is enabled whenever a return type is set. For example, with a
     * return type set and a selection present, Add is false and Remove is true.
     */
    protected void updateStates() {
        // Activate the add/remove buttons based on availability of types.
        boolean bReturnTypeExists = this.model.getReturnType() != null;
        boolean bSelExists = currSelAvailableType != null;
        btnAdd.setEnabled(!bReturnTypeExists && bSelExists);
        btnRemove.setEnabled(bReturnTypeExists);
    }

    /**
     * Does nothing without a usable selection. The model update triggers updateStates, which
     * disables Add because a return type now exists.
     */
    private void onAdd() {
        // Move the selected type into the selected type side.
        if (currSelAvailableType != null) {
            displaySelectedType(currSelAvailableType);
            this.model.updateModel(NewXQFileModel.PROP_returnType, currSelAvailableType);
        }
    }

    /**
     * currSelAvailableType is kept, so the model event's updateStates re-enables Add if the left
     * selection is still usable.
     */
    private void onRemove() {
        selectedTypeTreeViewer.setInput(null);
        this.model.updateModel(NewXQFileModel.PROP_returnType, null);
    }


    /**
     * Always returns null in this class.
     */
    public ITypeSystemBrowser getTypeSystemBrowser() {
        return null;
    }

    public TreeViewer getAvailableTypesTreeViewer() {
        return availableTypesTreeViewer;
    }
}
