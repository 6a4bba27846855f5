/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a particle; type 1 sequence, 2 choice, 3 all, 4 element, 6 wildcard; max occurs -1 means unbounded. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.math.BigInteger;
import java.util.List;

public interface IXSDParticle extends IXSDObject, IXSDParticleContainer, IXSDElementContainer {
	int SEQUENCE = 1;
	int CHOICE = 2;
	int ALL = 3;
	int ELEMENT = 4;
	int WILDCARD = 6;

	int getType();

	BigInteger getMinOccurs();

	BigInteger getMaxOccurs();

	/** The child IXSDParticles; empty for elements and wildcards. */
	List getChildren();

	IXSDElement getXSDElement();

	IXSDModelGroup getXSDModelGroup();

	/** True if an element below reaches a type that encloses it. */
	boolean isRecursive();
}
