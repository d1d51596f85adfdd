/*
 * Replaces the five characters that carry meaning in HTML text and attribute values with entities,
 * one character at a time, and turns null into an empty string.
 */
package com.brirotec.web.demo;

/** Escapes text for an HTML page. */
public class HtmlEncoder {
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
