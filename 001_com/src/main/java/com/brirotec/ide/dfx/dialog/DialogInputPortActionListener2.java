/*
 * Delivers each action event to the DialogInputPort supplied at construction by calling its
 * onAction2 with the event unchanged.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogInputPortActionListener2 implements ActionListener
{
	DialogInputPort adaptee;

	DialogInputPortActionListener2(DialogInputPort adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction2(e);
	}
}
