/*
 * A combo box that edits a cell by picking a row from a lookup table. Only the ListRef's display
 * columns stay visible, and the UI's popup shows the table in place of a list. The selected item
 * is a row's display text: its display columns joined by GC.SEPERATOR. The value handed back to
 * the editing table is that row's code column. getCellComponent maps an incoming code to a row,
 * and getCellEditorValue maps the selected text back to a row and reads its code.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.app.common.Section;
import com.brirotec.dm.ListRef;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.EventObject;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class ESJComboBoxTableEditor extends JComboBox implements TableCellEditor, ICellComponent {
	private JTableEx table; //表格
	ListRef listRef; //ListRef
	/**
	 * Found by setTable from the code column name, and used as the column of table.data from which
	 * codes are read.
	 */
	int codeColumnIndex = -1; //编码列索引
	private boolean cellEditable = true;
	/**
	 * Holds a single listener; a later add replaces the earlier one.
	 */
	private CellEditorListener cellEditorListener;
	
	public ESJComboBoxTableEditor(JTableEx table, ListRef listRef) {
		this.listRef = listRef;
		this.table = table;
		setTable(table);
	}
	
	/**
	 * Disables the table and hides every column not named in the display columns. It then
	 * reinstalls the UI so that the popup is built for this table.
	 */
	public void setTable(JTableEx tableEx) {
		tableEx.setEnabled(false);
		
		int columnCount = tableEx.getColumnCount();
		Section hideSection = new Section();//要隐藏的列
		for (int i = 0; i < columnCount; i++) {
			TableColumn column = tableEx.getColumn(i);
			if (!this.isDispColumn(column)) {//备选显示字段
				hideSection.addSection(column.getIdentifier().toString());
			}
		}
		codeColumnIndex = tableEx.getColumnIndex(listRef.getCodeColName());

		//隐藏非显示的列
		for (int i = 0; i < hideSection.size(); i++) {
			tableEx.hideColumn(hideSection.get(i));
		}
		updateUI();
	}
	
	//是否显示列
	private boolean isDispColumn(TableColumn column) {
		String[] dispColNames = listRef.getDispColNames();
		for (int i = 0; i < dispColNames.length; i++) {
			// String.equals against the column identifier, so an identifier that is not a String
			// never matches.
			if(dispColNames[i].equals(column.getIdentifier())) {
				return true;
			}
		}
		return false;
	}
	
	public JTableEx getTable() {
		return table;
	}
	
	//定位值行
	public int locateRow(String title) {//配置中可见列全部的编码,全字符串,例如 2013,2013年
		// Splits the title by GC.SEPERATOR and returns the first row whose display columns equal
		// the parts in order, or -1. For example, with display columns b, c, d, the title 2 SEP 3
		// SEP x3 matches row 0 of the demo.
		Section seprateValue = new Section(title, GC.SEPERATOR);
		
		String[] dispColNames = listRef.getDispColNames();
		for (int row = 0; row < table.getRowCount(); row++) {
			boolean equals = true;
			for (int i = 0; i < dispColNames.length; i++) {
				int viewCol = table.getColumnIndex(dispColNames[i]);
				Object cellValue = table.getValueAt(row, viewCol);
				// Every display column must match, and the check is string-wise, so a cell holding
				// 2013 matches the part "2013".
				equals = equals && cellValue.toString().equals(seprateValue.get(i)); 
			}
			if(equals){
				return row;
			}
		}
		return -1;
	}

	/**
	 * Builds the title that locateRow parses: the row's display values joined by GC.SEPERATOR with
	 * none after the last, so 2, 3 and x3 become 2 SEP 3 SEP x3.
	 */
	public static String getDispValue(JTableEx table, ListRef listRef, int row) {
		String[] dispColNames = listRef.getDispColNames(); //按照 去找出列索引 比较准确

		StringBuffer value = new StringBuffer();
		for (int i = 0; i < dispColNames.length; i++) {
			int colIdx = table.getColumnIndex(dispColNames[i]);
			value.append(table.getValueAt(row, colIdx));
			if(i<dispColNames.length-1){
				value.append(GC.SEPERATOR);
			}
		}
		return value.toString();
	}
	
	/**
	 * A String is taken as a title and located, and a Number is taken as a row index and turned
	 * into its title. Either way the table row is selected and the model receives the title, never
	 * the number. Other types are ignored.
	 */
	public void setSelectedItem(Object anObject) {
		if(anObject instanceof String){
			int row = locateRow((String)anObject);//行号
			table.selectRow(row);
			
			getModel().setSelectedItem(anObject);
		}else if(anObject instanceof Number){
			int row = ((Number) anObject).intValue();
			table.selectRow(row);
			
			String title = getDispValue(table, listRef, row);
			getModel().setSelectedItem(title);
		}
	}
	
	//**************************************************************************************************
	public void updateUI() {
		// Chooses the popup UI by the look and feel's default combo UI. The MetalComboBoxUI check
		// must come first because MetalComboBoxUI is a subclass of BasicComboBoxUI.
		ComboBoxUI wb = (ComboBoxUI) UIManager.getUI(this);
		ComboBoxUI cui=null;

		if(wb instanceof MetalComboBoxUI) {
			cui=new MetalJTreeComboBoxUI_2();
		}else if(wb instanceof BasicComboBoxUI) {
			cui=new MotifJTreeComboBoxUI_2();
		}else {
			cui=new WindowsJTreeComboBoxUI_2();
		}
		setUI(cui);
	}
	
	class MetalJTreeComboBoxUI extends MetalComboBoxUI {
		protected ComboPopup createPopup() {
			return new JTableExPopup(comboBox);
		}
	}
	
	class WindowsJTreeComboBoxUI extends BasicComboBoxUI {
		protected ComboPopup createPopup() {
			return new JTableExPopup(comboBox);
		}
	}

	class MotifJTreeComboBoxUI extends BasicComboBoxUI {
		protected ComboPopup createPopup() {
			return new JTableExPopup(comboBox);
		}
	}

	class MotifJTreeComboBoxUI_2 extends BasicComboBoxUI {
		protected ComboPopup createPopup() {
			return new TableExComboPopup(comboBox);
		}
	}

	class WindowsJTreeComboBoxUI_2 extends BasicComboBoxUI {
		protected ComboPopup createPopup() {
			return new TableExComboPopup(comboBox);
		}
	}

	class MetalJTreeComboBoxUI_2 extends MetalComboBoxUI {
		protected ComboPopup createPopup() {
			return new TableExComboPopup(comboBox);
		}
	}
	
	/**
	 * Demo with a four-column table whose code column is a and display columns are b, c and d, so
	 * column a is hidden and rows show as joined titles.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame("JTreeComboBox Demo");
        Container cp = f.getContentPane();
        cp.setLayout(new FlowLayout());

        JTableEx table = new JTableEx("a,b,c,d");
        table.addRow(new String[]{"1", "2", "3", "x" + 3});
        table.addRow(new String[]{"4", "5", "6", "t" + 3});
        table.addRow(new String[]{"7", "8", "9", "y" + 3});
        
        ListRef listRef = new ListRef();
        listRef.setCodeColName("a");
        listRef.setDispColNames(new String[]{"b","c","d"});
        
		ESJComboBoxTableEditor cbt = new ESJComboBoxTableEditor(table, listRef);
        cbt.setPreferredSize(new Dimension(250,21));
        cp.add(cbt);

		f.setVisible(true);
        f.setSize(400,300);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public void cancelCellEditing() {
		
	}

	/**
	 * Notifies the one registered listener so that the table can commit the value from
	 * getCellEditorValue.
	 */
	public boolean stopCellEditing() {
		if(cellEditorListener!=null) {
			cellEditorListener.editingStopped(new ChangeEvent(this));
		}
		return true;
	}

	public Object getCellEditorValue() {
		String selectedTitle = (String)getSelectedItem();
		if (selectedTitle==null) {
			return null;
		}
		// Maps the selected title back to its row and reads the code there; in the demo, row 0's
		// title yields "1".
		int row = locateRow(selectedTitle);
		return table.data.getValueAt(row, codeColumnIndex);
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	public void addCellEditorListener(CellEditorListener l) {
		cellEditorListener = l;
	}

	public void removeCellEditorListener(CellEditorListener l) {
		
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		return getCellComponent(value);
	}

	/**
	 * Selects the row whose code equals the value. If several rows match, the last one wins; if
	 * none matches, the selection is cleared.
	 */
	public Component getCellComponent(Object value) {
		setEnabled(cellEditable);//显示禁止,来源于表格的属性
		getModel().setSelectedItem(null);
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			// Matching uses the code value and equals: in the demo, value "4" selects row 1 and
			// shows its title.
			Object code = table.data.getValueAt(i, codeColumnIndex);
			if(code != null && code.equals(value)) {
				setSelectedItem(new Integer(i));
			}
		}
		return this;
	}

	public void setCellEditable(boolean cellEditable) {
		this.cellEditable = cellEditable;
	}

	/**
	 * Returns the code as text, not the displayed title, or null when nothing is selected.
	 */
	public String getStringValue() {
		Object selectedTitle = getCellEditorValue();
		if (selectedTitle==null) {
			return null;
		}
		return selectedTitle.toString();
	}
}
