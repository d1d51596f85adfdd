/*
 * Holds one named JDBC source's settings and a single connection, opened when first needed and
 * shared by every caller. getConnection opens it on first use or after it was closed, getDBSession
 * wraps it for the engine, and close drops it so the next call reconnects.
 */
package com.brirotec.ide.common;

import com.brirotec.common.DBSession;

import java.sql.Connection;
import java.sql.DriverManager;

/** A named JDBC data source of the desktop tools; connected on first use. */
public class DataSource {
	private String name, driver, url, user, password;
	private Connection con;

	public DataSource(String name, String driver, String url, String user, String password) {
		this.name = name;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getName() { return name; }
	public String getDriver() { return driver; }
	public String getUrl() { return url; }
	public String getUser() { return user; }
	public String getPassword() { return password; }

	/**
	 * synchronized so two threads cannot both find no connection and each open one; a closed
	 * connection is replaced. The driver class is loaded only when one is named; otherwise
	 * DriverManager must find an already registered driver.
	 */
	public synchronized Connection getConnection() throws Exception {
		if (con == null || con.isClosed()) {
			if (driver != null && driver.length() > 0) {
				Class.forName(driver);
			}
			con = DriverManager.getConnection(url, user, password);
		}
		return con;
	}

	/** The connection as an engine session. */
	public DBSession getDBSession() throws Exception {
		// Each call makes a new DBSession around the same shared connection.
		return new DBSession(getConnection(), null);
	}

	/** A multidimensional (OLAP) source: never, these are JDBC sources. */
	public boolean isOLAP() {
		return false;
	}

	/**
	 * Errors from closing are ignored and con is cleared in every case, so close never throws and
	 * the next getConnection reconnects.
	 */
	public synchronized void close() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
		}
		con = null;
	}

	/**
	 * The name is what Swing lists and combo boxes display for this entry.
	 */
	public String toString() {
		return name;
	}
}
