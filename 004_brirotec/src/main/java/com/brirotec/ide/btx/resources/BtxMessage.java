/*
 * Entry point for the tool's texts; every call asks MessageManager for the same bundle name.
 */
package com.brirotec.ide.btx.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.btx.resources.btxMessages (.properties). */
public class BtxMessage {
	private BtxMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.ide.btx.resources.btxMessages");
	}
}
