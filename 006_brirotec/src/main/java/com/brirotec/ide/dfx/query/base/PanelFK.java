package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.DataStruct;
import com.brirotec.ide.dfx.query.FKMap;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
 * Foreign key definition panel
 *
 */
public abstract class PanelFK extends JPanel implements IPanelLogic {
	/** Name prefix for newly added foreign keys */
	private final String fkPrefix = "fk";
	/** Define the editing state identifier */
	private boolean editing = false;
	/**Split panel */
	private JSplitPane splitPane = new JSplitPane();
	/**
	 * Column indexes in fkTable: 1 name, 2 referenced table, 3 field name list, 4 referenced field
	 * name list. Column 0 is the row index. Columns 3 and 4 are hidden and hold each row's mapping
	 * as Lists.
	 */
	private final byte byteOne = 1;
	private final byte byteTwo = 2;
	private final byte byteThree = 3;
	private final byte byteFour = 4;
	
	private MessageManager msg = IdeGtmMessage.get();
	private final String colIndexTitle = msg.getMessage("tableselectname.index"); //$NON-NLS-1$
	private final String fkNameTitle = msg.getMessage("panelfk.fkname"); //$NON-NLS-1$
	private final String refTableTitle = msg.getMessage("panelfk.reftablename"); //$NON-NLS-1$
	private final String fkFieldListTitle = msg.getMessage("panelfk.fkfieldlist");
	private final String refFieldListTitle = msg.getMessage("panelfk.reffieldlist");
	
	/**Foreign key table */
	JTableEx fkTable = new JTableEx(colIndexTitle+","+fkNameTitle+","+refTableTitle+","+fkFieldListTitle+","+refFieldListTitle) {
		private static final long serialVersionUID = 1L;

		// Skipped while the panel fills or reorders rows itself. Otherwise the mapping shown below
		// is saved into the row being left before the new row's mapping is loaded. Clearing fkMap
		// makes the next auto-map click search again instead of cycling through the old row's
		// candidates.
		public void rowfocusChanged(int oldRow, int newRow) {
			if (editing) return;
			storeFieldMapping(oldRow);
			fkMap = null;
			loadFieldMapping(newRow);
		}

		public void setValueAt(Object aValue, int row, int column) {
			super.setValueAt(aValue, row, column);
			if (editing) return;
			//Changing the referenced table reloads its primary keys
			if (column == byteTwo) {
				fkMap = null;
				loadPrimaryKeys(aValue);
			}
			dataChanged();
		}
	};
	private JButton btnSelectAll = GMGtm.getIconButton((byte) 7);
	private JButton btnAdd = GMGtm.getIconButton((byte) 1);
	private JButton btnDelete = GMGtm.getIconButton((byte) 2);
	private JButton btnAutoMap = GMGtm.getIconButton((byte) 9);

	private final byte byteFive = 1;
	private final byte byteSix = 2;
	
