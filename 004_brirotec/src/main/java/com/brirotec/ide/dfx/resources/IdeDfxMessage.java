/*
 * Gives access to the message texts of this module's resource bundle; the private constructor
 * means the class is used only through its static get().
 */
package com.brirotec.ide.dfx.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.dfx.resources.ideDfxMessages (.properties). */
public class IdeDfxMessage {
	private IdeDfxMessage() {
	}

	public static MessageManager get() {
		// Each call asks MessageManager for the manager of the ideDfxMessages bundle by its fully
		// qualified base name.
		return MessageManager.getManager("com.brirotec.ide.dfx.resources.ideDfxMessages");
	}
}
