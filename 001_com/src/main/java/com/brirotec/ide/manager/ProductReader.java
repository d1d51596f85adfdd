/*
 * read fills the public fields from the first line only; later lines are ignored, and fields the
 * line lacks keep their previous values.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.Escape;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Reads productInfo.txt: one UTF-8 line, the 25-character signature that reg.PartPanel puts before
 * partId|ver|url|uuidUrl|right|forumUrl|buyUrl|policyUrl (right escaped; older files stop after right).
 */
public class ProductReader {
	public byte partId;
	public String ver, url, uuidUrl, right, forumUrl, buyUrl, policyUrl;

	public void read(String file) throws Exception {
		String line;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			line = br.readLine();
		}
		if (line == null || line.length() < 25) {
			throw new Exception("invalid product file: " + file);
		}
		// Limit -1 keeps trailing empty fields, so a line ending in "|" still yields an empty last
		// field; fewer than five fields makes a later index throw.
		String[] f = line.substring(25).split("\\|", -1);
		// Only partId is trimmed; a non-number throws NumberFormatException.
		partId = Byte.parseByte(f[0].trim());
		ver = f[1];
		url = f[2];
		uuidUrl = f[3];
		right = Escape.remove(f[4]);
		if (f.length > 5) {
			forumUrl = f[5];
		}
		if (f.length > 6) {
			buyUrl = f[6];
		}
		if (f.length > 7) {
			policyUrl = f[7];
		}
	}
}
