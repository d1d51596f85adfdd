/*
 * Wraps one open connection together with the DBInfo it came from.
 */
package com.brirotec.common;

import java.sql.Connection;

/** An open session to a data source: the connection object and the source's description. */
public class DBSession {
	private Object session;
	private DBInfo info;

	public DBSession(Object session, DBInfo info) {
		this.session = session;
		this.info = info;
	}

	public Object getSession() {
		return session;
	}

	public DBInfo getInfo() {
		return info;
	}

	public boolean isClosed() {
		try {
			// A missing session counts as closed, a session that is not a JDBC Connection counts
			// as open, and an error while asking counts as closed.
			return session == null || session instanceof Connection && ((Connection) session).isClosed();
		} catch (Exception e) {
			return true;
		}
	}

	public void close() {
		try {
			if (session instanceof Connection) {
				((Connection) session).close();
			}
		} catch (Exception e) {
			// A failed close is only logged at debug level and does not reach the caller.
			Logger.debug(e);
		}
	}
}
