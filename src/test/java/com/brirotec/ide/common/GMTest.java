/*
 * Loading lic.xml with byte argument 2 must throw, and the licence check for the same argument
 * must then report false.
 */
package com.brirotec.ide.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class GMTest {
	@Test
	public void licenceIsRefused() {
		try {
			AppFrame.loadLicenseFile("lic.xml", (byte) 2);
			fail("a licence was read");
		} catch (Exception e) {
		}
		assertFalse(AppFrame.checkLicense((byte) 2));
	}
}
