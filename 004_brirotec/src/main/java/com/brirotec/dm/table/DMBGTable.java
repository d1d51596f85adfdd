/*
 * Holds the column block file for DMBGColumn values and remembers the file name it was created
 * with.
 */
package com.brirotec.dm.table;

/** The block file of DMBGColumns, created in file strFileName when a column first spills to disk. */
public class DMBGTable extends DMDataTable {
	public String strFileName;

	public DMBGTable(String fileName) {
		strFileName = fileName;
	}
}
