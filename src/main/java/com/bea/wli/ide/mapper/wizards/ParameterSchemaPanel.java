/*
 * Shows mapping parameters in a Swing schema tree, one top-level node per parameter under a hidden
 * root, and the tree itself serves as the parameter list. Each top-level node carries a
 * ParameterNodePeer holding its Parameter, and getParameters and the name checks read the
 * parameters back from those peers. addParameter resolves a parameter's type to a schema component
 * through TransformTypeFactory, using the project set by setProject. It then replaces the root
 * with one holding the old children plus the new node, and removeParameter rebuilds the root
 * without the matching node. Tree selection changes are turned into ParameterChangedEvents and
 * passed to registered listeners.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttributeContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttributeGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElementContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDModelGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticleContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSchema;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ComplexTypeNode;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ElementNode;
import com.bea.wli.ide.typesystem.ui.xsd.swing.HiddenRootNode;
import com.bea.wli.ide.typesystem.ui.xsd.swing.ISchemaPanelUIDriver;
import com.bea.wli.ide.typesystem.ui.xsd.swing.JavaTypeNode;
import com.bea.wli.ide.typesystem.ui.xsd.swing.SchemaPanel;
import com.bea.wli.ide.typesystem.ui.xsd.swing.SchemaTreeModel;
import com.bea.wli.ide.typesystem.ui.xsd.swing.SchemaTreeNode;
import com.bea.wli.ide.typesystem.ui.xsd.swing.SimpleTypeNode;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.eclipse.core.resources.IProject;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;

/**
 * Registers itself as a selection listener on its own tree, so valueChanged runs for every
 * selection change, including the one addParameter makes.
 */
public class ParameterSchemaPanel extends SchemaPanel implements TreeSelectionListener {

    /**
     * Passed to TransformTypeFactory when resolving parameter types, so it should be set before
     * addParameter is called.
     */
    private IProject    project;
    /**
     * Holds the ParameterChangedListeners that valueChanged notifies.
     */
    private EventListenerList listeners;
    
    public static ParameterSchemaPanel create() {
        // The driver's initRoots gives the tree an empty hidden root, and its create methods
        // attach ParameterNodePeers only to top-level nodes.
        return new ParameterSchemaPanel(new ParameterSchemaPanelUIDriver());
    }
    
    private ParameterSchemaPanel(ISchemaPanelUIDriver uiDriver) {
        super(uiDriver);
        this.listeners = new EventListenerList();
        
        // With the root hidden, each parameter appears as a top-level entry.
        getTree().setRootVisible(false);
        getTree().addTreeSelectionListener(this);
    }
    
    public void setProject(IProject project) {
        this.project = project;
    }
    	
    public void addParameterChangedListener(ParameterChangedListener listener) {
        this.listeners.add(ParameterChangedListener.class, listener);
    }
    
    public void removeParameterChangedListener(ParameterChangedListener listener) {
        this.listeners.remove(ParameterChangedListener.class, listener);
    }	
    
    /**
     * Lowercases the first character of the hint, turns '-' into '_', then appends the smallest
     * counter from 1 whose result is not taken. For example, "Order-Item" with "order_Item1" in
     * use gives "order_Item2". An empty hint throws StringIndexOutOfBoundsException from
     * substring.
     */
    public String getUniqueParameterName(String hintName) {
        String prefix = hintName.substring(0, 1).toLowerCase() + hintName.substring(1);
        prefix = prefix.replace('-', '_');
        
        Set existingParamNames = getExistingParamNames();
        int i = 0;
        
        // The counter is always appended, so an unused prefix still becomes prefix + "1".
        String paramName = prefix + ++i;
        while (existingParamNames.contains(paramName)) {
            paramName = prefix + ++i;
        }
        
        return paramName;
    }
        
    /**
     * Compares against unprefixed parameter names, so the argument should be unprefixed too.
     */
    public boolean isParamNameUnique(String paramName) {
        return !getExistingParamNames().contains(paramName);
    }
    
