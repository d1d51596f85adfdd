/*
 * Edits a list of pseudo fields in a single grid of name, source and data type, converting between
 * PseudoField objects and table rows. setPseudoFieldList loads the rows with preventChange raised
 * so loading is not reported, and getPseudoFieldList builds new PseudoField objects from the rows.
 * The type column stores TypesEx type codes plus code 0 for automatic inference. Conversion maps
 * these codes to and from SQL types, keeping 0 as 0 in both directions. Subclasses supply the
 * change callback, tab selection, and the set of names that pseudo field names must not repeat.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.ide.dfx.query.common.TypesEx;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * 生成字段列表
 *
 */
public abstract class PanelPseudoField extends JScrollPane implements IPanelLogic  {
	private static final long serialVersionUID = 1L;
	private boolean preventChange = false;

	private MessageManager mm = IdeGtmMessage.get();
	/**
	 * Prefix from which addRow derives unique names for new rows.
	 */
	private final String PRE_NAME = mm.getMessage("paneltable.gf");
	/**
	 * Column indexes: column 0 is the row index, followed by name, source and type.
	 */
	private final byte COL_NAME= 1;
	private final byte COL_SOURCE = 2;
	private final byte COL_TYPE = 3;

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_NAME=GCGtm.TITLE_NAME;
	private final String TITLE_SOURCE = mm.getMessage("panelmeasure.source");
	private final String TITLE_TYPE = mm.getMessage("panelmeasure.datatype");

