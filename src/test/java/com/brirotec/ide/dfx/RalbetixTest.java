package com.brirotec.ide.dfx;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.dm.Context;
import com.brirotec.util.CellSetUtil;

/** The runner's job behind its licence gate: the sample script with two arguments. */
public class RalbetixTest {
	@Test
	public void runsSampleScriptWithArguments() throws Exception {
		assertFalse(GMDfx.isCmdEnabled()); // the gate stays closed without a licence
		PgmCellSet dfx = CellSetUtil.readPgmCellSet("samples/dfx/demo.dfx");
		dfx.setContext(new Context());
		CellSetUtil.putArgStringValue(dfx, "1;[5,1,7]".split(";"));
		dfx.calculateResult();
		String[] expected = {"[5,7]", "12", "74"};
		for (String e : expected) {
			assertTrue(dfx.hasNextResult());
			assertEquals("A4", dfx.nextResultLocation());
			assertEquals(e, dfx.nextResult().toString());
		}
		assertFalse(dfx.hasNextResult());
	}
}
