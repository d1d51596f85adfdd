/*
 * Looks up the web tools' message bundle manager by name on every get call; the private
 * constructor prevents instances.
 */
package com.brirotec.ide.dfx.query.webutil.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.dfx.query.webutil.resources.serverMessages (.properties). */
public class ServerMessage {
	private ServerMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.ide.dfx.query.webutil.resources.serverMessages");
	}
}
