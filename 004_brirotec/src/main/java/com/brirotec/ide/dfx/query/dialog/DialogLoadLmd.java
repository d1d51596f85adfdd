/*
 * Collects a file path and two options. OK is allowed only when the trimmed path names an existing
 * regular file. The browse button fills the path from a glmd file chooser. The remarks box is
 * hidden, not removed, when remarks can't be read.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Picks the .glmd a dictionary or visibility is loaded from, and whether entries it lacks are deleted. */
public class DialogLoadLmd extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTextField path = new JTextField(30);
	private JCheckBox deleteNotExist = new JCheckBox(IdeGtmMessage.get().getMessage("dialogloadlmd.deletenotexist"));
	private JCheckBox useRemarks = new JCheckBox(IdeGtmMessage.get().getMessage("dialogloadlmd.useremarks"));

	/** canReadRemarks offers taking titles from the database remarks. */
	public DialogLoadLmd(boolean canReadRemarks) {
		super(IdeGtmMessage.get().getMessage("dialogloadlmd.title"), 520, 180);
		JPanel p = new JPanel(new GridBagLayout());
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			File f = GM.dialogSelectFile("glmd");
			// A cancelled chooser returns null and leaves the typed path as it was.
			if (f != null) {
				path.setText(f.getAbsolutePath());
			}
		});
		p.add(new JLabel(IdeGtmMessage.get().getMessage("dialogloadlmd.file")), GM.getGBC(1, 1));
		p.add(path, GM.getGBC(1, 2, true));
		p.add(browse, GM.getGBC(1, 3));
		p.add(deleteNotExist, GM.getGBC(2, 2));
		// While hidden the box can't be ticked and has no setter, so isUseRemarks stays false.
		useRemarks.setVisible(canReadRemarks);
		p.add(useRemarks, GM.getGBC(3, 2));
		getContentPane().add(p);
	}

	protected boolean ok() {
		// A directory fails the same way as a missing file.
		if (new File(path.getText().trim()).isFile()) {
			return true;
		}
		JOptionPane.showMessageDialog(this, IdeGtmMessage.get().getMessage("dialogloadlmd.nofile"));
		return false;
	}

	/**
	 * Presets the delete option before the dialog is shown.
	 */
	public void setDeleteNotExist(boolean b) {
		deleteNotExist.setSelected(b);
	}

	public boolean deleteNotExist() {
		return deleteNotExist.isSelected();
	}

	public boolean isUseRemarks() {
		return useRemarks.isSelected();
	}

	public String getFilePath() {
		return path.getText().trim();
	}
}
