/*
 * Builds the list of data sources from two stores and writes it back to both. The constructor adds
 * GV.config's database entries, then reads ds0, ds1 and so on from the user config file until a
 * key is missing or empty, skipping names already listed. save writes the list back as numbered
 * entries ending with an empty one. It then rebuilds GV.config's database list from the list,
 * keeping each existing entry's other settings.
 */
package com.brirotec.ide.common;

import com.brirotec.common.DBConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * The data sources of the desktop tools: the database sources of the program config (GV.config), then those
 * of the user config file's DATASOURCES node (ds0..dsN = name|driver|url|user, no password) not named there.
 */
public class DataSourceListModel extends DefaultListModel {
	private static final long serialVersionUID = 1L;
	private static final String NODE = "DATASOURCES";

	public DataSourceListModel() {
		if (GV.config != null) {
			for (DBConfig db : GV.config.getDBList()) {
				addElement(new DataSource(db.getName(), db.getDriver(), db.getUrl(), db.getUser(), db.getPassword()));
			}
		}
		ConfigFile cf = ConfigFile.getConfigFile();
		if (cf == null) {
			return;
		}
		// Numbering must have no gaps: reading stops at the first missing or empty key, so entries
		// after a gap are never read.
		for (int i = 0;; i++) {
			String s = cf.getAttrValue(NODE, "ds" + i);
			if (s == null || s.length() == 0) {
				break;
			}
			// The padding guarantees at least four parts; for example "db|drv" becomes db, drv and
			// two blanks, which trim to empty texts.
			String[] p = (s + "| | | ").split("\\|");
			if (!listNames().contains(p[0])) { // a subclass's getDataSource expects its own entries
				// Entries from the file get a null password because the file stores none; the name
				// is used untrimmed.
				addElement(new DataSource(p[0], p[1].trim(), p[2].trim(), p[3].trim(), null));
			}
		}
	}

	/**
	 * A linear search by exact name: the first match wins, and the result is null when nothing
	 * matches.
	 */
	public DataSource getDataSource(String name) {
		for (int i = 0; i < size(); i++) {
			DataSource ds = (DataSource) get(i);
			if (ds.getName().equals(name)) {
				return ds;
			}
		}
		return null;
	}

	public Vector listNames() {
		Vector v = new Vector();
		for (int i = 0; i < size(); i++) {
			v.add(((DataSource) get(i)).getName());
		}
		return v;
	}

	public void save() throws Exception {
		ConfigFile cf = ConfigFile.getConfigFile();
		// The loop runs one past the end to write an empty ds<size> entry, which ends the list for
		// the constructor. For example, three sources write ds0 to ds2 and an empty ds3, so any
		// older ds4 onward is never read.
		for (int i = 0; cf != null && i <= size(); i++) {
			DataSource ds = i < size() ? (DataSource) get(i) : null;
			cf.setAttrValue(NODE, "ds" + i, ds == null ? "" : ds.getName() + "|" + n(ds.getDriver()) + "|" +
					n(ds.getUrl()) + "|" + n(ds.getUser()));
		}
		if (cf != null) {
			cf.save();
		}
		if (GV.config == null) {
			return;
		}
		// the program config holds the sources as the designer's data-source command writes them back
		List<DBConfig> dbs = new ArrayList<DBConfig>();
		// Sources removed from the list disappear from GV.config, and the list's order becomes the
		// config's order.
		for (int i = 0; i < size(); i++) {
			DataSource ds = (DataSource) get(i);
			DBConfig db = new DBConfig();
			// Starting from a copy of the config with the same name keeps settings this model does
			// not edit; if several configs match, the last one wins.
			for (DBConfig old : GV.config.getDBList()) {
				if (ds.getName().equals(old.getName())) {
					db = new DBConfig(old);
				}
			}
			db.setName(ds.getName());
			db.setDriver(ds.getDriver());
			db.setUrl(ds.getUrl());
			db.setUser(ds.getUser());
			db.setPassword(ds.getPassword());
			dbs.add(db);
		}
		GV.config.setDBList(dbs);
	}

	private static String n(String s) {
		return s == null ? "" : s;
	}
}
