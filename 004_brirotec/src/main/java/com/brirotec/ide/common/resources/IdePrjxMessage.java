/*
 * Hands out the MessageManager of the idePrjxMessages bundle through the static get; the class is
 * never instantiated.
 */
package com.brirotec.ide.common.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.common.resources.idePrjxMessages (.properties). */
public class IdePrjxMessage {
	private IdePrjxMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.ide.common.resources.idePrjxMessages");
	}
}
