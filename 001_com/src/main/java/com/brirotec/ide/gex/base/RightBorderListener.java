/*
 * Adapter that lets PanelBorder receive clicks from its right-border toggle; it keeps the panel
 * given at construction and adds no logic.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the right border toggle to PanelBorder.jTBR_actionPerformed.
 */
class RightBorderListener implements ActionListener {

	PanelBorder panelBorder;

	RightBorderListener(PanelBorder panelBorder) {
		this.panelBorder = panelBorder;
	}

	public void actionPerformed(ActionEvent e) {
		panelBorder.jTBR_actionPerformed(e);
	}
}
