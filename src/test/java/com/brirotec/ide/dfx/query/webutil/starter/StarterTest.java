/*
 * Checks that StartUtil.start loads the class named by the first argument and calls its process
 * method with the remaining arguments, and that this class comes from a RunqianClassLoader. A
 * separate case expects the app licence check to throw.
 */
package com.brirotec.ide.dfx.query.webutil.starter;

import static org.junit.Assert.*;

import com.brirotec.ide.dfx.query.webutil.StartUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StarterTest {
	/**
	 * Written by Proc.process and read back by the test.
	 */
	public static String[] got;

	public static class Proc {
		public void process(String[] args) {
			got = args;
		}
	}

	@Test
	public void startUtilRunsTheProcessorInItsLoader() throws Exception {
		File home = Files.createTempDirectory("start").toFile();
		String old = System.setProperty("start.home", home.getPath());
		try {
			StartUtil.start(new String[] { Proc.class.getName(), "start", "demo" });
			// The class name is stripped, so only the mode and app name reach process.
			assertArrayEquals(new String[] { "start", "demo" }, got);
			assertTrue(StartUtil.getClassLoader(Proc.class.getName()) instanceof RunqianClassLoader);
		} finally {
			if (old == null) System.clearProperty("start.home");
			else System.setProperty("start.home", old);
		}
	}

	@Test(expected = Exception.class)
	public void licenceCheckStaysInForce() throws Exception {
		FileChooserFrame.checkAppLicense((byte) 1);
	}
}
