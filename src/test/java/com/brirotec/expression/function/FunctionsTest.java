/*
 * Evaluates single functions against one Context. It covers variable removal, null handling in
 * sum2, the gather protocol of topx, positional joins, file cursors with select, new and export,
 * text file charsets, and plain aggregates and scalars. The file checks share parameters f and g
 * set in ctx, which the expressions read by name.
 */
package com.brirotec.expression.function;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;

public class FunctionsTest {
	private final Context ctx = new Context();

	private Object calc(String s) {
		return new Expression(ctx, s).calculate(ctx);
	}

	@Test
	public void rmvRemovesVariables() {
		calc("x=1");
		calc("y=2");
		calc("rmv(x,y)");
		try {
			// rmv removed x, so naming it again must throw.
			calc("x");
			fail();
		} catch (RQException e) {
		}
	}

	@Test
	public void sum2SkipsNulls() {
		// Nulls are skipped: 3*3+4*4=25.
		assertEquals(25.0, ((Number)calc("sum2(3,null,4)")).doubleValue(), 0);
		assertEquals(4.0, ((Number)calc("sum2(-2)")).doubleValue(), 0);
	}

	@Test
	public void topxGathersSmallest() {
		Expression exp = new Expression(ctx, "topx(~;2)");
		Gather g = Sequence.prepareGatherMethods(new Expression[] {exp}, ctx)[0];
		Sequence seq = (Sequence)calc("[5,3,9,1]");
		Sequence.Current cur = seq.new Current();
		// ~ reads the Current pushed on the compute stack, so it must stay pushed for the whole
		// loop and be popped afterwards.
		ctx.getComputeStack().push(cur);
		Object val = null;
		for (int i = 1; i <= seq.length(); ++i) {
			cur.setCurrent(i);
			// The first member starts the gather and each later one folds into the value so far.
			// Keeping the two smallest of 5, 3, 9 and 1 ends with [1,3].
			val = i == 1 ? g.gather(ctx) : g.gather(val, ctx);
		}
		ctx.getComputeStack().pop();
		assertEquals("[1,3]", val.toString());
		// The regather expression merges partial results held in column 1.
		assertEquals("topx@s(#1;2)", g.getRegatherExpression(1).toString());
		try {
			// topx evaluated as a plain expression, outside a gather, must fail.
			calc("topx(1;2)");
			fail();
		} catch (RQException e) {
		}
	}

	@Test
	public void pjoinJoinsByPosition() {
		// Members pair by position and the shorter length decides the count: 1*3+2*4=11.
		assertEquals("11", calc("pjoin([1,2]:a,[3,4,5]:b).sum(a*b)").toString());
		// With @f the pairing runs to the longer sequence, giving 3 records.
		assertEquals(3L, calc("pjoin@f([1,2]:a,[3,4,5]:b).count()"));
		assertEquals("11", calc("pjoin([1,2]:'T.x',[3,4]:y).sum(T.x*y)").toString()); // 字段名"T.x"
	}

	@Test
	public void cursorSelectNewExport() throws Exception {
		java.io.File f = java.io.File.createTempFile("sel", ".txt");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), "a\tb\n1\tx\n3\ty\n3\tz\n5\tw\n".getBytes());
		ctx.setParamValue("f", f.getPath());
		// Only the two lines with a=3 satisfy 2<a<5.
		assertEquals(2L, calc("file(f).cursor@t().select(a>2&&a<5).fetch().count()"));
		java.io.File g = new java.io.File(f.getPath() + ".out");
		g.deleteOnExit();
		ctx.setParamValue("g", g.getPath());
		calc("file(g).export@t(file(f).cursor@t().new(a*2:d,b),d)");
		// Only d, named after the cursor, is exported under a header line, and each a is doubled.
		assertEquals("d\n2\n6\n6\n10\n", new String(java.nio.file.Files.readAllBytes(g.toPath())));
		StringBuilder sb = new StringBuilder("a\tb\n");
		// Writes 200 lines whose a is i/3, so a runs from 0 to 66 in ascending order, each value
		// three times.
		for (int i = 0; i < 200; ++i) sb.append(i / 3).append("\tv").append(i).append('\n');
		java.nio.file.Files.write(f.toPath(), sb.toString().getBytes());
		// The lines kept are those where the expression is zero: a=40, which are the lines with i
		// from 120 to 122.
		assertEquals("[v120,v121,v122]", calc("file(f).select@t(a-40).fetch().(b)").toString()); // binary search over lines
		assertEquals("[v0,v1,v2]", calc("file(f).select@t(a).fetch().(b)").toString());
	}

	@Test
	public void fileCharsetAndName() throws Exception {
		java.io.File f = java.io.File.createTempFile("gbk", ".txt");
		f.deleteOnExit();
		// The file is written in GBK, so the cursor must name the same charset to read the
		// character back.
		java.nio.file.Files.write(f.toPath(), "a\n\u4e2d\n".getBytes("GBK"));
		ctx.setParamValue("f", f.getPath());
		assertEquals("[\u4e2d]", calc("file(f:\"GBK\").cursor@t().fetch().(a)").toString());
		// With @p the name comes back as the absolute path.
		assertEquals(f.getAbsolutePath(), calc("file(f).name@p()"));
	}

	@Test
	public void aggregatesAndScalars() {
		assertEquals("6", calc("sum(1,2,3)").toString());
		// The null member is not counted.
		assertEquals(2L, calc("count([1,null,3])"));
		assertEquals(2.5, ((Number)calc("avg([1,2,3,4])")).doubleValue(), 0);
		assertEquals(1, calc("min(3,1,2)"));
		assertEquals(2020, calc("year(date(\"2020-03-04\"))"));
		// 17/10 gives 1.7, which floor and int bring down to 1.
		assertEquals(1, calc("int(floor(17/10))"));
		assertEquals("b", calc("if(1>2,\"a\",\"b\")"));
		// * in the pattern matches any run of characters, here b.
		assertEquals(true, calc("like(\"abc\",\"a*c\")"));
	}
}
