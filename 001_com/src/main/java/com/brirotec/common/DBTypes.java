/*
 * Maps database kinds between their numbers and their upper-case names, where each number is the
 * index of its name. It also gives the characters that quote identifiers in each kind's SQL.
 */
package com.brirotec.common;

/** Database kinds by number (0 is unknown) and name. */
public class DBTypes {
	public static final int UNKNOWN = 0, ORACLE = 1, SQLSVR = 2, SYBASE = 3, DB2 = 4, MYSQL = 5, HSQL = 6, POSTGRES = 7,
			INFORMIX = 8, ACCESS = 9, DERBY = 10;
	private static final String[] NAMES = { "UNKNOWN", "ORACLE", "SQLSVR", "SYBASE", "DB2", "MYSQL", "HSQL", "POSTGRES",
			"INFORMIX", "ACCESS", "DERBY" };

	/** The number of a kind by its upper-case name; 0 when the name is unknown. */
	public static int getDBType(String name) {
		// The match is exact and case-sensitive, so mysql or null gives 0.
		for (int i = 1; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return UNKNOWN;
	}

	public static String getDBTypeName(int type) {
		// Numbers outside the table give UNKNOWN.
		return type > 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
	}

	public static int[] listSupportedDBTypes() {
		// Lists every kind except UNKNOWN, that is 1 to 10.
		int[] t = new int[NAMES.length - 1];
		for (int i = 0; i < t.length; i++) {
			t[i] = i + 1;
		}
		return t;
	}

	public static String[] listSupportedDBNames() {
		return java.util.Arrays.copyOfRange(NAMES, 1, NAMES.length);
	}

	/** The character that opens a quoted identifier in SQL of this kind. */
	public static String getLeftTilde(int type) {
		// MySQL uses a backtick, SQL Server, Access and Sybase use square brackets, and every
		// other kind uses a double quote.
		return type == MYSQL ? "`" : type == SQLSVR || type == ACCESS || type == SYBASE ? "[" : "\"";
	}

	public static String getRightTilde(int type) {
		return type == MYSQL ? "`" : type == SQLSVR || type == ACCESS || type == SYBASE ? "]" : "\"";
	}
}
