/*
 * Gives the message manager for the graph dialogs' text bundle, looked up by its base name on
 * every call.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.gex.resources.ideGraphMessages (.properties). */
public class IdeGraphMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.ide.gex.resources.ideGraphMessages");
	}
}
