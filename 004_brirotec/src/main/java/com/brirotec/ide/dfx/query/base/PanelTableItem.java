/*
 * Edits one table item of a data dictionary. Text fields for the name and the table sit on top,
 * and a grid of data items (name, alias, format) sits below. setTableItem loads an item with
 * notifications muted and remembers its name. Typing in either field or the grid calls
 * dataChanged. save writes the edits back into the same TableItem. getChangedNames then compares
 * the saved name with the loaded one and reports a rename as an old/new pair.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Edits a table item of a data dictionary: its name, its table and its data items. */
public abstract class PanelTableItem extends JPanel implements IPanelLogic {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	private TableItem item;
	/**
	 * Name at load time. It is not updated by save, so getChangedNames compares against the loaded
	 * name until the next setTableItem.
	 */
	private String oldName;
	private boolean preventChange;
	private JTextField name = new JTextField(), objectName = new JTextField();
	private JTableEx table = new JTableEx(mm.getMessage("paneltableitem.titles")) {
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

	public PanelTableItem() {
		super(new BorderLayout());
		JPanel top = new JPanel(new GridBagLayout());
		top.add(new JLabel(GCGtm.TITLE_NAME), GM.getGBC(1, 1));
		top.add(name, GM.getGBC(1, 2, true));
		top.add(new JLabel(GCGtm.TITLE_TABLE), GM.getGBC(2, 1));
		top.add(objectName, GM.getGBC(2, 2, true));
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		table.setIndexCol(0);
		GMGtm.initTable(table);
		// One listener serves both text fields. Every insert, remove or attribute change counts as
		// an edit unless the panel is loading.
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { changed(); }
			public void removeUpdate(DocumentEvent e) { changed(); }
			public void changedUpdate(DocumentEvent e) { changed(); }
		};
		name.getDocument().addDocumentListener(dl);
		objectName.getDocument().addDocumentListener(dl);
	}

	private void changed() {
		if (!preventChange) {
			dataChanged();
		}
	}

	public abstract void dataChanged();

	public abstract void selectActiveTab();

	public void setTableItem(TableItem item, Dictionary dict) {
		this.item = item;
		// oldName is taken before loading, so it always matches the item as it was passed in.
		oldName = item.getName();
		preventChange = true;
		try {
			name.setText(item.getName());
			objectName.setText(item.getObjectName());
			table.acceptText();
			table.removeAllRows();
			if (item.getDataItemList() != null)
				for (DataItem di : item.getDataItemList()) {
					// Column 0 is the index column; the data items fill columns 1 to 3.
					table.addRow(new Object[] { null, di.getName(), di.alias, di.format });
				}
		} finally {
			preventChange = false;
		}
	}

	public boolean isValidData() {
		// The data-item names are checked first. A blank or spaces-only item name then fails with
		// its own message.
		String msg = table.getVerifyColumnMessage(1, GCGtm.TITLE_NAME.toLowerCase());
		if (msg == null && name.getText().trim().length() == 0) {
			msg = mm.getMessage("paneltableitem.noname");
		}
		if (msg == null) {
			return true;
		}
		selectActiveTab();
		table.showErrorMessage(msg);
		return false;
	}

	/** Writes the edits into the table item; existing data items keep their other settings. */
	public void save() {
		if (item == null) {
			return;
		}
		table.acceptText();
		// Both names are trimmed when saved, so leading or trailing spaces typed in the fields are
		// not stored.
		item.setName(name.getText().trim());
		item.setObjectName(objectName.getText().trim());
		List<DataItem> old = item.getDataItemList(), l = new ArrayList<DataItem>();
		for (int r = 0; r < table.getRowCount(); r++) {
			String n = (String) table.data.getValueAt(r, 1);
			DataItem di = null;
			if (old != null) {
				// Looks up an existing data item with the same name so its other settings survive.
				// With duplicate names the last match wins, and several rows with one name would
				// share one object.
				for (DataItem o : old) {
					if (o.getName().equals(n)) {
						di = o;
					}
				}
			}
			// A row whose name matches no existing item becomes a new DataItem. Items whose rows
			// were removed drop out, because the list is rebuilt from the rows alone.
			if (di == null) {
				di = new DataItem();
				di.setName(n);
			}
			// A null alias or format cell is stored as "".
			Object a = table.data.getValueAt(r, 2), f = table.data.getValueAt(r, 3);
			di.alias = a == null ? "" : a.toString();
			di.format = f == null ? "" : f.toString();
			l.add(di);
		}
		item.setDataItemList(l);
	}

	/** {old name, new name} when the last save renamed the item, else null. */
	public String[] getChangedNames() {
		// For example, an item loaded as "orders" and saved as "order_list" gives {"orders",
		// "order_list"}. With no item, or with the name unchanged, the result is null.
		return item == null || item.getName().equals(oldName) ? null : new String[] { oldName, item.getName() };
	}

	public boolean addRow() {
		// The new row is scrolled into view, and the method always reports a change.
		GMGtm.scrollTableRowToVisible(table, table.addRow());
		return true;
	}

	public boolean removeRow() {
		return table.deleteSelectedRow();
	}

	public boolean rowUp() {
		// Only a result above -1 counts as a move.
		return table.shiftUp() > -1;
	}

	public boolean rowDown() {
		return table.shiftDown() > -1;
	}
}
