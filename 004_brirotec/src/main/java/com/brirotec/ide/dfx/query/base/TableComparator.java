/*
 * Compares two tables case-insensitively by name or by file name. Nulls sort first, and the whole
 * order is reversed when desc is set.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Table;

import java.util.Comparator;

/** Orders tables by name (type 0) or by file name (type 1), descending when desc. */
public class TableComparator implements Comparator<Table> {
	private byte type;
	private boolean desc;

	public TableComparator(byte type, boolean desc) {
		this.type = type;
		this.desc = desc;
	}

	public int compare(Table a, Table b) {
		// Any type other than 0 compares file names.
		String s1 = type == 0 ? a.getName() : a.getFileName(), s2 = type == 0 ? b.getName() : b.getFileName();
		// "orders" against "Items" gives a positive value, so Items comes first; null against "x"
		// gives -1.
		int c = s1 == null ? (s2 == null ? 0 : -1) : s2 == null ? 1 : s1.compareToIgnoreCase(s2);
		return desc ? -c : c;
	}
}
