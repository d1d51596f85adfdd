/*
 * Joins two in-memory sources through one relation and groups a source by its statistics codes,
 * checking the rows that come out. MemSrc serves its Table through a MemoryCursor. src builds such
 * a source and rel builds a Relation. define wires orders to cust into the shared ec and ed
 * fields. Each test then reads those fields through ed.getCursor, ExportDefine.fetch or the
 * config's rename and delete calls.
 */
package com.brirotec.ide.btx.meta;

import static org.junit.Assert.*;

import com.brirotec.dm.Context;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MemoryCursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Relations, joins and statistics of an export define, over sources held in memory. */
public class ExportDefineTest {
	/**
	 * A source config whose cursor always reads the rows held in data, so no file or database is
	 * needed.
	 */
	public static class MemSrc extends SrcConfig {
		Table data;

		public ICursor getCursor(Context ctx) {
			return new MemoryCursor(data);
		}

		/**
		 * clone(m) copies the inherited config; the Table itself is shared by reference between
		 * the two copies, not duplicated.
		 */
		public Object deepClone() {
			MemSrc m = new MemSrc();
			clone(m);
			m.data = data;
			return m;
		}
	}

	static MemSrc src(String name, String[] fields, Object[]... rows) {
		MemSrc m = new MemSrc();
		m.setName(name);
		m.setFields(Arrays.asList(fields));
		m.data = new Table(fields);
		for (Object[] r : rows) m.data.newLast(r);
		return m;
	}

	static Relation rel(String src, String dest, String sf, String df, int joinType) {
		Relation r = new Relation();
		r.setSrcName(src);
		r.setDestName(dest);
		// Field lists are set only when a source name is given, so a relation with a null source
		// keeps neither list.
		if (src != null) {
			r.setSrcFields(new ArrayList<String>(Arrays.asList(sf)));
			r.setDestFields(new ArrayList<String>(Arrays.asList(df)));
		}
		r.setJoinType(joinType);
		return r;
	}

	ExportConfig ec = new ExportConfig();
	ExportDefine ed = new ExportDefine();

	/**
	 * orders has four rows whose cid values are 10, 10L, 20 and 30; cust has keys 10, 20 and 20.
	 * So one order matches nothing, one matches twice and one matches with a Long key.
	 */
	void define(int joinType, boolean dedup) {
		ec.setSrc(new ArrayList<SrcConfig>(Arrays.asList(
				src("orders", new String[] { "oid", "cid", "amt" }, new Object[] { 1, 10, 5 }, new Object[] { 2, 10L, 7 },
						new Object[] { 3, 20, 1 }, new Object[] { 4, 30, 2 }),
				src("cust", new String[] { "id", "name" }, new Object[] { 10, "a" }, new Object[] { 20, "b" },
						new Object[] { 20, "b2" }))));
		Relation r = rel("orders", "cust", "cid", "id", joinType);
		r.setAutoAdjustDestKey(dedup);
		ed.setRelations(new ArrayList<Relation>(Arrays.asList(r))); // as the second drop leaves it
		ed.setExportConfig(ec);
		// Registering ed back on ec lets ec's rename and delete calls reach ed's relations.
		ec.setExportDefines(new ArrayList<ExportDefine>(Arrays.asList(ed)));
	}

	@Test
	public void leftJoinKeepsUnmatchedAndRepeatsDuplicateKeys() throws Exception {
		define(0, false);
		Table t = ed.getCursor(new Context()).fetch();
		assertEquals("[oid, cid, amt, id, name]", Arrays.toString(t.dataStruct().getFieldNames()));
		// Traced: order 1 and order 2 each give one row, order 3 gives two rows (b and b2), and
		// order 4 gives one row with null cust fields, for 5 rows. Records are numbered from 1.
		assertEquals(5, t.length());
		assertEquals("b2", t.getRecord(4).getFieldValue("name"));
		assertNull(t.getRecord(5).getFieldValue("name"));
		assertEquals("a", t.getRecord(2).getFieldValue("name")); // 10L joins 10
	}

	@Test
	public void innerJoinWithDedupDropsUnmatched() throws Exception {
		define(1, true);
		Table t = ed.getCursor(new Context()).fetch();
		// With duplicate cust keys reduced, order 3 matches only b; order 4 has no match and is
		// dropped, leaving 3 rows.
		assertEquals(3, t.length());
		assertEquals("b", t.getRecord(3).getFieldValue("name"));
	}

	@Test
	public void statisticsGroupByNormalFields() throws Exception {
		MemSrc s = src("o", new String[] { "cid", "amt", "n", "mx" }, new Object[] { 10, 5, 5, 5 },
				new Object[] { 10, 7, null, 7 }, new Object[] { 20, 1, 1, 1 });
		// Traced for cid 10: amt 5 and 7 give 6.0 under code 5, n's 5 and null give 1L under code
		// 2, and mx gives 7 under code 3. The cid field, coded 0, forms the groups, so two rows
		// result.
		s.setStatistics(Arrays.asList((byte) 0, (byte) 5, (byte) 2, (byte) 3));
		Table t = ExportDefine.fetch(s, new Context());
		assertEquals(2, t.length());
		assertEquals(6.0, t.getRecord(1).getFieldValue("amt"));
		assertEquals(1L, t.getRecord(1).getFieldValue("n"));
		assertEquals(7, t.getRecord(1).getFieldValue("mx"));
	}

	@Test
	public void renameAndDeleteFollowTheRelations() {
		define(0, false);
		ec.renameSrcName("orders", "ord");
		assertEquals("[ord, cust]", ed.listRelationSrcNames(true).toString());
		// Only the list holding ord's relation field cid is reported true; a cust field and an
		// unrelated ord field give false.
		assertFalse(ec.isRelationFieldsValid("cust", Arrays.asList("name")));
		assertFalse(ec.isRelationFieldsValid("ord", Arrays.asList("oid")));
		assertTrue(ec.isRelationFieldsValid("ord", Arrays.asList("cid")));
		ec.deleteDSRelations("cust");
		// Removing cust's relations leaves one view instance; removing ord's as well leaves the
		// relation list null.
		assertEquals(1, ed.countViewInstance());
		ec.deleteDSRelations("ord");
		assertNull(ed.getRelations());
	}
}
