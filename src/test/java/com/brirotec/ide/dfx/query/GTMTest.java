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
import com.brirotec.ide.dfx.query.base.FileSelect;
import com.brirotec.ide.dfx.query.base.TableTree;
import com.brirotec.ide.dfx.query.common.DataSource;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.dialog.DialogDataSource;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The metadata designer as its user drives it: a .glmd made from text files, its commands and the files they write. */
public class GTMTest {
	static GTM frame;
	static File dir;
	static volatile File ok; // while set, dialogs are answered OK once and file choosers take this file
	static java.util.Set<Window> seen = new java.util.HashSet<Window>();
	static List<Integer> kinds = new ArrayList<Integer>(); // the kinds of the message boxes answered
	static List<Object> texts = new ArrayList<Object>(); // and their messages

	@BeforeClass
	public static void open() throws Throwable {
		assumeFalse(GraphicsEnvironment.isHeadless());
		dir = Files.createTempDirectory("gtm").toFile();
		System.setProperty("start.home", dir.getPath());
		com.brirotec.dm.Env.setMainPath(dir.getPath()); // GTM.main sets it from the config; table files are kept relative to it
		Files.write(new File(dir, "orders.txt").toPath(), "oid\tcid\tamt\n1\t10\t5\n2\t20\t7\n".getBytes());
		Files.write(new File(dir, "cust.txt").toPath(), "cid\tname\n10\ta\n20\tb\n".getBytes());
		new File(dir, "config").mkdirs(); // the shipped system config names the file-centre class
		Files.copy(new File("config/systemconfig.xml").toPath(), new File(dir, "config/systemconfig.xml").toPath());
		Files.copy(new File("config/menuconfig.xml").toPath(), new File(dir, "config/menuconfig.xml").toPath());
		frame = GTM.main0(new String[0]);
		frame.setVisible(true);
		new Timer(100, e -> { // closes every dialog a command opens, but the progress bars, which close themselves
			for (Window w : Window.getWindows()) if (w instanceof JDialog && !(w instanceof com.brirotec.ide.dfx.query.dialog.DialogProgressBar) && !(w instanceof com.brirotec.ide.dfx.query.dialog.DialogFKMapAnalyze) && w.isShowing() && (ok == null || !seen.add(w) || !ok(w))) w.dispose();
		}).start();
	}

	static boolean ok(Container c) {
		if (c instanceof Window) user(c);
		JOptionPane box = c instanceof Window ? find(c, JOptionPane.class) : null;
		if (box != null) {
			kinds.add(box.getMessageType());
			texts.add(box.getMessage());
		}
		for (Component x : c.getComponents()) {
			if (x instanceof JFileChooser) {
				((JFileChooser) x).setSelectedFiles(new File[] { ok });
				((JFileChooser) x).approveSelection();
				return true;
			}
			if (x instanceof JButton && List.of("OK", "确定(O)", "登录(L)").contains(((JButton) x).getText()) && x.isShowing()) {
				javax.swing.SwingUtilities.invokeLater(((JButton) x)::doClick);
				return true;
			}
			if (x instanceof Container && ok((Container) x)) return true;
		}
		return false;
	}

	/** What a user does before OK: tick every table offered or file of the chosen folder, confirm the keys found, type the chosen file. */
	static void user(Container c) {
		for (Component x : c.getComponents()) {
			if (x instanceof FileSelect) {
				((FileSelect) x).setDirectory(ok.getPath());
				((FileSelect) x).selectAll(true);
			}
			if (x instanceof com.brirotec.ide.dfx.query.base.TableSelectName) ((com.brirotec.ide.dfx.query.base.TableSelectName) x).selectAll(true);
			if (x instanceof JButton && "Confirm".equals(((JButton) x).getText())) ((JButton) x).doClick();
			if (x instanceof javax.swing.JTextField && !(x instanceof javax.swing.JPasswordField) && ((javax.swing.JTextField) x).getText().isEmpty()) ((javax.swing.JTextField) x).setText(ok.getPath());
			if (x instanceof Container) user((Container) x);
		}
	}

	/** Metadata of the two text files, tables named by file. */
	static LogicMetaData lmd(String... ns) throws Throwable {
		LogicMetaData lmd = new LogicMetaData();
		List<Table> tl = new ArrayList<Table>();
		for (String n : ns.length > 0 ? ns : new String[] { "orders", "cust" }) tl.add(GMGtm.getTableStructByLmd(lmd, new File(dir, n + ".txt").getPath(), true));
		lmd.setTableList(tl);
		return lmd;
	}

	static boolean close(ILogicSheet s) throws Exception { // on the event thread, as a click's close is: its menu switch races the queued ones otherwise
		boolean[] closed = new boolean[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> closed[0] = frame.closeSheet(s));
		return closed[0];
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
		find(s, TableTree.class).setSelectionRow(2); // a visit to orders: its panel shows the fields
		s.executeCmd((short) 5011); // save: the panel's types are stored
		LogicMetaData back = IOUtil.readLogicMetaData(path);
		assertEquals("[cust, orders]", names(back).toString());
		assertEquals(Types.INTEGER, back.getTableByName("orders").getFieldList().get(0).getDataType()); // was VARCHAR
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(s.saveOutStream(out)); // the server save writes the same metadata
		assertEquals(names(back), names(IOUtil.readLogicMetaData(new ByteArrayInputStream(out.toByteArray()))));
		assertTrue(close(s));
		SheetMetaData again = (SheetMetaData) frame.openSheetFile(path);
		assertEquals(names(back), names(again.getLogicMetaData()));
		close(again);
	}

