/*
 * Edits the fields of one Table. setTable lists the table's field names and ticks those found in
 * its key. getTable writes the edited names back onto the same Field objects by position, replaces
 * the key with the ticked names, and returns the very table it was given.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.Table;

import java.util.List;
import java.util.Vector;

/** The fields of a table read from a ctx file, with its primary key; the names can be edited. */
public class TableCtxField extends TableColumnSet {
	private static final long serialVersionUID = 1L;
	private Table t;

	public TableCtxField() {
		super(null);
	}

	public void setTable(Table t) {
		this.t = t;
		Vector names = new Vector();
		// A null table or a null field list shows an empty list but is still kept in t.
		if (t != null && t.getFieldList() != null) {
			for (Field f : t.getFieldList()) {
				names.add(f.getName());
			}
		}
		setNames(names);
		if (t != null && t.getPK() != null)
			for (int r = 0; r < table.getRowCount(); r++) {
				// Key membership is tested with the cell's name, so a key entry that names no
				// field ticks nothing.
				table.data.setValueAt(Boolean.valueOf(t.getPK().contains(table.data.getValueAt(r, COL_NAME))), r, COL_PK);
			}
	}

	/** The table with the edited field names (sources kept) and key; null when none is shown. */
	public Table getTable() {
		if (t == null) {
			return null;
		}
		table.acceptText();
		List<Field> fl = t.getFieldList();
		// Row r updates field r, and the loop stops at the shorter of the field list and the rows.
		for (int r = 0; fl != null && r < fl.size() && r < table.getRowCount(); r++) {
			fl.get(r).setName(String.valueOf(table.data.getValueAt(r, COL_NAME)));
		}
		// The key is replaced after the renames, so it holds the new names.
		t.setPK(getPKs());
		return t;
	}
}
