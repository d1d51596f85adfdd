/*
 * Gives one access point to the message bundle of the Excel import module, so callers get texts by
 * key without naming the bundle.
 */
package com.brirotec.ide.gex.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.gex.resources.ideGexMessages (.properties). */
public class IdeGexMessage {
	/**
	 * Private so that the class is only used through get.
	 */
	private IdeGexMessage() {
	}

	public static MessageManager get() {
		// The manager is looked up by bundle name on every call, so callers need not cache it.
		return MessageManager.getManager("com.brirotec.ide.gex.resources.ideGexMessages");
	}
}
