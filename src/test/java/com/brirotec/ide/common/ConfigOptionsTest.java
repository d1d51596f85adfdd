package com.brirotec.ide.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigOptionsTest {
	@Test
	public void savedOptionsLoadBack() throws Throwable {
		File home = Files.createTempDirectory("cfg").toFile();
		String old = System.getProperty("start.home");
		System.setProperty("start.home", home.getPath());
		ConfigFile.reset();
		try {
			ConfigOptions.bIdeConsole = Boolean.TRUE;
			ConfigOptions.iRowCount = 77;
			ConfigOptions.iLookAndFeel = (byte) 2;
			ConfigOptions.sDateFormat = "dd.MM.yyyy";
			ConfigOptions.sPaths = null;
			ConfigOptions.save();
			assertTrue(new File(home, ConfigFile.USER_CONFIG).isFile());
			ConfigOptions.bIdeConsole = Boolean.FALSE;
			ConfigOptions.iRowCount = 1;
			ConfigOptions.iLookAndFeel = 0;
			ConfigOptions.sDateFormat = "x";
			ConfigFile.reset();
			ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
			ConfigFile.getConfigFile().setAttrValue("iColCount", "many"); // unreadable: default kept
			ConfigOptions.load();
			assertEquals(Boolean.TRUE, ConfigOptions.bIdeConsole);
			assertEquals(Integer.valueOf(77), ConfigOptions.iRowCount);
			assertEquals(Byte.valueOf((byte) 2), ConfigOptions.iLookAndFeel);
			assertEquals("dd.MM.yyyy", ConfigOptions.sDateFormat);
			assertNull(ConfigOptions.sPaths);
			assertEquals(Integer.valueOf(6), ConfigOptions.iColCount);
		} finally {
			ConfigOptions.bIdeConsole = Boolean.FALSE;
			ConfigOptions.iRowCount = 20;
			ConfigOptions.iLookAndFeel = 0;
			ConfigOptions.sDateFormat = "yyyy-MM-dd";
			if (old == null) System.clearProperty("start.home"); else System.setProperty("start.home", old);
			ConfigFile.reset();
		}
	}
}
