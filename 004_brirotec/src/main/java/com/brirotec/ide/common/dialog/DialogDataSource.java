/*
 * Manages a DataSourceListModel: four buttons create, edit, delete and test the selected
 * DataSource. act dispatches on the button index, and edit shows a form in a confirm dialog and
 * returns a new DataSource or null. The list model is changed in place, so the caller's model
 * reflects every change without pressing OK.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.DataSourceListModel;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/** Adds, edits, deletes and tries the data sources of a list. */
public class DialogDataSource extends DialogBase {
	private static final long serialVersionUID = 1L;
	private DataSourceListModel model;
	private JList list = new JList();

	public DialogDataSource(DataSourceListModel model) {
		this(model, false);
	}

	public DialogDataSource(DataSourceListModel model, boolean select) {
		super(null, "dialogdatasource.title", 420, 320);
		// A null model is replaced by an empty one that the caller does not hold.
		this.model = model == null ? new DataSourceListModel() : model;
		list.setModel(this.model);
		JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
		String[] keys = { "button.new", "button.edit", "button.delete", "button.connect" };
		for (int i = 0; i < keys.length; i++) {
			JButton b = new JButton(IdeCommonMessage.get().getMessage(keys[i]));
			// Copied into a final local so each button's lambda keeps its own index: 0 new, 1
			// edit, 2 delete, 3 connect.
			int k = i;
			b.addActionListener(e -> act(k));
			p.add(b);
		}
		JPanel east = new JPanel(new BorderLayout());
		east.add(p, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(east, BorderLayout.EAST);
		jBCancel.setVisible(false);
	}

	private void act(int k) {
		int i = list.getSelectedIndex();
		// i is -1 with no selection, giving ds null; edit, delete and connect then do nothing.
		DataSource ds = i < 0 ? null : (DataSource) model.get(i);
		// Parsed as k == 0 || (k == 1 && ds != null); new ignores the selection by clearing ds.
		if (k == 0 || k == 1 && ds != null) {
			if (k == 0) {
				ds = null;
			}
			DataSource n = edit(ds);
			if (n == null) {
				return;
			}
			// A new entry is appended; an edited one replaces the row at the same index.
			if (ds == null) {
				model.addElement(n);
			} else {
				model.set(i, n);
			}
		} else if (k == 2 && ds != null) {
			// The source is closed before it leaves the list.
			ds.close();
			model.remove(i);
		} else if (k == 3 && ds != null) {
			try {
				// Only tries a connection: the message shows on success, and any failure goes to
				// GM.showException.
				ds.getConnection();
				JOptionPane.showMessageDialog(this, IdeCommonMessage.get().getMessage("dialogdatasource.connected",
						ds.getName()));
			} catch (Exception e) {
				GM.showException(e);
			}
		}
	}

	private DataSource edit(DataSource ds) {
		JTextField name = new JTextField(ds == null ? "" : ds.getName()),
				driver = new JTextField(ds == null ? "" : ds.getDriver()),
				url = new JTextField(ds == null ? "" : ds.getUrl()), user = new JTextField(ds == null ? "" : ds.getUser());
		JPasswordField pwd = new JPasswordField(ds == null ? "" : ds.getPassword());
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		String[] labels = DialogBase.titles("public.name", "public.driver", "public.url", "public.user", "public.password");
		java.awt.Component[] cs = { name, driver, url, user, pwd };
		for (int i = 0; i < cs.length; i++) {
			p.add(new JLabel(labels[i]));
			p.add(cs[i]);
		}
		// Cancel or a blank name returns null and leaves the list unchanged.
		if (JOptionPane.showConfirmDialog(this, p, getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
				|| name.getText().trim().length() == 0) {
			return null;
		}
		// The old source is closed only after the form is confirmed with a name, since a new
		// object replaces it.
		if (ds != null) {
			ds.close();
		}
		// Every field except the password is trimmed; the password is taken as typed.
		return new DataSource(name.getText().trim(), driver.getText().trim(), url.getText().trim(),
				user.getText().trim(), new String(pwd.getPassword()));
	}
}
