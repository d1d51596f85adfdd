package com.brirotec.ide.common;

import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * The data sources of the desktop tools, kept in the config file's DATASOURCES node as
 * ds0..dsN = name|driver|url|user (the password is not stored).
 */
public class DataSourceListModel extends DefaultListModel {
	private static final long serialVersionUID = 1L;
	private static final String NODE = "DATASOURCES";

	public DataSourceListModel() {
		ConfigFile cf = ConfigFile.getConfigFile();
		if (cf == null) return;
		for (int i = 0;; i++) {
			String s = cf.getAttrValue(NODE, "ds" + i);
			if (s == null || s.length() == 0) break;
			String[] p = (s + "| | | ").split("\\|");
			addElement(new DataSource(p[0], p[1].trim(), p[2].trim(), p[3].trim(), null));
		}
	}

	public DataSource getDataSource(String name) {
		for (int i = 0; i < size(); i++) {
			DataSource ds = (DataSource) get(i);
			if (ds.getName().equals(name)) return ds;
		}
		return null;
	}

	public Vector listNames() {
		Vector v = new Vector();
		for (int i = 0; i < size(); i++) v.add(((DataSource) get(i)).getName());
		return v;
	}

	public void save() throws Exception {
		ConfigFile cf = ConfigFile.getConfigFile();
		for (int i = 0; i <= size(); i++) {
			DataSource ds = i < size() ? (DataSource) get(i) : null;
			cf.setAttrValue(NODE, "ds" + i, ds == null ? "" : ds.getName() + "|" + n(ds.getDriver()) + "|" + n(ds.getUrl()) + "|" + n(ds.getUser()));
		}
		cf.save();
	}

	private static String n(String s) {
		return s == null ? "" : s;
	}
}
