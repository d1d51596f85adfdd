/*
 * Fills three source dialogs, for an SQL query, a composite table file and a text file. Pressing
 * refresh in each must read the field names from the source itself, and for the composite table
 * its keys as well. The in-memory database is registered twice under the same name d: once as a
 * session factory and once as a data source in GV.dsModel.
 */
package com.brirotec.ide.btx.dialog;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSessionFactory;
import com.brirotec.dm.Env;
import com.brirotec.dm.Table;
import com.brirotec.dw.GroupTable;
import com.brirotec.ide.btx.meta.BCtxConfig;
import com.brirotec.ide.btx.meta.ExportConfig;
import com.brirotec.ide.btx.meta.SQLConfig;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.DataSourceListModel;
import com.brirotec.ide.common.GV;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.junit.Test;

/** A source defined in its dialog takes its fields (and keys) from the source itself. */
public class DialogSrcConfigTest {
	@Test
	public void queryAndCompositeTableFieldsAreRead() throws Exception {
		// Needs a display; on a headless machine the check is skipped.
		assumeFalse(GraphicsEnvironment.isHeadless());
		DriverManager.getConnection("jdbc:hsqldb:mem:dlg", "SA", "").createStatement()
				.execute("CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(9))");
		DBConfig cfg = new DBConfig();
		cfg.setUrl("jdbc:hsqldb:mem:dlg");
		cfg.setUser("SA");
		cfg.setPassword("");
		Env.setDBSessionFactory("d", new DBSessionFactory(cfg));
		// The model is created only when nothing has set it yet.
		if (GV.dsModel == null) GV.dsModel = new DataSourceListModel();
		GV.dsModel.addElement(new DataSource("d", null, "jdbc:hsqldb:mem:dlg", "SA", ""));
		DialogSQLConfig ds = new DialogSQLConfig(new ArrayList<String>(), new ExportConfig());
		SQLConfig q = new SQLConfig();
		q.setName("q");
		q.setDB("d");
		q.setSQL("SELECT NAME, ID FROM T");
		ds.setConfig(q);
		// An action event whose source is the refresh button acts as a click on it.
		ds.actionPerformed(new ActionEvent(ds.refresh, 0, ""));
		// Fields come back in the query's select order, NAME before ID, not in the table's column
		// order.
		assertEquals("[NAME, ID]", ds.getConfig().getFields().toString());

		File ctx = new File(Files.createTempDirectory("dlg").toFile(), "c.ctx");
		// The table is left empty, so only its structure is read: fields id and name and key id.
		GroupTable gt = GroupTable.create(ctx, new String[] { "id", "name" }, 1);
		gt.getBaseTable().append(new Table(new String[] { "id", "name" }));
		gt.save();
		DialogBCtxConfig db = new DialogBCtxConfig(new ArrayList<String>());
		BCtxConfig bc = new BCtxConfig();
		bc.setName("c");
		bc.setFileName(ctx.getPath());
		db.setConfig(bc);
		db.actionPerformed(new ActionEvent(db.refresh, 0, ""));
		BCtxConfig got = (BCtxConfig) db.getConfig();
		assertEquals("[id, name]", got.getFields().toString());
		assertEquals("[id]", got.getKeys().toString());

		File txt = new File(ctx.getParentFile(), "orders.txt");
		Files.write(txt.toPath(), "oid\tamt\n1\t5\n".getBytes());
		DialogTxtConfig dt = new DialogTxtConfig(new ArrayList<String>());
		com.brirotec.ide.btx.meta.TxtConfig tc = new com.brirotec.ide.btx.meta.TxtConfig();
		tc.setFileName(txt.getPath());
		// setDefaultName runs before the config is set; after refresh the source is named orders,
		// after its file.
		dt.setDefaultName();
		dt.setConfig(tc);
		// Clicking refresh reads the header line for the field names.
		dt.refresh.doClick();
		assertEquals("orders", dt.getConfig().getName());
		assertEquals("[oid, amt]", dt.getConfig().getFields().toString());
	}
}
