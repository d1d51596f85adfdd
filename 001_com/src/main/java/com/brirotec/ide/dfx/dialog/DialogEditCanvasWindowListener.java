/*
 * Reacts to the window-closing request of a DialogEditCanvas by passing the event to that dialog's
 * onClose handler.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogEditCanvasWindowListener extends WindowAdapter
{
	DialogEditCanvas adaptee;

	DialogEditCanvasWindowListener(DialogEditCanvas adaptee)
	{
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e)
	{
		adaptee.onClose(e);
	}
}
