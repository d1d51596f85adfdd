/*
 * Contract shared by the editing panels, so a sheet's row commands and validation can drive any of
 * them. Each row method returns true only when the table changed.
 */
package com.brirotec.ide.dfx.query.base;

/** An editing panel whose table rows the sheet's row commands (add, remove, up, down) act on. */
public interface IPanelLogic {
	/** Default divider position of the split panels. */
	int SPLIT_POS = 250;

	boolean addRow();

	boolean removeRow();

	boolean rowUp();

	boolean rowDown();

	/** Checks the panel's input, showing what is wrong; false when it is not valid. */
	boolean isValidData();
}