    /**
     * Casts every top-level node's peer to ParameterNodePeer, so each child of the root must have
     * been built through addParameter with such a peer.
     */
    private Set getExistingParamNames() { 
        Enumeration e = getTree().getSchemaTreeModel().getSchemaTreeRoot().children();
        Set existingParamNames = new HashSet();
        
        while (e.hasMoreElements()) {
            ParameterNodePeer n = (ParameterNodePeer)((SchemaTreeNode)e.nextElement()).getNodePeer();
            existingParamNames.add(n.getParameter().getUnprefixedParameterName());
        }
        
        return existingParamNames;
    }
        
    /**
     * Returns false, leaving the tree unchanged, when the type cannot be resolved or the component
     * is none of the four handled kinds.
     */
    public boolean addParameter(Parameter param) {
        TransformType type = param.getParameterType();
        
        //
        // Here we want to grab the schema instance and add to the schema panel
        //
        
        SchemaTreeModel model = getTree().getSchemaTreeModel(); 
        // Null when the type has no schema component in this project.
        IXSDComponent schemaInstance = TransformTypeFactory.getSchemaComponentForType(type, project);
        SchemaTreeNode newNode = null;
        SchemaTreeNode oldRoot = model.getSchemaTreeRoot();
        
        if (schemaInstance != null) {
            //
            // First we have to figure what kind of node we have
            //
            
            if (schemaInstance instanceof IXSDElement) { 
                // Elements are tested first, then complex types. For simple types the plain-Java
                // test comes before the general simple-type branch, since a plain Java type is
                // also an IXSDSimpleType and would otherwise become a SimpleTypeNode.
                newNode = new ElementNode(model, (IXSDElement)schemaInstance, (IXSDElementContainer)null);
            }
            else if (schemaInstance instanceof IXSDComplexType) {
                newNode = new ComplexTypeNode(model, (IXSDComplexType)schemaInstance, null);
            }
            else if (schemaInstance.isPlainJavaType() && schemaInstance instanceof IXSDSimpleType) {
                newNode = new JavaTypeNode(model, (IXSDSimpleType)schemaInstance);
            }
            else if (schemaInstance instanceof IXSDSimpleType) {
                newNode = new SimpleTypeNode(model, (IXSDSimpleType)schemaInstance, null);
            }
        }
                
        // Storing param in the node's peer gives the node its label and lets getParameters and the
        // name checks find it later.
        if (newNode != null) {
            ((ParameterNodePeer)newNode.getNodePeer()).setParameter(param);
        
            // Rebuild the hidden root with the old children plus the new node
            Object[] oldNodes = new SchemaTreeNode[oldRoot.getChildCount()+1];
            // After the copy loop, i equals the old child count, which indexes the extra slot
            // reserved for the new node.
            int i = 0;
        
            for (Enumeration e = oldRoot.children();e.hasMoreElements();) {
                oldNodes[i++] = (SchemaTreeNode)e.nextElement();
            }
        
            // The new node is appended last, so getParameters returns parameters in the order they
            // were added.
            oldNodes[i] = newNode;
            // The root is replaced rather than modified. The array was created as
            // SchemaTreeNode[], so this cast succeeds.
            model.setRoot(new HiddenRootNode(model, (SchemaTreeNode[])oldNodes));
            expandSchemaTree();
            
            // Selecting the new node fires valueChanged, so listeners receive an event carrying
            // param.
            getTree().setSelectionPath(new TreePath(newNode.getPath()));
            
            return true;
        }
        
        return false;
    }
        
