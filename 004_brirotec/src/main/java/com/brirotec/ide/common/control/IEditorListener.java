/*
 * Callback an editor calls when its selection state changes, on a right click at x, y over
 * invoker, and after a command runs.
 */
package com.brirotec.ide.common.control;

import java.awt.Component;

/** Told by an editor when its selection changes, on a right click and after a command. */
public interface IEditorListener {
	void selectStateChanged(byte newState, boolean keyEvent);

	void rightClicked(Component invoker, int x, int y);

	void commandExcuted();
}
