/*
 * Checks cursors that read a Table in batches. Operations added to a MemoryCursor, a filter and a
 * new column here, must hold across fetch calls. A group cursor must not split a run of equal keys
 * at a batch boundary, and a select cursor stops at the end of its run. reset replays the source
 * through the same operations, and fetch returns null once the rows are used up.
 */
package com.brirotec.dm.cursor;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.dm.Context;
import com.brirotec.dm.Table;
import com.brirotec.dm.op.New;
import com.brirotec.dm.op.Select;
import com.brirotec.expression.Expression;

public class CursorTest {
	/**
	 * Builds a table with the single field n that holds 1 to n in order.
	 */
	private static Table data(int n) {
		Table t = new Table(new String[] {"n"});
		for (int i = 1; i <= n; ++i) t.newLast(new Object[] {i});
		return t;
	}

	@Test
	public void operationsAcrossBatches() {
		Context ctx = new Context();
		ICursor cs = new MemoryCursor(data(10));
		cs.addOperation(new Select(new Expression("n%2==0"), null), ctx);
		cs.addOperation(new New(new Expression[] {new Expression("n*10")}, new String[] {"m"}, null), ctx);
		// The even values 2 to 10 make five rows; the first batch of four ends at 8, so m there is
		// 80, the next fetch gets only 10, and the third finds nothing.
		Table t = cs.fetch(4);
		assertEquals(4, t.length());
		assertEquals(80, ((Number)t.getRecord(4).getFieldValue("m")).intValue());
		assertEquals(1, cs.fetch(4).length());
		assertNull(cs.fetch(1));
	}

	@Test
	public void orderedGroupsAcrossBatches() {
		Context ctx = new Context();
		// keys 0,0,0,1,1,1,1,2,2,2 (n\4); a run goes on across the fetched batches
		ICursor src = new MemoryCursor(data(10));
		src.addOperation(new New(new Expression[] {new Expression("n\\4"), new Expression("n")}, new String[] {"k", "n"}, null), ctx);
		ICursor cs = new GroupmCursor(src, new Expression[] {new Expression("k")}, new String[] {"k"},
			new Expression[] {new Expression("sum(n)")}, new String[] {"s"}, ctx);
		// The sums are 1+2+3=6 for key 0, 4+5+6+7=22 for key 1 and 8+9+10=27 for key 2; asking for
		// five more groups still returns only the last one.
		Table t = cs.fetch(2);
		assertEquals(2, t.length());
		assertEquals(6, ((Number)t.getRecord(1).getFieldValue("s")).intValue());
		assertEquals(22, ((Number)t.getRecord(2).getFieldValue("s")).intValue());
		t = cs.fetch(5);
		assertEquals(1, t.length());
		assertEquals(27, ((Number)t.getRecord(1).getFieldValue("s")).intValue());
		assertNull(cs.fetch(1));
	}

	@Test
	public void selectRunStopsAtItsEnd() {
		// the run 5..10 ends in the first block of 999; a later block matches again
		ICursor cs = new SelectCursor(new MemoryCursor(data(2000)), new Expression("n>=5 && n<=10 || n>1500"), "c", new Context());
		Table t = cs.fetch();
		assertEquals(6, t.length());
		assertEquals(10, ((Number)t.getRecord(6).getFieldValue("n")).intValue());
	}

	@Test
	public void resetReadsAgainThroughTheOperations() {
		Context ctx = new Context();
		ICursor cs = new MemoryCursor(data(10));
		cs.addOperation(new Select(new Expression("n>3"), null), ctx);
		// The filter n>3 leaves 4 to 10, seven rows; after two are taken, reset starts again at 4,
		// the next fetch takes the other six, and a second reset yields all seven.
		assertEquals(2, cs.fetch(2).length());
		cs.reset();
		assertEquals(4, ((Number)cs.fetch(1).getRecord(1).getFieldValue("n")).intValue());
		assertEquals(6, cs.fetch().length());
		assertNull(cs.fetch(1));
		cs.reset();
		assertEquals(7, cs.fetch().length());
	}
}
