package com.brirotec.expression.function.cellset;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;

/** The cell-set functions over a cell set without a pager. */
public class CellSetFunctionsTest {
	@Test
	public void withoutPager() {
		Context ctx = new Context();
		PgmCellSet cs = new PgmCellSet(3, 1);
		cs.getCell(3, 1).setExpString("=row()*10+pgall()+pgno()");
		cs.setContext(ctx);
		cs.run();
		assertEquals(32, cs.getCell(3, 1).getValue());
		assertNull(new Expression(cs, ctx, "pgrc()").calculate(ctx));
		for (String s : new String[] {"pgall(1)", "pgcell(A1)"}) {
			try {
				new Expression(cs, ctx, s).calculate(ctx);
				fail(s);
			} catch (RQException e) {
			}
		}
	}
}
