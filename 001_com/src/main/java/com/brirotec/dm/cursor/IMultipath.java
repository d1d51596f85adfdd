/*
 * Exposes the path count and the path cursors themselves, letting callers read each path
 * separately, for example in parallel.
 */
package com.brirotec.dm.cursor;

/**
 * A cursor made of several cursors (paths) that can be read in parallel.
 */
public interface IMultipath {
	int getPathCount();

	ICursor[] getParallelCursors();
}
