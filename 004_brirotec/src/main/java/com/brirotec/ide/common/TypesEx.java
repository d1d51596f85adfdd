package com.brirotec.ide.common;

import java.sql.Types;
import java.util.Vector;

/** SQL parameter types offered in the tools, as codes (java.sql.Types) and names. */
public class TypesEx {
	private static final int[] CODES = { Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.DATE,
			Types.TIME, Types.TIMESTAMP, Types.BOOLEAN };
	private static final String[] NAMES = { "String", "Integer", "Long", "Double", "Decimal", "Date", "Time", "DateTime", "Boolean" };

	/** The codes, led by a default (Types.NULL) when withDefault. */
	public static Vector listCodeTypes(boolean withDefault) {
		Vector v = new Vector();
		if (withDefault) v.add(new Integer(Types.NULL));
		for (int c : CODES) v.add(new Integer(c));
		return v;
	}

	public static Vector listDispTypes(boolean withDefault) {
		Vector v = new Vector();
		if (withDefault) v.add("Default");
		for (String s : NAMES) v.add(s);
		return v;
	}

	/** The listed code for a JDBC column type (similar types folded), VARCHAR if none. */
	public static int getTypeBySQLType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Types.INTEGER;
		case Types.BIGINT: return Types.BIGINT;
		case Types.FLOAT: case Types.REAL: case Types.DOUBLE: return Types.DOUBLE;
		case Types.NUMERIC: case Types.DECIMAL: return Types.DECIMAL;
		case Types.DATE: return Types.DATE;
		case Types.TIME: return Types.TIME;
		case Types.TIMESTAMP: return Types.TIMESTAMP;
		case Types.BIT: case Types.BOOLEAN: return Types.BOOLEAN;
		default: return Types.VARCHAR;
		}
	}
}
