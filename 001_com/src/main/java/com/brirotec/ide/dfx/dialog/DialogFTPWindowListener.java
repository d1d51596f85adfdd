/*
 * Hands the window-closing event of a DialogFTP to the dialog's onClose, so closing follows the
 * dialog's own logic.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogFTPWindowListener extends WindowAdapter
{
	DialogFTP adaptee;

	DialogFTPWindowListener(DialogFTP adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
