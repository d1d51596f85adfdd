package com.brirotec.ide.common;

import static org.junit.Assert.*;

import com.brirotec.dm.Table;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class DataSourceTest {
	@Test
	public void listsTablesAndQueries() throws Exception {
		DataSource ds = new DataSource("demo", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:dstest", "SA", "");
		try (Statement st = ds.getConnection().createStatement()) {
			st.execute("create table T(A int, B varchar(5))");
			st.execute("insert into T values (1,'x'),(2,'y'),(3,'z')");
		}
		assertTrue(GM.listSchemaTables(ds, "PUBLIC", false).contains("T"));
		assertEquals(Arrays.asList("A", "B"), Arrays.asList(GM.listColumnNames(ds, "PUBLIC", "T")));
		Table t = new DatabaseUtilIde().query("select * from T where A > ?", new Object[] { 1 }, null, ds.getDBSession(), null, 1, null);
		assertEquals(1, t.length());
		assertArrayEquals(new String[] { "A", "B" }, t.dataStruct().getFieldNames());
		ds.close();
	}
}
