/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core.internal.xsd), which can't be had:
   a project's xsd type system, under the class name that the plug-in's WLIContentFilter is enabled for. */
package com.bea.wli.ide.typesystem.core.internal.xsd;

import org.eclipse.core.resources.IProject;

import com.bea.wli.ide.typesystem.core.xsd.XBeansTypeSystem;

public final class AggregateTypeSystem extends XBeansTypeSystem {

	public AggregateTypeSystem(IProject project) {
		super(project, "xsd");
	}
}
