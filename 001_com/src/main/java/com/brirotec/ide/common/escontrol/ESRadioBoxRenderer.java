/*
 * Renders a cell value as one reused JRadioButton labelled with the value's text and set whenever
 * there is a value, coloured by CellAppr for the selection state.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.dm.RadioBox;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Renders the chosen value as a set radio button labelled with it. */
public class ESRadioBoxRenderer implements TableCellRenderer, ICellComponent {
	private JRadioButton radio = new JRadioButton();

	public ESRadioBoxRenderer(RadioBox style, boolean double_) {
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return CellAppr.getCellAppr(table, isSelected).apply(getCellComponent(value));
	}

	public Component getCellComponent(Object value) {
		radio.setText(value == null ? "" : value.toString());
		// Null shows an unset button with an empty label; any non-null value, even empty text,
		// sets it.
		radio.setSelected(value != null);
		return radio;
	}

	public void setCellEditable(boolean editable) {
	}

	public String getStringValue() {
		return "";
	}
}
