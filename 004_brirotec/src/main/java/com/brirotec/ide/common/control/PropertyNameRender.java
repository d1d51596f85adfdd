/*
 * Renders property captions in bold for group header rows and plain for the rest.
 */
package com.brirotec.ide.common.control;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Property captions: group header rows (a Byte state in column 0) in bold. */
public class PropertyNameRender extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Converts the view row to the model row so that sorting cannot mix up which row is a
		// header; a Byte in model column 0 marks a header.
		boolean header = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0) instanceof Byte;
		// Plain is set explicitly because the same renderer component is reused for every cell.
		setFont(getFont().deriveFont(header ? Font.BOLD : Font.PLAIN));
		return this;
	}
}
