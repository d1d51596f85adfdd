/*
 * Routes each action event to the held DialogOptionPaste's onClose, so a triggering component
 * closes the dialog through its own handler.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptionPasteCloseListener implements ActionListener
{
    DialogOptionPaste adaptee;

    DialogOptionPasteCloseListener(DialogOptionPaste adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.onClose(e);
    }
}
