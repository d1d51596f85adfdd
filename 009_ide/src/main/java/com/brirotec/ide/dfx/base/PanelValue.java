/*
 * Swing panel showing one value as a table, with a pin bar above it. TableValue fills its model
 * from a Sequence and passes each cell edit to the outer panel's EditListener. Non-sequence values
 * leave the table empty.
 */
package com.brirotec.ide.dfx.base;

import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.EditListener;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 值面板：把一个值（记录序列按行、第0列为序号，其余为字段；其它序列一列）显示在表格中，
 * 单元格编辑后的新值告诉编辑监听器。上方的工具条可以钉住当前值。
 */
public class PanelValue extends JPanel {
	private static final long serialVersionUID = 1L;
	public ValueBar valueBar = new ValueBar();
	public TableValue tableValue = new TableValue();
	/**
	 * Shared with the inner TableValue; while it is null, edits only change the table.
	 */
	EditListener listener;

	public PanelValue() {
		super(new BorderLayout());
		add(valueBar, BorderLayout.NORTH);
		add(new JScrollPane(tableValue), BorderLayout.CENTER);
	}

	public void setEditListener(EditListener el) {
		listener = el;
	}

	public static class ValueBar extends JPanel {
		private static final long serialVersionUID = 1L;
		public JCheckBox pin = new JCheckBox("Pin");

		ValueBar() {
			super(new FlowLayout(FlowLayout.LEFT));
			add(pin);
		}

		public void disablePin() {
			pin.setEnabled(false);
		}
	}

	/**
	 * Non-static so that setValueAt can reach the outer panel's listener.
	 */
	public class TableValue extends JTableEx {
		private static final long serialVersionUID = 1L;
		boolean editable;

		public void setValue(Object value) {
			setValue(value, false);
		}

		public void setValue(Object value, boolean editable) {
			// Stored before the early return, so a non-sequence value still updates the flag.
			this.editable = editable;
			data.setRowCount(0);
			data.setColumnCount(0);
			// Null or scalar values stop here and leave a table with no columns.
			if (!(value instanceof Sequence)) {
				return;
			}
			Sequence seq = (Sequence) value;
			// Sequences are 1-based; an empty one has no first member and falls back to the
			// "value" column unless it has a data structure.
			Object first = seq.length() > 0 ? seq.get(1) : null;
			// Column names come from the sequence's structure first, else from the first member if
			// it is a Record, else a single "value" column.
			String[] names = seq.dataStruct() != null ? seq.dataStruct().getFieldNames()
					: first instanceof Record ? ((Record) first).getFieldNames() : new String[] { "value" };
			data.addColumn("#");
			for (String n : names) {
				data.addColumn(n);
			}
			setIndexCol(0);
			for (int i = 1; i <= seq.length(); i++) {
				Object m = seq.get(i);
				Object[] vals = m instanceof Record ? ((Record) m).getFieldValues() : new Object[] { m };
				Object[] row = new Object[vals.length + 1];
				System.arraycopy(vals, 0, row, 1, vals.length);
				// Column 0 is the 1-based position, so the sequence [7,8] becomes the rows (1,7)
				// and (2,8).
				row[0] = i;
				data.addRow(row);
			}
		}

		public boolean isCellEditable(int row, int col) {
			// Both conditions must hold, so setValue(v, false) makes the whole table read-only.
			return editable && super.isCellEditable(row, col);
		}

		public void setValueAt(Object v, int row, int col) {
			super.setValueAt(v, row, col);
			// Called after the model is updated, and it receives only the new value, not the row
			// or column.
			if (listener != null) {
				listener.editChanged(v);
			}
		}
	}
}
