/*
 * Draws each cell as text with DefaultTableCellRenderer, using the display value x_getDispItem
 * finds for the cell's code, or the code itself when it is unknown.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows a code cell by the display value the combo gives it. */
public class JComboBoxExRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	JComboBoxEx combo;

	public JComboBoxExRenderer(JComboBoxEx combo) {
		this.combo = combo;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return super.getTableCellRendererComponent(table, combo.x_getDispItem(value), isSelected, hasFocus, row, column);
	}
}
