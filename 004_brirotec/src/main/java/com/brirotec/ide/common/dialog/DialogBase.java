/*
 * Base of the IDE dialogs: a modal JDialog titled from a message key, with an OK and Cancel row
 * that subclasses can add buttons to. OK calls the ok hook and closes only if it returns true,
 * recording OK_OPTION. Cancel records CANCEL_OPTION, and closing through the window frame leaves
 * CLOSED_OPTION. Callers show the dialog and then read getOption.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** A modal dialog with OK and Cancel; getOption is OK_OPTION only after a successful OK. */
abstract class DialogBase extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays CLOSED_OPTION unless a button sets it, so the window close box counts as neither OK
	 * nor Cancel.
	 */
	protected int m_option = JOptionPane.CLOSED_OPTION;
	protected JButton jBOK = new JButton(IdeCommonMessage.get().getMessage("button.ok"));
	protected JButton jBCancel = new JButton(IdeCommonMessage.get().getMessage("button.cancel"));
	protected JPanel buttons = new JPanel();

	DialogBase(Frame owner, String titleKey, int w, int h) {
		// A null owner falls back to the application frame.
		super(owner == null ? GV.appFrame : owner, IdeCommonMessage.get().getMessage(titleKey), true);
		buttons.add(jBOK);
		buttons.add(jBCancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// When ok returns false the dialog stays open and m_option is unchanged.
		jBOK.addActionListener(e -> {
			if (ok()) {
				m_option = JOptionPane.OK_OPTION;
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

	/** The texts of keys (table column titles, labels). */
	static String[] titles(String... keys) {
		String[] ts = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ts[i] = IdeCommonMessage.get().getMessage(keys[i]);
		}
		return ts;
	}

	/** Checks and takes the input before the dialog closes with OK; false keeps it open. */
	protected boolean ok() {
		return true;
	}

	public void setVisible(boolean b) {
		if (b) {
			// Applied before the window is shown, so it affects the window as it first appears.
			GM.setWindowDimension(this);
		}
		super.setVisible(b);
	}

	public int getOption() {
		return m_option;
	}
}
