/*
 * Forwards every action event it receives to the held DialogSearch by calling onAction4 with the
 * same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearchActionListener4 implements ActionListener
{
	DialogSearch adaptee;

	DialogSearchActionListener4(DialogSearch adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction4(e);
	}
}
