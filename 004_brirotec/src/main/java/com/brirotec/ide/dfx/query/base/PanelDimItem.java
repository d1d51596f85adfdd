/*
 * Edits a list of DimItem objects in a vertical split pane: the upper table holds one dimension
 * item per row, and the lower table lists the constants of the selected upper row. Each row's
 * constant list is kept in a hidden cell of the upper table. When row focus changes, the lower
 * table is copied back into the old row's cell and the new row's cell is loaded. setDimItemList
 * fills the rows, getDimItemList builds new DimItem objects from them, and isValidData checks the
 * two required columns. The shared preventChange flag stops this syncing, and the upper table's
 * dataChanged calls, while the panel rewrites or reorders rows itself.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.DimItem;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.GCGtm;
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
 * 维表
 * 
 *
 */
public abstract class PanelDimItem extends JSplitPane implements IPanelLogic {
	private static final long serialVersionUID = 1L;
	
	/** LogicMetaData */
	private LogicMetaData lmd;

	/**
	 * 构造函数
	 */
	public PanelDimItem() {
		this(null);
	}
	
	/**
	 * 构造函数
	 * @param lmd
	 */
	public PanelDimItem(LogicMetaData lmd) {
		// The field must be assigned before init() runs, because init builds the whole component
		// tree.
		this.lmd = lmd;
		init();
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}
	
	/**
	 * Called by isValidData before an error is shown, so the failing table is brought into view.
	 */
	public abstract void selectActiveTab();
	
	/**
	 * Notified after user edits in either table and after constant add, delete or move actions
	 * that report a change.
	 */
	public abstract void dataChanged();
	
	/**
	 * Set while rows are loaded, deleted or shifted programmatically, so those writes neither fire
	 * dataChanged nor trigger the constant save/load in rowfocusChanged.
	 */
	private boolean preventChange = false;
	
	private final byte COL_TITLE = 1;
	private final byte COL_NAME = 2;
	private final byte COL_CODE_NAME = 3;
	private final byte COL_CODE_TITLE = 4;
	private final byte COL_DISP_NAME = 5;
	private final byte COL_DISP_TITLE = 6;
	/**
	 * Hidden column holding each row's constant list as a List, or null when the row has no
	 * constants.
	 */
	private final byte COL_CONST_LIST = 7;
	
	private MessageManager mm = IdeGtmMessage.get();
	
	private final String TITLE_TITLE = mm.getMessage("paneldimitem.dimtitle");
	private final String TITLE_NAME = mm.getMessage("paneldimitem.dimname");
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_CONST_LIST = "TITLE_CONST_LIST";
	JTableEx tableDim = new JTableEx(TITLE_INDEX + "," + TITLE_TITLE + "," + TITLE_NAME + "," + mm.getMessage("paneldimitem.tabledim") + "," + TITLE_CONST_LIST){
		private static final long serialVersionUID = 1L;
		
		public void setValueAt(Object aValue, int row, int column){
			// Values that isItemDataChanged reports as unchanged are dropped, so re-entering the
			// same text fires no dataChanged.
			if(!isItemDataChanged(row, column, aValue)) return;
			super.setValueAt(aValue, row, column);
			if(preventChange) return;
			dataChanged();
		}
		
		/* (non-Javadoc)
		 * @see com.brirotec.ide.dfx.query.swing.JTableEx#doubleClicked(int, int, int, int, java.awt.event.MouseEvent)
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col,MouseEvent e) {
			switch(col){
			// Only the title columns open the text-edit dialog on double-click; the other columns
			// keep their normal editing.
			case COL_TITLE:
			case COL_CODE_TITLE:
			case COL_DISP_TITLE:
				GM.dialogEditTableText(tableDim, row, col);
			}
		}

		/* (non-Javadoc)
		 * @see com.brirotec.ide.dfx.query.swing.JTableEx#rowfocusChanged(int, int)
		 */
		@Override
		public void rowfocusChanged(int oldRow, int newRow) {
			if(preventChange) return;
			// Order matters: the lower table still shows oldRow's constants, so they must be saved
			// before showConstList replaces them with newRow's.
			saveConstList(oldRow);
			showConstList(newRow);
		}
		
	};
	
