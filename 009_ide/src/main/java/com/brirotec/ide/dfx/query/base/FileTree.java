/*
 * A Swing tree that lists the files of connected remote servers and lets the user open, save,
 * upload and manage them from right-click menus. Servers enter through addServer and leave through
 * deleteServer, both of which keep the list in serverList and rebuild nodes under serverRoot
 * through loadChildren. Expanding a node lists that directory from its server and one further
 * level of subdirectories, with directories placed before sheet files. Opening a file registers
 * its sheet with the application frame under a "serverName:path" key, and saving and the enabled
 * state of the Save item look the sheet up by the same key. Most interactions also write the
 * node's server name into the shared GV.selectServer field, which other code uses as the current
 * server.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.custom.FileInfo;
import com.brirotec.ide.custom.IResourceTree;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.GTM;
import com.brirotec.ide.dfx.query.GVGtm;
import com.brirotec.ide.dfx.query.ILogicSheet;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.DataSourceListModel;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.custom.ICustomSheet;
import com.brirotec.ide.dfx.query.custom.IDataSourceEditor;
import com.brirotec.ide.dfx.query.dialog.DialogDataSource;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogout;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterUploadFile;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogInputDirName;
import com.brirotec.ide.dfx.query.swing.TristateCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree's own root, serverRoot, holds one child per server, and each server's files and folders
 * hang below it. Nodes built for servers and server files are created with type 2, and nodes built
 * from local paths are created with type 1.
 */
public class FileTree extends JTree implements IResourceTree {
	private static final long serialVersionUID = 1L;
	/**
	 * It is declared before the static title strings below because they call it while the class
	 * initialises, and Java runs static initialisers in textual order.
	 */
	private static MessageManager messageManager = IdeCommonMessage.get();
	/** “服务器文件树”根节点 */
	protected FileTreeNode serverRoot;
	/** 服务文件树中根节点文字 */
	private static final String serverFileTreeTitle = messageManager.getMessage("filetree.serverfiletree");
	/** 没有远程服务器文件树时显示的标题 */
	private static final String noServerFileTreeTitle = messageManager.getMessage("filetree.noserverfiletree");

	/** 没有展开 */
	private final String notExpandMarker = "NOT_EXPAND";
	private boolean expandOnLoad = true;

	
	/**
	 * Builds the tree with a placeholder root that shows the no-server title. It also wires the
	 * renderer, single selection, mouse handling and a will-expand listener that loads directories
	 * the first time they are opened.
	 */
	public FileTree() {
		serverRoot = new FileTreeNode("", (byte) 2);
		serverRoot.setDir(true);
		serverRoot.setTitle(noServerFileTreeTitle);
		serverRoot.setExpanded(true);

		// nodeChanged and nodeStructureChanged cast the model to DefaultTreeModel, so the model
		// must stay of that class.
		setModel(new DefaultTreeModel(serverRoot));
		setCellRenderer(new FileTreeRenderer());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		// Single selection keeps getActiveNode and the popup menu working on exactly one node.
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);

