/*
 * Keeps spaces in the order they were added, duplicates included; get takes zero-based indexes
 * from 0 to count() - 1.
 */
package com.brirotec.dm;

import java.util.ArrayList;

/**
 * The spaces whose dictionaries are searched in turn.
 */
public class SpaceManager {
	private final ArrayList<Space> spaces = new ArrayList<Space>();

	public void add(Space space) {
		spaces.add(space);
	}

	public int count() {
		return spaces.size();
	}

	public Space get(int i) {
		return spaces.get(i);
	}
}
