/*
 * Shows an image in a borderless window sized to that image and placed at the centre of the
 * screen. Showing and disposing of the window is left to the caller.
 */
package com.brirotec.ide.dfx.query.base;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/** The start picture, centred on the screen until the designer is up. */
public class SplashWindow extends JWindow {
	private static final long serialVersionUID = 1L;

	public SplashWindow(ImageIcon ii, String fileName) {
		getContentPane().add(new JLabel(ii));
		// pack sizes the window to the label first, so getWidth and getHeight below give the image
		// size.
		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920×1080 screen, a 400×300 image lands at (760, 390).
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
	}
}
