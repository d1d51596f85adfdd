/*
 * Builds export configs in code, joins one source to a second through a Relation, runs them and
 * reads the written output back. Sources cover a tab-separated text file, a table and a
 * parameterized query in an in-memory database registered as demo, a spreadsheet sheet and a
 * composite table. Outputs cover CSV, spreadsheet, composite table and database table. Several
 * configs pass through an .ept file first, so the checks cover only what survives saving and
 * reading.
 */
package com.brirotec.ide.btx.meta;

import static org.junit.Assert.*;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSessionFactory;
import com.brirotec.common.JSONUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.Table;
import com.brirotec.ide.btx.SheetExportConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exports defined from a text file, a database table and a query, saved as .ept and run from the file. */
public class ExportConfigTest {
	/**
	 * Temporary directory shared by every check, holding orders.txt and every written output.
	 */
	static File dir;

	@BeforeClass
	public static void data() throws Exception {
		dir = Files.createTempDirectory("ept").toFile();
		Files.write(new File(dir, "orders.txt").toPath(), "oid\tcid\tamt\n1\t10\t5\n2\t10\t7\n3\t20\t1\n4\t30\t2\n".getBytes());
		// Later code reaches this same database by its URL, as the ORD check does.
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:btx", "SA", "");
		con.createStatement().execute("CREATE TABLE CUST(ID INT PRIMARY KEY, NAME VARCHAR(10))");
		// Customers 10 and 20 exist, so cid 30 in orders has no customer.
		con.createStatement().execute("INSERT INTO CUST VALUES (10,'a'),(20,'b')");
		DBConfig cfg = new DBConfig();
		cfg.setDriver("org.hsqldb.jdbc.JDBCDriver");
		cfg.setUrl("jdbc:hsqldb:mem:btx");
		cfg.setUser("SA");
		cfg.setPassword("");
		// Sources name the database demo, which resolves through this session factory.
		Env.setDBSessionFactory("demo", new DBSessionFactory(cfg));
	}

	/**
	 * One relation from root's field sf to dest's field df with join type 0, which keeps root rows
	 * that have no match, as record 3 of the CSV check shows.
	 */
	static ExportConfig config(SrcConfig root, SrcConfig dest, String sf, String df, ViewOut vo) {
		ExportConfig ec = new ExportConfig();
		ec.setSrc(new ArrayList<SrcConfig>(Arrays.asList(root, dest)));
		Relation r = new Relation();
		r.setSrcName(root.getName());
		r.setDestName(dest.getName());
		r.setSrcFields(new ArrayList<String>(Arrays.asList(sf)));
		r.setDestFields(new ArrayList<String>(Arrays.asList(df)));
		r.setJoinType(0);
		ExportDefine ed = new ExportDefine();
		ed.setName("ed");
		ed.setRelations(new ArrayList<Relation>(Arrays.asList(r)));
		ed.setViewOuts(Arrays.asList(vo));
		ec.setExportDefines(Arrays.asList(ed));
		return ec;
	}

	/**
	 * Arguments come in pairs, a source field followed by its output alias; an odd count runs past
	 * the end of the array.
	 */
	static ViewOut view(String file, String... midAlias) {
		ViewOut vo = new ViewOut();
		vo.setName("vo");
		vo.setExportFile(file);
		ArrayList<ViewField> vfs = new ArrayList<ViewField>();
		for (int i = 0; i < midAlias.length; i += 2) {
			ViewField vf = new ViewField();
			vf.setMidName(midAlias[i]);
			vf.setAlias(midAlias[i + 1]);
			vfs.add(vf);
		}
		vo.setViewFields(vfs);
		return vo;
	}

