/*
 * Runs simple DQL statements over sample tables. Before each test, DqlSample writes those tables
 * into a temporary folder and returns the LogicMetaData that resolves table and field names. run
 * passes trailing arguments as the positional parameters ?1, ?2 and renders the result as export
 * text, with tab-separated fields and newline-separated rows. The tests cover dotted foreign-key
 * paths, aliases, grouping with on and having, the # dim levels, detail joins, negations and
 * statements that must throw RQException.
 */
package com.brirotec.dm.query.dql;

import static org.junit.Assert.*;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Table;
import com.brirotec.dm.query.metadata.LogicMetaData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleDQLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LogicMetaData lmd;

	@Before
	public void data() throws Exception {
		// TemporaryFolder gives every test a fresh folder, so each test reads its own copy of the
		// sample data.
		lmd = DqlSample.write(tmp.getRoot());
	}

	private String run(String dql, Object... params) {
		Table t = new SimpleDQL(dql, new Context(), lmd, Arrays.asList(params)).execute().fetch();
		// A null table from fetch maps to "", so an empty result can be compared as a string.
		return t == null ? "" : t.toExportString();
	}

	@Test
	public void selectWhereOrderLimit() {
		// ?1 takes the first trailing argument, 20; ordering by Amount descending with limit 2
		// keeps the two largest qualifying amounts, 70 and 50.
		assertEquals("102\t70\n101\t50", run("select Id_O, Amount from Orders where Amount > ?1 and Id_P < 3 order by Amount desc limit 2", 20));
		// limit all with offset 3 skips the first three orders by Id_O and keeps the rest.
		assertEquals("104\t100\n105\t5", run("select Id_O, Amount a from Orders order by Id_O limit all offset 3"));
		// Id_P.City and Id_P.Name follow the foreign key Id_P into Persons.
		assertEquals("101\tAnn\n102\tAnn\n104\tCid", run("select Id_O, Id_P.Name from Orders where Id_P.City = ?1", "London"));
		assertEquals("101\n102\n104\n105", run("select Id_O from Orders where (Id_P in (1, 3) or Amount < 10) and Id_P.Name is not null"));
	}

	@Test
	public void lastFieldOfASpacedExpressionIsNoAlias() {
		// The trailing Id_O of each sum is its right operand and not an alias: order 101 gives
		// 202, and Amount 50 gives 100.
		assertEquals("202\t100\n204\t140", run("select Id_O + Id_O, Amount + Amount from Orders limit 2"));
		// Here the name after the complete sum is an alias, and the value is 50+50.
		assertEquals("100", run("select Amount + Amount a from Orders limit 1"));
	}

	@Test
	public void selectAllFieldsOfAnAliasOrForeignKey() {
		assertEquals("1\tAnn\tLondon\n2\tBob\tParis\n3\tCid\tLondon\n12\tDan\tRome", run("select P.* from Persons P"));
		assertEquals("1\tAnn\tLondon\n3\tCid\tLondon", run("select Id_P.* from Orders where Amount > 60"));
	}

	@Test
	public void groupByOnDimAndHaving() {
		// having keeps groups whose sum is at least 100: person 1 has 120 over two orders and
		// person 3 has 100 over one.
		assertEquals("1\t120\t2\n3\t100\t1", run("select Id_P, sum(Amount), count(Id_O) on Id_P from Orders by Id_P having sum(Amount) >= 100"));
		// Id_P#Grp maps each person to its Grp level, and the two group sums 240 and 5 add up to
		// the whole-table sum 245 checked below.
		assertEquals("0\t240\n1\t5", run("select Id_P#Grp, sum(Amount) on Grp from Orders by Id_P"));
		assertEquals("12\t5", run("select Id_P, sum(Amount) on Id_P from Orders where Id_P#Grp = 1 by Id_P"));
	}

	@Test
	public void wholeTableAggregates() {
		assertEquals("245", run("select sum(Amount) from Orders"));
		// Four orders exceed 10, with a sum of 240, so the average is 240/4 = 60.0 and the max is
		// 100.
		assertEquals("4\t100\t60.0", run("select count(Id_O), max(Amount), avg(Amount) from Orders where Amount > 10"));
	}

	@Test
	public void joinDetailTable() {
		assertEquals("Ann\t25\nCid\t7", run("select P.Name, V.sum(Spent) on Id_P from Persons P by P.Id_P join Visits V by V.Id_P"));
		// The inner join keeps only the two persons who have visits, while the left join keeps all
		// four persons.
		assertEquals(4, run("select P.Name, V.sum(Spent) on Id_P from Persons P by P.Id_P left join Visits V by V.Id_P").split("\n").length);
	}

	@Test
	public void errors() {
		// In order, these are an unknown table, where before from, a negative limit, and ?2 when
		// only one parameter is given; each must throw RQException.
		for (String bad : new String[] { "select Id_O from Nope", "select Id_O where Amount > 1 from Orders",
				"select Id_O from Orders limit -1", "select Id_O from Orders where Amount > ?2" }) {
			try {
				new SimpleDQL(bad, new Context(), lmd, Arrays.asList((Object) 1)).execute();
				fail(bad);
			} catch (RQException e) {
			}
		}
	}

	@Test
	public void negationsAndStringLists() {
		assertEquals("103\n105", run("select Id_O from Orders where Id_P not in (1, 3)"));
		assertEquals("101\n103\n105", run("select Id_O from Orders where not (Amount > 50)"));
		assertEquals("103\n104", run("select Id_O from Orders where Id_P.Name in ('Bob', 'Cid')"));
		// not in on the aggregate removes the groups that sum to 120 and 20.
		assertEquals("3\t100\n12\t5", run("select Id_P, sum(Amount) on Id_P from Orders by Id_P having sum(Amount) not in (120, 20)"));
		assertEquals("2\tBob\n3\tCid", run("select Id_P, max(Id_P.Name) on Id_P from Orders by Id_P having max(Id_P.Name) in ('Bob', 'Cid')"));
	}
}