    /**
     * Matches on the full parameter name, not the unprefixed one. The array is sized one less than
     * the child count, so exactly one child is expected to match. For example, 3 children with one
     * match leave 2 and return 2.
     */
    public int removeParameter(Parameter param) {
        SchemaTreeModel model = getTree().getSchemaTreeModel(); 
        SchemaTreeNode oldRoot = model.getSchemaTreeRoot();
        
        // Rebuild the hidden root with every child except the removed parameter
        SchemaTreeNode[] oldNodes = new SchemaTreeNode[oldRoot.getChildCount()-1];
        int i = 0;
        
        for (Enumeration e = oldRoot.children();e.hasMoreElements();) {
            SchemaTreeNode n = (SchemaTreeNode)e.nextElement();
            ParameterNodePeer p = (ParameterNodePeer)n.getNodePeer();
            
            if (!p.getParameter().getParameterName().equals(param.getParameterName())) {
                oldNodes[i++] = n;
            }
        }
        
        // Returns below the number of nodes copied, which is the new parameter count.
        model.setRoot(new HiddenRootNode(model, oldNodes));
        expandSchemaTree();
        
        return i;
    }
    
    public void removeAllParameters() {
        SchemaTreeModel model = getTree().getSchemaTreeModel();
        // Same empty root that initRoots installs.
        model.setRoot(new HiddenRootNode(model, new SchemaTreeNode[0]));
    }
    	
    public Parameter[] getParameters() {
        SchemaTreeNode node = getTree().getSchemaTreeModel().getSchemaTreeRoot();
        Enumeration e = node.children();
        // The array length equals the child count, and each entry is read from its node's peer in
        // tree order.
        Parameter[] params = new Parameter[node.getChildCount()];
        int i = 0;
        
        while (e.hasMoreElements()) {
            SchemaTreeNode n = (SchemaTreeNode)e.nextElement();
            Parameter p = ((ParameterNodePeer)n.getNodePeer()).getParameter();
            
            params[i++] = p;
        }
        
        return params;
    }
        
    /**
     * Returns the underlying Swing tree in a JScrollPane object.
     * 
     * @return the scroll pane wrapper for the underlying tree
     */
     public JScrollPane getScrollPane() {
         // Returns null when the panel's first child component is not a JScrollPane.
         if (getComponent(0) instanceof JScrollPane) {
             return (JScrollPane)getComponent(0);
        }
        
         return null;
     }
        
    /**
     * The event carries null when the selection is cleared or the lead node has no
     * ParameterNodePeer, which is the case for nested nodes, whose peers the driver leaves null.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // Get the new lead selection path.
        TreePath path = e.getNewLeadSelectionPath();
        ParameterNodePeer paramNodePeer = null;
        
        if (path != null) {
            SchemaTreeNode node = (SchemaTreeNode)path.getLastPathComponent();
            
            if (node.getNodePeer() instanceof ParameterNodePeer) {
                paramNodePeer = (ParameterNodePeer)node.getNodePeer();
            }
        }
        
        // The event source is the tree that raised the selection event, not this panel.
        ParameterChangedEvent newEvent = new ParameterChangedEvent(e.getSource(), (paramNodePeer != null ? paramNodePeer.getParameter() : null));
           
        // Guaranteed to return a non-null array
        Object[] lChangeListeners = listeners.getListeners(ParameterChangedListener.class);
           
        for (int i = 0; i < lChangeListeners.length; i++) {
            ((ParameterChangedListener)lChangeListeners[i]).parameterChanged(newEvent);
        }
    }
    
    /**
     * Links a top-level tree node to its Parameter. The label is the unprefixed parameter name, or
     * null until setParameter is called. The node has no icon, tooltip or popup menu and cannot be
     * renamed.
     */
    private static class ParameterNodePeer implements ITypeSystemNodePeer {
        Parameter param;
        
        public void setParameter(Parameter param) {
            this.param = param;
        }
        
        public Parameter getParameter() {
            return this.param;
        }
        
        public Icon getIcon() {
            return null;
        }
        
        public String getLabel() {
            return (param != null ? param.getUnprefixedParameterName() : null);
        }
        
        public void decorate(IDecorator decorator) {            
        }
        
        public String getTooltip() {
            return null;
        }
        
        public String getPopupMenuId() {
            return null;
        }
        
        public boolean isRenameable() {
            return false;
        }
        
        public boolean rename(String newName) {
            return false;
        }
    }
    
