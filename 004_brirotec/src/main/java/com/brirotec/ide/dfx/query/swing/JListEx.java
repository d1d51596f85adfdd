/*
 * x_getCodeItem finds the first displayed value equal to disp and returns the code at the same
 * index, or null when nothing matches.
 */
package com.brirotec.ide.dfx.query.swing;

/** The IDE's JListEx, with the code lookup by displayed value the designer uses. */
public class JListEx extends com.brirotec.ide.common.swing.JListEx {
	private static final long serialVersionUID = 1L;

	/** The code shown as disp, or null. */
	public Object x_getCodeItem(String disp) {
		int i = data.indexOf(disp);
		return i < 0 ? null : codeData.get(i);
	}
}
