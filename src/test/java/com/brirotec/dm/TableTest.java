package com.brirotec.dm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.common.RQException;

public class TableTest {
	@Test
	public void fieldAccess() {
		Table t = new Table(new String[] {"id", "name"});
		Record r = t.newLast(new Object[] {1, "x"});
		t.newLast(new Object[] {2, "y"});
		assertEquals("x", r.getFieldValue("name"));
		assertEquals("x", r.getFieldValue(1));
		assertEquals(1, ((Record)t.get(1)).getFieldValue("#1"));
		r.set("name", "z");
		assertEquals("z", t.getRecord(1).getNormalFieldValue(1));
		assertEquals(-1, t.dataStruct().getFieldIndex("nope"));
		try {
			r.getFieldValue("nope");
			fail();
		} catch (RQException e) {
		}
		t.alter(new String[] {"name"}, new String[] {"title"});
		assertEquals("z", r.getFieldValue("title"));
		t.dataStruct().setPrimary(new String[] {"id"});
		assertSame(t.get(2), t.findByKey(2L, false));
		Table rest = t.split(2, 2);
		assertEquals(1, t.length());
		assertEquals(2, rest.getRecord(1).getFieldValue("id"));
	}
}
