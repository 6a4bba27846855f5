/* Stand-in for the maker's common UI widgets (com.bea.wli.ide.common.ui.widgets), which can't be had:
   an HTML tool tip for the items of a control; subclasses find the item under the mouse and its text. */
package com.bea.wli.ide.common.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class HTMLToolTip {
	private final Control control;
	private Shell tip;
	private Object current;

	public HTMLToolTip(Control control) {
		this.control = control;
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseHover:
					show(new Point(event.x, event.y));
					break;
				case SWT.MouseMove:
					if (current != null && getCurrentObject(new Point(event.x, event.y)) != current)
						hide();
					break;
				default:
					hide();
				}
			}
		};
		control.addListener(SWT.MouseHover, listener);
		control.addListener(SWT.MouseMove, listener);
		control.addListener(SWT.MouseExit, listener);
		control.addListener(SWT.MouseDown, listener);
		control.addListener(SWT.KeyDown, listener);
		control.addListener(SWT.Dispose, listener);
	}

	protected abstract Object getCurrentObject(Point mouseLocation);

	protected abstract String getToolTipText(Object current);

	protected abstract Point getTipLocation(Object current, Point mouseLocation);

	protected abstract int getVerticalOffset(Object current);

	private void show(Point mouse) {
		hide();
		Object object = getCurrentObject(mouse);
		String html = object == null ? null : getToolTipText(object);
		if (html == null || html.length() == 0 || control.isDisposed())
			return;
		current = object;
		tip = new Shell(control.getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
		tip.setLayout(new FillLayout());
		StyledText text = new StyledText(tip, SWT.READ_ONLY);
		text.setMargins(3, 2, 3, 2);
		text.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		text.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		HTMLUtil.setHTMLText(text, html);
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point loc = getTipLocation(object, mouse);
		Point at = control.toDisplay(loc.x, loc.y + getVerticalOffset(object));
		tip.setBounds(at.x, at.y, size.x, size.y);
		tip.setVisible(true);
	}

	private void hide() {
		if (tip != null && !tip.isDisposed())
			tip.dispose();
		tip = null;
		current = null;
	}
}
