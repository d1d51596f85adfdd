/*
 * A modal dialog that asks whether to import group table files, import files of other types, or
 * create a blank table. Three radio buttons without a ButtonGroup are kept exclusive by their own
 * handlers, each of which also records a type code. OK closes with the option set to OK only when
 * one button is on; Cancel sets CANCEL. Callers read getOption and getTableType.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DialogAddRealTableTypes extends JDialog {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	private JRadioButton jRBCtx = new JRadioButton();
	private JRadioButton jRBOther = new JRadioButton();
	private JRadioButton jRBBlank = new JRadioButton();

	private int m_option = -1;

	public int getOption() {
		return m_option;
	}

	public DialogAddRealTableTypes() {
		// The fixed title and button texts set here and in init are replaced by resetText, which
		// runs after init, so the message texts win.
		super(GV.appFrame, "导入文件类型", true);
		init();
		setSize(400, 130);
		resetText();
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	private void resetText() {
		setTitle(mm.getMessage("dialogaddrealtabletypes.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jRBCtx.setText(mm.getMessage("dialogaddrealtabletypes.ctx"));
		jRBOther.setText(mm.getMessage("dialogaddrealtabletypes.others"));
		jRBBlank.setText(mm.getMessage("dialogaddrealtabletypes.blank"));
	}

	private void init() {
		this.getContentPane().setLayout(new BorderLayout());
		jBOK.setText("确定(O)");
		jBOK.setMnemonic('O');
		jBOK.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Warns and keeps the dialog open if no type button is on.
				if (!jRBCtx.isSelected() && !jRBOther.isSelected() && !jRBBlank.isSelected()) {
					JOptionPane.showConfirmDialog(null, mm.getMessage("dialogaddrealtabletypes.selectonetype"),
							mm.getMessage("public.warning"), JOptionPane.DEFAULT_OPTION);
					return;
				}
				// Only this path sets OK; closing the window leaves the option at -1.
				m_option = JOptionPane.OK_OPTION;
				close();
			}
		});
		jBCancel.setText("取消(C)");
		jBCancel.setMnemonic('C');
		jBCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				m_option = JOptionPane.CANCEL_OPTION;
				close();
			}
		});
		JPanel buttonPanel = new JPanel(new VFlowLayout());
		buttonPanel.add(jBOK);
		buttonPanel.add(jBCancel);
		this.getContentPane().add(buttonPanel, BorderLayout.EAST);

		JPanel panelRadio = new JPanel(new VFlowLayout());
		jRBCtx.setText("组表文件");
		jRBCtx.setSelected(false);
		jRBOther.setText("其他类型文件(txt/csv/xls/xlsx/btx)");
		jRBOther.setSelected(false);
		jRBBlank.setText("空白表");
		jRBBlank.setSelected(true);
		// With no ButtonGroup, each handler turns its own button on, even if the click had just
		// turned it off, and the other two off. It stores the code matching TYPE_CTX, TYPE_OTHER
		// or TYPE_BLANK.
		jRBCtx.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jRBCtx.setSelected(true);
				jRBOther.setSelected(false);
				jRBBlank.setSelected(false);
				type = 0;
			}
		});
		jRBOther.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jRBCtx.setSelected(false);
				jRBOther.setSelected(true);
				jRBBlank.setSelected(false);
				type = 1;
			}
		});
		jRBBlank.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jRBCtx.setSelected(false);
				jRBOther.setSelected(false);
				jRBBlank.setSelected(true);
				type = 2;
			}
		});
		panelRadio.add(jRBBlank);
		panelRadio.add(jRBCtx);
		panelRadio.add(jRBOther);
		this.getContentPane().add(panelRadio, BorderLayout.CENTER);
	}
	
	/**
	 * Starts as TYPE_BLANK, matching the blank button that is selected at start. getTableType
	 * returns it whatever the option is.
	 */
	private byte type = TYPE_BLANK;
	public static final byte TYPE_CTX = 0;
	public static final byte TYPE_OTHER = 1;
	public static final byte TYPE_BLANK = 2;
	public byte getTableType(){
		return type;
	}

	/**
	 * Saves the window size before disposing.
	 */
	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}
}
