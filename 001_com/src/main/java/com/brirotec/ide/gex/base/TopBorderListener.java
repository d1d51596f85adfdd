/*
 * Adapter that lets PanelBorder receive clicks from its top-border toggle; it keeps the panel
 * given at construction and adds no logic.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the top border toggle to PanelBorder.jTBT_actionPerformed.
 */
class TopBorderListener implements ActionListener {
	PanelBorder panelBorder;

	TopBorderListener(PanelBorder panelBorder) {
		this.panelBorder = panelBorder;
	}

	public void actionPerformed(ActionEvent e) {
		panelBorder.jTBT_actionPerformed(e);
	}
}
