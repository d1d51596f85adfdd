package com.brirotec.web.view.escalc;

import static org.junit.Assert.*;

import com.brirotec.cellset.datacalc.CalcCellSet;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExportHtmlTest {
	@Test
	public void savesTheGridAsHtml() throws Exception {
		CalcCellSet gex = new CalcCellSet(2, 2);
		gex.getCalcCell(1, 1).setValue("a<b");
		gex.getCalcCell(2, 2).setValue(42);
		File f = new File(Files.createTempDirectory("html").toFile(), "g.html");
		new ExportHtml(gex, null).save(f.getPath());
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(s, s.contains("a&lt;b") && s.contains("42"));
	}
}
