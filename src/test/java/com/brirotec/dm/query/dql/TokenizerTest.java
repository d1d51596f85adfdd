package com.brirotec.dm.query.dql;

import static org.junit.Assert.*;

import com.brirotec.common.RQException;

import org.junit.Test;

public class TokenizerTest {
	@Test
	public void stringsParametersAndKeywords() {
		Token[] t = Tokenizer.parse("select a.b, 'it''s (x)' from T where c >= ?12 and d#year=?1");
		assertEquals('\0', t[0].getType());
		assertTrue(t[0].isKeyWord("SELECT"));
		assertEquals("b", t[3].getString());
		assertEquals('\3', t[5].getType());
		assertEquals("'it''s (x)'", t[5].getOriginString());
		assertEquals(" ", t[5].getSpaces());
		assertEquals('?', t[12].getType());
		assertEquals("?12", t[12].getString());
		assertEquals("AND", t[13].getString());
		assertEquals('#', t[15].getType());
		assertEquals("year", t[15].getLevelName());
		assertEquals("?1", t[17].getString());
		assertEquals(18, t.length);
	}

	@Test
	public void bracketsCommasAndKeywordsOutsideParens() {
		Token[] t = Tokenizer.parse("f(a,(b,c)), g WHERE x IN (1, 2) BY y");
		assertEquals(9, Tokenizer.scanParen(t, 1, t.length));
		assertEquals(10, Tokenizer.scanComma(t, 0, t.length));
		assertEquals(3, Tokenizer.scanComma(t, 2, 9));
		assertEquals(-1, Tokenizer.scanComma(t, 4, 9));
		assertEquals(t.length - 2, Tokenizer.scanKeyWord("BY", t, 0, t.length));
		assertEquals(-1, Tokenizer.scanKeyWord("b", t, 0, t.length));
		try {
			Tokenizer.scanParen(Tokenizer.parse("f((a)"), 1, 5);
			fail();
		} catch (RQException e) {
		}
		try {
			Tokenizer.parse("x = 'open");
			fail();
		} catch (RQException e) {
		}
	}
}
