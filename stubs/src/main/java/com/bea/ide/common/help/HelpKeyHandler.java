/* Stand-in for the maker's common IDE plug-in (com.bea.ide.common.help), which can't be had: F1 asks for context
   help. Under GTK, SWT sends the Help event only for Ctrl+F1 and Shift+F1, and not at all from the controls that
   cancel their keys (the mapper's trees); bound to F1 there (plugin.xml), this sends it as Windows does: to the
   focus control or its nearest parent with a help listener. */
package com.bea.ide.common.help;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class HelpKeyHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) {
		for (Control c = Display.getCurrent().getFocusControl(); c != null; c = c.getParent()) {
			if (c.isListening(SWT.Help)) {
				c.notifyListeners(SWT.Help, new Event());
				break;
			}
		}
		return null;
	}
}
