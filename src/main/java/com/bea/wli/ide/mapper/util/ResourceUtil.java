/*
 * Loads plugin resources. Resource bundles are cached by base name. AWT images and Swing icons are
 * found through the plugin's class loader. SWT images are cached in the plugin's image registry,
 * keyed by path. Bundle URLs are resolved through FileLocator.
 */
package com.bea.wli.ide.mapper.util;

import com.bea.wli.ide.mapper.MapperPlugin;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public class ResourceUtil {

  /**
   * Maps a base name to its ResourceBundle, and entries are never removed.
   */
  private static Map bundleMap = new HashMap();
  
  /**
   * Return a resource bundle for the specified name
   * @param baseName the resource name to resolve
   * @return the bundle
   */
  public static ResourceBundle getResourceBundle(String baseName) {
    if (!bundleMap.containsKey(baseName)) {
      // getBundle throws MissingResourceException for an unknown name, so nothing is cached and a
      // later call tries again.
      bundleMap.put(baseName, ResourceBundle.getBundle(baseName));
    }
    
    return (ResourceBundle)bundleMap.get(baseName);
  }

  /**
   * Get an AWT image from the relative path
   * @param path - a forward slash delimited, relative path
   * @return the buffered Image
   */

  public static Image getImage(String path) {
    ClassLoader cl = MapperPlugin.class.getClassLoader();

    URL url = cl.getResource(path);
    // This check runs only when assertions are enabled.
    assert (url != null) : "Image " + path + " cannot be found";
    return SwingUtil.bufferImage(Toolkit.getDefaultToolkit().getImage(url));
  }

  public static Icon getIcon(String path)
  {
    ClassLoader cl = MapperPlugin.class.getClassLoader();

    URL url = cl.getResource(path);

    // A missing resource gives null here instead of failing.
    if (url == null)
      return null;

    return new ImageIcon(SwingUtil.bufferImage(Toolkit.getDefaultToolkit().getImage(url)));
  }

  public static org.eclipse.swt.graphics.Image getSWTImage(String path)
  {
    org.eclipse.swt.graphics.Image img = null;

    // The registry owns the cached images and disposes of them itself, so callers must not dispose
    // of an image returned here.
    img = MapperPlugin.getDefault().getImageRegistry().get(path);

    if (img == null)
    {
      ImageDescriptor id = ImageDescriptor.createFromURL(MapperPlugin.class.getClassLoader().getResource(path));

      img = id.createImage();
      MapperPlugin.getDefault().getImageRegistry().put(path, img);
    }
    return img;
  }

  public static java.net.URL getURLForPath(String path)
  {
    // find returns null when the path is not in the bundle; the null map means no substitution
    // overrides.
    return FileLocator.find(Platform.getBundle("com.bea.alsb.common.mapper"), new Path(path), null);
  }

}
