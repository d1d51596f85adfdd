/*
 * An abstract Swing panel shows the dimension tables of a LogicMetaData in a grid and lets
 * subclasses edit the level functions and reverse function of each dimension's primary-key field.
 * setDimList fills the grid and shows the levels of the first row. Leaving a row stores that row's
 * levels through saveLevelList, and snaps back to the row if the subclass reports them invalid.
 * save writes edited names and dimension types back to the Table objects, and getLogicMetaData
 * calls it before returning the metadata.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONException;

public abstract class PanelDim extends JPanel implements IPanelLogic {
	private static final long serialVersionUID = 1L;
	/**
	 * While true, cell writes skip dataChanged and dimNameChanged, and row-focus changes neither
	 * save nor show levels; the panel sets it around its own cell writes and row reselection.
	 */
	private boolean preventChange = false;
	/**
	 * Column 0 is the index column; the order of these indexes must match the order of titles
	 * passed to tableDim.
	 */
	private final byte COL_NAME = 1;
	private final byte COL_SRC_FIELD = 2;
	private final byte COL_DIM_TYPE = 3;
	private final byte COL_PATTERN = 4;
	/**
	 * The old-name column holds the table name as loaded or last saved, and is the key used to
	 * find the Table in dl, because the visible name column may hold an unsaved edit.
	 */
	private final byte COL_OLD_NAME = 5;
	private MessageManager mm = IdeGtmMessage.get();
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_NAME = mm.getMessage("paneldim.dimname");
	private final String TITLE_SRC_FIELD = mm.getMessage("paneldim.srcfield");
	private final String TITLE_DIM_TYPE = mm.getMessage("paneldim.dimtype");
	private final String TITLE_PATTERN = mm.getMessage("paneldim.pattern"); //$NON-NLS-1$
	/**
	 * Not localized because init hides this column.
	 */
	private final String TITLE_OLD_NAME = "TITLE_OLD_NAME";
	JTableEx tableDim = new JTableEx(TITLE_INDEX + "," + TITLE_NAME + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ TITLE_SRC_FIELD + "," + TITLE_DIM_TYPE + "," + TITLE_PATTERN + "," + TITLE_OLD_NAME //$NON-NLS-1$
	) {
		private static final long serialVersionUID = 1L;

		// Values equal to the current cell are dropped before anything is stored, so no change is
		// reported for them.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (preventChange) {
				return;
			}
			dataChanged();
			if (column == COL_NAME) {
				dimNameChanged((String) aValue);
			}
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case COL_NAME:
			case COL_PATTERN:
				GM.dialogEditTableText(tableDim, row, col);
				break;
			}
		}

		// If the row being left fails level validation, the selection is moved back with
		// preventChange set, so this handler is not re-entered and the new row's levels are never
		// shown.
		public void rowfocusChanged(int oldRow, int newRow) {
			if (preventChange) {
				return;
			}
			if (!saveLevelList(oldRow)) {
				tableDim.acceptText();
				preventChange = true;
				tableDim.setRowSelectionInterval(oldRow, oldRow);
				tableDim.setEditingRow(oldRow);
				GMGtm.scrollTableRowToVisible(tableDim, oldRow);

				preventChange = false;
				return;
			}
			showLevelList(newRow);
		}
	};
	private LogicMetaData lmd;
	/**
	 * Dimension tables from the metadata; grid rows find their Table here by old name.
	 */
	private List<Table> dl;

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public PanelDim() {
		init();
	}

	public abstract void selectActiveTab();

	public abstract void dataChanged();

	public abstract boolean isValidLevelList();

	public abstract List<LevelFunction> getLevelList();

	public abstract void setLevelList(List<LevelFunction> levelList);

	public abstract RvsFunction getRvsFunction();

	public abstract void setDim(Field dim);

	public abstract void dimNameChanged(String dimName);

	public abstract boolean isValidRvsFunction();

	public void setDimList(LogicMetaData lmd) {
		try {
			this.lmd = lmd;
			preventChange = true;
			tableDim.acceptText();
			tableDim.removeAllRows();
			dl = lmd.getDimList();
			if (dl != null && dl.size() > 0) {
				Vector<String> codeData = new Vector<String>();
				Vector<String> dispData = new Vector<String>();
				for (Table tab : dl) {
					codeData.add(tab.getName());
					dispData.add(tab.getName());
				}
				int count = dl.size();
				for (int i = 0; i < count; i++) {
					Table d = dl.get(i);
					if (d.getPK() != null && d.getPK().size() == 1) {
						tableDim.addRow();
						int r = tableDim.getRowCount() - 1;
						String dimName = d.getName();
						// Cells are written to the newly added row, and only tables with exactly one
						// primary-key field get a row.
						tableDim.data.setValueAt(dimName, r, COL_NAME);
						tableDim.data.setValueAt(dimName, r, COL_OLD_NAME);
						Field pk = d.getPKFieldList().get(0);
						String srcField = dimName + "." + pk.getName();
						tableDim.data.setValueAt(srcField, r, COL_SRC_FIELD);
						tableDim.data.setValueAt(d.getDimType(), r, COL_DIM_TYPE);
					}
				}
			}
			// With no rows, getSelectedRow gives -1, so showLevelList clears the subclass editors.
			if (tableDim.getRowCount() > 0) {
				tableDim.setRowSelectionInterval(0, 0);
			}
			showLevelList(tableDim.getSelectedRow());
		} finally {
			preventChange = false;
		}
	}

	/**
	 * A blank name falls back to the source field, e.g. table "emp" with key "id" yields "emp.id";
	 * an empty Vector is returned before any metadata is set.
	 */
	public Vector getDimFieldNames() {
		Vector dimNames = new Vector();
		if (lmd == null) {
			return dimNames;
		}
		int count = tableDim.getRowCount();
		for (int i = 0; i < count; i++) {
			Object tmp = tableDim.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(tmp)) {
				dimNames.add(GMGtm.trimName(tmp));
			} else {
				dimNames.add(tableDim.data.getValueAt(i, COL_SRC_FIELD));
			}
		}
		return dimNames;
	}

	/**
	 * Matches the stored name exactly, without trimming, and leaves the selection unchanged when
	 * no row matches.
	 */
	public void selectDim(String dimName) {
		if (dimName == null) {
			return;
		}
		int size = tableDim.getRowCount();
		for (int i = 0; i < size; i++) {
			Object tmp = tableDim.data.getValueAt(i, COL_NAME);
			if (dimName.equals(tmp)) {
				tableDim.selectRow(i);
				return;
			}
		}
	}

	public void save() {
		if (lmd == null || dl == null || dl.size() <= 0) {
			return;
		}
		tableDim.acceptText();
		int selectedRow = tableDim.getSelectedRow();
		// Levels of the selected row are stored first; if they are invalid the row stays selected
		// and no names or types are applied.
		if (!saveLevelList(selectedRow)) {
			preventChange = true;
			tableDim.setRowSelectionInterval(selectedRow, selectedRow);
			tableDim.setEditingRow(selectedRow);
			GMGtm.scrollTableRowToVisible(tableDim, selectedRow);
			preventChange = false;
			return;
		}
		int count = tableDim.getRowCount();
		// All tables are found by their old names before any is renamed, so swapped names still
		// find the right tables.
		Table[] dims = new Table[count];
		for (int i = 0; i < count; i++) {
			dims[i] = (Table) ListUtils.getListItemByName(dl, (String) tableDim.data.getValueAt(i, COL_OLD_NAME));
		}
		for (int i = 0; i < count; i++) {
			Table dim = dims[i];
			Object tmp = tableDim.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(tmp)) {
				dim.setName((String) tmp);
			} else {
				// A blank name cell clears the table name rather than keeping the old one.
				dim.setName(null);
			}
			// Later lookups by old name must use the name just applied.
			tableDim.data.setValueAt(dim.getName(), i, COL_OLD_NAME);
			// An empty dimension-type cell is saved as type 0.
			if (tableDim.data.getValueAt(i, COL_DIM_TYPE) == null) {
				dim.setDimType(0);
			} else {
				int dimType = (int) tableDim.data.getValueAt(i, COL_DIM_TYPE);
				dim.setDimType(dimType);
			}

		}
	}

	/**
	 * The grid's rows are fixed by the metadata, so add, remove and move are refused by returning
	 * false.
	 */
	public boolean addRow() {
		return false;
	}

	public boolean removeRow() {
		return false;
	}

	public boolean rowUp() {
		return false;
	}

	public boolean rowDown() {
		return false;
	}

	/**
	 * Blank names are skipped; a duplicate is detected by exact string comparison with names of
	 * earlier rows.
	 */
	public boolean isValidData() {
		tableDim.acceptText();
		int rowCount = tableDim.getRowCount();
		HashSet dimNames = new HashSet();
		for (int i = 0; i < rowCount; i++) {
			Object tmp = tableDim.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(tmp)) {
				String dimName = (String) tmp;
				if (dimNames.contains(dimName)) {
					selectActiveTab();
					JOptionPane.showMessageDialog(GV.appFrame, IdeCommonMessage.get().getMessage("jtableex.repeat")
							+ TITLE_NAME.toLowerCase() + "：" + dimName);
					return false;
				}
				dimNames.add(dimName);

				// 维名字不能含"."
				if (dimName.indexOf(".") > -1) {
					// A quoted name needs more than 3 characters, e.g. "a.b" with its double
					// quotes is 5 long and passes, while unquoted a.b is rejected.
					if (dimName.length() > 3) {
						char firstChar = dimName.charAt(0);
						char lastChar = dimName.charAt(dimName.length() - 1);
						// 用引号括起来的维名允许含点
						if ((firstChar == '"' && lastChar == '"') || (firstChar == '\'' && lastChar == '\'')) {
							continue;
						}
					}
					JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("paneldim.invaliddimname"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true with nothing stored when no row is given or the row's table is not found, and
	 * false only when the subclass rejects the level list.
	 */
	private boolean saveLevelList(int row) {
		if (row < 0) {
			return true;
		}
		if (!isValidLevelList()) {
			return false;
		}
		List<LevelFunction> levelList = getLevelList();
		String tn = (String) tableDim.data.getValueAt(row, COL_OLD_NAME);
		Table dim = (Table) ListUtils.getListItemByName(dl, tn);
		if (dim == null) {
			return true;
		}
		List<String> pks = dim.getPK();
		List<Field> fieldList = dim.getFieldList();
		// The dimension field is the field named by the table's first primary-key entry.
		Field pk = (Field) ListUtils.getListItemByName(fieldList, pks.get(0));
		pk.setLevelFunctionList(levelList);

		RvsFunction rvs = getRvsFunction();
		pk.setRvsFunction(rvs);
		dim.setFieldList(fieldList);

		// The table list entry with the same name is removed and the edited table appended, then
		// prepare is called on the metadata with the updated list.
		List<Table> tl = lmd.getTableList();
		for (int i = 0; i < tl.size(); i++) {
			if (dim.getName().equals(tl.get(i).getName())) {
				tl.remove(i);
				tl.add(dim);
			}
		}
		lmd.setTableList(tl);
		lmd.prepare();
		return true;
	}

	/**
	 * A negative row clears both the level list and the dimension field in the subclass.
	 */
	private void showLevelList(int row) {
		if (row < 0) {
			setLevelList(null);
			setDim(null);
			return;
		}

		// The table is located by old name, so a pending rename in the name column does not break
		// the lookup.
		String tn = (String) tableDim.data.getValueAt(row, COL_OLD_NAME);
		Table t = (Table) ListUtils.getListItemByName(dl, tn);
		Field dim = (Field) ListUtils.getListItemByName(t.getFieldList(), t.getPK().get(0));
		setLevelList(dim.getLevelFunctionList());
		try {
			// Logging the field as JSON is only diagnostic; a JSONException is printed and the
			// field is still shown.
			Logger.debug(dim.toJsonString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setDim(dim);
	}

	private void init() {
		setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel();
		panelCenter.setLayout(new GridBagLayout());
		// dimensions标题
		panelCenter.add(new JLabel(GCGtm.TITLE_DIM), GM.getGBC(1, 1, true));

		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		if (ConfigOptions.getHeaderColor() != null) {
			this.tableDim.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		panelCenter.add(new JScrollPane(tableDim), gbc); // row 2 中2 列
		add(panelCenter, BorderLayout.CENTER);

		GMGtm.initTable(tableDim);
		// The name column is locked by title and the source-field column by index.
		tableDim.setColumnEditable(TITLE_NAME, false);
		tableDim.setColumnEditable(COL_SRC_FIELD, false);
		tableDim.setColumnVisible(TITLE_PATTERN, false);
		tableDim.setColumnVisible(TITLE_OLD_NAME, false);
		// The dimension-type cell becomes a drop-down whose stored codes are what save reads back
		// as an int.
		tableDim.setColumnDropDown(COL_DIM_TYPE, GMGtm.getCodeDimTypes(), GMGtm.getDispDimTypes()); // 维字段类型
	}

	/**
	 * Pending edits are saved first; when level validation fails the metadata is still returned,
	 * without the grid's names applied.
	 */
	public LogicMetaData getLogicMetaData() {
		save();
		return lmd;
	}

}
