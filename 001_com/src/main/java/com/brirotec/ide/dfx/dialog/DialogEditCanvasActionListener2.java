/*
 * Forwards every action event it receives to the DialogEditCanvas given at construction, by
 * calling that dialog's onAction2 with the same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditCanvasActionListener2 implements ActionListener
{
	DialogEditCanvas adaptee;

	DialogEditCanvasActionListener2(DialogEditCanvas adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.onAction2(e);
	}
}
