/*
 * Shows mapping parameters in a JFace tree viewer, keeping its own parameters list as the source
 * of truth and rebuilding the viewer's input after every change. rebuild resolves each parameter's
 * type to a schema component through TransformTypeFactory with the project set by setProject,
 * drops parameters that do not resolve, sets the components as input, and attaches each parameter
 * to the matching top-level item's ParameterNodePeer by index. Selection changes are sent to
 * listeners as ParameterSchemaPanel.ParameterChangedEvents, and the public methods mirror those of
 * ParameterSchemaPanel.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElementContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSchema;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNodePeer;
import com.bea.wli.ide.typesystem.ui.NullNodePeerFactory;
import com.bea.wli.ide.typesystem.ui.TypeSystemContentProvider;
import com.bea.wli.ide.typesystem.ui.TypeSystemLabelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformTypeFactory;

/**
 * Renders parameters in a tree viewer.
 */
public class ParameterTreeViewer extends TreeViewer implements ISelectionChangedListener {
    private IProject             project;
    /**
     * After rebuild, index i of this list corresponds to top-level tree item i.
     */
    private ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    private EventListenerList    listeners  = new EventListenerList();
    
    public ParameterTreeViewer(Composite parent, int style) {
        super(parent, style);
        
        // Expands the top four levels of new input automatically.
        setAutoExpandLevel(4);
        // The factory gives top-level nodes ParameterNodePeers, which rebuild and selectionChanged
        // rely on.
        setContentProvider(new TypeSystemContentProvider(new ParameterNodePeerFactory()));
        setLabelProvider(new TypeSystemLabelProvider());
                
        addSelectionChangedListener(this);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel = (IStructuredSelection)getSelection();
        // Only the first selected element is reported. param stays null for an empty selection or
        // a node whose peer is not a ParameterNodePeer.
        Object element = sel.getFirstElement();
        Parameter param = null;
        
        if (element instanceof ITypeSystemNode) {
            ITypeSystemNodePeer peer = ((ITypeSystemNode)element).getNodePeer();
        
            if (peer instanceof ParameterNodePeer) {
                param = ((ParameterNodePeer)peer).getParameter();
            }
        }
        
        ParameterSchemaPanel.ParameterChangedEvent newEvent = new ParameterSchemaPanel.ParameterChangedEvent(this, param);
           
        // Guaranteed to return a non-null array
        Object[] lChangeListeners = listeners.getListeners(ParameterSchemaPanel.ParameterChangedListener.class);
           
        for (int i = 0; i < lChangeListeners.length; i++) {
            ((ParameterSchemaPanel.ParameterChangedListener)lChangeListeners[i]).parameterChanged(newEvent);
        }
    }

    public void addParameterChangedListener(ParameterSchemaPanel.ParameterChangedListener listener) {
        this.listeners.add(ParameterSchemaPanel.ParameterChangedListener.class, listener);
    }
    
    public void removeParameterChangedListener(ParameterSchemaPanel.ParameterChangedListener listener) {
        this.listeners.remove(ParameterSchemaPanel.ParameterChangedListener.class, listener);
    }
    
    public void setProject(IProject project) {
        this.project = project;
    }
    
    public Parameter[] getParameters() {
        // Returns a fresh array, so changing it does not change the viewer's list.
        Parameter[] allParams = new Parameter[0];
        
        return parameters.toArray(allParams);
    }
    
    public void removeAllParameters() {
        parameters.clear();
        rebuild();
    }
    
    /**
     * Removes the first equal parameter, if any. The count returned is taken after rebuild, which
     * may also have dropped parameters that no longer resolve.
     */
    public int removeParameter(Parameter param) {
        parameters.remove(param);
        rebuild();
        
        return parameters.size();
    }
    
    public boolean addParameter(Parameter param) {
        parameters.add(param);
        rebuild();
        
        // False when rebuild dropped param because its type could not be resolved.
        boolean added = parameters.contains(param);
        
        if (added) {
            // Because rebuild keeps list order, this index is also the tree item index. If param
            // was added twice, indexOf finds the first occurrence, and that item is selected.
            int idx = parameters.indexOf(param);
            TreeItem item = getTree().getItem(idx);
            IStructuredSelection sel = new StructuredSelection(item.getData());
            
            // Selects and reveals the new item. Through the selection-changed listener, listeners
            // then receive an event for it.
            setSelection(sel, true);
        }
        
        return added;
    }

    /**
     * Same naming rule as ParameterSchemaPanel: for example, "Order-Item" with "order_Item1" taken
     * gives "order_Item2". An empty hint throws StringIndexOutOfBoundsException.
     */
    public String getUniqueParameterName(String hintName) {
        String prefix = hintName.substring(0, 1).toLowerCase() + hintName.substring(1);
        prefix = prefix.replace('-', '_');
        
        Set existingParamNames = getExistingParamNames();
        int i = 0;
        
        String paramName = prefix + ++i;
        while (existingParamNames.contains(paramName)) {
            paramName = prefix + ++i;
        }
        
        return paramName;
    }
            
