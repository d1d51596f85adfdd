package com.brirotec.dm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.common.RQException;
import com.brirotec.expression.Expression;

public class SequenceTest {
	@Test
	public void oneBasedAccess() {
		Sequence s = new Sequence(new Object[] {"a", "b", "c"});
		assertEquals("a", s.get(1));
		assertEquals("c", s.get(3));
		s.insert(1, "z");
		assertEquals("z", s.get(1));
		assertEquals("a", s.delete(2));
		assertEquals(3, s.length());
		try {
			s.get(0);
			fail();
		} catch (RQException e) {
		}
		try {
			s.get(4);
			fail();
		} catch (RQException e) {
		}
	}

	@Test
	public void sortAndSelect() {
		Context ctx = new Context();
		Sequence s = new Sequence(new Object[] {3, 1, 2, 5});
		assertEquals("[1,2,3,5]", s.sort(null, null).toString());
		assertEquals("[5,3,2,1]", s.sort(null, "z").toString());
		assertEquals("[3,1,2,5]", s.toString()); // sort gives a copy
		assertSame(s, s.sort("o"));
		assertEquals("[1,2,3,5]", s.toString());
		assertEquals("[3,5]", s.select(new Expression("~>2"), null, ctx).toString());
		assertEquals(3, s.select(new Expression("~>2"), "1", ctx));

		Table t = new Table(new String[] {"name", "age"});
		t.newLast(new Object[] {"b", 30});
		t.newLast(new Object[] {"a", 20});
		t.newLast(new Object[] {"c", 20});
		// by age ascending, then name descending; equal keys keep their order
		Sequence r = t.sort(new Expression[] {new Expression("age"), new Expression("name")}, new int[] {1, -1}, null, null, ctx);
		assertEquals("c", ((Record)r.get(1)).getFieldValue("name"));
		assertEquals("b", ((Record)r.get(3)).getFieldValue("name"));
		Sequence sel = (Sequence)t.select(new Expression[] {new Expression("age")}, new Object[] {20}, null, ctx);
		assertEquals(2, sel.length());
		assertEquals(0, ctx.getComputeStack().getStackList().size());
	}

	@Test
	public void nothingIsLicensed() {
		try {
			Sequence.readLicense((byte)1, "any.xml");
			fail();
		} catch (RQException e) {
			assertEquals("invalid license", e.getMessage());
		}
		try {
			Sequence.encReg(new byte[16]);
			fail();
		} catch (RQException e) {
		}
		assertFalse(Sequence.getFunctionPoint((byte)1, 2));
		assertFalse(Sequence.checkExpiration());
	}
}
