/*
 * Opens a new JDBC connection on each getSession call, using the URL, user and password of its
 * DBConfig.
 */
package com.brirotec.common;

import java.sql.DriverManager;

/** Opens JDBC connections as the DBConfig says. */
public class DBSessionFactory implements ISessionFactory {
	private final DBConfig cfg;

	public DBSessionFactory(DBConfig cfg) throws Exception {
		this.cfg = cfg;
		// The driver class is loaded once, and only when a driver name is given.
		if (StringUtils.isValidString(cfg.getDriver())) {
			Class.forName(cfg.getDriver());
		}
	}

	public DBSession getSession() throws Exception {
		return new DBSession(DriverManager.getConnection(cfg.getUrl(), cfg.getUser(), cfg.getPassword()), cfg);
	}
}
