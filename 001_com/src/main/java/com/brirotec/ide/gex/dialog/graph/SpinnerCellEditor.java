/*
 * Table cell editor that shows a JSpinner in place of the default text field, holding whole
 * numbers from 0 to 90 in steps of 5. Each edit loads the cell value into one shared spinner, and
 * the value handed back is whatever the spinner holds at that moment.
 */
package com.brirotec.ide.gex.dialog.graph;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * 角度选择表格的编辑器
 *
 */
class SpinnerCellEditor extends DefaultCellEditor {

	JSpinner spinner = null;
	Object editorValue = null;

	/**
	 * 构造函数
	 */
	public SpinnerCellEditor(ChangeListener spinnerListener) {
		// The text field only satisfies DefaultCellEditor's constructor; the component the user
		// edits is the spinner returned by getTableCellEditorComponent.
		super(new JTextField(""));

		spinner = new JSpinner();
		// The caller's listener is told of every change to the spinner's value, including the
		// change made when a cell's value is loaded.
		spinner.addChangeListener(spinnerListener);
		SpinnerNumberModel sModel = new SpinnerNumberModel(0, 0, 90, 5);
		spinner.setModel(sModel);
		spinner.setBorder(BorderFactory.createEmptyBorder());
		setClickCountToStart(1); // 捕捉单击事件
	}

	/**
	 * 设置组件值并返回编辑组件
	 */
	public Component setValue(Object value) {
		// Only Integer values are loaded; null or any other type, such as a String or Double,
		// resets the spinner to 0.
		if(value != null && value instanceof Integer) spinner.setValue(value);
		else spinner.setValue(new Integer(0));
		return spinner;
	}

	public Object getCellEditorValue() {
		// Reads the spinner each time it is called, so the table receives the last value shown,
		// not a value cached at edit start.
		editorValue = spinner.getValue();
	    return editorValue;
	}

	public Component getTableCellEditorComponent(
		JTable table, Object value, boolean isSelected,
		int row, int column) {
		return setValue(value);
	}

}
