/*
 * Lists tables read-only, one row each with index, name, file name and source. It keeps the list
 * it was given, so a double-clicked row can be handed to the subclass's select as the Table at
 * that position. Several rows can be selected at once; the selection getters return table row
 * indexes.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** The list of a metadata's tables: name, source file and annex table; a double click selects one. */
public abstract class TableListView extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private List<Table> tableList;
	private JTableEx table = new JTableEx("#," + GCGtm.TITLE_TABLE_NAME + ",File,Source") {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(int x, int y, int row, int col, MouseEvent e) {
			// The row is used directly as an index into tableList, which matches because
			// setTableList adds rows in list order. A click below the last row gives -1 and is
			// ignored.
			if (row >= 0 && tableList != null) {
				select(tableList.get(row));
			}
		}
	};

	public TableListView() {
		table.setIndexCol(0);
		// All four columns are read-only, the index column included.
		for (int c = 0; c < 4; c++) {
			table.setColumnEditable(c, false);
		}
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getViewport().add(table);
	}

	public abstract void select(Table t);

	public void setTableList(List<Table> tl) {
		// The list is kept even when null, and a double click then does nothing.
		tableList = tl;
		table.removeAllRows();
		if (tl != null) {
			for (Table t : tl) {
				table.addRow(new Object[] { null, t.getName(), t.getFileName(), t.getSource() });
			}
		}
	}

	public int getSelectedIndex() {
		return table.getSelectedRow();
	}

	public int[] getSelectedIndexes() {
		return table.getSelectedRows();
	}
}
