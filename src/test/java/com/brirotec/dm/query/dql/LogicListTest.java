/*
 * Tests the list commands of LogicList on the sample model. Each command's result table is
 * compared as tab-separated text with a header row, and a malformed command or an unknown name
 * must raise RQException.
 */
package com.brirotec.dm.query.dql;

import static org.junit.Assert.*;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.LogicMetaData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogicListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String list(String cmd, LogicMetaData lmd) {
		return new LogicList(cmd, lmd).toString();
	}

	@Test
	public void listCommands() throws Exception {
		LogicMetaData lmd = DqlSample.write(tmp.getRoot());
		assertEquals("tableName\tpseudo\nId_P\ttrue\nGrp\ttrue\nPersons\tfalse\nOrders\tfalse\nVisits\tfalse", list("list table", lmd));
		// The upper-case form shows that keywords are matched without regard to case.
		assertEquals("dimName\nId_P\nGrp\nOrders", list("LIST DIM", lmd));
		assertEquals("dimName\tlevelName\nId_P\tGrp", list("list layer of Id_P", lmd));
		assertEquals("tableName\tpseudo\nId_P\ttrue", list("list dim table of Persons", lmd));
		assertEquals("tableName\tpseudo\nVisits\tfalse", list("list sub table of Persons", lmd));
		assertEquals("tableName\tfieldName\nOrders\tOrders.Id_O", list("list field of Orders primary key", lmd));
		// A field path through the foreign key Id_P resolves to Persons; Name has no dimension, so
		// that column is empty.
		assertEquals("fieldName\ttableName\tdimName\nOrders.Id_P.Name\tPersons\t", list("list table,dim of Orders.Id_P.Name", lmd));
		// The # suffix names the level Grp, which is both the table and the dimension.
		assertEquals("fieldName\ttableName\tdimName\nOrders.Id_P#Grp\tGrp\tGrp", list("list table,dim of Orders.Id_P#Grp", lmd));
		// These cover a misspelt keyword, an unknown table and an unknown field at the end of a
		// path.
		for (String bad : new String[] { "list tables", "list field of Nope", "list table,dim of Orders.Id_P.Nope" }) {
			try {
				list(bad, lmd);
				fail(bad);
			} catch (RQException e) {
			}
		}
	}
}
