/*
 * Runs the sample script with two arguments and checks its three results in order. A second test
 * builds a home directory with a config whose demo source auto-connects, a callee script sq.dfx
 * and a caller. It loads the runner's context by reflection and evaluates the caller against it.
 */
package com.brirotec.ide.dfx;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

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
		// Split on the semicolon into two arguments, 1 and [5,1,7].
		CellSetUtil.putArgStringValue(dfx, "1;[5,1,7]".split(";"));
		dfx.calculateResult();
		String[] expected = {"[5,7]", "12", "74"};
		// Each of the three results must come from cell A4, in this order, and no fourth may
		// follow.
		for (String e : expected) {
			assertTrue(dfx.hasNextResult());
			assertEquals("A4", dfx.nextResultLocation());
			assertEquals(e, dfx.nextResult().toString());
		}
		assertFalse(dfx.hasNextResult());
	}

	@Test
	public void appliesItsConfig() throws Exception {
		File home = Files.createTempDirectory("runner").toFile(), dfx = new File(home, "dfx");
		new File(home, "config").mkdir();
		dfx.mkdir();
		// Turning autoConnect on makes the loaded context open the demo source itself.
		String cfg = Files.readString(Paths.get("config/brirotecConfig.xml")).replace("autoConnect=\"false\"", "autoConnect=\"true\"");
		Files.writeString(new File(home, "config/brirotecConfig.xml").toPath(), cfg);
		// sq.dfx takes parameter k with default 2 and returns k*k; the caller passes 5, so 25 is
		// expected.
		Files.writeString(new File(dfx, "sq.dfx").toPath(), "dfx 1\nsigned false\nparam k\t2\ncells 1 1\n=k*k\n");
		File script = new File(home, "c.dfx");
		Files.writeString(script.toPath(), "dfx 1\nsigned false\ncells 2 1\n=connect(\"demo\").query(\"select 40+2 as V from (values(0))\")\n"
				+ "return A1,call(\"sq.dfx\",5)\n");
		System.setProperty("start.home", home.getPath());
		// loadContext is private and static, so it is invoked by reflection with a null target.
		Method load = Ralbetix.class.getDeclaredMethod("loadContext"); // the runner's load, before its gate
		load.setAccessible(true);
		Context ctx = (Context) load.invoke(null);
		assertNotNull(ctx.getDBSession("demo")); // the autoConnect source
		PgmCellSet pcs = CellSetUtil.readPgmCellSet(script.getPath());
		pcs.setContext(ctx);
		pcs.calculateResult();
		// The query yields one row with one column, V = 42, printed as [[42]].
		assertEquals("[[42]]", pcs.nextResult().toString());
		assertEquals(25, pcs.nextResult());
	}
}
