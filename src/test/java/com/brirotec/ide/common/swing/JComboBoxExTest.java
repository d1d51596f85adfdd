package com.brirotec.ide.common.swing;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class JComboBoxExTest {
	@Test
	public void codesMapToDisplays() {
		JComboBoxEx cb = new JComboBoxEx();
		cb.x_setData(new Vector(Arrays.asList((byte) 0, (byte) 2, (byte) 4)), new Vector(Arrays.asList("left", "center", "right")));
		cb.x_setSelectedCodeItem((byte) 2);
		assertEquals("center", cb.getSelectedItem());
		assertEquals((byte) 2, cb.x_getSelectedItem());
		cb.x_setSelectedCodeItem(4); // an Integer finds the Byte code
		assertEquals("right", cb.getSelectedItem());
		cb.x_setSelectedCodeItem("9"); // unknown: unchanged in a fixed list
		assertEquals((byte) 4, cb.x_getSelectedItem());
		assertEquals("left,center,right", cb.totalItems());
		int[] fired = { 0 };
		cb.addActionListener(e -> fired[0]++);
		cb.setItemChageable(false);
		cb.x_setSelectedCodeItem((byte) 0);
		cb.setItemChageable(true);
		assertEquals(0, fired[0]);
		cb.setSelectedIndex(1);
		assertEquals(1, fired[0]);
		cb.setEditable(true);
		cb.x_setSelectedCodeItem("typed");
		assertEquals("typed", cb.x_getSelectedItem());
	}
}
