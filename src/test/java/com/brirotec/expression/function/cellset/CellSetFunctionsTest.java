/*
 * Runs the page functions in a program cell set, where no pager exists. It then runs num and
 * pgcell in a report cell set whose column A holds three set values.
 */
package com.brirotec.expression.function.cellset;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;

/** The cell-set functions over a program cell set (no pager) and over a report. */
public class CellSetFunctionsTest {
	@Test
	public void withoutPager() {
		Context ctx = new Context();
		PgmCellSet cs = new PgmCellSet(3, 1);
		cs.getCell(3, 1).setExpString("=row()*10+pgall()+pgno()");
		cs.setContext(ctx);
		cs.run();
		// row() is 3, which contributes 30, so pgall()+pgno() is 2 here.
		assertEquals(32, cs.getCell(3, 1).getValue());
		assertNull(new Expression(cs, ctx, "pgrc()").calculate(ctx));
		// Each of these must fail without a pager.
		for (String s : new String[] {"pgall(1)", "pgcell(A1)"}) {
			try {
				new Expression(cs, ctx, s).calculate(ctx);
				fail(s);
			} catch (RQException e) {
			}
		}
	}

	@Test
	public void numAndPgcellInReport() {
		CalcCellSet cs = new CalcCellSet(5, 2, new Context());
		DataCalc dc = cs.getDataCalc();
		dc.getCell(2, 2).setExpString("=A2*2");
		dc.getCell(dc.getRowCount(), 1).setExpString("=num(A2)");
		dc.getCell(dc.getRowCount(), 2).setExpString("=pgcell(B2)");
		// Sets column A of rows 2 to 4 to 3, 2 and 1 before calculating.
		for (int i = 0; i < 3; i++) cs.getCalcCell(i + 2, 1).setRealValue(3 - i);
		cs.calculate();
		assertEquals(3, cs.getCalcCell(5, 1).getValue(false));
		// num(A2) counts the three values, and pgcell(B2) lists B2 for each row: 2 times 3, 2 and
		// 1.
		assertEquals("[6,4,2]", cs.getCalcCell(5, 2).getValue(false).toString());
	}
}
