/*
 * Hands out the message manager of the reportMessages bundle through a static lookup, and the
 * class itself is never instantiated.
 */
package com.brirotec.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.resources.reportMessages (.properties). */
public class ReportMessage {
	private ReportMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.resources.reportMessages");
	}
}
