/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core), which can't be had:
   one type system per project and flavor ("xsd" over XMLBeans, "mfl" without types), rebuilt when a
   schema file of the project is added, changed or removed. */
package com.bea.wli.ide.typesystem.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

import com.bea.wli.ide.typesystem.core.xsd.IXSDComponent;
import com.bea.wli.ide.typesystem.core.xsd.IXSDTypeSystem;
import com.bea.wli.ide.typesystem.core.internal.xsd.AggregateTypeSystem;
import com.bea.wli.ide.typesystem.core.xsd.XBeansTypeSystem;

public final class TypeSystemCore {
	private static final Map<String, XBeansTypeSystem> typeSystems = new HashMap<String, XBeansTypeSystem>();
	private static IResourceChangeListener listener;

	private TypeSystemCore() {
	}

	/** Never null for a project; flavor is "xsd" or "mfl". */
	public static synchronized IXSDTypeSystem getXSDTypeSystem(IProject project, String flavor) {
		if (project == null || !("xsd".equals(flavor) || "mfl".equals(flavor)))
			return null;
		if (listener == null)
			project.getWorkspace().addResourceChangeListener(listener = TypeSystemCore::resourcesChanged,
					IResourceChangeEvent.POST_CHANGE);
		return typeSystems.computeIfAbsent(project.getName() + "/" + flavor, k -> "xsd".equals(flavor) ? new AggregateTypeSystem(project)
				: new XBeansTypeSystem(project, flavor));
	}

	public static IXSDTypeSystem getXBeansTypeSystem(IProject project) {
		return getXSDTypeSystem(project, "xsd");
	}

	public static IXSDTypeSystem getMFLTypeSystem(IProject project) {
		return getXSDTypeSystem(project, "mfl");
	}

	public static IXSDTypeSystem builtInTypeSystem() {
		return XBeansTypeSystem.builtin();
	}

	/** The component of a Java type name (primitive, java.lang, XMLBeans class, with [] for arrays); null if unknown. */
	public static IXSDComponent findByJavaTypeName(IProject project, String javaTypeName) {
		IXSDTypeSystem ts = getXSDTypeSystem(project, "xsd");
		return ts == null ? XBeansTypeSystem.builtin().findByJavaTypeName(javaTypeName)
				: ((XBeansTypeSystem) ts).findByJavaTypeName(javaTypeName);
	}

	/** The component standing for a repeated value of component. */
	public static IXSDComponent wrapArray(IXSDComponent component) {
		return XBeansTypeSystem.wrapArray(component);
	}

	private static void resourcesChanged(IResourceChangeEvent event) {
		final Map<IProject, Map<IFile, Integer>> changes = new LinkedHashMap<IProject, Map<IFile, Integer>>();
		try {
			event.getDelta().accept(delta -> {
				IResource r = delta.getResource();
				if (r.getType() == IResource.FILE && "xsd".equalsIgnoreCase(r.getFileExtension())
						&& (delta.getKind() != IResourceDelta.CHANGED || (delta.getFlags() & IResourceDelta.CONTENT) != 0))
					changes.computeIfAbsent(r.getProject(), k -> new LinkedHashMap<IFile, Integer>()).put((IFile) r,
							delta.getKind());
				if (r.getType() == IResource.PROJECT && (delta.getFlags() & IResourceDelta.OPEN) != 0)
					changes.computeIfAbsent((IProject) r, k -> new LinkedHashMap<IFile, Integer>());
				return true;
			});
		} catch (CoreException e) {
			return;
		}
		for (Map.Entry<IProject, Map<IFile, Integer>> e : changes.entrySet()) {
			XBeansTypeSystem ts;
			synchronized (TypeSystemCore.class) {
				ts = typeSystems.get(e.getKey().getName() + "/xsd");
			}
			if (ts != null)
				ts.schemaFilesChanged(e.getValue());
		}
	}
}
