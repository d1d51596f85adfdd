package com.brirotec.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

import com.brirotec.dm.Sequence;

public class VariantTest {
	@Test
	public void parsesConstants() {
		assertEquals(5, Variant.parse("5"));
		assertEquals(3000000000L, Variant.parse("3000000000"));
		assertEquals(new BigDecimal("123456789012345678901"), Variant.parse("123456789012345678901"));
		assertEquals(2.5, Variant.parse("2.5"));
		assertEquals(java.sql.Date.valueOf("2020-01-31"), Variant.parse("2020-01-31"));
		assertEquals("2020-02-31", Variant.parse("2020-02-31"));
		assertEquals("a,b", Variant.parse("\"a,b\""));
		Sequence s = (Sequence) Variant.parse("[[a,\"b\"],[1,2]]");
		assertEquals(2, s.length());
		assertEquals("b", ((Sequence) s.get(1)).get(2));
		assertEquals(Boolean.TRUE, Variant.parse("true"));
		assertNull(Variant.parse("null"));
	}

	@Test
	public void comparesAndAdds() {
		assertTrue(Variant.isEquals(1, 1.0));
		assertTrue(Variant.isEquals(2L, new BigDecimal("2.00")));
		assertTrue(Variant.compare(null, 0, true) < 0);
		assertTrue(Variant.compare(null, 0, false) > 0);
		assertTrue(Variant.compare(10, 9.5) > 0);
		assertTrue(Variant.compare("1", 2) > 0);
		assertEquals(Long.valueOf(2147483648L), Variant.add(Integer.MAX_VALUE, 1));
		assertEquals(java.sql.Date.valueOf("2020-03-01"), Variant.add(java.sql.Date.valueOf("2020-02-28"), 2));
		assertEquals(2.5, Variant.divide(5, 2));
		assertFalse(Variant.isTrue(Boolean.FALSE));
		assertTrue(Variant.isTrue(0));
		assertTrue(Variant.compareArrays(new Object[] { 1, "b" }, new Object[] { 1, "c" }) < 0);
	}
}
