/*
 * Passes the window-closing event of a DialogOptionPaste to its onClose; the other window
 * callbacks keep WindowAdapter's empty default behaviour.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogOptionPasteWindowListener extends WindowAdapter
{
    DialogOptionPaste adaptee;

    DialogOptionPasteWindowListener(DialogOptionPaste adaptee)
    {
        this.adaptee = adaptee;
    }

    public void windowClosing(WindowEvent e)
    {
        adaptee.onClose(e);
    }
}
