/*
 * Cannot be instantiated; get looks the bundle's manager up by name on each call, leaving any
 * caching to MessageManager.
 */
package com.brirotec.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.resources.appMessages (.properties). */
public class AppMessage {
	private AppMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.resources.appMessages");
	}
}
