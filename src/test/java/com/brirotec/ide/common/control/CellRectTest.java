package com.brirotec.ide.common.control;

import static org.junit.Assert.*;

import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;

import org.junit.Test;

public class CellRectTest {
	@Test
	public void geometry() {
		CellRect r = new CellRect(new Area(2, 3, 4, 7));
		assertEquals(3, r.getRowCount());
		assertEquals(5, r.getColCount());
		assertEquals(new Area(2, 3, 4, 7), r.getArea());
		assertEquals(new CellLocation(4, 3), r.getLeftBottomPos());
		assertEquals(new CellLocation(2, 7), r.getRightTopPos());
		r.offset(1, -2);
		assertEquals(3, r.getBeginRow());
		assertEquals(5, r.getEndRow());
		assertEquals(5, r.getEndCol());
		assertEquals(new CellLocation(3, 1), r.getLeftTopPos());
		CellSelection cs = new CellSelection(null, new CellRect(1, 1, 2, 2), null);
		assertEquals(new Area(1, 1, 2, 2), cs.getSelectArea());
		assertFalse(cs.isCutStatus());
		cs.setCutStatus();
		assertTrue(cs.isCutStatus());
	}
}
