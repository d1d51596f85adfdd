/*
 * Passes the window-closing event of a DialogUploadResult to its onClose handler; the other window
 * callbacks keep WindowAdapter's empty defaults.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogUploadResultWindowListener extends WindowAdapter
{
	DialogUploadResult adaptee;

	DialogUploadResultWindowListener(DialogUploadResult adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
