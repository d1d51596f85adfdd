/*
 * Chooses per cell between a CheckBoxRenderer for Boolean values and a DefaultTableCellRenderer
 * for everything else, so a single renderer can serve a column of mixed types.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** Renders Booleans as check boxes and everything else as text. */
public class AllPurposeRenderer implements TableCellRenderer {
	private DefaultTableCellRenderer text = new DefaultTableCellRenderer();
	private CheckBoxRenderer check = new CheckBoxRenderer();

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// null is not a Boolean, so an empty cell is drawn as text.
		return (value instanceof Boolean ? check : text).getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
	}
}
