/*
 * Base for the grid editor's modal dialogs. Subclasses add fields with addRow and override ok() to
 * check and keep the input. OK sets m_option only when ok() accepts; OK and Cancel both save the
 * window size and dispose. Callers read getOption() after setVisible(true) returns.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal OK/Cancel dialog of the grid editor: labelled fields in the centre, OK and Cancel at the
 * bottom. OK closes only when ok() accepts the input.
 */
public abstract class DialogGex extends JDialog implements ActionListener {
	/**
	 * Stays CANCEL unless OK is accepted, so closing the window any other way reads as cancel.
	 */
	protected int m_option = JOptionPane.CANCEL_OPTION;
	protected MessageManager mm = IdeGexMessage.get();
	protected JPanel panelCenter = new JPanel(new GridBagLayout());
	protected JPanel panelSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	protected JButton jBOK = new JButton(), jBCancel = new JButton();

	protected DialogGex(String titleKey, int w, int h) {
		super(GV.appFrame, true);
		setTitle(IdeGexMessage.get().getMessage(titleKey));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		panelSouth.add(jBOK);
		panelSouth.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		setSize(w, h);
		setLocationRelativeTo(GV.appFrame);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	public int getOption() {
		return m_option;
	}

	/** Adds a row: a label (when labelKey is set) and the component filling the rest. */
	protected void addRow(int row, String labelKey, JComponent c) {
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(3, 6, 3, 6);
		g.gridy = row;
		g.anchor = GridBagConstraints.WEST;
		if (labelKey != null) {
			panelCenter.add(new JLabel(mm.getMessage(labelKey)), g);
		}
		// With a label, the component sits in column 1 and stretches horizontally.
		g.gridx = 1;
		g.weightx = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		// Without a label, the component takes column 0 and spans both columns.
		if (labelKey == null) {
			g.gridx = 0;
		}
		if (labelKey == null) {
			g.gridwidth = 2;
		}
		panelCenter.add(c, g);
	}

	/** Checks and keeps the input; false keeps the dialog open. */
	protected boolean ok() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jBOK) {
			if (!ok()) {
				return;
			}
			m_option = JOptionPane.OK_OPTION;
		} else if (e.getSource() != jBCancel) {
			return;
		}
		// Saves the window size before disposing; OK and Cancel both reach this.
		GM.setWindowDimension(this);
		dispose();
	}
}
