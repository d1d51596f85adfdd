/*
 * Shows a modal dialog that asks whether to keep the license in use or pick another one, using two
 * radio buttons in one ButtonGroup with the current license preselected. OK, or a double-click on
 * either radio button, sets OK_OPTION and closes. Cancel sets CANCEL_OPTION, and closing the
 * window leaves CLOSED_OPTION. After the dialog returns, the caller reads getOption and then
 * getSelection. Button, mouse and window events reach the dialog through adapter classes that
 * forward to its package-private handlers.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;
import com.brirotec.ide.dfx.query.common.GV;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DialogViewLicense extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * The two results getSelection can return.
	 */
	public static int SELECT_CURRENT = 0;
	public static int SELECT_ANOTHER = 1;
	/**
	 * Becomes OK_OPTION or CANCEL_OPTION through the buttons; closing the window leaves
	 * CLOSED_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panel1 = new JPanel();

	JButton jBOK = new JButton();

	JButton jBCancel = new JButton();

	JPanel jPanel1 = new JPanel();

	Border border1;

	TitledBorder titledBorder1;

	JRadioButton jRBSelectOne = new JRadioButton();

	JRadioButton jRBCurrent = new JRadioButton();

	GridLayout gridLayout1 = new GridLayout();

	Border border2;

	ButtonGroup buttonGroup1 = new ButtonGroup();

	private MessageManager mm = IdeCommonMessage.get();

	public DialogViewLicense() {
		super(GV.appFrame, "授权信息", true);
		try {
			rqInit();
			resetLangText();
			this.setSize(300, 150);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * The ButtonGroup keeps one button selected, so anything other than the current license counts
	 * as choosing another.
	 */
	public int getSelection() {
		if (this.jRBCurrent.isSelected()) {
			return SELECT_CURRENT;
		}
		return SELECT_ANOTHER;
	}

	private void resetLangText() {
	}

	/**
	 * Builds the borders, buttons and radio buttons and places them; the constructor then sets the
	 * size and default buttons.
	 */
	private void rqInit() throws Exception {
		border1 = new EtchedBorder(EtchedBorder.RAISED,
				Color.white, new Color(142, 142, 142));
		titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(
				Color.white, new Color(142, 142, 142)), "选择授权文件");
		// Wraps the titled etched border with a 50-pixel left inset, which indents the radio
		// buttons from the frame.
		border2 = BorderFactory.createCompoundBorder(titledBorder1,
				BorderFactory.createEmptyBorder(0, 50, 0, 0));
		getContentPane().setLayout(new BorderLayout());
		panel1.setLayout(new VFlowLayout());
		panel1.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK
				.addActionListener(new DialogViewLicense_jBOK_actionAdapter(
						this));
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel
				.addActionListener(new DialogViewLicense_jBCancel_actionAdapter(
						this));
		addWindowListener(new DialogViewLicense_this_windowAdapter(this));
		jPanel1.setLayout(gridLayout1);
		jPanel1.setBorder(border2);
		jRBSelectOne.setText("选择另一个授权");
		jRBSelectOne
				.addMouseListener(new DialogViewLicense_jRBSelectOne_mouseAdapter(
						this));
		jRBCurrent.setSelected(true);
		jRBCurrent.setText("当前使用的授权");
		jRBCurrent.addMouseListener(new DialogViewLicense_jRBCurrent_mouseAdapter(
				this));
		// One column and two rows, so the two radio buttons stack vertically.
		gridLayout1.setColumns(1);
		gridLayout1.setRows(2);
		panel1.add(jBOK);
		panel1.add(jBCancel);
		getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jRBCurrent, null);
		jPanel1.add(jRBSelectOne, null);
		getContentPane().add(panel1, BorderLayout.EAST);
		// Grouping makes the radio buttons mutually exclusive; jRBCurrent was already selected
		// above.
		buttonGroup1.add(jRBCurrent);
		buttonGroup1.add(jRBSelectOne);
	}

	/**
	 * Records the window dimension before disposing, as the other close paths also do.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * Leaves m_option at CLOSED_OPTION, so closing the window differs from both OK and Cancel.
	 */
	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * The first click of a double-click already selects this button, so the second click confirms
	 * that choice with OK. The handler ignores the null event it is passed.
	 */
	void jRBCurrent_mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			jBOK_actionPerformed(null);
		}
	}

	/**
	 * Works the same as jRBCurrent_mouseClicked, but for the choose-another button.
	 */
	void jRBSelectOne_mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			jBOK_actionPerformed(null);
		}
	}
}

/**
 * Forwards the window-closing event to the dialog.
 */
class DialogViewLicense_this_windowAdapter extends java.awt.event.WindowAdapter {
	private DialogViewLicense adaptee;

	DialogViewLicense_this_windowAdapter(DialogViewLicense adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(java.awt.event.WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

class DialogViewLicense_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	private DialogViewLicense adaptee;

	DialogViewLicense_jBCancel_actionAdapter(DialogViewLicense adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogViewLicense_jBOK_actionAdapter implements java.awt.event.ActionListener {
	private DialogViewLicense adaptee;

	DialogViewLicense_jBOK_actionAdapter(DialogViewLicense adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

/**
 * Mouse listener that passes clicks on the current-license radio button to the dialog, which
 * checks for a double-click.
 */
class DialogViewLicense_jRBCurrent_mouseAdapter extends java.awt.event.MouseAdapter {
	private DialogViewLicense adaptee;

	DialogViewLicense_jRBCurrent_mouseAdapter(DialogViewLicense adaptee) {
		this.adaptee = adaptee;
	}

	public void mouseClicked(java.awt.event.MouseEvent e) {
		adaptee.jRBCurrent_mouseClicked(e);
	}
}

class DialogViewLicense_jRBSelectOne_mouseAdapter extends java.awt.event.MouseAdapter {
	private DialogViewLicense adaptee;

	DialogViewLicense_jRBSelectOne_mouseAdapter(DialogViewLicense adaptee) {
		this.adaptee = adaptee;
	}

	public void mouseClicked(java.awt.event.MouseEvent e) {
		adaptee.jRBSelectOne_mouseClicked(e);
	}
}
