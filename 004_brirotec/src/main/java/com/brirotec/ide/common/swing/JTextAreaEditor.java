/*
 * Edits a table cell as wrapping multi-line text: each edit loads the cell value into one shared
 * JTextArea shown in a scroll pane, and the text typed there, always a String, is what the table
 * gets back.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Multi-line text cell editor; the value is the text. type is the data type the caller parses the
 * text to (0 any).
 */
public class JTextAreaEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	private JTextArea text = new JTextArea();
	private JScrollPane pane = new JScrollPane(text);
	JTable table;
	int type;

	public JTextAreaEditor(JTable table) {
		this(table, 0);
	}

	public JTextAreaEditor(JTable table, int type) {
		// DefaultCellEditor requires an editor component, and the text field fills that slot,
		// while the editing itself happens in the text area.
		super(new JTextField());
		this.table = table;
		this.type = type;
		text.setLineWrap(true);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		text.setText(value == null ? "" : value.toString());
		return pane;
	}

	public Object getCellEditorValue() {
		return text.getText();
	}
}
