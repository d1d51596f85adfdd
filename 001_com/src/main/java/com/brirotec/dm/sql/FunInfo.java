/*
 * Common part of the function descriptions held by FunInfoManager: the name and parameter count
 * that together form its lookup key.
 */
package com.brirotec.dm.sql;

/**
 * How a SQL function is written for the databases: its name and number of parameters.
 */
public abstract class FunInfo {
	private String name;
	/**
	 * Starts at -1 (any number) until setParamCount is called; AnyParam functions read from a file
	 * keep this value.
	 */
	private int paramCount = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The number of parameters; -1 for any number. */
	public int getParamCount() {
		return paramCount;
	}

	public void setParamCount(int count) {
		paramCount = count;
	}
}
