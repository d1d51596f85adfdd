/*
 * Checks how cell-reference strings are rewritten when rows or columns are inserted, deleted,
 * swapped or renumbered.
 */
package com.brirotec.cellset.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class ReportUtilTest {
	@Test
	public void insertAndDeleteRowsRewriteReferences() {
		boolean []res = new boolean[1];
		// 在第2行前插入1行：第2行及以后的引用下移，引号内的文字不变
		assertEquals("A1+$B$4*\"B3\"", ReportUtil.relativeRegulateString("A1+$B$3*\"B3\"", 2, 1, -1, 0, 10, 10, res));
		// False means no reference fell into a deleted range.
		assertFalse(res[0]);
		// 删除第3、4行：引用被删除的行时整个表达式加#REF!前缀
		assertEquals("#REF!A1+B4", ReportUtil.relativeRegulateString("A1+B4", 3, -2, -1, 0, 10, 10, res));
		// B4 lies in the deleted rows 3–4 (start 3, count -2), so the flag is set.
		assertTrue(res[0]);
		// 删除列：后面的列左移
		assertEquals("B1+~B", ReportUtil.relativeRegulateString("C1+~C", -1, 0, 1, -1, 10, 10, res));
	}

	@Test
	public void exchangeAndRenumber() {
		assertEquals("B1+A2", ReportUtil.exchangeColString("A1+B2", 1, 2, 10));
		// rows[旧行号] = 新行号
		assertEquals("A3+A2+A1", ReportUtil.relativeRegulateRowString("A1+A2+A3", new int[] {0, 3, 0, 1}, 10));
	}
}
