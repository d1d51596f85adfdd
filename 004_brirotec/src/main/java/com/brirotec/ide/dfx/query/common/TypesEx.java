package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.Types;

import java.math.BigDecimal;
import java.util.Vector;

/** The IDE's type lists, with the value and JDBC mappings the designer uses. */
public class TypesEx extends com.brirotec.ide.common.TypesEx {
	public static Vector listCodeTypes() {
		return listCodeTypes(true);
	}

	public static Vector listDispTypes() {
		return listDispTypes(true);
	}

	/** The type of a value read from a file (string when unknown). */
	public static byte getProperDataType(Object o) {
		if (o instanceof Integer) return Types.DT_INT;
		if (o instanceof Long) return Types.DT_LONG;
		if (o instanceof Short || o instanceof Byte) return Types.DT_SHORT;
		if (o instanceof Float) return Types.DT_FLOAT;
		if (o instanceof Double) return Types.DT_DOUBLE;
		if (o instanceof BigDecimal) return Types.DT_DECIMAL;
		if (o instanceof java.sql.Timestamp) return Types.DT_DATETIME;
		if (o instanceof java.sql.Time) return Types.DT_TIME;
		if (o instanceof java.util.Date) return Types.DT_DATE;
		if (o instanceof Boolean) return Types.DT_BOOLEAN;
		return Types.DT_STRING;
	}

	/** The java.sql.Types code of a type; the inverse of getTypeBySQLType. */
	public static int getSQLType(byte type) {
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
		default: return java.sql.Types.VARCHAR;
		}
	}
}
