/*
 * Sends each action event to the held DialogOptions' onClose, so an action such as a button press
 * closes the dialog.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptionsCloseListener implements ActionListener
{
	DialogOptions adaptee;

	DialogOptionsCloseListener(DialogOptions adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onClose(e);
	}
}
