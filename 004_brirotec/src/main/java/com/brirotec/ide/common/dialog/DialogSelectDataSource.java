/*
 * Lists the entries of GV.dsModel, leaving the list empty when it is null, and on OK takes the
 * selected DataSource and opens its connection. ok is true only when getConnection succeeds;
 * getDataSource gives the last selection tried.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;

/** Picks one of GV.dsModel's data sources and connects it. */
public class DialogSelectDataSource extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JList list = new JList();
	private DataSource ds;

	public DialogSelectDataSource(byte type) {
		super(null, "dialogselectdatasource.title", 300, 300);
		if (GV.dsModel != null) {
			list.setModel(GV.dsModel);
		}
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
	}

	protected boolean ok() {
		// The cast expects every element of GV.dsModel to be a DataSource.
		ds = (DataSource) list.getSelectedValue();
		if (ds == null) {
			return false;
		}
		try {
			// Connecting here means a source that cannot connect is not accepted: the exception is
			// shown and ok returns false.
			ds.getConnection();
			return true;
		} catch (Exception e) {
			GM.showException(e);
			return false;
		}
	}

	public DataSource getDataSource() {
		return ds;
	}
}
