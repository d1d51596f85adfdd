package com.brirotec.common;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/** Binds engine values to statement parameters. */
public class SQLTool {
	/** Binds value at pos; type (Types.DT_*, 0 for any) chooses the SQL type; dates go as SQL dates. */
	public static void setObject(int dbType, PreparedStatement st, int pos, Object value, int type) throws java.sql.SQLException {
		if (value == null) {
			st.setNull(pos, sqlType(type));
		} else if (value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof Timestamp) {
			st.setObject(pos, value);
		} else if (value instanceof java.util.Date) {
			if (type == Types.DT_DATE)
				st.setDate(pos, new java.sql.Date(((java.util.Date) value).getTime()));
			else
				st.setTimestamp(pos, new Timestamp(((java.util.Date) value).getTime()));
		} else if (type == Types.DT_STRING) {
			st.setString(pos, value.toString());
		} else if (type == Types.DT_DECIMAL && value instanceof Number) {
			st.setBigDecimal(pos, new BigDecimal(value.toString()));
		} else {
			st.setObject(pos, value);
		}
	}

	/** The java.sql.Types code of a data type. */
	public static int sqlType(int type) {
		switch (type) {
		case Types.DT_INT: return java.sql.Types.INTEGER;
		case Types.DT_LONG: return java.sql.Types.BIGINT;
		case Types.DT_SHORT: return java.sql.Types.SMALLINT;
		case Types.DT_BIGINT: case Types.DT_DECIMAL: return java.sql.Types.DECIMAL;
		case Types.DT_FLOAT: return java.sql.Types.FLOAT;
		case Types.DT_DOUBLE: return java.sql.Types.DOUBLE;
		case Types.DT_DATE: return java.sql.Types.DATE;
		case Types.DT_TIME: return java.sql.Types.TIME;
		case Types.DT_DATETIME: return java.sql.Types.TIMESTAMP;
		case Types.DT_STRING: return java.sql.Types.VARCHAR;
		case Types.DT_BOOLEAN: return java.sql.Types.BOOLEAN;
		default: return java.sql.Types.NULL;
		}
	}
}
