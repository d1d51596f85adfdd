/*
 * Gives the type codes and display names for choosers as two index-aligned vectors, and maps JDBC
 * column types onto the same codes.
 */
package com.brirotec.ide.common;

import com.brirotec.common.Types;

import java.util.Vector;

/** The data types (com.brirotec.common.Types codes) offered in the tools, with their names. */
public class TypesEx {
	/**
	 * CODES and NAMES must stay the same length and order. Index 0 is the default type, which
	 * withDefault == false skips.
	 */
	private static final byte[] CODES = { Types.DT_DEFAULT, Types.DT_INT, Types.DT_LONG, Types.DT_DOUBLE, Types.DT_DECIMAL,
			Types.DT_DATE, Types.DT_TIME, Types.DT_DATETIME, Types.DT_STRING, Types.DT_BOOLEAN };
	private static final String[] NAMES = { "Default", "Integer", "Long", "Double", "Decimal", "Date", "Time",
			"DateTime", "String", "Boolean" };

	/** The codes, led by the default (inferred) type when withDefault. */
	public static Vector listCodeTypes(boolean withDefault) {
		Vector v = new Vector();
		// For example, withDefault false gives 9 codes starting with DT_INT.
		for (int i = withDefault ? 0 : 1; i < CODES.length; i++) {
			v.add(new Byte(CODES[i]));
		}
		return v;
	}

	public static Vector listDispTypes(boolean withDefault) {
		Vector v = new Vector();
		for (int i = withDefault ? 0 : 1; i < NAMES.length; i++) {
			v.add(NAMES[i]);
		}
		return v;
	}

	/** The type of a JDBC column type (java.sql.Types); string for others. */
	public static byte getTypeBySQLType(int sqlType) {
		// The results include DT_SHORT and DT_FLOAT, which are not among the listed codes.
		switch (sqlType) {
		case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: return Types.DT_SHORT;
		case java.sql.Types.INTEGER: return Types.DT_INT;
		case java.sql.Types.BIGINT: return Types.DT_LONG;
		case java.sql.Types.FLOAT: case java.sql.Types.REAL: return Types.DT_FLOAT;
		case java.sql.Types.DOUBLE: return Types.DT_DOUBLE;
		case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL: return Types.DT_DECIMAL;
		case java.sql.Types.DATE: return Types.DT_DATE;
		case java.sql.Types.TIME: return Types.DT_TIME;
		case java.sql.Types.TIMESTAMP: return Types.DT_DATETIME;
		case java.sql.Types.BIT: case java.sql.Types.BOOLEAN: return Types.DT_BOOLEAN;
		// For example, VARCHAR, CHAR and CLOB all give DT_STRING.
		default: return Types.DT_STRING;
		}
	}
}
