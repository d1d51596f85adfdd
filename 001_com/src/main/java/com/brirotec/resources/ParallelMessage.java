/*
 * Hands out the message manager of the parallelMessages bundle through a static lookup, and the
 * class itself is never instantiated.
 */
package com.brirotec.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.resources.parallelMessages (.properties). */
public class ParallelMessage {
	private ParallelMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.resources.parallelMessages");
	}
}
