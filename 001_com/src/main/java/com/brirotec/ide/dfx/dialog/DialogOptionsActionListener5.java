/*
 * Forwards every action event it receives to the held DialogOptions by calling onAction5 with the
 * same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptionsActionListener5 implements ActionListener
{
	DialogOptions adaptee;

	DialogOptionsActionListener5(DialogOptions adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction5(e);
	}
}
