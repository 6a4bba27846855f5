/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.xsd), which can't be had:
   a model group (sequence, choice, all). */
package com.bea.wli.ide.typesystem.core.xsd;

public interface IXSDModelGroup extends IXSDComponent, IXSDParticleContainer {

	IXSDParticle getContentModel();
}
