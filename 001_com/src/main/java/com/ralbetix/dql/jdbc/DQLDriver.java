/*
 * Registers itself with DriverManager when the class loads, then turns a matching url into a
 * DQLConnection. It splits the query part into key-value pairs, loads the config, optionally
 * installs a published .glmd, and reads the logic metadata the connection will query.
 */
package com.ralbetix.dql.jdbc;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.query.utils.IOUtil;
import com.ralbetix.jdbc.InternalDriver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The in-process DQL driver for "jdbc:ralbetix:dql://lmd=file.glmd&config=config.xml" (a value may
 * stand in [ ]; relative names are found as engine files are). config is put in force (main path of
 * the .ctx data, data sources); lmd is the logic metadata that the statements query. A .glmd given
 * in the info under "" (the designer's publish) is read and checked, then written over the lmd
 * file, or queried itself when the url names no lmd.
 */
public class DQLDriver extends InternalDriver {
	public static final String PREFIX = "jdbc:ralbetix:dql://";

	static {
		try {
			DriverManager.registerDriver(new DQLDriver());
		} catch (SQLException e) {
			// A failed registration makes class initialization fail rather than leaving an
			// unregistered driver.
			throw new RuntimeException(e);
		}
	}

	public java.sql.Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			// Returning null for a foreign url lets DriverManager try other drivers.
			return null;
		}
		Map<String, String> p = new HashMap<String, String>();
		for (String s : url.substring(PREFIX.length()).split("&")) {
			int i = s.indexOf('=');
			if (i > 0) {
				// Pieces without '=', or starting with it, are dropped, and a repeated key keeps
				// its last value. One pair of outer brackets is stripped, so lmd=[demo.glmd] gives
				// demo.glmd.
				p.put(s.substring(0, i).trim(), s.substring(i + 1).trim().replaceAll("^\\[(.*)\\]$", "$1"));
			}
		}
		String cfg = p.get("config"), lmd = p.get("lmd"), up = info == null ? null : info.getProperty("");
		try {
			if (cfg != null) {
				cfg = new LocalFile(cfg, "s").getFile().getPath();
				ConfigUtil.load(cfg, (byte) 1);
			}
			if (up != null) {
				// Reading the published file first means a file that fails to read throws before
				// the lmd file is overwritten.
				IOUtil.readLogicMetaData(up);
				if (lmd == null) {
					lmd = up;
				} else {
					Files.copy(Paths.get(up), new LocalFile(lmd, "s").getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			if (lmd == null) {
				throw new SQLException("No lmd in " + url);
			}
			DQLConnection con = new DQLConnection(this, cfg,
					IOUtil.readLogicMetaData(new LocalFile(lmd, "s").getFile().getPath()));
			con.setUrl(url);
			con.setInfo(info);
			if (info != null) {
				con.setUsername(info.getProperty("user"));
			}
			return con;
		} catch (SQLException e) {
			// SQLExceptions pass through unchanged; anything else is wrapped below with its
			// message and cause.
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(PREFIX);
	}
}
