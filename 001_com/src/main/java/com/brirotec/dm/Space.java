/*
 * Holds the single data dictionary of a space; the field stays null until setDictionary is called.
 */
package com.brirotec.dm;

/**
 * A space of definitions; it holds a data dictionary.
 */
public class Space {
	private Dictionary dictionary;

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}
}
