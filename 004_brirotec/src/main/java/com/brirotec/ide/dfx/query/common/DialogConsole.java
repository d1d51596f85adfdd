/*
 * Shows a caller-supplied JTextArea in a non-modal dialog styled as a read-only console, with
 * buttons to close, copy and clear. The constructor builds the layout in jbInit, sizes the dialog,
 * then replaces the hard-coded labels with localized text. Any exception raised there is shown
 * through GM.showException instead of escaping. Three package-level adapter classes forward each
 * button's action to the dialog's handler methods.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class DialogConsole extends JDialog {
	private static final long serialVersionUID = 1L;
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	JButton jBOK = new JButton();
	VFlowLayout verticalFlowLayout1 = new VFlowLayout();
	JTextArea jTextArea1;

	/**
	 * Stays CLOSED_OPTION unless the close button is pressed. Because the dialog is non-modal,
	 * setVisible returns at once, and this value changes only after the user clicks.
	 */
	protected int m_option = JOptionPane.CLOSED_OPTION;

	public int getOption() {
		return m_option;
	}


	public DialogConsole(Frame frame, JTextArea jTA) {
		super(frame, "系统信息输出", false);
		jTextArea1 = jTA;
		try {
			jbInit();
			setSize(800, 600); 
			resetLangText();
			GM.setDialogDefaultButton(this, jBOK, jBOK);
		} catch (Exception ex) {
			   GM.showException(ex);
		}
	}

	
	/**
	 * Selects everything after setting the text, so the copy button, which copies only the
	 * selection, copies all of it.
	 */
	public void setText(String text)
	{
		jTextArea1.setText(text);
		jTextArea1.selectAll();
	}
	
	public String getText()
	{
		return jTextArea1.getText();
	}
	
	/**
	 * Runs after jbInit, so these localized strings overwrite the hard-coded labels set there.
	 */
	private void resetLangText() {
		MessageManager mm = IdeCommonMessage.get();
		setTitle(mm.getMessage("dialogconsole.title"));
		jBOK.setText(mm.getMessage("dialogconsole.buttonok")); 
		jBCopy.setText(mm.getMessage("button.copy"));
		jBClean.setText(mm.getMessage("dialogconsole.buttonclean"));
	}

	private void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		
		jBOK.setActionCommand("");
		jBOK.setMnemonic('X'); 
		jBOK.setText("关闭(X)");
		jBOK.addActionListener(new DialogConsole_jBOK_actionAdapter(this));
		jPanel1.setLayout(verticalFlowLayout1);
		jBCopy.setMnemonic('C'); 
		jBCopy.setText("复制(C)");
		jBCopy.addActionListener(new DialogConsole_jBCopy_actionAdapter(this));
		jBClean.setMnemonic('D');
		jBClean.setText("清除(D)");
		jBClean.setVerticalAlignment(SwingConstants.CENTER);
		jBClean.addActionListener(new DialogConsole_jBClean_actionAdapter(this));
		// Styles the passed-in area itself, so the colors and read-only state apply wherever else
		// that JTextArea is shown.
		jTextArea1.setBackground(Color.black);
		jTextArea1.setForeground(Color.white);
		jTextArea1.setEditable(false);
		getContentPane().add(panel1);
		panel1.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(jTextArea1, null);
		panel1.add(jPanel1, BorderLayout.EAST);
		jPanel1.add(jBOK, null);
		jPanel1.add(jBCopy, null);
		jPanel1.add(jBClean, null);
	}

	/**
	 * These are declared after jbInit, but instance field initialisers run before the constructor
	 * body, so both buttons exist when jbInit and resetLangText use them.
	 */
	JButton jBCopy = new JButton();
	JButton jBClean = new JButton();

	void jBOK_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}
	void jBCopy_actionPerformed(ActionEvent e) {
		// Copies only the current selection to the system clipboard; with nothing selected,
		// nothing is copied.
		jTextArea1.copy();
	}

	void jBClean_actionPerformed(ActionEvent e) {
		// Empties the passed-in area itself, not a copy of its text.
		jTextArea1.setText(""); 
	}

}

/**
 * Forwards the clear button's events to the dialog; the copy and close adapters below follow the
 * same pattern.
 */
class DialogConsole_jBClean_actionAdapter implements java.awt.event.ActionListener {
	private DialogConsole adaptee;

	DialogConsole_jBClean_actionAdapter(DialogConsole adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBClean_actionPerformed(e);
	}
}

class DialogConsole_jBCopy_actionAdapter implements java.awt.event.ActionListener {
	private DialogConsole adaptee;

	DialogConsole_jBCopy_actionAdapter(DialogConsole adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBCopy_actionPerformed(e);
	}
}

class DialogConsole_jBOK_actionAdapter implements java.awt.event.ActionListener {
	private DialogConsole adaptee;

	DialogConsole_jBOK_actionAdapter(DialogConsole adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
