/*
 * Asks for one name, with a title chosen by isDir and the field prefilled with defaultName. ok
 * refuses a name that is empty after trimming, and getDirName returns the trimmed text.
 */
package com.brirotec.ide.dfx.query.dialog.remoteserver;

import com.brirotec.ide.dfx.query.dialog.DialogBase;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Asks the name of a new directory (isDir) or file. */
public class DialogInputDirName extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTextField name = new JTextField(24);

	public DialogInputDirName(String defaultName, boolean isDir) {
		super(IdeGtmMessage.get().getMessage(isDir ? "dialoginputdirname.dir" : "dialoginputdirname.file"), 360, 120);
		name.setText(defaultName);
		JPanel p = new JPanel(new FlowLayout());
		p.add(new JLabel(IdeGtmMessage.get().getMessage("gcgtm.name")));
		p.add(name);
		getContentPane().add(p);
	}

	protected boolean ok() {
		// Whitespace-only input counts as empty: "  " trims to length 0, so the empty-name message
		// is shown and false is returned.
		if (name.getText().trim().length() > 0) {
			return true;
		}
		JOptionPane.showMessageDialog(this, IdeGtmMessage.get().getMessage("dialoginputdirname.empty"));
		return false;
	}

	public String getDirName() {
		return name.getText().trim();
	}
}
