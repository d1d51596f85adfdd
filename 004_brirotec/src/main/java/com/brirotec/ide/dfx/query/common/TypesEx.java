/*
 * Adds to the IDE's type lists two conversions into java.sql.Types codes: one from the runtime
 * class of a value, one from a Types.DT_ code. Both fall back to VARCHAR, so an unknown value or
 * code is treated as text, not rejected.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.Types;

import java.math.BigDecimal;
import java.util.Vector;

/** The IDE's type lists, with the value and JDBC mappings the designer uses. */
public class TypesEx extends com.brirotec.ide.common.TypesEx {
	/**
	 * Both list methods just call the inherited overloads with true.
	 */
	public static Vector listCodeTypes() {
		return listCodeTypes(true);
	}

	public static Vector listDispTypes() {
		return listDispTypes(true);
	}

	/** The java.sql.Types code of a value read from a file (VARCHAR when unknown), as the fields keep it. */
	public static byte getProperDataType(Object o) {
		if (o instanceof Integer) {
			return java.sql.Types.INTEGER;
		}
		if (o instanceof Long) {
			return java.sql.Types.BIGINT;
		}
		// Short and Byte both map to SMALLINT, so the two can't be told apart afterwards.
		if (o instanceof Short || o instanceof Byte) {
			return java.sql.Types.SMALLINT;
		}
		if (o instanceof Float) {
			return java.sql.Types.REAL;
		}
		if (o instanceof Double) {
			return java.sql.Types.DOUBLE;
		}
		if (o instanceof BigDecimal) {
			return java.sql.Types.DECIMAL;
		}
		// Timestamp and Time must be tested before java.util.Date because both extend it. If they
		// came below it, they would map to DATE.
		if (o instanceof java.sql.Timestamp) {
			return java.sql.Types.TIMESTAMP;
		}
		if (o instanceof java.sql.Time) {
			return java.sql.Types.TIME;
		}
		if (o instanceof java.util.Date) {
			return java.sql.Types.DATE;
		}
		if (o instanceof Boolean) {
			return java.sql.Types.BOOLEAN;
		}
		// Strings, null and any class not tested above all end here.
		return java.sql.Types.VARCHAR;
	}

	/** The java.sql.Types code of a type; the inverse of getTypeBySQLType. */
	public static int getSQLType(byte type) {
		// Worked example: DT_DATETIME gives TIMESTAMP, which is also what getProperDataType
		// returns for a java.sql.Timestamp.
		switch (type) {
		case Types.DT_SHORT: return java.sql.Types.SMALLINT;
		case Types.DT_INT: return java.sql.Types.INTEGER;
		case Types.DT_LONG: return java.sql.Types.BIGINT;
		case Types.DT_FLOAT: return java.sql.Types.REAL;
		case Types.DT_DOUBLE: return java.sql.Types.DOUBLE;
		case Types.DT_DECIMAL: return java.sql.Types.DECIMAL;
		case Types.DT_DATE: return java.sql.Types.DATE;
		case Types.DT_TIME: return java.sql.Types.TIME;
		case Types.DT_DATETIME: return java.sql.Types.TIMESTAMP;
		case Types.DT_BOOLEAN: return java.sql.Types.BOOLEAN;
		// Any code not listed, string types included, maps to VARCHAR.
		default: return java.sql.Types.VARCHAR;
		}
	}
}
