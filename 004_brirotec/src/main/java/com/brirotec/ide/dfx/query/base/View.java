/*
 * Holds the saved layout of one box: its position, visibility, expanded and checked state, and
 * per-field visibility in two parallel arrays matched by index.
 */
package com.brirotec.ide.dfx.query.base;

import java.io.Serializable;

/** Layout of one table (type 1) or dimension (type 2) box in the structure view. */
public class View implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public byte type;
	public int x, y;
	public boolean isVisible = true, isExpand = true;
	/**
	 * Starts at 1; TableTree.setViewConfig hands it to the node's setSelectedState unchanged.
	 */
	public byte selectedState = 1;
	public String[] fields;
	/**
	 * Entry j tells whether fields[j] is shown, and it is read only up to the shorter array.
	 */
	public boolean[] fieldsVisible;

	public View(String name, byte type) {
		this.name = name;
		this.type = type;
	}
}
