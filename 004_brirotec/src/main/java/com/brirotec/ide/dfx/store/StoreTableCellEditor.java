/*
 * Text cell editor whose start rule depends on the event: in a table, a single left click on a
 * cell that is already selected begins editing.
 */
package com.brirotec.ide.dfx.store;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class StoreTableCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	public StoreTableCellEditor(JTextField textField) {
		super(textField);
	}

	/**
	 * 函数功能: Function: public boolean isCellEditable(EventObject anEvent) 处理用户鼠标在操作文件表,树中,单击修改文件名！
	 * 
	 */
	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent) {
			MouseEvent e = (MouseEvent) anEvent;
			if (e.getSource() instanceof JTable && e.getButton() == MouseEvent.BUTTON1) {
				JTable table = (JTable) e.getSource();
				Point point = e.getPoint();
				int row = table.rowAtPoint(point);
				int col = table.columnAtPoint(point);
				boolean isChosen = table.isCellSelected(row, col);
				// Only a click counted as one on an already selected cell starts editing; the
				// first click on an unselected cell just selects it, and higher click counts
				// return false.
				if (isChosen && e.getClickCount() == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				if (((MouseEvent) anEvent).getClickCount() >= clickCountToStart) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			// Non-mouse events, such as key presses, start editing at once.
			return true;
		}
	}
}
