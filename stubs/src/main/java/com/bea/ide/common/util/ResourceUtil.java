/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.util), which can't be had:
   resolves a path inside a bundle. */
package com.bea.ide.common.util;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class ResourceUtil {

	private ResourceUtil() {
	}

	public static URL getURLForPath(String pluginId, String path) {
		Bundle bundle = Platform.getBundle(pluginId);
		return bundle == null ? null : FileLocator.find(bundle, new Path(path), null);
	}
}
