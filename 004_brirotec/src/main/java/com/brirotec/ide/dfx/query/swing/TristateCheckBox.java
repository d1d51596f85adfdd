/*
 * SELECTED and DONT_CARE both check the box, and only DONT_CARE also arms the model. The stored
 * state changes only through setState, so a user's click changes the box but not the state.
 */
package com.brirotec.ide.dfx.query.swing;

import javax.swing.JCheckBox;

/** A check box with a third, "don't care" state (shown checked but greyed). */
public class TristateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;
	public static final byte NOT_SELECTED = 0, SELECTED = 1, DONT_CARE = 2;
	private byte state;

	public void setState(byte state) {
		this.state = state;
		setSelected(state != NOT_SELECTED);
		getModel().setArmed(state == DONT_CARE);
	}

	public byte getState() {
		return state;
	}
}
