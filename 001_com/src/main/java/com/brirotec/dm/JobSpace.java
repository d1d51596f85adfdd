/*
 * Holds one named parameter list; lookups, updates and close all run under the space's lock.
 */
package com.brirotec.dm;

/**
 * A space of global variables shared by the jobs run under one id.
 */
public class JobSpace {
	private final String id;
	private final ParamList params = new ParamList();

	public JobSpace(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public ParamList getParamList() {
		return params;
	}

	public synchronized Param getParam(String name) {
		return params.get(name);
	}

	/**
	 * Adds the variable when the name is new; otherwise it changes the value in place, so anyone
	 * holding the Param sees the new value.
	 */
	public synchronized void setParamValue(String name, Object value) {
		Param p = params.get(name);
		if (p == null) {
			params.add(new Param(name, value));
		} else {
			p.setValue(value);
		}
	}

	/** Releases the variables of the space. */
	public synchronized void close() {
		params.clear();
	}
}
