/*
 * Turns the window-closing request of a DialogOptions into a call to its onClose, passing the
 * window event along.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogOptionsWindowListener extends WindowAdapter
{
	DialogOptions adaptee;

	DialogOptionsWindowListener(DialogOptions adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
