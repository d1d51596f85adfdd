/*
 * Shows a modal dialog for choosing a join option from three radio buttons, jRBL, jRBF and jRBI,
 * kept mutually exclusive by one ButtonGroup. A caller presets the choice with setOpt, shows the
 * dialog, then reads getOption and getOpt, which pass the choice as a short option string. rqInit
 * builds a panel with start and last combo boxes, but the constructor hides it. OK sets OK_OPTION
 * before closing, while Cancel and the close box keep CANCEL_OPTION. Every path saves the window
 * size before dispose.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.ActionListener;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DialogCalcJoin extends JDialog {
	JPanel jPanel2 = new JPanel();

	VFlowLayout VFlowLayout1 = new VFlowLayout();

	JButton jBOK = new JButton();

	JButton jBCancel = new JButton();

	ButtonGroup buttonGroup1 = new ButtonGroup();

	JPanel jPanel4 = new JPanel();

	BorderLayout borderLayout2 = new BorderLayout();

	JPanel jPanel8 = new JPanel();

	VFlowLayout VFlowLayout3 = new VFlowLayout();

	private int m_option = JOptionPane.CANCEL_OPTION;

	JRadioButton jRBL = new JRadioButton();

	JRadioButton jRBF = new JRadioButton();

	JRadioButton jRBI = new JRadioButton();

	JPanel jPanel1 = new JPanel();

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	JComboBoxEx jCBLast = new JComboBoxEx();

	JLabel jLabel1 = new JLabel();

	JLabel jLabel2 = new JLabel();

	JComboBoxEx jCBStart = new JComboBoxEx();

	private MessageManager mm = IdeGexMessage.get();

	public DialogCalcJoin() {
		super(GV.appFrame, "连接", true);
		try {
			rqInit();
			// Hidden right after rqInit builds it, so the start and last combos and their labels
			// are not shown.
			jPanel1.setVisible(false);
			setSize(300, 130);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	private void resetLangText() {
		// Only the title is set here, because rqInit already localizes the buttons and labels.
		setTitle(mm.getMessage("dialogcalcjoin.title"));
	}

	public int getOption() {
		return m_option;
	}

	public String getOpt() {
		// jRBI gives h and jRBF gives f. jRBL, like no selection at all, gives null.
		if (jRBI.isSelected()) {
			return "h";
		} else if (jRBF.isSelected()) {
			return "f";
		}
		return null;
	}

	public void setOpt(String opt) {
		// h is tested before f, so a string holding both, such as fh, selects jRBI. Null, a string
		// StringUtils.isValidString rejects, or one holding neither letter falls through to jRBL.
		// For example, setOpt("x") then getOpt returns null.
		if (StringUtils.isValidString(opt)) {
			if (opt.indexOf("h") > -1) {
				jRBI.setSelected(true);
				return;
			} else if (opt.indexOf("f") > -1) {
				jRBF.setSelected(true);
				return;
			}
		}
		jRBL.setSelected(true);
	}

	private void rqInit() throws Exception {
		jPanel2.setLayout(VFlowLayout1);
		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.addActionListener(new DialogCalcJoin_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel
				.addActionListener(new DialogCalcJoin_jBCancel_actionAdapter(
						this));
		// The close box does nothing by itself; the adapter added next sends it through close.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this
				.addWindowListener(new DialogCalcJoin_this_windowAdapter(this));
		jPanel4.setLayout(borderLayout2);
		jPanel8.setLayout(VFlowLayout3);
		jRBL.setText(mm.getMessage("dialogcalcjoin.l"));
		jRBF.setText(mm.getMessage("dialogcalcjoin.f"));
		jRBI.setText(mm.getMessage("dialogcalcjoin.i"));
		jPanel1.setLayout(gridBagLayout1);
		jLabel1.setText(mm.getMessage("dialogcalcjoin.last"));
		jLabel2.setText(mm.getMessage("dialogcalcjoin.first"));
		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		jPanel4.add(jPanel8, BorderLayout.CENTER);
		jPanel1.add(jLabel2, GM.getGBC(1, 1));
		jPanel1.add(jCBStart, GM.getGBC(1, 2, true));
		jPanel1.add(jLabel1, GM.getGBC(2, 1));
		jPanel1.add(jCBLast, GM.getGBC(2, 2, true));
		jPanel8.add(jRBL, null);
		jPanel8.add(jRBF, null);
		jPanel8.add(jRBI, null);
		jPanel8.add(jPanel1, null);
		this.getContentPane().add(jPanel4, BorderLayout.CENTER);
		// The group makes the three options exclusive. Until setOpt runs none is selected, and
		// getOpt returns null.
		buttonGroup1.add(jRBL);
		buttonGroup1.add(jRBF);
		buttonGroup1.add(jRBI);
	}

	private void close() {
		// Stores the window size through GM before dispose releases the dialog.
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}

	/**
	 * The only place m_option becomes OK; Cancel and the close box leave it at CANCEL_OPTION.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.OK_OPTION;
		close();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		close();
	}
}

/**
 * Forwards the Cancel button's action to jBCancel_actionPerformed.
 */
class DialogCalcJoin_jBCancel_actionAdapter implements ActionListener {
	private DialogCalcJoin adaptee;

	DialogCalcJoin_jBCancel_actionAdapter(DialogCalcJoin adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCalcJoin_jBOK_actionAdapter implements ActionListener {
	private DialogCalcJoin adaptee;

	DialogCalcJoin_jBOK_actionAdapter(DialogCalcJoin adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

/**
 * Forwards windowClosing to the dialog so the close box ends in close.
 */
class DialogCalcJoin_this_windowAdapter extends WindowAdapter {
	private DialogCalcJoin adaptee;

	DialogCalcJoin_this_windowAdapter(DialogCalcJoin adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
