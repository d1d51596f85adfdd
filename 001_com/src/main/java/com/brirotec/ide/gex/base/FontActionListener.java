/*
 * Routes action events from a font control to PanelFont.handleChange, keeping the panel reference
 * passed at construction.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FontActionListener implements ActionListener {

	PanelFont panelFont;

	FontActionListener(PanelFont panel) {
		this.panelFont = panel;
	}

	public void actionPerformed(ActionEvent e) {
		panelFont.handleChange(e);
	}
}
