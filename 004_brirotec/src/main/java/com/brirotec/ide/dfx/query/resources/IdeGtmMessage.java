/*
 * Looks up the designer's message bundle manager by name on every get call; the private
 * constructor prevents instances.
 */
package com.brirotec.ide.dfx.query.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.dfx.query.resources.ideGtmMessages (.properties). */
public class IdeGtmMessage {
	private IdeGtmMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.ide.dfx.query.resources.ideGtmMessages");
	}
}
