package com.brirotec.ide.common.escontrol;

import com.brirotec.common.StringUtils;
import com.brirotec.common.Types;
import com.brirotec.dm.InputBox;
import com.brirotec.ide.common.GM;
import com.brirotec.util.Variant;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * 输入框的编辑器
 * 
 */
public class ESInputBoxEditor extends AbstractCellEditor
	implements TableCellEditor, ICellComponent {
	Object cellValue;//原单元格内值

	private boolean editable = true;//是否可编辑
	private InputBox inputBox;//原输入框风格属性
	private boolean doubleInput = false;//是否双框模式
	//单框模式参数
	private JTextField textField;
	//双框模式参数
	private JTextField textField2;
	private static Insets zeroInsets = new Insets(0,0,0,0);//间距参数

	//--------------------属性获取--------------
	public String getStringValue() {
		String strValue = textField.getText();
		if (doubleInput) {//双框模式把值拼一起
			strValue += ",";
			strValue += textField2.getText();
		}
		return strValue;
	}	
	
	/**
	 * In single mode, text that does not parse to the column's date or number type returns the
	 * value the cell held before editing. Double mode returns the raw "a,b" string without parsing
	 * it.
	 */
	public Object getCellEditorValue() {
		//单框模式
		String strValue = textField.getText();
		if (!doubleInput) {
			byte dataType = inputBox.getDataType();
			
			Object value = Variant.parse(strValue, dataType);
			if (Types.isDateType(dataType) && !(value instanceof Date)) {
				return cellValue;							
			} else if (Types.isNumberType(dataType) && !(value instanceof Number)) {
				return cellValue;							
			} else {
				return value;
			}
		}

		//双框模式
		strValue += ",";
		strValue += textField2.getText();
		return strValue;
	}
	
	//--------------------构造函数--------------
	public ESInputBoxEditor() {
		this(false);
	}
	public ESInputBoxEditor(boolean double_) {
		this(new InputBox(), double_);	
	}
	public ESInputBoxEditor(InputBox inputBox) {
		this(inputBox, false);
	}
	
	/**
	 * 主构造函数
	 * @param inputBox:原输入框编辑风格属性
	 * @param double_:是否双框模式
	 */
	public ESInputBoxEditor(InputBox inputBox, boolean double_) {
		this.inputBox = inputBox;
		this.doubleInput = double_;
		textField = new JTextField();
		if(double_) textField2 = new JTextField();
	}
	
	//--------------------方法细则--------------
	public static JPanel getDoublePanel(JTextField textF1, JTextField textF2) {
		// Each call builds its own panel so that the fields of other callers stay in place. The
		// layout is the first box, then a " - " label, then the second box.
		JPanel doublePanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = GM.getGBC(1, 1, true, true);
		gbc.insets = zeroInsets;
		doublePanel.add(textF1, gbc);
		GridBagConstraints gbc1 = GM.getGBC(1, 2, false, true);
		gbc1.insets = zeroInsets;
		doublePanel.add(new JLabel(" - "), gbc1);
		GridBagConstraints gbc2 = GM.getGBC(1, 3, true, true);
		gbc2.insets = new Insets(0, 0, 0, 0);
		doublePanel.add(textF2, gbc2);
		
		return doublePanel;
	}

	/**
	 * 取组件
	 * @param value:单元格值
	 */
	public Component getCellComponent(Object value) {
		// setCellEditable has to run before this call for the editable flag to reach the returned
		// fields.
		textField.setEditable(editable);
		cellValue = value;//缓存单元格值
		String cellText = "";
		if (value != null) {
			cellText = GM.renderValueText(value);
		}

		//设置输入框原格式内容
		if (StringUtils.isValidString(cellText)) {
			// Text is spread over both boxes only in double mode when it has exactly two comma
			// parts. Otherwise the value goes whole into the first box.
			String[] texts = cellText.split(","); 
			if (doubleInput && texts.length==2) {//双框模式
				textField.setText(texts[0]);
				if (textField2!=null) {
					textField2.setText(texts[1]);
				}
			} else {//单框模式
				textField.setText(cellText);
			}
		} else {//空应用白板
			textField.setText("");
			if (textField2!=null) {
				textField2.setText("");
			}
		}	
		if (!doubleInput) {//单框模式
			return textField;
		}
		
		//双框模式拼在一起
		textField2.setEditable(editable);
		return getDoublePanel(textField, textField2);
	}	
	
	/**
	 * 把表格对该组件编辑权限传到自定义组件中
	 * @param editable:权限
	 */
	public void setCellEditable(boolean editable) {
		this.editable = editable;
	}
	
	/**
	 * 接口方法
	 */
	public Component getTableCellEditorComponent(JTable table, Object value,
											     boolean isSelected, int row, int column ) {
		return getCellComponent(value);
	}
}
