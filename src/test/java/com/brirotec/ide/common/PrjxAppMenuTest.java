/*
 * Points start.home at an empty temporary directory and resets ConfigFile, so MenuGex reads and
 * writes a fresh config. It checks the live window list and the recent-file list, including a
 * second MenuGex reading the recent files back. The finally block restores the property and resets
 * ConfigFile again, so later code sees the previous config.
 */
package com.brirotec.ide.common;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.swing.JMenu;

import com.brirotec.ide.gex.MenuGex;

import org.junit.Test;

/** The grid editor's menu bar: its window list follows the open sheets, its recent files are kept. */
public class PrjxAppMenuTest {
	@Test
	public void liveAndRecentMenus() throws Exception {
		String old = System.getProperty("start.home");
		System.setProperty("start.home", Files.createTempDirectory("menu").toString());
		ConfigFile.reset();
		try {
			MenuGex m = new MenuGex();
			// Counts the items the window menu already holds before any sheet is listed.
			int base = m.tmpLiveMenu.getItemCount();
			m.addLiveMenu("a");
			m.addLiveMenu("b");
			// Adding a again adds nothing: one separator plus a and b gives base plus 3.
			m.addLiveMenu("a");
			assertEquals(base + 3, m.tmpLiveMenu.getItemCount()); // separator, a, b
			// Item 205 is enabled while the live list has entries and disabled once it is empty
			// again.
			assertTrue(m.menuItems.get((short) 205).isEnabled());
			m.removeLiveMenu("a");
			m.removeLiveMenu("b");
			assertEquals(base, m.tmpLiveMenu.getItemCount());
			assertFalse(m.menuItems.get((short) 205).isEnabled());
			// Traced for x, y, x, z: the newest file comes first and a repeated name moves up
			// instead of appearing twice, giving z, x, y. The fourth slot stays hidden.
			for (String f : new String[] { "x", "y", "x", "z" }) m.refreshRecentFile(f);
			JMenu r = m.getRecentFile();
			assertEquals("z", r.getItem(0).getText());
			assertEquals("x", r.getItem(1).getText());
			assertEquals("y", r.getItem(2).getText());
			assertFalse(r.getItem(3).isVisible());
			ConfigFile.reset();
			// After the reset, a new menu reads the list from the config file, which shows the
			// order was stored.
			assertEquals("x", new MenuGex().getRecentFile().getItem(1).getText());
		} finally {
			if (old == null) System.clearProperty("start.home"); else System.setProperty("start.home", old);
			ConfigFile.reset();
		}
	}
}
