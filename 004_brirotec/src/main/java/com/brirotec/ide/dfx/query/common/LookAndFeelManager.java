/*
 * Turns the configured look-and-feel option, after getValidLookAndFeel checks it, into a Swing
 * class name. Code 1 gives the cross-platform class, 2 gives Nimbus, and any other code gives the
 * system class.
 */
package com.brirotec.ide.dfx.query.common;

import javax.swing.UIManager;

/** The IDE's look-and-feel list, with the class name of the one the options choose. */
public class LookAndFeelManager extends com.brirotec.ide.common.LookAndFeelManager {
	public static String getLookAndFeelName() {
		byte code = getValidLookAndFeel(ConfigOptions.iLookAndFeel);
		return code == 1 ? UIManager.getCrossPlatformLookAndFeelClassName()
				: code == 2 ? "javax.swing.plaf.nimbus.NimbusLookAndFeel" : UIManager.getSystemLookAndFeelClassName();
	}
}
