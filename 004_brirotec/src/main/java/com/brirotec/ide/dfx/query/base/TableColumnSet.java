/*
 * Shows column names in an editable table with three columns: a row index, a name and a key check
 * box. setNames fills the rows. getFields turns every row, in row order, into a Field of lmd whose
 * name and source are both the row's name. getPKs returns the names of the checked rows, also in
 * row order. Each reader calls acceptText before reading the cells.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollPane;

/** The columns of an imported file: each becomes a field (named and sourced by the column); checked ones form the primary key. */
public class TableColumnSet extends JScrollPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Model column indexes; column 0 is the index column set by setIndexCol in the constructor.
	 */
	protected static final byte COL_NAME = 1, COL_PK = 2;
	protected LogicMetaData lmd;
	protected JTableEx table = new JTableEx(IdeGtmMessage.get().getMessage("tablecolumnset.titles"));

	public TableColumnSet(LogicMetaData lmd) {
		this.lmd = lmd;
		table.setIndexCol(0);
		table.setColumnCheckBox(COL_PK);
		GMGtm.initTable(table);
		getViewport().add(table);
	}

	/** One row per name; null clears the list. */
	public void setNames(Vector names) {
		table.acceptText();
		// Old rows always go, so a null vector leaves the table empty.
		table.removeAllRows();
		if (names != null) {
			for (Object n : names) {
				// The index cell is null, and every new row starts out unchecked as a key.
				table.addRow(new Object[] { null, n, Boolean.FALSE });
			}
		}
	}

	public List<Field> getFields() {
		table.acceptText();
		List<Field> l = new ArrayList<Field>();
		for (int r = 0; r < table.getRowCount(); r++) {
			Field f = new Field(lmd);
			f.setName(String.valueOf(table.data.getValueAt(r, COL_NAME)));
			// The source is taken from the possibly edited name, so renaming a row renames the
			// field's source too.
			f.setSource(f.getName());
			l.add(f);
		}
		return l;
	}

	public List<String> getPKs() {
		table.acceptText();
		List<String> l = new ArrayList<String>();
		// Only a cell holding Boolean.TRUE counts; a null cell is not a key.
		for (int r = 0; r < table.getRowCount(); r++)
			if (Boolean.TRUE.equals(table.data.getValueAt(r, COL_PK))) {
				l.add(String.valueOf(table.data.getValueAt(r, COL_NAME)));
			}
		return l;
	}
}
