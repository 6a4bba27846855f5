/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   a JFace tree over schema components. The input is a list of components (or schemas), one root each;
   an element or complex type has its attributes, then its content model with sequences flattened, choice,
   all and wildcard particles as nodes. Nodes and peers (from the factory) are made lazily and kept. */
package com.bea.wli.ide.typesystem.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttributeContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComplexType;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElementContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDModelGroup;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticleContainer;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSchema;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSimpleType;

public class TypeSystemContentProvider implements ITreeContentProvider {
	private final ITypeSystemNodePeerFactory factory;
	private Viewer viewer;
	private Object input;
	private Object[] roots;
	/** Plain peers label components with their Java names. */
	boolean javaNames;
	/** Global names not shown under schemas. */
	Set<QName> hidden = Collections.emptySet();

	public TypeSystemContentProvider() {
		this(null);
	}

	public TypeSystemContentProvider(ITypeSystemNodePeerFactory factory) {
		this.factory = factory != null ? factory : new NullNodePeerFactory();
	}

	public Object[] getElements(Object input) {
		if (roots == null || input != this.input) {
			this.input = input;
			List<ITypeSystemNode> nodes = new ArrayList<ITypeSystemNode>();
			for (Object o : elementsOf(input))
				if (o != null)
					nodes.add(createNode(o, null));
			roots = nodes.toArray();
		}
		return roots;
	}

	/** The objects of the roots for input. */
	protected List<?> elementsOf(Object input) {
		if (input instanceof List)
			return (List<?>) input;
		return input instanceof Object[] ? Arrays.asList((Object[]) input) : Collections.emptyList();
	}

	public Object[] getChildren(Object parent) {
		return parent instanceof ITypeSystemNode ? ((ITypeSystemNode) parent).getChildren().toArray() : new Object[0];
	}

	public Object getParent(Object element) {
		return element instanceof ITypeSystemNode ? ((ITypeSystemNode) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return element instanceof ITypeSystemNode && !((ITypeSystemNode) element).getChildren().isEmpty();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		roots = null;
		input = null;
	}

	public void dispose() {
		roots = null;
	}

	/** A node for object under parent (null for a root), not yet among parent's children. */
	public ITypeSystemNode createNode(Object object, ITypeSystemNode parent) {
		return new TypeSystemNode(this, object, (TypeSystemNode) parent, null);
	}

	/** The object to show in place of the wildcard item of node; item itself if none. */
	public Object makeSubstitution(Object item, ITypeSystemNode node) {
		return item;
	}

	List<TypeSystemNode> buildChildren(TypeSystemNode node) {
		List<TypeSystemNode> list = new ArrayList<TypeSystemNode>();
		Object o = node.getObject();
		if (o instanceof IXSDSchema) {
			for (IXSDComponent c : ((IXSDSchema) o).getGlobalComponents())
				if (!hidden.contains(c.getQName()))
					list.add(new TypeSystemNode(this, c, node, o));
			return list;
		}
		IXSDComplexType type = null;
		if (o instanceof IXSDElement && ((IXSDElement) o).getType() instanceof IXSDComplexType)
			type = (IXSDComplexType) ((IXSDElement) o).getType();
		else if (o instanceof IXSDComplexType)
			type = (IXSDComplexType) o;
		if (type != null) {
			for (Object a : type.getAttributes())
				list.add(new TypeSystemNode(this, a, node, type));
			addParticle(list, type.getContentModel(), node, type);
		} else if (o instanceof IXSDParticle && ((IXSDParticle) o).getType() != IXSDParticle.WILDCARD) {
			for (Object p : ((IXSDParticle) o).getChildren())
				addParticle(list, (IXSDParticle) p, node, o);
		}
		return list;
	}

	private void addParticle(List<TypeSystemNode> list, IXSDParticle p, TypeSystemNode parent, Object container) {
		if (p == null)
			return;
		if (p.getType() == IXSDParticle.SEQUENCE) {
			for (Object child : p.getChildren())
				addParticle(list, (IXSDParticle) child, parent, p);
		} else if (p.getType() == IXSDParticle.ELEMENT) {
			list.add(new TypeSystemNode(this, p.getXSDElement(), parent, p));
		} else {
			list.add(new TypeSystemNode(this, p, parent, container));
		}
	}

	/** Puts the substitutions makeSubstitution finds in place of node's wildcard children. */
	void substitute(TypeSystemNode node) {
		for (TypeSystemNode child : node.children) {
			Object o = child.getObject();
			if (!(o instanceof IXSDParticle) || ((IXSDParticle) o).getType() != IXSDParticle.WILDCARD)
				continue;
			child.getNodePeer();
			if (!child.ownPeer)
				continue;
			Object substitute = makeSubstitution(o, child);
			if (substitute != null && substitute != o)
				child.setRedefinedBy(createNode(substitute, node));
		}
	}

	ITypeSystemNodePeer createPeer(TypeSystemNode node) {
		Object o = node.getObject();
		Object c = node.container;
		IXSDSchema schema = c instanceof IXSDSchema ? (IXSDSchema) c : null;
		if (o instanceof IXSDElement)
			return factory.createElementNodePeer(node, (IXSDElement) o, c instanceof IXSDElementContainer ? (IXSDElementContainer) c : null);
		if (o instanceof IXSDAttribute)
			return factory.createAttributeNodePeer(node, (IXSDAttribute) o, c instanceof IXSDAttributeContainer ? (IXSDAttributeContainer) c : null);
		if (o instanceof IXSDComplexType)
			return factory.createComplexTypeNodePeer(node, (IXSDComplexType) o, schema);
		if (o instanceof IXSDSimpleType && ((IXSDSimpleType) o).isPlainJavaType())
			return factory.createJavaPrimitiveTypeNodePeer(node, (IXSDSimpleType) o);
		if (o instanceof IXSDSimpleType)
			return factory.createSimpleTypeNodePeer(node, (IXSDSimpleType) o, schema);
		if (o instanceof IXSDParticle)
			return factory.createParticleNodePeer(node, (IXSDParticle) o, c instanceof IXSDParticleContainer ? (IXSDParticleContainer) c : null);
		if (o instanceof IXSDModelGroup)
			return factory.createModelGroupNodePeer(node, (IXSDModelGroup) o, schema);
		if (o instanceof IXSDSchema)
			return factory.createSchemaNodePeer(node, (IXSDSchema) o);
		return null;
	}

	/** The label of a node without a peer of its own. */
	String labelOf(Object object) {
		if (javaNames && object instanceof IXSDComponent && ((IXSDComponent) object).getJavaTypeName(false) != null)
			return ((IXSDComponent) object).getJavaTypeName(false);
		return TypeSystemNode.describe(object);
	}

	/** Relabels node in the viewer. */
	void update(final ITypeSystemNode node) {
		final Viewer v = viewer;
		if (!(v instanceof StructuredViewer) || v.getControl() == null || v.getControl().isDisposed())
			return;
		Runnable relabel = () -> {
			if (!v.getControl().isDisposed())
				((StructuredViewer) v).update(node, null);
		};
		Display display = v.getControl().getDisplay();
		if (Display.getCurrent() == display)
			relabel.run();
		else
			display.asyncExec(relabel);
	}
}
