/*
 * Read-only list of a table's field names. setTable clears the grid and adds one row per field,
 * with column 0 set as the index column. A table whose field list is null shows an empty grid.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.util.List;

import javax.swing.JScrollPane;

/** The fields of a level table, shown read-only when the table is picked in the level-table tree. */
public class PanelAccessTimes extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private JTableEx table = new JTableEx("#," + GCGtm.TITLE_FIELD_NAME);

	public PanelAccessTimes() {
		table.setIndexCol(0);
		table.setColumnEditable(1, false);
		getViewport().add(table);
	}

	public void setTable(Table t) {
		table.removeAllRows();
		List<Field> fl = t.getFieldList();
		if (fl != null) {
			for (Field f : fl) {
				table.addRow(new Object[] { null, f.getName() });
			}
		}
	}
}
