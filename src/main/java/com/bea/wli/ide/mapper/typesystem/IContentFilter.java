package com.bea.wli.ide.mapper.typesystem;

import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;

/*
 * Ideas behind the interface:
 * To filter the type browser we need to filter two components: the tree provider and the java type naming scheme.
 * The tree content provider can be filtered by name (only appropriate types are displayed in the tree).
 * The java type naming scheme is mapped into uniform user friendly xsd type display in the mapper editor and/or type browser.  
 */

/**
 * Provides interface for type browser UI content contribution based on a given type system. 
 */
public interface IContentFilter {
	
	/**
	 * If this method returns true then the type browser will enable the filter in case if a current project is equal to the given project
	 * @param project
	 * @return true if the filter is supposed to work for the given project context
	 */
	boolean isEnabledFor(IProject project);
	
	/**
	 * @param qname
	 * @return true if the qname is supposed to be recognized as built-in type
	 */
	boolean isBuiltInType(QName qname);
	
	/**
	 * The set is supposed to contain untyped types names (the types that has no equivalent in xsd)
	 * @return 
	 */
	Set<QName> getUntypedNames();
	
	/**
	 * If returns true the the original java type is supposed to be displayed, otherwise the xsd type is supposed to be displayed  
	 * @return if original type is supposed to be displayed
	 */
	boolean isJavaTypeDisplayed();
	
}
