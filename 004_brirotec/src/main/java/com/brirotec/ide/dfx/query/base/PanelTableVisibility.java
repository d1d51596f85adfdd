/*
 * Edits one table's visibility. A checkbox sets whether the table is visible, and a grid lists its
 * invisible fields; the grid's cells can offer the table's field names as a drop-down.
 * setTableVisibility loads with notifications muted, and user edits call dataChanged. save writes
 * the checkbox as 1 or 0 and the grid's names back into the same TableVisibility.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.TableVisibility;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Edits the visibility of a table: whether it is visible and which of its fields are not. */
public abstract class PanelTableVisibility extends JPanel implements IPanelLogic {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	private TableVisibility tv;
	private boolean preventChange;
	private JCheckBox visible = new JCheckBox(GCGtm.TITLE_TABLE_VISIBLE);
	private JTableEx table = new JTableEx("#," + GCGtm.TITLE_INVISIBLE_FIELD) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object v, int row, int col) {
			if (!isItemDataChanged(row, col, v)) {
				return;
			}
			super.setValueAt(v, row, col);
			if (!preventChange) {
				dataChanged();
			}
		}
	};

	public PanelTableVisibility() {
		super(new BorderLayout());
		add(visible, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		table.setIndexCol(0);
		GMGtm.initTable(table);
		// Programmatic setSelected fires no action event, so only user clicks reach this listener.
		// preventChange guards it as well.
		visible.addActionListener(e -> {
			if (!preventChange) {
				dataChanged();
			}
		});
	}

	public abstract void dataChanged();

	/** fields: the table's field names offered for the invisible fields, or null. */
	public void setTableVisibility(TableVisibility tv, Visibility vis, Vector fields) {
		this.tv = tv;
		preventChange = true;
		try {
			visible.setSelected(tv.isVisible());
			table.acceptText();
			table.removeAllRows();
			// When fields is null, the drop-down set by an earlier call stays on the column.
			if (fields != null) {
				table.setColumnDropDown(1, fields, fields, true);
			}
			if (tv.getInvisibleFieldList() != null) {
				for (String f : tv.getInvisibleFieldList()) {
					table.addRow(new Object[] { null, f });
				}
			}
		} finally {
			preventChange = false;
		}
	}

	public boolean isValidData() {
		// Only the field column is checked. Unlike the other panels, no tab is selected before the
		// message appears.
		String msg = table.getVerifyColumnMessage(1, GCGtm.TITLE_INVISIBLE_FIELD.toLowerCase());
		if (msg == null) {
			return true;
		}
		table.showErrorMessage(msg);
		return false;
	}

	public void save() {
		if (tv == null) {
			return;
		}
		table.acceptText();
		// A selected box is saved as 1 and a cleared one as 0.
		tv.setVisibile((byte) (visible.isSelected() ? 1 : 0));
		List<String> l = new ArrayList<String>();
		// Rows are saved in grid order, so moving rows up or down changes the saved order.
		for (int r = 0; r < table.getRowCount(); r++) {
			l.add((String) table.data.getValueAt(r, 1));
		}
		tv.setInvisibleFieldList(l);
	}

	public boolean addRow() {
		GMGtm.scrollTableRowToVisible(table, table.addRow());
		return true;
	}

	public boolean removeRow() {
		return table.deleteSelectedRow();
	}

	public boolean rowUp() {
		return table.shiftUp() > -1;
	}

	public boolean rowDown() {
		return table.shiftDown() > -1;
	}
}
