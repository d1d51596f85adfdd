/*
 * Sends every action event it gets to the held DialogInputPort's onClose, letting an action close
 * that dialog.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogInputPortCloseListener implements ActionListener
{
	DialogInputPort adaptee;

	DialogInputPortCloseListener(DialogInputPort adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onClose(e);
	}
}
