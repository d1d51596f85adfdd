/*
 * Keeps a bounded history of pushed items.
 */
package com.brirotec.common;

import java.util.Stack;

/** A stack that keeps at most max items; pushing onto a full stack drops the oldest. */
public class LimitedStack extends Stack<Object> {
	private static final long serialVersionUID = 1L;
	private final int max;

	public LimitedStack(int max) {
		this.max = max;
	}

	public Object push(Object o) {
		if (size() >= max) {
			// Index 0 is the bottom of a Stack, so with max 3, pushing d onto a, b, c leaves b, c,
			// d.
			remove(0);
		}
		return super.push(o);
	}
}
