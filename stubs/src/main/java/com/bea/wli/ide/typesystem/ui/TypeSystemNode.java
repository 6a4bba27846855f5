/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   the node of TypeSystemContentProvider; a wildcard node redefined by another node shows that node instead. */
package com.bea.wli.ide.typesystem.ui;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import com.bea.wli.ide.typesystem.core.xsd.IQNamePath;
import com.bea.wli.ide.typesystem.core.xsd.IXSDAttribute;
import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDElement;
import com.bea.wli.ide.typesystem.core.xsd.IXSDParticle;
import com.bea.wli.ide.typesystem.core.xsd.IXSDSchema;
import com.bea.wli.ide.typesystem.core.xsd.QNamePath;

class TypeSystemNode implements ITypeSystemNode {
	private final TypeSystemContentProvider provider;
	private final Object object;
	private final TypeSystemNode parent;
	/** What holds the object (a type, particle or schema), handed to the peer factory. */
	final Object container;
	private ITypeSystemNodePeer peer;
	/** Whether the peer came from the factory. */
	boolean ownPeer;
	List<TypeSystemNode> children;
	private IQNamePath path;
	private TypeSystemNode redefinedIn, redefinedBy;

	TypeSystemNode(TypeSystemContentProvider provider, Object object, TypeSystemNode parent, Object container) {
		this.provider = provider;
		this.object = object;
		this.parent = parent;
		this.container = container;
	}

	public Object getObject() {
		return object;
	}

	public ITypeSystemNode getParent() {
		return parent;
	}

	public synchronized List<ITypeSystemNode> getChildren() {
		if (children == null) {
			children = provider.buildChildren(this);
			provider.substitute(this);
		}
		List<ITypeSystemNode> visible = new ArrayList<ITypeSystemNode>(children.size());
		for (TypeSystemNode child : children)
			visible.add(child.redefinedBy != null ? child.redefinedBy : child);
		return visible;
	}

	public synchronized boolean childrenCreated() {
		return children != null;
	}

	public synchronized ITypeSystemNodePeer getNodePeer() {
		if (peer == null) {
			peer = provider.createPeer(this);
			ownPeer = peer != null;
			if (peer == null)
				peer = new PlainPeer();
		}
		return peer;
	}

	public synchronized IQNamePath getQNamePath() {
		if (path == null) {
			List<QName> steps = new ArrayList<QName>();
			if (parent != null)
				for (QName q : parent.getQNamePath().components())
					steps.add(q);
			if (object instanceof IXSDElement || object instanceof IXSDAttribute
					|| parent == null && object instanceof IXSDComponent && ((IXSDComponent) object).getQName() != null)
				steps.add(((IXSDComponent) object).getQName());
			path = new QNamePath(steps.toArray(new QName[steps.size()]));
		}
		return path;
	}

	public void notifyPresentationChanged() {
		provider.update(this);
	}

	public boolean isRedefined() {
		return redefinedIn != null;
	}

	public ITypeSystemNode getRedefinedIn() {
		return redefinedIn;
	}

	public ITypeSystemNode getRedefinedBy() {
		return redefinedBy;
	}

	public void setRedefinedIn(ITypeSystemNode node) {
		if (node != null)
			node.setRedefinedBy(this);
		else if (redefinedIn != null)
			redefinedIn.setRedefinedBy(null);
	}

	public void setRedefinedBy(ITypeSystemNode node) {
		if (redefinedBy != null)
			redefinedBy.redefinedIn = null;
		redefinedBy = (TypeSystemNode) node;
		if (redefinedBy != null)
			redefinedBy.redefinedIn = this;
	}

	public String toString() {
		return describe(object);
	}

	/** A label for a node whose peer gives none. */
	static String describe(Object object) {
		if (object instanceof IXSDSchema)
			return ((IXSDSchema) object).getFile().getName();
		if (object instanceof IXSDParticle) {
			int type = ((IXSDParticle) object).getType();
			return type == IXSDParticle.CHOICE ? "choice" : type == IXSDParticle.ALL ? "all" : type == IXSDParticle.SEQUENCE ? "sequence" : "any";
		}
		if (object instanceof IXSDComponent) {
			String name = ((IXSDComponent) object).getName();
			return name != null ? name : "(anonymous)";
		}
		return String.valueOf(object);
	}

	private class PlainPeer implements ITypeSystemNodePeer {

		public String getLabel() {
			return provider.labelOf(object);
		}

		public String getTooltip() {
			return null;
		}

		public void decorate(IDecorator decorator) {
		}
	}
}
