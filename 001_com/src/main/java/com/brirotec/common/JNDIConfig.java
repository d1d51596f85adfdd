/*
 * Describes a data source found by a JNDI name. createSessionFactory gives a JNDISessionFactory
 * that looks the name up and opens connections from it.
 */
package com.brirotec.common;

/** A data source looked up by its JNDI name. */
public class JNDIConfig extends DBInfo {
	private static final long serialVersionUID = 1L;
	private String jndi;

	public JNDIConfig(int dbType) {
		super(dbType);
	}

	public String getJNDI() {
		return jndi;
	}

	public void setJNDI(String jndi) {
		this.jndi = jndi;
	}

	public ISessionFactory createSessionFactory() throws Exception {
		return new JNDISessionFactory(this);
	}
}
