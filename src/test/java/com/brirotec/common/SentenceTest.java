package com.brirotec.common;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.app.common.Section;

public class SentenceTest {
	@Test
	public void sectionSplitsOutsideQuotesAndBrackets() {
		Section s = new Section(" a , f(b,c) ,'x,y',,d ");
		assertArrayEquals(new String[] { "a", "f(b,c)", "'x,y'", "d" }, s.toStringArray());
		s.replaceSection(0, "z");
		s.unionSection("d,e");
		assertEquals("z,f(b,c),'x,y',d,e", s.toString());
		assertEquals(3, new Section("h:1:", ':', false, true).size());
	}

	@Test
	public void replaceAndScan() {
		String sql = "select '?' , ? from t where a=? ";
		assertEquals(13, Sentence.indexOf(sql, "?", 0, Sentence.IGNORE_QUOTE));
		assertEquals("A+'a'+A(a)", Sentence.replace("a+'a'+a(a)", "a", "A", Sentence.IGNORE_QUOTE | Sentence.IGNORE_PARS));
		assertEquals("ab_x", Sentence.replace("ab_x", "b", "c", Sentence.ONLY_PHRASE));
		assertEquals(10, Sentence.scanBracket("(a,\")\",(b))", 0));
		assertEquals(-1, Sentence.scanQuotation("\"a\\\"", 0));
	}
}
