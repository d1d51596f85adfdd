/*
 * Checks the expression parser and evaluator: operator precedence and literal types, parse and
 * name errors, cell references and statements in a program cell set, and member functions on
 * sequences. Assignments persist in the shared Context, so later calls in one test see earlier
 * variables.
 */
package com.brirotec.expression;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.function.Evaluator;

public class ExpressionTest {
	private final Context ctx = new Context();

	private Object calc(String s) {
		return new Expression(ctx, s).calculate(ctx);
	}

	@Test
	public void precedence() {
		assertEquals(7, calc("1+2*3"));
		assertEquals(9, calc("(1+2)*3"));
		assertEquals(3, calc("-2+5"));
		assertEquals(2.5, calc("10/4"));
		// Integer division and modulo bind before + and -: 10\4 is 2 and 7%3 is 1, so 2-1+1 gives
		// 2.
		assertEquals(2, calc("10\\4-7%3+1"));
		// && binds before ||: the left part is true&&false, which is false, and 1<2 makes the
		// whole true.
		assertEquals(true, calc("!(1==2)&&2>=3||1<2"));
		assertEquals(false, calc("1<2&&2>3"));
		// The literal exceeds the int range, so it comes back as a Long.
		assertEquals(3000000000L, calc("3000000000"));
		assertEquals("a\"1", calc("\"a\\\"\"+1"));
		// Assignment is right-associative and stores both variables in ctx, so x and y are 6 and
		// the next call sees them.
		calc("x=y=3*2");
		assertEquals(12, calc("x+y"));
	}

	@Test
	public void errors() {
		// Each input must fail with an RQException that carries a message: an unknown name, an
		// unknown function, an unclosed parenthesis or bracket, two operands with no operator, and
		// an unclosed string.
		for (String s : new String[] {"nosuch+1", "nosuch(1)", "(1+2", "[1,2", "1 2", "f(\"a)"}) {
			try {
				calc(s);
				fail(s);
			} catch (RQException e) {
				assertNotNull(s, e.getMessage());
			}
		}
	}

	@Test
	public void cellReferences() {
		PgmCellSet cs = new PgmCellSet(2, 2);
		cs.getCell(1, 1).setExpString("5");
		cs.getCell(1, 2).setExpString("=A1*2");
		cs.getCell(2, 1).setExpString("=B1\\A1");
		cs.getCell(2, 2).setExpString(">A1=A1+B1+A2");
		cs.setContext(ctx);
		// Cells compute in the order A1, B1, A2, B2: B1 is 10 and A2 is 10\5=2, and then the >
		// cell assigns 5+10+2=17 to A1.
		cs.run();
		assertEquals(10, cs.getCell("B1").getValue());
		assertEquals(2, cs.getCell("A2").getValue());
		assertEquals(17, cs.getCell("A1").getValue());
		assertEquals("B1", new Expression(cs, ctx, "B1").getSourceCell().getCellId());
	}

	@Test
	public void memberCallsOnSequences() {
		assertEquals("[1,2,3]", calc("[3,1,2].sort()").toString());
		assertEquals("[3,2,1]", calc("[3,1,2].sort(~:-1)").toString());
		assertEquals("[3,2]", calc("[3,1,2].select(~>1)").toString());
		// # is the position, so position 2, whose value is 1, is dropped.
		assertEquals("[3,2]", calc("[3,1,2].select(#!=2)").toString());
		// Takes every second member starting at position 1, that is positions 1 and 3.
		assertEquals("[3,2]", calc("[3,1,2].step(2,1)").toString());
		assertEquals("6", calc("[3,1,2].sum()").toString());
		assertEquals("12", calc("[3,1,2].sum(~*2)").toString());
		assertEquals(14.0, ((Number)calc("[3,1,2].sum2()")).doubleValue(), 0);
		// Sums the first argument over the members that meet the condition after the semicolon:
		// 3+2=5.
		assertEquals("5", calc("[3,1,2].sumif(~;~>1)").toString());
		assertEquals(true, calc("[1,2,3].contain@b(2)"));
		// Null members are not counted, and the count comes back as a Long.
		assertEquals(2L, calc("[3,null,2].count()"));
		assertEquals(2.0, ((Number)calc("[3,1,2].avg()")).doubleValue(), 0);
		assertEquals(3, calc("[3,1,2].max()"));
		// Positions are 1-based, so the third member is 2.
		assertEquals(2, calc("[3,1,2](3)"));
		Sequence arg = new Sequence();
		arg.add(calc("[1,2,4]"));
		// ? stands for the first member of arg, the sequence [1,2,4], whose sum is 7.
		assertEquals("7", Evaluator.calc("?.sum()", arg, null, ctx).toString());
	}
}
