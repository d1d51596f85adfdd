/*
 * Routes each action event, such as a button press, to the DialogEditCanvas it holds, calling
 * onClose with the event unchanged.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditCanvasCloseListener implements ActionListener
{
	DialogEditCanvas adaptee;

	DialogEditCanvasCloseListener(DialogEditCanvas adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onClose(e);
	}
}
