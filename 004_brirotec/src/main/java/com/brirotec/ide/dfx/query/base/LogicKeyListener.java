/*
 * Global AWT key hook. A Ctrl+F4 press while a sheet is active runs command 5021 through GMGtm.
 * The event is then consumed, so the focused component does not handle it as well.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.GVGtm;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

/** Keys for the whole designer: Ctrl+F4 closes the active sheet. */
public class LogicKeyListener implements AWTEventListener {
	public void eventDispatched(AWTEvent event) {
		// The cast assumes the listener is registered for key events only; any other event type
		// would throw a ClassCastException here.
		KeyEvent e = (KeyEvent) event;
		if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_F4 &&
				GVGtm.activeSheet != null) {
			GMGtm.executeCmd((short) 5021);
			e.consume();
		}
	}
}
