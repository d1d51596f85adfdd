/*
 * Passes the window-closing event of a DialogPassword to its onClose; the other window callbacks
 * keep WindowAdapter's empty default behaviour.
 */
package com.brirotec.ide.dfx.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogPasswordWindowListener extends WindowAdapter
{
    DialogPassword adaptee;

    DialogPasswordWindowListener(DialogPassword adaptee)
    {
        this.adaptee = adaptee;
    }

    public void windowClosing(WindowEvent e)
    {
        adaptee.onClose(e);
    }
}
