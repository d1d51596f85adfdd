/*
 * Gives one message when nothing is registered, another when the lowest fps bit is clear, and
 * otherwise the user text from the file, trimmed and unescaped.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.Escape;
import com.brirotec.resources.ManageMsg;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The user of the registration in force: start.home/userInfo.txt as DialogRegistry wrote it. */
public class UserInfo {
	public static String getUserInfo() {
		RegCodeParser rcp = RegCodeInfo.rcp;
		if (rcp == null) {
			return ManageMsg.get().getMessage("user.free");
		}
		// e.g. fps 6 gives the anyone message, while 7 reads the file.
		if ((rcp.getFps() & 1) == 0) {
			return ManageMsg.get().getMessage("user.anyone");
		}
		try {
			return Escape.remove(new String(Files.readAllBytes(Paths.get(System.getProperty("start.home"),
					"userInfo.txt")), StandardCharsets.UTF_8).trim());
		} catch (Exception e) {
			return "";
		}
	}
}
