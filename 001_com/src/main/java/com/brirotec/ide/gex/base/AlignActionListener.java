package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the owning PanelAlign's handleAction.
 */
class AlignActionListener implements ActionListener {

	PanelAlign panelAlign;

	AlignActionListener(PanelAlign panelAlign) {
		this.panelAlign = panelAlign;
	}

	public void actionPerformed(ActionEvent e) {
		panelAlign.handleAction(e);
	}
}
