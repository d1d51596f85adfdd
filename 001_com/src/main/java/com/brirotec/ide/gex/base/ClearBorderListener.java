/*
 * Adapter that lets PanelBorder receive the clear-borders action; it holds the panel reference
 * passed in and performs no work itself.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the clear action to PanelBorder.jTBNone_actionPerformed.
 */
class ClearBorderListener implements ActionListener {

	PanelBorder panelBorder;

	ClearBorderListener(PanelBorder panelBorder) {
		this.panelBorder = panelBorder;
	}

	public void actionPerformed(ActionEvent e) {
		panelBorder.jTBNone_actionPerformed(e);
	}
}
