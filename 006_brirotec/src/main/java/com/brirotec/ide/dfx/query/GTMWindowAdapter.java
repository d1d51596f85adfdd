/*
 * Routes the designer window's close button to GTM.exit.
 */
package com.brirotec.ide.dfx.query;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the designer's window runs GTM.exit (saves the view configs and options, then quits). */
class GTMWindowAdapter extends WindowAdapter {
	private GTM frame;

	GTMWindowAdapter(GTM frame) {
		this.frame = frame;
	}

	public void windowClosing(WindowEvent e) {
		frame.exit();
	}
}
