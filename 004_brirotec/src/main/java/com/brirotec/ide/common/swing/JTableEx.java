/*
 * Holds a DefaultTableModel in data whose isCellEditable reads two pieces of table state:
 * indexCol, never editable, and the readOnly set of model column indexes. Row changes go through
 * insertRow, removeRow, moveRow and deleteSelectedRows, which first end any cell edit and then
 * renumber the index column. Hidden columns leave the column model but are kept by title, so
 * getColumn, matching model indexes, still finds them. Selection and mouse listeners call the
 * empty hooks that subclasses override.
 */
package com.brirotec.ide.common.swing;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * A table over the model data: an optional index column numbered 1..n, per-column editability,
 * hidden columns, check-box/drop-down/spinner columns, row moves. Subclasses hook
 * rowfocusChanged, doubleClicked and rightClicked.
 */
public class JTableEx extends JTable {
	private static final long serialVersionUID = 1L;
	/**
	 * Public so callers read cells by model index, as DialogInputArgument.getParamValue does.
	 */
	public DefaultTableModel data;
	/**
	 * indexCol -1 means no index column; oldRow is the last row reported to rowfocusChanged, so
	 * the hook fires only on a real change.
	 */
	private int indexCol = -1, oldRow = -1;
	private HashSet<Integer> readOnly = new HashSet<Integer>();
	/**
	 * Title to removed TableColumn; the column keeps its renderer, editor and width while out of
	 * view.
	 */
	private HashMap<String, TableColumn> hidden = new HashMap<String, TableColumn>();

	public JTableEx() {
		this(new String[0]);
	}

	/** Titles separated by commas. */
	public JTableEx(String titles) {
		// Plain comma split, so a title cannot contain a comma: "A,B" gives two columns.
		this(titles.split(","));
	}

