/*
 * Shows a tree with two groups of variables for the target node selected in the schema view: the
 * main function's input variables and the variables inferred around the target. Listener callbacks
 * and setters never rebuild the tree themselves. They update fields and increment a pending-update
 * counter. A display timer calls doRefresh every VARIABLE_REFRESH_PERIOD ms, and it rebuilds only
 * when updates are pending or the part became visible. A rebuild resolves each variable to a
 * schema component and feeds those components to the viewer. It then walks the created items to
 * attach unbound variables and fill a peer-to-variable map, which the drag listener reads to turn
 * a dragged node into text naming a source variable.
 */
package workshop.xml.mapper.document.xq.views.designview;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;
import com.bea.wli.ide.typesystem.ui.TypeSystemLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.api.NamespaceMap;
import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.SourcePath;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.common.model.api.Variable;
import workshop.xml.mapper.common.model.api.VariableFactory;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.variable.BoundVariable;
import workshop.xml.mapper.common.model.variable.UnboundVariable;
import workshop.xml.mapper.common.views.MapperNodePeerFactory;
import workshop.xml.mapper.common.views.MapperSchemaPanel;
import workshop.xml.mapper.common.views.SelectionHandler;
import workshop.xml.mapper.common.views.TreeItemToolTipHandler;
import workshop.xml.mapper.common.views.events.ExpressionChangeEvent;
import workshop.xml.mapper.common.views.events.IExpressionChangeListener;
import workshop.xml.mapper.common.views.events.IMapperSchemaPanelListener;
import workshop.xml.mapper.document.xq.model.data.XqDataModel;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent;
import workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener;

/**
 * Acts as a link-modification listener on the model's link model and as an expression-change
 * listener on its map model; both are registered in setModel.
 */
public class VariablesGrid extends Composite implements TreeMapModificationListener, IExpressionChangeListener {
    /**
     * Both bundles are read by VariableNode: ICON_BUNDLE maps icon keys to image names and
     * PALETTE_BUNDLE maps label keys to group titles.
     */
    private static final ResourceBundle ICON_BUNDLE = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.xsdicons");
    private static final ResourceBundle PALETTE_BUNDLE = ResourceUtil.getResourceBundle("strings.workshop.xml.mapper.datapalette");  

	/**
     * Time period in milliseconds of variable grid refresh interval
     */
    protected static final int VARIABLE_REFRESH_PERIOD = 200;

    private XqDataModel model;
    private MapperNodePeer currentTargetNode;
    private Function contextFunction;
    /**
     * Cleared at the start of every rebuild and refilled by processNodePeers. The drag listener
     * reads it, walking up from a dragged peer to the nearest ancestor that has an entry.
     */
    private HashMap<MapperNodePeer, Variable> nodePeerVarMap = new HashMap<MapperNodePeer, Variable>();
    private TreeViewer variablesTree;
    private SelectionHandler selectionHandler = new SelectionHandler();

    /**
     * Static, so it is shared by every grid instance; the first doRefresh that sees it true clears
     * it for all of them. It starts true so that the first refresh rebuilds.
     */
    private static boolean partActivated = true;
    /**
     * Read and written only while holding the VariablesGrid.class lock, the same lock used by
     * doRefresh, setVisible and updateVariables.
     */
    private int pendingUpdates = 0;
    
    /**
     * Constructor
     * @param parent Parent control
     * @param style SWT Style flags
     */
    public VariablesGrid(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new FillLayout());

        // SWT.SINGLE limits the selection to one item, and dragStart only looks at selection[0].
        variablesTree = new TreeViewer(this, SWT.SINGLE);
        variablesTree.setContentProvider(new VariableContentProvider());
        variablesTree.setLabelProvider(new VariableLabelProvider());
        variablesTree.addSelectionChangedListener(selectionHandler);

        Transfer[] transferTypes = {TextTransfer.getInstance()};
        // Items can be dragged out as plain text for move, link or copy drops; dragSetData fills
        // the text.
        DragSource dragSrc = new DragSource(variablesTree.getTree(), DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_COPY);
        dragSrc.setTransfer(transferTypes);
        dragSrc.addDragListener(new VariableDragListener());
        new TreeItemToolTipHandler(variablesTree.getTree());

        // At construction the model is still null, so a rebuild here only clears the viewer input.
        doRefresh();

