/*
 * Renders dates: builds an InputBox with the date data type and hands it, with the double mode
 * flag and pattern, to ESInputBoxRenderer for the actual rendering.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.common.Types;
import com.brirotec.dm.InputBox;

/** Renders date cells (two dates in double mode) with the date pattern. */
public class ESCalendarRenderer extends ESInputBoxRenderer {
	public ESCalendarRenderer(boolean double_, String pattern) {
		super(dateBox(), double_, pattern);
	}

	private static InputBox dateBox() {
		InputBox ib = new InputBox();
		ib.setDataType(Types.DT_DATE);
		return ib;
	}
}
