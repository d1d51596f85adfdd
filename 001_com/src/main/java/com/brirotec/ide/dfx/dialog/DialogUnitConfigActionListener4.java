/*
 * Forwards every action event it receives to the DialogUnitConfig given at construction by calling
 * its onAction4 with the same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogUnitConfigActionListener4 implements ActionListener
{
	DialogUnitConfig adaptee;

	DialogUnitConfigActionListener4(DialogUnitConfig adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction4(e);
	}
}
