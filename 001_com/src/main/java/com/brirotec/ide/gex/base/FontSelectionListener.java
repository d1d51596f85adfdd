package com.brirotec.ide.gex.base;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards list selection changes to PanelFont.handleChange, shared with the font action listener.
 */
class FontSelectionListener implements ListSelectionListener {

	PanelFont panelFont;

	FontSelectionListener(PanelFont panel) {
		this.panelFont = panel;
	}

	public void valueChanged(ListSelectionEvent e) {
		panelFont.handleChange(e);
	}
}
