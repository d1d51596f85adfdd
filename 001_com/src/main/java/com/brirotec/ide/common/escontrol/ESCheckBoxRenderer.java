/*
 * Shows a cell value as one reused, centred JCheckBox ticked according to the value's text.
 * CellAppr then gives it the table's colours for the selection state.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.dm.CheckBox;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Renders true, "true" or 1 as a ticked box. */
public class ESCheckBoxRenderer implements TableCellRenderer, ICellComponent {
	private JCheckBox box = new JCheckBox();

	public ESCheckBoxRenderer(CheckBox style, boolean double_) {
		box.setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return CellAppr.getCellAppr(table, isSelected).apply(getCellComponent(value));
	}

	public Component getCellComponent(Object value) {
		// Text is trimmed and compared: "TRUE", " true " and "1" tick the box, while null, "0" and
		// any other text leave it clear.
		String s = value == null ? "" : value.toString().trim();
		box.setSelected(s.equalsIgnoreCase("true") || s.equals("1"));
		return box;
	}

	public void setCellEditable(boolean editable) {
	}

	public String getStringValue() {
		return "";
	}
}
