package com.brirotec.ide.common.swing;

import static org.junit.Assert.*;

import org.junit.Test;

public class JTableExTest {
	private JTableEx table() {
		JTableEx t = new JTableEx("No,Name,Value");
		t.setIndexCol(0);
		for (String s : new String[] { "a", "b", "c" }) t.addRow(new Object[] { null, s, s.toUpperCase() });
		return t;
	}

	@Test
	public void rowsAreNumberedAndMoved() {
		JTableEx t = table();
		assertEquals(3, t.data.getValueAt(2, 0));
		assertEquals(3, t.addRow());
		assertEquals(3, t.getSelectedRow());
		assertEquals(4, t.data.getValueAt(3, 0));
		t.selectRow(1);
		assertTrue(t.deleteSelectedRows());
		assertEquals("c", t.data.getValueAt(1, 1));
		assertEquals(2, t.data.getValueAt(1, 0));
		assertEquals(1, t.getSelectedRow());
		assertEquals(0, t.shiftUp());
		assertEquals("c", t.data.getValueAt(0, 1));
		assertEquals(1, t.data.getValueAt(0, 0));
		assertEquals(-1, t.shiftRowUp(0));
		assertEquals(-1, t.shiftRowDown(t.getRowCount() - 1));
		assertEquals(1, t.insertRow(1, new Object[] { null, "x", "X" }, true));
		assertEquals("x", t.data.getValueAt(1, 1));
		assertEquals(4, t.data.getValueAt(3, 0));
		t.removeAllRows();
		assertFalse(t.deleteSelectedRows());
	}

	@Test
	public void hiddenAndDeletedColumns() {
		JTableEx t = table();
		t.setColumnVisible("Name", false);
		assertFalse(t.isColumnVisible("Name"));
		assertEquals(2, t.getColumnCount());
		assertEquals(1, t.getColumn(1).getModelIndex());
		assertEquals(1, t.getColumnIndex("Value"));
		assertEquals(2, t.getColumnIndex("Value", true));
		t.setColumnVisible("Name", true);
		assertEquals("Name", t.getColumnName(1));
		t.deleteColumn(t.getColumn(1));
		assertEquals(2, t.data.getColumnCount());
		assertEquals("B", t.data.getValueAt(1, 1));
		assertTrue(t.verifyColumnData(1, "Value"));
		assertTrue(t.isItemDataChanged(0, 1, "Z"));
		assertFalse(t.isItemDataChanged(0, 1, "A"));
	}
}
