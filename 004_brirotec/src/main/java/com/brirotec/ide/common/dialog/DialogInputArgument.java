/*
 * Fills a three-column table (index, parameter name, value text) from a ParamList, lets the user
 * edit only the value column, and reads the rows back as a name-to-value map. setParam must run
 * before getParamValue, and ok ends any open cell edit so the last typed value is in the model
 * when the map is built.
 */
package com.brirotec.ide.common.dialog;

import com.brirotec.dm.Context;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.util.Variant;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JScrollPane;

/** Asks the values of a program's parameters (text parsed to values), defaults shown. */
public class DialogInputArgument extends DialogBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Column 0 holds the row number, 1 the parameter name and 2 the value text; getParamValue
	 * reads columns 1 and 2 by these positions.
	 */
	private JTableEx table = new JTableEx(DialogBase.titles("public.index", "public.parameter", "public.value"));

	public DialogInputArgument(Context ctx) {
		super(null, "dialoginputargument.title", 420, 300);
		table.setIndexCol(0);
		// Column 0 is already read-only as the index column, so with column 1 locked only the
		// value column stays editable.
		table.setColumnEditable(1, false);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setParam(ParamList pl) {
		table.removeAllRows();
		for (int i = 0; pl != null && i < pl.count(); i++) {
			Param p = pl.get(i);
			Object v = p.getValue();
			// A null value stays a null cell rather than text, so getParamValue maps that name to
			// null instead of parsing anything.
			table.addRow(new Object[] { null, p.getName(), v == null ? null : Variant.toString(v) });
		}
	}

	protected boolean ok() {
		// Without this, a value still being typed would stay in the editor and getParamValue would
		// read the old cell.
		table.acceptText();
		return true;
	}

	/** Parameter name to value. */
	public HashMap getParamValue() {
		HashMap map = new HashMap();
		for (int r = 0; r < table.getRowCount(); r++) {
			Object v = table.data.getValueAt(r, 2);
			// A name that appears twice keeps only the value of the later row, because HashMap.put
			// replaces.
			map.put(table.data.getValueAt(r, 1), v == null ? null : Variant.parse(v.toString(), false));
		}
		return map;
	}
}
