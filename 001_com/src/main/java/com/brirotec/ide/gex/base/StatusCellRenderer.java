/*
 * Renders table cells with a look chosen per row from a status byte kept in the model. Status -1
 * draws the cell dark blue on light grey, and any other status uses a plain
 * DefaultTableCellRenderer.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.ide.common.GM;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class StatusCellRenderer implements TableCellRenderer {
	private DefaultTableCellRenderer defaultRenderer;
	/**
	 * These colours apply only to unselected cells; when a cell is selected,
	 * DefaultTableCellRenderer uses the table's selection colours instead.
	 */
	private DefaultTableCellRenderer highlightRenderer;
	private TableCellRenderer activeRenderer;

	public StatusCellRenderer() {
		defaultRenderer = new DefaultTableCellRenderer();

		highlightRenderer = new DefaultTableCellRenderer();
		highlightRenderer.setForeground(Color.blue.darker().darker());
		highlightRenderer.setBackground(new Color(240, 240, 240));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		byte status = 0;
		try {
			// The row's status byte is kept in model column 4
			Object obj = table.getModel().getValueAt(row, 4);
			if (obj instanceof Byte)
				status = ((Byte) obj).byteValue();
			else
				return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			// If the model index is out of range, the error is shown and status stays 0, so the
			// cell falls back to the default renderer.
			GM.showException(e);
		}

		activeRenderer = null;
		switch (status) {
		case -1:
			activeRenderer = highlightRenderer;
			break;

		default:
			activeRenderer = defaultRenderer;
			break;
		}
		return activeRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
				column);
	}
}
