/*
 * Carries the report center's answer as an error text, a throwable, or named values. The value map
 * exists from construction, so getAttr never fails and returns null for a name that was never set.
 */
package com.brirotec.ide.custom.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The report center's answer: an error text or throwable, else named values. */
public class ServerReply implements Serializable {
	private static final long serialVersionUID = 1L;
	private String error;
	private Throwable throwable;
	private Map<String, Object> attrs = new HashMap<String, Object>();

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public Object getAttr(String name) {
		return attrs.get(name);
	}

	public void setAttr(String name, Object value) {
		attrs.put(name, value);
	}
}
