/*
 * Routes action events from a style control to PanelFont.onStyleChanged, holding the panel
 * reference supplied when constructed.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StyleActionListener implements ActionListener {
    PanelFont panelFont;

    StyleActionListener(PanelFont panel) {
        panelFont = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panelFont.onStyleChanged(e);
    }
}
