/*
 * Modal dialog that collects an rpx home directory, a dfx home directory and an argument file
 * path, pre-filled from the constructor. Three browse buttons fill the text fields through GM
 * chooser dialogs. OK closes the dialog only when the current rpx path starts with the entered rpx
 * home. After the dialog closes, the caller reads getOption and the trimmed getters, which read
 * the text fields directly.
 */
package com.brirotec.ide.dfx.query.webutil;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.common.GM;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogPreview extends JDialog implements ActionListener {
	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();

	private JButton rpxDir = new JButton("...");
	private JButton dfxDir = new JButton("...");
	private JButton argFile = new JButton("...");
	private JTextField rpxHomeBox = new JTextField();
	private JTextField dfxHomeBox = new JTextField();
	private JTextField argBox = new JTextField();
	/**
	 * Stays CLOSED_OPTION when the window is closed without pressing OK or Cancel.
	 */
	protected int m_option = JOptionPane.CLOSED_OPTION;
	private MessageManager mm = WebMsg.get();

	public int getOption() {
		return m_option;
	}

	private String currRpx;

	public DialogPreview(Frame frame, String currRpx, String rpxHome, String dfxHome, String arg) {
		// The true argument makes the dialog modal, so showing it blocks the caller until dispose.
		super(frame, true);

		this.currRpx = currRpx;

		setTitle(mm.getMessage("dp.title"));
		rpxHomeBox.setText(rpxHome);
		dfxHomeBox.setText(dfxHome);
		argBox.setText(arg);
		try {
			jbInit();
			setSize(600, 200);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * The field values remain after dispose, so these getters can be called once the dialog has
	 * closed.
	 */
	public String getRpxHome() {
		return rpxHomeBox.getText().trim();
	}

	public String getDfxHome() {
		return dfxHomeBox.getText().trim();
	}

	public String getArg() {
		return argBox.getText().trim();
	}

	private void jbInit() throws Exception {
		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridBagLayout());
		panel1.add(new JLabel(mm.getMessage("label.rpxhome")), GM.getGBC(1, 1));
		panel1.add(rpxHomeBox, GM.getGBC(1, 2, true));
		panel1.add(rpxDir, GM.getGBC(1, 3));
		rpxDir.addActionListener(this);

		panel1.add(new JLabel(mm.getMessage("label.dfxhome")), GM.getGBC(2, 1));
		panel1.add(dfxHomeBox, GM.getGBC(2, 2, true));
		panel1.add(dfxDir, GM.getGBC(2, 3));
		dfxDir.addActionListener(this);

		panel1.add(new JLabel(mm.getMessage("label.arg")), GM.getGBC(3, 1));
		panel1.add(argBox, GM.getGBC(3, 2, true));
		panel1.add(argFile, GM.getGBC(3, 3));
		argFile.addActionListener(this);

		// The field panel fills the content pane's center, and the buttons sit below it in the
		// south.
		getContentPane().add(panel1);
		JPanel panel2 = new JPanel(new FlowLayout());

		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("btn.ok"));
		jBOK.addActionListener(this);
		jBOK.setSize(80, 25);

		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("btn.cancel"));
		jBCancel.addActionListener(this);
		jBCancel.setSize(80, 25);

		panel2.add(jBOK);
		panel2.add(jBCancel);
		getContentPane().add(panel2, BorderLayout.SOUTH);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o.equals(jBOK)) {
			String rpxHome = rpxHomeBox.getText().trim();
			// This is a plain string prefix check. With currRpx "/r/a.rpx", a home of "/r" passes,
			// while "/x" shows dp.err1 and keeps the dialog open. An empty home always passes.
			if (!currRpx.startsWith(rpxHome)) {
				JOptionPane.showMessageDialog(this, mm.getMessage("dp.err1"));
				return;
			}
			m_option = JOptionPane.OK_OPTION;
			dispose();
		} else if (o.equals(jBCancel)) {
			m_option = JOptionPane.CANCEL_OPTION;
			dispose();
		} else if (o.equals(rpxDir)) {
			// A null result, as from a cancelled chooser, keeps the current text.
			String dir = GM.dialogSelectDirectory(rpxHomeBox.getText());
			if (dir != null) {
				rpxHomeBox.setText(dir);
			}
		} else if (o.equals(dfxDir)) {
			String dir = GM.dialogSelectDirectory(dfxHomeBox.getText());
			if (dir != null) {
				dfxHomeBox.setText(dir);
			}
		} else if (o.equals(argFile)) {
			// Writes the chosen file's absolute path into the argument field.
			File f = GM.dialogSelectFile("rpx");
			if (f != null) {
				argBox.setText(f.getAbsolutePath());
			}
		}
	}
}
