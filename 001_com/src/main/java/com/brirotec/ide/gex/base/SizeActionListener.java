/*
 * Adapter that lets PanelFont react when a font size is chosen; it keeps the panel given at
 * construction and adds no logic.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards size selection events to PanelFont.jCBSize_actionPerformed.
 */
class SizeActionListener implements ActionListener {
    PanelFont panelFont;

    SizeActionListener(PanelFont panel) {
        panelFont = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panelFont.jCBSize_actionPerformed(e);
    }
}