	private final String refFieldTitle = msg.getMessage("panelfk.reffield"); //$NON-NLS-1$
	private final String fkFieldTitle = msg.getMessage("panelfk.fkfield"); //$NON-NLS-1$
	/**Foreign key field mapping table */
	JTableEx fieldTable = new JTableEx(colIndexTitle+","+fkFieldTitle+","+refFieldTitle) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			super.setValueAt(aValue, row, column);
			if (editing) return;
			dataChanged();
		}
	};
	
	private LogicMetaData logicMetaData;
	private Table currentTable;	//Current table being edited
	private Connection connection;
	private DatabaseMetaData metaData;
	private FKMap fkMap;
	private int[] combineIndex;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Set the data model of the dictionary management
	 * @param lmd LogicMetaData data model
	 */
	public void setLogicMetaData(LogicMetaData lmd){
		logicMetaData = lmd;
	}

	public PanelFK() {
		initComponents();
	}

	/**
	 * If the table changes, please inform the calling party
	 */
	public abstract void dataChanged();

	/**
	 * Get the list of table names of the entire logical table, provided by the calling party
	 * @return Unique table name list
	 */
	abstract public Vector getTotalTableNames();
	
	/**
	 * Set the environment
	 */
	public void resetEnv(){
		Vector tables = getTotalTableNames();
		if (tables != null){
			// Column 2 becomes a drop-down of the known table names. Without that list it falls
			// back to free-text editing.
			fkTable.setColumnDropDown(byteTwo, tables, tables, true); 
		}else{
			fkTable.setColumnDefaultEditor(byteTwo);
		}
		updateButtonState();
	}
	
	/**
	 * Set the foreign key list, the user displays and edits the corresponding table
	 * @param t current table being edited
	 * @param lmd data dictionary of the logical table structure
	 */
	public void setForeignKeyList(Table t, LogicMetaData lmd){
		try{
			fkMap = null;
			currentTable = t;
			logicMetaData = lmd;
			// Keeps the row-focus and cell-change handlers quiet while rows are filled. The
			// finally block turns them back on even if filling fails.
			editing = true;
			fkTable.acceptText();
			fkTable.removeAllRows(); 
			List<ForeignKey> fkl = t.getForeignKeyList();
			if (fkl != null)
			{
				int count = fkl.size();
				for (int i = 0; i < count; i++)
				{
					ForeignKey fk = fkl.get(i);
					fkTable.addRow();
					fkTable.data.setValueAt(fk.getName(), i, byteOne);
					fkTable.data.setValueAt(fk.getRefTableName(), i, byteTwo);
					fkTable.data.setValueAt(fk.getFieldNameList(), i, byteThree);
					fkTable.data.setValueAt(fk.getRefFieldNameList(), i, byteFour);
				}
			}
			// Selects the first key so the mapping table has something to show. With no rows,
			// loadFieldMapping(-1) only clears the mapping table.
			if(fkTable.getRowCount() >0) {
				fkTable.setRowSelectionInterval(0,0);
			}
			
			loadFieldMapping(fkTable.getSelectedRow());
			this.resetFieldList(t.getFieldList());
			updateButtonState();
			this.resetEnv();
			
			int splitPos = SPLIT_POS;
			// Tables of type 0 get the divider at 80% of SPLIT_POS.
			if(t.getType()==Table.T_REAL)
				splitPos = (int)(splitPos * 0.8);
			splitPane.setDividerLocation(splitPos);
		}finally{
			editing = false;
		}
	}

	public void resetFieldList(List<Field> fl){
		if(fl!=null){
			Vector fieldNames = new Vector();
			for (int i=0;i<fl.size();i++){
				fieldNames.add(fl.get(i).getName());
			}
			// The foreign field column offers the current table's field names.
			fieldTable.setColumnDropDown(byteOne, fieldNames, fieldNames, true); 
		}else{
			fieldTable.setColumnDefaultEditor(byteOne);
		}
	}
	
	/**
	 * Get the foreign key list, the user saves the result of editing the table
	 * @return LogicMetaData data model structure definition of a list of foreign keys
	 */
	public List<ForeignKey> getForeignKeyList(){
		fkTable.acceptText();
		
		List<ForeignKey> list = new ArrayList<ForeignKey>();
		int count = fkTable.getRowCount();
		if (count == 0) return list;
		
		for (int i = 0; i < count; i++)
		{
			ForeignKey fk = new ForeignKey(logicMetaData);
			Object tmp = fkTable.data.getValueAt(i, byteOne);
			// Names are trimmed. The field lists are passed on as stored and may be null.
			fk.setName(tmp == null ? null : GMGtm.trimName(tmp));
			tmp = fkTable.data.getValueAt(i, byteTwo);
			fk.setRefTableName(tmp == null ? null : GMGtm.trimName(tmp));
			tmp = fkTable.data.getValueAt(i, byteThree);
			fk.setFieldNameList((List)tmp);
			
			tmp = fkTable.data.getValueAt(i, byteFour);
			fk.setRefFieldNameList((List)tmp);
			list.add(fk);
		}
		
		return list;
	}

	/**
	 * Add a foreign key
	 */
	public boolean addRow()
	{
		// Generates a name starting with "fk" that is not already in column 1.
		String name = GM.getTableUniqueName(fkTable,byteOne,fkPrefix);
		int r = fkTable.addRow();
		fkTable.data.setValueAt(name, r, byteOne);
		GMGtm.scrollTableRowToVisible(fkTable, r);
		updateButtonState();
		return true;
	}

	/**
	 * Delete a foreign key
	 */
	public boolean removeRow(){
		if (fkTable.getSelectedRow()<0){
			JOptionPane.showMessageDialog(GV.appFrame, "请选择要删除的外键。");
			return false;
		}
		int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除外键吗？", "删除", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null,null,null);
		if (option != JOptionPane.YES_OPTION) return false;		
		// The handlers stay off during deletion, and the new selection's mapping is then loaded
		// directly.
		editing = true;
		boolean removed = fkTable.deleteSelectedRows();
		editing = false;
		if (!removed) return false;
		loadFieldMapping(fkTable.getSelectedRow());
		updateButtonState();
		
		return true;
	}

	/**
	 * The foreign key is moved up
	 */
	public boolean rowUp(){
		try{
			// Keeps the focus handler from saving or reloading mappings while rows swap places. A
			// result above -1 means the row moved.
			editing = true;
			return fkTable.shiftUp() > -1;
		}finally{
			editing = false;
		}
	}
	
	/**
	 * The foreign key moves down
	 */
	public boolean rowDown(){
		try{
			editing = true;
			return fkTable.shiftDown() > -1;
		}finally{
			editing = false;
		}
	}
	
	/**
	 * Select the current panel
	 */
	public abstract void selectActiveTab();
	
	/**Get the existing names that a foreign key name must not repeat */
	public abstract Section getFieldNames();
	/**
	 * Check if the data is valid
	 * @return If the data is valid, return true, otherwise return false, and automatically locate the incorrect data
	 */
	public boolean isValidData(){
		//Check the non-empty validity of the foreign key name
		String message = fkTable.getVerifyColumnMessage(byteOne, fkNameTitle.toLowerCase());
		if (message != null){
			selectActiveTab();
			fkTable.showErrorMessage(message);
			return false;
		}
		//Check that foreign key names do not repeat the existing names
		Section existNames = getFieldNames();
		for (int i=0;i<fkTable.getRowCount();i++){
			Object name = fkTable.data.getValueAt(i, byteOne);
			for (int j=0; j<existNames.size(); j++) {
				// Names are compared ignoring case.
				if (existNames.getSection(j).equalsIgnoreCase((String)name)) {
					selectActiveTab();
					fkTable.selectRow(i);
					message = IdeCommonMessage.get().getMessage("jtableex.repeat")+fkNameTitle+"："+name;
					fkTable.showErrorMessage(message);
					return false;
				}
			}
		}
		
		//Check the foreign key name list field mapping completeness
		message = fieldTable.getVerifyColumnMessage(byteOne, fkFieldTitle.toLowerCase(), false);
		if (message != null){
			selectActiveTab();
			fieldTable.showErrorMessage(message);
			return false;
		}
		message = fieldTable.getVerifyColumnMessage(byteTwo, refFieldTitle.toLowerCase(), false);
		if (message != null){
			selectActiveTab();
			fieldTable.showErrorMessage(message);
			return false;
		}
		
		// Saves the mapping now on screen into its row, so the checks below also see unsaved
		// edits.
		storeFieldMapping(fkTable.getSelectedRow());
		//Check the field mapping list of the foreign key list
		for (int i=0;i<fkTable.getRowCount();i++){
			String fkName = (String)fkTable.data.getValueAt(i, byteOne);
			List fl = (List)fkTable.data.getValueAt(i, byteThree);
			if (fl==null){
				fkTable.setRowSelectionInterval(i, i);
				loadFieldMapping(i);
				JOptionPane.showMessageDialog(GV.appFrame, msg.getMessage("panelfk.fkmapempty", fkName));
				return false;
			}
			
			List refl = (List)fkTable.data.getValueAt(i, byteFour);
			for (int j=0;j<fl.size();j++){
				String errTitle = null;
				// A missing referenced field is reported before a missing foreign field in the
				// same pair.
				if (refl.get(j)==null ){
					errTitle = refFieldTitle;
				}else if (fl.get(j)==null){
					errTitle = fkFieldTitle;
				}
				if(errTitle!=null){
					fkTable.setRowSelectionInterval(i, i);
					loadFieldMapping(i);
					JOptionPane.showMessageDialog(GV.appFrame, msg.getMessage("panelfk.fieldempty", fkName, errTitle));
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Select the wrong data
	 * @param ed error data to locate
	 */
	public void switch2ErrorData(ErrorData ed){
		int row = ed.getRow();
		// A negative row means there is no row to locate.
		if (row>-1){
			fkTable.setRowSelectionInterval(row, row);
			loadFieldMapping(row);
		}
	}
	
	/**
	 * Temporarily store the current field mapping result into the foreign key list
	 * @param row Selected row
	 */
	private void storeFieldMapping(int row){
		if (row<0) return;

		fieldTable.acceptText();
		//Temporarily store the field list information contained in the foreign key into the selected row of the table
		List fl = null, rfl = null;
		// An empty mapping is stored as null in both columns, not as empty lists. isValidData
		// reports that as a missing mapping.
		if (fieldTable.getRowCount()>0){
			fl = new ArrayList();
			rfl = new ArrayList();
			for (int i=0;i<fieldTable.getRowCount();i++){
				Object tmp = fieldTable.data.getValueAt(i, byteOne);
				fl.add(tmp);
				
				tmp = fieldTable.data.getValueAt(i, byteTwo);
				rfl.add(tmp);
			}
		}
		// Columns 3 and 4 are the hidden field lists, the same as byteThree and byteFour.
		fkTable.data.setValueAt(fl, row, 3);
		fkTable.data.setValueAt(rfl, row, 4);
	}
	
	/**
	 * Load the foreign key field mapping from the foreign key list
	 * @param row Selected row
	 */
	@SuppressWarnings("unchecked")
	private void loadFieldMapping(int row){
		// The mapping table is cleared even when no row is selected.
		fieldTable.acceptText();
		fieldTable.removeAllRows();
		fieldTable.clearSelection();
		if (row<0) return;
		List fl = (List)fkTable.data.getValueAt(row, 3);
		List rfl = (List)fkTable.data.getValueAt(row, 4);
		// If either list is missing, the referenced table's primary keys are shown instead, with
		// the foreign field column left blank.
		if(fl!=null && rfl!=null){
			for (int i=0;i<fl.size();i++){
				fieldTable.addRow();
				fieldTable.data.setValueAt(fl.get(i), i, byteOne);
				if(rfl!=null)fieldTable.data.setValueAt(rfl.get(i), i, byteTwo);
			}
		}else{
			loadPrimaryKeys(fkTable.data.getValueAt(row, byteTwo));
		}
	}
	
	/**
	 * Load the primary keys of the specified table
	 * @param tableName table name
	 */
	private void loadPrimaryKeys(Object tableName){
		fieldTable.acceptText();
		fieldTable.removeAllRows();
		fieldTable.clearSelection();
		
		String[] pks = GMGtm.getPrimaryKeys(logicMetaData,tableName);
		if (pks!=null) {
			for (int i=0;i<pks.length;i++) {
				fieldTable.addRow();
				// Only the referenced-field column is filled; the user picks the matching foreign
				// fields.
				fieldTable.data.setValueAt(pks[i], i, byteTwo);
			}
		}
	}
		
	/**
	 * Update button status
	 */
	private void updateButtonState() {
		int row = fkTable.getSelectedRow();
		// The mapping buttons act on a selected foreign key. Auto-map also needs an active data
		// source.
		boolean enabled = row > -1;
		btnAdd.setEnabled(enabled);
		btnDelete.setEnabled(enabled);
		btnSelectAll.setEnabled(enabled);
		btnAutoMap.setEnabled(enabled && GV.dsActive != null);
	}

	/**
	 * Automatic picking of foreign key mapping
	 * @return true if a mapping was found and shown
	 * @throws Throwable
	 */
	private boolean autoFillMapping() throws Throwable{
		int row = fkTable.getSelectedRow();
		if (row < 0){
			return false;
		}
		
		Object tableName = fkTable.data.getValueAt(row, 2);
		if (!StringUtils.isValidString(tableName)){
			return false;
		}
		Table pTable = logicMetaData.getTableByName((String)tableName);
		if (pTable==null){
			return false;
		}
		
		if (GV.dsActive==null){
			return false;
		}
		if (GV.dsActive !=null && !GV.dsActive.isClosed()) {
			// Kept in fields because findFKMap and matchDataStructs run their queries through this
			// connection and its metadata.
			connection =  (Connection)GV.dsActive.getDBSession().getSession();
			if (connection==null) {
				return false;
			}
		}else {
			return false;
		}
		metaData = connection.getMetaData();
		// findFKMap also stores the result in the field fkMap, which showFKMapping reads.
		FKMap fkMap = findFKMap(pTable,currentTable);
		if (fkMap==null){
			return false;
		}
		showFKMapping();
		dataChanged();
		return true;
	}
	
	/**
	 * Show the current mapping status
	 */
	private void showFKMapping(){
		List pfList = fkMap.getPFieldList();
		List ffList = fkMap.getFFieldList();
		
		fieldTable.acceptText();
		fieldTable.removeAllRows();
		fieldTable.clearSelection();
		
		for (int i=0;i<pfList.size();i++){
			int r = fieldTable.addRow();
			// Foreign fields go to column 1 and primary fields to column 2. The two lists are read
			// at the same index.
			fieldTable.data.setValueAt(ffList.get(i), r, byteOne);
			fieldTable.data.setValueAt(pfList.get(i), r, byteTwo);
		}
	}
	
	/**
	 * Automatic access to foreign key mapping
	 * @param pTable Primary table
	 * @param fTable Foreign table
	 * @return the mapping, or null if none was found
	 * @throws Exception
	 */
	private FKMap findFKMap(Table pTable,Table fTable) throws Exception {
		// A table never maps to itself. This compares the objects themselves, not their names.
		if (pTable==fTable){
			return null;
		}
		
		List dsList1 = getColumnList(pTable,metaData,true);
		if (dsList1==null){
			return null;
		}
		List dsList2 = getColumnList(fTable,metaData,false);
		if (dsList2==null){
			return null;
		}
		fkMap = buildFKMap(dsList1, dsList2);
		if(fkMap==null){
			return null;
		}
		fkMap.setPTable(pTable.getName());
		fkMap.setFTable(fTable.getName());
		return fkMap;
	}

	/**
	 * Get the column structures of a table from the database
	 * @param t table
	 * @param md database metadata
	 * @param onlyPk only primary key columns
	 * @return the column structures, or null if there are none
	 * @throws Exception
	 */
	private List getColumnList(Table t,DatabaseMetaData md,boolean onlyPk) throws Exception {
		List pks = null;
		if (onlyPk){
			pks = t.getPK();
			if (pks==null || pks.size()==0){
				return null;
			}
		}
		String realTableName = GMGtm.getDBTableName(t.getName());
		// The catalog and schema are null, so the search is not narrowed by them. Key membership
		// uses List.contains, so key names must match the database column name exactly.
		ResultSet rs = md.getColumns(null, null,realTableName, null);
		List dsList = new ArrayList();
		while(rs.next()){
			DataStruct ds = new DataStruct();
			ds.tableName = realTableName;
			String colName = rs.getString("COLUMN_NAME");
			if (onlyPk){
				if (!pks.contains(colName)){
					continue;
				}
			}
		
			ds.colName = colName;
			ds.dataType = rs.getInt("DATA_TYPE");
			ds.decimalDigits = rs.getInt("DECIMAL_DIGITS");
			ds.columnSize = rs.getInt("COLUMN_SIZE");
			ds.numPrecRadix = rs.getInt("NUM_PREC_RADIX");
			dsList.add(ds);
		}

		rs.close();
		
		if(dsList.isEmpty()){
			return null;
		}else{
			return dsList;
		}
	}
	
	/**
	 * Building foreign key mapping
	 * @param pList primary table columns
	 * @param fList foreign table columns
	 * @return the mapping, or null if none was found
	 * @throws Exception
	 */
	private FKMap buildFKMap(List pList, List fList) throws Exception {
		FKMap fkMap= new FKMap();

		int maxSize = Math.min(pList.size(), fList.size());

		List pDsList = new ArrayList();
		List fDsList = new ArrayList();
		
		// Try field combinations from the largest size down
		for (int s = maxSize;s >= 1 ; s--) {
			// Reset for every size because combineDataSturct writes its current combination into
			// this array.
			combineIndex = new int[s];
			pDsList.clear();
			fDsList.clear();

			// Get the field combination
			combineDataSturct(pDsList, pList, pList.size(), s);
			combineDataSturct(fDsList, fList, fList.size(), s);
			if(pList.isEmpty() || fList.isEmpty()){
				continue;
			}

			for (int p = 0; p < pDsList.size(); p++) {
				for (int f = 0; f < fDsList.size(); f++) {
					DataStruct[] pDs = (DataStruct[])pDsList.get(p);
					DataStruct[] fDs = (DataStruct[])fDsList.get(f);
					fDs = matchDataStructs(pDs, fDs);
					if (fDs!=null){
						fkMap.setFieldMap(getColNames(fDs), getColNames(pDs));
					}
				}
			}
		}

		if (fkMap.isEmpty()){
			return null;
		}
		return fkMap;
	}

	private DataStruct[] matchDataStructs(DataStruct[] ds1,DataStruct[] ds2) throws Exception {
		if (ds1==null || ds2==null || ds1.length!=ds2.length){
			return null;
		}

		int[] index = new int[ds2.length];
		IntArrayList usedCols = new IntArrayList();
		// Greedy type pairing: each key column takes the first unused foreign column with the same
		// type, and each foreign column is used at most once. Other pairings among columns of the
		// same type are not tried.
		for (int i=0;i<ds1.length;i++){
			boolean sameCol = false;
			for (int j=0;j<ds2.length;j++){
				if (usedCols.containsInt(j)){
					continue;
				}
				if(sameType(ds1[i],ds2[j])){
					index[i] = j;
					usedCols.addInt(j);
					sameCol = true;
					break;
				}
			}
			if (!sameCol){
				return null;
			}
		}
		
		//Check that every non-null foreign value exists in the primary table
		StringBuffer where = new StringBuffer();
		StringBuffer fields = new StringBuffer();
		for (int i=0;i<ds1.length;i++){
			if (i>0){
				where.append(" and ");
				fields.append(" and ");
			}
			where.append(ds1[i].tableName+"."+ds1[i].colName);
			where.append(" = ");
			where.append(ds2[index[i]].tableName+"."+ds2[index[i]].colName);
			fields.append(ds2[index[i]].tableName+"."+ds2[index[i]].colName+" is not null");
		}
		// Any returned row is a foreign row whose mapped columns are all non-null but which has no
		// matching primary row. For one column the query reads: select 1 from F where F.a is not
		// null and not exists(select 1 from P where P.x = F.a).
		String sql = "select 1 from "+ds2[0].tableName+" where "+fields.toString()+" and not exists(select 1 from "+ds1[0].tableName+" where "+where.toString()+")";
		PreparedStatement pst = null;
		ResultSet rs = null;
		try{
			pst = connection.prepareStatement(sql);
			rs = pst.executeQuery();
			boolean exist = rs.next();
			if (exist){
				return null;
			}else{
				// Reordered so position i lines up with ds1[i], which lets the two name arrays
				// pair up by position.
				DataStruct[] ds3 = new DataStruct[ds2.length];
				for(int i=0;i<ds2.length;i++){
					ds3[i] = ds2[index[i]];
				}
				return ds3;
			}
		}finally{
			if (rs != null) rs.close();
			if (pst != null) pst.close();
		}
		
	}
	
	/**
	 * Whether the two fields are the same type
	 */
	private boolean sameType(DataStruct ds1, DataStruct ds2) {
		// All four column attributes must be equal. For example, VARCHAR(20) and VARCHAR(30)
		// differ in column size and do not match.
		return ds1.dataType == ds2.dataType && ds1.decimalDigits == ds2.decimalDigits && ds1.columnSize == ds2.columnSize
				&& ds1.numPrecRadix == ds2.numPrecRadix;
	}
	
	/**
	 * Get the column names of the column structures
	 * @param ds column structures
	 * @return column names
	 */
	private String[] getColNames(DataStruct[] ds){
		if (ds==null) return null;
		
		String[] names = new String[ds.length];
		for (int i=0;i<ds.length;i++){
			names[i] = ds[i].colName;
		}
		return names;
	}
	
	/**
	 * Extract m fields from n fields
	 * @param comList result list of combinations
	 * @param dsList fields to combine
	 * @param n number of fields to pick from
	 * @param m number of fields to pick
	 */
	public void combineDataSturct(List comList, List dsList, int n, int m) { 
		// Builds every m-of-n combination recursively. Slot m-1 is filled first with the highest
		// index, and lower slots take only smaller indexes. For n=3, m=2 this emits index sets
		// (1,2), (0,2), (0,1). combineIndex must be an int[m] at the top-level call. A new array
		// is built for each combination because combineIndex is overwritten as the recursion goes
		// on.
		for (int i = n; i >= m ; i--) {
			combineIndex[m-1] = i - 1;
			if (m > 1) {
				combineDataSturct(comList, dsList, i - 1, m - 1);
			}else{
				DataStruct[] comDS = new DataStruct[combineIndex.length];
				for (int c = 0;c < combineIndex.length; c++) {
					comDS[c] = (DataStruct)dsList.get(combineIndex[c]);
				}				
				comList.add(comDS);
			}
		}
	}
	// End of automatic mapping
	
	/**
	 * Initialize the interface component
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(9);
		splitPane.setDividerLocation(SPLIT_POS);
		
		JPanel panelTop = new JPanel();
		panelTop.setLayout(new GridBagLayout());
		panelTop.add(new JLabel(msg.getMessage("panelfk.fk")), GM.getGBC(byteOne, byteOne, true));
		GridBagConstraints gbc = GM.getGBC(byteTwo, byteOne, true , true);
		if(ConfigOptions.getHeaderColor() != null){
			fkTable.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		panelTop.add(new JScrollPane(fkTable),gbc);
		
		JPanel panelBottom = new JPanel();
		panelBottom.setLayout(new GridBagLayout());
		panelBottom.add(new JLabel(msg.getMessage("panelfk.fkmap")), GM.getGBC(byteOne, byteOne, true)); 
		
		gbc = GM.getGBC(byteOne, byteTwo);
		gbc.insets = new Insets(byteThree, byteThree, byteThree, byteThree);
		panelBottom.add(btnSelectAll, gbc);
		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(byteThree, byteThree, byteThree, byteThree);
		panelBottom.add(btnAdd, gbc);
		gbc = GM.getGBC(1, 4);
		gbc.insets = new Insets(byteThree, byteThree, byteThree, byteThree);
		panelBottom.add(btnDelete, gbc);
		gbc = GM.getGBC(1, 5);
		gbc.insets = new Insets(byteThree,byteThree,byteThree,8);
		panelBottom.add(btnAutoMap, gbc);
		
		gbc = GM.getGBC(2, 1, true , true);
		gbc.gridwidth = 5;
		if(ConfigOptions.getHeaderColor() != null){
			fieldTable.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		panelBottom.add(new JScrollPane(fieldTable), gbc);
		
		splitPane.add(panelTop, "top");
		splitPane.add(panelBottom, "bottom");

		//Button events for the field mapping table
		btnSelectAll.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				fieldTable.acceptText();
				fieldTable.selectAll();
			}});

		btnAdd.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				fieldTable.addRow();
				dataChanged();
			}});

		btnDelete.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				int option = JOptionPane.showOptionDialog(GV.appFrame,
						"确定要删除外键映射吗？", "删除", 
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,null,null);
				if (option != JOptionPane.YES_OPTION) return;		
				if (fieldTable.deleteSelectedRows()){
					dataChanged();
				}
			}});

		btnAutoMap.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				try{
					// The first click searches. Later clicks show the next candidate until a row
					// or table change clears fkMap.
					if (fkMap!=null){
						fkMap.showNext();
						showFKMapping();
						dataChanged();
					}else{
						autoFillMapping();
					}
				}catch(Throwable e){
					GM.showException(e);
				}
			}});

		GMGtm.initTable(fkTable);
		// The list columns only carry data for each row and are never shown.
		fkTable.setColumnVisible(refFieldListTitle,false);
		fkTable.setColumnVisible(fkFieldListTitle,false);
		GMGtm.initTable(fieldTable);
		
		updateButtonState();
	}
	

}
