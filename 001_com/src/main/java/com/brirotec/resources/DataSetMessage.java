/*
 * Cannot be instantiated; get asks MessageManager for the data-set bundle by name on every call.
 */
package com.brirotec.resources;

import com.brirotec.common.MessageManager;

/** Texts of com.brirotec.resources.dataSetMessages (.properties). */
public class DataSetMessage {
	private DataSetMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.brirotec.resources.dataSetMessages");
	}
}
