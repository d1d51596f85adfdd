package com.brirotec.dm;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.brirotec.common.DBSession;
import com.brirotec.common.RQException;

public class DBObjectTest {
	@Test
	public void queryWithParameters() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:dbobjtest", "SA", "")) {
			DBObject db = new DBObject(new DBSession(con, null));
			db.execute("create table emp(id int, name varchar(20), dept int)", null, null, null);
			for (int i = 1; i <= 4; ++i) {
				assertEquals(1, db.execute("insert into emp values(?,?,?)", new Object[] {i, "e" + i, i % 2}, null, null));
			}
			Table t = (Table)db.query("select id, name from emp where dept=? order by id", new Object[] {1}, null, null, null);
			assertEquals(2, t.length());
			assertEquals("E3", t.getRecord(2).getFieldValue("NAME").toString().toUpperCase());
			assertEquals(3, ((Number)db.query1("select count(*) from emp where id>?", new Object[] {1}, null, null)).intValue());
			assertNull(db.query1("select id from emp where id=?", new Object[] {9}, null, null));
			try {
				db.query("select * from nosuch", null, null, null, null);
				fail();
			} catch (RQException e) {
			}
		}
	}
}
