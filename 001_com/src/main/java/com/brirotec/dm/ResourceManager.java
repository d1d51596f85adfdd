/*
 * Registers cursors in one static list guarded by the class lock; closeAll snapshots and clears
 * the list under the lock, then closes outside it, so slow closes do not block add or remove.
 */
package com.brirotec.dm;

import java.util.ArrayList;

import com.brirotec.dm.cursor.ICursor;

/**
 * Keeps the cursors that hold open files, so that they can all be closed at once.
 */
public class ResourceManager {
	private static final ArrayList<ICursor> resources = new ArrayList<ICursor>();

	public static synchronized void add(ICursor cursor) {
		resources.add(cursor);
	}

	public static synchronized void remove(ICursor cursor) {
		resources.remove(cursor);
	}

	/** Closes every registered cursor. */
	public static void closeAll() {
		ICursor[] list;
		synchronized (ResourceManager.class) {
			list = resources.toArray(new ICursor[0]);
			resources.clear();
		}
		for (ICursor c : list) {
			c.close();
		}
	}
}
