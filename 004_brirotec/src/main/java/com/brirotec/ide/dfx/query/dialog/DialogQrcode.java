/*
 * A modal dialog, owned by the application frame, whose only content is a read-only text field
 * that holds one address.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.common.GV;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JTextField;

/** Shows the address a phone opens to preview a report (as text: no QR-code library is in the build). */
public class DialogQrcode extends JDialog {
	private JTextField url = new JTextField(50);

	public DialogQrcode() {
		super(GV.appFrame, "QR code", true);
		url.setEditable(false);
		getContentPane().add(url, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public void setURL(String u) {
		url.setText(u);
		// Packing comes after setText so the dialog fits its content, and centring comes after
		// packing because centring needs the final size.
		pack();
		setLocationRelativeTo(getOwner());
	}
}
