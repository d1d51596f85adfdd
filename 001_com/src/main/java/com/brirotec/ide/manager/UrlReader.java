/*
 * Reads every line of the URL's stream as UTF-8 and returns them as one string; the stream is
 * closed even when reading fails.
 */
package com.brirotec.ide.manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/** Text at a URL (UTF-8). */
public class UrlReader {
	/** With newLine false the lines are joined without line breaks. */
	public static String getContent(String url, boolean newLine) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
			for (String line; (line = br.readLine()) != null;) {
				// A break is added only once text exists, so there is no trailing newline and
				// leading empty lines vanish; e.g. lines "", "a", "b" give "a\nb".
				if (newLine && sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}
}