	JTableEx tableMea = new JTableEx(TITLE_INDEX+","+TITLE_NAME+","+TITLE_SOURCE+","+TITLE_TYPE) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if(!isItemDataChanged(row, column, aValue)) return;  //如果数据不变化，不设置
			super.setValueAt(aValue, row, column);
			// Loads and row moves stop here after storing the value, so they are not reported as
			// changes.
			if(preventChange) return;
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch(col){
			// Name and source cells open a text dialog on double click; the type column keeps its
			// dropdown.
			case COL_NAME:
			case COL_SOURCE:
				if(GM.dialogEditTableText(tableMea, row, col)){
					dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * Passed to every PseudoField built by getPseudoFieldList; it stays null after the no-argument
	 * constructor until setLogicMetaData is called.
	 */
	private LogicMetaData lmd;
	
	public PanelPseudoField() {
		this(null);
	}
	public PanelPseudoField(LogicMetaData lmd) {
		this.lmd = lmd;
		init();
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public abstract void dataChanged();

	public void setPseudoFieldList(List<PseudoField> mml) {
		// Rows are written through tableMea.data, bypassing the overridden setValueAt; any
		// non-zero SQL type is stored as its TypesEx code.
		try {
			preventChange = true;
			tableMea.acceptText();
			tableMea.removeAllRows();
			if(mml != null) {
				for (int i = 0; i < mml.size(); i++) {
					// In this loop, and in getPseudoFieldList, the local mm is a PseudoField that
					// hides the MessageManager field of the same name.
					PseudoField mm = mml.get(i);
					tableMea.addRow();
					tableMea.data.setValueAt(mm.getName(), i, COL_NAME);
					tableMea.data.setValueAt(mm.getSource(), i, COL_SOURCE);
					byte type;
					if(mm.getDataType()==0){ //0表示自动推断
						type = 0;
					}else {
						type = TypesEx.getTypeBySQLType(mm.getDataType());
					}
					tableMea.data.setValueAt(new Byte(type), i, COL_TYPE);
				}
			}
		} finally {
			preventChange = false;
		}
	}

	public List<PseudoField> getPseudoFieldList() {
		// Returns a new list in every case, empty when the grid has no rows; names pass through
		// GMGtm.trimName, and a null cell stays null.
		tableMea.acceptText();
		int count = tableMea.getRowCount();
		List<PseudoField> mml = new ArrayList<PseudoField>();
		if(count == 0) return mml;
		for (int i = 0; i < count; i++) {
			PseudoField mm = new PseudoField(lmd);
			Object tmp = tableMea.data.getValueAt(i, COL_NAME);
			mm.setName(tmp == null ? null : GMGtm.trimName(tmp));

			tmp = tableMea.data.getValueAt(i, COL_SOURCE);
			mm.setSource(tmp == null ? null : (String)tmp);

			// The type cell holds a Byte from the dropdown or a String if typed; a code other than
			// 0 is stored as its SQL type. Anything not parsable as a byte leaves 0, which means auto.
			tmp = tableMea.data.getValueAt(i, COL_TYPE);
			int dataType = 0;
			if(tmp instanceof Byte){
				byte type = ((Byte)tmp).byteValue();
				dataType = type == 0 ? 0 : TypesEx.getSQLType(type);
			}else if(tmp instanceof String){
				try{
					byte type = Byte.parseByte((String)tmp);
					dataType = type == 0 ? 0 : TypesEx.getSQLType(type);
				}catch(Exception x){

				}
			}
			mm.setDataType(dataType);
			mml.add(mm);
		}
		return mml;
	}

	private void init() {
		if(ConfigOptions.getHeaderColor() != null){
			tableMea.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		this.getViewport().add(tableMea, null);
		GMGtm.initTable(tableMea);

		Vector codes = TypesEx.listCodeTypes(true);
		Vector disps = TypesEx.listDispTypes(true);
		// Code 0 is appended last, so the automatic option appears after the listed types; addRow
		// gives new rows this code.
		codes.add(new Byte((byte)0));
		disps.add(mm.getMessage("panelpf.dtauto"));
		tableMea.setColumnDropDown(COL_TYPE, codes, disps);
	}

	public boolean addRow() {
		// The unique name is computed before the row is added, from the names already in the name
		// column with PRE_NAME as prefix.
		String name = GM.getTableUniqueName(tableMea, COL_NAME, PRE_NAME);
		int row = tableMea.addRow();
		tableMea.data.setValueAt(name, row, COL_NAME);
		tableMea.data.setValueAt(new Byte((byte)0), row, COL_TYPE);

		GMGtm.scrollTableRowToVisible(tableMea, row);
		return true;
	}

	public abstract void selectActiveTab();
	public abstract Section getFieldNames();

	public boolean isValidData() {

		// Checks names first, then compares each name with getFieldNames ignoring case, then
		// checks sources. The first failure switches tab and shows a message; for example, a
		// pseudo field named amount fails when getFieldNames contains Amount.
		String message = tableMea.getVerifyColumnMessage(COL_NAME, TITLE_NAME.toLowerCase());
		if(message!=null){
			this.selectActiveTab();
			tableMea.showErrorMessage(message);
			return false;
		}

		Section existNames=this.getFieldNames();
		for(int i=0;i<tableMea.getRowCount();i++){
			Object name = tableMea.data.getValueAt(i, COL_NAME);
			for(int j=0;j<existNames.size();j++){
				if(existNames.getSection(j).equalsIgnoreCase((String)name)){//忽略大小写
					this.selectActiveTab();
					tableMea.selectRow(i);
					message = IdeCommonMessage.get().getMessage("jtableex.repeat")+TITLE_NAME+"："+name;
					tableMea.showErrorMessage(message);
					return false;
				}
			}
		}

		message = tableMea.getVerifyColumnMessage(COL_SOURCE, TITLE_SOURCE.toLowerCase(), false);
		if(message != null){
			this.selectActiveTab();
			tableMea.showErrorMessage(message);
			return false;
		}

		return true;
	}

	public boolean removeRow() {
		// Needs a selected row and a Yes answer; returns whether any rows were deleted.
		if(tableMea.getSelectedRow() < 0){
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("panelpf.selectpf"));
			return false;
		}
		int option=JOptionPane.showOptionDialog(GV.appFrame, mm.getMessage("panelpf.querydel"),
				mm.getMessage("panelpf.del"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		if (option != JOptionPane.YES_OPTION ) {
			return false;
		}

		return tableMea.deleteSelectedRows();
	}

	public boolean rowDown() {
		try{
			// Any cell writes made by the move are not reported; the result is true when a row was
			// moved.
			preventChange = true;
			return  tableMea.shiftRowDown(-1) > -1;
		}finally{
			preventChange = false;
		}
	}

	public boolean rowUp() {
		try{
			preventChange = true;
			return tableMea.shiftRowUp(-1) > -1;
		}finally{
			preventChange = false;
		}
	}

}
