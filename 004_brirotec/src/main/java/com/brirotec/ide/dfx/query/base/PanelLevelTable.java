/*
 * Edits the level tables of one table in a vertical split: the upper grid lists level table names,
 * and the lower grid lists the field name and source rows of the selected level row. Each level
 * row keeps its rows as a list of AggrInfo in a hidden column. Moving the selection writes the
 * lower grid back into the old row and refills it from the new one, so the lower grid only ever
 * holds the selected row's data. setLevelTableList loads both grids and getLevelTableList reads
 * them back as LevelTable objects, saving the shown rows first. The preventChange flag is raised
 * around programmatic loads and row moves, so those writes neither report dataChanged nor trigger
 * the save-and-show syncing.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.AggrInfo;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * 数据维表
 *
 */
public abstract class PanelLevelTable extends JSplitPane implements IPanelLogic  {
	private static final long serialVersionUID = 1L;

	JLabel jLabel2 = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JScrollPane jScrollPane3 = new JScrollPane();
	JLabel jLabel1 = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();

	/**
	 * Raised inside try/finally by loaders and row moves; while true, tableLevel cell writes skip
	 * dataChanged and the table-name refresh, and focus changes skip the save-and-show of the
	 * lower grid.
	 */
	private boolean preventChange = false;
	private MessageManager mm = IdeGtmMessage.get();
	final String TITLE_TABLE_NAME = mm.getMessage("panelleveltable.leveltablename");
	final String TITLE_WHERE = mm.getMessage("panelleveltable.where");
	final String TITLE_AGGR_LIST = "TITLE_AGGR_LIST";
	/**
	 * Column indexes in tableLevel: column 0 holds the row index, 1 the level table name and 2 the
	 * hidden AggrInfo list.
	 */
	final byte COL_TABLE_NAME

	= 1;

	final byte COL_AGGR_LIST

	= 2;
	//不显示，但是需要记录的字段：   AggrInfo列表
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	JTableEx tableLevel = new JTableEx(TITLE_INDEX+","+TITLE_TABLE_NAME+","+TITLE_AGGR_LIST) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if(!isItemDataChanged(row, column, aValue)) return;  //如果数据不变化，不设置
			super.setValueAt(aValue, row, column);
			// Programmatic writes stop here after the value is stored, so loading a list neither
			// marks the panel changed nor rebuilds the field dropdown.
			if(preventChange) return;

