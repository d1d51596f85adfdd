package com.brirotec.ide.dfx.etl.element;

import static org.junit.Assert.*;

import com.brirotec.common.ByteMap;

import org.junit.Test;

/** The append element: its call text and its stored form. */
public class TAppendTest {
	@Test
	public void callTextAndStorage() throws Exception {
		TAppend t = new TAppend();
		assertTrue(t.setFuncBody(" B1 "));
		t.m = true;
		t.c = true;
		assertEquals("append@m(B1)", t.getFuncName() + "@" + t.optionString() + "(" + t.getFuncBody() + ")");
		TAppend r = new TAppend();
		r.fillRecord(t.serialize());
		assertEquals("B1", r.cursorName);
		assertEquals(0, r.getReturnType());
		ByteMap map = new ByteMap();
		t.getByteMap(map);
		TAppend p = (TAppend) new TAppend().deepClone();
		p.putByteMap(map);
		assertEquals("B1", p.cursorName);
		assertEquals(1, t.getParamInfoList().get("options").size());
	}
}
