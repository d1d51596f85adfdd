package com.brirotec.ide.gex.base;

import com.brirotec.app.common.Section;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.ColorComboBox;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JComboBoxExEditor;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.JTextAreaEditor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor that delegates to a different editor for each row. The editor is chosen by the
 * property type Byte stored in model column 4 of that row.
 */
public class EachRowEditor implements TableCellEditor {

	int currentRow;

	private JTableEx table;

	private TableCellEditor editor;

	private TableCellEditor defaultEditor;
	private DefaultCellEditor checkEditor;
	private DefaultCellEditor colorEditor;
	private DefaultCellEditor intEditor;
	private DefaultCellEditor floatEditor;
	private DefaultCellEditor rowType;
	private DefaultCellEditor colType;
	private DefaultCellEditor cellType;
	private DefaultCellEditor hAlign;
	private DefaultCellEditor vAlign;
	private DefaultCellEditor adjust;
	private DefaultCellEditor exportMode;
	private JComboBoxExEditor fontSize;
	private JComboBoxExEditor fontName;
	private JComboBoxExEditor cellDataType;

	private JComboBoxExEditor getComboEditor(byte property) {
		JComboBoxEx combo = PropertyMap.getComboBoxEx(property);
		return new JComboBoxExEditor(combo);
	}

	/**
	 * Builds a new combo box from box's codes and display items, so this editor does not use box
	 * itself.
	 */
	private JComboBoxExEditor getComboEditor(JComboBoxEx box) {
		Vector disp = new Vector();
		Vector code = box.codeData;
		for (int i = 0; i < box.data.getSize(); i++) {
			disp.add(box.data.getElementAt(i));
		}
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(code, disp);
		return new JComboBoxExEditor(combo);
	}

	public EachRowEditor(JTableEx table) {
		this.table = table;
		defaultEditor = new JTextAreaEditor(table);
		floatEditor = new JTextAreaEditor(table, 6);
		intEditor = new JTextAreaEditor(table, 4);
		JCheckBox checkBox = new JCheckBox();
		checkBox.setHorizontalAlignment(JCheckBox.CENTER);
		checkEditor = new DefaultCellEditor(checkBox);

		colorEditor = new DefaultCellEditor(new ColorComboBox());
		// These byte codes match the case labels in selectEditor. A new combo property must be
		// added in both places.
		rowType = getComboEditor((byte) 3);
		colType = getComboEditor((byte) 12);
		cellDataType = getComboEditor((byte) 25);
		cellType = getComboEditor((byte) 24);
		hAlign = getComboEditor((byte) 36);
		vAlign = getComboEditor((byte) 37);
		adjust = getComboEditor((byte) 33);
		exportMode = getComboEditor((byte) 77);
		JComboBoxEx cbe = new JComboBoxEx();
		Section ss = new Section(GM.getFontNames());
		cbe.x_setData(ss.toVector(), ss.toVector());
		fontName = getComboEditor(cbe);
		fontSize = getComboEditor(GM.getFontSizes());
	}

	/**
	 * Returns the editing component of the editor selected for the current row.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	/**
	 * Returns the value of this editor. Integer and float values are parsed and made non-negative;
	 * if parsing fails, the value currently in the table model is returned.
	 */
	public Object getCellEditorValue() {
		// Int text is clamped at 0, so "-5" becomes 0. Float text is made positive, so "-1.5"
		// becomes 1.5. A Double is returned unchanged. Unparseable text such as "abc" falls back
		// to model column 2 of currentRow.
		Object value = editor.getCellEditorValue();
		try {
			if (editor == intEditor) {
				if (value instanceof Integer) return value;
				int v = Integer.parseInt((String) value);
				if (v < 0) v = 0;
				return new Integer(v);
			}
			if (editor == floatEditor) {
				if (value instanceof Double) return value;
				float v = Float.parseFloat((String) value);
				return new Float(Math.abs(v));
			}
			return editor.getCellEditorValue();
		} catch (Exception ee) {
			value = table.getModel().getValueAt(currentRow, 2);
			return value;
		}
	}

	/**
	 * Stops editing in the selected editor, keeping the edited value.
	 */
	public boolean stopCellEditing() {
		return editor.stopCellEditing();
	}

	/**
	 * Cancels editing in the selected editor, discarding the edited value.
	 */
	public void cancelCellEditing() {
		editor.cancelCellEditing();
	}

	/**
	 * Selects the editor for the row of the event and asks it whether the cell is editable
	 */
	public boolean isCellEditable(EventObject anEvent) {
		// selectEditor must run before any other method here, since every one of them delegates to
		// editor. Events that are not mouse events use the anchor row of the selection.
		selectEditor(anEvent instanceof MouseEvent ? (MouseEvent) anEvent : null);
		return editor.isCellEditable(anEvent);
	}

	/**
	 * Add a listener to the list of listeners that should be notified of changes to the cell editors model
	 */
	public void addCellEditorListener(CellEditorListener l) {
		editor.addCellEditorListener(l);
	}

	/**
	 * Remove a listener from the list of listeners that should be notified of changes to the cell editors model
	 */
	public void removeCellEditorListener(CellEditorListener l) {
		editor.removeCellEditorListener(l);
	}

	/**
	 * Indicates whether the cell should be selected while editing by this editor
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		return editor.shouldSelectCell(anEvent);
	}

	/**
	 * Defines the <code>TableCellEditor</code> for the row being traversed
	 */
	protected void selectEditor(MouseEvent e) {
		if (e == null) {
			// Keyboard editing has no point, so the anchor of the selection stands in for the row.
			currentRow = table.getSelectionModel().getAnchorSelectionIndex();
		} else {
			currentRow = table.rowAtPoint(e.getPoint());
		}
		editor = defaultEditor;
		byte propertyType = 0;
		try {
			Object tmp = table.getModel().getValueAt(currentRow, 4);
			if (tmp instanceof Byte) {
				propertyType = ((Byte) tmp).byteValue();
			} else {
				return;
			}
		} catch (ArrayIndexOutOfBoundsException ee) {
			GM.showException(ee);
		}
		// column 4 of the model holds the property type of the row
		switch (propertyType) {
			case 26:
				editor = intEditor;
				break;
			case 2:
			case 11:
			case 38:
				editor = floatEditor;
				break;
			case 36:
				editor = hAlign;
				break;
			case 37:
				editor = vAlign;
				break;
			case 25:
				editor = cellDataType;
				break;
			case 33:
				editor = adjust;
				break;
			case 77:
				editor = exportMode;
				break;
			case 34:
				// Code 34 gets a new combo editor on every selection instead of a cached one.
				editor = getComboEditor((byte) 34);
				break;
			case 40:
				editor = fontName;
				break;
			case 41:
				editor = fontSize;
				break;
			case 3:
				editor = rowType;
				break;
			case 24:
				editor = cellType;
				break;
			case 12:
				editor = colType;
				break;
			case 4:
			case 5:
			case 6:
			case 13:
			case 14:
			case 15:
			case 21:
			case 30:
			case 35:
			case 42:
			case 43:
			case 44:
				// This list of check box codes must stay the same as the one in EachRowRenderer.
				editor = checkEditor;
				break;
			case 31:
			case 32:
				editor = colorEditor;
				break;
			default:
				editor = defaultEditor;
		}
	}
}
