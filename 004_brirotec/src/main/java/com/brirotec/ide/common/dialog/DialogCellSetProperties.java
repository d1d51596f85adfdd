/*
 * Edits a ByteMap as table rows of index, key text and value. setPropertyMap loads the rows, ok
 * checks column 1 and that every key parses as a byte, and getPropertyMap builds a new map from
 * the rows. When not editable, the table is disabled and no add or delete buttons appear.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.common.ByteMap;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JScrollPane;

/** Edits the custom properties (byte key, value text) of a cell set; read only unless editable. */
public class DialogCellSetProperties extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTableEx table = new JTableEx(DialogBase.titles("public.index", "public.key", "public.value"));

	public DialogCellSetProperties(boolean editable) {
		super(null, "dialogcellsetproperties.title", 420, 320);
		table.setIndexCol(0);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		if (editable) {
			JButton add = new JButton("+"), del = new JButton("-");
			add.addActionListener(e -> table.addRow());
			del.addActionListener(e -> table.deleteSelectedRows());
			// Placed before OK and Cancel in the button row.
			buttons.add(add, 0);
			buttons.add(del, 1);
		} else {
			table.setEnabled(false);
		}
	}

	public void setPropertyMap(ByteMap map) {
		table.removeAllRows();
		for (int i = 0; map != null && i < map.size(); i++) {
			// The index cell is left null for the table's index column; keys become text so that
			// they can be edited.
			table.addRow(new Object[] { null, String.valueOf(map.getKey(i)), map.getValue(i) });
		}
	}

	protected boolean ok() {
		// Column 1 is checked through JTableEx.verifyColumnData; a failure keeps the dialog open.
		if (!table.verifyColumnData(1, table.getColumnName(1))) {
			return false;
		}
		try {
			// A trial build: a key such as "200" or "x" throws NumberFormatException, which is
			// shown, and the dialog stays open.
			getPropertyMap();
			return true;
		} catch (NumberFormatException e) {
			com.brirotec.ide.common.GM.showException(e);
			return false;
		}
	}

	/** The properties in table order; keys are numbers from -128 to 127. */
	public ByteMap getPropertyMap() {
		ByteMap map = new ByteMap();
		for (int r = 0; r < table.getRowCount(); r++) {
			// Keys are trimmed before parsing; values are taken as stored in the table.
			map.put(Byte.parseByte(table.data.getValueAt(r, 1).toString().trim()), table.data.getValueAt(r, 2));
		}
		return map;
	}
}
