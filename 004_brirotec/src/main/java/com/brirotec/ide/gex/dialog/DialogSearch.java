/*
 * Non-modal find and replace dialog that walks the cells of the editor's sheet; setControl must be
 * called first to bind the editor and show or hide the replace controls. Find scans cells in
 * row-major order from just after the active cell and selects the first visible match. Replace
 * rewrites the active cell only if it still matches, then finds the next. Replace All gathers the
 * input commands of every match and runs them through the editor together. Matching reads either
 * the display value or the expression of each cell, as the expression checkbox says.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.control.GexEditor;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Find and replace over the cells of the sheet, row by row from the cell after the active one.
 * Display values are searched, or expressions when "expression" is checked (full privilege only).
 */
public class DialogSearch extends DialogGex {
	private JTextField jTFFind = new JTextField(), jTFReplace = new JTextField();
	private JCheckBox jCBCase = new JCheckBox(), jCBWhole = new JCheckBox(), jCBExp = new JCheckBox();
	private JButton jBReplace = new JButton(), jBReplaceAll = new JButton();
	private GexEditor editor;

	public DialogSearch() {
		super("dialogsearch.title", 420, 250);
		// Non-modal so the user can keep working on the sheet while the dialog stays open.
		setModal(false);
		jBOK.setText(mm.getMessage("dialogsearch.find"));
		jBCancel.setText(mm.getMessage("button.close"));
		jBReplace.setText(mm.getMessage("dialogsearch.replace"));
		jBReplaceAll.setText(mm.getMessage("dialogsearch.replaceall"));
		jCBCase.setText(mm.getMessage("dialogsearch.case"));
		jCBWhole.setText(mm.getMessage("dialogsearch.whole"));
		jCBExp.setText(mm.getMessage("dialogsearch.exp"));
		jBReplace.addActionListener(this);
		jBReplaceAll.addActionListener(this);
		// Placed at indexes 1 and 2 of the south button panel, after the button at index 0.
		panelSouth.add(jBReplace, 1);
		panelSouth.add(jBReplaceAll, 2);
		addRow(0, "dialogsearch.findtext", jTFFind);
		addRow(1, "dialogsearch.replacetext", jTFReplace);
		addRow(2, null, jCBCase);
		addRow(3, null, jCBWhole);
		addRow(4, null, jCBExp);
	}

	public void setControl(GexEditor editor, boolean replace) {
		this.editor = editor;
		// Without replace the dialog acts as find only: the replace field is disabled and both
		// replace buttons are hidden.
		jTFReplace.setEnabled(replace);
		jBReplace.setVisible(replace);
		jBReplaceAll.setVisible(replace);
	}

	public void setExpEnabled(boolean enabled) {
		jCBExp.setEnabled(enabled);
		// Unchecking on disable keeps text() from reading expressions once the checkbox is greyed
		// out.
		if (!enabled) {
			jCBExp.setSelected(false);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s == jBOK) {
			if (!find()) {
				JOptionPane.showMessageDialog(this, mm.getMessage("dialogsearch.notfound", jTFFind.getText()));
			}
		} else if (s == jBReplace) {
			CellLocation cl = editor.getComponent().getActiveCell();
			// Replace only touches the active cell when it matches under the current options;
			// either way find() then moves to the next match.
			if (cl != null && matches(cl.getRow(), cl.getCol())) {
				replace(cl.getRow(), cl.getCol());
			}
			find();
		} else if (s == jBReplaceAll) {
			int n = replaceAll();
			// n counts cells changed, not occurrences within them.
			JOptionPane.showMessageDialog(this, mm.getMessage("dialogsearch.replacecount", String.valueOf(n)));
		} else {
			super.actionPerformed(e);
		}
	}

	private String text(int r, int c) {
		CalcNormalCell nc = editor.getComponent().gex.getCalcCell(r, c);
		if (nc == null) {
			return null;
		}
		// Empty positions with no cell object give null, which matches treats as no match.
		return jCBExp.isSelected() ? nc.getExpString() : nc.getDispValue();
	}

