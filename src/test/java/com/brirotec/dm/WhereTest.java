/*
 * Tests that Where parses an encoded string of condition rows into where text with ? placeholders,
 * parameter values and types, and an equivalent expression. It also tests that toString gives back
 * an encoding which parses to the same text, and that bad bracketing is rejected.
 */
package com.brirotec.dm;

import static org.junit.Assert.*;

import org.junit.Test;

public class WhereTest {
	@Test
	public void rowsToWhereText() throws Exception {
		Where w = new Where("(_,_city_,_s_1_,_Rome,Oslo_,__,__,_or_,_1_;__,_age_,_i_9_,_18_,_30_,_)_,_and_,_2_;__,_name_,_s_9_,_an_,__,__,__,_1");
		assertEquals("((city=? || city=?) or (age>? && age<?)) and (name like ?)", w.getWhere());
		assertEquals(5, w.getParamCount());
		assertEquals("%an%", w.getParam(4));
		assertEquals(2, w.getParamType(2));
		assertEquals("((city==\"Rome\" || city==\"Oslo\") or (age>18 && age<30)) and ((like(name, \"*an*\")))", w.getExpress());
		// Round trip: parsing the output of toString again must give the same encoding.
		assertEquals(w.toString(), new Where(w.toString()).toString());
		// Clearing the first row's left bracket leaves the brackets unmatched, so getWhere must
		// throw.
		w.getConfig().getRow(0).setLeftBracket("");
		try {
			w.getWhere();
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void excludedValuesJoinWithAnd() throws Exception {
		Where w = new Where("_,_city_,_s_2_,_Rome,,Oslo_,__,__,_and_,_1_;__,_name_,_s_10_,_an,,bo_,__,__,__,_1");
		// Each excluded value gets its own negated test, and these are joined with && rather than
		// ||.
		assertEquals("(city<>? && city<>?) and ( (!(name like ?)) &&  (!(name like ?)))", w.getWhere());
		assertEquals("(city!=\"Rome\" && city!=\"Oslo\") and ((!like(name, \"*an*\")) && (!like(name, \"*bo*\")))", w.getExpress());
	}
}
