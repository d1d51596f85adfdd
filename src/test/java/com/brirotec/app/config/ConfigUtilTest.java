/*
 * Round-trips a BrirotecConfig through ConfigUtil.write and load and checks that every setting
 * survives. It also checks that the loaded auto-connect list opens and closes the HSQL in-memory
 * database.
 */
package com.brirotec.app.config;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBTypes;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.util.DatabaseUtil;

public class ConfigUtilTest {
	@Test
	public void writeThenLoadKeepsSettings() throws Exception {
		BrirotecConfig c = new BrirotecConfig();
		c.setMainPath("main");
		c.setDateFormat("dd.MM.yyyy");
		c.setDfxPathList(Arrays.asList("p1", "p2"));
		DBConfig db = new DBConfig(DBTypes.HSQL);
		db.setName("demo");
		db.setUrl("jdbc:hsqldb:mem:cfgtest");
		db.setUser("SA");
		db.setAddTilde(true);
		c.getDBList().add(db);
		c.getAutoConnectList().add("demo");
		File f = File.createTempFile("brirotecConfig", ".xml");
		f.deleteOnExit();
		ConfigUtil.write(f.getPath(), c);
		// start.home is the temp file's folder, so the relative main path "main" is resolved
		// against it during load.
		System.setProperty("start.home", f.getParent());
		BrirotecConfig r = ConfigUtil.load(f.getPath(), (byte) 1);
		// Cleared right after load; Env.getMainPath is checked later, so load must already have
		// fixed the absolute path.
		System.clearProperty("start.home");
		assertEquals("main", r.getMainPath());
		assertEquals(new File(f.getParent(), "main").getPath(), Env.getMainPath());
		Context ctx = new Context();
		// Opens the "demo" session in ctx from its loaded DBConfig; closeAutoDBs then closes it.
		DatabaseUtil.connectAutoDBs(ctx, r.getAutoConnectList());
		assertFalse(ctx.getDBSession("demo").isClosed());
		DatabaseUtil.closeAutoDBs(ctx);
		assertTrue(ctx.getDBSession("demo").isClosed());
		assertEquals("dd.MM.yyyy", r.getDateFormat());
		assertEquals(Arrays.asList("p1", "p2"), r.getDfxPathList());
		DBConfig d = r.getDBList().get(0);
		assertEquals(DBTypes.HSQL, d.getDBType());
		assertEquals("jdbc:hsqldb:mem:cfgtest", d.getUrl());
		assertTrue(d.isAddTilde());
		assertEquals(Arrays.asList("demo"), r.getAutoConnectList());
	}
}
