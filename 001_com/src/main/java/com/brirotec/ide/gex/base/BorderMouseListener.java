/*
 * Reacts only to mouse release, forwarding it to PanelBorder.jCBWidth_mouseReleased; other mouse
 * events keep MouseAdapter's empty defaults.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BorderMouseListener extends MouseAdapter {

	PanelBorder panelBorder;

	BorderMouseListener(PanelBorder panelBorder) {
		this.panelBorder = panelBorder;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		panelBorder.jCBWidth_mouseReleased(e);
	}
}
