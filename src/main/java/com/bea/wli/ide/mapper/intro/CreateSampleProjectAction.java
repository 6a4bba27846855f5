package com.bea.wli.ide.mapper.intro;

import com.bea.wli.ide.mapper.MapperPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * An action delegate of Intro which use to create a sample 'Samples' project and import sample datas 
 * to project. This includes XSD schemas, XML instances, XQueries.
 * <p>
 * To declare which action to execute add the custom-action extension to the overall intro extension 
 * <tt>org.eclipse.ui.intro</tt>.
 * 
 * @see org.eclipse.ui.intro.config.IIntroAction
 */
public class CreateSampleProjectAction implements IIntroAction {

	/**
	 * Shows the perspective named by the "perspective" parameter, creates or reopens the "Samples"
	 * project, then puts the intro into standby. Any CoreException, including a WorkbenchException
	 * from showing the perspective, is logged and skips the remaining steps, so the intro is not
	 * put into standby.
	 */
	public void run(IIntroSite site, Properties params) {
		try {
			// Open the perspective
			IWorkbench workbench = PlatformUI.getWorkbench();
			workbench.showPerspective(
					params.getProperty("perspective"),
					workbench.getActiveWorkbenchWindow());

			createSampleProject("Samples");

			// Go to standby
			IIntroManager introManager = workbench.getIntroManager();
			introManager.setIntroStandby(introManager.getIntro(), true);
		} catch (CoreException e) {
			MapperPlugin.logError(e);
		}
	}

	/** Creates or opens the project and copies the sample files into it. */
	public IProject createSampleProject(String name) throws CoreException {
		// Create folders, copy files
		IProject project = createProject(name);
		importFiles(createFolder(project, "Schemas"), "samples/Schemas");
		importFiles(createFolder(project, "XML"), "samples/XML");
		importFiles(createFolder(project, "XQueryTransformations"),
				"samples/XQueryTransformations");
		return project;
	}

	private IFolder createFolder(IProject project, String name)
			throws CoreException {
		IFolder folder = project.getFolder(name);
		if (!folder.exists()) {
			folder.create(IResource.NONE, true, null);
		}
		return folder;
	}

	private IProject createProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
				name);
		// The existence and open checks let the action run repeatedly on the same workspace
		// without failing.
		if (!project.exists()) {
			project.create(null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		return project;
	}

	/**
	 * Copies every entry of the bundle's sample directory into the folder. Files already in the
	 * workspace are skipped, so running the action again keeps any edits made to them.
	 */
	private void importFiles(IFolder folder, String path) throws CoreException {
		URL samplesUrl;
		try { // a file: URL, extracted when the bundle is a jar
			// java.io.File can only list a file: URL, hence the conversion. An IOException is
			// rethrown as a CoreException that names the path.
			samplesUrl = FileLocator.toFileURL(MapperPlugin.getURLForPath(path));
		} catch (IOException e) {
			throw new CoreException(MapperPlugin.makeStatus(path, e));
		}
		String[] files = new File(samplesUrl.getPath())
				.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Accepts every entry, so this lists the same names as list() without a
						// filter.
						return true;
					}
				});
		for (int i = 0; i < files.length; ++i) {
			IFile file = folder.getFile(files[i]);
			if (!file.exists()) {
				try {
					file.create(
							new FileInputStream(samplesUrl.getPath()
									+ File.separator + files[i]),
							IResource.NONE, null);
				} catch (FileNotFoundException e) {
					// This exception is thrown only if the file does not exist.
					// But we iterate through existing files, so the exception
					// is not expected.
					MapperPlugin.logError(e);
				}
			}
		}
	}

}
