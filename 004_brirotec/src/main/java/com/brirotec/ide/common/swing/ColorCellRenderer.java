/*
 * Renders a cell with no text, coloured by its value: either an int ARGB number or a Color.
 */
package com.brirotec.ide.common.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Paints a cell holding an int colour (or a Color) in that colour. */
public class ColorCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Passing "" blanks the text, and the super call sets the colours for the selection state
		// before the background is replaced below.
		super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		if (value instanceof Number) {
			// The true flag keeps the alpha byte, so 0x00FFFFFF counts as fully transparent rather
			// than white; values of other types keep the background set by super.
			setBackground(new Color(((Number) value).intValue(), true));
		} else if (value instanceof Color) {
			setBackground((Color) value);
		}
		return this;
	}
}
