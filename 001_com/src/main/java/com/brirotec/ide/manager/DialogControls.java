/*
 * Opens the registration-code dialog unchanged apart from the title, which gains the parallel
 * count, e.g. title T and parallel 4 give "T (4)".
 */
package com.brirotec.ide.manager;

import javax.swing.JFrame;

/** The function points of a registration code (the reg.DialogControls check boxes), with its parallel count in the title. */
public class DialogControls extends com.brirotec.ide.reg.DialogControls {
	public DialogControls(JFrame p, byte part, short fps, int parallel) {
		super(p, part, fps);
		setTitle(getTitle() + " (" + parallel + ")");
	}
}
