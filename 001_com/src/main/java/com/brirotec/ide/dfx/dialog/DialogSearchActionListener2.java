/*
 * Forwards every action event it receives to the DialogSearch given at construction, by calling
 * that dialog's onAction2 with the same event.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearchActionListener2 implements ActionListener
{
    DialogSearch adaptee;
    DialogSearchActionListener2(DialogSearch adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.onAction2(e);
    }
}
