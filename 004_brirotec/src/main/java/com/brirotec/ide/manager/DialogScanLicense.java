package com.brirotec.ide.manager;

import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 授权文件对话框：选一个授权文件，确定时读入校验；只有校验通过的文件才作为选中的文件返回。
 */
public class DialogScanLicense extends JDialog {
	private static final long serialVersionUID = 1L;
	JTextField tfFile = new JTextField();
	String selectedFile = null;

	public DialogScanLicense(String file, byte product, Window parent) {
		super(parent, IdeCommonMessage.get().getMessage("dialogscanlicense.title"), ModalityType.APPLICATION_MODAL);
		tfFile.setText(file);
		JButton open = new JButton("..."), ok = new JButton(IdeCommonMessage.get().getMessage("button.ok")),
				cancel = new JButton(IdeCommonMessage.get().getMessage("button.cancel"));
		open.addActionListener(e -> {
			File f = GM.dialogSelectFile("xml");
			if (f != null) tfFile.setText(f.getAbsolutePath());
		});
		ok.addActionListener(e -> {
			try {
				Sequence.readLicense(product, tfFile.getText());
				selectedFile = tfFile.getText();
				dispose();
			} catch (Throwable t) {
				GM.showException(t);
			}
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(tfFile, BorderLayout.CENTER);
		getContentPane().add(open, BorderLayout.EAST);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(500, 120);
		GM.setDialogDefaultButton(this, ok, cancel);
	}

	/** The licence file chosen and accepted, or null. */
	public String getSelectedFile() {
		return selectedFile;
	}
}
