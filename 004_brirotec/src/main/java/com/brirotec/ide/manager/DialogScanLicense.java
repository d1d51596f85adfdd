/*
 * Modal wrapper around RegPanel, which does the licence display, checking and acceptance. The
 * caller builds the dialog with a starting file, shows it, and afterwards reads getSelectedFile.
 */
package com.brirotec.ide.manager;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.resources.IdeCommonMessage;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * 授权文件对话框：RegPanel 显示当前授权与所选文件（经 License.read 校验）；只有按确定接受的文件才作为选中的文件返回。
 */
public class DialogScanLicense extends JDialog {
	private static final long serialVersionUID = 1L;
	RegPanel regPanel;

	public DialogScanLicense(String file, byte product, Window parent) {
		super(parent, IdeCommonMessage.get().getMessage("dialogscanlicense.title"), ModalityType.APPLICATION_MODAL);
		// The product byte is passed on to RegPanel, which decides what it means.
		regPanel = new RegPanel(this, product);
		getContentPane().add(regPanel);
		setSize(650, 680);
		GM.centerWindow(this);
		// Runs after the panel is added and the window sized, so the starting file is shown in the
		// finished layout.
		regPanel.setFileName(file);
	}

	/** The licence file chosen and accepted, or null. */
	public String getSelectedFile() {
		// Read from RegPanel's field, so it only has a meaning after the modal dialog has closed.
		return regPanel.selectedFile;
	}
}
