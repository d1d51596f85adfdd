/*
 * Carries one serializable request to the report center: an action text, the user and password,
 * and any named values. The value map is created on the first setAttr, so a request without values
 * holds a null map and getAttr returns null for every name.
 */
package com.brirotec.ide.custom.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A request to the report center: action number, user, password and named values. */
public class ServerAsk implements Serializable {
	private static final long serialVersionUID = 1L;
	private String action, user, password;
	private Map<String, Object> attrs;

	public ServerAsk(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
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

	public Object getAttr(String name) {
		return attrs == null ? null : attrs.get(name);
	}

	public void setAttr(String name, Object value) {
		if (attrs == null) {
			attrs = new HashMap<String, Object>();
		}
		attrs.put(name, value);
	}

	public void setAttrMap(Map<String, Object> map) {
		// Replaces all values with the given map object itself, so later setAttr calls change that
		// map. A null map returns the request to having no values.
		attrs = map;
	}
}