	@Test(timeout = 10000)
	public void levelValueRunChangesTheDialogOnTheEventThread() throws Throwable { // Execute in Tool > level values: the run set the Stop button and the lower table from its own thread
		com.brirotec.ide.dfx.query.dialog.DialogCalcLevelValue d = new com.brirotec.ide.dfx.query.dialog.DialogCalcLevelValue();
		d.setTableList(lmd().getTableList());
		com.brirotec.common.MessageManager mm = com.brirotec.ide.dfx.query.resources.IdeGtmMessage.get();
		JButton exec = null, stop = null;
		for (JButton b : findAll(d, JButton.class, new ArrayList<JButton>())) {
			if (b.getText().equals(mm.getMessage("button.execute"))) exec = b;
			if (b.getText().equals(mm.getMessage("button.stop"))) stop = b;
		}
		List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<Boolean>();
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(2); // Stop enabled at the start, disabled at the end
		stop.addPropertyChangeListener("enabled", e -> {
			onEventThread.add(javax.swing.SwingUtilities.isEventDispatchThread());
			done.countDown();
		});
		javax.swing.SwingUtilities.invokeAndWait(exec::doClick);
		done.await();
		assertEquals(List.of(true, true), onEventThread);
		d.dispose();
	}

	@Test
	public void nameFilterThatIsNoPatternKeepsTheList() throws Throwable { // "[" typed in a names dialog's filter: the list was emptied before the filter threw
		com.brirotec.ide.dfx.query.dialog.DialogSelectNames d = new com.brirotec.ide.dfx.query.dialog.DialogSelectNames(
				new java.util.Vector<Object>(List.of("orders", "cust")), null, "names", true, "filter");
		javax.swing.JTextField text = find(d, javax.swing.JTextField.class);
		text.setText("[");
		try {
			text.getKeyListeners()[0].keyReleased(new java.awt.event.KeyEvent(text, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, '[', '['));
		} catch (java.util.regex.PatternSyntaxException e) { // the text is no pattern yet
		}
		assertEquals(2, find(d, com.brirotec.ide.dfx.query.base.TableSelectName.class).getRowCount());
		d.dispose();
	}

	@Test
	public void fileKeyThatIsNoPatternKeepsTheFiles() throws Throwable { // "[" typed as an import's file key: the files were cleared before the key threw
		FileSelect files = new FileSelect();
		files.setDirectory(dir.getPath());
		int listed = files.getRowCount();
		files.setFilter("["); // what the key box does on a key release
		try {
			files.setDirectory(dir.getPath(), false, true);
		} catch (java.util.regex.PatternSyntaxException e) { // the key is no pattern yet
		}
		assertTrue(listed > 0);
		assertEquals(listed, files.getRowCount());
	}

	@Test
	public void dictionaryTableKeepsFields() throws Throwable { // leaving a table item rebuilds its field nodes in the tree: they were all removed
		SheetDictionary s = new SheetDictionary(new File(dir, "k.gdct").getPath(), GMGtm.createDictionary(lmd(), false));
		frame.openSheet(s, true);
		TableTree tree = find(s, TableTree.class);
		tree.setSelectionRow(1); // orders
		javax.swing.tree.TreeNode orders = (javax.swing.tree.TreeNode) tree.getLastSelectedPathComponent();
		assertEquals(3, orders.getChildCount());
		tree.setSelectionRow(2); // cust: the edit of orders is committed
		assertEquals(3, orders.getChildCount());
		s.setDataChanged(false);
		assertTrue(close(s));
	}

