package com.brirotec.dm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.brirotec.common.DBSession;
import com.brirotec.common.RQException;

/**
 * A database as a script value: runs SQL over the JDBC connection of its session. The SQL is run
 * as given; its ? marks take the parameter values.
 */
public class DBObject {
	private final DBSession session;

	public DBObject(DBSession session) {
		this.session = session;
	}

	public DBSession getDbSession() {
		return session;
	}

	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		Connection con = (Connection)session.getSession();
		PreparedStatement st = con.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; ++i) {
				st.setObject(i + 1, params[i]);
			}
		}
		return st;
	}

	/**
	 * Runs a query and returns its rows as a table whose fields are the column labels. Option i:
	 * a result of one column is returned as a sequence of its values.
	 */
	public Sequence query(String sql, Object[] params, byte[] types, String opt, Context ctx) {
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			String[] names = new String[cols];
			for (int c = 0; c < cols; ++c) {
				names[c] = md.getColumnLabel(c + 1);
			}
			boolean single = cols == 1 && opt != null && opt.indexOf('i') != -1;
			Sequence result = single ? new Sequence() : new Table(names);
			while (rs.next()) {
				if (single) {
					result.add(rs.getObject(1));
				} else {
					Object[] vals = new Object[cols];
					for (int c = 0; c < cols; ++c) {
						vals[c] = rs.getObject(c + 1);
					}
					((Table)result).newLast(vals);
				}
			}
			return result;
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** Runs a query and returns its first row: the value if it has one column, else a sequence; null without rows. */
	public Object query1(String sql, Object[] params, byte[] types, String opt) {
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			int cols = rs.getMetaData().getColumnCount();
			if (cols == 1) {
				return rs.getObject(1);
			}
			Sequence seq = new Sequence(cols);
			for (int c = 1; c <= cols; ++c) {
				seq.add(rs.getObject(c));
			}
			return seq;
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** Runs an update; returns the number of rows changed. */
	public Object execute(String sql, Object[] params, byte[] types, String opt) {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
