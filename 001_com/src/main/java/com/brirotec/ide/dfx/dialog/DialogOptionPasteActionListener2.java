/*
 * Forwards each action event received to the DialogOptionPaste given at construction, by calling
 * that dialog's onAction2 with the same event object.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptionPasteActionListener2 implements ActionListener
{
    DialogOptionPaste adaptee;

    DialogOptionPasteActionListener2(DialogOptionPaste adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.onAction2(e);
    }
}
