/*
 * Keeps one job space per id in a static map behind a class-wide lock. getSpace makes a space on
 * first use, so it never returns null. closeSpace empties the space and drops it, so a later
 * getSpace for that id starts fresh.
 */
package com.brirotec.dm;

import java.util.HashMap;

/**
 * Keeps the job spaces by id.
 */
public class JobSpaceManager {
	private static final HashMap<String, JobSpace> spaces = new HashMap<String, JobSpace>();

	/** The space of the id, made when there is none yet. */
	public static synchronized JobSpace getSpace(String id) {
		JobSpace js = spaces.get(id);
		if (js == null) {
			js = new JobSpace(id);
			spaces.put(id, js);
		}
		return js;
	}

	/** Closes and forgets the space of the id. */
	public static synchronized void closeSpace(String id) {
		JobSpace js = spaces.remove(id);
		if (js != null) {
			js.close();
		}
	}
}
