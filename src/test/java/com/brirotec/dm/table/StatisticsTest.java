/*
 * Tests column statistics over disk-backed tables, and the value store of DMBGColumn. tmp()
 * returns a new temp path whose file has been deleted, so the table code creates the file itself.
 * The DMDataTable tests link a DMStaColumn, add a column, write rows through DMDataTableWriter,
 * call finish and then ask a statistics object for results. The DMBGColumn tests add values and
 * read back counts and medians.
 */
package com.brirotec.dm.table;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class StatisticsTest {
	private static String tmp() throws Exception {
		File f = File.createTempFile("dmt", ".dat");
		// The file is removed at once, which leaves only a unique, unused name.
		f.delete();
		f.deleteOnExit();
		return f.getPath();
	}

	@Test
	public void columnStatistics() throws Exception {
		DMDataTable t = new DMDataTable();
		t.initByFile(tmp(), true);
		DMStaColumn c = new DMStaColumn(t);
		t.addLink(c);
		t.addColumn();
		DMDataTableWriter w = new DMDataTableWriter(t);
		for (int v : new int[] {5, 1, 9, 3, 7, 1, 8, 2}) w.add(new Object[] {v, "s" + v});
		w.finish();
		DMStaColValue v = new DMStaColIntStatistics(c).statistics(2, 0);
		assertEquals(8, c.getRecordCount());
		// Values 5,1,9,3,7,1,8,2: min 1, max 9, mean 36/8 = 4.5, and seven distinct values because
		// 1 appears twice.
		assertEquals("1 9 4.5 7", v.min + " " + v.max + " " + v.avg + " " + v.card);
		assertEquals("1 3 7", v.upquar + " " + v.median + " " + v.lwquar); // 8 values: the 2nd, 4th and 6th
		// The squared deviations from 4.5 sum to 72, and 72/7 ≈ 10.29 has square root ≈ 3.207, the
		// sample standard deviation; dividing by 8 would give 3.
		assertEquals(3.207, v.sd, 0.001);
		DMDataColReader r = new DMDataColReader(t.getColumn(2));
		// The second column was written as "s" plus the value, so its first row reads back as s5.
		assertEquals("s5", r.next());
	}

	@Test
	public void medianAndDistinctCount() throws Exception {
		for (int max : new int[] {100, 11}) { // in memory; split to disk blocks at the 11th value
			DMBGColumn col = new DMBGColumn(new DMBGTable(tmp()));
			col.setMaxSeqSize(max);
			for (int x : new int[] {4, 8, 1, 8, 8, 3, 5, 9, 2, 8, 6}) col.add(new DMBGObject(0, 0, x));
			col.calculate(true, true);
			// The eleven values have eight distinct ones (1,2,3,4,5,6,8,9). Sorted, they run
			// 1,2,3,4,5,6,8,8,8,8,9, so the sixth, 6, is the median.
			assertEquals(8, col.resICount());
			assertEquals(6, ((DMBGObject)col.resMiddle()).objData);
		}
	}

	@Test
	public void missingValueAndSecondRun() throws Exception {
		DMDataTable t = new DMDataTable();
		t.initByFile(tmp(), true);
		DMStaColumn c = new DMStaColumn(t);
		t.addLink(c);
		t.addColumn();
		DMDataTableWriter w = new DMDataTableWriter(t);
		for (Double v : new Double[] {5.0, 1.0, null, 3.0, 7.0, 9.0}) w.add(new Object[] {v, "s"});
		w.finish();
		DMStaColDoubleStatistics s = new DMStaColDoubleStatistics(c);
		DMStaColValue v = s.statistics(2, 0);
		String first = v.miss + " " + v.min + " " + v.max + " " + v.avg + " " + v.sd;
		// The null counts as one missing value, and min and max come from the other five values.
		assertEquals("1.0 1.0 9.0", first.substring(0, 11));
		// A second run on the same statistics object must give identical results, so nothing from
		// the first run can carry over.
		v = s.statistics(2, 0);
		assertEquals(first, v.miss + " " + v.min + " " + v.max + " " + v.avg + " " + v.sd);
	}

	@Test
	public void groupsOfAColumnHeldInMemory() throws Exception {
		DMBGColumn col = new DMBGColumn(new DMBGTable(tmp()));
		// The first DMBGObject argument splits the values into two groups: 1 holds 4,8,1,3 and 2
		// holds 5,9,5.
		for (int[] x : new int[][] {{1, 4}, {1, 8}, {1, 1}, {1, 3}, {2, 5}, {2, 9}, {2, 5}}) col.add(new DMBGObject(x[0], 0, x[1]));
		assertEquals(7, col.getRecordCount());
		String s = "";
		for (DMBGColumn.Iterator it = col.getIterator(); it.hasNext();) s += it.next().objData + " ";
		for (DMBGColumn.Iterator it = col.getIterator(); it.hasNext();) s += it.iCountNextGroup() + " ";
		for (DMBGColumn.Iterator it = col.getIterator(); it.hasNext();) s += it.medianNextGroup(1, 2) + " ";
		// Iteration yields the values sorted within each group (1 3 4 8, then 5 5 9). The distinct
		// counts are 4 and 2, and the medians are (3+4)/2 = 3.5 for the even-sized group and 5 for
		// the odd one.
		assertEquals("1 3 4 8 5 5 9 4 2 3.5 5 ", s);
	}
}
