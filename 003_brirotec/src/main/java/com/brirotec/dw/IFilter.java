/*
 * Defines the per-value test that Cursor applies to its filtered columns.
 */
package com.brirotec.dw;

/** A condition on the values of one column of a Cursor. */
public interface IFilter {
	boolean match(Object value);
}
