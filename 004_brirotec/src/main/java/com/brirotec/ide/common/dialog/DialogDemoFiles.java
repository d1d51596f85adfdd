/*
 * Lists the plain files of the demo folder resolved by GM.getAbsolutePath, and on OK opens the
 * chosen one as a sheet in the application frame.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JList;
import javax.swing.JScrollPane;

/** Lists the files of the demo folder under the start home; OK opens the chosen one. */
public class DialogDemoFiles extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JList list;

	public DialogDemoFiles() {
		super(null, "dialogdemofiles.title", 400, 300);
		// Folders are left out; a missing folder makes listFiles return null, which is handled
		// below as an empty list.
		File[] fs = new File(GM.getAbsolutePath("demo")).listFiles(File::isFile);
		list = new JList(fs == null ? new File[0] : fs);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
	}

	protected boolean ok() {
		File f = (File) list.getSelectedValue();
		// No selection keeps the dialog open.
		if (f == null) {
			return false;
		}
		try {
			GV.appFrame.openSheetFile(f.getAbsolutePath());
		} catch (Exception e) {
			// An open failure is shown, but returning true still closes the dialog with OK.
			GM.showException(e);
		}
		return true;
	}
}
