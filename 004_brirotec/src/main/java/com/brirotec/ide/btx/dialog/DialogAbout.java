/*
 * Modal about box owned by the main frame. It shows the tool title, the version message and the
 * running Java version in one centred label, above a single button. The close button disposes the
 * dialog and is passed as both default buttons.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 关于对话框：产品名称、版本与Java运行环境
 */
public class DialogAbout extends JDialog {
	private static final long serialVersionUID = 1L;

	public DialogAbout() {
		super(GV.appFrame, BtxMessage.get().getMessage("dialogabout.title"), true);
		MessageManager mm = BtxMessage.get();
		// The HTML wrapper lets the label break onto three lines at each br.
		JLabel label = new JLabel("<html>" + mm.getMessage("btx.title") + "<br>" + mm.getMessage("dialogabout.version")
				+ "<br>Java " + System.getProperty("java.version") + "</html>", SwingConstants.CENTER);
		JButton close = new JButton(mm.getMessage("button.close"));
		close.addActionListener(e -> dispose());
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(close, BorderLayout.SOUTH);
		setSize(360, 200);
		GM.setDialogDefaultButton(this, close, close);
	}
}
