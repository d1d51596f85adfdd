/*
 * Modal dialog that lets the user edit the forum name stored in the user config file. The
 * constructor pre-fills the field from the config, and OK writes the trimmed text back and saves
 * the file. Cancel closes without touching the config.
 */
package com.brirotec.ide.manager;

import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The user's forum (BBS) name, kept in the user config file as option "bbsUser".
 */
public class DialogBBSUser extends JDialog {
	private static final long serialVersionUID = 1L;
	JTextField tfUser = new JTextField(20);

	public DialogBBSUser() {
		super(GV.appFrame, "Forum user", true);
		// cf can be null; then the field starts empty and OK only closes the dialog.
		ConfigFile cf = ConfigFile.getConfigFile();
		if (cf != null) {
			tfUser.setText(cf.getAttrValue("bbsUser"));
		}
		JButton ok = new JButton(IdeCommonMessage.get().getMessage("button.ok")),
				cancel = new JButton(IdeCommonMessage.get().getMessage("button.cancel"));
		ok.addActionListener(e -> {
			try {
				if (cf != null) {
					// Trimmed, so an entry of blanks is stored as an empty name.
					cf.setAttrValue("bbsUser", tfUser.getText().trim());
					cf.save();
				}
			} catch (Exception x) {
				// A failed save is shown to the user, but the dialog still closes and the typed
				// text is lost.
				GM.showException(x);
			}
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel p = new JPanel();
		p.add(new JLabel("User name"));
		p.add(tfUser);
		JPanel b = new JPanel();
		b.add(ok);
		b.add(cancel);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(b, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(GV.appFrame);
		// Called after pack and positioning, once both buttons exist, so Enter and Escape are
		// bound to OK and Cancel.
		GM.setDialogDefaultButton(this, ok, cancel);
	}
}
