/*
 * Every method reads and changes the public sections Vector in place. The separator given at
 * construction is remembered and used by toString and unionSection.
 */
package com.brirotec.app.common;

import java.util.Vector;

import com.brirotec.common.ArgumentTokenizer;

/** A list of text items kept as one string joined by a separator (',' unless given). */
public class Section {
	public Vector<String> sections = new Vector<String>();
	private char sep = ',';

	public Section() {
	}

	public Section(String s) {
		this(s, ',');
	}

	/** Splits s at sep outside quotes and brackets; items are trimmed and empty ones dropped. */
	public Section(String s, char sep) {
		this(s, sep, false, false);
	}

	public Section(String s, String sep) {
		// Only the first character of sep is used, so an empty string makes charAt throw.
		this(s, sep.charAt(0));
	}

	/** As above; keepBlanks keeps the blanks around items, keepEmpty keeps empty items. */
	public Section(String s, char sep, boolean keepBlanks, boolean keepEmpty) {
		this.sep = sep;
		// A null or blank string gives an empty list, even when keepEmpty is set.
		if (s == null || s.trim().length() == 0) {
			return;
		}
		ArgumentTokenizer at = new ArgumentTokenizer(s, sep);
		while (at.hasMoreTokens()) {
			String t = at.nextToken();
			if (!keepBlanks) {
				t = t.trim();
			}
			// An all-blank item counts as empty whether or not blanks are kept. With ',' as the
			// separator, "a, ,b" gives [a, b] by default, [a, "", b] with keepEmpty, and [a, " ",
			// b] with both flags.
			if (keepEmpty || t.trim().length() > 0) {
				sections.add(t);
			}
		}
	}

	public Section(String[] items) {
		// Items are taken as they are, with no splitting, no trimming and nulls kept.
		if (items != null) {
			for (String s : items) {
				sections.add(s);
			}
		}
	}

	public int size() {
		return sections.size();
	}

	public String get(int i) {
		return sections.get(i);
	}

	public String getSection(int i) {
		return sections.get(i);
	}

	public void addSection(String s) {
		sections.add(s);
	}

	/** Adds the items of s (split by this section's separator) that are not here yet. */
	public void unionSection(String s) {
		// s is split with trimming and with empty items dropped. Each check also sees items added
		// earlier in this loop, so "a,b" joined with "b,c,c" gives a,b,c.
		Section o = new Section(s, sep);
		for (String t : o.sections) {
			if (!containsSection(t)) {
				sections.add(t);
			}
		}
	}

	public boolean containsSection(String s) {
		return sections.contains(s);
	}

	public int indexOf(String s) {
		return sections.indexOf(s);
	}

	/** Puts s at position pos, taking it out of its old place when it is already here. */
	public void insertSection(String s, int pos) {
		// The old copy is removed first, so pos counts in the shortened list: [a,b,c] with
		// insertSection("a", 2) gives [b,c,a]. A pos beyond the end appends.
		removeSection(s);
		sections.add(Math.min(pos, sections.size()), s);
	}

	public void replaceSection(int i, String s) {
		sections.set(i, s);
	}

	public String remove(int i) {
		return sections.remove(i);
	}

	/** Removes every item equal to s. */
	public void removeSection(String s) {
		while (sections.remove(s));
	}

	public String[] toStringArray() {
		return sections.toArray(new String[sections.size()]);
	}

	public Vector<String> toVector() {
		return new Vector<String>(sections);
	}

	public String toString() {
		return toString(sep);
	}

	public String toString(char sep) {
		StringBuilder sb = new StringBuilder();
		// Items are joined as they are, with no quoting, so an item that holds the separator
		// splits differently when parsed again.
		for (int i = 0; i < sections.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(sections.get(i));
		}
		return sb.toString();
	}
}
