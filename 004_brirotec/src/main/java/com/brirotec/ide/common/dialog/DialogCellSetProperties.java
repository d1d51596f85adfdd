package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JScrollPane;

/** Edits the custom name/value properties of a cell set (read only unless editable). */
public class DialogCellSetProperties extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTableEx table = new JTableEx(IdeCommonMessage.get().getMessage("dialogcellsetproperties.columns"));

	public DialogCellSetProperties(boolean editable) {
		super(null, "dialogcellsetproperties.title", 420, 320);
		table.setIndexCol(0);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		if (editable) {
			JButton add = new JButton("+"), del = new JButton("-");
			add.addActionListener(e -> table.addRow());
			del.addActionListener(e -> table.deleteSelectedRows());
			buttons.add(add, 0);
			buttons.add(del, 1);
		} else {
			table.setEnabled(false);
		}
	}

	public void setPropertyMap(Map map) {
		table.removeAllRows();
		if (map != null) for (Object k : map.keySet()) table.addRow(new Object[] { null, k, map.get(k) });
	}

	protected boolean ok() {
		return table.verifyColumnData(1, table.getColumnName(1));
	}

	/** The properties in table order. */
	public HashMap getPropertyMap() {
		HashMap map = new LinkedHashMap();
		for (int r = 0; r < table.getRowCount(); r++) map.put(table.data.getValueAt(r, 1), table.data.getValueAt(r, 2));
		return map;
	}
}
