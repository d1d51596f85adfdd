/*
 * Modal prompt for a composite table's password, checked against the GroupTable passed in before
 * the dialog accepts it. A wrong password shows up as an exception from checkPassword; it is
 * displayed, and the dialog stays open for another try. Cancel closes the dialog with
 * CANCEL_OPTION. Callers read getOption and then getPassword.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.dw.GroupTable;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * 组表密码对话框：确定时用组表校验密码，错误则留在对话框中
 */
public class DialogPassword extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	int m_option = JOptionPane.CLOSED_OPTION;
	JPasswordField pfPwd = new JPasswordField();
	JButton jBOK = new JButton(mm.getMessage("button.ok"));
	JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	/**
	 * The table that checks the entered password; the dialog only reads it.
	 */
	GroupTable gt;

	public DialogPassword(GroupTable gt) {
		super(GV.appFrame, mm.getMessage("dialogpassword.title"), true);
		this.gt = gt;
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(mm.getMessage("label.password")), GM.getGBC(1, 1));
		p.add(pfPwd, GM.getGBC(1, 2, true));
		JPanel right = new JPanel(new VFlowLayout());
		right.add(jBOK);
		right.add(jBCancel);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(right, BorderLayout.EAST);
		setSize(360, 110);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	public int getOption() {
		return m_option;
	}

	public String getPassword() {
		// Each call builds a new String from the field's characters, so the text checked on OK is
		// the same text the caller reads afterwards.
		return new String(pfPwd.getPassword());
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jBOK) {
			try {
				// checkPassword reports failure only by throwing, so a normal return lets OK be
				// accepted.
				gt.checkPassword(getPassword());
			} catch (Exception x) {
				GM.showException(x);
				return;
			}
			m_option = JOptionPane.OK_OPTION;
		} else {
			m_option = JOptionPane.CANCEL_OPTION;
		}
		dispose();
	}
}
