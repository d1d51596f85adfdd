/*
 * Holds what every kind of data source shares: its name, its kind as a DBTypes number, the
 * database and client charsets, and two flags for converting between them. Subclasses add how the
 * source is reached and supply createSessionFactory, which callers use to open sessions.
 */
package com.brirotec.common;

/** What the engine knows of a data source: name, kind and charsets. */
public abstract class DBInfo implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String name, dbCharset, clientCharset;
	/**
	 * A DBTypes constant, where 0 stands for an unknown kind.
	 */
	private int dbType;
	private boolean needTranContent, needTranSentence;

	public DBInfo() {
	}

	public DBInfo(int dbType) {
		this.dbType = dbType;
	}

	/**
	 * Copies the fields so that subclass copy constructors, such as the one in DBConfig, can start
	 * from an existing source.
	 */
	public DBInfo(DBInfo o) {
		name = o.name;
		dbCharset = o.dbCharset;
		clientCharset = o.clientCharset;
		dbType = o.dbType;
		needTranContent = o.needTranContent;
		needTranSentence = o.needTranSentence;
	}

	/** A factory that opens sessions to this source. */
	public abstract ISessionFactory createSessionFactory() throws Exception;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public void setDBCharset(String s) {
		dbCharset = s;
	}

	public String getClientCharset() {
		return clientCharset;
	}

	public void setClientCharset(String s) {
		clientCharset = s;
	}

	/** Whether values read and written must be converted between the two charsets. */
	public boolean getNeedTranContent() {
		return needTranContent;
	}

	public void setNeedTranContent(boolean b) {
		needTranContent = b;
	}

	/** Whether SQL text must be converted between the two charsets. */
	public boolean getNeedTranSentence() {
		return needTranSentence;
	}

	public void setNeedTranSentence(boolean b) {
		needTranSentence = b;
	}
}
