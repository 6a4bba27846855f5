/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.help), which can't be had:
   context help over the workbench help system. */
package com.bea.ide.common.help;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public final class HelpSvc {

	private HelpSvc() {
	}

	public static void displayHelp(String contextId) {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(contextId);
	}

	public static void setHelp(Control control, String contextId) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
	}
}
