/*
 * Tests SimpleSQL on a CSV file named by a quoted path in the from clause, with ? parameters, and
 * with table T supplied through the with-table map. run executes a query and fetches all its rows.
 * It returns the result field names joined by commas, then the rows in export form with
 * tab-separated values, or just the names when fetch returns null.
 */
package com.brirotec.dm.query;

import static org.junit.Assert.*;

import com.brirotec.dm.Table;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleSQLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String sql, Table with, Object... params) {
		SimpleSQL q = new SimpleSQL(sql, Arrays.asList(params));
		// The map key T is the name the queries use for the in-memory table.
		if (with != null) q.setWithTableMap(Collections.singletonMap("T", (Object) with));
		Table t = q.execute().fetch();
		return String.join(",", q.getDataStruct().getFieldNames()) + (t == null ? "" : "\n" + t.toExportString());
	}

	@Test
	public void fileQueryWithParamsGroupAndUnion() throws Exception {
		File f = tmp.newFile("emp.csv");
		Files.write(f.toPath(), "name,dept,pay\nann,a,10\nbob,b,20\ncid,a,30\ndan,b,5\n".getBytes());
		String src = "'" + f.getPath() + "'";
		// ?1 binds the first argument, 10. ann is excluded by name and dan by pay 5, which leaves
		// cid 30 and bob 20 in descending order of pay. The quoted alias keeps its case as Pay.
		assertEquals("name,Pay\ncid\t30\nbob\t20", run("select e.name, pay \"Pay\" from " + src
				+ " e where pay >= ?1 and name <> 'ann' order by 2 desc", null, 10));
		// Department a sums to 40 and fails having < 40; department b sums 20 + 5 = 25 over 2
		// rows.
		assertEquals("dept,total,n\nb\t25\t2", run("select dept, sum(pay) total, count(*) n from " + src
				+ " group by dept having sum(pay) < 40 order by dept", null));
		Table t = new Table(new String[] { "name" });
		t.newLast(new Object[] { "bob" });
		t.newLast(new Object[] { "eve" });
		// union removes the duplicate bob and adds eve from T.
		assertEquals("name\nann\nbob\ncid\ndan\neve", run("select name from " + src + " union select name from T order by name", t));
		assertEquals("name\nbob", run("select name from " + src + " intersect select name from T", t));
		assertEquals("name\neve", run("select name from T except select name from (select * from " + src + ") x", t));
		// No pay lies between 40 and 50, so only the in list selects rows.
		assertEquals("name\ncid\ndan", run("select name from " + src + " where name in ('cid', 'dan') or pay between 40 and 50", t));
	}

	@Test
	public void setOperatorsAggregatesAndNegations() throws Exception {
		File f = tmp.newFile("emp.csv");
		Files.write(f.toPath(), "name,dept,pay\nann,a,10\nbob,b,20\ncid,a,30\ndan,b,5\n".getBytes());
		String src = "'" + f.getPath() + "'";
		Table t = new Table(new String[] { "name" });
		t.newLast(new Object[] { "bob" });
		assertEquals("name\nbob", run("select name from " + src + " intersect all select name from T", t));
		// With no matching rows, count gives 0 and sum gives an empty value, but one result row is
		// still returned.
		assertEquals("n,s\n0\t", run("select count(*) n, sum(pay) s from " + src + " where pay > 99", null));
		// not between 15 and 40 keeps pay 10 and pay 5, that is ann and dan, and the not in list
		// excludes neither of them.
		assertEquals("name\nann\ndan", run("select name from " + src + " where name not in ('bob', 'cid') and pay not between 15 and 40", null));
		assertEquals("name\ncid", run("select name from " + src + " where pay between 5 * 5 and 10 * 3", null));
		// Parameters bind in the order they appear: 15 goes to the subquery and bob goes to the
		// outer where.
		assertEquals("name\ncid", run("select name from (select * from " + src + " where pay > ?) e where name <> ?", null, 15, "bob"));
		// abs(-25) is 25, so only pay 30 passes.
		assertEquals("name\ncid", run("select name from " + src + " where pay > abs(?) and name <> ?", null, -25, "bob"));
	}
}