	private final String TITLE_CONST = "常数";
	private final int COL_CONST = 1;
	private JTableEx tableConst = new JTableEx(TITLE_INDEX + "," + TITLE_CONST){
		private static final long serialVersionUID = 1L;
		
		public void setValueAt(Object aValue, int row, int column){
			if(!isItemDataChanged(row, column, aValue)) return;
			super.setValueAt(aValue, row, column);
			dataChanged();
		}
		
		/* (non-Javadoc)
		 * @see com.brirotec.ide.dfx.query.swing.JTableEx#doubleClicked(int, int, int, int, java.awt.event.MouseEvent)
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col,MouseEvent e) {
			switch(col){
			case COL_CONST:
				// dataChanged fires only when the dialog reports that the text was applied.
				if(GM.dialogEditTableText(this, row, col)) dataChanged();
				break;
			default:
				return;
			}
		}
	};
	
	private JButton jBAdd = GMGtm.getIconButton((byte) 1);
	private JButton jBDelete = GMGtm.getIconButton((byte) 2);
	private JButton jBUp = GMGtm.getIconButton((byte) 3);
	private JButton jBDown = GMGtm.getIconButton((byte) 4);
	
	/**
	 * 设置维项
	 * @param dil
	 */
	public void setDimItemList(List<DimItem> dil){
		try{
			// The flag is reset in the finally block, so an exception during loading cannot leave
			// change tracking switched off.
			preventChange = true;
			// Commits any pending cell edit first, so it is not written into the table after the
			// rows are replaced.
			tableDim.acceptText();
			tableDim.removeAllRows();
			tableDim.clearSelection();
			if(dil != null){
				for(int i = 0; i < dil.size(); i++){
					DimItem di = dil.get(i);
					tableDim.addRow();
					tableDim.data.setValueAt(di.getName(), i, COL_TITLE);
					tableDim.data.setValueAt(di.getDimName(), i, COL_NAME);
					tableDim.data.setValueAt(di.getCodeCol(), i, COL_CODE_NAME);
					tableDim.data.setValueAt(di.getCodeTitle(), i, COL_CODE_TITLE);
					tableDim.data.setValueAt(di.getDispCol(), i, COL_DISP_NAME);
					tableDim.data.setValueAt(di.getDispTitle(), i, COL_DISP_TITLE);
					tableDim.data.setValueAt(di.getConstList(), i, COL_CONST_LIST);
				}
			}
			// With a non-empty list the first row is selected; with an empty one getSelectedRow
			// returns -1, and showConstList then just clears the lower table.
			if(tableDim.getRowCount() > 0) tableDim.setRowSelectionInterval(0, 0);
			showConstList(tableDim.getSelectedRow());
			enableBottom();
		}finally{
			preventChange = false;
		}
	}
	
	/**
	 * 设置数据表字段
	 * @param ddFields
	 */
	public void setDropDownFields(Vector ddFields){
		if(ddFields != null){
			tableDim.setColumnDropDown(COL_CODE_NAME, ddFields, ddFields, true);
			tableDim.setColumnDropDown(COL_DISP_NAME, ddFields, ddFields, true);
		}else{
			tableDim.setColumnDefaultEditor(COL_CODE_NAME);
			tableDim.setColumnDefaultEditor(COL_DISP_NAME);
		}
	}
	
	/**
	 * 获取维项列表
	 * @return
	 */
	public List<DimItem> getDimItemList(){
		tableDim.acceptText();
		// Edits in the lower table reach the hidden cell only on row change, so the selected row
		// is saved here before the rows are read.
		saveConstList(tableDim.getSelectedRow());
		int count = tableDim.getRowCount();
		// An empty table yields null rather than an empty list.
		if(count == 0) return null;
		List<DimItem> dil = new ArrayList<DimItem>();
		for(int i = 0; i < count; i++){
			DimItem di = new DimItem();
			// Title and name are trimmed without a null check, while the four code and display
			// columns keep null when their cell is empty.
			di.setName(GMGtm.trimName(tableDim.data.getValueAt(i, COL_TITLE)));
			di.setDimName(GMGtm.trimName(tableDim.data.getValueAt(i, COL_NAME)));
			Object tmp = tableDim.data.getValueAt(i, COL_CODE_NAME);
			di.setCodeCol(tmp == null ? null : GMGtm.trimName(tmp));
			tmp = tableDim.data.getValueAt(i, COL_CODE_TITLE);
			di.setCodeTitle(tmp == null ? null : GMGtm.trimName(tmp));
			tmp = tableDim.data.getValueAt(i, COL_DISP_NAME);
			di.setDispCol(tmp == null ? null : GMGtm.trimName(tmp));
			tmp = tableDim.data.getValueAt(i, COL_DISP_TITLE);
			di.setDispTitle(tmp == null ? null : GMGtm.trimName(tmp));
			di.setConstList((List)tableDim.data.getValueAt(i, COL_CONST_LIST));
			dil.add(di);
		}
		return dil;
	}
	
	/* (non-Javadoc)
	 * @see com.brirotec.ide.dfx.query.base.IPanelLogic#addRow()
	 */
	public boolean addRow() {
		int r = tableDim.addRow();
		GMGtm.scrollTableRowToVisible(tableDim, r);
		enableBottom();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.brirotec.ide.dfx.query.base.IPanelLogic#removeRow()
	 */
	public boolean removeRow() {
    	int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除维项吗？", "删除", JOptionPane.YES_NO_OPTION, 
    			JOptionPane.QUESTION_MESSAGE, null, null, null);	
	    // Any answer other than Yes cancels the deletion.
	    if (option != JOptionPane.YES_OPTION) return false;
	    // Row-focus syncing is muted during the delete, and the lower table is then reloaded from
	    // whichever row is selected afterwards.
	    preventChange = true;
	    boolean removed = tableDim.deleteSelectedRows();
	    preventChange = false;
	    showConstList(tableDim.getSelectedRow());
	    enableBottom();
	    return removed;
	}
	
	private void showConstList(int row){
		tableConst.acceptText();
		tableConst.removeAllRows();
		// The lower table has already been emptied, so a negative row leaves it blank.
		if(row < 0) return;
		List list = (List)tableDim.data.getValueAt(row, COL_CONST_LIST);
		if(list != null){
			for(int i = 0; i < list.size(); i++){
				tableConst.addRow();
				tableConst.data.setValueAt(list.get(i), i, COL_CONST);
			}
		}else{
			return;
		}
	}
	
	private void saveConstList(int row){
		if(row < 0) return;
		tableConst.acceptText();
		int count = tableConst.getRowCount();
		List list = null;
		// An empty lower table stores null, not an empty list, and blank cells are skipped. For
		// example, three rows with one blank save a two-element list.
		if(count > 0){
			list = new ArrayList();
			for(int i = 0; i < count; i++){
				Object val = tableConst.data.getValueAt(i, COL_CONST);
				if(val != null) list.add(val);
			}
		}
		tableDim.data.setValueAt(list, row, COL_CONST_LIST);
	}
	
	/* (non-Javadoc)
	 * @see com.brirotec.ide.dfx.query.base.IPanelLogic#rowUp()
	 */
	public boolean rowUp() {
		// Muting the flag keeps rowfocusChanged from saving or reloading while the row moves; the
		// row's constants move with it because they sit in its hidden cell.
		preventChange = true;
		boolean isUp = tableDim.shiftUp() > -1;
		preventChange = false;
	    return isUp;
	};
	
	/* (non-Javadoc)
	 * @see com.brirotec.ide.dfx.query.base.IPanelLogic#rowDown()
	 */
	public boolean rowDown() {
		preventChange = true;
		boolean isDown = tableDim.shiftDown() > -1;
		preventChange = false;
	    return isDown;
	}

	public boolean isValidData(){
		// Title is checked before name, and only the first failing column is reported.
		String message = tableDim.getVerifyColumnMessage(COL_TITLE, TITLE_TITLE.toLowerCase());
		if(message != null) {
			selectActiveTab();
			tableDim.showErrorMessage(message);
			return false;
		}
		message = tableDim.getVerifyColumnMessage(COL_NAME, TITLE_NAME.toLowerCase());
		if(message != null) {
			selectActiveTab();
			tableDim.showErrorMessage(message);
			return false;
		}
		return true;
	}

	private void init(){
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// This initial position is overwritten below, once the panel is built.
		setDividerLocation(SPLIT_POS);
		
		JPanel panelTop = new JPanel();
		panelTop.setLayout(new GridBagLayout());
		panelTop.add(new JLabel(GCGtm.TITLE_DIM_ITEM), GM.getGBC(1, 1, true));
		panelTop.add(new JLabel(mm.getMessage("paneldimitem.notice")), GM.getGBC(1, 2));
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		if(ConfigOptions.getHeaderColor() != null) tableDim.setSelectionBackground(ConfigOptions.getHeaderColor());
		panelTop.add(new JScrollPane(tableDim), gbc);
		
		JPanel panelBottom = new JPanel(new GridBagLayout());
		panelBottom.add(new JLabel("常数列表"), GM.getGBC(1, 1, true));
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(jBAdd, gbc);
		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(jBDelete, gbc);
		gbc = GM.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(jBUp, gbc);
		gbc = GM.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelBottom.add(jBDown, gbc);
		
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		if(ConfigOptions.getHeaderColor() != null) tableConst.setSelectionBackground(ConfigOptions.getHeaderColor());
		panelBottom.add(new JScrollPane(tableConst), gbc);
		
		this.add(panelTop, "top");
		this.add(panelBottom, "bottom");
		
		// Half the application frame's height, e.g. a 700-pixel frame puts the divider at 350.
		int split_pos = (new Double(0.5 * GV.appFrame.getHeight())).intValue();
		this.setDividerLocation(split_pos);
		
		GMGtm.initTable(tableDim);
		GMGtm.initTable(tableConst);
		
		jBAdd.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				tableConst.requestFocusInWindow();
				int row = tableConst.addRow();
				// Each new constant gets a name from GM.getTableUniqueName, based on the same
				// prefix and the constant column, before dataChanged is fired.
				String newName = GM.getTableUniqueName(tableConst, COL_CONST, "常数");
				tableConst.data.setValueAt(newName, row, COL_CONST);
				GMGtm.scrollTableRowToVisible(tableConst, row);
				dataChanged();
			}
		});
		jBDelete.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
		    	int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除常数吗？", "删除", JOptionPane.YES_NO_OPTION, 
		    			JOptionPane.QUESTION_MESSAGE, null, null, null);	
			    if (option != JOptionPane.YES_OPTION) return;
			    tableConst.requestFocusInWindow();
			    // dataChanged fires only if a row was actually removed.
			    if(tableConst.deleteSelectedRows()) dataChanged();
			}
		});
		jBUp.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				tableConst.requestFocusInWindow();
				// shiftUp and shiftDown return -1 when nothing moved, so dataChanged fires only on
				// a real move.
				if(tableConst.shiftUp() > -1) dataChanged();
			}
		});
		jBDown.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				tableConst.requestFocusInWindow();
				if(tableConst.shiftDown() > -1) dataChanged();
			}
		});
		
		// Hidden by title, so the constant list stays in the model but never appears as a column.
		tableDim.setColumnVisible(TITLE_CONST_LIST, false);
		
		enableBottom();
	}
	
	/**
	 * The four constant buttons act on the constant list of the selected upper row, so they are
	 * enabled only when a row is selected (getSelectedRow above -1).
	 */
	private void enableBottom(){
		int row = tableDim.getSelectedRow();
		boolean enabled = row > -1;
		jBAdd.setEnabled(enabled);
		jBDelete.setEnabled(enabled);
		jBUp.setEnabled(enabled);
		jBDown.setEnabled(enabled);
	}
}
