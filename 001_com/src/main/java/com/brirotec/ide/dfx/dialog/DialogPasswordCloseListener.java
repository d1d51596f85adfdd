/*
 * Routes each action event to the held DialogPassword's onClose, so a triggering component closes
 * the dialog through the dialog's own handler.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPasswordCloseListener implements ActionListener
{
    DialogPassword adaptee;

    DialogPasswordCloseListener(DialogPassword adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.onClose(e);
    }
}
