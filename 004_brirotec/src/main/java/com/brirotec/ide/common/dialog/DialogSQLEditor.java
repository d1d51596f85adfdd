/*
 * Lets the user type SQL in a text area, with the data source's name shown above it, or an empty
 * label when ds is null.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.GM;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Types the SQL to run on a data source. */
public class DialogSQLEditor extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTextArea sql = new JTextArea();

	public DialogSQLEditor(DataSource ds) {
		super(null, "dialogsqleditor.title", 550, 350);
		GM.initTextEditor(sql);
		getContentPane().add(new JLabel(ds == null ? "" : ds.getName()), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(sql), BorderLayout.CENTER);
	}

	public String getSQL() {
		// trim drops surrounding whitespace: "  select 1\n" becomes "select 1", and a blank area
		// gives an empty string.
		return sql.getText().trim();
	}
}
