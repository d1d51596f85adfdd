/*
 * Adapter that lets PanelBorder receive clicks from its left-border toggle; it keeps the panel
 * given at construction and adds no logic.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the left border toggle to PanelBorder.jTBL_actionPerformed.
 */
class LeftBorderListener implements ActionListener {

	PanelBorder panelBorder;

	LeftBorderListener(PanelBorder panelBorder) {
		this.panelBorder = panelBorder;
	}

	public void actionPerformed(ActionEvent e) {
		panelBorder.jTBL_actionPerformed(e);
	}
}
