/*
 * Shows a code cell as the joined display text of the lookup row holding that code. locateRow
 * finds the row by comparing the code column with the value, and
 * ESJComboBoxTableEditor.getDispValue builds the text. A value with no matching row is shown as
 * its own text, or as empty for null.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.dm.ListRef;
import com.brirotec.dm.Record;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class ESJComboBoxTableRenderer extends JTextField implements TableCellRenderer, ICellComponent {
	private JTableEx table;
	private ListRef listRef;
	
	public ESJComboBoxTableRenderer(JTableEx table, ListRef listRef) {
		this.table = table;
		this.listRef = listRef;
		setBorder(null);//取消单元格边框
	}
	
	/**
	 * Returns the first row whose code equals the value or, for values that are not Records, the
	 * value's toString. A Record is matched by its last field value. Null codes are skipped and -1
	 * means no match; for example, Integer 4 matches a code "4" through toString.
	 */
	public static int locateRow(JTableEx table, ListRef listRef, Object value) {
		int row = -1; //定位行
		int codeIdx = table.getColumnIndex(listRef.getCodeColName(), true);
		for (int i = 0; i < table.getRowCount(); i++) {
			Object cellValue = table.data.getValueAt(i, codeIdx);
			if (cellValue == null) {
				continue;
			}
			if (value instanceof Record) {
				Object[] recFdVals = ((Record) value).getAllFieldValues();
				if(cellValue.equals(recFdVals[recFdVals.length-1])){//等值,取最后一个字段
					return i;
				}
			} else if (cellValue.equals(value) || (value != null && cellValue.equals(value.toString()))) {//直接与显示值做比较
				return i;
			}
		}
		return row;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component component = getCellComponent(value);
		CellAppr cellAppr = CellAppr.getCellAppr(table, isSelected);
		
		return cellAppr.apply(component);
	}

	public Component getCellComponent(Object value) {
		//定位与显示
		int locateRow = locateRow(table, listRef, value);
		
		String displayValue;//显示值
		if (locateRow==-1) {
			if (value==null) {
				displayValue = "";
			}else {
				displayValue = String.valueOf(value);//非类型兼容
			}
		} else {
			displayValue = ESJComboBoxTableEditor.getDispValue(table, listRef, locateRow);
		}
		
		setText(displayValue);//显示
		return this;
	}

	public void setCellEditable(boolean cellEditable) {
		
	}

	public String getStringValue() {
		return "";
	}
}
