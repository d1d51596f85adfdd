/*
 * Modal dialog that offers three mutually exclusive merge options and reports the choice as an
 * option string. setOpt selects a radio button from an incoming string, and the user picks one.
 * After getOption returns OK_OPTION, the caller reads the choice back with getOpt. OK, Cancel and
 * window closing all end in close, which saves the window size and disposes the dialog; only OK
 * changes m_option.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DialogCalcUnion extends JDialog {
	JPanel jPanel2 = new JPanel();
	VFlowLayout VFlowLayout1 = new VFlowLayout();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	ButtonGroup buttonGroup1 = new ButtonGroup();
	JPanel jPanel4 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel8 = new JPanel();
	VFlowLayout VFlowLayout3 = new VFlowLayout();
	/**
	 * The default result is cancel; only jBOK_actionPerformed sets OK_OPTION.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;
	JRadioButton jRBF = new JRadioButton();
	JRadioButton jRBI = new JRadioButton();
	JRadioButton jRBU = new JRadioButton();
	JPanel jPanel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	private MessageManager mm = IdeGexMessage.get();

	public DialogCalcUnion() {
		super(GV.appFrame, "合并", true);
		try {
			rqInit();
			// The grid-bag panel is added to the layout but kept hidden.
			jPanel1.setVisible(false); // 不使用此面板
			this.setSize(300, 130);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}
	
	private void resetLangText(){
		this.setTitle(mm.getMessage("dialogcalcunion.title"));
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * jRBF gives "f", jRBI gives "i", and the third button, jRBU, gives null.
	 */
	public String getOpt() {
		if (jRBF.isSelected()) {
			return "f";
		} else if (jRBI.isSelected()) {
			return "i";
		}

		return null;
	}

	public void setOpt(String opt) {
		// "f" is tested first, so an option such as "fi" selects jRBF. A null or invalid string,
		// or one with neither letter, falls through to jRBU.
		if (StringUtils.isValidString(opt)) {
			if (opt.indexOf("f") > -1) {
				jRBF.setSelected(true);
				return;
			} else if (opt.indexOf("i") > -1) {
				jRBI.setSelected(true);
				return;
			}
		}

		jRBU.setSelected(true);
	}

	private void rqInit() throws Exception {
		jPanel2.setLayout(VFlowLayout1);
		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.addActionListener(new DialogCalcUnion_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel.addActionListener(new DialogCalcUnion_jBCancel_actionAdapter(this));
		// A title-bar close is routed through the window adapter so it goes through close like
		// Cancel.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogCalcUnion_this_windowAdapter(this));
		jPanel4.setLayout(borderLayout2);
		jPanel8.setLayout(VFlowLayout3);
		jRBF.setText(mm.getMessage("dialogcalcunion.f"));
		jRBI.setText(mm.getMessage("dialogcalcunion.i"));
		jRBU.setText(mm.getMessage("dialogcalcunion.u"));
		jPanel1.setLayout(gridBagLayout1);

		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		jPanel4.add(jPanel8, BorderLayout.CENTER);

		JPanel panel1 = new JPanel();
		// A single column of three rows holds the radio buttons in the order U, F, I.
		panel1.setLayout(new GridLayout(3, 1));
		panel1.add(jRBU);
		panel1.add(jRBF);
		panel1.add(jRBI);

		jPanel8.add(panel1, null);
		jPanel8.add(jPanel1, null);

		this.getContentPane().add(jPanel4, BorderLayout.CENTER);
		// The ButtonGroup keeps the three radio buttons mutually exclusive.
		buttonGroup1.add(jRBF);
		buttonGroup1.add(jRBI);
		buttonGroup1.add(jRBU);
	}

	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.OK_OPTION;
		close();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		close();
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}

}

/**
 * Forwards OK clicks to the dialog; the two adapters below forward window closing and Cancel the
 * same way.
 */
class DialogCalcUnion_jBOK_actionAdapter implements java.awt.event.ActionListener {
	DialogCalcUnion adaptee;

	DialogCalcUnion_jBOK_actionAdapter(DialogCalcUnion adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogCalcUnion_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogCalcUnion adaptee;

	DialogCalcUnion_this_windowAdapter(DialogCalcUnion adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

class DialogCalcUnion_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	DialogCalcUnion adaptee;

	DialogCalcUnion_jBCancel_actionAdapter(DialogCalcUnion adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
