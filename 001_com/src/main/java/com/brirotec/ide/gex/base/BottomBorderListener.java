/*
 * Adapter that lets PanelBorder receive clicks from its bottom-border toggle; it keeps the panel
 * given at construction and adds no logic.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the bottom border toggle to PanelBorder.jTBB_actionPerformed.
 */
class BottomBorderListener implements ActionListener {

	PanelBorder panelBorder;

	BottomBorderListener(PanelBorder panelBorder) {
		this.panelBorder = panelBorder;
	}

	public void actionPerformed(ActionEvent e) {
		panelBorder.jTBB_actionPerformed(e);
	}
}
