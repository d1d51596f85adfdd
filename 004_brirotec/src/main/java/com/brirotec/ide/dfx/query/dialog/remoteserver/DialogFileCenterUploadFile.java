/*
 * Collects a server, a local file and a target directory, then hands the file to Server.save under
 * the target path. The directory starts at "/", or at the server path of a tree node when the
 * second constructor is used, and the server defaults to GV.selectServer. getStackTrace is a
 * standalone helper that turns any throwable into text.
 */
package com.brirotec.ide.dfx.query.dialog.remoteserver;

import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.dialog.DialogBase;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.GridBagLayout;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/** Uploads a local file to a directory of a file centre. */
public class DialogFileCenterUploadFile extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JComboBox servers = new JComboBox(GV.getServerNames());
	private JTextField local = new JTextField(28), dir = new JTextField("/", 28);

	public DialogFileCenterUploadFile() {
		super(IdeGtmMessage.get().getMessage("dialogfilecenterupload.title"), 520, 190);
		JPanel p = new JPanel(new GridBagLayout());
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			// Any file type may be chosen, and cancelling the chooser leaves the field unchanged.
			File f = GM.dialogSelectFile("*");
			if (f != null) {
				local.setText(f.getAbsolutePath());
			}
		});
		p.add(new JLabel(IdeGtmMessage.get().getMessage("dialogfilecenter.server")), GM.getGBC(1, 1));
		p.add(servers, GM.getGBC(1, 2, true));
		p.add(new JLabel(IdeGtmMessage.get().getMessage("dialogfilecenterupload.file")), GM.getGBC(2, 1));
		p.add(local, GM.getGBC(2, 2, true));
		p.add(browse, GM.getGBC(2, 3));
		p.add(new JLabel(IdeGtmMessage.get().getMessage("dialogfilecenterupload.dir")), GM.getGBC(3, 1));
		p.add(dir, GM.getGBC(3, 2, true));
		getContentPane().add(p);
		if (GV.selectServer != null) {
			servers.setSelectedItem(GV.selectServer);
		}
	}

	/** Uploads into the directory of a node of the server tree. */
	public DialogFileCenterUploadFile(DefaultMutableTreeNode node) {
		this();
		// this() builds the panel and fields first, so the directory text can only be replaced
		// afterwards.
		dir.setText(GV.getServerPath(node));
	}

	protected boolean ok() {
		Server server = GV.getServer((String) servers.getSelectedItem());
		File f = new File(local.getText().trim());
		// A blank path or a directory path also fails isFile, so those cases get the same no-file
		// message.
		if (server == null || !f.isFile()) {
			JOptionPane.showMessageDialog(this, IdeGtmMessage.get().getMessage("dialogfilecenterupload.nofile"));
			return false;
		}
		String d = dir.getText().trim();
		try {
			// A slash is added only when it is missing: directory "/reports" and file a.txt give
			// "/reports/a.txt@", with nothing after the '@'.
			server.save((d.endsWith("/") ? d : d + "/") + f.getName() + "@", f); // after '@' the options: c overwrites
		} catch (Exception e) {
			GM.showException(e);
			return false;
		}
		return true;
	}

	/** The stack trace of t as text. */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		// A null throwable yields an empty string.
		if (t != null) {
			t.printStackTrace(new PrintWriter(sw));
		}
		return sw.toString();
	}
}
