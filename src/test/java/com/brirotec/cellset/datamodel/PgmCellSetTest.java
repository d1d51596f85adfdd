/*
 * Runs small program grids built from "|"-separated row texts. It checks control flow and results,
 * SQL cells, and running a single cell.
 */
package com.brirotec.cellset.datamodel;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.brirotec.common.DBSession;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;

public class PgmCellSetTest {
	private static PgmCellSet grid(String... rows) {
		PgmCellSet cs = new PgmCellSet(rows.length, 3);
		for (int r = 0; r < rows.length; ++r) {
			// -1 keeps trailing empty texts, so every column named in the row is set.
			String[] texts = rows[r].split("\\|", -1);
			for (int c = 0; c < texts.length; ++c) {
				// An empty text clears the cell's expression.
				cs.getCell(r + 1, c + 1).setExpString(texts[c].length() == 0 ? null : texts[c]);
			}
		}
		return cs;
	}

	@Test
	public void blocksLoopsAndResults() {
		// The loop adds odd A2 values only: 1 and 3 give 4, 5 gives 9, then A2 >= 4 breaks; 9 >
		// 100 fails, so B6 yields "small", then A7 yields 9, and return stops before A9.
		PgmCellSet cs = grid("=0", "for 5|if A2%2==0|next", "|>A1=A1+A2", "|if A2>=4|break",
			"if A1>100|result \"big\"", "else|result \"small\"", "result A1", "return", "result 99");
		cs.setContext(new Context());
		cs.calculateResult();
		assertEquals("B6", cs.nextResultLocation());
		assertEquals("small", cs.nextResult());
		assertEquals("A7", cs.nextResultLocation());
		assertEquals(9, cs.nextResult());
		assertFalse(cs.hasNextResult());
		cs = grid("=3", ">A1*2"); // a ">" cell is run and keeps no value
		cs.setContext(new Context());
		cs.calculateResult();
		assertEquals("A1", cs.nextResultLocation());
		assertEquals(3, cs.nextResult());
	}

	@Test
	public void sqlCells() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:pgm", "SA", "");
		Context ctx = new Context();
		ctx.setDBSession("db", new DBSession(conn, null));
		// The text after ";" supplies the ? parameter 5; A3 selects through the session "db", and
		// A4 sums it.
		PgmCellSet cs = grid("$create table t(a int)", "$insert into t values(?);5", "$(connect(\"db\"))select a from t", "=A3.sum(#1)");
		cs.setContext(ctx);
		cs.calculateResult();
		assertEquals(5, ((Number)cs.nextResult()).intValue());
		conn.close();
		cs = grid("=5", "$(A1)select 1");
		cs.setContext(ctx);
		try {
			cs.calculateResult();
			fail();
		} catch (RQException e) {
			// A1's value 5 is not a session name, so the SQL cell raises this error.
			assertEquals("No database session factory named A1", e.getMessage());
		}
	}

	@Test
	public void runCellRunsOnlyThatCell() {
		PgmCellSet cs = grid("=1|=2|=3");
		cs.setContext(new Context());
		cs.runCell(1, 2);
		assertEquals(2, cs.getCell(1, 2).getValue());
		// C1 was not run and keeps no value.
		assertNull(cs.getCell(1, 3).getValue());
	}
}
