/*
 * Base of the modal designer dialogs owned by GV.appFrame. Subclasses add their content and
 * override ok to check input. OK calls ok and closes only when it returns true. Cancel records
 * CANCEL_OPTION and closes. The window close box leaves the option unchanged.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** A modal designer dialog with OK and Cancel; getOption is OK_OPTION only after a successful OK. */
public abstract class DialogBase extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays CLOSED_OPTION unless a button changes it, so closing by the title bar counts as
	 * neither OK nor Cancel.
	 */
	protected int m_option = JOptionPane.CLOSED_OPTION;
	protected JButton jBOK = new JButton(IdeGtmMessage.get().getMessage("button.ok"));
	protected JButton jBCancel = new JButton(IdeGtmMessage.get().getMessage("button.cancel"));
	protected JPanel buttons = new JPanel();

	public DialogBase(String title, int w, int h) {
		super(GV.appFrame, title, true);
		buttons.add(jBOK);
		buttons.add(jBCancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		jBOK.addActionListener(e -> {
			if (ok()) {
				m_option = JOptionPane.OK_OPTION;
				// Disposed only after m_option is set, so a caller blocked on the modal setVisible
				// reads the final option.
				dispose();
			}
		});
		jBCancel.addActionListener(e -> {
			m_option = JOptionPane.CANCEL_OPTION;
			dispose();
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		setSize(w, h);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	/** Checks and takes the input before the dialog closes with OK; false keeps it open. */
	protected boolean ok() {
		return true;
	}

	public void setVisible(boolean b) {
		if (b) {
			// Centred every time it is shown, not once in the constructor.
			GM.centerWindow(this);
		}
		super.setVisible(b);
	}

	public int getOption() {
		return m_option;
	}
}
