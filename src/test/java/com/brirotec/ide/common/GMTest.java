package com.brirotec.ide.common;

import static org.junit.Assert.*;

import com.brirotec.common.Matrix;

import org.junit.Test;

public class GMTest {
	@Test
	public void clipboardTextToCellsAndNames() {
		Matrix m = GM.string2Matrix("1\tx\r\n'2", true);
		assertEquals(2, m.getRowSize());
		assertEquals(2, m.getColSize());
		assertEquals(1, ((Number) m.get(0, 0)).intValue());
		assertEquals("x", m.get(0, 1));
		assertEquals("2", m.get(1, 0));
		assertNull(m.get(1, 1));
		assertEquals("1", GM.string2Matrix("1", false).get(0, 0));
		assertNull(GM.string2Matrix("", true));
		assertTrue(GM.isNewGrid("sheet3", "sheet"));
		assertFalse(GM.isNewGrid(new java.io.File("/tmp", "sheet3.gex").getPath(), "sheet"));
	}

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
