/*
 * Each button is tied to its sheet through the client property "sheet", compared by identity, so
 * two sheets with the same title keep separate buttons. Exactly the button of the sheet last
 * passed to refreshSheet is selected.
 */
package com.brirotec.ide.common;

import java.awt.Component;

import javax.swing.JInternalFrame;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/** A bar with one button per open sheet; pressing one shows that sheet. */
public class ToolBarWindow extends JToolBar {
	private static final long serialVersionUID = 1L;

	private JToggleButton find(JInternalFrame sheet) {
		for (Component c : getComponents())
			if (c instanceof JToggleButton && ((JToggleButton) c).getClientProperty("sheet") == sheet) {
				return (JToggleButton) c;
			}
		return null;
	}

	/** Shows sheet as the active one (adding its button). */
	public void refreshSheet(JInternalFrame sheet) {
		JToggleButton b = find(sheet);
		// With a null sheet no button is added and every button ends up unselected, since no
		// component equals null.
		if (b == null && sheet != null) {
			b = new JToggleButton(sheet.getTitle());
			b.putClientProperty("sheet", sheet);
			// The listener keeps this sheet, not its title, so a rename does not break it.
			b.addActionListener(e -> GV.appFrame.showSheet(sheet));
			add(b);
		}
		for (Component c : getComponents()) {
			if (c instanceof JToggleButton) {
				((JToggleButton) c).setSelected(c == b);
			}
		}
		revalidate();
		repaint();
	}

	public void changeFileName(JInternalFrame sheet, String newName) {
		JToggleButton b = find(sheet);
		if (b != null) {
			b.setText(newName);
		}
	}

	public void removeSheet(JInternalFrame sheet) {
		JToggleButton b = find(sheet);
		if (b != null) {
			remove(b);
		}
		// Repaints even when no button was found.
		repaint();
	}
}