    /**
     * Returns a ParameterNodePeer only for global complex types, global simple types, global
     * plain-Java types and elements with no parent schema node. Every other node kind gets a null
     * peer, which is why valueChanged checks the peer's type.
     */
    private static class ParameterSchemaPanelUIDriver implements ISchemaPanelUIDriver {
        public ParameterSchemaPanelUIDriver() {            
        }
        
        public ITypeSystemNodePeer createAttributeGroupNodePeer(SchemaTreeNode node, IXSDAttributeGroup xsdComponent, IXSDSchema parentContext) {
            return null;
        }

        public ITypeSystemNodePeer createAttributeNodePeer(SchemaTreeNode node, IXSDAttribute xsdComponent, IXSDAttributeContainer parentContext) {
            return null;
        }
        
        public ITypeSystemNodePeer createComplexTypeNodePeer(SchemaTreeNode node, IXSDComplexType xsdComponent, IXSDSchema parentContext) {
            if (xsdComponent.isGlobal()) {
                return new ParameterNodePeer();
            }
            else {
                return null;
            }
        }
        
        public ITypeSystemNodePeer createElementNodePeer(SchemaTreeNode node, IXSDElement xsdComponent, IXSDElementContainer parentContext) {
            // A null parent schema node marks an element placed directly under the root, that is,
            // a parameter node.
            if (node.getParentSchemaNode() == null) {
                return new ParameterNodePeer();
            }
            else {
                return null;
            }
        }
        
        public ITypeSystemNodePeer createJavaTypeNodePeer(SchemaTreeNode node, IXSDSimpleType xsdComponent) {
            if (xsdComponent.isGlobal() && xsdComponent.isPlainJavaType()) {
                return new ParameterNodePeer();
            }
            else {
                return null;
            }
        }
        
        public ITypeSystemNodePeer createModelGroupNodePeer(SchemaTreeNode node, IXSDModelGroup xsdComponent, IXSDSchema parentContext) {
            return null;
        }
        
        public ITypeSystemNodePeer createParticleNodePeer(SchemaTreeNode node, IXSDParticle xsdComponent, IXSDParticleContainer parentContext) {
            return null;
        }
        
        public ITypeSystemNodePeer createSchemaNodePeer(SchemaTreeNode node, IXSDSchema xsdComponent) {
            return null;
        }
        
        public ITypeSystemNodePeer createSimpleTypeNodePeer(SchemaTreeNode node, IXSDSimpleType xsdComponent, IXSDSchema parentContext) {
            if (xsdComponent.isGlobal()) {
                return new ParameterNodePeer();
            }
            else {
                return null;
            }
        }
        
        public ITypeSystemNodePeer createSubstitutionChoiceNodePeer(SchemaTreeNode node, IXSDElementContainer context, IXSDElement substitution) {
            return null;
        }
        
        public ITypeSystemNodePeer createTypeChoiceNodePeer(SchemaTreeNode node, IXSDComplexType choice) {
            return null;
        }
        
        public ITypeSystemNodePeer createWildcardAttributeNodePeer(SchemaTreeNode node, IXSDAttributeContainer parentContext) {
            return null;
        }
        
        public void initRoots(SchemaTreeModel treeModel) {
            // The tree starts empty, and parameters are added later through addParameter.
            SchemaTreeNode root = new HiddenRootNode(treeModel, new SchemaTreeNode[] {});
            treeModel.setRoot(root);
        }
    }
    
    /**
     * Also used by ParameterTreeViewer for its selection events.
     */
    public static interface ParameterChangedListener extends EventListener {
        public void parameterChanged(ParameterChangedEvent event);
    }
    
    public static class ParameterChangedEvent extends EventObject {
        /**
         * Null when the selection does not correspond to a parameter.
         */
        private Parameter param;
        
        public ParameterChangedEvent(Object source, Parameter param) {
            super(source);
            this.param = param;
        }
        
        public Parameter getParameter() {
            return this.param;
        }
    }
}
