/*
 * Gives TableExComboPopup a second class name and changes nothing in its behaviour.
 */
package com.brirotec.ide.common.escontrol;

import javax.swing.JComboBox;

/** The table popup of the older combo UIs; the same as TableExComboPopup. */
public class JTableExPopup extends TableExComboPopup {
	private static final long serialVersionUID = 1L;

	public JTableExPopup(JComboBox combo) {
		super(combo);
	}
}
