/*
 * Forwards every action event it receives to the DialogPassword given at construction, calling
 * that dialog's onAction3 with the same event object.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPasswordActionListener3 implements ActionListener
{
    DialogPassword adaptee;

    DialogPasswordActionListener3(DialogPassword adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.onAction3(e);
    }
}
