/* Stand-in for the maker's type-system plug-in (com.bea.wli.ide.typesystem.core), which can't be had:
   every open project can have a type system; making it capable builds it. */
package com.bea.wli.ide.typesystem.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.bea.wli.ide.typesystem.core.xsd.XBeansTypeSystem;

public final class TypeSystemProjectUtil {

	public enum TypeSystemSupport {
		yes, no, needsUpgrade
	}

	private TypeSystemProjectUtil() {
	}

	public static TypeSystemSupport getTypeSystemSupport(IProject project) throws CoreException {
		return project != null && project.isAccessible() ? TypeSystemSupport.yes : TypeSystemSupport.no;
	}

	public static void ensureTypeSystemCapable(IProject project, IProgressMonitor monitor) throws CoreException {
		if (getTypeSystemSupport(project) == TypeSystemSupport.no)
			throw new CoreException(new Status(IStatus.ERROR, "com.bea.wli.ide.typesystem.core",
					"Project " + (project == null ? null : project.getName()) + " is not open"));
		if (monitor != null)
			monitor.beginTask("Building the type system of " + project.getName(), IProgressMonitor.UNKNOWN);
		((XBeansTypeSystem) TypeSystemCore.getXSDTypeSystem(project, "xsd")).getSchemas();
		if (monitor != null)
			monitor.done();
	}
}
