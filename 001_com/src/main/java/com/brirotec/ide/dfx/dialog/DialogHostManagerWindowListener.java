/*
 * Passes the window-closing event of a DialogHostManager on to its onClose method; other window
 * events are ignored by WindowAdapter defaults.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogHostManagerWindowListener extends WindowAdapter
{
	DialogHostManager adaptee;

	DialogHostManagerWindowListener(DialogHostManager adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
