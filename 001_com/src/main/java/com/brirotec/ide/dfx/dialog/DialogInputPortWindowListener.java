/*
 * Turns the window-closing request of a DialogInputPort into a call to its onClose, passing the
 * window event along.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogInputPortWindowListener extends WindowAdapter
{
	DialogInputPort adaptee;

	DialogInputPortWindowListener(DialogInputPort adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
