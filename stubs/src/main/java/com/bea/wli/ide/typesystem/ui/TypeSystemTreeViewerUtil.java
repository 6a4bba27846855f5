/* Stand-in for the maker's type-system UI plug-in (com.bea.wli.ide.typesystem.ui), which can't be had:
   fills the type browsers: the project's schema files with their global components, or the Java types. */
package com.bea.wli.ide.typesystem.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeViewer;

import com.bea.wli.ide.typesystem.core.TypeSystemCore;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;

public final class TypeSystemTreeViewerUtil {

	private TypeSystemTreeViewerUtil() {
	}

	public static void initialize(TreeViewer viewer, String flavor, Set<QName> untypedNames, IProject project,
			boolean javaTypeDisplayed) {
		TypeSystemContentProvider provider = new TypeSystemContentProvider();
		provider.javaNames = javaTypeDisplayed;
		if (untypedNames != null)
			provider.hidden = untypedNames;
		IXSDTypeSystem ts = TypeSystemCore.getXSDTypeSystem(project, flavor);
		List<Object> schemas = ts == null ? Collections.emptyList() : new ArrayList<Object>(ts.getSchemas());
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(new TypeSystemLabelProvider());
		viewer.setInput(schemas);
	}

	public static void initialize(TreeViewer viewer, IProject project, BuiltinTypesTreeHelper.BuiltinTypesContentProvider provider) {
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(new TypeSystemLabelProvider());
		viewer.setInput(project);
	}
}
