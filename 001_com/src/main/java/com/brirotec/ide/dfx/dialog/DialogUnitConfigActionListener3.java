/*
 * Forwards every action event it receives to the DialogUnitConfig given at construction by calling
 * its onAction3 with the same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogUnitConfigActionListener3 implements ActionListener
{
	DialogUnitConfig adaptee;

	DialogUnitConfigActionListener3(DialogUnitConfig adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction3(e);
	}
}
