/*
 * Combo box of line type names, loaded once from the graph message bundle when the class
 * initialises. A line type's code is its index in items. Both conversions fall back to code 1 for
 * unknown text or out-of-range codes.
 */
package com.brirotec.ide.gex.dialog.graph;

import javax.swing.JComboBox;

/**
 * Line type chooser of alarm lines: codes 0 none, 1 solid, 2 dashed, 3 dotted, 4 dash-dot.
 */
public class LineTypeBox extends JComboBox {
	private static String[] items = new String[5];
	static {
		for (int i = 0; i < items.length; i++) {
			items[i] = IdeGraphMessage.get().getMessage("linetype." + i);
		}
	}

	public LineTypeBox() {
		super(items);
	}

	/** Unknown text gives 1 (solid). */
	public static byte dispToValue(String disp) {
		for (byte i = 0; i < items.length; i++) {
			if (items[i].equals(disp)) {
				return i;
			}
		}
		return 1;
	}

	public static String valueToDisp(byte val) {
		return val >= 0 && val < items.length ? items[val] : items[1];
	}
}