	/**
	 * Writes the config as JSON to x.ept and reads it back, so each check sees only what the file
	 * keeps. Every call overwrites the same file.
	 */
	static ExportConfig saveAndRead(ExportConfig ec) throws Exception {
		File f = new File(dir, "x." + Consts.TYPE_EPT);
		try (FileOutputStream os = new FileOutputStream(f)) {
			JSONUtils.writeObject(os, ec);
		}
		return ExportConfig.readExportConfig(f.getPath());
	}

	@Test
	public void textSummedByKeyJoinedToTableWrittenAsCsv() throws Exception {
		TxtConfig orders = new TxtConfig();
		orders.setName("orders");
		orders.setFileName(new File(dir, "orders.txt").getPath());
		orders.setFields(Arrays.asList("cid", "amt"));
		// The result groups orders by cid and sums amt, giving three rows for cid 10, 20 and 30.
		orders.setStatistics(Arrays.asList((byte) 0, (byte) 1));
		TableConfig cust = new TableConfig();
		cust.setName("cust");
		cust.setDB("demo");
		cust.setTable("CUST");
		cust.setFields(Arrays.asList("ID", "NAME"));
		String out = new File(dir, "out.csv").getPath();
		// The CSV columns come out under the aliases C, N and A, in view order.
		ExportConfig ec = saveAndRead(config(orders, cust, "cid", "ID", view(out, "cid", "C", "NAME", "N", "amt", "A")));
		assertEquals(6, ec.getExportDefine("ed").getViewOut("vo").getExportType());
		ec.execute(new Context(), "ed", "vo");

		TxtConfig back = new TxtConfig();
		back.setFileName(out);
		back.setSeperator(',');
		Table t = back.getCursor(new Context()).fetch();
		assertEquals("[C, N, A]", Arrays.toString(t.dataStruct().getFieldNames()));
		assertEquals(3, t.length());
		assertEquals("a", t.getRecord(1).getFieldValue("N"));
		// Customer 10 has orders of 5 and 7, summed to 12.
		assertEquals(12, ((Number) t.getRecord(1).getFieldValue("A")).intValue());
		assertEquals(30, ((Number) t.getRecord(3).getFieldValue("C")).intValue()); // kept by the left join
	}

	@Test
	public void queryTakesTheExportParameters() throws Exception {
		TxtConfig orders = new TxtConfig();
		orders.setName("orders");
		orders.setFileName(new File(dir, "orders.txt").getPath());
		orders.setFields(Arrays.asList("oid", "cid"));
		SQLConfig q = new SQLConfig();
		q.setName("q");
		q.setDB("demo");
		q.setSQL("SELECT ID, NAME FROM CUST WHERE ID >= ?");
		q.setParamValues(Arrays.asList("minId"));
		q.setFields(Arrays.asList("ID", "NAME"));
		ViewOut vo = view(null, "oid", "O", "NAME", "N");
		ExportConfig ec = config(orders, q, "cid", "ID", vo);
		// Join type 1 keeps only the orders whose cid matches a queried ID.
		ec.getExportDefine("ed").getRelations().get(0).setJoinType(1);
		ec.setParamNames(Arrays.asList("minId"));
		ec.setParamValues(Arrays.asList("20"));
		Context ctx = new Context();
		assertTrue(SheetExportConfig.prepareArg(ctx, ec, true));
		// Preview runs in the ctx that prepareArg filled, so minId resolves to 20. Only customer
		// 20 is queried and only order 3 matches it, giving one row named b.
		Table t = ec.preview(ctx, "ed", "vo").fetch();
		assertEquals(1, t.length());
		assertEquals("b", t.getRecord(1).getFieldValue("N"));
		q.setSQL("SELECT ID FROM CUST WHERE NAME = ?");
		q.setParamValues(Arrays.asList("\"a\"")); // a string value is passed as a string
		// The quoted value matches NAME a, which is customer 10.
		assertEquals(10, ((Number) q.createCursor(ctx, true).fetch().getRecord(1).getFieldValue("ID")).intValue());
	}

