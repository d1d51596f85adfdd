package com.brirotec.common;

/** Data types of cell and field values (0: any). */
public class Types {
	public static final byte DT_DEFAULT = 0, DT_INT = 1, DT_LONG = 2, DT_SHORT = 3, DT_BIGINT = 4, DT_FLOAT = 5,
			DT_DOUBLE = 6, DT_DECIMAL = 7, DT_DATE = 8, DT_TIME = 9, DT_DATETIME = 10, DT_STRING = 11, DT_BOOLEAN = 12;

	public static boolean isNumberType(byte type) {
		return type >= DT_INT && type <= DT_DECIMAL;
	}

	public static boolean isDateType(byte type) {
		return type >= DT_DATE && type <= DT_DATETIME;
	}
}
