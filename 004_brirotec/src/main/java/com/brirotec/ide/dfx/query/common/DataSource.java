/*
 * Extends the IDE's data source with a DBConfig built from the constructor arguments, so the
 * designer reads charset and schema settings through getDBInfo. It also remembers the last
 * connection it handed out, so isClosed can report on it. getConnection and close are synchronized
 * together on this object.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBInfo;

import java.sql.Connection;

/** The IDE's data source, with the database info the designer reads tables and keys through. */
public class DataSource extends com.brirotec.ide.common.DataSource {
	private DBConfig info;
	private Connection con;

	public DataSource(String name, String driver, String url, String user, String password) {
		super(name, driver, url, user, password);
		info = new DBConfig();
		// When several config entries share the name, the loop keeps copying and the last one
		// wins.
		if (com.brirotec.ide.common.GV.config != null) { // a source of the program config keeps its other settings
			for (DBConfig old : com.brirotec.ide.common.GV.config.getDBList()) {
				if (old.getName().equals(name)) {
					info = new DBConfig(old);
				}
			}
		}
		// The arguments overwrite the copied entry's connection settings, while its other settings
		// stay.
		info.setName(name);
		info.setDriver(driver);
		info.setUrl(url);
		info.setUser(user);
		info.setPassword(password);
	}

	/** A copy of an IDE data source. */
	public DataSource(com.brirotec.ide.common.DataSource ds) {
		this(ds.getName(), ds.getDriver(), ds.getUrl(), ds.getUser(), ds.getPassword());
	}

	public DBInfo getDBInfo() {
		return info;
	}

	/** A local JDBC source (not one of a remote server). */
	public boolean isLocal() {
		return true;
	}

	public boolean isUseSchema() {
		return info.isUseSchema();
	}

	public synchronized Connection getConnection() throws Exception {
		// The connection is kept so isClosed can check it; close clears it again.
		return con = super.getConnection();
	}

	public synchronized void close() {
		super.close();
		con = null;
	}

	/** True until a connection is open. */
	public boolean isClosed() {
		try {
			// Any error while asking the connection counts as closed.
			return con == null || con.isClosed();
		} catch (Exception e) {
			return true;
		}
	}
}
