/*
 * Builds a message dialog showing the text beside an optional logo, relabels OK as select and
 * Cancel as exit, and makes Cancel record option 2 before closing.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Tells that no valid licence was found: option 0 chooses a licence file, 2 exits. No licence is
 * downloaded or made, so getDownloadFile is always null.
 */
public class DialogLicenseWizard extends DialogBase {
	private static final long serialVersionUID = 1L;

	public DialogLicenseWizard(byte product, ImageIcon logo, String message, boolean canContinue) {
		this(product, logo, message, canContinue, false);
	}

	public DialogLicenseWizard(byte product, ImageIcon logo, String message, boolean canContinue, boolean canDownload) {
		super(null, "dialoglicensewizard.title", 460, 220);
		// Wrapping in html tags makes JLabel render any HTML markup the message contains.
		getContentPane().add(new JLabel("<html>" + message + "</html>", logo, JLabel.LEFT), BorderLayout.CENTER);
		jBOK.setText(IdeCommonMessage.get().getMessage("dialoglicensewizard.select"));
		jBCancel.setText(IdeCommonMessage.get().getMessage("dialoglicensewizard.exit"));
		// Every listener already on Cancel is removed first, so pressing it runs only the handler
		// added below and the base handler no longer runs.
		for (java.awt.event.ActionListener l : jBCancel.getActionListeners()) {
			jBCancel.removeActionListener(l);
		}
		jBCancel.addActionListener(e -> {
			// Option 2 marks the exit choice for whoever reads m_option after the dialog has
			// closed.
			m_option = 2;
			dispose();
		});
	}

	public File getDownloadFile() {
		return null;
	}
}
