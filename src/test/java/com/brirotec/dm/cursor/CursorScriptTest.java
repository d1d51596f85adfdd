/*
 * Tests cursor functions run through script expressions. Every calc call shares one Context, so
 * the variables A and G set by one call can be used by later calls. calc parses and evaluates a
 * string and returns its text form. The test exports table A to a binary temp file, and each check
 * then opens a new cursor on that file.
 */
package com.brirotec.dm.cursor;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;

public class CursorScriptTest {
	private final Context ctx = new Context();

	private String calc(String s) {
		return String.valueOf(new Expression(ctx, s).calculate(ctx));
	}

	@Test
	public void binaryFileCursorOperations() throws Exception {
		File f = File.createTempFile("bfile", ".btx");
		f.deleteOnExit();
		// Forward slashes keep Windows paths valid inside the script's string literal, where a
		// backslash would begin an escape.
		String cs = "file(\"" + f.getPath().replace('\\', '/') + "\").cursor@b";
		calc("A=[[1,\"a\",10],[2,\"b\",20],[3,\"a\",30],[4,\"c\",40]].new(~(1):id,~(2):g,~(3):v)");
		calc("G=[[\"a\",\"Alpha\"],[\"b\",\"Beta\"]].new(~(1):g,~(2):name)");
		calc("file(\"" + f.getPath().replace('\\', '/') + "\").export@b(A)");
		assertEquals("[[2,b,20],[3,a,30],[4,c,40]]", calc(cs + "().select(v>10).fetch()"));
		// Record 4 has g "c", which matches nothing in G. Plain join keeps it with an empty name,
		// while switch@i below drops it.
		assertEquals("[[1,a,Alpha],[2,b,Beta],[3,a,Alpha],[4,c,]]", calc(cs + "(\"id\",\"g\").join(g:G:g,name:nm).fetch()"));
		assertEquals("[[1,a,Alpha],[2,b,Beta]]", calc(cs + "(\"id\",\"g\").join@i(g:G:g,name:nm).fetch(2)"));
		assertEquals("[[1,[a,Alpha],10],[2,[b,Beta],20],[3,[a,Alpha],30]]", calc(cs + "().switch@i(g:G:g).fetch()"));
		assertEquals("[[a,40,2],[b,20,1],[c,40,1]]", calc(cs + "().groupx(g:g;sum(v):s,count(v):c;1).fetch()")); // 1 group in memory: spills and merges
		// merge by id interleaves the two cursors, which are both ordered by id; conj appends the
		// second cursor after the first.
		assertEquals("[1,1,2,2,3,3,4,4]", calc("[" + cs + "(),A.cursor()].merge(id).fetch().(id)"));
		assertEquals("[1,2,3,4,1,2,3,4]", calc("[" + cs + "(),A.cursor()].conj().fetch().(id)"));
	}
}
