/*
 * Loads, once and lazily, every IContentFilter contributed to the type browser filter extension
 * point. It then answers which of those filters applies to a given project. Contributions whose
 * class cannot be created are logged and skipped, and objects that do not implement IContentFilter
 * are dropped silently. getFilter returns the first enabled filter in registry order, or null.
 */
package com.bea.wli.ide.mapper.typesystem;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.mapper.editors.MapperEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Thie singleton class works like a registry for IContentFilter implementations. 
 * The filter registration is powered by org.eclipse.core.runtime.extension mechanism. 
 * It searches for the IContentFilter instance based on the given project for which an IContentFilter
 * has been registered.
 * If no IContentFilter is found for the given project the getFilter() method returns null.  
 *
 */
public class ContentFilterRegistry {

	private static String FILTER_EXTENSION_POINT_ID = "com.bea.alsb.common.mapper.typeBrowserFilter";
	
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static ContentFilterRegistry instance = null;

	private List<IContentFilter> filters = new ArrayList<IContentFilter>();
	
	
	private ContentFilterRegistry() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The extension registry is read only here, so contributions added after the first
		// getInstance call are not picked up.
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(FILTER_EXTENSION_POINT_ID);
		for (IConfigurationElement element : elements) {
			try {
				Object extension = element.createExecutableExtension("class");
				if (extension instanceof IContentFilter) {
					this.filters.add((IContentFilter) extension);
				}
			} catch (CoreException e) {
				MapperPlugin.logError(e);
			}
		}
	}
	
	public static ContentFilterRegistry getInstance() {
		if (ContentFilterRegistry.instance == null) {
			synchronized (ContentFilterRegistry.class) {
				if (ContentFilterRegistry.instance == null) {
					ContentFilterRegistry.instance = new ContentFilterRegistry();
				}
			}
		}
		return ContentFilterRegistry.instance;
	}
	
	public IContentFilter getFilter(IProject project) {
		// The first match wins, so when several filters accept the same project, list order
		// decides which one is used.
		for (IContentFilter filter : filters) {
			if (filter.isEnabledFor(project)) {
				return filter;
			}
		}
		// Also reached when no filters were contributed; BuiltinTypesFilteredContentProvider then
		// substitutes a WLIContentFilter.
		return null;
	}
	
	@SuppressWarnings("unused")
	private IProject getActiveMapperProject() {
		IProject activeProject = null;
		if(PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (activePage != null) {
				IEditorPart activeEditor = activePage.getActiveEditor();
				if (activeEditor != null) {
					if (activeEditor instanceof MapperEditor) {
						activeProject = ((IFileEditorInput) ((MapperEditor) activeEditor).getEditorInput()).getFile().getProject();
					}
				}
			}
		}
		return activeProject;
	}
	
	
}
