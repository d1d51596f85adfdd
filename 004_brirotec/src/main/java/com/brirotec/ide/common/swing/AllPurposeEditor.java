/*
 * Text-field cell editor that remembers the value a cell held when editing began and converts the
 * typed text back to that value's type. When the old value was not an Integer, Long, Double or
 * Boolean, or parsing fails, the text comes back as a String.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/** Edits a cell of any type as text, giving back a value of the type the cell had. */
public class AllPurposeEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	JTable table;
	private Object old;

	public AllPurposeEditor(JTextField field, JTable table) {
		super(field);
		this.table = table;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// old is kept for getCellEditorValue, which runs later for the same edit and needs the
		// type to parse into.
		old = value;
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public Object getCellEditorValue() {
		String s = (String) super.getCellEditorValue();
		try {
			if (old instanceof Integer) {
				return Integer.valueOf(s.trim());
			}
			if (old instanceof Long) {
				return Long.valueOf(s.trim());
			}
			if (old instanceof Double) {
				return Double.valueOf(s.trim());
			}
			if (old instanceof Boolean) {
				// Boolean.valueOf never fails: "TRUE" gives true and any other text, such as
				// "yes", gives false.
				return Boolean.valueOf(s.trim());
			}
		} catch (Exception e) {
		}
		// A failed parse, such as "12a" in an Integer cell, falls through to here and the cell
		// gets the String "12a".
		return s;
	}
}