	@Test
	public void viewTreeCheckTakesItsNode() throws Throwable { // a check box clicked in the view tree updates the layout from that node, not from the table tab's node (threw)
		SheetMetaData s = new SheetMetaData(new File(dir, "vt.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		find(s, TableTree.class).setSelectionRow(1); // orders on the table tab
		java.lang.reflect.Field f = SheetMetaData.class.getDeclaredField("viewTree");
		f.setAccessible(true);
		TableTree v = (TableTree) f.get(s);
		java.awt.Rectangle r = v.getRowBounds(0); // the root's check box
		javax.swing.SwingUtilities.invokeAndWait(() -> v.dispatchEvent(new java.awt.event.MouseEvent(v, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
				java.awt.event.InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, false, java.awt.event.MouseEvent.BUTTON1)));
		assertSame(v.getRoot(), v.getLastSelectedPathComponent());
		close(s);
	}

	@Test(timeout = 10000)
	public void importFolderWithEmptyFile() throws Throwable { // 5401 over a text file with no rows: the reading died there and the progress bar stayed open
		File d = new File(dir, "imp2");
		d.mkdir();
		Files.write(new File(d, "a.txt").toPath(), "x\ty\n".getBytes());
		Files.write(new File(d, "b.txt").toPath(), "x\ty\n1\t2\n".getBytes());
		SheetMetaData s = new SheetMetaData(new File(dir, "i2.glmd").getPath(), new LogicMetaData());
		frame.openSheet(s, true);
		ok = d;
		javax.swing.SwingUtilities.invokeAndWait(() -> s.executeCmd((short) 5401)); // returns when the progress bar has closed
		ok = null;
		assertEquals("[b]", names(s.getLogicMetaData()).toString());
		s.executeCmd((short) 5011);
		assertTrue(close(s));
	}

	@Test
	public void renameDimension() throws Throwable { // a dimension renamed on the level tab: selecting its row again threw, save renames its table
		LogicMetaData lmd = lmd();
		lmd.getTableByName("orders").setPK(new ArrayList<>(List.of("oid")));
		lmd.getTableByName("cust").setPK(new ArrayList<>(List.of("cid")));
		String path = new File(dir, "dim.glmd").getPath();
		SheetMetaData s = new SheetMetaData(path, lmd);
		frame.openSheet(s, true);
		find(s, javax.swing.JTabbedPane.class).setSelectedIndex(1);
		JTable t = find(find(s, com.brirotec.ide.dfx.query.base.PanelDim.class), JTable.class);
		assertEquals("cust", t.getValueAt(1, 1));
		t.setValueAt("client", 1, 1); // as the name's edit dialog does
		t.setRowSelectionInterval(0, 0);
		t.setRowSelectionInterval(1, 1);
		s.executeCmd((short) 5011);
		assertEquals("[orders, client]", names(IOUtil.readLogicMetaData(path)).toString());
		assertTrue(close(s));
	}

	static String fields(Table t) {
		List<String> l = new ArrayList<String>();
		for (com.brirotec.dm.query.metadata.Field f : t.getFieldList()) l.add(f.getName());
		return l.toString();
	}

	@Test
	public void importXlsxAndBtx() throws Throwable { // also .xls and .ctx
		com.brirotec.dm.Table t = new com.brirotec.dm.Table(new String[] { "id", "name" });
		t.newLast(new Object[] { 1, "a" }); // one row: its types were not sampled
		File x = new File(dir, "t.xlsx"), b = new File(dir, "t.btx"), s = new File(dir, "t.xls");
		new FileObject(b.getPath()).exportSeries(t, "b", null);
		Context ctx = new Context();
		ctx.setParamValue("t", t);
		for (File f : new File[] { x, s }) {
			ctx.setParamValue("f", new FileObject(f.getPath()));
			new Expression(ctx, "f.xlsexport@t(t)").calculate(ctx);
		}
		for (File f : new File[] { x, b, s }) { // xlsx and btx gave no table before
			com.brirotec.ide.dfx.query.usermodel.FileSetConfig fc = new com.brirotec.ide.dfx.query.usermodel.FileSetConfig();
			fc.setSource(f.getPath());
			fc.setFileSuffix(f.getName().substring(2));
			// by path, and by file config as the import command (5401) reads each file: it typed every field as text
			for (Table m : new Table[] { GMGtm.getTableStructByLmd(new LogicMetaData(), f.getPath(), true), GMGtm.getTableStructByLmd(new LogicMetaData(), fc) }) {
				assertEquals("[id, name]", fields(m));
				assertNotEquals(m.getFieldList().get(0).getDataType(), m.getFieldList().get(1).getDataType());
			}
		}
		com.brirotec.dw.GroupTable g = com.brirotec.dw.GroupTable.create(new File(dir, "t.ctx"), new String[] { "id", "name" }, 1);
		g.getBaseTable().append(t);
		g.save();
		Table m = GMGtm.getCtxTableList(new LogicMetaData(), g.getFile().getPath()).get(0); // how 5401 and the ctx dialogs read a group table
		assertEquals("[id, name][id]/t.ctx", fields(m) + m.getPK() + m.getFileName());
	}

	@Test(timeout = 10000)
	public void importFolder() throws Throwable { // 5401 over a .txt and a .ctx: the ctx stopped the reading and the progress bar stayed open
		File d = new File(dir, "imp");
		d.mkdir();
		Files.write(new File(d, "a.txt").toPath(), "x\ty\n1\t2\n".getBytes());
		com.brirotec.dm.Table t = new com.brirotec.dm.Table(new String[] { "id", "name" });
		t.newLast(new Object[] { 1, "a" });
		Context ctx = new Context(); // the ctx written as the export tool writes it
		ctx.setParamValue("f", new FileObject(new File(d, "b.ctx").getPath()));
		ctx.setParamValue("t", t);
		new Expression(ctx, "f.create(id,name).append(t).close()").calculate(ctx);
		SheetMetaData s = new SheetMetaData(new File(dir, "i.glmd").getPath(), new LogicMetaData());
		frame.openSheet(s, true);
		ok = d;
		javax.swing.SwingUtilities.invokeAndWait(() -> s.executeCmd((short) 5401)); // returns when the progress bar has closed
		ok = null;
		String got = "";
		for (Table m : s.getLogicMetaData().getTableList()) got += m.getName() + fields(m);
		assertEquals("a[x, y]b[id, name]", got);
		close(s);
	}

	@Test
	public void dictionaryAndVisibility() throws Throwable {
		LogicMetaData lmd = lmd();
		Dictionary d = GMGtm.createDictionary(lmd, false);
		assertEquals(2, d.getTableItemList().size());
		assertTrue(GMGtm.getDictFields(d).contains("orders.oid")); // the dimension tab's drop-down, null before
		String dp = new File(dir, "d.gdct").getPath(), vp = new File(dir, "v.gvsb").getPath();
		assertTrue(new SheetDictionary(dp, d).save()); // a new dictionary is written with its items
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
		close(s);
	}

	@Test
	public void mergeGlmd() throws Throwable { // 5421 adds the other file's new tables, keeps clashing ones
		SheetMetaData o = new SheetMetaData(new File(dir, "o.glmd").getPath(), lmd());
		frame.openSheet(o, true);
		o.executeCmd((short) 5011);
		close(o);
		LogicMetaData lmd = lmd();
		lmd.getTableList().remove(1);
		SheetMetaData s = new SheetMetaData(new File(dir, "g.glmd").getPath(), lmd);
		frame.openSheet(s, true);
		ok = new File(dir, "o.glmd");
		s.executeCmd((short) 5421);
		ok = null;
		assertEquals("[orders, cust]", names(s.getLogicMetaData()).toString());
		s.executeCmd((short) 5011);
		close(s);
	}

	@Test
	public void dateMapAndLevelTable() throws Throwable {
		Files.write(new File(dir, "ship.txt").toPath(), "sid\tday\n1\t2024-01-02\n".getBytes());
		LogicMetaData lmd = lmd("orders", "cust", "ship");
		Table d = new Table(lmd);
		d.setName("days");
		d.setType(1);
		com.brirotec.dm.query.metadata.Field f = new com.brirotec.dm.query.metadata.Field(lmd);
		f.setName("day");
		f.setDataType(Types.DATE);
		d.setFieldList(new ArrayList<>(List.of(f)));
		d.setPK(new ArrayList<>(List.of("day")));
		lmd.getTableList().add(d);
		SheetMetaData s = new SheetMetaData(new File(dir, "dm.glmd").getPath(), lmd);
		frame.openSheet(s, true);
		ok = dir;
		s.executeCmd((short) 5405); // the imported date ship.day gets a key to the date table
		ok = null;
		com.brirotec.dm.query.metadata.ForeignKey fk = s.getLogicMetaData().getTableByName("ship").getForeignKeyList().get(0);
		assertEquals("days[day]", fk.getRefTableName() + fk.getFieldNameList());
		s.executeCmd((short) 5011);
		s.executeCmd((short) 5406); // a level-table sheet over the same tables
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		SheetMetaData lt = (SheetMetaData) GVGtm.activeSheet;
		assertTrue(lt.getTitle(), lt.getTitle().contains("dm_层表"));
		assertEquals(names(lmd), names(lt.getLogicMetaData()));
		lt.executeCmd((short) 5011);
		close(lt);
		close(s);
	}

	@Test
	public void sheetMenus() throws Throwable { // an open sheet's menu keeps the Web menu of config/menuconfig.xml
		javax.swing.SwingUtilities.invokeAndWait(() -> {}); // a menu switch still queued is done
		new com.brirotec.ide.dfx.query.webutil.InitDesigner().init(frame); // as GTM.main does
		SheetMetaData s = new SheetMetaData(new File(dir, "w.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		assertTrue(Arrays.stream(GV.appMenu.getComponents()).anyMatch(c -> "web".equals(c.getName())));
		assertEquals("Foreign-key map analysis, Level values", GV.appMenu.getJMenuItem((short) 5407).getText() + ", "
				+ GV.appMenu.getJMenuItem((short) 5408).getText()); // were the keys
		close(s);
	}

	@Test
	public void dataSources() throws Throwable { // OK in 5431 writes the sources to the config; one of the config keeps its type (was UNKNOWN)
		Files.copy(new File("config/brirotecConfig.xml").toPath(), new File(dir, "config/brirotecConfig.xml").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		com.brirotec.ide.common.GV.config = com.brirotec.ide.common.ConfigUtilIde.loadConfig((byte) 3, true); // as GTM.main does
		GV.dsModel = new com.brirotec.ide.dfx.query.common.DataSourceListModel();
		GV.dsModel.addElement(new com.brirotec.ide.dfx.query.common.DataSource("db1", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:x", "SA", ""));
		int type = com.brirotec.ide.common.GV.config.getDBList().get(0).getDBType();
		ok = dir;
		GMGtm.executeCmd((short) 5431);
		ok = null;
		String got = "";
		for (com.brirotec.common.DBConfig c : com.brirotec.ide.common.ConfigUtilIde.loadConfig((byte) 3, true).getDBList()) got += c.getName() + c.getDBType();
		assertEquals("demo" + type + "db10", got);
	}

	@Test
	public void structureCheck() throws Throwable { // 5423 lists the tables that have no group-table file
		SheetMetaData s = new SheetMetaData(new File(dir, "c.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		s.executeCmd((short) 5423);
		Window r = null;
		for (int i = 0; r == null && i < 50; i++, Thread.sleep(100))
			for (Window w : Window.getWindows()) if (w instanceof com.brirotec.ide.dfx.query.dialog.DialogCheckResult) r = w;
		javax.swing.JTable t = find(r, javax.swing.JTable.class);
		assertEquals("orders,cust", t.getValueAt(0, 1) + "," + t.getValueAt(1, 1));
		close(s);
	}

	static String disabledTools() {
		Component[] cs = GVGtm.appTool.getComponents();
		return Arrays.stream(cs).filter(c -> !c.isEnabled()).map(Component::getName).toList().toString();
	}

	static JButton button(Container c, String text) {
		for (Component x : c.getComponents()) {
			if (x instanceof JButton && text.equals(((JButton) x).getText())) {
				return (JButton) x;
			}
			JButton b = x instanceof Container ? button((Container) x, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	static <T> T find(Container c, Class<T> k) {
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) return k.cast(x);
			T t = x instanceof Container ? find((Container) x, k) : null;
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void fkMapAnalysis() throws Throwable { // 5407 finds ORDERS.CID -> CUST in the data source the tables came from
		Files.write(new File(dir, "ORDERS.txt").toPath(), "OID\tCID\n1\t10\n2\t20\n".getBytes());
		Files.write(new File(dir, "CUST.txt").toPath(), "CID\tNAME\n10\ta\n20\tb\n".getBytes());
		GV.dsModel.addElement(new DataSource("fk", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:fk", "SA", ""));
		DialogDataSource d = new DialogDataSource(GV.dsModel); // the dialog of 5431
		find(d, JTable.class).setRowSelectionInterval(GV.dsModel.size() - 1, GV.dsModel.size() - 1);
		button(d, "Connect").doClick(); // the connected source becomes the active one
		java.sql.Statement st = GV.dsActive.getConnection().createStatement();
		for (String q : new String[] { "create table ORDERS(OID int,CID int)", "insert into ORDERS values(1,10),(2,20)", "create table CUST(CID int,NAME varchar(9))", "insert into CUST values(10,'a'),(20,'b')" }) st.execute(q);
		LogicMetaData lmd = lmd("ORDERS", "CUST");
		for (Table t : lmd.getTableList()) t.setSource(t.getName()); // the tables' names in the data source
		lmd.getTableByName("CUST").setPK(new ArrayList<>(List.of("CID")));
		SheetMetaData s = new SheetMetaData(new File(dir, "fk.glmd").getPath(), lmd);
		frame.openSheet(s, true);
		ok = dir;
		s.executeCmd((short) 5407);
		List<com.brirotec.dm.query.metadata.ForeignKey> fks = s.getLogicMetaData().getTableByName("ORDERS").getForeignKeyList();
		for (int i = 0; fks.isEmpty() && i < 50; i++) Thread.sleep(100);
		ok = null;
		assertEquals("CUST[CID][CID]", fks.get(0).getRefTableName() + fks.get(0).getFieldNameList() + fks.get(0).getRefFieldNameList());
		s.executeCmd((short) 5011);
		close(s);
	}

	@Test(timeout = 20000)
	public void fkMapAnalysisWithNoSource() throws Throwable { // 5407 with no connected source closes with a message and saves nothing; it stayed at 50%
		DataSource a = GV.dsActive;
		GV.dsActive = null;
		LogicMetaData lmd = lmd();
		lmd.getTableByName("cust").setPK(new ArrayList<>(List.of("cid")));
		SheetMetaData s = new SheetMetaData(new File(dir, "nods.glmd").getPath(), lmd);
		frame.openSheet(s, true);
		ok = dir;
		s.executeCmd((short) 5407);
		String m = com.brirotec.ide.dfx.query.resources.IdeGtmMessage.get().getMessage("dialogfkmapanalyze.nods");
		for (int i = 0; !texts.contains(m) && i < 50; i++) Thread.sleep(100);
		ok = null;
		GV.dsActive = a;
		assertTrue(texts.contains(m));
		assertFalse(new File(dir, "config/fkconfig.xml").exists());
		close(s);
	}

	@Test
	public void fileCentre() throws Throwable { // 5801 logs in to the stand-in, 5812 uploads a saved .glmd there, 5802 logs out
		File root = Files.createTempDirectory("rc").toFile();
		com.sun.net.httpserver.HttpServer hs = new reportcenter.ReportCenterStub(root, "demo", "pw").start(0);
		com.brirotec.ide.common.ConfigFile cf = com.brirotec.ide.common.ConfigFile.getConfigFile(); // a server remembered with its password
		cf.setConfigNode("REMOTE_SERVER/serveruser0");
		for (String a : ("name=rc,user=demo,password=pw,auto=true,url=http://127.0.0.1:" + hs.getAddress().getPort() + "/").split(",")) cf.setAttrValue(a.split("=")[0], a.split("=")[1]);
		SheetMetaData s = new SheetMetaData(new File(dir, "up.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		s.executeCmd((short) 5011);
		GMGtm.executeCmd((short) 5023); // with no sheet open the tool bar has the file-centre buttons
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		ok = new File(dir, "up.glmd");
		GMGtm.executeCmd((short) 5801);
		assertEquals("[rc]", GV.getServerNames().toString());
		assertTrue(GV.appMenu.getJMenuItem((short) 5812).isEnabled());
		assertEquals("[]", disabledTools()); // Log out and Upload follow the menu
		GMGtm.executeCmd((short) 5812);
		assertEquals(names(s.getLogicMetaData()), names(IOUtil.readLogicMetaData(new File(root, "up.glmd").getPath())));
		GMGtm.executeCmd((short) 5802);
		for (int i = 0; !GV.getServerNames().isEmpty() && i < 50; i++) Thread.sleep(100); // its message is still being answered
		ok = null;
		assertEquals("[]", GV.getServerNames().toString());
		assertEquals(JOptionPane.INFORMATION_MESSAGE, (int) kinds.get(kinds.size() - 1)); // the logout message was an error
		assertEquals("[5802, 5812]", disabledTools());
		hs.stop(0);
	}

	@Test
	public void fileCommands() throws Throwable { // 5001 new, 5003 open, 5013 save as, 5021 close, 5503 window list, 5023 close all
		LogicMetaData lmd = lmd();
		IOUtil.writeLogicMetaData(new File(dir, "f.glmd").getPath(), lmd);
		new SheetDictionary(new File(dir, "f.gdct").getPath(), GMGtm.createDictionary(lmd, false)).save();
		new SheetVisibility(new File(dir, "f.gvsb").getPath(), GMGtm.createVisibility(lmd)).save();
		ok = new File(dir, "n.glmd");
		GMGtm.executeCmd((short) 5001);
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		GMGtm.executeCmd((short) 5013);
		assertEquals("[]", names(IOUtil.readLogicMetaData(ok.getPath())).toString());
		GMGtm.executeCmd((short) 5021);
		assertNull(frame.getSheet(ok.getPath()));
		for (String e : new String[] { "glmd", "gdct", "gvsb" }) {
			ok = new File(dir, "f." + e);
			GMGtm.executeCmd((short) 5003);
			javax.swing.SwingUtilities.invokeAndWait(() -> {});
			ok = new File(dir, "g." + e);
			GMGtm.executeCmd((short) 5013);
			assertNotNull(frame.getSheet(ok.getPath()));
			assertArrayEquals(Files.readAllBytes(new File(dir, "f." + e).toPath()), Files.readAllBytes(ok.toPath()));
		}
		ok = null;
		boolean v = GVGtm.toolWin.isVisible();
		GMGtm.executeCmd((short) 5503);
		assertNotEquals(v, GVGtm.toolWin.isVisible());
		GMGtm.executeCmd((short) 5503);
		GMGtm.executeCmd((short) 5023);
		for (String e : new String[] { "glmd", "gdct", "gvsb" }) assertNull(frame.getSheet(new File(dir, "g." + e).getPath()));
	}

	@Test
	public void options() throws Throwable { // 5433 stores what is typed into its empty fields in the config under start.home
		com.brirotec.ide.common.GV.config = com.brirotec.ide.common.ConfigUtilIde.loadConfig((byte) 3, true); // as GTM.main does
		com.brirotec.ide.dfx.query.common.ConfigOptions.load();
		ok = dir;
		GMGtm.executeCmd((short) 5433);
		ok = null;
		com.brirotec.app.config.BrirotecConfig c = com.brirotec.ide.common.ConfigUtilIde.loadConfig((byte) 3, true);
		assertEquals(dir.getPath(), c.getTempPath());
		assertEquals("nan,null,n/a", c.getNullStrings()); // was typed over: the dialog stopped loading at the parallel-count bound
		assertEquals(c.getTimeFormat(), com.brirotec.ide.common.ConfigOptions.sTimeFormat); // was set to the date-time format
	}

	@Test
	public void toolWindows() throws Throwable { // 1005 about, 1010 memory (the timer closes them), 435 console; 205-220 arrange two sheets
		GMGtm.executeCmd((short) 1005);
		assertTrue(java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof com.brirotec.ide.common.dialog.DialogAbout));
		GMGtm.executeCmd((short) 1010);
		assertTrue(find(GVGtm.dialogMemory, javax.swing.JLabel.class).getText().contains("MB"));
		GMGtm.executeCmd((short) 435);
		Window c = javax.swing.SwingUtilities.getWindowAncestor(GV.consoleTextArea);
		assertTrue(c instanceof com.brirotec.ide.dfx.query.common.DialogConsole);
		c.dispose();
		SheetMetaData a = new SheetMetaData(new File(dir, "a.glmd").getPath(), lmd()), b = new SheetMetaData(new File(dir, "b.glmd").getPath(), lmd());
		frame.openSheet(a, true);
		frame.openSheet(b, true);
		GMGtm.executeCmd((short) 205); // cascade
		assertEquals(20, Math.abs(a.getX() - b.getX()));
		GMGtm.executeCmd((short) 210); // side by side
		assertEquals(a.getWidth(), Math.abs(a.getX() - b.getX()));
		GMGtm.executeCmd((short) 215); // one above the other
		assertEquals(a.getHeight(), Math.abs(a.getY() - b.getY()));
		GMGtm.executeCmd((short) 220); // the selected one fills the desk
		assertTrue(frame.getActiveSheet().isMaximum());
		close(a);
		close(b);
	}

	@Test
	public void dictionaryAndVisibilityTables() throws Throwable { // 5119 up, 5115 delete closed unanswered, 5111 add: the dictionary's own lists
		LogicMetaData lmd = lmd();
		Dictionary d = GMGtm.createDictionary(lmd, false);
		Visibility v = GMGtm.createVisibility(lmd), n = new Visibility();
		for (ILogicSheet s : new ILogicSheet[] { new SheetDictionary(new File(dir, "e.gdct").getPath(), d), new SheetVisibility(new File(dir, "e.gvsb").getPath(), v),
				new SheetVisibility(new File(dir, "n.gvsb").getPath(), n) }) {
			frame.openSheet(s, true);
			if (s != null && find(s, TableTree.class).getRowCount() > 2) {
				find(s, TableTree.class).setSelectionRow(2);
				s.executeCmd((short) 5119); // the list kept its order, or threw
				s.executeCmd((short) 5115); // was deleted, or threw
			}
			s.executeCmd((short) 5111); // went to a throwaway list
			s.getClass().getMethod("setDataChanged", boolean.class).invoke(s, false); // closed unsaved: the new item has no name yet
			assertTrue(close(s));
		}
		String got = "";
		for (com.brirotec.dm.query.metadata.TableItem t : d.getTableItemList()) got += t.getName() + ",";
		for (List<com.brirotec.dm.query.metadata.TableVisibility> l : List.of(v.getTableVisibilityList(), n.getTableVisibilityList()))
			for (com.brirotec.dm.query.metadata.TableVisibility t : l) got += t.getName() + ",";
		assertEquals("cust,orders,,cust,orders,,,", got);
	}

	@Test
	public void tableOrderAfterEdits() throws Throwable { // a visit or a rename kept the table in place (it went last, or twice)
		SheetMetaData s = new SheetMetaData(new File(dir, "r.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		TableTree tree = find(s, TableTree.class);
		tree.setSelectionRow(1);
		find(find(s, com.brirotec.ide.dfx.query.base.PanelTable.class), javax.swing.JTextField.class).setText("ord"); // the name
		tree.setSelectionRow(2);
		tree.setSelectionRow(0);
		assertEquals("[ord, cust]", names(s.getLogicMetaData()).toString());
		s.executeCmd((short) 5011);
		assertTrue(close(s));
	}

	@Test
	public void tableFileNameAndFields() throws Throwable { // a file name typed or chosen in a table's panel enables save (it did not); the fields it stores keep the metadata (they had none)
		SheetMetaData s = new SheetMetaData(new File(dir, "fn.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		find(s, TableTree.class).setSelectionRow(1);
		s.executeCmd((short) 5011);
		java.lang.reflect.Field f = com.brirotec.ide.dfx.query.base.PanelTable.class.getDeclaredField("tfFileName");
		f.setAccessible(true);
		javax.swing.JTextField fn = (javax.swing.JTextField) f.get(find(s, com.brirotec.ide.dfx.query.base.PanelTable.class));
		fn.setText("/o.ctx");
		for (java.awt.event.KeyListener l : fn.getKeyListeners()) l.keyReleased(new java.awt.event.KeyEvent(fn, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_X, 'x'));
		assertTrue(GV.appMenu.getJMenuItem((short) 5011).isEnabled());
		s.executeCmd((short) 5011);
		ok = new File(dir, "p.ctx");
		Files.write(ok.toPath(), new byte[0]);
		javax.swing.SwingUtilities.invokeAndWait(() -> fn.dispatchEvent(new java.awt.event.MouseEvent(fn, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)));
		ok = null;
		assertEquals("/p.ctx", fn.getText());
		assertTrue(GV.appMenu.getJMenuItem((short) 5011).isEnabled());
		s.executeCmd((short) 5011);
		Table t = s.getLogicMetaData().getTableByName("orders");
		assertSame(s.getLogicMetaData(), t.getFieldList().get(0).getLogicMetaData());
		assertEquals("/p.ctx", IOUtil.readLogicMetaData(new File(dir, "fn.glmd").getPath()).getTableByName("orders").getFileName());
		assertTrue(close(s));
	}

	@Test
	public void loginFillsChosenServersPassword() throws Throwable { // 5801's dialog: picking the second remembered server filled in the first one's password
		com.brirotec.ide.common.ConfigFile cf = com.brirotec.ide.common.ConfigFile.getConfigFile();
		String node = cf.getConfigNode();
		for (int i = 0; i < 2; i++) {
			cf.setConfigNode("REMOTE_SERVER/serveruser" + i);
			for (String a : ("name=s" + i + ",user=u,password=p" + i + ",auto=true,url=http://127.0.0.1:" + (9000 + i) + "/").split(",")) cf.setAttrValue(a.split("=")[0], a.split("=")[1]);
		}
		cf.setConfigNode(node);
		com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin d = new com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin();
		javax.swing.JPasswordField pf = find(d, javax.swing.JPasswordField.class);
		assertEquals("p0", new String(pf.getPassword()));
		find(d, javax.swing.JComboBox.class).setSelectedIndex(1); // the server name
		assertEquals("p1", new String(pf.getPassword()));
		d.dispose();
		cf.setConfigNode(node);
	}

	@Test
	public void groupTableUnderMainPath() throws Throwable { // 5423 reads a ctx kept relative to the main path; a missing attached table counts as unreadable
		com.brirotec.dw.GroupTable g = com.brirotec.dw.GroupTable.create(new File(dir, "s.ctx"), new String[] { "id", "name" }, 1);
		g.save();
		LogicMetaData lmd = new LogicMetaData();
		Table m = GMGtm.getCtxTableList(lmd, g.getFile().getPath()).get(0);
		assertEquals("[id, name]", fields(GMGtm.getTableSourceStruct(lmd, m))); // was null
		m.setSource("gone");
		assertNull(GMGtm.getTableSourceStruct(lmd, m)); // threw
	}

	static <T> List<T> findAll(Container c, Class<T> k, List<T> l) {
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) l.add(k.cast(x));
			if (x instanceof Container) findAll((Container) x, k, l);
		}
		return l;
	}

	@Test
	public void loginWithoutAutoLoginSavesNoPassword() throws Throwable { // 5801's dialog, auto login unticked: the password was written to the config, and the remembered servers' saved ones were wiped
		File root = Files.createTempDirectory("rc").toFile();
		com.sun.net.httpserver.HttpServer hs = new reportcenter.ReportCenterStub(root, "demo", "pw7").start(0);
		com.brirotec.ide.common.ConfigFile cf = com.brirotec.ide.common.ConfigFile.getConfigFile();
		String node = cf.getConfigNode();
		cf.setConfigNode("REMOTE_SERVER/serveruser0"); // one server remembered with its password
		for (String a : "name=s0,user=u,password=p0,auto=true,url=http://127.0.0.1:9000/".split(",")) cf.setAttrValue(a.split("=")[0], a.split("=")[1]);
		for (int i = 1; i < 5; i++) cf.setAttrValue("REMOTE_SERVER/serveruser" + i, "url", "");
		cf.setConfigNode(node);
		String[] got = new String[2];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin d = new com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin();
			List<javax.swing.JComboBox> cs = findAll(d, javax.swing.JComboBox.class, new ArrayList<>()); // name, URL, user
			cs.get(0).setSelectedItem("rcp");
			cs.get(1).setSelectedItem("http://127.0.0.1:" + hs.getAddress().getPort() + "/");
			cs.get(2).setSelectedItem("demo");
			find(d, javax.swing.JPasswordField.class).setText("pw7");
			find(d, javax.swing.JCheckBox.class).setSelected(false); // auto login
			button(d, "登录(L)").doClick();
			com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin again = new com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin();
			got[0] = new String(find(again, javax.swing.JPasswordField.class).getPassword());
			find(again, javax.swing.JComboBox.class).setSelectedIndex(1); // the server remembered before
			got[1] = new String(find(again, javax.swing.JPasswordField.class).getPassword());
			again.dispose();
		});
		assertTrue(GV.getServerNames().contains("rcp"));
		javax.swing.SwingUtilities.invokeAndWait(() -> GV.fileTree.deleteServer(GV.getServer("rcp")));
		hs.stop(0);
		cf.setConfigNode(node);
		assertFalse(new String(Files.readAllBytes(new File(dir, "config/userconfig.xml").toPath())).contains("pw7"));
		assertEquals(",p0", got[0] + "," + got[1]);
	}

	@Test
	public void pseudoFieldKeepsItsType() throws Throwable { // a visit to a table stored its pseudo field's type as the grid's code (INTEGER came back as CHAR)
		LogicMetaData lmd = lmd();
		com.brirotec.dm.query.metadata.PseudoField p = new com.brirotec.dm.query.metadata.PseudoField(lmd);
		p.setName("tax");
		p.setSource("amt*2");
		p.setDataType(Types.INTEGER);
		lmd.getTableByName("orders").getPseudoFieldList().add(p);
		SheetMetaData s = new SheetMetaData(new File(dir, "pf.glmd").getPath(), lmd);
		frame.openSheet(s, true);
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			find(s, TableTree.class).setSelectionRow(1); // orders
			find(s, TableTree.class).setSelectionRow(2);
		});
		assertEquals(Types.INTEGER, s.getLogicMetaData().getTableByName("orders").getPseudoFieldList().get(0).getDataType());
		s.executeCmd((short) 5011);
		assertEquals(Types.INTEGER, IOUtil.readLogicMetaData(new File(dir, "pf.glmd").getPath()).getTableByName("orders").getPseudoFieldList().get(0).getDataType());
		assertTrue(close(s));
	}

	@Test
	public void importFileShowsEachRowsCharset() throws Throwable { // 5401's dialog: moving to another text file kept showing the last file's charset, and a later change wrote it into that file
		File d = new File(dir, "cs");
		d.mkdir();
		Files.write(new File(d, "a.txt").toPath(), "x\ty\n1\t2\n".getBytes());
		Files.write(new File(d, "b.txt").toPath(), "x\ty\n1\t2\n".getBytes());
		String[] got = new String[4];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			com.brirotec.ide.dfx.query.dialog.DialogAddTableSelectFile dlg = new com.brirotec.ide.dfx.query.dialog.DialogAddTableSelectFile(new java.util.Vector(), new LogicMetaData());
			FileSelect fs = find(dlg, FileSelect.class);
			fs.setDirectory(d.getPath());
			JTable t = find(fs, JTable.class);
			List<com.brirotec.ide.common.swing.JComboBoxEx> cs = findAll(dlg, com.brirotec.ide.common.swing.JComboBoxEx.class, new ArrayList<>()); // charset, separator
			t.setRowSelectionInterval(1, 1);
			t.setRowSelectionInterval(0, 0);
			cs.get(0).setSelectedIndex(1); // UTF8 for the first file
			t.setRowSelectionInterval(1, 1);
			got[0] = (String) cs.get(0).x_getSelectedItem();
			cs.get(1).setSelectedIndex(1); // a comma for the second file
			got[1] = fs.getConfig(1).getChartset();
			t.setRowSelectionInterval(0, 0);
			got[2] = (String) cs.get(0).x_getSelectedItem();
			got[3] = fs.getConfig(0).getChartset() + fs.getConfig(1).getSeperator();
			dlg.dispose();
		});
		assertEquals("GBK,GBK,UTF8,UTF8,", String.join(",", got));
	}

	@Test
	public void serverNodePresetPath() throws Throwable { // a path preset in the server-node chooser selects that folder (no node was selected, and reading it back threw)
		File root = Files.createTempDirectory("rc").toFile();
		new File(root, "a/b").mkdirs();
		com.sun.net.httpserver.HttpServer hs = new reportcenter.ReportCenterStub(root, "demo", "pw").start(0);
		com.brirotec.ide.custom.server.ReportCenterServer server = new com.brirotec.ide.custom.server.ReportCenterServer(); // as the login dialog logs in
		server.setUrl("http://127.0.0.1:" + hs.getAddress().getPort() + "/");
		server.setName("rcn");
		assertTrue(server.login("demo", "pw"));
		String[] got = new String[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> GV.fileTree.addServer(server));
		try {
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				com.brirotec.ide.dfx.query.dialog.remoteserver.DialogSelectServerNode d = new com.brirotec.ide.dfx.query.dialog.remoteserver.DialogSelectServerNode("rcn");
				d.refresh("rcn");
				d.setSelecedtNodePath("a/b");
				got[0] = d.getSelectedNodePath();
				d.dispose();
			});
		} finally {
			javax.swing.SwingUtilities.invokeAndWait(() -> GV.fileTree.deleteServer(server));
			hs.stop(0);
		}
		assertEquals("b", got[0]);
	}

	/** Double-clicks the file in the server tree, logged in to a stand-in serving its folder, as a user opens a server file. */
	static ILogicSheet openServerFile(File f) throws Throwable {
		com.sun.net.httpserver.HttpServer hs = new reportcenter.ReportCenterStub(f.getParentFile(), "demo", "pw").start(0);
		com.brirotec.ide.custom.server.ReportCenterServer server = new com.brirotec.ide.custom.server.ReportCenterServer();
		server.setUrl("http://127.0.0.1:" + hs.getAddress().getPort() + "/");
		server.setName("rco");
		assertTrue(server.login("demo", "pw"));
		try {
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				GV.fileTree.addServer(server);
				javax.swing.JTree t = (javax.swing.JTree) GV.fileTree;
				for (int i = 0; i < t.getRowCount(); i++) t.expandRow(i);
				for (int i = 0; i < t.getRowCount(); i++) {
					if (!t.getPathForRow(i).getLastPathComponent().toString().endsWith(f.getName())) continue;
					java.awt.Rectangle r = t.getRowBounds(i);
					t.dispatchEvent(new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + r.height / 2, 2, false, java.awt.event.MouseEvent.BUTTON1));
				}
			});
		} finally {
			javax.swing.SwingUtilities.invokeAndWait(() -> GV.fileTree.deleteServer(server));
			hs.stop(0);
		}
		assertTrue(GVGtm.activeSheet.getTitle(), GVGtm.activeSheet.getTitle().endsWith(f.getName()));
		return GVGtm.activeSheet;
	}

	@Test
	public void serverVisibilityOpensItsTables() throws Throwable { // a .gvsb opened from the server tree showed no tables, and an edit or save threw
		File f = new File(Files.createTempDirectory("rc").toFile(), "s.gvsb");
		assertTrue(new SheetVisibility(f.getPath(), GMGtm.createVisibility(lmd())).save());
		SheetVisibility s = (SheetVisibility) openServerFile(f);
		assertEquals(2, s.getVisibility().getTableVisibilityList().size());
		assertEquals(3, find(s, TableTree.class).getRowCount()); // the root and the two tables
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(s.saveOutStream(out)); // the server save
		assertArrayEquals(Files.readAllBytes(f.toPath()), out.toByteArray());
		assertTrue(close(s));
	}

	@Test
	public void serverDictionaryOpensItsItems() throws Throwable { // a .gdct opened from the server tree showed no table items, and its save threw
		File f = new File(Files.createTempDirectory("rc").toFile(), "s.gdct");
		assertTrue(new SheetDictionary(f.getPath(), GMGtm.createDictionary(lmd(), false)).save());
		SheetDictionary s = (SheetDictionary) openServerFile(f);
		assertEquals(3, find(s, TableTree.class).getRowCount()); // the root and the two tables
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(s.saveOutStream(out)); // the server save
		assertArrayEquals(Files.readAllBytes(f.toPath()), out.toByteArray());
		assertTrue(close(s));
	}

	@Test
	public void levelTableSheetEditsItsOwnTables() throws Throwable { // 5406's sheet held the same metadata: a table renamed there was renamed in the first sheet too
		SheetMetaData s = new SheetMetaData(new File(dir, "lv.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		s.executeCmd((short) 5406);
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		SheetMetaData lt = (SheetMetaData) GVGtm.activeSheet;
		TableTree tree = find(lt, TableTree.class);
		tree.setSelectionRow(1);
		find(find(lt, com.brirotec.ide.dfx.query.base.PanelTable.class), javax.swing.JTextField.class).setText("ord"); // the name
		tree.setSelectionRow(2);
		assertEquals("[ord, cust]", names(lt.getLogicMetaData()).toString());
		assertEquals("[orders, cust]", names(s.getLogicMetaData()).toString());
		lt.executeCmd((short) 5011);
		assertTrue(close(lt));
		assertTrue(close(s));
	}

	@Test
	public void visibilityOffersTheTablesFields() throws Throwable { // 5412's sheet: a table's invisible fields offered none of the table's fields
		SheetMetaData s = new SheetMetaData(new File(dir, "vf.glmd").getPath(), lmd());
		frame.openSheet(s, true);
		s.executeCmd((short) 5412);
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		SheetVisibility v = (SheetVisibility) GVGtm.activeSheet;
		find(v, TableTree.class).setSelectionRow(1); // orders
		JTable t = find(find(v, com.brirotec.ide.dfx.query.base.PanelTableVisibility.class), JTable.class);
		javax.swing.JComboBox<?> cb = (javax.swing.JComboBox<?>) ((javax.swing.DefaultCellEditor) t.getColumnModel().getColumn(1).getCellEditor()).getComponent();
		String got = "";
		for (int i = 0; i < cb.getItemCount(); i++) got += cb.getItemAt(i) + ",";
		assertEquals("oid,cid,amt,", got);
		v.setDataChanged(false);
		assertTrue(close(v));
		assertTrue(close(s));
	}
}
