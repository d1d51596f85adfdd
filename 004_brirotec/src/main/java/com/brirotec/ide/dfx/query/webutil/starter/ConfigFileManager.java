/*
 * The file is read again on every call. getValue loads the whole section and takes one key from
 * it, and a missing file gives an empty section.
 */
package com.brirotec.ide.dfx.query.webutil.starter;

import com.brirotec.ide.dfx.query.webutil.StartUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reads the starter's settings from {@code <start.home>/config/config.ini}: sections "[name]" of
 * "key=value" lines ("#" or ";" begins a comment line).
 */
public class ConfigFileManager {
	public static Hashtable loadSection(String section) {
		Hashtable h = new Hashtable();
		File f = new File(StartUtil.getStartHome(), "config/config.ini");
		if (!f.exists()) {
			return h;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
			boolean in = false;
			for (String line; (line = br.readLine()) != null;) {
				line = line.trim();
				if (line.startsWith("[")) {
					in = line.equals("[" + section + "]");
				} else if (in && line.indexOf('=') > 0 && !line.startsWith("#") && !line.startsWith(";"))
					h.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		} catch (Exception e) {
			// On a read error, the entries read so far are still returned.
			e.printStackTrace();
		}
		return h;
	}

	public static String getValue(String section, String key) {
		return (String) loadSection(section).get(key);
	}
}
