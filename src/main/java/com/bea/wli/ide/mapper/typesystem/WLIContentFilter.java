/*
 * Applies only to projects whose "xsd" type system object has one of the listed class names. It
 * treats exactly the QNames in BuiltinTypesTreeHelper's Java type set as built-in, reports no
 * untyped names and always asks for Java type names to be displayed.
 */
package com.bea.wli.ide.mapper.typesystem;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.typesystem.ui.BuiltinTypesTreeHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;

/**
 * This content filter provides UI contribution customizations aimed to support specific type system: WLI Aggregate XSD Type System.
 *
 */
public class WLIContentFilter implements IContentFilter {

	private static final String[] TYPE_SYSTEM_CLASS_NAMES = new String[]{
		"com.bea.wli.ide.typesystem.core.internal.xsd.AggregateTypeSystem"
	};
	
	private static final Set<String> wliTypesystemClasses = new HashSet<String>();
	static {
		wliTypesystemClasses.addAll(Arrays.asList(TYPE_SYSTEM_CLASS_NAMES));
	}
	
	public boolean isEnabledFor(IProject project) {
		boolean enabled = false;
		
		// A project without an xsd type system leaves the filter disabled.
		IXSDTypeSystem activeXsdTypeSystem = TypeSystemCore.getXSDTypeSystem(project, "xsd");
		if (activeXsdTypeSystem != null) {
			// The runtime class's canonical name must match exactly, so a subclass of a listed
			// class does not enable the filter.
			enabled = wliTypesystemClasses.contains(activeXsdTypeSystem.getClass().getCanonicalName());
		}
		
		return enabled;
	}

	public Set<QName> getUntypedNames() {
		// An immutable empty set.
		return Collections.emptySet();
	}

	public boolean isBuiltInType(QName qname) {
		return BuiltinTypesTreeHelper.getJavaTypeQNames().contains(qname);
	}
	
	public boolean isJavaTypeDisplayed() {
		return true;
	}
	
}
