/*
 * A node of the server file tree plus the forwarders for the chooser's OK and Cancel buttons. All
 * behaviour lives in FileTreeNode and DialogSelectServerNode.
 */
package com.brirotec.ide.dfx.query.dialog.remoteserver;

import com.brirotec.ide.dfx.query.base.FileTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** A node of the server-node chooser's tree: a local folder (type 1) or a file-centre entry (type 2). */
public class ServerFileTreeNode extends FileTreeNode {
	private static final long serialVersionUID = 1L;

	public ServerFileTreeNode(Object data, byte type) {
		// data and type go to FileTreeNode unchanged.
		super(data, type);
	}
}

class OkButtonListener implements ActionListener {
	private DialogSelectServerNode dlg;

	OkButtonListener(DialogSelectServerNode dlg) { this.dlg = dlg; }

	/**
	 * Forwards the click to the dialog's OK handler.
	 */
	public void actionPerformed(ActionEvent e) { dlg.jbOK_actionPerformed(e); }
}

class CancelButtonListener implements ActionListener {
	private DialogSelectServerNode dlg;

	CancelButtonListener(DialogSelectServerNode dlg) { this.dlg = dlg; }

	/**
	 * Forwards the click to the dialog's Cancel handler.
	 */
	public void actionPerformed(ActionEvent e) { dlg.jbCancel_actionPerformed(e); }
}
