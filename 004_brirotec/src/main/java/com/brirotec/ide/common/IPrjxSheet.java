/*
 * Base of the desktop's internal frames, each with save, close and title hooks.
 */
package com.brirotec.ide.common;

import javax.swing.JInternalFrame;

/** A sheet in the main frame's desktop, titled by its file. */
public abstract class IPrjxSheet extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	public IPrjxSheet(String title) {
		// All four trues make the frame resizable, closable, maximizable and iconifiable.
		super(title, true, true, true, true);
	}

	public abstract boolean save();

	public abstract boolean saveAs();

	/** Asks to save changes; false when the sheet stays open. */
	public abstract boolean close();

	public abstract void setChanged(boolean changed);

	public abstract String getSheetTitle();

	public abstract String getFileName();
}
