/*
 * A scrollable three-column table (index, name, check box) for picking names from a list. setNames
 * fills the rows, skipping names that fail the filter pattern, and takes each row's check either
 * from the existing names or from nameSelected, which remembers checks by name across refills.
 * User edits to the check column go through the overridden setValueAt, which updates that map and
 * calls the empty hooks that subclasses override; preventChange silences those hooks while
 * setNames rebuilds the rows. Clicking the check column's header inverts selectAll and applies it
 * to every row.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A list of names with a check box each (FileSelect is its file variant). Clicking the header of
 * the check column checks or clears all rows; names already in use are shown blue.
 */
public class TableSelectName extends JScrollPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Model column indexes; column 0 is the row number column set by setIndexCol.
	 */
	private static final byte COL_NAME = 1, COL_SELECT = 2;
	private MessageManager mm = IdeGtmMessage.get();
	/**
	 * Names drawn in blue, and checked by setNames when selectExist is true; null means there are
	 * none.
	 */
	private Vector existNames;
	/**
	 * selectAll holds the state that the next header click inverts; preventChange is true only
	 * while setNames is running.
	 */
	private boolean existColor = true, selectAll = false, preventChange = false;
	private String filter;
	/** Check state by name, kept when the list is filtered again. */
	private Map<Object, Boolean> nameSelected = new HashMap<Object, Boolean>();
	private JTableEx tableNames;

	public TableSelectName() {
		this(null);
	}

	/** dispName titles the name column (default "Name"). */
	public TableSelectName(String dispName) {
		tableNames = new JTableEx(mm.getMessage("tableselectname.index") + "," +
				(StringUtils.isValidString(dispName) ? dispName : mm.getMessage("tableselectname.name")) + ","
				+ mm.getMessage("tableselectname.select")) {
			private static final long serialVersionUID = 1L;

			public void setValueAt(Object v, int row, int col) {
				// Returns without storing or notifying when isItemDataChanged reports no change.
				if (!isItemDataChanged(row, col, v)) {
					return;
				}
				super.setValueAt(v, row, col);
				// While setNames refills the table, the value is stored but neither the hooks nor
				// nameSelected are touched.
				if (preventChange) {
					return;
				}
				setDataChanged();
				if (col == COL_SELECT) {
					boolean sel = Boolean.TRUE.equals(v);
					rowSelectedChanged(row, sel);
					// Keyed by the name rather than the row, so the check survives a refill in
					// which the name lands on another row.
					nameSelected.put(data.getValueAt(row, COL_NAME), sel);
				}
			}

			public void rowfocusChanged(int oldRow, int newRow) {
				rowChanged(oldRow, newRow);
			}
		};
		getViewport().add(tableNames);
		GMGtm.initTable(tableNames);
		tableNames.setIndexCol(0);
		tableNames.setColumnEditable(COL_NAME, false);
		tableNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableNames.setColumnCheckBox(COL_SELECT);
		tableNames.setColumnFixedWidth(COL_SELECT, 75);
		tableNames.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (tableNames.columnAtPoint(e.getPoint()) == COL_SELECT) {
					// selectAll writes to the data model directly, which skips the overridden
					// setValueAt; this is why setDataChanged is called here, and why
					// allRowsSelected fires instead of a per-row rowSelectedChanged.
					selectAll(!selectAll);
					setDataChanged();
				}
			}
		});
		tableNames.getColumn(COL_NAME).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Blue only when existColor is on and the cell's name is in existNames; otherwise
				// black.
				c.setForeground(existColor && existNames != null && existNames.contains(value) ? Color.BLUE : Color.BLACK);
				return c;
			}
		});
	}

	/** The selected row moved. */
	public void rowChanged(int oldRow, int newRow) {
	}

	public void rowSelectedChanged(int row, boolean selected) {
	}

	public void allRowsSelected(boolean allSelected) {
	}

	/** A check changed. */
	protected void setDataChanged() {
	}

	public void setExistNames(Vector existNames) {
		this.existNames = existNames;
	}

	public void setExistColor(boolean existColor) {
		this.existColor = existColor;
	}

	/** Names not matching the regular expression are left out by setNames(names, true). */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setNames(Vector names) {
		setNames(names, false, false);
	}

	public void setNames(Vector names, boolean useFilter) {
		setNames(names, useFilter, false);
	}

	/** Fills the list; selectExist checks the names already in use, otherwise the remembered checks stay. */
	public void setNames(Vector names, boolean useFilter, boolean selectExist) {
		// Reset in finally, so it is cleared even when the filter fails to compile or names is
		// null.
		preventChange = true;
		try {
			// Compiled first: a filter that is no regular expression, as "[", throws with the list left as it was.
			Pattern p = useFilter && StringUtils.isValidString(filter) ? Pattern.compile(filter, Pattern.CASE_INSENSITIVE) : null;
			tableNames.acceptText();
			tableNames.removeAllRows();
			if (names == null) {
				return;
			}
			for (Object n : names) {
				// find() matches anywhere in the name and ignores case, so the filter "id" keeps
				// "OrderID".
				if (p != null && !p.matcher(String.valueOf(n)).find()) {
					continue;
				}
				// Example: with selectExist and existNames [a], the names [a, b] give a checked
				// and b unchecked, and both overwrite their entries in nameSelected; without
				// selectExist, a name never seen before gets null from the map and becomes FALSE.
				Boolean sel = selectExist ? Boolean.valueOf(existNames != null && existNames.contains(n)) : nameSelected.get(n);
				if (selectExist) {
					nameSelected.put(n, sel);
				}
				// The first cell is left null for the index column to fill.
				tableNames.addRow(new Object[] { null, n, sel == null ? Boolean.FALSE : sel });
			}
		} finally {
			preventChange = false;
		}
	}

	public int getRowCount() {
		return tableNames.getRowCount();
	}

	public int getSelectedRow() {
		return tableNames.getSelectedRow();
	}

	public Object getValueAt(int row, int col) {
		return tableNames.data.getValueAt(row, col);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		tableNames.setEnabled(enabled);
	}

	/** The checked names, prefixed "tableName." when tableName is given. */
	public String[] getSelectedNames(String tableName) {
		tableNames.acceptText();
		Section sec = new Section();
		for (int i = 0; i < tableNames.getRowCount(); i++)
			if (isRowSelected(i)) {
				// The cast requires the names shown here to be Strings.
				String name = (String) tableNames.data.getValueAt(i, COL_NAME);
				// Example: with tableName "T", the rows "a" and "T.b" give "T.a" and "T.b"; a name
				// that already carries the prefix is not prefixed twice.
				sec.addSection(StringUtils.isValidString(tableName) && !name.startsWith(tableName + ".") ? tableName +
						"." + name : name);
			}
		return sec.toStringArray();
	}

	/** Indexes of the checked rows, ascending; null when none. */
	public int[] getSelectedIndexes() {
		tableNames.acceptText();
		IntArrayList list = new IntArrayList();
		for (int i = 0; i < tableNames.getRowCount(); i++) {
			if (isRowSelected(i)) {
				list.addInt(i);
			}
		}
		// Returns null rather than an empty array when no row is checked.
		return list.isEmpty() ? null : list.toIntArray();
	}

	public boolean isRowSelected(int row) {
		return Boolean.TRUE.equals(tableNames.data.getValueAt(row, COL_SELECT));
	}

	public void setRowSelected(int row, boolean selected) {
		// Writes to the model directly, so no hooks run and nameSelected is not updated.
		tableNames.data.setValueAt(Boolean.valueOf(selected), row, COL_SELECT);
		tableNames.acceptText();
	}

	public void selectAll(boolean selected) {
		selectAll = selected;
		for (int r = 0; r < tableNames.getRowCount(); r++) {
			tableNames.data.setValueAt(Boolean.valueOf(selected), r, COL_SELECT);
			// Every row's name is recorded, so the new state also holds after a later refill.
			nameSelected.put(tableNames.data.getValueAt(r, COL_NAME), selected);
		}
		tableNames.getTableHeader().repaint();
		allRowsSelected(selected);
	}
}
