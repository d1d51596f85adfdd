/*
 * Relays a popup-trigger click on a cell editor to the control's listeners as a content click
 * (place 4).
 */
package com.brirotec.ide.gex.control;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Right click on a cell editor: offers the sheet's popup menu like a click on the content.
 */
public class EditorRightClicked extends MouseAdapter {
	private GexControl control;

	public EditorRightClicked(GexControl control) {
		this.control = control;
	}

	/**
	 * The popup trigger can come on press or release depending on the platform, so both are
	 * checked.
	 */
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			control.fireRightClicked(e, 4);
		}
	}
}
