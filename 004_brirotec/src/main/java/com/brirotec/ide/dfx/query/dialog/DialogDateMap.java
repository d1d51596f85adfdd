/*
 * Collects candidate date mappings from LogicMetaData in two passes. The first pass takes every
 * DATE field of the pseudo tables as a target. The second lists each DATE field of the other
 * tables that no foreign key yet links to a target. Rows start checked and aimed at the first
 * target, and the user may uncheck them or pick another target. getMapTableList turns the checked
 * rows into new Table objects that carry only the new keys and their fields.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.app.common.Section;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JScrollPane;

/**
 * Maps date fields to a date pseudo table: one row per date field of a real table that has no
 * foreign key to the chosen date table yet. getMapTableList gives, for the checked rows, tables
 * named like the real ones holding the new keys (fk1, fk2, ...) and their fields.
 */
public class DialogDateMap extends DialogBase {
	private static final long serialVersionUID = 1L;
	private LogicMetaData lmd;
	private JTableEx table = new JTableEx(IdeGtmMessage.get().getMessage("dialogdatemap.titles"));
	/** "table.field" of the date fields of pseudo tables, the targets offered. */
	private Vector<String> targets = new Vector<String>();

	public DialogDateMap(LogicMetaData lmd) {
		super(IdeGtmMessage.get().getMessage("dialogdatemap.title"), 600, 400);
		// Column 0 is the check box, columns 1 and 2 hold the fixed table and field names, and
		// column 3 holds the chosen target.
		table.setColumnCheckBox(0);
		table.setColumnEditable(1, false);
		table.setColumnEditable(2, false);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setLogicMetaData(lmd);
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
		table.removeAllRows();
		targets.clear();
		List<Table> tl = lmd.getTableList();
		if (tl == null) {
			return;
		}
		for (Table t : tl)
			if (t.getType() == Table.T_PSEUDO && t.getFieldList() != null)
				for (Field f : t.getFieldList()) {
					if (f.getDataType() == Types.DATE) {
						targets.add(t.getName() + "." + f.getName());
					}
				}
		// With no pseudo date field there is nothing to map to, so no rows are added.
		if (targets.isEmpty()) {
			return;
		}
		// The same target strings serve as both the values and the labels of the drop-down.
		table.setColumnDropDown(3, targets, targets);
		for (Table t : tl) {
			if (t.getType() == Table.T_PSEUDO || t.getFieldList() == null) {
				continue;
			}
			for (Field f : t.getFieldList())
				if (f.getDataType() == Types.DATE && !mapped(t, f)) {
					// Every new row starts checked and aimed at targets.get(0), the first pseudo
					// date field found.
					table.addRow(new Object[] { Boolean.TRUE, t.getName(), f.getName(), targets.get(0) });
				}
		}
	}

	private boolean mapped(Table t, Field f) {
		if (t.getForeignKeyList() != null) {
			// True when a key of t contains f and its first referenced field, qualified by the
			// referenced table, is a target. Only the first referenced field is compared, whatever
			// position f has in the key.
			for (ForeignKey fk : t.getForeignKeyList())
				if (fk.getFieldNameList() != null && fk.getFieldNameList().contains(f.getName())
						&& targets.contains(fk.getRefTableName() + "." +
								(fk.getRefFieldNameList() == null ? "" : fk.getRefFieldNameList().get(0)))) {
					return true;
				}
		}
		return false;
	}

	public List<Table> getMapTableList() {
		// Runs acceptText before any cell is read.
		table.acceptText();
		Map<String, Table> map = new HashMap<String, Table>();
		Map<String, Section> used = new HashMap<String, Section>();
		List<Table> result = new ArrayList<Table>();
		for (int r = 0; r < table.getRowCount(); r++) {
			if (!Boolean.TRUE.equals(table.data.getValueAt(r, 0))) {
				continue;
			}
			String tName = (String) table.data.getValueAt(r, 1), fName = (String) table.data.getValueAt(r, 2),
					target = (String) table.data.getValueAt(r, 3);
			// Makes one result Table per real table name, in the order of its first checked row.
			// Later rows for the same table add to it.
			Table mt = map.get(tName);
			if (mt == null) {
				mt = new Table(lmd);
				mt.setName(tName);
				mt.setForeignKeyList(new ArrayList<ForeignKey>());
				mt.setFieldList(new ArrayList<Field>());
				map.put(tName, mt);
				result.add(mt);
				// Seeded with the real table's field names and grown with each key name given, so
				// new key names avoid both.
				used.put(tName, GMGtm.getFieldNames(lmd.getTableByName(tName)));
			}
			Section names = used.get(tName);
			int n = 1;
			// Takes the lowest free fkN. Example: if the table has a field fk1 and this call
			// already used fk2, the next key is fk3.
			while (names.containsSection("fk" + n)) {
				n++;
			}
			names.addSection("fk" + n);
			ForeignKey fk = new ForeignKey(lmd);
			fk.setName("fk" + n);
			// The target is split at its first dot: "T.d" gives ref table T and ref field d. Every
			// target is built as table.field.
			int dot = target.indexOf('.');
			fk.setRefTableName(target.substring(0, dot));
			List<String> fl = new ArrayList<String>(), rl = new ArrayList<String>();
			fl.add(fName);
			rl.add(target.substring(dot + 1));
			fk.setFieldNameList(fl);
			fk.setRefFieldNameList(rl);
			mt.getForeignKeyList().add(fk);
			// Each key brings a Field holding only the name of the date field.
			Field f = new Field(lmd);
			f.setName(fName);
			mt.getFieldList().add(f);
		}
		return result;
	}
}