        // asyncExec runs the runnable once on the UI thread; after each refresh it requeues itself
        // with timerExec, so it polls every 200 ms until the composite is disposed.
        Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    doRefresh();
                    if (!isDisposed()) {
                        Display.getDefault().timerExec(VARIABLE_REFRESH_PERIOD, this);
                    }
                }
            });

    }

    private void doRefresh() {
        // The lock is the class object, so refreshes and update requests of all instances are
        // serialized against each other.
        synchronized(VariablesGrid.class) {
            MapperPlugin.logInfo("number of pending updates = " + pendingUpdates);
            if (!isDisposed()) {
                try {
                    // Requests collapse: three link events between two ticks leave pendingUpdates
                    // at 3, one rebuild runs and the counter returns to 0.
                    if (pendingUpdates > 0 || partActivated) {
                        pendingUpdates = 0;
                        partActivated = false;
                        nodePeerVarMap.clear();
                        // A missing, uninitialized, invalid or failed model empties the tree. The
                        // content-provider check guards setInput, because a JFace viewer requires
                        // a content provider before it accepts input.
                        if ((model == null) || (!model.isInitialized()) || (!model.isStateValid()) ||
                            model.initFailed()) {
                            if (variablesTree.getContentProvider() != null) {
                                variablesTree.setInput(null);
                            }
                        } else {
                            populateTree();
                        }
                    }
                } catch (Throwable t) {
                    // Catching everything lets doRefresh return normally, so the timer runnable
                    // still reschedules itself after a failing rebuild.
                    MapperPlugin.logError(t);
                }
            }
        }
    }

    /**
     * Making the grid visible forces a rebuild on the next tick, even when no update is pending.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        synchronized(VariablesGrid.class) {
            if (visible) {
                partActivated = true;
            }
        }
    }

    /**
     * Set the model used by this grid
     * @param model XQ Model to be used
     */
    public void setModel(XqDataModel model) {
        // Moves the link listener from the old model to the new one before replacing the field.
        if ((this.model != null) && (this.model.getLinkModel() != null)) {
            this.model.getLinkModel().removeLinkModificationListener(this);
        }
        this.model = model;
        if ((this.model != null) && (this.model.getLinkModel() != null)) {
            this.model.getLinkModel().addLinkModificationListener(this);
        }
        if ((this.model != null) && (this.model.getMapModel() != null)) {
            this.model.getMapModel().addExprModificationListener(this);
        }
        // Only schedules the rebuild; the tree changes on the next timer tick.
        updateVariables();
    }

    public XqDataModel getCurrentModel() {
        return model;
    }

    /**
     * Set the current MapperNodePeer target
     * @param peer Data node currently selected in schema view
     */
    public void setTargetNode(MapperNodePeer peer, Function contextFunction) {
        // The context function later limits how far getConstraintVariables collects variables
        // around the target.
        this.contextFunction = contextFunction;
        currentTargetNode = peer;
        updateVariables();
    }

    public MapperNodePeer getCurrentTargetNode() {
        return currentTargetNode;
    }

    //Get provided variable data types
    private List<VariableInfo> getInputVariableInfo() {
        // A null array yields an empty list. Each VariableInfo looks up the main function
        // parameter with the same name to find its schema component.
        UnboundVariable[] unboundVariables = model.getUnboundVariables();
        int nVars = unboundVariables == null ? 0 : unboundVariables.length;
        List<VariableInfo> info = new ArrayList<VariableInfo>(nVars);
        for (int i = 0; i < nVars; ++i) {
            info.add(new VariableInfo(unboundVariables[i]));
        }
        return info;
    }

    //Get inferred variable data types
    private List<VariableInfo> getConstraintVariableInfo() {
        // Each variable is resolved from its source path; entries whose type cannot be resolved
        // keep a null component and are dropped later.
        List<Variable> contraintVariables = getConstraintVariables();
        int nVars = (contraintVariables == null ? 0 : contraintVariables.size());
        ArrayList<VariableInfo> info = new ArrayList<VariableInfo>(nVars);
        for (int i = 0; i < nVars; ++i) {
            info.add(new VariableInfo(contraintVariables.get(i)));
        }
        return info;
    }

    private void populateTree() {
        // Index 0 is the input group and index 1 the inferred group. populateTree relies on this
        // order when it reads the top-level tree items back.
        VariableNode[] inferredNodes = new VariableNode[2];
        List<VariableInfo> inputVarInfo = new ArrayList<VariableInfo>();
        List<VariableInfo> inferredVarInfo = new ArrayList<VariableInfo>();

        //Validate input variable info
        validateVariableInfo(getInputVariableInfo(), inputVarInfo);
        inferredNodes[0] =
            new VariableNode(getComponents(inputVarInfo), "varTypeInput", "iconXMLTypesExpanded");

        //Validate inferred variable info
        validateVariableInfo(getConstraintVariableInfo(), inferredVarInfo);
        inferredNodes[1] =
            new VariableNode(getComponents(inferredVarInfo), "varTypeConstraint",
                             "iconConstraintTypesExpanded");

        variablesTree.setInput(inferredNodes);
        // Expanding two levels makes the viewer create the child items of both groups, which
        // processNodePeers reads right after.
        variablesTree.expandToLevel(2);
        //Map variable to node peers
        TreeItem[] groupNodes = variablesTree.getTree().getItems();
        // Each group's child items appear in the same order as the filtered info list whose
        // components were given to that group.
        processNodePeers(groupNodes[0].getItems(), inputVarInfo);
        processNodePeers(groupNodes[1].getItems(), inferredVarInfo);
    }

    //Validate an array of VariableInfo objects
    private void validateVariableInfo(List<VariableInfo> source, List<VariableInfo> dest) {
        // Keeps only entries whose type resolved to a schema component and preserves their order,
        // so list positions line up with the tree children.
        for (int i = 0; i < source.size(); i++) {
            IXSDComponent comp = source.get(i).getSchemaComponent();
            if (comp != null) {
                dest.add(source.get(i));
            }
        }
    }

    //Map variable info to a tree nodes
    private void processNodePeers(TreeItem[] items, List<VariableInfo> varInfo) {
        // Pairs tree item i with info i by position. The identity check on the schema object
        // confirms the pairing before the peer gets its unbound variable and a map entry; on a
        // mismatch nothing is recorded for that peer.
        MapperNodePeer[] nodePeers = MapperSchemaPanel.getNodePeers(items);
        for (int i = 0; i < nodePeers.length; i++) {
            assignNamespacePrefix(nodePeers[i]);
            VariableInfo info = varInfo.get(i);
            if (nodePeers[i].getSchemaObject() == info.getSchemaComponent()) {
                nodePeers[i].setUnboundVariable(info.getUnboundVariable());
                nodePeerVarMap.put(nodePeers[i], info.getVariable());
            }
        }
    }

    //Assign namespace prefices to data nodes
    private void assignNamespacePrefix(MapperNodePeer peer) {
        // Recurses through the peer's whole subtree. A node gets a prefix only when its namespace
        // URI is non-empty and the namespace map has a prefix for it; children are visited either
        // way.
        NamespaceMap nsMap = model.getNamespaceMap();
        if (nsMap == null) {
            return;
        }
        if ((peer.getNamespaceUri() != null) && (peer.getNamespaceUri().length() > 0)) {
            String prefix = nsMap.getPrefix(peer.getNamespaceUri());
            if (prefix != null) {
                peer.setNamespacePrefix(prefix);
            }
        }
        for (int i = 0; i < peer.getChildNodeCount(); i++) {
            assignNamespacePrefix(peer.getChildNodeAt(i));
        }
    }

    //Get variable schema components from VariableInfo objects
    private static List<IXSDComponent> getComponents(List<VariableInfo> varInfo) {
        // Keeps the order of varInfo, which the tree children and processNodePeers depend on.
        int varCount = varInfo.size();
        List<IXSDComponent> components = new ArrayList<IXSDComponent>(varCount);
        for (int i = 0; i < varCount; ++i) {
            components.add(varInfo.get(i).getSchemaComponent());
        }
        return components;
    }

    /**
     * Get list of constraint variables
     *
     * @return List of all unbounded variables in the expression containing the
     *         current target node.
     */
    private ArrayList<Variable> getConstraintVariables() {
        // Two passes. First, for each variable visible at the target that has a source path, and
        // for each source node, it builds a BoundVariable with the source's type and name on that
        // variable's path. It adds it unless the names match or an equal entry is already present.
        // For example, variable x on path p with sources a and b yields a(p) and b(p). Second, it
        // appends the variables collected through the target's function.
        ArrayList<Variable> result = new ArrayList<Variable>();
        HashMap<Function, ArrayList<Parameter>> varHash = new HashMap<Function, ArrayList<Parameter>>();
        
        // No target or no model gives an empty list.
        if ((currentTargetNode == null) || (model == null)) {
            return result;
        } else {
        	MapperNodePeer[] sources = model.getSourceNodes();

            // Without source nodes even the function-scoped second pass is skipped.
            if(sources == null)
            	return result;
        	
            Map result0 = Variable.getVariables(currentTargetNode);
            
            for (Variable var : (Collection<Variable>) result0.values()) {
            	for (int i = 0; i < sources.length; i++) {
            		UnboundVariable sourceVariable = sources[i].getUnboundVariable();
            		//Add only if the source variable differs from the variable bound to the target node
            		BoundVariable boundVar = new BoundVariable(sourceVariable.getSourceType(), sourceVariable.getName(), var.getSourcePath());
            		
            		if (var.getSourcePath() != null && !var.getName().equals(sourceVariable.getName()) && !result.contains(boundVar)) {
            			 result.add(boundVar);
            		}
            	}
            }
            
            // Without a function on the target, only the bound variables from the first pass are
            // returned.
            if(currentTargetNode.getFunction() == null)
            	return result;
            
            // The variable map is handed to the target's function together with the context
            // function. Every value the map holds afterwards is appended unless an equal one is
            // already in result.
            currentTargetNode.getFunction().visitUpto(result0, contextFunction);
            
    		for (Variable var : (Collection<Variable>) result0.values()) {
    			if(!result.contains(var))
    				result.add(var);
    		}
        }
        return result;
    }

    /**
     * Update the variables to the tree view
     */
    public void updateVariables() {
        // Only counts the request; many calls between ticks produce a single rebuild, at most one
        // refresh period later.
        synchronized(VariablesGrid.class) {
            pendingUpdates++;
        }
    }

    /* (non-Javadoc)
     * @see workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener#linkAdded(workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent)
     */
    public void linkAdded(TreeMapEvent tme) {
        // Insignificant link additions and removals leave the tree unchanged; linkSelected below
        // always schedules a rebuild.
        if (tme.getIsSignificant()) {
            updateVariables();
        }

    }

    /* (non-Javadoc)
     * @see workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener#linkRemoved(workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent)
     */
    public void linkRemoved(TreeMapEvent tme) {
        if (tme.getIsSignificant()) {
            updateVariables();
        }
    }

    /* (non-Javadoc)
     * @see workshop.xml.mapper.util.swing.treemap.events.TreeMapModificationListener#linkSelected(workshop.xml.mapper.util.swing.treemap.events.TreeMapEvent)
     */
    public void linkSelected(TreeMapEvent tme) {
        updateVariables();
    }

    /**
     * Remove any listeners registered by this class.  This
     * method should be called by any object that instantiates
     * this class, otherwise some resources may not be properly
     * freed up.
     */
    public void removeListeners() {
        // Only the link-modification listener registered in setModel is removed here.
        if ((model != null) && (model.getLinkModel() != null)) {
            model.getLinkModel().removeLinkModificationListener(this);
        }
    }

    public void addSelectionListener(IMapperSchemaPanelListener listener) {
        selectionHandler.addSelectionListener(listener);
    }

    public void removeSelectionListener(IMapperSchemaPanelListener listener) {
        selectionHandler.removeSelectionListener(listener);
    }

    public Function getContextFunction() {
        return contextFunction;
    }

    /**
     * Unlike selectionChanged, this setter schedules no rebuild.
     */
    public void setContextFunction(Function contextFunction) {
        this.contextFunction = contextFunction;
    }

    /**
     * The newly selected expression's function becomes the context, and the constraint variables
     * are recomputed on the next tick.
     */
    public void selectionChanged(ExpressionChangeEvent e) {
        setContextFunction(e.getNewSelection());
        updateVariables();
    }

    /**
     * Content provider for variables grid
     */
    private class VariableContentProvider implements ITreeContentProvider {
        /**
         * The tree items below a group hold objects built by this delegate from the group's schema
         * components through MapperNodePeerFactory; deeper levels come from the delegate as well.
         */
        private TypeSystemContentProvider delegate = new TypeSystemContentProvider(new MapperNodePeerFactory());

        public Object[] getChildren(Object o) {
            if (o instanceof VariableNode) {
                return delegate.getElements(((VariableNode)o).getCollection());
            } else {
                return delegate.getChildren(o);
            }
        }

        public Object getParent(Object o) {
            // Group nodes are the roots, so they have no parent.
            if (o instanceof VariableNode) {
                return null;
            } else {
                return delegate.getParent(o);
            }
        }

        public boolean hasChildren(Object o) {
            if (o instanceof VariableNode) {
                // A group shows an expander only when it has at least one resolved component.
                return ((VariableNode)o).getCollection().size() > 0 ? true : false;
            } else {
                return delegate.hasChildren(o);
            }

        }

        /**
         * The viewer input is the VariableNode array from populateTree. Any other input, such as
         * the null set for an unusable model, shows no roots.
         */
        public Object[] getElements(Object o) {
            if (o instanceof VariableNode[]) {
                return (VariableNode[])o;
            } else {
                return new Object[0];
            }
        }

        public void dispose() {
            delegate.dispose();
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            delegate.inputChanged(viewer, oldInput, newInput);
        }
    }

    /**
     * The node is captured in dragStart, converted in dragSetData and cleared in dragFinished.
     */
    private class VariableDragListener implements DragSourceListener {
        private ITypeSystemNode node;

        public void dragStart(DragSourceEvent event) {
            DragSource ds = (DragSource)event.widget;
            Tree tree = (Tree)ds.getControl();
            TreeItem[] selection = tree.getSelection();
            // Group items hold VariableNode data, so only items that carry a type-system node can
            // start a drag.
            if (selection.length > 0 && selection[0].getData() instanceof ITypeSystemNode) {
                node = (ITypeSystemNode)selection[0].getData();
                event.doit = true;
            } else {
                event.doit = false;
            }
        }

        public void dragSetData(DragSourceEvent event) {
            // Convert the dragged node to the text form declared by the transfer type
            MapperNodePeer nodePeer = (MapperNodePeer)node.getNodePeer();
            // Finds the variable of the nearest ancestor with a map entry, so dragging a nested
            // element uses the variable of its top-level item.
            Variable var = getVariable(nodePeer);
            SourcePath newPath = new SourcePath(nodePeer, false);
            Variable dragVar = null;
            // With a variable that has a source path, the text path combines that path's last node
            // with the dragged peer's own path. Otherwise the peer's own path is used alone.
            if ((var instanceof Variable) && (var.getSourcePath() != null)) {
                newPath = SourcePath.getSourcePath(var.getSourcePath().getLastNode(), newPath.getPath());
                dragVar =
                        VariableFactory.createSourceVariable(nodePeer, newPath, false);
            } else {
                dragVar =
                        VariableFactory.createSourceVariable(nodePeer, newPath, false);
            }
            if (dragVar != null) {
                // If no variable could be created, event.data is left unset.
                event.data = dragVar.toString(true);
            }
        }

        public void dragFinished(DragSourceEvent event) {
            node = null;
        }
        
        private Variable getVariable(MapperNodePeer peer){
        	Variable var = null;
        	// Stops at the first peer with a map entry or after the root; returns null when no
        	// ancestor is mapped.
        	while (var == null && peer != null) {
        		var = nodePeerVarMap.get(peer);
        		peer = peer.getParentNode();
        	}
        	
        	return var;
        }
    }

    /**
     * Internal class used to contain an variable node
     */
    private class VariableNode {
        private List<IXSDComponent> components;
        private String label;
        private Image icon;

        public VariableNode(List<IXSDComponent> components, String label, String icon) {
            this.components = components;
            // Both arguments are bundle keys. ResourceBundle.getString throws
            // MissingResourceException for an unknown key, and every rebuild creates new group
            // nodes.
            this.label = PALETTE_BUNDLE.getString(label);
            this.icon = ResourceUtil.getSWTImage(ICON_BUNDLE.getString(icon));
        }

        public List<IXSDComponent> getCollection() {
            return components;
        }

        public Image getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Group rows take their text and image from VariableNode; all other rows are labelled by the
     * type-system delegate.
     */
    private class VariableLabelProvider extends LabelProvider {
        private TypeSystemLabelProvider delegate = new TypeSystemLabelProvider();

        public String getText(Object o) {
            if (o instanceof VariableNode) {
                return ((VariableNode)o).getLabel();
            } else {
                return delegate.getText(o);
            }
        }

        public Image getImage(Object o) {
            if (o instanceof VariableNode) {
                return ((VariableNode)o).getIcon();
            } else {
                return delegate.getImage(o);
            }
        }

        public boolean isLabelProperty(Object element, String property) {
            if (element instanceof VariableNode) {
                return super.isLabelProperty(element, property);
            } else {
                return delegate.isLabelProperty(element, property);
            }
        }
    }

    /**
     * A null schemaComponent marks an entry that validateVariableInfo drops.
     */
    private class VariableInfo {
        private Variable variable;
        private UnboundVariable unboundVariable;
        private IXSDComponent schemaComponent;

        /**
         * Scans the main function's parameters for ones named like the variable and stops at the
         * first whose type resolves to a schema component. The variable field stays null, so
         * getVariable returns the unbound variable.
         */
        public VariableInfo(UnboundVariable variable) {
            if ((model != null) && (model.getMainFunction() != null) && variable != null) {
                unboundVariable = variable;
                TransformType[] types = new TransformType[1];
                Parameter[] params = model.getMainFunction().getParameters();
                for (int i = 0; i < params.length; i++) {
                    if (params[i].getParameterName().equals(variable.getName())) {
                        types[0] = params[i].getParameterType();
                        schemaComponent =
                                TransformTypeFactory.getSchemaComponentForType(types[0], model.getXQFile().getProject());
                        if (schemaComponent != null) {
                            break;
                        }
                    }
                }
            }
        }

        public VariableInfo(Variable variable) {
            this.variable = variable;
            
            // Builds a type name from the source path and first tries to resolve it as a local
            // element of an element. If that fails, it tries it as a local element of a complex
            // type.
            if ((model != null) && (model.getMainFunction() != null) && variable != null && variable.getSourcePath() != null) {
                TransformType[] types = new TransformType[1];
                IFile sourceFile = getSourceFileForRoot(variable.getSourcePath());
                //Build the type name from the variable source path
                String sourceTypeName = getTypeStringFromSourcePath(variable.getSourcePath());
                types[0] =
                        TransformTypeFactory.createTransformType(sourceTypeName, sourceFile,
                                                                 TransformType.LOCAL_ELEMENT_OF_ELEMENT,
                                                                 model.getNamespaceMap(), null);
                schemaComponent =
                        TransformTypeFactory.getSchemaComponentForType(types[0], model.getXQFile().getProject());
                if (schemaComponent == null) {
                    types[0] =
                            TransformTypeFactory.createTransformType(sourceTypeName, sourceFile,
                                                                     TransformType.LOCAL_ELEMENT_OF_COMPLEX_TYPE,
                                                                     model.getNamespaceMap(), null);
                    schemaComponent =
                            TransformTypeFactory.getSchemaComponentForType(types[0], model.getXQFile().getProject());
                }
                // Only a resolved type produces an unbound variable; the for-variable flag is
                // copied when the source variable is itself unbound.
                if (schemaComponent != null) {
                    unboundVariable =
                            new UnboundVariable(types[0], variable.getName(), model.getXQFile().getProject());
                    if (variable instanceof UnboundVariable) {
                        unboundVariable.setForVariable(((UnboundVariable)variable).isForVariable());
                    }
                }
            }
        }
        
        private IFile getSourceFileForRoot(SourcePath sourcePath){
        	IFile sourceFile = null;
        	
			// The first path node is the root. Its schema object's source file anchors type
			// resolution, or it is null when that node has no schema object.
			IXSDComponent sourceObj = ((MapperNodePeer)sourcePath.getPath().get(0)).getSchemaObject();

			if(sourceObj != null)
				sourceFile = sourceObj.getSourceFile();
			
			return sourceFile;
        }
        
        private String getTypeStringFromSourcePath(SourcePath sourcePath){
    		List<MapperNodePeer> peers = sourcePath.getPath();
    		MapperNodePeer parentNode = peers.get(0);
    		// With root prefix "ns", local name "order" and later QNames "item" and "qty", the
    		// result is "ns:order/item/qty". With an empty or null prefix it is "order/item/qty".
    		String sourcePathStr = (parentNode.getNamespacePrefix() == null || parentNode.getNamespacePrefix().length() == 0) ? parentNode.getLocalName() : parentNode.getNamespacePrefix() + ":" + parentNode.getLocalName();
    		
    		for (int i = 1; i < peers.size(); i++){
    			sourcePathStr += "/";
    			MapperNodePeer peer = peers.get(i);
    			sourcePathStr += peer.getNodeQName();
    		}
    		
    		return sourcePathStr;
        }

        public IXSDComponent getSchemaComponent() {
            return schemaComponent;
        }

        public UnboundVariable getUnboundVariable() {
            return unboundVariable;
        }

        public Variable getVariable() {
            // Infos built from a Variable return the original variable; those built from an
            // UnboundVariable return that unbound variable.
            return (this.variable != null) ? this.variable : this.unboundVariable;
        }

    }
}
