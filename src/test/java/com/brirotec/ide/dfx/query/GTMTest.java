package com.brirotec.ide.dfx.query;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.expression.Expression;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The metadata designer as its user drives it: a .glmd made from text files, its commands and the files they write. */
public class GTMTest {
	static GTM frame;
	static File dir;

	@BeforeClass
	public static void open() throws Throwable {
		assumeFalse(GraphicsEnvironment.isHeadless());
		dir = Files.createTempDirectory("gtm").toFile();
		System.setProperty("start.home", dir.getPath());
		Files.write(new File(dir, "orders.txt").toPath(), "oid\tcid\tamt\n1\t10\t5\n2\t20\t7\n".getBytes());
		Files.write(new File(dir, "cust.txt").toPath(), "cid\tname\n10\ta\n20\tb\n".getBytes());
		frame = GTM.main0(new String[0]);
		frame.setVisible(true);
		new Timer(100, e -> { // closes every dialog a command opens
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) w.dispose();
		}).start();
	}

	/** Metadata of the two text files, tables named by file. */
	static LogicMetaData lmd() throws Throwable {
		LogicMetaData lmd = new LogicMetaData();
		List<Table> tl = new ArrayList<Table>();
		for (String n : new String[] { "orders", "cust" }) tl.add(GMGtm.getTableStructByLmd(lmd, new File(dir, n + ".txt").getPath(), true));
		lmd.setTableList(tl);
		return lmd;
	}

	static List<String> names(LogicMetaData lmd) {
		List<String> l = new ArrayList<String>();
		for (Table t : lmd.getTableList()) l.add(t.getName());
		return l;
	}

	@Test
	public void importEditSaveOpen() throws Throwable {
		String path = new File(dir, "m.glmd").getPath();
		SheetMetaData s = new SheetMetaData(path, lmd());
		frame.openSheet(s, true);
		assertEquals("[oid, cid, amt]", fields(s.getLogicMetaData().getTableList().get(0)));
		s.executeCmd((short) 5117); // sort ascending
		s.executeCmd((short) 5011); // save
		LogicMetaData back = IOUtil.readLogicMetaData(path);
		assertEquals("[cust, orders]", names(back).toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(s.saveOutStream(out)); // the server save writes the same metadata
		assertEquals(names(back), names(IOUtil.readLogicMetaData(new ByteArrayInputStream(out.toByteArray()))));
		assertTrue(frame.closeSheet(s));
		SheetMetaData again = (SheetMetaData) frame.openSheetFile(path);
		assertEquals(names(back), names(again.getLogicMetaData()));
		frame.closeSheet(again);
	}

	static String fields(Table t) {
		List<String> l = new ArrayList<String>();
		for (com.brirotec.dm.query.metadata.Field f : t.getFieldList()) l.add(f.getName());
		return l.toString();
	}

	@Test
	public void importXlsxAndBtx() throws Throwable {
		com.brirotec.dm.Table t = new com.brirotec.dm.Table(new String[] { "id", "name" });
		t.newLast(new Object[] { 1, "a" });
		t.newLast(new Object[] { 2, "b" });
		File x = new File(dir, "t.xlsx"), b = new File(dir, "t.btx");
		new FileObject(b.getPath()).exportSeries(t, "b", null);
		Context ctx = new Context();
		ctx.setParamValue("f", new FileObject(x.getPath()));
		ctx.setParamValue("t", t);
		new Expression(ctx, "f.xlsexport@t(t)").calculate(ctx);
		for (File f : new File[] { x, b }) { // both gave no table before
			Table m = GMGtm.getTableStructByLmd(new LogicMetaData(), f.getPath(), true);
			assertEquals("[id, name]", fields(m));
			assertNotEquals(m.getFieldList().get(0).getDataType(), m.getFieldList().get(1).getDataType());
		}
	}

	@Test
	public void dictionaryAndVisibility() throws Throwable {
		LogicMetaData lmd = lmd();
		Dictionary d = GMGtm.createDictionary(lmd, false);
		assertEquals(2, d.getTableItemList().size());
		String dp = new File(dir, "d.gdct").getPath(), vp = new File(dir, "v.gvsb").getPath();
		assertTrue(new SheetDictionary(dp, d).save()); // wrote nothing before the mend
		assertEquals(2, IOUtil.readDictionary(dp).getTableItemList().size());
		Visibility v = GMGtm.createVisibility(lmd);
		assertTrue(new SheetVisibility(vp, v).save());
		assertEquals(v.getTableVisibilityList().size(), IOUtil.readVisibility(vp).getTableVisibilityList().size());
	}

	@Test
	public void publishOpensUpload() throws Throwable { // command 5325 sends a saved .glmd to the upload dialog
		SheetMetaData s = new SheetMetaData(new File(dir, "p.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		s.executeCmd((short) 5011);
		s.executeCmd((short) 5325);
		boolean opened = false;
		for (Window w : Window.getWindows()) opened |= w instanceof com.brirotec.ide.dfx.query.dialog.DialogUploadLmd;
		assertTrue(opened);
		frame.closeSheet(s);
	}
}