		addMouseListener(new mTree_mouseAdapter());
		// 展开树事件
		addTreeWillExpandListener(new TreeWillExpandListener() {
			// Runs before the tree shows the new rows, so children loaded here appear in the same
			// expansion without a second click.
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				// 获取加载项目节点
				TreePath path = event.getPath();
				if (path == null)
					return;

				// The null check on node below comes after this cast and after the user-object
				// test, so a path always ends in a FileTreeNode in practice.
				FileTreeNode node = (FileTreeNode) path.getLastPathComponent();

				if (node.getUserObject() instanceof Server
						|| node.getUserObject() instanceof FileInfo) {
					GV.selectServer = node.getServerName();
				}

				// 尚未加载时才加载子节点
				if (node != null && !node.isLoaded()) {
					loadChildren(node, true);
					node.setExpanded(true);
					// The children were replaced directly on the node, so the model has to be told
					// the whole subtree changed or the view keeps stale rows.
					nodeStructureChanged(node);
				}
			}

			// Only the node's own expanded flag is cleared; saveExpandState reads that flag, so a
			// collapsed node is left out of the saved state.
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				// 获取加载项目节点
				TreePath path = event.getPath();
				if (path == null)
					return;

				FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
				if (node != null) {
					node.setExpanded(false);
				}
			}
		});
	}

	/**
	 * 保存在文件树中展开树节点的状态
	 */
	public void saveExpandState(int dl) {
		// Stores the divider position dl and a comma-separated list of expanded nodes into
		// ConfigOptions and writes the config. Any error is printed and swallowed, so callers
		// never see a failure.
		try {
			// 保存分割线的位置
			ConfigOptions.iFileTreeLocation = new Integer(dl);

			// Row 0 is the root row; when it is collapsed only the marker string is stored and the
			// per-node list is skipped.
			if (!isExpanded(0)) {
				ConfigOptions.sFileTreeExpand = notExpandMarker;
				ConfigOptions.save();
				return;
			}

			// The string starts with the root's name, then adds "," plus getFullPath for each node
			// whose expanded flag is set. Swing's depthFirstEnumeration visits children before
			// parents, so the root itself, if flagged, comes last.
			StringBuffer buf = new StringBuffer();
			buf.append(serverRoot.getName());
			Enumeration em = serverRoot.depthFirstEnumeration();
			while (em.hasMoreElements()) {
				FileTreeNode node = (FileTreeNode) em.nextElement();
				if (node.isExpanded()) {
					buf.append(",");
					buf.append(node.getFullPath());
				}
			}
			ConfigOptions.sFileTreeExpand = buf.toString();
			ConfigOptions.save();

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The local flag is ignored. A server refresh rebuilds every server node, passing "/" as the
	 * name to expand, which only matches a server actually named "/".
	 */
	public synchronized void refresh(boolean local, boolean server) {
		if (server)
			refreshServer("/", true);
	}

	/**
	 * 
	 * @param serverName
	 *            需要展开的服务器名
	 * @param allRefresh
	 *            true表示：全部重新刷新；false表示：只刷新指定的服务器
	 */
	public synchronized void refreshServer(String serverName, boolean allRefresh) {
		// With no servers registered nothing happens, so the root keeps whatever title and
		// children it already has.
		if (serverList == null || serverList.size() <= 0)
			return;
		if (allRefresh) {

			// Full refresh: all server nodes are discarded and recreated from serverList, which
			// means any loaded subtrees and expanded flags below them are lost.
			serverRoot.removeAllChildren();

			for (int i = 0; i < serverList.size(); i++) {
				Server server = serverList.get(i);
				if (server == null) {
					continue;
				}

				FileTreeNode serverNode = new FileTreeNode(server, (byte) 2);
				serverNode.setDir(true);
				// Server nodes built here show "name : url", while addServer and loadChildren on
				// the root title them with the name alone.
				serverNode.setTitle(server.getName() + " : " + server.getUrl());
				serverNode.setServerName(server.getName());
				if (StringUtils.isValidString(serverName)
						&& serverName.equals(server.getName())) {
					serverNode.setExpanded(true);
				} else {
					serverNode.setExpanded(false);
				}
				// loadChildren sets the expanded flag to true whenever the server returns any
				// files, so the false set just above only survives for servers with an empty
				// listing.
				loadChildren(serverNode, true);
				serverRoot.add(serverNode);
			}
		} else {
			// Partial refresh looks only at the first server node under the root and reloads it
			// when its server name equals serverName. Other server nodes are not checked, and the
			// model is not notified here.
			int count = serverRoot.getChildCount();
			if (count > 0) {
				Enumeration children = serverRoot.children();
				if (children.hasMoreElements()) {
					FileTreeNode serverNode = (FileTreeNode) children.nextElement();
					if (StringUtils.isValidString(serverName)
							&& serverName.equals(serverNode.getServerName())) {
						serverNode.setExpanded(true);
						loadChildren(serverNode, true);
						return;
					}
				}
			}

		}
	}

	/**
	 * Replaces the children of serverNode according to its user object. A Server lists its top
	 * level through listFiles(null), and a FileInfo lists the path GV.getServerPath builds for the
	 * node. Any other node, such as the root, gets one node per registered server. When first is
	 * true, each directory found is itself loaded once more with first false, so the tree shows
	 * one extra level below the listed directory.
	 */
	private void loadChildren(FileTreeNode serverNode, boolean first) {
		serverNode.removeAllChildren();

		if (serverNode != null && serverNode.getUserObject() instanceof Server) {
			Server server = (Server) serverNode.getUserObject();
			if (server == null)
				return;

			// A null argument is what this code uses to request the server's top-level listing;
			// FileInfo nodes pass a path instead.
			List<FileInfo> files = server.listFiles(null);
			// An empty or null listing returns early with the children already cleared and the
			// loaded flag left as it was.
			if (files == null || files.size() == 0) {
				return;
			}
			serverNode.setExpanded(true);

			// 先写入目录
			for (FileInfo fileInfo : files) {
				if (fileInfo == null)
					continue;

				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName))
					continue;

				FileTreeNode node = new FileTreeNode(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setServerName(server.getName());
				boolean isDir = fileInfo.isDirectory();
				if (isDir) {
					node.setDir(isDir);
					// A directory starts unloaded, so the will-expand listener lists it from the
					// server when the user opens it.
					node.setLoaded(false);
					serverNode.add(node);
					if (first) {
						// Recursing with first false loads only one level down; without this guard
						// the whole server tree would be walked at once.
						loadChildren(node, false);
					}
				}
			}

			// 再写入指定后缀名的文件
			for (FileInfo fileInfo : files) {
				if (fileInfo == null || !StringUtils.isValidString(fileInfo.getFilename())) {
					continue;
				}

				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName)) {
					continue;
				}

				FileTreeNode node = new FileTreeNode(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setServerName(server.getName());
				boolean isDir = fileInfo.isDirectory();
				// Only non-directory entries whose names pass isSheetFile are shown; any other
				// file on the server is left out of the tree.
				if (!isDir && isSheetFile(fileName)) {
					node.setDir(isDir);
					serverNode.add(node);
				}
			}

		} else if (serverNode != null && serverNode.getUserObject() instanceof FileInfo) {
			FileInfo file = (FileInfo) serverNode.getUserObject();

			// A FileInfo does not carry its server, so the server is found by the name stored on
			// the node when it was created.
			Server server = GV.getServer(serverNode.getServerName());
			if (server == null)
				return;

			// The path passed to listFiles comes from GV.getServerPath, the same helper openNode
			// and the save actions use, so listing and file access agree on path form.
			String p = GV.getServerPath(serverNode);
			List<FileInfo> subFiles = server.listFiles(p);
			if (subFiles == null || subFiles.size() <= 0)
				return;

			serverNode.removeAllChildren();

			// 先写入目录
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null)
					continue;

				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName))
					continue;

				FileTreeNode node = new FileTreeNode(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setServerName(server.getName());

				boolean isDir = fileInfo.isDirectory();
				if (isDir) {
					node.setDir(isDir);
					node.setLoaded(false);
					serverNode.add(node);
					if (first) {
						loadChildren(node, false);
					}
				}
			}

			// 再写入指定后缀名的文件
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null){
					continue;
				}
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName)){
					continue;
				}

				FileTreeNode node = new FileTreeNode(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setServerName(server.getName());

				boolean isDir = fileInfo.isDirectory();
				if (!isDir && isSheetFile(fileName)) {
					node.setDir(isDir);
					serverNode.add(node);
				}
			}
		} else if (serverList != null && serverList.size() > 0) {
			for (Server server : serverList){
				FileTreeNode sn = new FileTreeNode(server, (byte) 2);
				sn.setDir(true);
				sn.setExpanded(true);

				sn.setTitle(server.getName());
				sn.setServerName(server.getName());
				serverRoot.add(sn);
				serverRoot.setTitle(serverFileTreeTitle);
				loadChildren(sn, true);
			}
		} else {
			// Reached only when there are no registered servers; the node falls back to the
			// no-server title.
			serverNode.setTitle(noServerFileTreeTitle);
		}
		// Every path that gets this far leaves the node marked unloaded; the early returns above
		// skip this line.
		serverNode.setLoaded(false);
	}

	/**
	 * 判断文件是否为报表文件 文件名后缀为gdct、gvsb、glmd、glxc
	 * @param fileName
	 * @return
	 */
	private boolean isSheetFile(String fileName) {
		// Null or invalid names are never sheet files.
		if (!StringUtils.isValidString(fileName)) {
			return false;
		}
		// 文件后缀为gdct、gvsb、glmd、glxc
		return fileName.endsWith("gdct") || fileName.endsWith("gvsb") || fileName.endsWith("glmd") || fileName.endsWith("glxc");
	}

	/**
	 * 选中后显示节点
	 * 
	 * @param node
	 */
	public void showNode(FileTreeNode node) {
	}

	/**
	 * 创建右键菜单
	 */
	public JPopupMenu getPopupMenu(FileTreeNode node) {
		JPopupMenu popMenu = new JPopupMenu();
		MenuListener menuListener = new MenuListener(node);
		byte type = node.getType();
		if (type == 2) {
			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				GV.selectServer = node.getServerName();
			}

			// 服务器根节点
			if (node.getLevel() == 0) {
				popMenu.add(getMenuItem(ACTION_SERVER_LOGIN, menuListener));
				popMenu.add(getMenuItem(ACTION_REFRESH, menuListener));
				return popMenu;
			} else if (node.getLevel() == 1) {
				popMenu.add(getMenuItem(ACTION_SERVER_LOGOUT, menuListener));
				popMenu.add(getMenuItem(ACTION_CONNECT_DATASOURCE, menuListener));
				popMenu.add(getMenuItem(ACTION_UPLOAD_FILE, menuListener));
				popMenu.add(getMenuItem(ACTION_REFRESH, menuListener));
				return popMenu;
			}

			if (node.isDir()) {
				popMenu.add(getMenuItem(ACTION_UPLOAD_FILE, menuListener));
				popMenu.add(getMenuItem(ACTION_REFRESH, menuListener));
			} else {
				popMenu.add(getMenuItem(ACTION_OPEN, menuListener));
				JMenuItem saveMenu =getMenuItem(ACTION_SAVE, menuListener);
				popMenu.add(saveMenu);
				
				// 文件已打开时保存才可用
				Object o=null;
				// Save is enabled only when the frame already holds a sheet under this node's
				// "serverName:path" key, which is the key openNode registers, so a file must be
				// opened from this tree before it can be saved.
				if (GV.appFrame instanceof GTM) {
					o=((GTM)GV.appFrame).getSheet(getSheetKey(node));
				}
				if (o!=null) {
					saveMenu.setEnabled(true);
				}else{
					saveMenu.setEnabled(false);
				}
			}
		}
		// Nodes of any other type get an empty, non-null menu.
		return popMenu;
	}

	/* 定义右键菜单事件 */
	/** 打开文件 */
	private static final byte	ACTION_OPEN						= 0x01;
	/** 打开文件所在目录 */
	private static final byte	ACTION_OPEN_DIR					= 0x02;
	/** 定位到文件所在目录 */
	private static final byte	ACTION_OPEN_FILE_DIR			= 0x03;
	/** 刷新显示 */
	private static final byte	ACTION_REFRESH					= 0x04;
	/** 添加项目 */
	private static final byte	ACTION_ADD_TREE					= 0x0a;
	/** 添加子节点 */
	private static final byte	ACTION_ADD_NODE					= 0x0b;
	/** 删除项目 */
	private static final byte	ACTION_DELETE_TREE				= 0x0c;
	/** 删除节点 */
	private static final byte	ACTION_DELETE_NODE				= 0x0d;
	/** 重命名节点 */
	private static final byte	ACTION_EDIT						= 0x0e;
	/** 上移节点 */
	private static final byte	ACTION_MOVE_UP					= 0x10;
	/** 下移节点 */
	private static final byte	ACTION_MOVE_DOWN				= 0x11;

	/** 服务器登录 */
	private static final byte	ACTION_SERVER_LOGIN				= 0x14;
	/** 服务器登出 */
	private static final byte	ACTION_SERVER_LOGOUT			= 0x15;
	/** 保存文件 */
	private static final byte	ACTION_SAVE						= 0x16;
	/** 另存文件 */
	private static final byte	ACTION_SAVE_AS					= 0x17;

	/**
	 * Each action code becomes the menu item's name as a decimal string, and MenuListener parses
	 * it back with Byte.parseByte. For example ACTION_SAVE, 0x16, is named "22".
	 */
	private static final byte	ACTION_UPLOAD_FILE				= 0x18;
	/** 连接数据源 */
	private static final byte	ACTION_CONNECT_DATASOURCE		= 0x19;

	/**
	 * These three codes name the items of getAddNodeMenu; getMenuItemInfo has no entry for them,
	 * so getMenuItem returns null for them.
	 */
	private static final byte	ACTION_ADD_REPORT				= 0x1f;
	private static final byte	ACTION_ADD_REPORT_GROUP			= 0x20;
	private static final byte	ACTION_ADD_FILL_SHEET			= 0x21;

	/** 视结点类型：根结点 */
	private static final byte	NODE_TYPE_ROOT					= 0x00;
	/** 视结点类型：本地文件结点 */
	private static final byte	NODE_TYPE_LOCAL					= 0x01;

	// 默认目录名
	private static final String		newDirDefaultName				= messageManager.getMessage("filetree.newdirectorydefaultname");

	// 默认文件名
	private static final String		newFileDefaultName				= messageManager.getMessage("filetree.newfiledefaultname");

	// 报表类型定义
	private static final String		REPORT_TYPE_NORMAL				= "普通报表";

	// 填报表
	private static final String		REPORT_TYPE_FILL				= "填报表";

	// 报表组
	private static final String		REPORT_TYPE_GROUP				= "报表组";

	/**
	 * Set by rpx_, sht_ and rpg_actionPerformed from the new-sheet popup and read when a local
	 * sheet is added, where it picks the file extension.
	 */
	private String					newSheetType					= REPORT_TYPE_NORMAL; // 默认新建报表类型

	/**
	 * Returns null for an action that getMenuItemInfo does not know, so callers adding the result
	 * must only pass codes it covers.
	 */
	public static JMenuItem getMenuItem(byte action, ActionListener al) {
		String[] texts = FileTree.getMenuItemInfo(action);
		if (texts == null) {
			return null;
		}
		final String text = texts[0];
		String imgPath = texts[1];
		final JMenuItem mi = new JMenuItem(text);
		mi.setName(action + "");
		if (imgPath != null) {
			// The image name from getMenuItemInfo is resolved against this fixed resource folder.
			mi.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/" + imgPath));
		}
		mi.addActionListener(al);
		return mi;
	}

	/** 菜单项的文字和图标文件名 */
	private static String[] getMenuItemInfo(byte action) {
		// Returns {menu text, icon file name}; the text comes from the message bundle, and any
		// action without a case, including the add-report codes, yields null.
		switch (action) {
		case ACTION_OPEN_FILE_DIR:
			return new String[] { messageManager.getMessage("filetree.openfiledir"), "m_load.gif" };
		case ACTION_OPEN_DIR:
			return new String[] { messageManager.getMessage("filetree.opendir"), "m_load.gif" };
		case ACTION_ADD_TREE:
			return new String[] { messageManager.getMessage("filetree.addtree"), "plus.png" };
		case ACTION_DELETE_TREE:
			return new String[] { messageManager.getMessage("filetree.deletetree"), "m_delete.gif" };
		case ACTION_ADD_NODE:
			return new String[] { messageManager.getMessage("filetree.addnode"), "m_addnode.gif" };
		case ACTION_DELETE_NODE:
			return new String[] { messageManager.getMessage("filetree.deletenode"), "m_deletenode.gif" };
		case ACTION_EDIT:
			return new String[] { messageManager.getMessage("filetree.edit"), "m_editor.gif" };
		case ACTION_OPEN:
			return new String[] { messageManager.getMessage("filetree.open"), "m_open.gif" };
		case ACTION_SAVE:
			return new String[] { messageManager.getMessage("filetree.save"), "m_save.gif" };
		case ACTION_SAVE_AS:
			return new String[] { messageManager.getMessage("filetree.saveas"), "m_saveas.gif" };
		case ACTION_MOVE_UP:
			return new String[] { messageManager.getMessage("filetree.moveup"), "m_shiftup.gif" };
		case ACTION_MOVE_DOWN:
			return new String[] { messageManager.getMessage("filetree.movedown"), "m_shiftdown.gif" };
		case ACTION_REFRESH:
			return new String[] { messageManager.getMessage("filetree.refresh"), "m_refresh.gif" };

		case ACTION_SERVER_LOGIN:
			return new String[] { messageManager.getMessage("filetree.serverlogin"), "m_login.gif" };
		case ACTION_SERVER_LOGOUT:
			return new String[] { messageManager.getMessage("filetree.serverlogout"), "m_logout.gif" };
		case ACTION_UPLOAD_FILE:
			return new String[] { messageManager.getMessage("filetree.uploadfile"), "m_uploadfile.gif" };
		case ACTION_CONNECT_DATASOURCE:
													return new String[] {
															messageManager.getMessage("filetree.connectdatasource"), "m_datasource.gif" };
		default:
			return null;
		}
	}

	/** 打开节点对应的文件 */
	private void openNode(FileTreeNode node) {
		Object o = node.getUserObject();
		if (o == null) {
			return;
		}
		if (o instanceof String) {// 本地主目录文件
			if (GV.appFrame instanceof GTM) {
				((GTM) GV.appFrame).openSheetFile((String) node.getUserObject());
			}
		} else if (o instanceof FileInfo) {// 远程服务器文件
			// 判断服务器是否已连接
			String serverName = node.getServerName();
			Server server = GV.getServer(serverName);
			if (server == null) {
				new Throwable("服务器" + serverName + "未连接！");
			}
			// The server path is used to fetch the bytes, but the sheet is registered under the
			// server-prefixed key so the same path on two servers opens as two sheets.
			String fileName = GV.getServerPath(node);
			InputStream in = server.open(fileName);
			

			fileName=getSheetKey(node);
			if (GV.appFrame instanceof GTM) {
				((GTM) GV.appFrame).openSheet(in,fileName,true);
			}
		}
	}
	
	/**
	 * Builds the key that ties an open sheet to its remote file: the server name, a colon, then
	 * the server path. If the server is "s1" and GV.getServerPath gives "/r/a.gdct", the key is
	 * "s1:/r/a.gdct". Nodes without a FileInfo get null.
	 */
	private String getSheetKey(FileTreeNode node) {
		Object o = node.getUserObject();
		if (o instanceof FileInfo) {// 远程服务器文件
			// 判断服务器是否已连接
			String serverName = node.getServerName();
			Server server = GV.getServer(serverName);
			if (server == null) {
				new Throwable("服务器" + serverName + "未连接！");
			}
			String fileName = GV.getServerPath(node);
			
			// 以服务器名为前缀区分不同服务器上的文件
			fileName=serverName+":"+fileName;
			return fileName;
		}
		return null;
	}

	/** 添加报表 */
	public JPopupMenu getPopupMenu() {
		JPopupMenu pop = new JPopupMenu();
		JMenuItem rpxMenu = new JMenuItem("普通报表", GM.getMenuImageIcon("editor"));
		rpxMenu.setName(REPORT_TYPE_NORMAL);
		rpxMenu.addActionListener(new NewReportActionListener(this));
		pop.add(rpxMenu);

		JMenuItem shtMenu = new JMenuItem("填报表", GM.getMenuImageIcon("editenumgroup"));
		shtMenu.setName(REPORT_TYPE_FILL);
		shtMenu.addActionListener(new NewFillSheetActionListener(this));
		pop.add(shtMenu);

		JMenuItem rpgMenu = new JMenuItem("报表组", GM.getMenuImageIcon("celsubreport"));
		rpgMenu.setName(REPORT_TYPE_GROUP);
		rpgMenu.addActionListener(new NewReportGroupActionListener(this));
		pop.add(rpgMenu);

		return pop;
	}

	/**
	 * Submenu with the three sheet kinds, named by their decimal action codes: 31, 32 and 33 for
	 * ACTION_ADD_REPORT, ACTION_ADD_REPORT_GROUP and ACTION_ADD_FILL_SHEET. Returns null if the
	 * add-node entry lacks text.
	 */
	public JMenu getAddNodeMenu(ActionListener menuListener) {

		String[] texts = FileTree.getMenuItemInfo(ACTION_ADD_NODE);
		if (texts == null) {
			return null;
		}
		final String text = texts[0];
		String imgPath = texts[1];
		final JMenu pop = new JMenu(text);
		pop.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/" + imgPath));

		JMenuItem rpxMenu = new JMenuItem("普通报表", GM.getMenuImageIcon("editor"));
		rpxMenu.setName(ACTION_ADD_REPORT + "");
		rpxMenu.addActionListener(menuListener);
		pop.add(rpxMenu);

		JMenuItem rpgMenu = new JMenuItem("报表组", GM.getMenuImageIcon("celsubreport"));
		rpgMenu.setName(ACTION_ADD_REPORT_GROUP + "");
		rpgMenu.addActionListener(menuListener);
		pop.add(rpgMenu);

		JMenuItem shtMenu = new JMenuItem("填报表", GM.getMenuImageIcon("editenumgroup"));
		shtMenu.setName(ACTION_ADD_FILL_SHEET + "");
		shtMenu.addActionListener(menuListener);
		pop.add(shtMenu);

		return pop;
	}

	/** 交换两个节点的位置 i1、i2 为节点序列号 */
	public void exchangeNode(byte type, int i1, int i2) {
		FileTreeNode node1 = (FileTreeNode) serverRoot.getChildAt(i1);
		FileTreeNode node2 = (FileTreeNode) serverRoot.getChildAt(i2);

		// DefaultMutableTreeNode.insert first removes the child from its parent, so the two
		// inserts swap the nodes. With children [A,B,C], i1 = 0 and i2 = 2, the first insert gives
		// [B,C,A] and the second gives [C,B,A].
		serverRoot.insert(node1, i2);
		serverRoot.insert(node2, i1);

		nodeStructureChanged(serverRoot);
	}

	/**
	 * 将节点的勾选框、图标和名称组装到一个面板中
	 * 
	 * @param tree
	 * @param node
	 * @param sel
	 * @return
	 */
	private JPanel createNodePanel(JTree tree, FileTreeNode node, boolean sel) {
		JPanel panel = new JPanel(new BorderLayout());

		TristateCheckBox check = new TristateCheckBox();
		// States 0, 1 and 2 map to not selected, selected and partly selected; any other value
		// leaves the box in its default state.
		switch (node.getSelectedState()) {
		case 0:
			check.setState(TristateCheckBox.NOT_SELECTED);
			break;
		case 1:
			check.setState(TristateCheckBox.SELECTED);
			break;
		case 2:
			check.setState(TristateCheckBox.DONT_CARE);
			break;
		}

		check.setForeground(tree.getForeground());
		check.setBackground(tree.getBackground());
		panel.add(check, BorderLayout.WEST);

		JLabel labelIcon = new JLabel(node.getDispIcon());
		panel.add(labelIcon, BorderLayout.CENTER);

		JLabel labelName = new JLabel("  " + node.getName());
		panel.add(labelName, BorderLayout.EAST);

		if (sel) {
			Color backColor = new DefaultTreeCellRenderer().getBackgroundSelectionColor();

			panel.setBackground(backColor);
			check.setBackground(backColor);
			labelIcon.setBackground(backColor);
			labelName.setBackground(backColor);
		} else {
			labelIcon.setBackground(tree.getBackground());
			labelName.setBackground(tree.getBackground());
			panel.setBackground(tree.getBackground());
			check.setBackground(tree.getBackground());
		}
		labelIcon.setForeground(tree.getForeground());
		labelName.setForeground(tree.getForeground());
		panel.setForeground(tree.getForeground());
		check.setForeground(tree.getForeground());

		return panel;
	}

	/**
	 * 设置所有子结点勾选状态
	 * 
	 * @param pNode
	 * @param state
	 *            0：未选中；1：选中；2：半选
	 */
	private void setChildrenState(FileTreeNode pNode, byte state) {
		for (int i = 0; i < pNode.getChildCount(); i++) {
			FileTreeNode subNode = (FileTreeNode) pNode.getChildAt(i);
			subNode.setSelectedState(state);
			setChildrenState(subNode, state);
		}
	}

	/**
	 * 更新所有父结点勾选状态
	 * 
	 * @param node
	 */
	private void updateParentState(FileTreeNode node) {
		while (node.getParent() instanceof FileTreeNode) {
			FileTreeNode pNode = (FileTreeNode) node.getParent();
			byte tempState = 0;
			boolean allSelected = true;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				FileTreeNode subNode = (FileTreeNode) pNode.getChildAt(i);
				if (subNode.getSelectedState() != 1) { // 有一个未选中，则不是全选
					allSelected = false;
				}
				if (subNode.getSelectedState() > tempState) {
					tempState = subNode.getSelectedState();
				}
			}

			// 如果下面包含两种状态，一为选中，另一个不为选中的，则最终显示半选的状态
			if (tempState == 1 && !allSelected) {
				tempState = 2;
			}
			pNode.setSelectedState(tempState);
			node = pNode;
		}
	}

	public void setCheckNodeModel(boolean isCheckNode) {
		this.isCheckNode = isCheckNode;
	}

	public boolean isCheckNodeModel() {
		return isCheckNode;
	}

	/**
	 * Set and read only through setCheckNodeModel and isCheckNodeModel in this class; the mouse
	 * and renderer code use each node's own isCheckNode instead.
	 */
	protected boolean isCheckNode = false;

	/**
	 * 获取激活的结点
	 * 
	 * @return FileTreeNode
	 */
	public FileTreeNode getActiveNode() {
		TreePath path = getSelectionPath();
		if (path == null){
			return null;
		}
		return (FileTreeNode) path.getLastPathComponent();
	}

	/**
	 * Adds a type 1 node for a relative path below pNode. All segments but the last must already
	 * exist as children matched by title. It returns null when the path is empty, when an
	 * intermediate node is missing, or when the last name already exists. The model is not
	 * notified here.
	 */
	protected FileTreeNode addFileNode(FileTreeNode pNode, String path, Object data) {
		if (path == null)
			return null;

		// Splitting uses the platform separator, and StringTokenizer drops empty tokens. On Unix
		// "/a//b.gdct" therefore becomes ["a","b.gdct"], so a leading or doubled separator is
		// ignored.
		StringTokenizer st = new StringTokenizer(path, File.separator);
		List<String> paths = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			paths.add(st.nextToken());
		}
		if (paths.isEmpty())
			return null;
		for (int i = 0; i < paths.size() - 1; i++) {
			pNode = getChildByName(pNode, paths.get(i));
			if (pNode == null)
				return null;
		}

		String lastName = paths.get(paths.size() - 1);
		FileTreeNode fNode = getChildByName(pNode, lastName);
		if (fNode != null)
			return null;

		fNode = new FileTreeNode(data, (byte) 1);
		fNode.setTitle(lastName);
		pNode.add(fNode);
		return fNode;
	}

	/**
	 * 根据路径定位具体节点
	 * 
	 * @param pNode
	 * @param path
	 * @return
	 */
	protected FileTreeNode locateFileNode(FileTreeNode pNode, String path) {
		if (path == null)
			return null;
		StringTokenizer st = new StringTokenizer(path, File.separator);
		List<String> paths = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			paths.add(st.nextToken());
		}
		if (paths.isEmpty())
			return null;
		for (int i = 0; i < paths.size(); i++) {
			pNode = getChildByName(pNode, paths.get(i));
			if (pNode == null)
				return null;
		}
		return pNode;
	}

	/**
	 * 根据路径定位具体节点
	 * 
	 * @param pNode
	 * @param paths
	 * @return
	 */
	protected FileTreeNode locateFileNode(FileTreeNode pNode, List<String> paths) {
		if (paths == null || paths.isEmpty())
			return pNode;
		int size = paths.size();
		for (int i = size - 1; i >= 0; i--) {
			pNode = getChildByName(pNode, paths.get(i));
			if (pNode == null)
				return null;
		}
		return pNode;
	}

	/**
	 * Linear search by title, not by user object; when titles repeat, the first matching child
	 * wins.
	 */
	protected FileTreeNode getChildByName(FileTreeNode pNode, String nodeName) {
		if (nodeName == null)
			return null;

		int count = pNode.getChildCount();
		for (int i = 0; i < count; i++) {
			FileTreeNode childNode = (FileTreeNode) pNode.getChildAt(i);
			if (nodeName.equals(childNode.getTitle())) {
				return childNode;
			}
		}
		return null;
	}

	/**
	 * 选中定位
	 * 
	 * @param node
	 */
	protected void selectNode(FileTreeNode node) {
		// Expanding the path fires the will-expand listener, so unloaded directories on the way
		// are listed from the server before the node is selected.
		TreePath path = new TreePath(node.getPath());
		expandPath(path);
		setSelectionPath(path);

		if (node.getUserObject() instanceof Server
				|| node.getUserObject() instanceof FileInfo) {
			GV.selectServer = node.getServerName();
		}
	}

	/** 节点更新 */
	protected void nodeChanged(FileTreeNode node) {
		if (node != null){
			((DefaultTreeModel) this.getModel()).nodeChanged(node);
		}
	}

	protected void nodeStructureChanged(FileTreeNode node) {
		if (node != null){
			((DefaultTreeModel) this.getModel()).nodeStructureChanged(node);
		}
	}

	public FileTreeNode getRoot() {
		return serverRoot;
	}

	public Component getComponent() {
		return this;
	}

	/**
	 * Mouse handling for the tree: a press toggles check boxes, a right release opens the context
	 * menu, and a left double-click opens a file.
	 */
	class mTree_mouseAdapter extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null){
				return;
			}

			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			if (node.isCheckNode()) {
				showNode(node);
				int x = e.getX();
				// 只有点击在选中框上，才进行状态切换
				int level = node.getLevel();
				// Only a press inside the check-box band of the node's indent toggles it. At level
				// 2 the band is 40 < x < 62.
				if (x < 22 + level * 20 && x > level * 20) {
					byte oldState = node.getSelectedState();
					byte newState;
					// A set box clears and every other state sets. A partly selected box, state 2,
					// goes to 0 rather than to 1.
					switch (oldState) {
					case 0:
						newState = 1;
						break;
					case 1:
						newState = 0;
						break;
					case 2:
						newState = 0;
						break;
					default:
						newState = 0;
						break;
					}
					node.setSelectedState(newState);
					setChildrenState(node, newState);
					FileTreeNode tempNode = node; // 更新父节点时使用副本，保持node不变以便后面刷新该节点
					updateParentState(tempNode);
					// Only the clicked node is repainted here; the state of its children and
					// parents was changed directly on the nodes.
					nodeChanged(node);
				}
			} else {
				showNode(node);
			}

			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				GV.selectServer = node.getServerName();
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3)
				return;
			// The closest path is used, so a right click below the last row still selects the
			// nearest row. Setting the selection first keeps getActiveNode in step with the menu.
			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null)
				return;
			setSelectionPath(path);
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			JPopupMenu pop = getPopupMenu(node);
			if (pop != null)
				pop.show(e.getComponent(), e.getX(), e.getY());
			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				GV.selectServer = node.getServerName();
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			// Directories are left alone so the tree's own double-click expansion applies; any
			// other node is opened.
			if (e.getClickCount() == 2) {
				TreePath path = getClosestPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;
				FileTreeNode node = (FileTreeNode) path.getLastPathComponent();

				if (node.getUserObject() instanceof Server
						|| node.getUserObject() instanceof FileInfo) {
					GV.selectServer = node.getServerName();
				}
				
				if (node.isDir()){
					return;
				}else{
					openNode(node);
				}
			}
		}
	}

	/**
	 * Renderer variant that shows the check-box panel for check-box nodes, paints nodes flagged as
	 * matched in red, and uses the node's own icon. The constructor installs FileTreeRenderer, not
	 * this class.
	 */
	class StoreTreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			FileTreeNode node = (FileTreeNode) value;

			if (node.isCheckNode()) { // 如果支持checkbox树节点，动态设置一个checkbox控件。
				return createNodePanel(tree, node, sel);
			}

			if (node.isMatched()) {
				setForeground(Color.RED);
			}
			setIcon(node.getDispIcon());
			return this;
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Adds 5 pixels of width so the label text is not clipped next to the icon.
			return new Dimension(d.width + 5, d.height);
		}
	}

	/**
	 * Handles the right-click menu items for the node the menu was built for. The item's name
	 * carries the action code.
	 */
	class MenuListener implements ActionListener {
		FileTreeNode node;

		public MenuListener(FileTreeNode node) {
			this.node = node;
		}

		public void setFileTreeNode(FileTreeNode node) {
			this.node = node;
		}

		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			String sAction = mi.getName(); // 菜单项名称为动作编号
			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				// Updating GV.selectServer before the switch matters: the data source branch
				// stores its result under this key.
				GV.selectServer = node.getServerName();
			}
			switch (Byte.parseByte(sAction)) {
			case ACTION_OPEN:
				openNode(node);
				break;
			case ACTION_OPEN_DIR:
				try {
					Desktop.getDesktop().open(new File((String) node.getUserObject()));
				} catch (Exception ex) {
					GM.showException(ex);
				}
				break;
			case ACTION_OPEN_FILE_DIR:
				try {
					Desktop.getDesktop().open(
							new File((String) node.getUserObject()).getParentFile());
				} catch (Exception ex) {
					GM.showException(ex);
				}
				break;
			// Local nodes are left as they are. Server-side nodes, type 2, are re-listed, and any
			// other type triggers a full server refresh. The structure change is signalled in
			// every case.
			case ACTION_REFRESH:
				node.setLoaded(false);
				if (node.getType() == NODE_TYPE_LOCAL) {
				} else if (node.getType() == 2) {
					loadChildren(node, true);
				} else {
					refreshServer("/", true);
				}
				nodeStructureChanged(node);
				break;
			case ACTION_ADD_TREE:
				if (node.getType() == NODE_TYPE_LOCAL) {// 文件本地目录
					if (node.isDir()) {
						DialogInputDirName dirName = new DialogInputDirName(newDirDefaultName, true);
						dirName.setVisible(true);
						if (dirName.getOption() == JOptionPane.OK_OPTION) {
							// For a local directory a real folder is created under the node's full
							// path if it is not there yet, then a matching type 1 node is added.
							File subFile = new File(node.getFullPath(), dirName.getDirName());
							if (!subFile.exists())
								subFile.mkdir();

							FileInfo file = new FileInfo();
							file.setFilename(dirName.getDirName());
							file.setMode(7);
							file.setType(1);

							FileTreeNode subDir = new FileTreeNode(file, (byte) 1);
							subDir.setDir(true);
							subDir.setExpanded(true);
							subDir.setTitle(dirName.getDirName());
							node.add(subDir);
							node.setLoaded(false);
							nodeStructureChanged(node);
						}
					}
				} else if (node.getType() == 2
						&& node.getUserObject() instanceof FileInfo) {
					FileInfo fileInfo = (FileInfo) node.getUserObject();
					if (fileInfo.canWrite()) {
						DialogInputDirName dirName = new DialogInputDirName(newDirDefaultName, true);
						if (dirName.getOption() == JOptionPane.OK_OPTION) {
							FileTreeNode subDirNode = new FileTreeNode(null, (byte) 1);
							subDirNode.setParent(node);
							subDirNode.setDir(true);
							subDirNode.setExpanded(true);
							subDirNode.setTitle(dirName.getDirName());

							FileInfo subDir = new FileInfo();
							subDir.setFilename(dirName.getDirName());
							subDir.setMode(1);
							subDir.setType(1);
							subDir.setLastModified(System.currentTimeMillis());

							Server server = GV.getServer(node.getServerName());

							subDirNode.setUserObject(subDir);
							subDirNode.setServerName(server.getName());
							subDirNode.setSelectedState((byte) 1);
							node.add(subDirNode);

							// The new folder node is added and handed to server.save with a File
							// under the parent's full path, and the parent is then re-listed,
							// which rebuilds its children from the server.
							server.save(subDir.getFilename(), new File(node.getFullPath(),
									subDir.getFilename()));
							loadChildren(node, true);
						}
					} else
						JOptionPane.showConfirmDialog(null,
								"您无在" + (fileInfo.getFilename() == null ? "根目录"
										: fileInfo.getFilename()) + "下添加目录的权限！",
								"权限提示", JOptionPane.OK_CANCEL_OPTION);
				}
				System.err.println("添加目录");
				break;
			case ACTION_ADD_NODE:
				if (node.getType() == NODE_TYPE_LOCAL) {
					if (node.isDir()) {
						JPopupMenu pop = getPopupMenu();
						pop.show(mi, 0, mi.getHeight());

						String newFileName = null;
						DialogInputDirName fileName = new DialogInputDirName(newFileDefaultName,
								false);
						fileName.setVisible(true);
						if (fileName.getOption() == JOptionPane.OK_OPTION) {
							newFileName = fileName.getDirName();
							// The extension is appended only when the name does not already
							// contain it anywhere. With the fill type, "sales" becomes
							// "sales.sht", while "my_sht" is kept unchanged.
							if (newSheetType.equals(REPORT_TYPE_GROUP)) {
								if (newFileName.indexOf("rpg") < 0)
									newFileName = newFileName + ".rpg";
							} else if (newSheetType.equals(REPORT_TYPE_FILL)) {
								if (newFileName.indexOf("sht") < 0)
									newFileName = newFileName + ".sht";
							} else {
								if (newFileName.indexOf("rpx") < 0)
									newFileName = newFileName + ".rpx";
							}
						}

						// The new sheet is opened through GVGtm.appFrame, and its title names the
						// added node.
						ILogicSheet sheetFile = (ILogicSheet) (GVGtm.appFrame)
								.openSheetFile(newFileName);
						FileTreeNode subDir = new FileTreeNode(null, (byte) 1);
						subDir.setParent(node);
						subDir.setDir(false);
						subDir.setExpanded(true);
						subDir.setTitle(sheetFile.getSheetTitle());
						node.add(subDir);
						File subFile = new File(node.getFullPath(), subDir.getTitle());
						if (!subFile.exists())
							subFile.mkdir();
					}
				} else if (node.getType() == 2
						&& node.getUserObject() instanceof FileInfo) {
					FileInfo fileInfo = (FileInfo) node.getUserObject();
					if (fileInfo.canWrite()) {
						JPopupMenu pop = getPopupMenu();
						pop.show(mi, 0, mi.getHeight());

						DialogInputDirName dirName = new DialogInputDirName(newDirDefaultName, false);
						if (dirName.getOption() == JOptionPane.OK_OPTION) {
							FileTreeNode subDirNode = new FileTreeNode(null, (byte) 1);
							subDirNode.setParent(node);
							subDirNode.setDir(true);
							subDirNode.setExpanded(true);
							subDirNode.setTitle(dirName.getDirName());

							FileInfo subDir = new FileInfo();
							subDir.setFilename(dirName.getDirName());
							subDir.setMode(1);
							subDir.setType(1);
							subDir.setLastModified(System.currentTimeMillis());

							Server server = GV.getServer(node.getServerName());

							subDirNode.setUserObject(subDir);
							subDirNode.setServerName(server.getName());
							subDirNode.setSelectedState((byte) 1);
							node.add(subDirNode);

							// Unlike the add-folder branch, the File given to server.save here is
							// built from the bare name, relative to the process's working
							// directory.
							server.save(subDir.getFilename(), new File(subDir.getFilename()));
							loadChildren(node, true);
						}
					} else
						JOptionPane.showConfirmDialog(null,
								"您无在"
										+ (fileInfo.getFilename() == null ? "根目录"
										: fileInfo.getFilename()) + "下添加文件的权限！",
								"权限提示", JOptionPane.OK_CANCEL_OPTION);
				}
				break;
			case ACTION_DELETE_TREE:
				if (node.getType() == NODE_TYPE_LOCAL) {
				} else if (node.getType() == 2) {
				}
				System.err.println("删除目录及目录下的文件");
				break;
			case ACTION_DELETE_NODE:
				if (node.getType() == NODE_TYPE_LOCAL) {
				} else if (node.getType() == 2) {
				}
				System.err.println("删除文件");
				break;
			case ACTION_EDIT:
				if (node.getType() == NODE_TYPE_LOCAL) {
				} else if (node.getType() == 2) {
				}
				System.err.println("重命名");
				break;
			case ACTION_MOVE_UP:
				if (node.getType() == NODE_TYPE_LOCAL) {
				} else if (node.getType() == 2) {
				}
				System.err.println("上移");
				break;
			case ACTION_MOVE_DOWN:
				if (node.getType() == NODE_TYPE_LOCAL) {
				} else if (node.getType() == 2) {
				}
				System.err.println("下移");
				break;
			// After the login dialog closes, three application menu entries are enabled only if at
			// least one server is registered.
			case ACTION_SERVER_LOGIN:
				DialogFileCenterLogin dialogLogin = new DialogFileCenterLogin();
				dialogLogin.setVisible(true);
				boolean hasServer = false;
				if (GV.fileTree.getServerList() != null
						&& GV.fileTree.getServerList().size() > 0) {
					hasServer = true;
				}
				GV.appMenu.setMenuIdEnabled((short) 5802, hasServer);
				GV.appMenu.setMenuIdEnabled((short) 5811, hasServer);
				GV.appMenu.setMenuIdEnabled((short) 5812, hasServer);
				break;
			// Same menu update as login, run after the logout dialog so the entries turn off once
			// the last server is gone.
			case ACTION_SERVER_LOGOUT:
				DialogFileCenterLogout dialogLogout = new DialogFileCenterLogout();
				dialogLogout.setVisible(true);
				boolean hasServer1 = false;
				if (GV.fileTree.getServerList() != null
						&& GV.fileTree.getServerList().size() > 0) {
					hasServer1 = true;
				}
				GV.appMenu.setMenuIdEnabled((short) 5802, hasServer1);
				GV.appMenu.setMenuIdEnabled((short) 5811, hasServer1);
				GV.appMenu.setMenuIdEnabled((short) 5812, hasServer1);
				break;
			// Serialises the sheet open under this node's key into memory and writes the bytes
			// back to the node's server path. Any failure in that sequence is shown to the user
			// rather than thrown.
			case ACTION_SAVE:
				if ((node.getUserObject() instanceof FileInfo)) {
					FileInfo fileInfo = (FileInfo) node.getUserObject();
					if (fileInfo.canWrite()) {
						Server server = GV.getServer(node.getServerName());
						ICustomSheet sheet = null;
						byte[] fileBytes = null;

						if (GV.appFrame instanceof GTM) {
							sheet = (ICustomSheet) ((GTM) GV.appFrame).getSheet(getSheetKey(node));
						}
						try {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							sheet.saveOutStream(os);
							fileBytes = os.toByteArray();
							String filePath = GV.getServerPath(node);
							server.save(filePath, fileBytes);
						} catch (Throwable t) {
							GM.showException(t);
						}
					}
				}
				break;
			// Same as save, except the bytes are written under the node's file name instead of its
			// full server path.
			case ACTION_SAVE_AS:
				if ((node.getUserObject() instanceof FileInfo)) {
					FileInfo fileInfo = (FileInfo) node.getUserObject();
					if (fileInfo.canWrite()) {
						Server server = GV.getServer(node.getServerName());
						ICustomSheet sheet = null;
						byte[] fileBytes = null;
						
						if (GV.appFrame instanceof GTM) {
							sheet = (ICustomSheet) ((GTM) GV.appFrame).getSheet(getSheetKey(node));
						}
						
						try {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							sheet.saveOutStream(os);
							fileBytes = os.toByteArray();
							server.save(fileInfo.getFilename(), fileBytes);
						} catch (Throwable t) {
							GM.showException(t);
						}
					}
				}
				break;
			case ACTION_UPLOAD_FILE:
				DialogFileCenterUploadFile dialogUploadFile = new DialogFileCenterUploadFile(node);
				dialogUploadFile.setVisible(true);
				break;
			case ACTION_CONNECT_DATASOURCE:
				if (node.getUserObject() instanceof Server) {
					// A custom editor class may be named under the "IDataSourceEditor" attribute
					// of the system config. It is created through its no-argument constructor, and
					// if that fails, or no name is given, the built-in DialogDataSource is used.
					ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
					IDataSourceEditor dse = null;
					String dseClass = null;
					if (sysConfig != null) {
						dseClass = sysConfig.getAttrValue("IDataSourceEditor");
						if (StringUtils.isValidString(dseClass)) {
							try {
								dse = (IDataSourceEditor) Class.forName(dseClass).newInstance();
							} catch (InstantiationException ie) {
								GM.showException(ie.toString() + "\r\n"
										+ messageManager.getMessage("error.customclassinstantiationexception")
										+ dseClass);
							} catch (IllegalAccessException iae) {
								GM.showException(iae.toString() + "\r\n"
										+ messageManager.getMessage("error.customclassillegalaccessexception")
										+ dseClass);
							} catch (ClassNotFoundException cnfe) {
								GM.showException(cnfe.toString() + "\r\n"
										+ messageManager.getMessage("error.notfoundcustomclass")
										+ dseClass);
							}
						}
					}

					Server server = (Server) node.getUserObject();// 取出所选择的服务器
					DataSourceListModel dsModel = GV.dsModelRemote.get(server.getName());
					if (dse != null) {
						dse.init(dsModel);
					} else
						dse = new DialogDataSource(dsModel, true);
					
					dse.showEditor();

					// The edited model is stored under GV.selectServer, which was set to this
					// node's server name at the top of actionPerformed, so it replaces the entry
					// read for the same server above.
					GV.dsModelRemote.put(GV.selectServer, dse.getDataSourceListModel());
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Registers a server and shows it straight away. It adds a node titled with the server name,
	 * switches the root to the server-tree title, loads the server's top two levels, makes it the
	 * selected server and records its data source list. The map in GV.dsModelRemote is created on
	 * first use.
	 */
	public void addServer(Server server) {
		if (serverList == null) {
			serverList = new ArrayList<Server>();
		}
		serverList.add(server);

		FileTreeNode serverNode = new FileTreeNode(server, (byte) 2);
		serverNode.setDir(true);
		serverNode.setExpanded(true);
		serverNode.setTitle(server.getName());
		serverNode.setServerName(server.getName());

		serverRoot.add(serverNode);
		serverRoot.setTitle(FileTree.serverFileTreeTitle);
		serverRoot.setExpanded(true);
		// The root is marked loaded so the will-expand listener does not call loadChildren on it,
		// which would rebuild all server nodes.
		serverRoot.setLoaded(true);

		loadChildren(serverNode, true);
		GV.selectServer = server.getName();
		if (GV.dsModelRemote == null) {
			GV.dsModelRemote = new HashMap<String, DataSourceListModel>();
		}
		GV.dsModelRemote.put(server.getName(), GV.getServerDataSourceListModel(server));

		nodeStructureChanged(serverRoot);
		GV.selectServer = server.getName();
	}

	/**
	 * Tears down a server. It closes open sheets whose name equals the server name, closes the
	 * active data source if it belongs to this server's list, logs out, and drops the server from
	 * the list, the tree and the data source map.
	 */
	public void deleteServer(Server server) {
		if (serverList == null || server == null) {
			return;
		}

		List<String> sheetNameList = GV.appFrame.getSheetNameList();
		for (String name : sheetNameList) {
			if (!StringUtils.isValidString(name)) {
				continue;
			}

			if (name.equals(server.getName())) {
				try {
					((GTM) GV.appFrame).closeSheet(name);
				} catch (Exception e) {
					GM.showException(e);
				}
			}
		}
		DataSourceListModel dsl = GV.dsModelRemote.get(server.getName());

		if (GV.dsActive != null && dsl.contains(GV.dsActive)) {
			GV.dsActive.close();
		}

		server.logout();
		
		serverList.remove(server);
		serverRoot.setLoaded(false);
		Enumeration children = serverRoot.children();
		while (children.hasMoreElements()) {
			FileTreeNode fileTreeNode = (FileTreeNode) children.nextElement();
			if (server.getName().equals(fileTreeNode.getServerName()))
				serverRoot.remove(fileTreeNode);
		}
		GV.dsModelRemote.remove(server.getName());

		// Reloading the root clears it and, when its user object is neither a Server nor a
		// FileInfo, rebuilds one node per remaining server, or resets the title when none remain.
		loadChildren(serverRoot, true);
		nodeStructureChanged(serverRoot);

		// 如果删除的是选中的Server，需要更换选中的Server
		if (server.getName().equals(GV.selectServer) && serverList.size() > 0) {
			GV.selectServer = GV.getServerNames().get(0);
		}
	}

	/**
	 * Null until the first addServer; refresh and refreshServer do nothing while it is null or
	 * empty.
	 */
	private List<Server>	serverList;

	/**
	 * Returns the live list, not a copy, or null before any server was added.
	 */
	public List<Server> getServerList() {
		if (serverList == null)
			return null;
		return serverList;
	}

	public void changeMainPath(String mainPath) {
	}

	/**
	 * These three setters are reached from the new-sheet popup and decide the extension used the
	 * next time a local sheet is added.
	 */
	public void rpx_actionPerformed(ActionEvent e) {
		newSheetType = REPORT_TYPE_NORMAL;
	}

	public void sht_actionPerformed(ActionEvent e) {
		newSheetType = REPORT_TYPE_FILL;
	}

	public void rpg_actionPerformed(ActionEvent e) {
		newSheetType = REPORT_TYPE_GROUP;
	}
}

/**
 * Forwards the report-group item of the new-sheet popup to rpg_actionPerformed on the given tree.
 */
class NewReportGroupActionListener implements ActionListener {

	final FileTree	fileTree;

	NewReportGroupActionListener(FileTree fileTree) {
		this.fileTree = fileTree;
	}

	public void actionPerformed(ActionEvent e) {
		fileTree.rpg_actionPerformed(e);
	}
}

/**
 * Forwards the fill-sheet item of the new-sheet popup to sht_actionPerformed on the given tree.
 */
class NewFillSheetActionListener implements ActionListener {

	final FileTree	fileTree;

	NewFillSheetActionListener(FileTree fileTree) {
		this.fileTree = fileTree;
	}

	public void actionPerformed(ActionEvent e) {
		fileTree.sht_actionPerformed(e);
	}
}

/**
 * Forwards the normal-report item of the new-sheet popup to rpx_actionPerformed on the given tree.
 */
class NewReportActionListener implements ActionListener {

	final FileTree	fileTree;

	NewReportActionListener(FileTree fileTree) {
		this.fileTree = fileTree;
	}

	public void actionPerformed(ActionEvent e) {
		fileTree.rpx_actionPerformed(e);
	}
}
