/*
 * Holds the designer's static shared state on top of the inherited IDE state: the frames, the
 * console, the data sources and the resource tree of servers. The server lookups all read
 * fileTree's server list. Until a tree with a server list is set, they give null or an empty
 * result.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.app.common.Section;
import com.brirotec.common.DBConfig;
import com.brirotec.ide.custom.FileInfo;
import com.brirotec.ide.custom.IResourceTree;
import com.brirotec.ide.custom.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;

/** The designer's shared state: the IDE's GV, with the designer's own frame and menu. */
public class GV extends com.brirotec.ide.common.GV {
	public static AppFrame appFrame;
	public static AppMenu appMenu;
	public static List<JFrame> allFrames = new ArrayList<JFrame>();
	public static String autoConnectDSName, autoOpenFileName;
	public static DialogConsole console;
	/** What the console dialog shows; GTM.holdConsole replaces it with one that captures the output. */
	public static JTextArea consoleTextArea = new JTextArea();
	public static DataSource dsActive;
	public static DataSourceListModel dsModel;
	public static HashMap<String, DataSourceListModel> dsModelRemote;
	/** Extensions of the recent files, most recent first. */
	public static Section fileExtNames = new Section();
	public static IResourceTree fileTree;
	public static String selectServer;
	public static boolean useReportCenter = false;

	/**
	 * Searches the server list in order for an exact, case-sensitive name, and the first match
	 * wins. It returns null when there is no tree, no list or no match.
	 */
	public static Server getServer(String name) {
		if (fileTree == null || fileTree.getServerList() == null) {
			return null;
		}
		for (Server s : fileTree.getServerList())
			if (s.getName().equals(name)) {
				return s;
			}
		return null;
	}

	public static Vector<String> getServerNames() {
		// Names come in list order. The result is an empty Vector, never null, when no tree or
		// list is set.
		Vector<String> v = new Vector<String>();
		if (fileTree != null && fileTree.getServerList() != null)
			for (Server s : fileTree.getServerList()) {
				v.add(s.getName());
			}
		return v;
	}

	/** The data sources the server offers. */
	public static DataSourceListModel getServerDataSourceListModel(Server server) {
		// Builds a new model on every call, so editing it leaves GV.dsModel alone. Each DBConfig
		// becomes a DataSource with its name, driver, URL, user and password in that order. A
		// server with no config list gives an empty model.
		DataSourceListModel m = new DataSourceListModel();
		m.clear();
		List<DBConfig> l = server.getDBConfigList();
		if (l != null) {
			for (DBConfig c : l) {
				m.addElement(new DataSource(c.getName(), c.getDriver(), c.getUrl(), c.getUser(), c.getPassword()));
			}
		}
		return m;
	}

	/** Server path of a tree node: the name of its FileInfo (the file centre lists full paths), else the root. */
	public static String getServerPath(DefaultMutableTreeNode node) {
		Object o = node.getUserObject();
		// Any other user object, null included, maps to the root "/".
		return o instanceof FileInfo ? ((FileInfo) o).getFilename() : "/";
	}
}
