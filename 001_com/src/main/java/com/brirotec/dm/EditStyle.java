package com.brirotec.dm;

/**
 * How a cell value is edited (input box, password box, list, check box...).
 */
public interface EditStyle extends com.brirotec.common.IRecord {
	/** The kind of edit style. */
	byte getEditStyleType();
}