	public JTableEx(String[] titles) {
		data = new DefaultTableModel(titles, 0) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int col) {
				// col is a model index here, so readOnly and indexCol stay in model terms even
				// while columns are hidden.
				return col != indexCol && !readOnly.contains(col);
			}
		};
		setModel(data);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With reordering off, the view keeps model order apart from hidden columns, which
		// setColumnVisible relies on when it puts a column back.
		getTableHeader().setReorderingAllowed(false);
		getSelectionModel().addListSelectionListener(e -> {
			// Intermediate events during a drag are skipped, so the hook fires once per settled
			// selection.
			if (e.getValueIsAdjusting()) {
				return;
			}
			int r = getSelectedRow();
			if (r != oldRow) {
				int o = oldRow;
				// oldRow is updated before the hook runs, so a hook that changes the selection
				// does not get this change reported again.
				oldRow = r;
				rowfocusChanged(o, r);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					// row and col come from rowAtPoint and columnAtPoint, so they are view indexes
					// and -1 outside the cells; a right double-click runs both hooks.
					rightClicked(e.getX(), e.getY(), rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()), e);
				}
				if (e.getClickCount() == 2) {
					doubleClicked(e.getX(), e.getY(), rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()), e);
				}
			}
		});
	}

	/** Called when the selected row changes; -1 means none. */
	public void rowfocusChanged(int oldRow, int newRow) {
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	public void rightClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	/** Ends a cell edit, keeping the edited value. */
	public void acceptText() {
		if (isEditing()) {
			// stopCellEditing may refuse a value the editor rejects, in which case the edit stays
			// open.
			getCellEditor().stopCellEditing();
		}
	}

	public void setIndexCol(int col) {
		indexCol = col;
		// Renumbering at once gives the rows already present their numbers.
		resetIndex();
	}

	public void resetIndex() {
		if (indexCol < 0) {
			return;
		}
		for (int i = 0; i < data.getRowCount(); i++) {
			// Rows count from 1: three rows get 1, 2 and 3 in the index column, overwriting
			// whatever was there.
			data.setValueAt(new Integer(i + 1), i, indexCol);
		}
	}

	/** Appends an empty row, selects it and returns its index. */
	public int addRow() {
		// -1 asks insertRow to append.
		int r = insertRow(-1, null, true);
		selectRow(r);
		return r;
	}

	public int addRow(Object[] rowData) {
		return insertRow(-1, rowData, true);
	}

	public int addRow(Object[] rowData, boolean resetIndex) {
		return insertRow(-1, rowData, resetIndex);
	}

	/** Inserts rowData before row (appends when row is negative); returns the new row. */
	public int insertRow(int row, Object[] rowData, boolean resetIndex) {
		// An open edit is committed first so its value lands in the row it was typed into before
		// rows shift.
		acceptText();
		if (rowData == null) {
			// A null rowData becomes an all-null row with one cell per model column.
			rowData = new Object[data.getColumnCount()];
		}
		// Any row outside 0 to rowCount becomes an append: row 10 on a four-row table inserts at
		// 4.
		if (row < 0 || row > data.getRowCount()) {
			row = data.getRowCount();
		}
		data.insertRow(row, rowData);
		// false skips renumbering, so a caller can add many rows and call resetIndex once.
		if (resetIndex) {
			resetIndex();
		}
		return row;
	}

	public void removeRow(int row) {
		acceptText();
		data.removeRow(row);
		resetIndex();
	}

	public void removeAllRows() {
		if (isEditing()) {
			// The edit is cancelled, not stopped, because its row is about to go and the typed
			// value would have nowhere to land.
			getCellEditor().cancelCellEditing();
		}
		data.setRowCount(0);
		// Setting oldRow to -1 makes the next selection report a change from no row.
		oldRow = -1;
	}

	/** Deletes the selected rows and selects the row now at the first one; false if none. */
	public boolean deleteSelectedRows() {
		acceptText();
		int[] rows = getSelectedRows();
		if (rows.length == 0) {
			return false;
		}
		for (int i = rows.length - 1; i >= 0; i--) {
			// Going from the last selected row back keeps the earlier indexes valid, and each view
			// index is converted to the model's.
			data.removeRow(convertRowIndexToModel(rows[i]));
		}
		resetIndex();
		// Five rows with 3 and 4 selected leave three rows, and min(3, 2) selects row 2, the new
		// last one; removing every row gives -1 and clears the selection.
		int r = Math.min(rows[0], data.getRowCount() - 1);
		if (r >= 0) {
			selectRow(r);
		} else {
			clearSelection();
		}
		return true;
	}

	public void selectRow(int row) {
		// Out-of-range rows, -1 included, are ignored, so callers can pass an unchecked index.
		if (row < 0 || row >= getRowCount()) {
			return;
		}
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	public int shiftUp() {
		return shiftRowUp(-1);
	}

	public int shiftDown() {
		return shiftRowDown(-1);
	}

	/** Moves row (the selected one when negative) up by one; the new row, or -1 if it cannot move. */
	public int shiftRowUp(int row) {
		// With row 0 selected, moving up gives a target of -1, and moveRow returns -1 without
		// changing anything.
		return moveRow(row < 0 ? getSelectedRow() : row, -1);
	}

	public int shiftRowDown(int row) {
		return moveRow(row < 0 ? getSelectedRow() : row, 1);
	}

	private int moveRow(int row, int d) {
		acceptText();
		int to = row + d;
		if (row < 0 || to < 0 || to >= data.getRowCount()) {
			return -1;
		}
		// moveRow with start equal to end moves one row, and the rows in between shift by one.
		data.moveRow(row, row, to);
		resetIndex();
		selectRow(to);
		return to;
	}

	/** View index of the column titled name, -1 if none or hidden. */
	public int getColumnIndex(String name) {
		return getColumnIndex(name, false);
	}

	/** The model index (inModel) or view index of the column titled name, -1 if none. */
	public int getColumnIndex(String name, boolean inModel) {
		int m = data.findColumn(name);
		// findColumn returns the first column with the title, so a duplicate title resolves to the
		// first; a hidden column has no view index and gives -1.
		return inModel || m < 0 ? m : convertColumnIndexToView(m);
	}

	/** Appends an empty column titled name. */
	public void addColumn(String name) {
		acceptText();
		data.addColumn(name);
	}

	/** Removes the column and its data from the model; the columns are then built anew. */
	public void deleteColumn(TableColumn tc) {
		acceptText();
		int m = tc.getModelIndex();
		// The titles other than column m, in order, become the new column identifiers.
		Vector ids = new Vector();
		for (int i = 0; i < data.getColumnCount(); i++) {
			if (i != m) {
				ids.add(data.getColumnName(i));
			}
		}
		for (Object row : data.getDataVector()) {
			((Vector) row).remove(m);
		}
		// hidden is emptied because its entries refer to the columns that the rebuild replaces.
		hidden.clear();
		data.setColumnIdentifiers(ids);
	}

	public void hideColumn(String name) {
		setColumnVisible(name, false);
	}

	/** Whether value differs from the one at row, column of the model. */
	public boolean isItemDataChanged(int row, int column, Object value) {
		Object old = data.getValueAt(row, convertColumnIndexToModel(column));
		// With an empty old cell, null and "" count as unchanged. Old 5 against value "5" counts
		// as changed, because an Integer never equals a String.
		return old == null ? value != null && !"".equals(value) : !old.equals(value);
	}

	/** The column with model index col, hidden or not. */
	public TableColumn getColumn(int col) {
		// Visible columns are searched first, then hidden ones, both by model index; an index that
		// neither has gives null.
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			TableColumn tc = getColumnModel().getColumn(i);
			if (tc.getModelIndex() == col) {
				return tc;
			}
		}
		for (TableColumn tc : hidden.values()) {
			if (tc.getModelIndex() == col) {
				return tc;
			}
		}
		return null;
	}

	public void setColumnEditable(int col, boolean editable) {
		if (editable) {
			// col is boxed to an Integer, so remove takes out that value, not a position.
			readOnly.remove(col);
		} else {
			readOnly.add(col);
		}
	}

	public void setColumnEnable(int col, boolean enable) {
		setColumnEditable(col, enable);
	}

	public void setColumnVisible(String name, boolean visible) {
		if (visible) {
			// Showing a column that was never hidden does nothing.
			TableColumn tc = hidden.remove(name);
			if (tc == null) {
				return;
			}
			// addColumn appends at the view's end; the loop finds the first visible column with a
			// larger model index and moveColumn places it there, so hidden model column 2 among
			// visible 0, 1, 3 returns between 1 and 3.
			addColumn(tc);
			int pos = 0;
			while (pos < getColumnCount() - 1 && getColumnModel().getColumn(pos).getModelIndex() < tc.getModelIndex()) {
				pos++;
			}
			moveColumn(getColumnCount() - 1, pos);
		} else if (!hidden.containsKey(name)) {
			TableColumn tc = getColumn(getColumnIndex(name, true));
			if (tc == null) {
				return;
			}
			hidden.put(name, tc);
			removeColumn(tc);
		}
	}

	public boolean isColumnVisible(String name) {
		return !hidden.containsKey(name);
	}

	public void setColumnWidth(int col, int width) {
		// col is a model index resolved through getColumn, so hidden columns can be sized too.
		getColumn(col).setPreferredWidth(width);
	}

	public void setColumnFixedWidth(int col, int width) {
		TableColumn tc = getColumn(col);
		// Equal minimum, maximum and preferred widths stop the user from resizing the column.
		tc.setMinWidth(width);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
	}

	public void setColumnCheckBox(int col) {
		setColumnCheckBox(col, true);
	}

	public void setColumnCheckBox(int col, boolean editable) {
		TableColumn tc = getColumn(col);
		// Renderer and editor live on the TableColumn, so they survive hiding and showing the
		// column.
		tc.setCellRenderer(new CheckBoxRenderer());
		JCheckBox cb = new JCheckBox();
		cb.setHorizontalAlignment(SwingConstants.CENTER);
		tc.setCellEditor(new DefaultCellEditor(cb));
		// A read-only check-box column still shows ticks but does not open its editor.
		setColumnEditable(col, editable);
	}

	/** The column holds codes and shows their display values from a drop-down. */
	public void setColumnDropDown(int col, Vector codes, Vector disps) {
		// One combo serves both editor and renderer, so shown text and stored codes come from the
		// same lists.
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(codes, disps);
		TableColumn tc = getColumn(col);
		tc.setCellEditor(new JComboBoxExEditor(combo));
		tc.setCellRenderer(new JComboBoxExRenderer(combo));
	}

	/** Integer spinner editor for the column titled name. */
	public void setColumnSpinner(String name) {
		getColumn(getColumnIndex(name, true)).setCellEditor(new SpinnerEditor());
	}

	/**
	 * Every cell of the column must be filled and, when checkRepeat, distinct; otherwise the row is
	 * selected, a message names the title, and false is returned.
	 */
	public boolean verifyColumnData(int col, String title, boolean checkRepeat) {
		acceptText();
		HashSet<String> seen = new HashSet<String>();
		for (int r = 0; r < data.getRowCount(); r++) {
			Object v = data.getValueAt(r, col);
			String key = null;
			// Text made only of spaces counts as empty; values of other types are empty only when
			// null.
			if (v == null || (v instanceof String && ((String) v).trim().length() == 0)) {
				key = "jtableex.null";
			} else if (checkRepeat && !seen.add(v.toString())) {
				key = "jtableex.repeat";
			}
			if (key != null) {
				// The offending row is selected so the user can see which cell the message refers
				// to.
				selectRow(r);
				// The empty-cell message takes the row number and title as arguments, so row index
				// 2 shows as 3; the repeat message has the title and value appended after a
				// full-width colon.
				String msg = key.equals("jtableex.null") ? IdeCommonMessage.get().getMessage(key, String.valueOf(r + 1), title)
						: IdeCommonMessage.get().getMessage(key) + title + "：" + v;
				JOptionPane.showMessageDialog(getParent(), msg);
				return false;
			}
		}
		return true;
	}

	public boolean verifyColumnData(int col, String title) {
		// Both two-argument forms check for repeats.
		return verifyColumnData(col, title, true);
	}

	public boolean checkColumnData(int col, String title) {
		return verifyColumnData(col, title, true);
	}

	static class SpinnerEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;
		/**
		 * One spinner is reused for every edit in the column.
		 */
		JSpinner spinner = new JSpinner();

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			try {
				// Other values are parsed from their text: "7" gives 7, while null or "abc" fails
				// and the spinner starts at 0.
				spinner.setValue(value instanceof Number ? value : Integer.valueOf(String.valueOf(value)));
			} catch (Exception e) {
				spinner.setValue(0);
			}
			return spinner;
		}

		public Object getCellEditorValue() {
			// The spinner's current value is what the table writes back into the cell.
			return spinner.getValue();
		}
	}
}
