package com.brirotec.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatrixTest {
	private static Matrix rows(int n) {
		Matrix m = new Matrix(n, 2);
		for (int r = 0; r < n; r++) m.set(r, 0, r);
		return m;
	}

	private static String col0(Matrix m) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < m.getRowSize(); r++) sb.append(m.get(r, 0));
		return sb.toString();
	}

	@Test
	public void insertAndDeleteRowsAtPositions() {
		Matrix m = rows(4);
		m.insertRows(new int[] { 1, 3 });
		assertEquals("0null12null3", col0(m));
		m.deleteRows(new int[] { 1, 4 });
		assertEquals("0123", col0(m));
		m.insertRows(2, 2);
		m.deleteRows(0, 1);
		assertEquals("1nullnull23", col0(m));
	}

	@Test
	public void colsAndMoves() {
		Matrix m = rows(5);
		m.insertCols(0, 1);
		assertEquals(3, m.getColSize());
		assertEquals(4, m.get(4, 1));
		m.deleteCols(0, 1);
		m.moveRows(3, 4, 1);
		assertEquals("03412", col0(m));
		m.moveRows(1, 2, 4);
		assertEquals("01234", col0(m));
		m.changeRowOrder(new int[] { 4, 3, 2, 1, 0 });
		assertEquals("43210", col0(m));
	}
}
