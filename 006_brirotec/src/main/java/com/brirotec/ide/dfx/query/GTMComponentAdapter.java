/*
 * Keeps a maximized active sheet filling the designer's desktop when the main window changes size,
 * then revalidates the frame.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** After the designer's window is resized, a maximized active sheet is fitted to the desktop again. */
class GTMComponentAdapter extends ComponentAdapter {
	private GTM frame;

	GTMComponentAdapter(GTM frame) {
		this.frame = frame;
	}

	public void componentResized(ComponentEvent e) {
		// activeSheet is shared static state and can be null when no sheet is open.
		if (GVGtm.activeSheet != null && GVGtm.activeSheet.isMaximum()) {
			GVGtm.activeSheet.setForceMax();
		}
		// Runs on every resize, whether or not a sheet was refitted.
		frame.validate();
	}
}
