/*
 * Shows a modal dialog for editing three integer layout values in spinners, each limited to 1
 * through Integer.MAX_VALUE with step 1. A caller fills them with setConfig, shows the dialog,
 * then reads the getters only if getOption returns OK_OPTION. Button and window-close events reach
 * the dialog through the small adapter classes at the end of the file, which forward to
 * package-private handlers. All three handlers record the window dimension and dispose; only OK
 * changes the option.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 视图高级设置对话框
 */
public class DialogViewAdvance extends JDialog {

	private static final long serialVersionUID = 1L;

	JPanel jPanel2 = new JPanel();

	VFlowLayout vFlowLayout1 = new VFlowLayout();

	JButton jBOK = new JButton();

	JButton jBCancel = new JButton();

	JPanel panelMain = new JPanel();

	/**
	 * Starts at 200; getViewWidth reads it back.
	 */
	JSpinner jSViewWidth = new JSpinner(new SpinnerNumberModel(
			new Integer(200), new Integer(1), new Integer(Integer.MAX_VALUE),
			new Integer(1)));

	/**
	 * Starts at 30; getSeparator reads it back.
	 */
	JSpinner jSSep = new JSpinner(new SpinnerNumberModel(new Integer(30),
			new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));
	
	/**
	 * Starts at 100; getCenterSeparator reads it back.
	 */
	JSpinner jSCenterSep = new JSpinner(new SpinnerNumberModel(new Integer(100),
			new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));

	/**
	 * Stays CLOSED_OPTION on Cancel or window close, so only OK can be told apart from dismissal.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	private MessageManager mm = IdeGtmMessage.get();

	/**
	 * A failure in init is shown through GM.showException, and the dialog is still created.
	 */
	public DialogViewAdvance() {
		super(GV.appFrame, "视图高级设置", true);
		try {
			init();
			this.setSize(400, 150);
			this.setTitle(mm.getMessage("dialogviewadvance.title"));
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}
	
	/**
	 * Replaces the spinner defaults with the caller's current values; call it before showing the
	 * dialog so the user edits those values.
	 */
	public void setConfig(int width, int sep, int csep){
		jSViewWidth.setValue(new Integer(width));
		jSSep.setValue(new Integer(sep));
		jSCenterSep.setValue(new Integer(csep));
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * The cast holds because each spinner's model was built with Integer values.
	 */
	public int getViewWidth() {
		return ((Integer) jSViewWidth.getValue()).intValue();
	}

	public int getSeparator() {
		return ((Integer) jSSep.getValue()).intValue();
	}
	
	public int getCenterSeparator() {
		return ((Integer) jSCenterSep.getValue()).intValue();
	}

	/**
	 * Buttons go in a vertical column on the east side, and label and spinner pairs fill rows 1 to
	 * 3 of the grid in the center.
	 */
	private void init() throws Exception {
		panelMain.setLayout(new GridBagLayout());
		jPanel2.setLayout(vFlowLayout1);

		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.addActionListener(new DialogViewAdvance_jBOK_actionAdapter(this));

		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel
				.addActionListener(new DialogViewAdvance_jBCancel_actionAdapter(
						this));

		addWindowListener(new DialogViewAdvance_this_windowAdapter(this));

		getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);

		getContentPane().add(panelMain, BorderLayout.CENTER);
		panelMain.add(
				new JLabel(mm.getMessage("dialogviewadvance.viewwidth")), GM
						.getGBC(1, 1));
		panelMain.add(jSViewWidth, GM.getGBC(1, 2, true));

		panelMain.add(new JLabel(mm.getMessage("dialogviewadvance.viewgap")),
				GM.getGBC(2, 1));
		panelMain.add(jSSep, GM.getGBC(2, 2, true));
		
		panelMain.add(new JLabel(mm.getMessage("dialogviewadvance.tableviewgap")),
				GM.getGBC(3, 1));
		panelMain.add(jSCenterSep, GM.getGBC(3, 2, true));

		panelMain.add(new JPanel(), GM.getGBC(4, 1, false, true));

	}

	/**
	 * Sets OK_OPTION before disposing, because the caller checks it once the modal dialog returns.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.OK_OPTION;
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Leaves m_option as CLOSED_OPTION, so the caller cannot tell Cancel from closing the window.
	 */
	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		this.dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		this.dispose();
	}
}

/**
 * Forwards the OK button's action event to the dialog's package-private handler.
 */
class DialogViewAdvance_jBOK_actionAdapter implements java.awt.event.ActionListener {
	private DialogViewAdvance adaptee;

	DialogViewAdvance_jBOK_actionAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

/**
 * Forwards the window-closing event to the dialog, which treats it like Cancel.
 */
class DialogViewAdvance_this_windowAdapter extends java.awt.event.WindowAdapter {
	private DialogViewAdvance adaptee;

	DialogViewAdvance_this_windowAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(java.awt.event.WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

/**
 * Forwards the Cancel button's action event to the dialog's handler.
 */
class DialogViewAdvance_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	private DialogViewAdvance adaptee;

	DialogViewAdvance_jBCancel_actionAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
