/*
 * Modal dialog for choosing an expand mode from three exclusive radio buttons and a cell from a
 * combo that the caller fills. setOpt and getOpt translate between the buttons and an option
 * string: "1" for first, "f" for max, and null for default. OK sets the OK result before closing,
 * while Cancel and the window's close box leave CANCEL. Callers read getOption, getOpt and
 * getSelectedCell after the dialog returns.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.ActionListener;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

public class DialogCalcExpand extends JDialog {
	JPanel jPanel2 = new JPanel();
	VFlowLayout vFlowLayout1 = new VFlowLayout();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	private int m_option = JOptionPane.CANCEL_OPTION;
	JPanel jPanel3 = new JPanel();
	private MessageManager mmGex = IdeGexMessage.get();
	VFlowLayout VFlowLayout2 = new VFlowLayout();
	JRadioButton jRBDef = new JRadioButton();
	JRadioButton jRBFirst = new JRadioButton();
	JRadioButton jRBMax = new JRadioButton();
	ButtonGroup buttonGroup1 = new ButtonGroup();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JComboBoxEx jCBCells = new JComboBoxEx();
	JLabel jLabel2 = new JLabel();
	JPanel jPanel4 = new JPanel();

	public DialogCalcExpand() {
		super(GV.appFrame, "展开", true);
		try {
			this.setSize(350, 180);
			rqInit();
			// First is preselected, so a caller that never calls setOpt gets "1".
			jRBFirst.setSelected(true);
			GM.setDialogDefaultButton(this, jBOK, jBCancel); // 设置此对话框的缺省按钮
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	private void resetLangText() {
		jBOK.setText(mmGex.getMessage("button.ok"));
		jBCancel.setText(mmGex.getMessage("button.cancel"));
		setTitle(mmGex.getMessage("dialogcalcexpand.title"));
	}
	
	public int getOption() {
		return m_option;
	}

	/**
	 * Null selects default. Otherwise "1" is checked before "f", so "1f" selects first, and a
	 * string with neither leaves the current choice.
	 */
	public void setOpt(String opt) {
		if (opt == null) {
			jRBDef.setSelected(true);
		} else {
			if (opt.indexOf("1") > -1) {
				jRBFirst.setSelected(true);
			} else if (opt.indexOf("f") > -1) {
				jRBMax.setSelected(true);
			}
		}
	}

	public void setCells(String[] cells) {
		jCBCells.setListData(cells);
	}

	/**
	 * The cast assumes setCells filled the combo with strings.
	 */
	public String getSelectedCell() {
		return (String) jCBCells.getSelectedItem();
	}

	/**
	 * Default maps to null, matching setOpt(null), so the option string round-trips.
	 */
	public String getOpt() {
		if (jRBFirst.isSelected()) return "1";
		if (jRBMax.isSelected()) return "f";
		
		return null;
	}

	/**
	 * Stacks the default, max and first buttons, then the cell row (label west, combo centre), in
	 * the centre panel, with OK and Cancel on the east. The button group makes the choices
	 * exclusive, and resetLangText replaces the hardcoded OK, Cancel and title texts.
	 */
	private void rqInit() throws Exception {
		jPanel2.setLayout(vFlowLayout1);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(new DialogCalcExpand_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(new DialogCalcExpand_jBCancel_actionAdapter(this));
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogCalcExpand_this_windowAdapter(this));
		jPanel3.setLayout(VFlowLayout2);
		jRBDef.setText(mmGex.getMessage("dialogcalcexpand.def"));
		jRBFirst.setText(mmGex.getMessage("dialogcalcexpand.first"));
		jRBMax.setText(mmGex.getMessage("dialogcalcexpand.max"));
		jPanel1.setLayout(borderLayout1);
		// Leading spaces pad the label away from the panel's left edge.
		jLabel2.setText("        " + mmGex.getMessage("dialogcalcexpand.selectedCell") + "  ");
		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		this.getContentPane().add(jPanel3, BorderLayout.CENTER);
		jPanel3.add(jRBDef, null);
		jPanel3.add(jRBMax, null);
		jPanel3.add(jRBFirst, null);
		jPanel3.add(jPanel1, null);
		jPanel1.add(jCBCells, BorderLayout.CENTER);
		jPanel1.add(jLabel2, BorderLayout.WEST);
		jPanel1.add(jPanel4, BorderLayout.EAST);
		buttonGroup1.add(jRBDef);
		buttonGroup1.add(jRBFirst);
		buttonGroup1.add(jRBMax);
	}

	private void close() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		// The only path that sets OK.
		this.m_option = JOptionPane.OK_OPTION;
		close();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		close();
	}
}

class DialogCalcExpand_jBCancel_actionAdapter implements ActionListener {
	private DialogCalcExpand adaptee;

	DialogCalcExpand_jBCancel_actionAdapter(DialogCalcExpand adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCalcExpand_jBOK_actionAdapter implements ActionListener {
	private DialogCalcExpand adaptee;

	DialogCalcExpand_jBOK_actionAdapter(DialogCalcExpand adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

/**
 * Forwards the window's close box to the dialog, which closes without changing the result.
 */
class DialogCalcExpand_this_windowAdapter extends WindowAdapter {
	private DialogCalcExpand adaptee;

	DialogCalcExpand_this_windowAdapter(DialogCalcExpand adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
