/*
 * Cell editor for the expand-state column: it shows the same mark as JTableImageRenderer and
 * returns the value unchanged, so starting an edit by clicking never alters the stored state.
 */
package com.brirotec.ide.common.control;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/** Keeps the expand-state cell unchanged while it is clicked; the table toggles it. */
public class JTableImageEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;
	private JLabel label = new JLabel("", SwingConstants.CENTER);
	private Object value;

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Kept so that getCellEditorValue returns exactly what the table held.
		this.value = value;
		label.setText(JTableImageRenderer.mark(value));
		return label;
	}

	public Object getCellEditorValue() {
		return value;
	}
}
