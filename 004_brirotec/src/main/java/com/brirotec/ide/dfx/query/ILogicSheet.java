/*
 * Base of every editor window on the designer's desktop. The constructor makes the frame
 * resizable, closable, maximizable and iconifiable. Subclasses supply command handling, titles,
 * saving and closing, while the shared methods switch the maximized state and apply the configured
 * file colour.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.common.ConfigOptions;

import java.io.OutputStream;

import javax.swing.JInternalFrame;

/** An editor window on the designer's desktop (.glmd, .gdct, .gvsb). */
public abstract class ILogicSheet extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	public ILogicSheet(String title) {
		super(title, true, true, true, true);
	}

	public abstract Object executeCmd(short cmd);

	public abstract String getSheetTitle();

	public abstract boolean save();

	public abstract boolean saveAs();

	public abstract boolean saveOutStream(OutputStream os);

	public abstract boolean close();

	public abstract void resetEnv();

	/** Restores the sheet from maximized before another one is shown. */
	public void resumeSheet() {
		try {
			// setMaximum can be vetoed with a PropertyVetoException; the veto is ignored and the
			// window keeps its current state.
			setMaximum(false);
		} catch (Exception e) {
		}
	}

	public void setForceMax() {
		try {
			setMaximum(true);
		} catch (Exception e) {
		}
	}

	/** Applies the file colour of the options to the window. */
	public void resetSheetStyle() {
		if (ConfigOptions.getFileColor() != null) {
			getContentPane().setBackground(ConfigOptions.getFileColor());
		}
		repaint();
	}
}
