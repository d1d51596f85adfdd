/*
 * Lets the user pick the external-library directory and choose which of its sub-directories to
 * load. The constructor fills the list from the given path and marks the libraries already chosen.
 * Browsing to another directory reloads the list with nothing selected. The dialog is modal, so
 * setVisible(true) blocks until OK or Cancel disposes it. After that, getOption, getExtLibsPath
 * and getExtLibs give the result. Only OK changes the option; Cancel or closing the window leaves
 * CANCEL_OPTION.
 */
package com.brirotec.ide.dfx.dialog;

import com.brirotec.app.config.BrirotecConfig;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Chooses the external-library directory and which of its sub-directories (one library each)
 * are loaded; getOption is OK_OPTION after OK.
 */
public class DialogExtLibs extends JDialog {
	private static final long serialVersionUID = 1L;
	private int option = JOptionPane.CANCEL_OPTION;
	private JTextField path = new JTextField(30);
	private DefaultListModel libs = new DefaultListModel();
	private JList list = new JList(libs);

	public DialogExtLibs(BrirotecConfig config, Frame owner, String extLibsPath, List<String> extLibs) {
		super(owner, "External libraries", true);
		path.setText(extLibsPath);
		JPanel top = new JPanel(new BorderLayout());
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			JFileChooser fc = new JFileChooser(path.getText());
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				path.setText(fc.getSelectedFile().getAbsolutePath());
				// Passing null leaves nothing selected in the newly chosen directory.
				load(null);
			}
		});
		top.add(path, BorderLayout.CENTER);
		top.add(browse, BorderLayout.EAST);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel p = new JPanel();
		JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
		ok.addActionListener(e -> {
			option = JOptionPane.OK_OPTION;
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		p.add(ok);
		p.add(cancel);
		getContentPane().add(p, BorderLayout.SOUTH);
		load(extLibs);
		setSize(420, 320);
		setLocationRelativeTo(owner);
	}

	/** Lists the sub-directories of the path, selecting those in selected. */
	private void load(List<String> selected) {
		libs.clear();
		// Only directories are listed. listFiles returns null when the path is not a readable
		// directory, and the list then stays empty.
		File[] fs = new File(path.getText().trim()).listFiles(File::isDirectory);
		if (fs == null) {
			return;
		}
		List<Integer> sel = new ArrayList<Integer>();
		for (File f : fs) {
			if (selected != null && selected.contains(f.getName())) {
				// The index is taken before the add, so it is the new element's position: with
				// entries a, b, c and selected [c], sel becomes [2]. Names in selected that have
				// no directory are simply not shown.
				sel.add(libs.size());
			}
			libs.addElement(f.getName());
		}
		list.setSelectedIndices(sel.stream().mapToInt(Integer::intValue).toArray());
	}

	public int getOption() {
		return option;
	}

	public String getExtLibsPath() {
		// Trimmed the same way load reads the path, so spaces typed around it are not returned.
		return path.getText().trim();
	}

	public List<String> getExtLibs() {
		// A new list of the selected names in list order; it is empty when nothing is selected.
		return new ArrayList<String>(list.getSelectedValuesList());
	}
}
