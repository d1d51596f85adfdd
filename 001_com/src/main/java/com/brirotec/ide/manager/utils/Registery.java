/*
 * Runs reg query for one value and scans its output line by line.
 */
package com.brirotec.ide.manager.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Windows registry values, read with the reg command (elsewhere the command is missing and this throws). */
public class Registery {
	public static String getKeyValue(String path, String key) throws Exception {
		Process p = Runtime.getRuntime().exec(new String[] { "reg", "query", path, "/v", key });
		try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = br.readLine()) != null;) {
				int i = line.indexOf("REG_SZ");
				if (i > 0 && line.trim().startsWith(key)) {
					// The value is what follows the 6-character type name, trimmed; e.g. "  Path
					// REG_SZ    x" gives "x", and i > 0 skips a line that begins with the type.
					return line.substring(i + 6).trim();
				}
			}
		}
		// null when no line matches, as for a value of another type.
		return null;
	}
}
