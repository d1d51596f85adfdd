package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.common.DataSource;
import com.brirotec.ide.dfx.query.common.DataSourceListModel;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.custom.IDataSourceEditor;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Edits the data sources: name, driver, URL, user, password. OK puts them in the model; a local
 * model is then saved to the config (a remote server's model is kept by the caller).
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
		this.remote = remote;
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel p = new JPanel();
		JButton add = new JButton(IdeGtmMessage.get().getMessage("button.add")), del = new JButton(IdeGtmMessage.get().getMessage("button.delete"));
		add.addActionListener(e -> table.addRow(new Object[] { "ds" + (table.getRowCount() + 1), "", "", "", "" }));
		del.addActionListener(e -> table.deleteSelectedRows());
		p.add(add);
		p.add(del);
		getContentPane().add(p, BorderLayout.NORTH);
		init(dsModel);
	}

	public void init(DataSourceListModel dsModel) {
		this.dsModel = dsModel;
		table.removeAllRows();
		if (dsModel != null) for (int i = 0; i < dsModel.size(); i++) {
			DataSource ds = (DataSource) dsModel.get(i);
			table.addRow(new Object[] { ds.getName(), ds.getDriver(), ds.getUrl(), ds.getUser(), ds.getPassword() });
		}
	}

	protected boolean ok() {
		if (!table.verifyColumnData(0, table.getColumnName(0))) return false;
		if (dsModel == null) dsModel = new DataSourceListModel();
		dsModel.clear();
		for (int r = 0; r < table.getRowCount(); r++) {
			String[] v = new String[5];
			for (int c = 0; c < 5; c++) v[c] = table.data.getValueAt(r, c) == null ? "" : table.data.getValueAt(r, c).toString().trim();
			dsModel.addElement(new DataSource(v[0], v[1], v[2], v[3], v[4]));
		}
		if (!remote) try {
			dsModel.save();
		} catch (Exception e) {
			GM.showException(e);
		}
		return true;
	}

	public void showEditor() {
		setVisible(true);
	}

	public DataSourceListModel getDataSourceListModel() {
		return dsModel;
	}
}
