/*
 * Runs one SQL query and copies its rows into an engine Table, while another thread can call stop
 * to end it early. query keeps the statement in a volatile field so that stop can cancel it. stop
 * also sets a flag that the row loop checks before reading each row.
 */
package com.brirotec.ide.common;

import com.brirotec.common.DBSession;
import com.brirotec.dm.Context;
import com.brirotec.dm.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/** Runs a query for the tools into a table; stop cancels it from another thread. */
public class DatabaseUtilIde {
	private volatile PreparedStatement st;
	private volatile boolean stopped;

	/** The first maxCount rows (all when not positive) of sql with params on the session's connection. */
	public Table query(String sql, Object[] params, byte[] types, DBSession dbs, String opt, int maxCount,
			Context ctx) throws Exception {
		Connection con = (Connection) dbs.getSession();
		// The statement is stored before executing so stop can cancel a running query; the finally
		// block closes it in every case.
		st = con.prepareStatement(sql);
		try {
			for (int i = 0; params != null && i < params.length; i++) {
				// JDBC parameters are 1-based, and null params means there are none.
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				String[] names = new String[md.getColumnCount()];
				for (int i = 0; i < names.length; i++) {
					// Labels are used rather than names, so SQL aliases become the table's column
					// names.
					names[i] = md.getColumnLabel(i + 1);
				}
				Table t = new Table(names);
				// For example, maxCount 100 reads at most 100 rows, while 0 or a negative value
				// reads all. After stop, the rows read so far are returned. stopped is never
				// cleared, so later queries on this object return tables with no rows.
				for (int n = 0; !stopped && (maxCount <= 0 || n < maxCount) && rs.next(); n++) {
					Object[] row = new Object[names.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					t.newLast(row);
				}
				return t;
			}
		} finally {
			st.close();
		}
	}

	public void stop() {
		stopped = true;
		try {
			// Errors from cancelling are ignored. stop may also be called before any query has
			// started.
			if (st != null) {
				st.cancel();
			}
		} catch (Exception e) {
		}
	}
}
