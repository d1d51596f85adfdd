package com.brirotec.dm;

/**
 * A data dictionary entry: a name for a column, given as pairs table, column (several pairs
 * describe a join).
 */
public class Description {
	private final String name;
	private final String[] tableCols;

	public Description(String name, String[] tableCols) {
		this.name = name;
		this.tableCols = tableCols;
	}

	public String getName() {
		return name;
	}

	public String[] getTableCols() {
		return tableCols;
	}
}
