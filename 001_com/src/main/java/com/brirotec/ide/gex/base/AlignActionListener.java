package com.brirotec.ide.gex.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the owning PanelAlign's jCBHAlign_actionPerformed.
 */
class AlignActionListener implements ActionListener {

	PanelAlign panelAlign;

	AlignActionListener(PanelAlign panelAlign) {
		this.panelAlign = panelAlign;
	}

	public void actionPerformed(ActionEvent e) {
		panelAlign.jCBHAlign_actionPerformed(e);
	}
}