	/**
	 * Puts the one source on both sides of config, then replaces the relation so the define reads
	 * that source alone.
	 */
	static ExportConfig single(SrcConfig src, ViewOut vo) {
		ExportConfig ec = config(src, src, "", "", vo);
		Relation r0 = new Relation(); // as the first drop leaves it
		r0.setDestName(src.getName());
		ec.getExportDefine("ed").getRelations().set(0, r0);
		return ec;
	}

	@Test
	public void excelSourceWrittenAsCtxXlsAndDatabaseTable() throws Exception {
		TxtConfig orders = new TxtConfig();
		orders.setName("orders");
		orders.setFileName(new File(dir, "orders.txt").getPath());
		orders.setFields(Arrays.asList("oid", "amt"));
		String xls = new File(dir, "o.xls").getPath();
		// Writes oid and amt as O and A to an .xls file; the sheet is named Sheet1 and the aliases
		// become its column names.
		single(orders, view(xls, "oid", "O", "amt", "A")).execute(new Context(), "ed", "vo");
		assertEquals(Arrays.asList("Sheet1"), XlsConfig.listSheetNames(xls));
		assertEquals(Arrays.asList("O", "A"), XlsConfig.listColNames(xls, "Sheet1"));

		XlsConfig x = new XlsConfig();
		x.setName("x");
		x.setFileName(xls);
		x.setSheets(Arrays.asList("Sheet1"));
		// The select drops order 3, whose amount is 1, leaving amounts 5, 7 and 2.
		x.setSelect("A>1");
		x.setFields(Arrays.asList("O", "A"));
		File ctx = new File(dir, "o.ctx");
		single(x, view(ctx.getPath(), "O", "ID", "A", "AMT")).execute(new Context(), "ed", "vo");
		// Reads the composite table back: three rows under the aliases ID and AMT.
		Table t = com.brirotec.dw.GroupTable.createGroupTable(ctx).getBaseTable().cursor().fetch();
		assertEquals("[ID, AMT]", Arrays.toString(t.dataStruct().getFieldNames()));
		assertEquals(3, t.length());

		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:btx", "SA", "");
		con.createStatement().execute("CREATE TABLE ORD(ID INT PRIMARY KEY, AMT INT)");
		ViewOut vo = view(null, "O", "ID", "A", "AMT");
		vo.setDB("demo");
		vo.setTable("ORD");
		// ID is marked as the key of the output table.
		vo.getViewFields().get(0).setKey(true);
		for (int i = 0; i < 2; i++) single(x, vo).execute(new Context(), "ed", "vo"); // the second run updates by key
		// Three rows summing to 5+7+2=14 show that the second run wrote no duplicates.
		java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*), SUM(AMT) FROM ORD");
		rs.next();
		assertEquals(3, rs.getInt(1));
		assertEquals(14, rs.getInt(2));
	}

	@Test
	public void compositeTableSourceIsFiltered() throws Exception {
		// Writes rows 1 to 3, named n1 to n3, to a composite table file.
		File ctx = new File(dir, "c.ctx");
		com.brirotec.dw.GroupTable gt = com.brirotec.dw.GroupTable.create(ctx, new String[] { "id", "name" }, 1);
		Table t = new Table(new String[] { "id", "name" });
		for (int i = 1; i <= 3; i++) t.newLast(new Object[] { i, "n" + i });
		gt.getBaseTable().append(t);
		gt.save();
		BCtxConfig bc = new BCtxConfig();
		bc.setName("c");
		bc.setFileName(ctx.getPath());
		bc.setSelect("id>1");
		bc.setFields(Arrays.asList("name"));
		// The select keeps ids 2 and 3, and only name is read, output as N.
		ExportConfig ec = single(bc, view(null, "name", "N"));
		t = ec.preview(new Context(), "ed", "vo").fetch();
		assertEquals(2, t.length());
		assertEquals("n2", t.getRecord(1).getFieldValue("N"));
	}
}
