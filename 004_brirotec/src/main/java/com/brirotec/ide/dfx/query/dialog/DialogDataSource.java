/*
 * Keeps a five-column table (name, driver, URL, user, password) in step with a
 * DataSourceListModel. init copies the model into rows; ok checks the name column and copies the
 * rows back. source rebuilds one row as a DataSource but reuses GV.dsActive when its settings
 * match, so the active source keeps its identity across an edit. Connect tests the selected row by
 * opening a session and makes it active.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.common.DataSource;
import com.brirotec.ide.dfx.query.common.DataSourceListModel;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.custom.IDataSourceEditor;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Edits the data sources: name, driver, URL, user, password. OK puts them in the model; a local
 * model is then saved to the config (a remote server's model is kept by the caller). Connect opens the
 * selected source, which becomes the active one (GV.dsActive).
 */
public class DialogDataSource extends DialogBase implements IDataSourceEditor {
	private static final long serialVersionUID = 1L;
	private DataSourceListModel dsModel;
	private boolean remote;
	private JTableEx table = new JTableEx(IdeGtmMessage.get().getMessage("dialogdatasource.titles"));

	public DialogDataSource(DataSourceListModel dsModel) {
		this(dsModel, false);
	}

	public DialogDataSource(DataSourceListModel dsModel, boolean remote) {
		super(IdeGtmMessage.get().getMessage("dialogdatasource.title"), 700, 360);
		// When remote is true, ok fills the model but doesn't save it; the caller reads it back
		// with getDataSourceListModel.
		this.remote = remote;
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel p = new JPanel();
		JButton add = new JButton(IdeGtmMessage.get().getMessage("button.add")),
				del = new JButton(IdeGtmMessage.get().getMessage("button.delete"));
		// A new row is named ds plus the new row count: with three rows, the added one is ds4. The
		// name is checked only in ok.
		add.addActionListener(e -> table.addRow(new Object[] { "ds" + (table.getRowCount() + 1), "", "", "", "" }));
		del.addActionListener(e -> table.deleteSelectedRows());
		JButton con = new JButton(IdeGtmMessage.get().getMessage("button.connect"));
		con.addActionListener(e -> connect());
		p.add(add);
		p.add(del);
		p.add(con);
		getContentPane().add(p, BorderLayout.NORTH);
		init(dsModel);
	}

	public void init(DataSourceListModel dsModel) {
		this.dsModel = dsModel;
		// The rows are rebuilt from nothing, so init can be called again to load a different
		// model.
		table.removeAllRows();
		if (dsModel != null) {
			for (int i = 0; i < dsModel.size(); i++) {
				DataSource ds = (DataSource) dsModel.get(i);
				table.addRow(new Object[] { ds.getName(), ds.getDriver(), ds.getUrl(), ds.getUser(), ds.getPassword() });
			}
		}
	}

	protected boolean ok() {
		// The name-column check comes first. If it fails, the model is untouched and the dialog
		// stays open.
		if (!table.verifyColumnData(0, table.getColumnName(0))) {
			return false;
		}
		// A null model is created only here, so getDataSourceListModel returns null until OK
		// succeeds.
		if (dsModel == null) {
			dsModel = new DataSourceListModel();
		}
		// The model is cleared and refilled in row order, so deleted rows drop out and the order
		// follows the table.
		dsModel.clear();
		for (int r = 0; r < table.getRowCount(); r++) {
			dsModel.addElement(source(r));
		}
		if (!remote) {
			try {
				// A failed save is shown, but ok still returns true, so the dialog closes with OK
				// and the model keeps the new rows.
				dsModel.save();
			} catch (Exception e) {
				GM.showException(e);
			}
		}
		return true;
	}

	/** The source of row r: the active source while the row still gives its settings, else a new one. */
	private DataSource source(int r) {
		String[] v = new String[5];
		for (int c = 0; c < 5; c++) {
			Object o = table.data.getValueAt(r, c);
			// A null cell becomes empty and text is trimmed, so stray spaces don't stop a match
			// with the active source.
			v[c] = o == null ? "" : o.toString().trim();
		}
		DataSource a = GV.dsActive;
		// The row and the active source are each compared as one string joined by "|", with a null
		// active password read as empty. A row equal to the active source's settings returns that
		// same object.
		if (a != null && String.join("|", v).equals(String.join("|", a.getName(), a.getDriver(), a.getUrl(), a.getUser(),
				a.getPassword() == null ? "" : a.getPassword()))) {
			return a;
		}
		return new DataSource(v[0], v[1], v[2], v[3], v[4]);
	}

	private void connect() {
		int r = table.getSelectedRow();
		// Without a selected row, Connect does nothing.
		if (r < 0) {
			return;
		}
		DataSource ds = source(r);
		try {
			// The session is opened only to prove the settings connect. GV.dsActive changes only
			// if this does not throw.
			ds.getDBSession();
			GV.dsActive = ds;
			JOptionPane.showMessageDialog(this, IdeGtmMessage.get().getMessage("dialogdatasource.connected", ds.getName()));
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	public void showEditor() {
		setVisible(true);
	}

	public DataSourceListModel getDataSourceListModel() {
		return dsModel;
	}
}
