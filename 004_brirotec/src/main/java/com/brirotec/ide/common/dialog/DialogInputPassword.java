/*
 * Shows one password field, or two when confirm is set, and ok refuses the input while the two
 * differ. setPassword fills both fields so a preset value passes the check unchanged; getPassword
 * turns the typed characters into a String.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** Asks a password, typed twice when confirm; an empty one means none (null). */
public class DialogInputPassword extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JPasswordField pwd = new JPasswordField(), pwd2 = new JPasswordField();
	private boolean confirm;

	public DialogInputPassword(boolean confirm) {
		// The dialog is made taller when a second row is added for the confirm field.
		super(null, "dialoginputpassword.title", 320, confirm ? 160 : 130);
		this.confirm = confirm;
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		p.add(new JLabel(IdeCommonMessage.get().getMessage("dialoginputpassword.password")));
		p.add(pwd);
		if (confirm) {
			p.add(new JLabel(IdeCommonMessage.get().getMessage("dialoginputpassword.confirm")));
			p.add(pwd2);
		}
		getContentPane().add(p, BorderLayout.CENTER);
	}

	protected boolean ok() {
		// Arrays.equals compares the two char arrays element by element; without confirm the
		// second field is never shown or compared.
		if (confirm && !Arrays.equals(pwd.getPassword(), pwd2.getPassword())) {
			JOptionPane.showMessageDialog(this, IdeCommonMessage.get().getMessage("dialoginputpassword.notsame"));
			// After the message, false reports the mismatch instead of accepting the input.
			return false;
		}
		return true;
	}

	public void setPassword(String p) {
		pwd.setText(p);
		// The second field gets the same text so an untouched preset passes the equality check in
		// ok.
		pwd2.setText(p);
	}

	public String getPassword() {
		String s = new String(pwd.getPassword());
		// An empty field gives null rather than an empty String.
		return s.length() == 0 ? null : s;
	}
}
