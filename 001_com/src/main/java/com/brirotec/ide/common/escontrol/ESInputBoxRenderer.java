/*
 * Shows a cell value as read-only text in a JTextField. In double mode it shows two fields joined
 * by a " - " panel, filled from the first two comma parts. The constructor fixes the data type and
 * a formatter built from the pattern. Each paint call refills the same fields and then applies the
 * table's selection appearance through CellAppr.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.app.common.AppUtil;
import com.brirotec.common.StringUtils;
import com.brirotec.common.Types;
import com.brirotec.dm.InputBox;
import com.brirotec.ide.common.GM;

import java.awt.Component;
import java.text.Format;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class ESInputBoxRenderer implements TableCellRenderer, ICellComponent{
	private boolean doubleInput;
	
	/**
	 * Stays 0 when no InputBox is given, and then the formatter and the alignment are derived from
	 * type 0.
	 */
	byte dataType = 0; //字段数据类型
	Format formatter = null; //格式化格式

	/**
	 * One field pair per renderer instance, overwritten on every call, so a returned component
	 * shows only the latest cell.
	 */
	JTextField textField = new JTextField();
	JTextField textField2 = new JTextField();
	
	//--------------------构造函数--------------
	public ESInputBoxRenderer() {
		this(null, false, null);
	}
	public ESInputBoxRenderer(InputBox inputBox, boolean double_, String pattern) {
		this.doubleInput = double_;
		if (inputBox != null) {
			this.dataType = inputBox.getDataType();
		}

		//格式化
		formatter = AppUtil.getFormatter( pattern, dataType);
	}

	//--------------------方法细则--------------
	public void setCellEditable(boolean editable) {
	}

	public String getStringValue() {
		return "";
	}

	//--------------------重载基础方法--------------
	public Component getTableCellRendererComponent(JTable table, Object value,
												   boolean isSelected, boolean hasFocus, int row, int column ) {
		Component component = getCellComponent(value);
		CellAppr cellAppr = CellAppr.getCellAppr(table, isSelected);
				
		return cellAppr.apply(component);
	}
	
	public Component getCellComponent(Object value) {
		if (doubleInput) {
			if (StringUtils.isValidString(value)) {
				// Only the first two comma parts are shown: "3,7,9" fills 3 and 7, and "3" leaves
				// the second box empty.
				String text = (String)value;
				String[] texts = text.split(",");
				textField.setText(texts[0]);
				textField2.setText(texts.length > 1 ? texts[1] : "");
			} else {
				textField.setText("");
				textField2.setText("");
			}
			// A new panel is built on each call around the same two fields.
			return ESInputBoxEditor.getDoublePanel(textField, textField2);			
		}
		
		String cellText = "";
		if(formatter!=null){
			// A formatting failure is swallowed so that the value falls back to plain text below.
			try{
				cellText = formatter.format(value);
			}catch(Exception x){
			}
		}
		if (cellText=="" && value != null) {//没有格式化
			cellText = GM.renderValueText(value);
		}
		if (Types.isNumberType(dataType)) {
			textField.setHorizontalAlignment(JTextField.RIGHT); 
		} else {
			textField.setHorizontalAlignment(JTextField.LEFT); 
		}
		// Padding goes on the side the text is aligned to. Right-aligned numbers get a trailing
		// space, so "12" becomes "12 ", and other text gets a leading one.
		if (StringUtils.isValidString(cellText)) {//避免紧贴边框,人为添加空格
			if (Types.isNumberType(dataType)) {
				cellText += " ";
			} else {
				cellText = " " + cellText;
			}
		}		
		textField.setText(cellText);//避免紧贴边框而不美观
		return textField;
	}	
}
