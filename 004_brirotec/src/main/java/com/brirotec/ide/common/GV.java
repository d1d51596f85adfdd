/*
 * Holds the desktop tools' shared objects in static fields, so any class can reach the main frame,
 * the menu bar, the active sheet, the toolbars, the config and the copied cells without being
 * handed them. Nothing here sets them or orders their use.
 */
package com.brirotec.ide.common;

import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.common.dialog.DialogMemory;
import com.brirotec.ide.custom.IResourceTree;
import com.brirotec.ide.custom.Server;

import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.JToolBar;

/** The desktop tools' shared state. */
public class GV {
	public static AppFrame appFrame;
	public static PrjxAppMenu appMenu;
	public static IPrjxSheet appSheet;
	public static JToolBar appTool;
	public static ToolBarPropertyBase toolBarProperty;
	public static ToolBarWindow toolWin;
	public static BrirotecConfig config;
	/** The cells last copied or cut. */
	public static CellSelection cellSelection;
	/**
	 * True while a cell is being edited; it starts false.
	 */
	public static boolean isCellEditing = false;
	public static DialogMemory dialogMemory;
	/**
	 * Starts at the user's home directory.
	 */
	public static String lastDirectory = System.getProperty("user.home");
	public static DataSourceListModel dsModel;
	public static JTextArea consoleTextArea;
	/** Device stamp shown in the title, see GM.loadStamp. */
	public static String STAMP;
	/** The file tree holding the file-centre servers logged in to. */
	public static IResourceTree fileTree;

	/**
	 * Builds a new vector on every call, holding the server names in the tree's list order. It is
	 * empty when there is no tree or the tree has no server list.
	 */
	public static Vector<String> getServerNames() {
		Vector<String> v = new Vector<String>();
		if (fileTree != null && fileTree.getServerList() != null)
			for (Server s : fileTree.getServerList()) {
				v.add(s.getName());
			}
		return v;
	}
}
