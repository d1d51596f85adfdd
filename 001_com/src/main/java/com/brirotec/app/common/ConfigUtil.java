/*
 * Delegates loading and buffer-size parsing to app.config.ConfigUtil, so load returns a
 * BrirotecConfig that has not been applied. It also maps log-level names to their index.
 */
package com.brirotec.app.common;

import java.io.InputStream;

import com.brirotec.common.Logger;

/** The older config entry points; the file format is that of app.config.ConfigUtil. */
public class ConfigUtil {
	public static ConfigBean load(InputStream is) throws Exception {
		return com.brirotec.app.config.ConfigUtil.load(is);
	}

	public static int parseBufferSize(String s) {
		return com.brirotec.app.config.ConfigUtil.parseBufferSize(s);
	}

	/** Position of a level name in Logger.listLevelNames(), or -1. */
	public static byte getLevelByString(String level) {
		String[] names = Logger.listLevelNames();
		for (byte i = 0; i < names.length; i++) {
			// Case is ignored, and a null level matches nothing, giving -1.
			if (names[i].equalsIgnoreCase(level)) {
				return i;
			}
		}
		return -1;
	}
}
