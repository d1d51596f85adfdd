package com.brirotec.ide.common;

import java.util.Vector;

import javax.swing.UIManager;

/** The look and feels the options offer: 0 system, 1 cross-platform (Metal), 2 Nimbus. */
public class LookAndFeelManager {
	/**
	 * Codes 0 to 2, in the same order as the names from listLNFDisp, so one index picks both.
	 */
	public static Vector listLNFCode() {
		Vector v = new Vector();
		for (byte b = 0; b < 3; b++) {
			v.add(new Byte(b));
		}
		return v;
	}

	public static Vector listLNFDisp() {
		Vector v = new Vector();
		v.add("System");
		v.add("Metal");
		v.add("Nimbus");
		return v;
	}

	/** code when it is one of the listed ones, else 0. */
	public static Byte getValidLookAndFeel(Byte code) {
		// For example, 5 or null gives 0, and 2 stays 2.
		return code != null && code >= 0 && code < 3 ? code : new Byte((byte) 0);
	}

	public static void setLookAndFeel(byte code) throws Exception {
		// Any code other than 1 or 2 gets the system look and feel. A class that fails to load
		// throws out of setLookAndFeel.
		String cls = code == 1 ? UIManager.getCrossPlatformLookAndFeelClassName()
				: code == 2 ? "javax.swing.plaf.nimbus.NimbusLookAndFeel" : UIManager.getSystemLookAndFeelClassName();
		UIManager.setLookAndFeel(cls);
	}
}
