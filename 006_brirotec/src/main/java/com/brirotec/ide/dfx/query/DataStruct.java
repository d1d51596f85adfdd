/*
 * Plain holder for one column's JDBC metadata; the fields are set and read directly.
 */
package com.brirotec.ide.dfx.query;

/** A database column as JDBC metadata describes it, compared when foreign keys are guessed. */
public class DataStruct {
	public String tableName, colName;
	public int dataType, decimalDigits, columnSize, numPrecRadix;
}
