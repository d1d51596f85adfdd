/*
 * About box built on DialogBase that shows the product name, the running Java version and the
 * licence message in one HTML label, with the logo unless isOEM is set.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** The product, its logo (not for an OEM edition), the Java version and the licence state. */
public class DialogAbout extends DialogBase {
	private static final long serialVersionUID = 1L;

	public DialogAbout() {
		this(false);
	}

	public DialogAbout(boolean isOEM) {
		super(null, "dialogabout.title", 400, 250);
		// The product name is empty when no application frame exists.
		String product = GV.appFrame == null ? "" : GV.appFrame.getProductName();
		JLabel l = new JLabel("<html>" + product + "<br>Java " + System.getProperty("java.version") + "<br>"
				+ IdeCommonMessage.get().getMessage("dialogabout.nolicense") + "</html>", SwingConstants.CENTER);
		if (!isOEM) {
			l.setIcon(GM.getLogoImage((byte) 2, false, false));
		}
		getContentPane().add(l, BorderLayout.CENTER);
		// Hiding Cancel leaves only OK to close the box.
		jBCancel.setVisible(false);
	}
}
