/*
 * Takes a JTable's foreground and background for a selected or unselected cell and applies them to
 * a renderer component, so custom renderers match the table's colours.
 */
package com.brirotec.ide.common.escontrol;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;

/** The look of a table cell (selected or not) applied to a renderer's component. */
public class CellAppr {
	private Color fore, back;

	public static CellAppr getCellAppr(JTable table, boolean isSelected) {
		CellAppr ca = new CellAppr();
		ca.fore = isSelected ? table.getSelectionForeground() : table.getForeground();
		ca.back = isSelected ? table.getSelectionBackground() : table.getBackground();
		return ca;
	}

	public Component apply(Component c) {
		c.setForeground(fore);
		c.setBackground(back);
		// Opaque is needed for Swing to paint the background. Child components get the same
		// background so a panel's inner fields blend in, and the border is cleared.
		if (c instanceof JComponent) {
			((JComponent) c).setOpaque(true);
			((JComponent) c).setBorder(BorderFactory.createEmptyBorder());
			for (Component sub : ((JComponent) c).getComponents()) {
				sub.setBackground(back);
			}
		}
		return c;
	}
}
