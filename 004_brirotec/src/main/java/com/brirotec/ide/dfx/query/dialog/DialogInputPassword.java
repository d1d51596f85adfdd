/*
 * Keeps the dialog open until GroupTable.checkPassword accepts the typed password. A
 * RuntimeException from the check is shown with its message, and the user can try again.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.dw.GroupTable;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** Asks the password of a protected group table; OK only when the table accepts it. */
public class DialogInputPassword extends DialogBase {
	private static final long serialVersionUID = 1L;
	private GroupTable gt;
	private JPasswordField pwd = new JPasswordField(16);

	public DialogInputPassword(GroupTable gt) {
		super(IdeGtmMessage.get().getMessage("dialoginputpassword.title"), 340, 120);
		this.gt = gt;
		JPanel p = new JPanel(new FlowLayout());
		p.add(new JLabel(IdeGtmMessage.get().getMessage("dialoginputpassword.password")));
		p.add(pwd);
		getContentPane().add(p);
	}

	protected boolean ok() {
		try {
			// The typed char array becomes a String only for this check; a return without an
			// exception counts as accepted.
			gt.checkPassword(new String(pwd.getPassword()));
			return true;
		} catch (RuntimeException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
			return false;
		}
	}
}
