/*
 * Opens and closes the database sessions of a context and converts JDBC values. Session factories
 * are looked up by name through EnvUtil, first in the context and then in Env. The resulting
 * sessions are stored in the context until closeAutoDBs closes them. Stored procedure output
 * parameters and result set columns are mapped to engine types here.
 */
package com.brirotec.util;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import com.brirotec.common.DBSession;
import com.brirotec.common.ISessionFactory;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.SQLTool;
import com.brirotec.dm.Context;

public class DatabaseUtil {
	/** Opens a session in ctx for each named data source (Env, then ctx factories); failures are logged and skipped. */
	public static void connectAutoDBs(Context ctx, List<String> names) {
		if (names == null) {
			return;
		}
		for (String name : names) {
			// Each name has its own try, so one failing data source does not stop the others from
			// connecting.
			try {
				ISessionFactory sf = EnvUtil.getDBSessionFactory(name, ctx);
				// A name with no factory is skipped without any log entry.
				if (sf != null) {
					ctx.setDBSession(name, sf.getSession());
				}
			} catch (Exception e) {
				Logger.warn("connect " + name + ": " + e.getMessage(), e);
			}
		}
	}

	/** Closes every session of ctx. */
	public static void closeAutoDBs(Context ctx) {
		if (ctx == null) {
			return;
		}
		for (Map.Entry<String, DBSession> e : ctx.getDBSessionMap().entrySet()) {
			if (e.getValue() != null) {
				e.getValue().close();
			}
		}
	}

	/** Registers output parameter pos of a data type (Types.DT_*); type 101 is a result cursor. */
	public static void registerOtherParameter(CallableStatement st, int pos, int type,
			MessageManager mm) throws java.sql.SQLException {
		st.registerOutParameter(pos, type == 101 ? Types.REF_CURSOR : type == 0 ? Types.VARCHAR : SQLTool.sqlType(type));
	}

	/**
	 * Column c of the current row: large objects read whole, strings converted from dbCharset to clientCharset when
	 * needTranContent and the charsets differ. colType is the column's java.sql.Types code (0: take getObject).
	 */
	public static Object tranData(int colType, int dbType, ResultSet rs, int c, boolean needTranContent, String dbCharset,
			String clientCharset, boolean sameCharset) throws Exception {
		Object v = rs.getObject(c);
		if (v instanceof Clob) {
			// JDBC counts getSubString and getBytes from 1, so these calls read the object from
			// its first character or byte to its end.
			v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
		} else if (v instanceof Blob) {
			v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
		}
		if (v instanceof String && needTranContent && !sameCharset && dbCharset != null && clientCharset != null) {
			// The string is turned back into bytes in the database charset and those bytes are
			// read in the client charset, and an unknown charset name throws
			// UnsupportedEncodingException.
			v = new String(((String) v).getBytes(dbCharset), clientCharset);
		}
		return v;
	}
}
