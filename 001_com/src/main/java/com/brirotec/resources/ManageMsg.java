/*
 * Hands out the message manager of the manageMessages bundle through a static lookup, and the
 * private constructor keeps the class from being instantiated.
 */
package com.brirotec.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.resources.manageMessages (.properties): licence, registration and update. */
public class ManageMsg {
	private ManageMsg() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.resources.manageMessages");
	}
}