    public boolean isParamNameUnique(String paramName) {
        return !getExistingParamNames().contains(paramName);
    }
    
    private Set<String> getExistingParamNames() { 
        Iterator<Parameter> i = parameters.iterator();
        Set<String>         existingParamNames = new HashSet<String>();
        
        while (i.hasNext()) {
            Parameter p = i.next();
            existingParamNames.add(p.getUnprefixedParameterName());
        }
        
        return existingParamNames;
    }
        
    private void rebuild() {
        // schemaInstances and parameters must stay the same length and order for the index pairing
        // below to hold.
        ArrayList<IXSDComponent>  schemaInstances = new ArrayList<IXSDComponent>();
        ArrayList<Parameter>      toRemove        = new ArrayList<Parameter>();
        
        for (int i = 0; i < parameters.size();i++) {
            IXSDComponent sc = TransformTypeFactory.getSchemaComponentForType(parameters.get(i).getParameterType(), project);
            
            if (sc != null) {
                schemaInstances.add(sc);
            }
            else {
                // type could not be resolved, remove
                toRemove.add(parameters.get(i));
            }
        }
        
        // Dropping unresolved parameters before setInput keeps parameters aligned with
        // schemaInstances.
        for (int i = 0; i < toRemove.size();i++) {
            parameters.remove(toRemove.get(i));
        }
        
        setInput(schemaInstances);
        
        // The pairing by index assumes one top-level item per component, in input order, each
        // holding an ITypeSystemNode with a ParameterNodePeer.
        TreeItem[] items = getTree().getItems();
        
        for (int i = 0; i < items.length;i++) {
        	ITypeSystemNode node = (ITypeSystemNode)items[i].getData();
            ParameterNodePeer peer = (ParameterNodePeer)node.getNodePeer();

            peer.setParameter(parameters.get(i));
            // Peers are created without a parameter, so the label stays null until this call
            // refreshes it.
            node.notifyPresentationChanged();
        }
    }
    
    /**
     * Links a top-level node to its Parameter and labels it with the unprefixed parameter name.
     */
    private static class ParameterNodePeer implements ITypeSystemNodePeer {

		private Parameter parameter;
        
        public ParameterNodePeer() {            
        }
        
        public void setParameter(Parameter param) {
            this.parameter = param;
        }
        
        public Parameter getParameter() {
            return parameter;
        }

		public String getLabel() {
			return (parameter != null ? parameter.getUnprefixedParameterName() : null);
		}

		public String getTooltip() {
			return null;
		}

		public void decorate(IDecorator decorator) {
		}
    }
    
	/**
	 * Returns a ParameterNodePeer for global complex types, global simple types, global plain-Java
	 * primitive types and parentless elements. Other simple, primitive and element cases fall back
	 * to the NullNodePeerFactory methods, and non-global complex types get null directly.
	 */
	private class ParameterNodePeerFactory extends NullNodePeerFactory {
	    @Override
        public ITypeSystemNodePeer createComplexTypeNodePeer(ITypeSystemNode node, IXSDComplexType xsdComponent, IXSDSchema parentContext) {
            if (xsdComponent.isGlobal()) {
                return new ParameterNodePeer();
            }
            else {
                return null;
            }
        }
		
		@Override
		public ITypeSystemNodePeer createElementNodePeer(ITypeSystemNode node, IXSDElement xsdComponent, IXSDElementContainer parentContext) {
            // A node with no parent is a top-level input element, that is, a parameter.
            if (node.getParent() == null) {
                return new ParameterNodePeer();
            }
            else {
                return super.createElementNodePeer(node, xsdComponent, parentContext);
            }
		}
		
		@Override
		public ITypeSystemNodePeer createJavaPrimitiveTypeNodePeer(ITypeSystemNode node, IXSDSimpleType xsdComponent) {
			if (xsdComponent.isGlobal() && xsdComponent.isPlainJavaType()) {
                return new ParameterNodePeer();
            }
            else {
                return super.createJavaPrimitiveTypeNodePeer(node, xsdComponent);
            }
		}

		@Override
        public ITypeSystemNodePeer createSimpleTypeNodePeer(ITypeSystemNode node, IXSDSimpleType xsdComponent, IXSDSchema parentContext) {
			if (xsdComponent.isGlobal()) {
                return new ParameterNodePeer();
            }
            else {
                return super.createSimpleTypeNodePeer(node, xsdComponent, parentContext);
            }
		}
	}
}
