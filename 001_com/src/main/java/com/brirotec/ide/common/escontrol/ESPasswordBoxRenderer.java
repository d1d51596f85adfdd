/*
 * Paints a cell as a masked JPasswordField. In double mode it uses two masked fields in the panel
 * from ESPasswordBoxEditor.getDoublePasswordPanel. The same fields are refilled on each call, and
 * the table's selection appearance is applied afterwards.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.common.StringUtils;

import java.awt.Component;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 *密码框渲染器
 *
 */
public class ESPasswordBoxRenderer implements TableCellRenderer,ICellComponent{
	private boolean doubleInput;
	
	/**
	 * Shared by every cell this renderer paints, so each call overwrites the text.
	 */
	JPasswordField passwordField = new JPasswordField();
	JPasswordField passwordField2 = new JPasswordField();
	
	//--------------------构造函数--------------
	public ESPasswordBoxRenderer() {
		this(false);
	}
	
	public ESPasswordBoxRenderer(boolean double_) {
		this.doubleInput = double_;
	}
	
	//--------------------重载基础方法--------------
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component component = getCellComponent(value);
		CellAppr cellAppr = CellAppr.getCellAppr(table, isSelected);
				
		return cellAppr.apply(component);
	}
	
	public Component getCellComponent(Object value) {
		if (!doubleInput) {
			if (value != null) {
				// A non-empty String is used as is; any other non-null value goes through
				// String.valueOf. A failure there is ignored and leaves the previous text in
				// place.
				if (StringUtils.isValidString(value)) {
					passwordField.setText((String)value);
				}else {
					try {
						passwordField.setText(String.valueOf(value));//非类型兼容
					}catch(Exception x) {//容忍
						
					}
				}
			} else {
				passwordField.setText("");
			}
			return passwordField;
		}
		
		//双框模式
		if (StringUtils.isValidString(value)) {
			String text = (String)value;
			// Only the first two comma parts are used: "a,b" fills both fields and "a" leaves the
			// second one empty.
			String[] texts = text.split(",");
			passwordField.setText(texts[0]);
			passwordField2.setText(texts.length > 1 ? texts[1] : "");
		} else {
			passwordField.setText("");
			passwordField2.setText("");
		}
		return ESPasswordBoxEditor.getDoublePasswordPanel(passwordField, passwordField2);
	}
	
	//--------------------方法细则--------------------
	public void setCellEditable(boolean editable) {
	}
	
	public String getStringValue() {
		return "";
	}
}
