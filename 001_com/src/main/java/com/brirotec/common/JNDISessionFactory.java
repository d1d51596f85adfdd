/*
 * Gets its connections from a DataSource found through JNDI.
 */
package com.brirotec.common;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Opens connections from the javax.sql.DataSource bound under the config's JNDI name. */
public class JNDISessionFactory implements ISessionFactory {
	private final JNDIConfig cfg;
	private DataSource ds;

	public JNDISessionFactory(JNDIConfig cfg) {
		this.cfg = cfg;
	}

	public DBSession getSession() throws Exception {
		// The lookup happens on the first getSession only; later calls reuse the cached
		// DataSource, but each call still opens a new connection.
		if (ds == null) {
			ds = (DataSource) new InitialContext().lookup(cfg.getJNDI());
		}
		return new DBSession(ds.getConnection(), cfg);
	}
}
