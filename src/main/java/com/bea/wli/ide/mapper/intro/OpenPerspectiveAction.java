package com.bea.wli.ide.mapper.intro;

import com.bea.wli.ide.mapper.MapperPlugin;

import java.util.Properties;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * An action delegate of Intro which use to open given perspective 
 * <p>
 * To declare which action to execute add the custom-action extension to the overall intro extension 
 * <tt>org.eclipse.ui.intro</tt>.
 * 
 * @see org.eclipse.ui.intro.config.IIntroAction
 */
public class OpenPerspectiveAction implements IIntroAction {

	/**
	 * Switches the active window to the perspective whose id is in the "perspective" parameter. A
	 * failure to show it is logged, not reported to the user.
	 */
	public void run(IIntroSite site, Properties params) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		String perspectiveId = params.getProperty("perspective");
		try {
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			workbench.showPerspective(perspectiveId, window);
		} catch (WorkbenchException e) {
			MapperPlugin.logError(e);
		}
	}

}
