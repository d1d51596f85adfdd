/*
 * Forwards every action event it receives to the held DialogOptions by calling onAction4 with the
 * same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptionsActionListener4 implements ActionListener
{
	DialogOptions adaptee;

	DialogOptionsActionListener4(DialogOptions adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction4(e);
	}
}
