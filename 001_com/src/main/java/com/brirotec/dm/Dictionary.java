package com.brirotec.dm;

import java.util.ArrayList;

/**
 * The data dictionary of a space: its descriptions, found by position or name.
 */
public class Dictionary {
	private final ArrayList<Description> descs = new ArrayList<Description>();

	public void add(Description d) {
		descs.add(d);
	}

	public int count() {
		return descs.size();
	}

	public Description get(int i) {
		return descs.get(i);
	}

	public Description get(String name) {
		for (Description d : descs) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		return null;
	}
}
