/*
 * Turns the window-closing request of a DialogSearch into a call to its onClose, passing the
 * window event along.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogSearchWindowListener extends WindowAdapter
{
	DialogSearch adaptee;

	DialogSearchWindowListener(DialogSearch adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
