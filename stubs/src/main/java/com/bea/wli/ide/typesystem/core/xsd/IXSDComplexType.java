/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a complex type. */
package com.bea.wli.ide.typesystem.core.xsd;

import java.util.List;

public interface IXSDComplexType extends IXSDType, IXSDAttributeContainer, IXSDParticleContainer {

	boolean isSimpleContent();

	/** The content model, the same object on every call; null without element content. */
	IXSDParticle getContentModel();

	/** The IXSDAttributes. */
	List getAttributes();
}
