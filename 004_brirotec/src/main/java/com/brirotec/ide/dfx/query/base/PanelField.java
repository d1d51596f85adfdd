/*
 * Edits the field list of one logical table in a grid, shown as the top half of a vertical split
 * pane with a search box and copy and paste buttons above it. setFieldList(Table, int) fills the
 * rows from the table's Field objects; getFieldList reads them back, writing names, sources and
 * SQL types into those same objects and recording each row's load-time name. Grid edits call the
 * subclass's dataChanged and fieldChanged hooks unless preventChange or preventFieldChanged is
 * raised around bulk changes. setField, addRow and isValidData read the Table, so
 * setFieldList(Table, int) must come first. Copy and paste share one static Field list across all
 * panels.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.common.TypesEx;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

public abstract class PanelField extends JSplitPane implements IPanelLogic {
	private static final long serialVersionUID = 1L;
	// 逻辑表字段表头
	private final byte COL_NAME = 1;
	/**
	 * Together with COL_NAME (1), these column indexes follow the header order given to tableField
	 * below, where column 0 is the TITLE_INDEX column.
	 */
	private final byte COL_PK = 2;
	private final byte COL_SOURCE = 3;
	private final byte COL_TYPE = 4;
	private final byte COL_OLD_NAME = 5;
	private final byte COL_FIELD = 6;
	private MessageManager mm = IdeGtmMessage.get();
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_SOURCE = mm.getMessage("panelfield.datasource");
	/**
	 * init hides the old-name and Field columns by looking them up with these literal titles, so
	 * they must stay equal to the entries in the header string.
	 */
	private final String TITLE_OLD_NAME = "TITLE_OLD_NAME";
	private final String TITLE_FIELD = "TITLE_FIELD";
	private final String TITLE_PK = mm.getMessage("panelfield.pk");

	private final String TITLE_DATA_TYPE = mm.getMessage("panelfield.datatype");
	/**
	 * The overrides route cell edits and row-focus changes back to the panel; the hidden COL_FIELD
	 * cell holds the Field a row was loaded from, so getFieldList updates that object instead of
	 * making a new one.
	 */
	JTableEx tableField = new JTableEx(TITLE_INDEX + "," + GCGtm.TITLE_FIELD_TITLE + "," + TITLE_PK + "," + TITLE_SOURCE + "," + TITLE_DATA_TYPE + "," + TITLE_OLD_NAME + "," + TITLE_FIELD) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value is dropped before storing, so retyping the same text raises no
			// dataChanged; under preventChange the value is still stored and only the callbacks
			// are skipped.
			if(!super.isItemDataChanged(row, column, aValue)) return;
			super.setValueAt(aValue, row, column);
			if (preventChange) return;
			dataChanged();
			// Only name edits trigger fieldChanged; edits to other columns only mark the data as
			// changed.
			if (column == COL_NAME) {
				fieldChanged();
			}
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case COL_SOURCE :
			case COL_NAME : //编辑字段
				// Double-clicks on the name or source column go to GM.dialogEditTableText; other
				// columns do nothing here.
				GM.dialogEditTableText(tableField, row, col);
				break;
			default :
				break;
			}
		}

		public void rowfocusChanged(int oldRow, int newRow) {
			// Moving to another row resends the list with the new selected index, except while the
			// panel changes the selection itself under preventChange.
			if (preventChange) return;
			fieldChanged();
		}

	};

	// 复制、粘贴按钮
	private JButton jBCopy = GMGtm.getIconButton((byte) 5);
	private JButton jBPaste = GMGtm.getIconButton((byte) 6);
	/**
	 * Raised around programmatic row changes so the setValueAt and rowfocusChanged overrides skip
	 * dataChanged and fieldChanged; each setter lowers it again afterwards.
	 */
	private boolean preventChange = false;
	private JTextField textSearch = new JTextField();
	private LogicMetaData lmd;
	public PanelField() {
		this(null);
	}

	public PanelField(LogicMetaData lmd) {
		this.lmd = lmd;
		this.init();
	}
	
	/**
	 * lmd is read only when getFieldList creates a Field for a row that has no stored Field, such
	 * as rows from addRow, addFields or a text paste.
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public abstract Vector getDimNames();

	public abstract void dataChanged();

	public abstract void fieldChanged(List<Field> fl, int selectedIndex);

	// 逻辑表字段
	private Table table;
	 
	public void setFieldList(Table table, int selectedIndex) {
		// The Table is stored before the rows are filled because setField reads its primary keys
		// and writes nothing while it is null.
		this.table = table;
		this.setFieldList(table.getFieldList(), selectedIndex);
	}
	
	private void setFieldList(List<Field> fl) {
		this.setFieldList(fl, -1);
	}
	
	// selectedIndex - 当前选中的字段序号
	private void setFieldList(List<Field> fl, int selectedIndex) {
		try {
			this.tableField.acceptText();
			this.tableField.removeAllRows();
			// preventChange is raised after clearing and held while rows are filled and the
			// selection set, so the fill raises no dataChanged or fieldChanged; finally lowers it
			// even if a Field throws.
			this.preventChange = true;
			if (fl != null) {
				int count = fl.size();
				for (int i = 0; i < count; i++) {
					Field f = fl.get(i);
					int row = this.tableField.addRow();
					setField(row, f);
				}
			}

			// An index past the last row falls back to row 0, or to -1 for an empty grid; a
			// negative index selects nothing. Example: 5 fields with selectedIndex 7 select row 0.
			if (selectedIndex > tableField.getRowCount() - 1) {
				if(tableField.getRowCount() > 0) {
					selectedIndex = 0;
				} else {
					selectedIndex = -1;
				}
			}

			if (selectedIndex > -1) {
				tableField.selectRow(selectedIndex);
				GMGtm.scrollTableRowToVisible(tableField, selectedIndex);
			}
			this.enableButton();
		} finally {
			this.preventChange = false;
		}
	}

	// 设置一个字段到指定行
	private void setField(int row, Field f) {
		// A field counts as primary when its name is in the table's PK list; COL_OLD_NAME starts
		// as the current name, and COL_FIELD keeps the Field itself for getFieldList to update.
		if (this.table == null) return;
		List<String> pks = this.table.getPK();
		boolean isPk = pks != null && pks.contains(f.getName());
		
		tableField.data.setValueAt(f.getName(), row, COL_NAME);
		tableField.data.setValueAt(f.getName(), row, COL_OLD_NAME);
		tableField.data.setValueAt(new Boolean(isPk), row, COL_PK);
		tableField.data.setValueAt(f.getSource(), row, COL_SOURCE);
		// The field's SQL type is shown as the grid's type code, as the drop-down and paste hold it.
		byte type = TypesEx.getTypeBySQLType(f.getDataType());
		tableField.data.setValueAt(new Byte(type), row, COL_TYPE);
		tableField.data.setValueAt(f, row, COL_FIELD);
	}

	// 取全部字段
	public List<Field> getFieldList() {
		// Returns the Fields held by the rows, changed in place, plus new ones for rows without
		// one; the call also rebuilds the old-name list.
		this.tableField.acceptText();
		return this.getFieldList(false);
	}

	// 获取主键
	public List<String> getPks() {
		// Each PK cell is cast to Boolean, so each row must hold one; setField, addRow, addFields
		// and setRowData all write a Boolean there.
		this.tableField.acceptText();
		List<String> pks = new ArrayList<String>();
		int count = this.tableField.getRowCount();
		if (count < 1) return pks;
		for (int i = 0; i < count; i++) {
			boolean isPk = ((Boolean) this.tableField.data.getValueAt(i, COL_PK)).booleanValue();
			if (isPk) {
				pks.add((String) tableField.data.getValueAt(i, COL_NAME));
			}
		}
		return pks;
	}
	
	/**
	 * 旧字段列表
	 */
	private List<String> oldFieldList = null;

	// 取全部或选中的字段
	private List<Field> getFieldList(boolean copySelectedRows) {
		int count = this.tableField.getRowCount();
		List<Field> list = new ArrayList<Field>();
		if (count == 0) return list;
		int selectedIndex = this.tableField.getSelectedRow();
		// oldFieldList is replaced on every call and holds one entry per included row in row
		// order, so when copying selected rows it covers only those rows.
		oldFieldList = new ArrayList<String>();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			if (copySelectedRows && !this.tableField.isRowSelected(i)) continue;
			Field f = (Field) this.tableField.data.getValueAt(i, COL_FIELD);
			// Rows added by addRow, addFields or pasted text have no stored Field and get a new
			// one tied to lmd.
			if (f == null) {
				f = new Field(lmd);
			}
			// buf gets one CRLF-separated line per row with name, primary flag, source and SQL
			// type, each followed by a tab; it is handed to GM.clipBoard only when copying
			// selected rows.
			if (buf.length() > 0) buf.append("\r\n");
			Object tmp = this.tableField.data.getValueAt(i, COL_NAME);
			f.setName(tmp == null ? null : GMGtm.trimName(tmp));
			
			tmp = this.tableField.data.getValueAt(i, COL_OLD_NAME);
			oldFieldList.add(tmp == null ? null : GMGtm.trimName(tmp));
			buf.append(f.getName() + "\t");
			tmp = this.tableField.data.getValueAt(i, COL_PK);
			buf.append(String.valueOf(f.isPrimary()) + "\t");
			tmp = this.tableField.data.getValueAt(i, COL_SOURCE);
			f.setSource(tmp == null ? null : GMGtm.trimName(tmp));
			buf.append(f.getSource() + "\t");
			tmp = this.tableField.data.getValueAt(i, COL_TYPE);
			// The type cell holds a grid type code that TypesEx.getSQLType turns into an SQL type;
			// any other value, such as the String "abc", leaves Types.VARCHAR.
			int dataType = Types.VARCHAR;
			if (tmp instanceof Byte) {
				byte type = ((Byte) tmp).byteValue();
				dataType = TypesEx.getSQLType(type);
			} else if (tmp instanceof String) {
				try {
					byte type = Byte.parseByte((String) tmp);
					dataType = TypesEx.getSQLType(type);
				} catch (Exception e) {
				}
			}
			f.setDataType(dataType);
			buf.append(f.getDataType() + "\t");
			list.add(f);
		}
		if (copySelectedRows) {
			GM.clipBoard(buf.toString());
		}
		return list;
	}
	
	/**
	 * 返回旧字段列表
	 * @return
	 */
	public List<String> getOldFieldNameList() {
		// Null until getFieldList has run once; afterwards it holds the names from the last call,
		// which covers only the selected rows if that call came from copying.
		return oldFieldList;
	}

	public void switch2ErrorData(ErrorData ed) {
		// Only an error whose object is a Field with a non-empty name moves the selection; every
		// row with that exact name is selected in turn, so the last match stays selected, and
		// preventChange keeps fieldChanged from firing.
		if (ed == null || ed.getObj() == null) return;
		if (ed.getObj() instanceof Field) {
			Field f = (Field) ed.getObj();
			String fName = f.getName();
			if (!StringUtils.isValidString(fName)) return;
			tableField.acceptText();
			for (int i = 0; i < tableField.getRowCount(); i++) {
				Object name = tableField.data.getValueAt(i, COL_NAME);
				if (fName.equals(name)) {
					this.preventChange = true;
					tableField.setRowSelectionInterval(i, i);
					this.preventChange = false;
				}
			}
		}
	}

	public void selectField(String fieldName) {
		// Selects the first row whose name equals fieldName exactly; an unknown name changes
		// nothing.
		if (fieldName == null) return;
		int size = tableField.getRowCount();
		for (int i = 0; i < size; i++) {
			if (fieldName.equals(tableField.data.getValueAt(i, COL_NAME))) {
				tableField.selectRow(i);
				return;
			}
		}
	}

	/**
	 * Raised only by addFields, so fieldChanged does not rebuild and resend the list while its
	 * rows are added.
	 */
	private boolean preventFieldChanged = false;

	private void fieldChanged() {
		if (preventFieldChanged) return;
		this.fieldChanged(getFieldList(false), tableField.getSelectedRow());
	}

	private void enableButton() {
		int selectedRow = tableField.getSelectedRow();
	}

	public void setDataChanged() {
		dataChanged();
	}

	public void addFields(String[] fields, int[] dataTypes) {
		try {
			// Adds one row per new name with PK false, the name repeated as source, and the type
			// code from dataTypes[i], or (byte) 11 when dataTypes is null; columns 1 to 4 are
			// COL_NAME to COL_TYPE, and dataTypes must be at least as long as fields.
			this.preventFieldChanged = true;
			Section oldNames = new Section();
			for (int i = 0; i < tableField.getRowCount(); i++) {
				Object tmp = tableField.data.getValueAt(i, 1);
				if (StringUtils.isValidString(tmp)) oldNames.addSection((String) tmp);
			}

			for (int i = 0; i < fields.length; i++) {
				// oldNames holds only rows present before the loop, so a name repeated within
				// fields is added once per occurrence.
				if (oldNames.containsSection(fields[i])) continue;
				int r = tableField.addRow();
				tableField.data.setValueAt(fields[i], r, 1);
				byte type = dataTypes == null ? (byte) 11 : TypesEx.getTypeBySQLType(dataTypes[i]);
				tableField.data.setValueAt(Boolean.FALSE, r, 2);
				tableField.data.setValueAt(new Byte(type), r, 4);
				tableField.data.setValueAt(fields[i], r, 3);
			}
		} finally {
			this.preventFieldChanged = false;
		}
		// dataChanged runs once after all rows, outside the finally block, so an exception while
		// adding skips it.
		dataChanged();
	}

	// 添加字段
	public boolean addRow() {
		// Table type 1 allows a single field: a second addRow shows an error and adds nothing, and
		// the one field starts as primary key.
		if (table.getType() == 1 && tableField.getRowCount() > 0) {
			GM.showException("Field in Pseudo Table must be One!");
			return false;
		}
		String name = GM.getTableUniqueName(tableField, 1, GCGtm.TITLE_FIELD_NAME);
		int r = tableField.addRow();
		tableField.data.setValueAt(name, r, COL_NAME);
		if (table.getType() == 1) {
			tableField.data.setValueAt(Boolean.TRUE, r, COL_PK);
		} else {
			tableField.data.setValueAt(Boolean.FALSE, r, COL_PK);
		}
		// New rows start with type code 0 and no stored Field, so getFieldList creates the Field
		// later.
		tableField.data.setValueAt(new Byte((byte) 0), r, COL_TYPE);
		GMGtm.scrollTableRowToVisible(tableField, r);
		enableButton();
		fieldChanged();
		return true;
	}

	// 删除字段
	public boolean removeRow() {
		// A confirmed delete removes every selected row under preventChange, then sends a single
		// fieldChanged for the whole change.
		if (tableField.getSelectedRow() < 0) {
			JOptionPane.showMessageDialog(GV.appFrame, "请选择要删除的字段。");
			return false;
		}
		int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除字段吗？", "删除", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) return false;
		this.preventChange = true;
		boolean removed = tableField.deleteSelectedRows();
		this.preventChange = false;
		if (!removed) return false;
		enableButton();
		fieldChanged();
		return true;
	}

	// 上移字段
	public boolean rowUp() {
		try {
			// preventChange silences the grid callbacks during the move, while fieldChanged still
			// runs because it checks only preventFieldChanged; the result is true when the move
			// returned a row index.
			this.preventChange = true;
			int index = tableField.shiftRowUp(-1);
			fieldChanged();
			return index > -1;
		} finally {
			this.preventChange = false;
		}
	}

	// 下移字段
	public boolean rowDown() {
		try {
			this.preventChange = true;
			int index = tableField.shiftRowDown(-1);
			fieldChanged();
			return index > -1;
		} finally {
			this.preventChange = false;
		}
	}

	public abstract void selectActiveTab();

	public boolean isPrimaryKey(int row) {
		// A missing PK value counts as not primary.
		Object pk = tableField.data.getValueAt(row, COL_PK);
		if (pk != null && ((Boolean) pk).booleanValue()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isValidData() {
		// Validation stops at the first problem: the message from getVerifyColumnMessage for the
		// name column, then a name equal to an earlier one ignoring case, such as "Id" after "ID";
		// each failure first calls selectActiveTab.
		String message = this.tableField.getVerifyColumnMessage(COL_NAME, GCGtm.TITLE_FIELD_TITLE.toLowerCase(), false);
		if (message != null) {
			selectActiveTab();
			tableField.showErrorMessage(message);
			return false;
		}
		Section keys = new Section();
		MessageManager mm = IdeCommonMessage.get();
		for (int i = 0; i < tableField.getRowCount(); i++) {
			String key = (String) tableField.data.getValueAt(i, COL_NAME);
			for (int j = 0; j < keys.size(); j++) {
				if (keys.getSection(j).equalsIgnoreCase(key)) {
					selectActiveTab();
					tableField.showErrorMessage(mm.getMessage("jtableex.repeat") + GCGtm.TITLE_FIELD_TITLE.toLowerCase() + "：" + key);
					return false;
				}
			}
			keys.addSection(key);
		}

		int row = tableField.getSelectedRow();
		for (int i = 0; i < tableField.getRowCount(); i++) {
		}
		// The selection is set again under preventChange so it raises no fieldChanged.
		this.preventChange = true;
		if (row > -1) tableField.setRowSelectionInterval(row, row);
		// For table type 1, an unchecked PK on row 0 only shows a message; the method still
		// returns true.
		if (table.getType() == 1 && tableField.data.getRowCount() > 0) { //假表的唯一字段需设置为主键
			Boolean isPk = (Boolean) tableField.data.getValueAt(0, COL_PK);
			if (!isPk) {
				GM.showException("假表的唯一字段需设置为主键");
			}
		}
		this.preventChange = false;
		return true;
	}

	private void search(boolean fromFirstRow) {
		// Enter continues from the row after the selection and wraps to the top; any other key
		// restarts from row 0. Example: 10 rows with row 9 selected give startRow 10, an empty
		// first pass, then rows 0 to 9.
		int lastRow = tableField.getRowCount() - 1;
		int row;
		if (fromFirstRow) {
			row = search(0, lastRow);
		} else {
			// 从当前位置开始
			int startRow = tableField.getSelectedRow();
			if (startRow < 0) {
				startRow = 0;
			} else {
				startRow++;
			}
			row = search(startRow, lastRow);
			// 没找到，重头开始
			if (row < 0 && startRow > 0) {
				row = search(0, Math.min(startRow, lastRow));
			}
		}
		if (row >= 0) {
			this.preventChange = true;
			tableField.selectRow(row);
			this.preventChange = false;
			GMGtm.scrollTableRowToVisible(tableField, row);
		}
	}

	private int search(int startRow, int endRow) {
		// Each range is scanned twice, first by case-insensitive prefix and then by
		// regular-expression find, so with the filter "ab" a row "Abc" wins over an earlier "xab".
		int row = search(startRow, endRow, true);
		if (row < 0) row = search(startRow, endRow, false);
		return row;
	}

	// startWith - 如果为true，按前缀匹配，否则按正则表达式搜索
	private int search(int startRow, int endRow, boolean startWith) {
		// An empty filter, or one that is not a valid regular expression, finds nothing in either
		// pass, because the pattern is compiled before the prefix check.
		String filter = textSearch.getText();
		if (!StringUtils.isValidString(filter)) return -1;
		Pattern p = null;
		try {
			p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		} catch (Throwable t) {
			return -1;
		}
		for (int i = startRow; i <= endRow; i++) {
			// Column 1 is COL_NAME; rows without a name are skipped.
			Object o = tableField.data.getValueAt(i, 1);
			if (o == null) continue;
			String name = (String) o;
			if (startWith) {
				if (name.toLowerCase().startsWith(filter.toLowerCase())) {
					return i;
				}
			} else if (p != null) {
				Matcher m = p.matcher(name);
				if (m.find()) return i;
			}
		}
		return -1;
	}

	/**
	 * desc gives the direction for the next sort; lastCol resets it to false when a different
	 * column is sorted.
	 */
	private boolean desc = false;
	private int lastCol = -1;

	private void sort(int col) {
		tableField.acceptText();
		// getFieldList also refreshes oldFieldList for all rows, so its entries line up with fl by
		// index before sorting.
		List<Field> fl = this.getFieldList();
		byte sortType;
		// Only the name, PK, source and type columns sort; a double-click on any other header does
		// nothing.
		switch (col) {
		case COL_NAME :
			sortType = 0;
			break;
		case COL_PK :
			sortType = 1;
			break;
		case COL_SOURCE :
			sortType = 2;
			break;
		case COL_TYPE :
			sortType = 3;
			break;
		default :
			return;
		}
		if (col != lastCol) {
			desc = false;
			lastCol = col;
		}
		// setFieldList rewrites COL_OLD_NAME with each field's current name, so the load-time
		// names are restored by matching sorted Fields to their original positions by identity.
		// Example: rows A (old X) and B (old Y) sorted to B, A give row 0 the old name Y.
		List<Field> orig = new ArrayList<Field>(fl);
		List<String> oldNames = this.oldFieldList;
		Collections.sort(fl, new FieldComparator(sortType, desc));
		this.setFieldList(fl);
		for (int i = 0; i < fl.size(); i++) {
			for (int j = 0; j < orig.size(); j++) {
				if (orig.get(j) == fl.get(i)) tableField.data.setValueAt(oldNames.get(j), i, COL_OLD_NAME);
			}
		}
		// Flipping after each sort makes a second double-click on the same header reverse the
		// order.
		desc = !desc;
	}

	private String getFieldListStr(List<Field> fl) {
		// Builds the same tab-and-CRLF text as the copy buffer in getFieldList; paste compares it
		// with the clipboard text to decide whether clipFieldList can be reused. A null list gives
		// null.
		if (fl == null) return null;
		StringBuffer buf = new StringBuffer();
		int size = fl.size();
		for (int i = 0; i < size; i++) {
			Field f = fl.get(i);
			if (i > 0) buf.append("\r\n");
			buf.append(f.getName() + "\t");
			buf.append(String.valueOf(f.isPrimary()) + "\t");
			buf.append(f.getSource() + "\t");
			buf.append(f.getDataType() + "\t");
		}

		return buf.toString();
	}

	private void setRowData(int row, Object[] rowData) {
		// Cells go to columns 1 to 4 (name, PK, source, type), and a shorter row stops early,
		// leaving later cells unset; rowData needs at least one element.
		int len = rowData.length;
		tableField.data.setValueAt(rowData[0], row, 1);
		if (len < 2) return;
		Object pk = rowData[1];
		Boolean isPK = Boolean.FALSE;
		if (pk != null) {
			// A PK string "true" in any letter case becomes TRUE; any other string or value type
			// becomes FALSE.
			if (pk instanceof String) {
				isPK = Boolean.valueOf((String) pk);
			} else if (pk instanceof Boolean) {
				isPK = (Boolean) pk;
			}
		}
		tableField.data.setValueAt(isPK, row, 2);
		if (len < 3) return;
		tableField.data.setValueAt(rowData[2], row, 3);
		if (len < 4) return;

		Object oType = rowData[3];
		int iType = 0;
		byte type = 0;
		// A String is read as an SQL type and converted to a grid code, so "12" becomes
		// TypesEx.getTypeBySQLType(12); a Number is taken as a grid code directly; an unreadable
		// value leaves code 0.
		if (oType != null) {
			if (oType instanceof String) {
				try {
					iType = Integer.parseInt((String) oType);
					type = TypesEx.getTypeBySQLType(iType);
				} catch (Exception e) {
				}
			} else if (oType instanceof Number) {
				type = ((Number) oType).byteValue();
			}
		}
		tableField.data.setValueAt(new Byte(type), row, 4);
		if (len < 5) return;

	}

	private void init() {
		// 右侧分栏
		this.setOrientation(VERTICAL_SPLIT);
		this.setOneTouchExpandable(true);
		this.setDividerSize(9);
		this.setDividerLocation(SPLIT_POS);
		
		JPanel panelTop = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(1, 1, true);
		panelTop.add(new JLabel(GCGtm.TITLE_FIELD_NAME), gbc);
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelTop.add(jBCopy, gbc);
		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 10);
		panelTop.add(jBPaste, gbc);
		panelTop.add(new JLabel(mm.getMessage("panelfield.labelkey")), GM.getGBC(1, 4));
		panelTop.add(textSearch, GM.getGBC(1, 5));

		gbc = GM.getGBC(2, 1, true, true);
		// The grid spans the five cells of the row above it.
		gbc.gridwidth = 5;
		if (ConfigOptions.getHeaderColor() != null) {
			tableField.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		panelTop.add(new JScrollPane(tableField), gbc);
		this.setTopComponent(panelTop);
		this.setBottomComponent(null);

		this.setOneTouchExpandable(false);
		this.setDividerSize(1);
		
		// The type column edits grid type codes through a drop-down, which is why setField and
		// setRowData store type codes rather than SQL types.
		tableField.setColumnDropDown(COL_TYPE, TypesEx.listCodeTypes(true), TypesEx.listDispTypes(true));
		GMGtm.initTable(tableField);
		tableField.setColumnCheckBox(COL_PK);
		tableField.setColumnFixedWidth(COL_PK, 80);
		this.tableField.setColumnVisible(this.TITLE_OLD_NAME, false);
		this.tableField.setColumnVisible(this.TITLE_FIELD, false);

		//查找
		textSearch.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				search(e.getKeyCode() != KeyEvent.VK_ENTER);
			}
		});
		
		enableButton();

		//查找框设定最小、最大尺寸，否则会比较大
		Dimension d = new Dimension(100, 25);
		textSearch.setMinimumSize(d);
		textSearch.setPreferredSize(d);

		//排序: 双击表头排序
		JTableHeader header = tableField.getTableHeader();
		header.setToolTipText(mm.getMessage("tablelistview.labelsort"));
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int col = tableField.columnAtPoint(e.getPoint());
					PanelField.this.sort(col);
				}
			}
		});

		jBCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PanelField.this.tableField.acceptText();
				// Copies the selected rows, or every row when none is selected; getFieldList(true)
				// passes its own text to GM.clipBoard before the text from getFieldListStr is
				// passed as well.
				List<Field> fl = getFieldList(PanelField.this.tableField.getSelectedRowCount() > 0);
				String flStr = getFieldListStr(fl);
				GM.clipBoard(flStr);
				// clipFieldList is static, so a paste in any PanelField instance can reuse the
				// copied Field objects.
				PanelField.clipFieldList = fl;
			}
		});

		jBPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String sysClip = GM.clipBoard();
				// Nothing happens when GM.clipBoard() returns no valid string.
				if (!StringUtils.isValidString(sysClip)) return;
				try {
					PanelField.this.preventChange = true;
					boolean isPaste = false;
					int row1, row2;
					int size = 0;
					// The held Field list is reused only while the system clipboard still holds
					// its exact text; otherwise the clipboard text is parsed into a Matrix. The
					// pasted rows hold copies of the copied list's Field objects.
					if (clipFieldList != null) {
						String flStr = getFieldListStr(clipFieldList);
						if (flStr != null && flStr.equals(sysClip)) {
							List<Field> fl = clipFieldList;
							size = fl.size();
							if (size == 0) return;
							for(int i = 0;i < size;i++){
								int r = PanelField.this.tableField.addRow();
								PanelField.this.setField(r, (Field) fl.get(i).deepClone());
							}
							isPaste = true;
						}
					}

					if (!isPaste) {
						Matrix m = GMGtm.getStringMatrix(sysClip);
						// Text that GMGtm.getStringMatrix cannot turn into a non-empty matrix
						// pastes nothing; each matrix row goes through setRowData.
						if (m == null) return;
						size = m.getRowSize();
						if (size == 0) return;
						if (m.getColSize() == 0) return;

						for (int i = 0; i < size; i++) {
							int r = PanelField.this.tableField.addRow();
							setRowData(r, m.getRow(i));
						}
						isPaste = true;
					}

					if (isPaste) {
						// Pasted rows are appended, so the new block is the last size rows.
						// Example: 3 existing rows and 2 pasted give a selection of rows 3 to 4.
						row2 = PanelField.this.tableField.getRowCount() - 1;
						row1 = row2 - size + 1;
						PanelField.this.tableField.setRowSelectionInterval(row1, row2);
						enableButton();
						dataChanged();
					}
				} finally {
					// Returns inside the try block still pass through finally, so preventChange is
					// lowered on every path.
					PanelField.this.preventChange = false;
				}
			}
		});
	}
	private static List<Field> clipFieldList = null;
	public void setPKColEnditable(boolean b){
		// Lets the owner lock or unlock the PK checkbox column.
		tableField.setColumnEditable(COL_PK, b);
	}
	
	public void setSourceColEnditable(boolean b){
		tableField.setColumnEditable(COL_SOURCE, b);
	}
}
