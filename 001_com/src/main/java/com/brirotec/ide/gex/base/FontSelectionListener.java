/*
 * Lets PanelFont's font list react to selection changes; it stores only the panel given at
 * construction and passes each event through as is.
 */
package com.brirotec.ide.gex.base;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards list selection changes to PanelFont.listFont_valueChanged.
 */
class FontSelectionListener implements ListSelectionListener {

	PanelFont panelFont;

	FontSelectionListener(PanelFont panel) {
		this.panelFont = panel;
	}

	public void valueChanged(ListSelectionEvent e) {
		panelFont.listFont_valueChanged(e);
	}
}
