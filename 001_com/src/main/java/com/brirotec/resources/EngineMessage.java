/*
 * Cannot be instantiated; get asks MessageManager for the engine bundle by name on every call.
 */
package com.brirotec.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.resources.engineMessages (.properties). */
public class EngineMessage {
	private EngineMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.resources.engineMessages");
	}
}
