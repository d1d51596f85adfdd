/*
 * Hands out the MessageManager of the ideCommonMessages bundle through the static get; the private
 * constructor means no instance is ever made.
 */
package com.brirotec.ide.common.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.ide.common.resources.ideCommonMessages (.properties). */
public class IdeCommonMessage {
	private IdeCommonMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.ide.common.resources.ideCommonMessages");
	}
}
