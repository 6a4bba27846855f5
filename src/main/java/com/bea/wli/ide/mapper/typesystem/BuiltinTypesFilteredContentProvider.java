/*
 * Supplies display names and built-in checks for the built-in types tree, governed by the content
 * filter registered for the project. When no filter is registered, it falls back to
 * WLIContentFilter.
 */
package com.bea.wli.ide.mapper.typesystem;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.ui.BuiltinTypesTreeHelper;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IProject;

public class BuiltinTypesFilteredContentProvider extends BuiltinTypesTreeHelper.BuiltinTypesContentProvider {

	private IContentFilter filter = null;
	
	public BuiltinTypesFilteredContentProvider(IProject project) {
		this.filter = ContentFilterRegistry.getInstance().getFilter(project);
		if (this.filter == null) {
			this.filter = new WLIContentFilter();
		}
	}
	
	@SuppressWarnings("unused")
	private BuiltinTypesFilteredContentProvider() {
	}

	@Override
	public String getDisplayName(IXSDComponent component) {
		// With Java types hidden, only the local part of the XSD QName is shown. A null filter
		// only happens through the private constructor.
		if (filter != null && !filter.isJavaTypeDisplayed()) {
			return component.getQName().getLocalPart();
		} else {
			return component.getJavaTypeName(false);
		}
	}

	@Override
	public boolean isBuiltinType(QName qname) {
		if (this.filter != null) {
			return filter.isBuiltInType(qname);
		} else {
			return false;
		}
	}

}
