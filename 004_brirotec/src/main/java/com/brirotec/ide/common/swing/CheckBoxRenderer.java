/*
 * One JCheckBox is reused for every cell: each call sets its tick, background and enabled state
 * from the cell and table, then returns itself.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Shows a Boolean (or "true") cell as a centred check box. */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public CheckBoxRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Going through toString means a String "true" in any case also ticks; null and any other
		// text leave the box unticked.
		setSelected(value != null && Boolean.valueOf(value.toString()));
		// The background is set on every call because the same component paints every row.
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setEnabled(table.isEnabled());
		return this;
	}
}
