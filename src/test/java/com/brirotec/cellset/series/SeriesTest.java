/*
 * Checks the series factories, which turn a config into a Sequence. SQL queries and stored calls
 * run against an in-memory HSQLDB that is reached through a named DBSession stored in the Context.
 * A program cell set is written to a temp file and run. The dictionary config must keep its where
 * and left settings when its DataSheet goes through Java serialization, and its toExp string is
 * checked part by part. The two database tests open differently named in-memory databases so that
 * neither meets the other's table t.
 */
package com.brirotec.cellset.series;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.cellset.datasheet.DataSheet;
import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSession;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.util.CellSetUtil;

public class SeriesTest {
	@Test
	public void seriesFromSqlAndProcedure() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:series", "SA", "");
		Statement st = con.createStatement();
		st.execute("create table t(id int, name varchar(10))");
		st.execute("insert into t values (1,'a'),(2,'b'),(3,'c')");
		// The table function p returns the rows of t whose id is greater than its argument, so the
		// call below with 2 yields only row 3, which is why its length is 1.
		st.execute("create function p(n int) returns table(id int, name varchar(10)) reads sql data "
			+ "return table(select * from t where id > n)");
		Context ctx = new Context();
		// "demo" is the name that each config's setDataSourceName refers to, so the factories find
		// this connection through the context.
		ctx.setDBSession("demo", new DBSession(con, new DBConfig()));

		SQLSeriesConfig sc = new SQLSeriesConfig();
		sc.setDataSourceName("demo");
		sc.setSQL("select name from t where id > ?");
		// The expression "1" is bound to the single ?, so id > 1 keeps b and c; each result row is
		// itself a one-field sequence and prints as [b].
		sc.setParamExps(new String[] {"1"});
		Sequence s = new SQLSeriesFactory().create(ctx, sc, true);
		assertEquals("[[b],[c]]", s.toString());

		ProcSeriesConfig pc = new ProcSeriesConfig();
		pc.setDataSourceName("demo");
		pc.setSQL("call p(?)");
		pc.setParams(new String[] {"2"}, new byte[] {0}, new byte[] {4}, new String[1]);
		s = new ProcSeriesFactory().create(ctx, pc, true);
		assertEquals(1, s.length());
		con.close();
	}

	@Test
	public void seriesWithListRowLimitAndInOutParameter() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:series2", "SA", "");
		Statement st = con.createStatement();
		st.execute("create table t(id int, name varchar(10))");
		st.execute("insert into t values (1,'a'),(2,'b'),(3,'c')");
		st.execute("create procedure ins(inout n int) modifies sql data begin atomic "
			+ "insert into t values (n, 'x'); set n = n + 1; end");
		Context ctx = new Context();
		ctx.setDBSession("demo", new DBSession(con, new DBConfig()));

		SQLSeriesConfig sc = new SQLSeriesConfig();
		sc.setDataSourceName("demo");
		sc.setSQL("select name from t where id in (?) order by id");
		// The list [1,3] fills the one placeholder of the in-list, which matches ids 1 and 3,
		// giving a and c in id order.
		sc.setParamExps(new String[] {"[1,3]"});
		assertEquals("[[a],[c]]", new SQLSeriesFactory().create(ctx, sc, true).toString());
		// With end row "1" the same query stops after its first row, so only [a] is left.
		sc.setEndRow("1");
		assertEquals("[[a]]", new SQLSeriesFactory().create(ctx, sc, true).toString());

		ProcSeriesConfig pc = new ProcSeriesConfig();
		pc.setDataSourceName("demo");
		pc.setSQL("call ins(?)");
		// The procedure inserts a row with id 10 and raises its inout argument to 11; the last
		// array names the context parameter "m" that the test then reads 11 from.
		pc.setParams(new String[] {"10"}, new byte[] {2}, new byte[] {1}, new String[] {"m"});
		new ProcSeriesFactory().create(ctx, pc, true);
		assertEquals(11, ((Number) ctx.getParam("m").getValue()).intValue());
		// Counting id 10 proves that the insert inside the procedure really reached the table.
		ResultSet rs = st.executeQuery("select count(*) from t where id = 10");
		rs.next();
		assertEquals(1, rs.getInt(1));
		con.close();
	}

	@Test
	public void seriesFromCellSet() throws Exception {
		PgmCellSet pcs = new PgmCellSet(1, 1);
		// The cell's program returns the sorted list, and the factory yields that returned value
		// as the series.
		pcs.getCell(1, 1).setExpString("return [3,1,2].sort()");
		File f = File.createTempFile("series", ".dfx");
		f.deleteOnExit();
		CellSetUtil.writePgmCellSet(f.getPath(), pcs);
		CellSetSeriesConfig cc = new CellSetSeriesConfig();
		cc.setFileName(f.getPath());
		assertEquals("[1,2,3]", new CellSetSeriesFactory().create(new Context(), cc, true).toString());
	}

	@Test
	public void dictSeriesKeepsItsLeftTableInTheSheet() throws Exception {
		DictSeriesConfig dc = new DictSeriesConfig();
		dc.setWhere("age>18");
		dc.setLeft("emp");
		DataSheet ds = new DataSheet(1, 1);
		// The series configs travel inside the DataSheet through ObjectOutputStream; after the
		// read, where and left must come back unchanged.
		ds.setSeriesConfigs(new ISeriesConfig[] {dc});
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(ds);
		out.close();
		ds = (DataSheet)new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		dc = (DictSeriesConfig)ds.getSeriesConfigs()[0];
		assertEquals("age>18", dc.getWhere());
		assertEquals("emp", dc.getLeft());
	}

	@Test
	public void dictSeriesExpressionHoldsItsSettings() {
		DictSeriesConfig dc = new DictSeriesConfig();
		DictSeriesConfig.Select sel = new DictSeriesConfig.Select();
		sel.descName = "name";
		sel.alias = "n";
		dc.setSelect(new DictSeriesConfig.Select[] {sel});
		dc.setWhere("age>18");
		dc.setGroupby(new String[] {"dept"});
		DictSeriesConfig.Orderby ob = new DictSeriesConfig.Orderby();
		ob.alias = "n";
		ob.asc = true;
		dc.setOrderby(new DictSeriesConfig.Orderby[] {ob});
		dc.setLeft("emp");
		// toExp joins the settings with ';': the select item as descName:alias:0, the where, the
		// group field, the order item as alias:asc, an empty part, the left table, and -1.
		assertEquals("name:n:0;age>18;dept;n:true;;emp;-1", dc.toExp(new DBConfig()));
	}
}
