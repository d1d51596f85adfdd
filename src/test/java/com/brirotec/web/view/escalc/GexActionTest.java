/*
 * Runs GexAction against a CalcCellSet of 3 rows by 1 column, kept under the name g in a
 * map-backed HttpSession. Recording is on, so each executed action is logged in the session's
 * RecordActions. Executing the third SETCELLVALUE returns an action that undoes it.
 */
package com.brirotec.web.view.escalc;

import static org.junit.Assert.*;

import com.brirotec.cellset.datacalc.CalcCellSet;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class GexActionTest {
	/**
	 * A dynamic proxy backs getAttribute and setAttribute with the map; any other call returns
	 * null, which for a method with a primitive result ends in a NullPointerException.
	 */
	private static HttpSession session(HashMap<String, Object> attrs) {
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
			if (m.getName().equals("getAttribute")) return attrs.get(a[0]);
			if (m.getName().equals("setAttribute")) attrs.put((String) a[0], a[1]);
			return null;
		});
	}

	/**
	 * Pairs the arguments as key then value, so ("cellId", "A1", "value", 3) gives {cellId=A1,
	 * value=3}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static GexAction action(HttpSession s, byte type, Object... kv) throws Exception {
		GexAction ga = new GexAction(s, "g");
		HashMap<String, Object> v = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], kv[i + 1]);
		ga.setType(type);
		ga.setValue(v);
		ga.setJmParams(new HashMap());
		return ga;
	}

	@Test
	public void setValueIsRecordedAndUndone() throws Exception {
		CalcCellSet gex = new CalcCellSet(3, 1);
		HashMap<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("g", gex);
		attrs.put("recording", "1");
		RecordActions rec = new RecordActions();
		attrs.put("recordActions", rec);
		HttpSession s = session(attrs);
		action(s, GexAction.SETCELLVALUE, "cellId", "A1", "value", 3).execute();
		action(s, GexAction.SETCELLVALUE, "cellId", "A2", "value", 1).execute();
		GexAction undo = action(s, GexAction.SETCELLVALUE, "cellId", "A3", "value", 2).execute();
		undo.execute();
		// getCalcCell takes row then column: (3,1) is A3, null again after the undo, and (2,1) is
		// A2.
		assertNull(gex.getCalcCell(3, 1).getValue());
		assertEquals(1, gex.getCalcCell(2, 1).getValue());
		// Four records: the three SETCELLVALUE actions and the undo.
		assertEquals(4, rec.size());
		try {
			// B9 lies outside the 3-by-1 grid, so execute throws and the message names the cell.
			action(s, GexAction.SETCELLVALUE, "cellId", "B9", "value", 1).execute();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("B9"));
		}
	}
}
