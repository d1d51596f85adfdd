/*
 * Edits a ParamList as rows of index, name and value text. setParamList turns each value into text
 * with Variant.toString. ok requires filled names through verifyColumnData and rejects any name
 * found in usedNames, and getParamList parses each value text back with Variant.parse.
 * setUsedNames must be called before OK for the clash check to have any names.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.util.Variant;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Edits named constants (name and value text, parsed to a value). Names must be filled, distinct
 * and not among the names already used elsewhere.
 */
public class DialogEditConst extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JTableEx table = new JTableEx(DialogBase.titles("public.index", "public.name", "public.value"));
	private Vector usedNames = new Vector();

	public DialogEditConst(boolean isGlobal, byte product) {
		super(null, "dialogeditconst.title", 450, 320);
		table.setIndexCol(0);
		JButton add = new JButton("+"), del = new JButton("-");
		add.addActionListener(e -> table.addRow());
		del.addActionListener(e -> table.deleteSelectedRows());
		buttons.add(add, 0);
		buttons.add(del, 1);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setUsedNames(Vector names) {
		// null means there are no names to avoid.
		usedNames = names == null ? new Vector() : names;
	}

	public void setParamList(ParamList pl) {
		table.removeAllRows();
		for (int i = 0; pl != null && i < pl.count(); i++) {
			Param p = pl.get(i);
			table.addRow(new Object[] { null, p.getName(), p.getValue() == null ? null : Variant.toString(p.getValue()) });
		}
	}

	protected boolean ok() {
		if (!table.verifyColumnData(1, table.getColumnName(1))) {
			return false;
		}
		for (int r = 0; r < table.getRowCount(); r++) {
			// Compared with equals against the cell value, so case and spacing must match exactly.
			if (usedNames.contains(table.data.getValueAt(r, 1))) {
				// The clashing row is selected so the user sees which name to change, and the
				// dialog stays open.
				table.selectRow(r);
				JOptionPane.showMessageDialog(this, IdeCommonMessage.get().getMessage("dialogeditconst.used",
						table.data.getValueAt(r, 1)));
				return false;
			}
		}
		return true;
	}

	public ParamList getParamList() {
		ParamList pl = new ParamList();
		for (int r = 0; r < table.getRowCount(); r++) {
			Object v = table.data.getValueAt(r, 2);
			// An empty value cell gives a null value; names are cast to String as stored.
			pl.add(new Param((String) table.data.getValueAt(r, 1), v == null ? null : Variant.parse(v.toString(), false)));
		}
		return pl;
	}
}
