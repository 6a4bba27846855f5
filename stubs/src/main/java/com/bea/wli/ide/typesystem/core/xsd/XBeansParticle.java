/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a particle over XMLBeans' SchemaParticle, with the maker's type codes; a group particle is also its
   (unnamed) model group, as XMLBeans keeps no group names. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.core.resources.IFile;

class XBeansParticle implements IXSDParticle {
	private final XBeansTypeSystem ts;
	private final SchemaParticle particle;
	private final SchemaType owner;
	private List<IXSDParticle> children;
	private IXSDModelGroup group;

	XBeansParticle(XBeansTypeSystem ts, SchemaParticle particle, SchemaType owner) {
		this.ts = ts;
		this.particle = particle;
		this.owner = owner;
	}

	public IXSDTypeSystem getTypeSystem() {
		return ts;
	}

	public boolean isSame(IXSDObject other) {
		return other == this;
	}

	public int getType() {
		switch (particle.getParticleType()) {
		case SchemaParticle.SEQUENCE:
			return SEQUENCE;
		case SchemaParticle.CHOICE:
			return CHOICE;
		case SchemaParticle.ALL:
			return ALL;
		case SchemaParticle.ELEMENT:
			return ELEMENT;
		default:
			return WILDCARD;
		}
	}

	public BigInteger getMinOccurs() {
		return particle.getMinOccurs();
	}

	public BigInteger getMaxOccurs() {
		return particle.getMaxOccurs() == null ? BigInteger.valueOf(-1) : particle.getMaxOccurs();
	}

	public synchronized List getChildren() {
		if (children == null) {
			List<IXSDParticle> list = new ArrayList<IXSDParticle>();
			SchemaParticle[] ps = particle.getParticleChildren();
			for (int i = 0; ps != null && i < ps.length; i++)
				list.add(ts.particle(ps[i], owner));
			children = Collections.unmodifiableList(list);
		}
		return children;
	}

	public IXSDElement getXSDElement() {
		return getType() == ELEMENT ? ts.localElement((SchemaLocalElement) particle, owner) : null;
	}

	public synchronized IXSDModelGroup getXSDModelGroup() {
		if (group == null && getType() <= ALL)
			group = new Group();
		return group;
	}

	public boolean isRecursive() {
		Set<SchemaType> path = new HashSet<SchemaType>();
		if (owner != null)
			path.add(owner);
		return reaches(particle, path, new HashSet<SchemaType>());
	}

	/** Whether an element below p has a type on path. */
	private static boolean reaches(SchemaParticle p, Set<SchemaType> path, Set<SchemaType> done) {
		if (p.getParticleType() == SchemaParticle.ELEMENT) {
			SchemaType t = p.getType();
			if (path.contains(t))
				return true;
			if (!done.add(t) || t.getContentModel() == null)
				return false;
			path.add(t);
			boolean found = reaches(t.getContentModel(), path, done);
			path.remove(t);
			return found;
		}
		SchemaParticle[] ps = p.getParticleChildren();
		for (int i = 0; ps != null && i < ps.length; i++)
			if (reaches(ps[i], path, done))
				return true;
		return false;
	}

	public String toString() {
		return "XBeansParticle[" + getType() + (particle.getName() != null ? " " + particle.getName() : "") + "]";
	}

	private class Group implements IXSDModelGroup {

		public IXSDParticle getContentModel() {
			return XBeansParticle.this;
		}

		public IXSDTypeSystem getTypeSystem() {
			return ts;
		}

		public boolean isSame(IXSDObject other) {
			return other == this;
		}

		public String getName() {
			return null;
		}

		public String getNamespace() {
			return owner == null || owner.getName() == null ? null : owner.getName().getNamespaceURI();
		}

		public QName getQName() {
			return null;
		}

		public String getJavaTypeName(boolean fullyQualified) {
			return null;
		}

		public IFile getSourceFile() {
			return owner == null ? null : ts.file(owner.getSourceName());
		}

		public boolean isGlobal() {
			return false;
		}

		public boolean isMFLType() {
			return false;
		}

		public boolean isPlainJavaType() {
			return false;
		}

		public String generateInstance() {
			return null;
		}
	}
}
