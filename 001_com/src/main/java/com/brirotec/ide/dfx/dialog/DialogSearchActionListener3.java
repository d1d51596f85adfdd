/*
 * Forwards every action event it receives to the held DialogSearch by calling onAction3 with the
 * same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearchActionListener3 implements ActionListener
{
	DialogSearch adaptee;

	DialogSearchActionListener3(DialogSearch adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction3(e);
	}
}
