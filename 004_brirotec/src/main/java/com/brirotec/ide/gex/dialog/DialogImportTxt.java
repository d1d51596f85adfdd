/*
 * Collects the settings for importing a text file and hands them out through getters that the
 * caller reads after the dialog closes. The file button fills the path field from a file chooser
 * limited to txt. ok refuses to close while that path is not an existing regular file. Empty or
 * zero entries are turned into default markers (-1, null, tab) by the getters, so callers never
 * see the raw control values.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Import of a big text file: the file, the byte range (end 0 = to the end of file), the column
 * names (comma separated, empty = all), the separator (empty = tab), whether the first line is a
 * title, and how many rows to read (0 = all).
 */
public class DialogImportTxt extends DialogGex {
	private JTextField jTFFile = new JTextField(), jTFCols = new JTextField(), jTFSep = new JTextField();
	/**
	 * Byte offsets step by 1024 per spinner click and cannot go below 0.
	 */
	private JSpinner jSStart = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1024));
	private JSpinner jSEnd = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1024));
	private JSpinner jSTop = new JSpinner(new SpinnerNumberModel(1000, 0, Integer.MAX_VALUE, 100));
	private JCheckBox jCBTitle = new JCheckBox();

	public DialogImportTxt() {
		super("dialogimporttxt.title", 460, 280);
		JPanel pf = new JPanel(new BorderLayout());
		JButton jBFile = new JButton("...");
		pf.add(jTFFile);
		pf.add(jBFile, BorderLayout.EAST);
		jBFile.addActionListener(e -> {
			File f = GM.dialogSelectFile("txt");
			if (f != null) {
				jTFFile.setText(f.getAbsolutePath());
			}
		});
		jCBTitle.setText(mm.getMessage("dialogimporttxt.title1"));
		// The first line is taken as a title unless the user unchecks this.
		jCBTitle.setSelected(true);
		addRow(0, "dialogimporttxt.file", pf);
		addRow(1, "dialogimporttxt.start", jSStart);
		addRow(2, "dialogimporttxt.end", jSEnd);
		addRow(3, "dialogimporttxt.cols", jTFCols);
		addRow(4, "dialogimporttxt.sep", jTFSep);
		addRow(5, "dialogimporttxt.top", jSTop);
		addRow(6, null, jCBTitle);
	}

	protected boolean ok() {
		// A directory or a path naming no file fails here, shows the nofile message and returns
		// false.
		if (new File(getFilePath()).isFile()) {
			return true;
		}
		JOptionPane.showMessageDialog(this, mm.getMessage("dialogimporttxt.nofile"));
		return false;
	}

	public String getFilePath() {
		return jTFFile.getText().trim();
	}

	public int getStart() {
		return ((Number) jSStart.getValue()).intValue();
	}

	/** -1 (to the end of file) when left at 0. */
	public int getEnd() {
		int end = ((Number) jSEnd.getValue()).intValue();
		return end > 0 ? end : -1;
	}

	public String[] getColNames() {
		String s = jTFCols.getText().trim();
		// Commas split the names and the regex swallows blanks around them, so "a , b,c" gives
		// {"a","b","c"}; a blank field gives null.
		return StringUtils.isValidString(s) ? s.split("\\s*,\\s*") : null;
	}

	public byte[] getColTypes() {
		return null;
	}

	public String getSep() {
		String s = jTFSep.getText();
		// The text is not trimmed, so a single space is a usable separator; only an empty field
		// falls back to tab.
		return s.length() == 0 ? "\t" : s;
	}

	public String getOpt() {
		// Option string for the reader: "t" marks a title line, null means none.
		return jCBTitle.isSelected() ? "t" : null;
	}

	public int getTopRows() {
		// 0 is passed through as is and, per the class note, means all rows.
		return ((Number) jSTop.getValue()).intValue();
	}
}
