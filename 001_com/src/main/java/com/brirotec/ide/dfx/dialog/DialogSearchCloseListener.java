/*
 * Sends each action event to the held DialogSearch's onClose, so an action such as a button press
 * closes the dialog.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearchCloseListener implements ActionListener
{
	DialogSearch adaptee;

	DialogSearchCloseListener(DialogSearch adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onClose(e);
	}
}
