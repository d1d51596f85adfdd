/*
 * Describes a data source reached through a JDBC driver and URL, adding connection settings and
 * three SQL style flags to the DBInfo fields. createSessionFactory hands this config to a
 * DBSessionFactory, which loads the driver and opens connections with the URL, user and password.
 */
package com.brirotec.common;

/** A JDBC data source: driver, URL, user and the SQL style options. */
public class DBConfig extends DBInfo {
	private static final long serialVersionUID = 1L;
	private String driver, url, user, password;
	private boolean useSchema, caseSentence, addTilde;

	public DBConfig() {
	}

	public DBConfig(int dbType) {
		super(dbType);
	}

	/**
	 * Copies every field, including those of DBInfo through super, so the copy can be changed
	 * without affecting o.
	 */
	public DBConfig(DBConfig o) {
		super(o);
		driver = o.driver;
		url = o.url;
		user = o.user;
		password = o.password;
		useSchema = o.useSchema;
		caseSentence = o.caseSentence;
		addTilde = o.addTilde;
	}

	/**
	 * The driver class is loaded when the factory is made, so a missing driver fails here and not
	 * at the first connection.
	 */
	public ISessionFactory createSessionFactory() throws Exception {
		return new DBSessionFactory(this);
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isUseSchema() {
		return useSchema;
	}

	public void setUseSchema(boolean b) {
		useSchema = b;
	}

	public boolean isCaseSentence() {
		return caseSentence;
	}

	public void setCaseSentence(boolean b) {
		caseSentence = b;
	}

	/** Whether identifiers are put in the kind's quote characters (DBTypes.getLeftTilde). */
	public boolean isAddTilde() {
		return addTilde;
	}

	public void setAddTilde(boolean b) {
		addTilde = b;
	}
}
