/*
 * Acts as the plugin activator and keeps the single running instance in a static field. The
 * constructor sets that field and stop clears it, and the static helpers for resource strings, the
 * plugin id, logging and building statuses all reach the platform through it. start installs a
 * Swing look and feel for the whole JVM and falls back to the cross-platform one if that fails.
 * createXQFileContent fills a NewXQFileModel, renders the new XQuery text as a stream, and writes
 * it into the workspace inside a workspace runnable, either creating the file or overwriting it.
 */
package com.bea.wli.ide.mapper;

import com.bea.wli.ide.mapper.util.ResourceUtil;
import com.bea.wli.ide.mapper.util.MapperLookAndFeel;
import com.bea.wli.ide.mapper.wizards.NewXQFileModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import workshop.xml.mapper.common.model.api.TransformTypeFactory;
import workshop.xml.mapper.document.xq.model.util.Utils;

public class MapperPlugin
    extends AbstractUIPlugin
{
    /**
     * Package name of this class, used to build the debug option key "<package>/debug".
     */
    private static String pkg = MapperPlugin.class.getPackage().getName();

    public static final String MAPPER_EDITOR_ID = "com.bea.alsb.common.mapper.editors.MapperEditor";

    /**
     * Enabled through the "&lt;package&gt;/debug" platform debug option.
     */
    private static boolean DEBUG = "true".equalsIgnoreCase(Platform.getDebugOption(pkg + "/debug"));

    /**
     * Prefix for every message written to the console in debug mode.
     */
    private static String DEBUG_TAG = "[MapperPlugin]";

    //The shared instance.
    private static MapperPlugin plugin;
    //Resource bundle.
    private ResourceBundle resourceBundle;

    /**
     * The constructor.
     */
    public MapperPlugin()
    {
        // The workbench creates the activator, so this assignment makes getDefault return this
        // instance; before this point and after stop it returns null.
        plugin = this;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        // Let the platform finish its own startup before anything touches Swing.
        super.start(context);

        try
        {
            // Registers the class under the name "Mapper" so it shows among the installed look and
            // feels; the next line makes it the active one for every Swing component in the JVM.
            UIManager.installLookAndFeel("Mapper", "com.bea.wli.ide.mapper.util.MapperLookAndFeel");
            UIManager.setLookAndFeel(new MapperLookAndFeel());
        }
        catch (Exception e)
        {
            // Fallback when the mapper look and feel cannot be installed; an exception thrown here
            // is not caught and leaves start.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
        super.stop(context);
        // After this, the static helpers that call getDefault() (getResourceString, id, logError,
        // makeStatus) throw NullPointerException.
        plugin = null;
        // Dropping the bundle makes getResourceBundle load it again if the plugin is started
        // again.
        resourceBundle = null;
    }

    /**
     * Returns the shared instance.
     */
    public static MapperPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Returns the string from the plugin's resource bundle,
     * or 'key' if not found.
     */
    public static String getResourceString(String key)
    {
        // Loads the bundle lazily, so the first lookup may trigger the load.
        ResourceBundle bundle = MapperPlugin.getDefault().getResourceBundle();
        try
        {
            // With no bundle, or with a missing key, the key itself is returned; for example, a
            // missing "label.x" yields "label.x".
            return (bundle != null) ? bundle.getString(key) : key;
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle()
    {
        try
        {
            // The bundle is loaded only once; after a failed load the field stays null and the
            // next call tries again.
            if (resourceBundle == null)
            {
                resourceBundle = ResourceBundle.getBundle("com.bea.wli.ide.mapper.MapperPluginResources");
            }
        }
        catch (MissingResourceException x)
        {
            resourceBundle = null;
        }
        return resourceBundle;
    }

    /**
     * Get the plugin's ID.
     */
    public static String id()
    {
        // The bundle's symbolic name serves as the plugin id in every status built by makeStatus.
        return MapperPlugin.getDefault().getBundle().getSymbolicName();
    }

    public static URL getURLForPath(String path)
    {
        return ResourceUtil.getURLForPath(path);
    }

    /**
     * Logs with no exception attached.
     */
    public static void logError(Object message)
    {
        logError(message, null);
    }

    public static void logError(Object message, Throwable throwable)
    {
        // Always goes to the platform error log; the console copy below appears only in debug
        // mode.
        MapperPlugin.getDefault().getLog().log(makeStatus(message, throwable));

        if (DEBUG)
        {
            System.err.println(DEBUG_TAG + " " + message);

            if (throwable != null)
            {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Builds an ERROR status with code OK under this plugin's id; message.toString() is called, so
     * a null message throws NullPointerException.
     */
    public static org.eclipse.core.runtime.Status makeStatus(Object message, Throwable throwable)
    {
        return new org.eclipse.core.runtime.Status(
                org.eclipse.core.runtime.Status.ERROR,
                id(),
                org.eclipse.core.runtime.Status.OK,
                message.toString(),
                throwable);
    }

    public static void logError(Throwable throwable)
    {
        // Logs the exception with an empty message text.
        logError("", throwable);
    }

    public static void logInfo(Object message)
    {
        // Output appears only on the console in debug mode and is never written to the platform
        // log.
        if (DEBUG)
        {
            System.out.println(DEBUG_TAG + " " + message);
        }
    }


    /**
     * The returned handle names the file target inside newSchemaFolderHandle; the file's contents
     * come from the project, the transform source, the namespace aliases and dtfFileClass.
     */
    public static IFile createXQFileContent(
        String target,
        String dtfFileClass,
        IProject projectHandle,
        IFolder newSchemaFolderHandle,
        Map<String, String> namespaceAliases,
        String source,
        IProgressMonitor monitor)
        throws CoreException
    {

        // Create XQFile
        final IFile xqFileHandle = newSchemaFolderHandle.getFile(target);
        // The model collects the settings that getNewXQFileContents turns into the file text, so
        // each updateModel call must run before that call.
        final NewXQFileModel model = new NewXQFileModel();
        model.updateModel(NewXQFileModel.PROP_containerName, projectHandle.getName());
        model.updateModel(NewXQFileModel.PROP_fileName, target);
        // The return type is derived from the source string within the project.
        model.updateModel(NewXQFileModel.PROP_returnType, TransformTypeFactory.createTransformType(source, projectHandle));
        // Parameters come from the file's project and the given namespace-to-alias map.
        model.updateModel(NewXQFileModel.PROP_parameters, Utils.createXqSourceParameters(xqFileHandle.getProject(), namespaceAliases));
        model.updateModel(NewXQFileModel.PROP_DTFFILECLASS, dtfFileClass);

        final InputStream contents;
        try
        {
            // The text is built before the workspace operation starts, so an encoding failure
            // becomes a CoreException and nothing is written.
            contents = model.getNewXQFileContents(xqFileHandle.getFullPath().toString(), xqFileHandle );
        }
        catch (UnsupportedEncodingException e1)
        {
            throw new CoreException(makeStatus("Failed to create XQuery file", e1));
        }
        // The runnable performs the write so that it takes place as one workspace operation.
        IWorkspaceRunnable r = new IWorkspaceRunnable()
        {
            public void run(IProgressMonitor monitor)
                throws CoreException
            {
                try
                {
                    // A new file is created; an existing one is replaced with force set and no
                    // local history kept.
                    if (!xqFileHandle.exists())
                    {
                        xqFileHandle.create(contents, true, monitor);
                    }
                    else
                    {
                        xqFileHandle.setContents(contents, true, false, monitor);
                    }
                }
                finally
                {
                    // The stream is closed whether the write succeeded or failed; if closing
                    // fails, that CoreException replaces any exception from the write.
                    try
                    {
                        contents.close();
                    }
                    catch (IOException e)
                    {
                        throw new CoreException(makeStatus("Failed to create XQuery file.", e));
                    }
                }
            }
        };
        // Runs with the project as the scheduling rule, and AVOID_UPDATE groups the resource
        // change notifications for the whole operation.
        ResourcesPlugin.getWorkspace().run(r, projectHandle, IWorkspace.AVOID_UPDATE, null);


        return xqFileHandle;
    }

}
