/*
 * Read-only two-column grid of a foreign-key map. setFKMap clears the grid and adds one row per
 * referencing field. Each row pairs that field, by position, with the referenced field, and each
 * cell is prefixed with its table name.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.ide.dfx.query.FKMap;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.util.List;

import javax.swing.JScrollPane;

/** The field pairs of a foreign-key map: the referencing table's field and the referenced one. */
public class SPFKMap extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private JTableEx table = new JTableEx(IdeGtmMessage.get().getMessage("spfkmap.titles"));

	public SPFKMap() {
		table.setColumnEditable(0, false);
		table.setColumnEditable(1, false);
		getViewport().add(table);
	}

	public void setFKMap(FKMap fkMap) {
		table.removeAllRows();
		// A null map leaves the grid empty.
		if (fkMap == null) {
			return;
		}
		List f = fkMap.getFFieldList(), p = fkMap.getPFieldList();
		if (f != null) {
			// Fields are paired by index. For example, referencing fields [a, b] against
			// referenced [x] give rows "F.a | P.x" and "F.b | P.". The right cell keeps only the
			// table name and the dot when the referenced list is shorter or null.
			for (int i = 0; i < f.size(); i++)
				table.addRow(new Object[] { fkMap.getFTable() + "." + f.get(i), fkMap.getPTable() + "." +
						(p != null && i < p.size() ? p.get(i) : "") });
		}
	}
}
