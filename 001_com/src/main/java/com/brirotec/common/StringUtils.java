package com.brirotec.common;

import java.net.InetAddress;

public class StringUtils {
	/** True for a String holding more than blanks. */
	public static boolean isValidString(Object s) {
		return s instanceof String && ((String) s).trim().length() > 0;
	}

	/** True when s is empty or holds only white space. */
	public static boolean isSpaceString(String s) {
		return s != null && s.trim().length() == 0;
	}

	/** Replaces every occurrence of find in src by rep; null src gives null. */
	public static String replace(String src, String find, String rep) {
		if (src == null || find == null || find.length() == 0) {
			return src;
		}
		return src.replace(find, rep == null ? "" : rep);
	}

	/** Column label as in a spreadsheet: 1 is A, 26 is Z, 27 is AA. */
	public static String toExcelLabel(int col) {
		StringBuilder sb = new StringBuilder();
		for (; col > 0; col = (col - 1) / 26) {
			sb.insert(0, (char) ('A' + (col - 1) % 26));
		}
		return sb.toString();
	}

	/** True when hosts (comma separated) is blank or names this machine by name or address. */
	public static boolean checkHosts(String hosts) {
		if (!isValidString(hosts)) {
			return true;
		}
		String name = null, ip = null;
		try {
			InetAddress a = InetAddress.getLocalHost();
			name = a.getHostName();
			ip = a.getHostAddress();
		} catch (Exception e) {
		}
		for (String h : hosts.split(",")) {
			h = h.trim();
			if (h.equalsIgnoreCase(name) || h.equals(ip)) {
				return true;
			}
		}
		return false;
	}
}