			dataChanged();
			// A new level table name changes which field names the lower grid's field column
			// offers.
			if(column == COL_TABLE_NAME)
				resetTableField(aValue);
		}

		public void rowfocusChanged(int oldRow, int newRow) {
			if(preventChange) return;

			// The old row must be saved before showAggrInfoList clears the lower grid, or its
			// unsaved edits would be lost.
			saveAggrInfoList(oldRow);
			showAggrInfoList(newRow);
		}
	};

	/**
	 * Column indexes in tableField: column 0 is the row index, 1 the level table field and 2 its
	 * source text.
	 */
	final byte COL_TABLE_FIELD

	= 1;

	final byte COL_SOURCE

	= 2;
	final String TITLE_TABLE_FIELD = mm.getMessage("panelleveltable.leveltablefield");
	final String TITLE_SOURCE = mm.getMessage("panelleveltable.genericfieldorexp");
	final String TITLE_PRIVILEGE = "TITLE_PRIVILEGE";

	JTableEx tableField = new JTableEx(TITLE_INDEX+","+TITLE_TABLE_FIELD+","+TITLE_SOURCE) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if(!isItemDataChanged(row, column, aValue)) return;
			super.setValueAt(aValue, row, column);
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch(col){
			// Only the source column opens the text dialog on double click, and dataChanged fires
			// only when the dialog reports an edit.
			case COL_SOURCE:
				if(GM.dialogEditTableText(tableField, row, col)){
					dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * These four buttons add, delete and move rows of the lower grid, and enableBottom enables
	 * them only while a level row is selected.
	 */
	private JButton jBAdd = GMGtm.getIconButton((byte) 1);
	private JButton jBDelete = GMGtm.getIconButton((byte) 2);
	private JButton jBUp = GMGtm.getIconButton((byte) 3);
	private JButton jBDown = GMGtm.getIconButton((byte) 4);
	/**
	 * Used to build LevelTable and AggrInfo objects and to look up a level table's fields; it must
	 * be set before a table name is shown or edited, because resetTableField dereferences it.
	 */
	private LogicMetaData lmd;
	
	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}
	
	/**
	 * resetEnv runs inside this constructor, so a subclass's getTotalTableNames is called before
	 * that subclass's own field initializers have run.
	 */
	public PanelLevelTable() {
		init();
		resetEnv();
	}

	public abstract void dataChanged();


	public abstract void selectActiveTab();

	/**
	 * Replaces both grids with the level tables of t, writing through tableLevel.data so the
	 * overridden setValueAt is bypassed. Because preventChange also blocks rowfocusChanged, the
	 * first row is shown by an explicit call; with no rows, the lower grid is left empty.
	 */
	public void setLevelTableList(Table t, LogicMetaData lmd) {
		try {
			this.lmd = lmd;
			List<LevelTable> list = getLevelTables(t);
			preventChange = true;
			tableLevel.acceptText();
			tableLevel.removeAllRows();
			tableField.acceptText();
			tableField.removeAllRows();

			if(list != null) {
				int count = list.size();
				for (int i = 0; i < count; i++) {
					tableLevel.addRow();
					LevelTable lt = list.get(i);
					tableLevel.data.setValueAt(lt.getTableName(), i, COL_TABLE_NAME);
					tableLevel.data.setValueAt(lt.getAggrInfoList(), i, COL_AGGR_LIST);
				}
			}

			if(tableLevel.getRowCount() > 0){
				tableLevel.setRowSelectionInterval(0, 0);
			}

			showAggrInfoList(tableLevel.getSelectedRow());
			enableBottom();

			// Real tables put the divider at 80% of SPLIT_POS, and the compound assignment
			// truncates back to int; for example, 250 becomes 200.
			int splitPos = SPLIT_POS;
			if(t.getType() == Table.T_REAL){
				splitPos *= 0.8;
			}

			this.setDividerLocation(splitPos);
		} finally {
			preventChange = false;
		}
	}

	/** The level tables of t that the panel shows. */
	protected List<LevelTable> getLevelTables(Table t) {
		return t.getLevelTableList();
	}

	public List<LevelTable> getLevelTableList() {
		// The lower grid is saved into the selected row first, so field edits not yet written back
		// are included; each row then becomes a new LevelTable built from its name and hidden
		// list.
		saveAggrInfoList(tableLevel.getSelectedRow());
		List<LevelTable> list = new ArrayList<LevelTable>();
		for (int i = 0; i < tableLevel.getRowCount(); i++) {
			LevelTable lt = new LevelTable(lmd);
			String tableName = (String) tableLevel.data.getValueAt(i, COL_TABLE_NAME);
			lt.setTableName(tableName);
			lt.setAggrInfoList((List<AggrInfo>) tableLevel.data.getValueAt(i, COL_AGGR_LIST));
			list.add(lt);
		}
		return list;
	}

	public void resetLogicField() {
		// Round-trips the selected row through save and show, which keeps the entered rows and
		// rebuilds the field dropdown from the current metadata.
		int row = tableLevel.getSelectedRow();
		saveAggrInfoList(row);
		showAggrInfoList(row);
	}

	public void selectField(String tableName, String[] fields) {
		// Adds field names to the level table called tableName, creating its row if absent, then
		// selects and shows that row. Existing rows are merged by name: with stored fields [A] and
		// fields [A, B], only B is added, giving [A, B]. The names set is not updated inside the
		// loop, so a name repeated in fields is added once per occurrence.
		if(tableName == null || fields == null || fields.length == 0) return;
		try {
			preventChange = true;
			tableLevel.acceptText();
			tableField.acceptText();
			// Saved first because showAggrInfoList at the end clears the lower grid.
			saveAggrInfoList(tableLevel.getSelectedRow());

			int row = -1;
			for (int i = 0; i < tableLevel.getRowCount(); i++) {
				if(tableName.equals(tableLevel.data.getValueAt(i, COL_TABLE_NAME))){
					row = i;
					break;
				}
			}
			List<AggrInfo> ail;
			if(row > -1){
				ail = (List<AggrInfo>)tableLevel.data.getValueAt(row, COL_AGGR_LIST);
				if(ail == null){
					ail = new ArrayList<AggrInfo>();
				}

				Section names = new Section();
				for (int i = 0; i < ail.size(); i++) {
					AggrInfo ai = ail.get(i);
					names.addSection(ai.getFieldName());
				}

				for (int i = 0; i < fields.length; i++) {
					if(!names.containsSection(fields[i])){
						AggrInfo ai = new AggrInfo(lmd);
						ai.setFieldName(fields[i]);
						ail.add(ai);
					}
				}

			}else{
				row = tableLevel.addRow();
				tableLevel.data.setValueAt(tableName, row, COL_TABLE_NAME);

				ail = new ArrayList<AggrInfo>();
				for (int i = 0; i < fields.length; i++) {
					AggrInfo ai = new AggrInfo(lmd);
					ai.setFieldName(fields[i]);
					ail.add(ai);
				}
			}

			// Written back in both branches, which also stores the new list created when the row's
			// list was null.
			tableLevel.data.setValueAt(ail, row, COL_AGGR_LIST);
			tableLevel.acceptText();

			// preventChange blocks the focus sync here, so the row is shown explicitly.
			tableLevel.setRowSelectionInterval(row, row);
			showAggrInfoList(row);

		} finally {
			preventChange = false;
		}
	}

	/**
	 * 当数据维名称变化时，重新设置该数据维的字段下拉选项
	 * @param tableName
	 */
	private void resetTableField(Object tableName) {
		// When the named table has fields, their names serve as both the values and the labels of
		// the field dropdown; an unknown name or a table without fields falls back to the default
		// editor.
		Table ts = lmd.getTableByName((String)tableName);
		if(ts != null){
			List<Field> fl = ts.getFieldList();
			if(fl != null && !fl.isEmpty()){
				Vector fieldNames = new Vector();
				int size = fl.size();
				for (int i = 0; i < size; i++) {
					fieldNames.add(fl.get(i).getName());
				}
				tableField.setColumnDropDown(COL_TABLE_FIELD, fieldNames, fieldNames, true);
				return;
			}
		}

		tableField.setColumnDefaultEditor(COL_TABLE_FIELD);
	}

	public boolean addRow() {
		// enableBottom re-reads the selection afterwards to enable or disable the field buttons.
		tableLevel.addRow();
		enableBottom();
		return true;
	}

	public boolean removeRow() {
		// Needs a selected row and a Yes answer; the field buttons are re-evaluated only after a
		// successful delete.
		if(tableLevel.getSelectedRow() < 0){
			JOptionPane.showMessageDialog(GV.appFrame, "请选择要删除的汇总表。");
			return false;
		}
		int option=JOptionPane.showOptionDialog(GV.appFrame, "确定要删除汇总表吗？",
				"删除",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		if (option != JOptionPane.YES_OPTION ) {
			return false;
		}

		if(tableLevel.deleteSelectedRows()){
			enableBottom();
			return true;
		}
		return false;
	}

	public boolean rowUp() {
		try{
			// Keeps the selection move from saving and reloading the lower grid and from reporting
			// cell writes; the result is true when the shift returns a row index.
			preventChange = true;
			int index = tableLevel.shiftRowUp(-1);
			return index > -1;
		}finally{
			preventChange = false;
		}
	}

	public boolean rowDown() {
		try{
			preventChange = true;
			int index = tableLevel.shiftRowDown(-1);
			return index > -1;
		}finally{
			preventChange = false;
		}
	}

	public abstract Vector getTotalTableNames();

	/**
	 * 设置可选的数据维
	 */
	public void resetEnv() {
		// Called from the constructor; a null vector leaves the table-name column with a plain
		// editor instead of a dropdown.
		Vector tableNames = getTotalTableNames();
		if(tableNames != null){
			tableLevel.setColumnDropDown(COL_TABLE_NAME, tableNames, tableNames, true);
		}else{
			tableLevel.setColumnDefaultEditor(COL_TABLE_NAME);
		}
	}


	/**
	 * Checks level table names, then field names, then sources, stopping at the first failure
	 * after switching to this tab. Only the rows now in the lower grid are checked, and they
	 * belong to the selected level row alone.
	 */
	public boolean isValidData() {
		String message = tableLevel.getVerifyColumnMessage(COL_TABLE_NAME, TITLE_TABLE_NAME.toLowerCase());
		if(message != null){
			selectActiveTab();
			tableLevel.showErrorMessage(message);
			return false;
		}

		message = tableField.getVerifyColumnMessage(COL_TABLE_FIELD, TITLE_TABLE_FIELD.toLowerCase(), false);
		if(message != null){
			selectActiveTab();
			tableField.showErrorMessage(message);
			return false;
		}

		message = tableField.getVerifyColumnMessage(COL_SOURCE, TITLE_SOURCE.toLowerCase(), false);
		if(message != null){
			selectActiveTab();
			tableField.showErrorMessage(message);
			return false;
		}

		return true;
	}

	private void saveAggrInfoList(int row) {
		// A negative row means no selection and is ignored; otherwise the row's list is replaced
		// by new AggrInfo objects that carry only the field name and source.
		if(row < 0) return;

		tableField.acceptText();
		int count = tableField.getRowCount();
		List<AggrInfo> list = new ArrayList<AggrInfo>();
		for (int i = 0; i < count; i++) {
			AggrInfo ai = new AggrInfo(lmd);
			Object tmp = tableField.data.getValueAt(i, COL_TABLE_FIELD);
			ai.setFieldName(tmp == null ? null : (String)tmp);

			tmp = tableField.data.getValueAt(i, COL_SOURCE);
			ai.setSource(tmp == null ? null : (String)tmp);

			list.add(ai);
		}
		tableLevel.data.setValueAt(list, row, COL_AGGR_LIST);
	}

	private void showAggrInfoList(int row){
		tableField.acceptText();
		// The grid is cleared before the row check, so with no selection it ends up empty rather
		// than showing another row's fields.
		tableField.removeAllRows();
		if(row < 0) return;

		List<AggrInfo> list = (List<AggrInfo>) tableLevel.data.getValueAt(row, COL_AGGR_LIST);
		if(list != null){
			for (int i = 0; i < list.size(); i++) {
				AggrInfo ai = list.get(i);
				tableField.addRow();
				tableField.data.setValueAt(ai.getFieldName(), i, COL_TABLE_FIELD);
				tableField.data.setValueAt(ai.getSource(), i, COL_SOURCE);
			}

		}

		// The field dropdown is refreshed for this row's table name even when the row's list is
		// null.
		resetTableField(tableLevel.data.getValueAt(row, COL_TABLE_NAME));
	}

	private void enableBottom(){
		int row = tableLevel.getSelectedRow();
		boolean enabled = (row > -1);

		jBAdd.setEnabled(enabled);
		jBDelete.setEnabled(enabled);
		jBUp.setEnabled(enabled);
		jBDown.setEnabled(enabled);
	}

	private void init() {
		jLabel2.setText(TITLE_TABLE_FIELD);
		jPanel1.setLayout(gridBagLayout1);
		this.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jPanel2.setLayout(gridBagLayout2);
		jLabel1.setText(TITLE_TABLE_NAME);
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		jPanel1.add(jScrollPane1,  gbc);

		gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(3, 8, 3, 3);
		jPanel1.add(jLabel2, gbc);

		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		jPanel1.add(jBAdd, gbc);

		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		jPanel1.add(jBDelete, gbc);

		gbc = GM.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		jPanel1.add(jBUp, gbc);

		gbc = GM.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		jPanel1.add(jBDown, gbc);

		jScrollPane1.getViewport().add(tableField, null);
		this.add(jPanel2, JSplitPane.TOP);
		this.add(jPanel1, JSplitPane.BOTTOM);

		jPanel2.add(jLabel1,  GM.getGBC(1, 1, true));
		jPanel2.add(jScrollPane3,  GM.getGBC(2, 1, true, true));
		jScrollPane3.getViewport().add(tableLevel, null);

		if(ConfigOptions.getHeaderColor() != null){
			tableLevel.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		GMGtm.initTable(tableLevel);

		if(ConfigOptions.getHeaderColor() != null){
			tableField.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		GMGtm.initTable(tableField);

		this.setOneTouchExpandable(true);
		this.setDividerSize(9);
		this.setDividerLocation(SPLIT_POS);

		tableLevel.setColumnVisible(TITLE_WHERE, false);
		// The AggrInfo list column is data only and is read and written through tableLevel.data.
		tableLevel.setColumnVisible(TITLE_AGGR_LIST, false);

		// Button actions work directly on the lower grid and ignore preventChange; move up and
		// move down report a change only when a row actually moved.
		jBAdd.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 ) {
				tableField.addRow();
				dataChanged();
			}
		} );

		jBDelete.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 ) {
				if( tableField.deleteSelectedRows() ) {
					dataChanged();
				}
			}
		} );

		jBUp.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 ) {
				if( tableField.shiftUp() > -1 ) {
					dataChanged();
				}
			}
		} );

		jBDown.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 ) {
				if( tableField.shiftDown() > - 1 ) {
					dataChanged();
				}
			}
		} );

		// The buttons start disabled, since the empty level grid has no selection yet.
		enableBottom();
	}
}
