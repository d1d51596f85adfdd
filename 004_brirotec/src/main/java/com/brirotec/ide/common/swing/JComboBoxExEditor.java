/*
 * A cell editor that opens on one click, loads the cell's code into a JComboBoxEx and returns the
 * code of the chosen item, so the table model stores codes while the combo shows display values.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

/** Table cell editor picking a code through a JComboBoxEx. */
public class JComboBoxExEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	JComboBoxEx combo;

	public JComboBoxExEditor(JComboBoxEx combo) {
		super(combo);
		this.combo = combo;
		setClickCountToStart(1);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The code is matched through codeIndex instead of DefaultCellEditor's own handling, so
		// the cell's code picks the item.
		combo.x_setSelectedCodeItem(value);
		return combo;
	}

	public Object getCellEditorValue() {
		return combo.x_getSelectedItem();
	}
}
