/*
 * Writes a bean as indented JSON through org.json.
 */
package com.brirotec.common;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class JSONUtils {
	/** Writes the bean (its getters, nested beans and lists included) as UTF-8 JSON. */
	public static void writeObject(OutputStream os, Object bean) throws java.io.IOException {
		// toString(2) indents by two spaces; the stream is flushed but left open.
		os.write(new JSONObject(bean).toString(2).getBytes(StandardCharsets.UTF_8));
		os.flush();
	}
}
