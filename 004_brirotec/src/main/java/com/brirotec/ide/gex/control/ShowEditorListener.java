/*
 * Mouse handling for browsing panels: a press on a cell makes it active and opens its editor in
 * show mode.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.common.CellLocation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Browsing (not designing) panels: a click makes the clicked cell active and shows its editor.
 */
public class ShowEditorListener extends MouseAdapter {
	private ContentPanel cp;

	public ShowEditorListener(ContentPanel cp) {
		this.cp = cp;
	}

	public void mousePressed(MouseEvent e) {
		GexControl control = cp.getControl();
		CellLocation pos = ControlUtils.lookupCellPosition(e.getX(), e.getY(), cp);
		// Presses outside any cell, or on a panel with no control, do nothing.
		if (control == null || pos == null) {
			return;
		}
		control.setActiveCell(pos);
		cp.initEditor(ContentPanel.MODE_SHOW);
	}
}
