/*
 * Refreshes the window bar for the application frame's active sheet and then repaints it; with no
 * frame or no active sheet, only the repaint happens.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.ide.dfx.query.GVGtm;

import javax.swing.JInternalFrame;

/** The IDE's window-list bar; refresh marks the active sheet and shows the bar when the option asks. */
public class ToolBarWindow extends com.brirotec.ide.common.ToolBarWindow {
	private static final long serialVersionUID = 1L;

	public void refresh() {
		JInternalFrame s = GVGtm.appFrame == null ? null : GVGtm.appFrame.getActiveSheet();
		if (s != null) {
			refreshSheet(s);
		}
		repaint();
	}
}
