/*
 * GroupsCompiler.groups feeds the rows of a dw Cursor over an in-memory table into a GroupsResult,
 * which groups on one expression and computes aggregate expressions. The tests check group keys,
 * sums, counts and maxima, a null key, and row filters. A filter is paired with a 0-based field
 * index in the fields array and drops the rows whose field value it rejects.
 */
package com.brirotec.dw.dynamic;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.op.GroupsResult;
import com.brirotec.dw.Cursor;
import com.brirotec.dw.FindFilter;
import com.brirotec.dw.IFilter;
import com.brirotec.expression.Expression;

public class GroupsCompilerTest {
	private final Context ctx = new Context();

	private String groups(IFilter[] filters, int[] fields) {
		// Five rows with fields id, g and v: group a holds 10+30+5=45 over three rows, b holds 20
		// and c holds 7.
		Sequence t = (Sequence)new Expression(ctx, "[[1,\"a\",10],[2,\"b\",20],[3,\"a\",30],[4,\"c\",7],[5,\"a\",5]].new(~(1):id,~(2):g,~(3):v)").calculate(ctx);
		GroupsResult gr = new GroupsResult(new Expression[] {new Expression(ctx, "g")}, new String[] {"g"},
			new Expression[] {new Expression(ctx, "sum(v)"), new Expression(ctx, "count(id)")}, new String[] {"s", "c"}, 204047, ctx);
		GroupsCompiler.groups(new Cursor(t, 2, filters, fields), gr, ctx);
		return gr.getResult().toString();
	}

	@Test
	public void groupsByKey() {
		assertEquals("[[a,45,3],[b,20,1],[c,7,1]]", groups(null, null));
		Sequence dim = (Sequence)new Expression(ctx, "[[\"a\"],[\"c\"]].new(~(1):g)").calculate(ctx);
		dim.dataStruct().setPrimary(new String[] {"g"});
		// The FindFilter on field 1 (g) keeps only the keys of the primary-keyed dim, so b drops
		// out and each key prints as [a] or [c].
		assertEquals("[[[a],45,3],[[c],7,1]]", groups(new IFilter[] {new FindFilter(dim)}, new int[] {1}));
	}

	@Test
	public void groupsNullKeyAndPrefixedNames() {
		// The null key forms its own group and prints empty: a gives 10*1+30*1=40, null gives
		// 20*3=60.
		Sequence t = (Sequence)new Expression(ctx, "[[\"a\",10,1],[null,20,3],[\"a\",30,1]].new(~(1):g,~(2):v,~(3):v2)").calculate(ctx);
		GroupsResult gr = new GroupsResult(new Expression[] {new Expression(ctx, "g")}, new String[] {"g"},
			new Expression[] {new Expression(ctx, "sum(v*v2)")}, new String[] {"s"}, 204047, ctx);
		GroupsCompiler.groups(new Cursor(t, 2, null, null), gr, ctx);
		assertEquals("[[a,40],[,60]]", gr.getResult().toString());
	}

	@Test
	public void gathersThroughTheNodeSeeEachRow() {
		Sequence t = (Sequence)new Expression(ctx, "[[\"a\",10],[\"b\",20],[\"a\",30],[\"c\",7]].new(~(1):g,~(2):v)").calculate(ctx);
		GroupsResult gr = new GroupsResult(new Expression[] {new Expression(ctx, "g")}, new String[] {"g"},
			new Expression[] {new Expression(ctx, "count(v>10)"), new Expression(ctx, "max(v)")}, new String[] {"c", "m"}, 204047, ctx);
		GroupsCompiler.groups(new Cursor(t, 2, null, null), gr, ctx);
		assertEquals("[[a,1,30],[b,1,20],[c,0,7]]", gr.getResult().toString());
		gr = new GroupsResult(new Expression[] {new Expression(ctx, "v")}, new String[] {"v"},
			new Expression[] {new Expression(ctx, "max(g)")}, new String[] {"m"}, 204047, ctx);
		// The filter on field 0 (g) drops the b row; grouping by v then gives one group per
		// remaining value in first-seen order, each with its max(g).
		GroupsCompiler.groups(new Cursor(t, 2, new IFilter[] {v -> !"b".equals(v)}, new int[] {0}), gr, ctx);
		assertEquals("[[10,a],[30,a],[7,c]]", gr.getResult().toString());
	}
}