	private boolean matches(int r, int c) {
		String t = text(r, c), f = jTFFind.getText();
		// An empty search text never matches, so Find with an empty field reports not found.
		if (t == null || f.length() == 0) {
			return false;
		}
		if (!jCBCase.isSelected()) {
			t = t.toLowerCase();
			f = f.toLowerCase();
		}
		// Whole cell compares the full text; otherwise a substring hit anywhere in the cell
		// counts.
		return jCBWhole.isSelected() ? t.equals(f) : t.indexOf(f) >= 0;
	}

	/** Selects the next matching cell after the active one, wrapping round; false if none. */
	boolean find() {
		GexControl control = editor.getComponent();
		CalcCellSet cs = control.gex;
		// Cells are numbered 0 to n-1 row by row, so one index covers the whole sheet and modulo n
		// wraps from the last cell back to the first.
		int rows = cs.getRowCount(), cols = cs.getColCount(), n = rows * cols;
		CellLocation cl = control.getActiveCell();
		// With 5 columns and the active cell at row 2, column 3: start = 1*5 + 2 = 7, so i = 1
		// gives k = 8, row 8/5+1 = 2, column 8%5+1 = 4. With no active cell start is -1 and the
		// scan begins at row 1, column 1; the active cell itself is tried last, at i = n.
		int start = cl == null ? -1 : (cl.getRow() - 1) * cols + cl.getCol() - 1;
		for (int i = 1; i <= n; i++) {
			int k = (start + i) % n, r = k / cols + 1, c = k % cols + 1;
			// Cells in hidden rows are skipped.
			if (control.isRowVisible(r) && matches(r, c)) {
				editor.selectCell(new Area(r, c, r, c));
				// Announces the new selection after selectCell has moved it.
				control.fireRegionSelect(false);
				return true;
			}
		}
		return false;
	}

	private Vector replaceCmds(int r, int c) {
		String f = jTFFind.getText(), t = text(r, c), rep = jTFReplace.getText();
		// Callers reach this only after matches, so t is not null. Whole cell replaces the entire
		// text; case sensitive uses a literal String.replace of every occurrence; case insensitive
		// builds a (?i) regex from the quoted find text and quotes the replacement so $ and \ in
		// it stay literal.
		String nt = jCBWhole.isSelected() ? rep : jCBCase.isSelected() ? t.replace(f, rep)
				: t.replaceAll("(?i)" + java.util.regex.Pattern.quote(f), java.util.regex.Matcher.quoteReplacement(rep));
		if (jCBExp.isSelected()) {
			// In expression mode the searched text was the expression, so the new text gets a
			// leading = before it becomes input commands.
			nt = "=" + nt;
		}
		return GMGex.getCellTextInputCmds(editor.getComponent(), r, c, nt);
	}

	private void replace(int r, int c) {
		try {
			// Failures while building or running the commands are shown, not thrown, so the dialog
			// stays usable.
			editor.executeCmd(replaceCmds(r, c));
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/** Replaces in every matching visible cell as one undoable step; returns the count. */
	int replaceAll() {
		GexControl control = editor.getComponent();
		Vector cmds = new Vector();
		int n = 0;
		// All commands are collected first and executed afterward, so matches always reads the
		// text from before this pass and a replacement cannot be matched again in the same run.
		for (int r = 1; r <= control.gex.getRowCount(); r++) {
			for (int c = 1; c <= control.gex.getColCount(); c++) {
				if (control.isRowVisible(r) && matches(r, c)) {
					cmds.addAll(replaceCmds(r, c));
					n++;
				}
			}
		}
		if (n > 0) {
			// All commands go to the editor in one call, which per the note above is one undoable
			// step; nothing runs when no cell matched.
			editor.executeCmd(cmds);
		}
		return n;
	}
}
