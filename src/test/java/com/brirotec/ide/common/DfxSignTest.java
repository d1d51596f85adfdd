package com.brirotec.ide.common;

import static org.junit.Assert.*;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.ide.dfx.GMDfx;
import com.brirotec.util.CellSetUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** DfxSign: without an internal-test licence it stops at its gate; behind it, the signed flag of a folder's scripts is set and cleared. */
public class DfxSignTest {
	@Test
	public void gateAndSignedFlag() throws Exception {
		assertFalse(GMDfx.isTestVersion());
		File dir = Files.createTempDirectory("sign").toFile();
		String path = new File(dir, "a.dfx").getPath();
		CellSetUtil.writePgmCellSet(path, new PgmCellSet(2, 2));
		for (boolean b : new boolean[] { true, false }) {
			PgmCellSet cs = CellSetUtil.readPgmCellSet(path);
			cs.setBriroTecSign(b);
			CellSetUtil.writePgmCellSet(path, cs);
			assertEquals(b, CellSetUtil.readPgmCellSet(path).isBriroTec());
		}
	}
}
