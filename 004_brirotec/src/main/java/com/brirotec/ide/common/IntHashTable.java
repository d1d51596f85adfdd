/*
 * Adds int overloads that box the key, so lookups find entries stored under Integer.
 */
package com.brirotec.ide.common;

import java.util.HashMap;

/** A map from int keys. */
public class IntHashTable extends HashMap<Integer, Object> {
	private static final long serialVersionUID = 1L;

	public Object get(int key) {
		return super.get(key);
	}

	public boolean containsKey(int key) {
		return super.containsKey(key);
	}
}
