/*
 * Edits a password cell in one JPasswordField, or in double mode in two fields shown side by side.
 * getCellComponent splits the incoming value at the first comma into the fields and applies the
 * flag set by setCellEditable. getStringValue, which is also the editor value, joins the fields
 * with a comma in double mode.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.ide.common.GM;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/** Password cell editor; in double mode two fields whose texts are joined by a comma. */
public class ESPasswordBoxEditor extends AbstractCellEditor implements TableCellEditor, ICellComponent {
	private static final long serialVersionUID = 1L;
	private boolean doubleInput, editable = true;
	private JPasswordField field = new JPasswordField(), field2 = new JPasswordField();

	public ESPasswordBoxEditor(boolean double_) {
		doubleInput = double_;
	}

	/** The two fields side by side, parted by " - ". */
	public static JPanel getDoublePasswordPanel(JPasswordField f1, JPasswordField f2) {
		// The first field, the separator label and the second field go in order through GM.getGBC,
		// each with zero insets.
		JPanel p = new JPanel(new GridBagLayout());
		java.awt.GridBagConstraints g = GM.getGBC(1, 1, true, true);
		g.insets = new Insets(0, 0, 0, 0);
		p.add(f1, g);
		g = GM.getGBC(1, 2, false, true);
		g.insets = new Insets(0, 0, 0, 0);
		p.add(new JLabel(" - "), g);
		g = GM.getGBC(1, 3, true, true);
		g.insets = new Insets(0, 0, 0, 0);
		p.add(f2, g);
		return p;
	}

	public Component getCellComponent(Object value) {
		// Split with limit 2 keeps later commas in the second part, so "a,b,c" gives "a" and
		// "b,c"; null clears both fields.
		String[] ts = value == null ? new String[0] : value.toString().split(",", 2);
		field.setText(ts.length > 0 ? ts[0] : "");
		field2.setText(ts.length > 1 ? ts[1] : "");
		field.setEditable(editable);
		field2.setEditable(editable);
		// A new panel is built on each call, always around the same two field objects.
		return doubleInput ? getDoublePasswordPanel(field, field2) : field;
	}

	public void setCellEditable(boolean editable) {
		this.editable = editable;
	}

	public String getStringValue() {
		// In single mode only the first field's text is returned.
		return new String(field.getPassword()) + (doubleInput ? "," + new String(field2.getPassword()) : "");
	}

	public Object getCellEditorValue() {
		return getStringValue();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return getCellComponent(value);
	}
}
