/*
 * Edits a dictionary of table, dimension and class items inside an internal frame of the IDE. The
 * first tab holds a tree of table items and a card panel that shows either a list view for folder
 * nodes or a table editor for table and field nodes. Further tabs hold the dimension and class
 * editors and, when enabled, an import panel. Menu and toolbar commands arrive through executeCmd.
 * Pending edits are checked through checkCurrentEdit before the selection, tab or file changes,
 * and every edit goes through setDataChanged so the save command tracks unsaved work. Saving
 * writes the dictionary as UTF-8 JSON to a local file or, through saveOutStream, to a named
 * server.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.ClassItem;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.DimItem;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.base.IPanelLogic;
import com.brirotec.ide.dfx.query.base.JSPInclude;
import com.brirotec.ide.dfx.query.base.ListView;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.PanelClassItem;
import com.brirotec.ide.dfx.query.base.PanelDimItem;
import com.brirotec.ide.dfx.query.base.PanelTableItem;
import com.brirotec.ide.dfx.query.base.TableItemTree;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.custom.ICustomSheet;
import com.brirotec.ide.dfx.query.dialog.DialogLoadLmd;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The edited Dictionary is held in dict. The table tree, the item panels and the include panel all
 * call back into setDataChanged, so any edit made in them enables saving.
 */
public class SheetDictionary extends ILogicSheet implements ICustomSheet {
	private static final long serialVersionUID = 1L;
	private MessageManager messages = IdeGtmMessage.get();
	private final String listCardName = messages.getMessage("sheet.list");

	/**
	 * Both sizes are read from GV.appFrame when the class is first loaded, so the application
	 * frame must already exist by then; initLayout uses the width for the divider positions.
	 */
	public static final int SCREEN_WIDTH = GV.appFrame.getWidth();
	public static final int SCREEN_HEIGHT = GV.appFrame.getHeight();

	private Dictionary dict;
	private String filePath;
	/**
	 * Mirrors the enabled state of the save command; askSaveChanges reads it to decide whether to
	 * prompt before closing.
	 */
	private boolean changed = false;
	/**
	 * The tree node whose content the right-hand card shows; it may be a folder, table or field
	 * node, and checkCurrentEdit reads it to decide which editor to validate.
	 */
	private LogicTreeNode selectedNode = null;

	private JSplitPane tableSplit = new JSplitPane();
	private TableItemTree tableTree = new TableItemTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetDictionary.this.setDataChanged(true);
		}

		// A click on a field of the table already being edited (the selected node is that table or
		// one of its fields) sets refreshNode to false. The edit is then committed without
		// rebuilding the table's field nodes, which would replace the node just clicked.
		public void selectNode(LogicTreeNode node, TreePath path) {
			LogicTreeNode pNode = null;
			boolean refreshNode = true;
			if (SheetDictionary.this.selectedNode != null) {
				switch (node.getType()) {
				case LogicTreeNode.TYPE_FIELD:
					pNode = (LogicTreeNode) node.getParent();
					if (SheetDictionary.this.selectedNode == pNode || SheetDictionary.this.selectedNode.getParent() == pNode) {
						refreshNode = false;
					}
					break;
				}
			}
			// If the open editor holds invalid data the click is ignored, and the tree keeps its
			// previous selection.
			if (!checkCurrentEdit(refreshNode)) {
				return;
			}
			SheetDictionary.this.tableTree.setSelectionPath(path);
			SheetDictionary.this.selectedNode = node;
			updateView(node);
		}

		public JPopupMenu getPopupMenu(LogicTreeNode node) {
			PopupDictionary pop = new PopupDictionary();
			return pop.getPopupMenu(node);
		}
	};

	private ListView listView = new ListView() {
		private static final long serialVersionUID = 1L;

		public void select(Object o) {
			TableItem ti = null;
			ti = (TableItem) o;
		}

		protected String getObjectName(Object obj) {
			if (obj instanceof TableItem) {
				return null;
			}
			return null;
		}

	};

	/**
	 * Tab positions: table 0, dimension 1, class 2, import 3 when the dimension tab is shown.
	 * initLayout shifts the last three down by one when it is not, so compare them with a live
	 * index only after initLayout has run.
	 */
	private final byte tabTable = 0;

	private byte tabDim = 1;

	private byte tabClass = 2;

	private byte tabInclude = 3;

	private JTabbedPane tabs = new JTabbedPane();

	private PanelTableItem tablePanel = new PanelTableItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetDictionary.this.setDataChanged(true);
		}

		public void selectActiveTab() {
			tabs.setSelectedIndex(tabTable);
		}
	};

	private PanelDimItem dimPanel = new PanelDimItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetDictionary.this.setDataChanged(true);
		}

		public void selectActiveTab() {
			tabs.setSelectedIndex(tabDim);
		}
	};

	private PanelClassItem classPanel = new PanelClassItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetDictionary.this.setDataChanged(true);
		}

		public void selectActiveTab() {
			tabs.setSelectedIndex(tabDim);
		}
	};

	private TableItemTree includeTree = new TableItemTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetDictionary.this.setDataChanged(true);
		}

		public void selectView(String name, byte type) {
		}

		public void resetNode(LogicTreeNode node) {
		}

		public void selectNode(LogicTreeNode node, TreePath path) {
		}

		public JPopupMenu getPopupMenu(LogicTreeNode node) {
			return null;
		}
	};

	/**
	 * Shares includeTree and the "gdct" extension with the import panel; getData hands it the live
	 * dictionary rather than a copy made here.
	 */
	private JSPInclude includePanel = new JSPInclude(includeTree, "gdct") {
		private static final long serialVersionUID = 1L;

		public void setDataChange() {
			SheetDictionary.this.setDataChanged(true);
		}

		public Object loadData(String includeFile) throws Exception {
			return null;
		}

		public void showData(Object data) {
			// A null dataset clears the import tree.
			if (data == null) {
				SheetDictionary.this.includeTree.setTableItemList(null);
			} else {
				Dictionary dct = (Dictionary) data;
			}
		}

		public Object getData() {
			return dict;
		}
	};

	private final String importTitle = "导入字典";

	private CardLayout cardLayout = new CardLayout();

	private JPanel cardPanel = new JPanel(cardLayout);

	/**
	 * When true, filePath has the form server:path, and save sends the bytes to that server
	 * instead of writing a local file.
	 */
	public boolean isServerFile = false;

	/**
	 * Remembers the last choice in the load dialog, so the next load offers it again.
	 */
	private boolean deleteNotExist = true;

	private byte spareTabA = 1;

	private byte spareTabB = 1;

	private byte spareTabC = 1;

	private boolean mergeFlagA = false;

	private boolean mergeFlagB = false;

	private boolean mergeFlagC = false;

	/**
	 * Set while this class changes the selected tab itself, so the tab listener only records the
	 * new index and skips validation and menu refresh.
	 */
	private boolean switching = false;

	/**
	 * Index of the tab whose edits are pending; the tab listener and checkCurrentEdit validate
	 * this tab, not the newly selected one.
	 */
	private int editTab = 0;

	/**
	 * A null dict is read from filePath. initLayout must run before the tree is filled and the
	 * root is selected, because updateView switches between the cards that initLayout adds.
	 */
	public SheetDictionary(String filePath, Dictionary dict) throws Exception {
		super(filePath);
		this.filePath = filePath;
		this.dict = dict != null ? dict : IOUtil.readDictionary(filePath); // an existing file is read here
		setTitle(this.filePath);
		initLayout();
		tableTree.setTableItemList(this.dict.getTableItemList());
		selectRoot();
	}

	/**
	 * Same steps as the path-based constructor, but the dictionary is parsed from the stream;
	 * filePath serves only as the title and the later save target.
	 */
	public SheetDictionary(String filePath, InputStream is)
			throws Exception {
		super(filePath);
		this.filePath = filePath;
		this.dict = IOUtil.readDictionary(is);
		setTitle(this.filePath);
		initLayout();
		tableTree.setTableItemList(this.dict.getTableItemList());
		selectRoot();
	}

	public void resetEnv() {
	}

	/**
	 * Shows the tree root through showNode, which also sets selectedNode and the menu state.
	 */
	private void selectRoot() {
		LogicTreeNode root = (LogicTreeNode) tableTree.getModel().getRoot();
		showNode(root);
	}

	/**
	 * The card panel gets two cards, keyed by listCardName and by the table item title, and
	 * updateView switches between them. Tabs are added in the order table, dimension (only with
	 * DQL), class, and import (only when it is visible and DQL is on).
	 */
	private void initLayout() {

		tableSplit.setOneTouchExpandable(true);
		tableSplit.setDividerSize(9);
		tableSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// Both dividers start at a fifth of the application frame width; for example, a 1600 px
		// frame puts them at 320 px.
		tableSplit.setDividerLocation((int) (SCREEN_WIDTH * 0.2));
		includePanel.setDividerLocation((int) (SCREEN_WIDTH * 0.2));
		getContentPane().add(tabs, BorderLayout.CENTER);
		tableSplit.add(new JScrollPane(tableTree), "left");
		tableSplit.add(cardPanel, "right");
		cardPanel.add(listCardName, new JScrollPane(listView));
		cardPanel.add(GCGtm.TITLE_TABLE_ITEM, tablePanel);

		tabs.add(GCGtm.TITLE_TABLE_ITEM, tableSplit);
		if (GMGtm.isDQLEnabled()) {
			tabs.add(GCGtm.TITLE_DIM_ITEM, dimPanel);
		} else {
			// Without the dimension tab every later tab moves one place left. For example, the
			// class tab sits at index 1, and tabClass drops from 2 to 1 to match it.
			this.tabDim -= 1;
			this.tabClass -= 1;
			this.tabInclude -= 1;
		}
		tabs.add(GCGtm.TITLE_CLASS_ITEM, classPanel);
		if (GMGtm.isIncludeVisible() && GMGtm.isDQLEnabled()) {
			tabs.add(importTitle, includePanel);
		}

		addInternalFrameListener(new SheetListener(this));
		// 0 is DO_NOTHING_ON_CLOSE, so the frame does not close by itself; SheetListener passes
		// the close request to the application frame.
		setDefaultCloseOperation(0);
		this.dimPanel.setDropDownFields(GMGtm.getDictFields(this.dict));
		// The listener commits pending edits before a tab change takes effect and refreshes the
		// menus after it.
		this.tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int tab = SheetDictionary.this.tabs.getSelectedIndex();
				if (SheetDictionary.this.switching) {
					SheetDictionary.this.editTab = tab;
					return;
				}
				// Leaving the table tab with invalid data sends the user back to tab 0. switching
				// stays set during that change, so the nested stateChanged call only records
				// editTab.
				if (SheetDictionary.this.editTab == SheetDictionary.this.tabTable && !SheetDictionary.this.checkCurrentEdit()) {
					SheetDictionary.this.switching = true;
					SheetDictionary.this.tabs.setSelectedIndex(0);
					SheetDictionary.this.switching = false;
					return;
				}
				// The dimension editor's field drop-down is rebuilt from dict on each visit, so
				// fields added on the table tab appear there.
				if (tab == SheetDictionary.this.tabDim) {
					SheetDictionary.this.dimPanel.setDropDownFields(GMGtm.getDictFields(SheetDictionary.this.dict));
				} else if (tab == SheetDictionary.this.tabClass) {
				}
				SheetDictionary.this.editTab = tab;
				SheetDictionary.this.refreshMenu();
			}
		});
	}

	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * Checks run in this order: the pending table edit (only while the table tab is selected),
	 * then the dimension, class and import editors. The first failure shows its tab and returns
	 * false. The data then goes to a server, to a local .gdct file, or through saveAs to a new
	 * path.
	 */
	public boolean save() {
		switch (tabs.getSelectedIndex()) {
		case 0:
			if (selectedNode != null) {
				LogicTreeNode pNode = null;
				switch (selectedNode.getType()) {
				case LogicTreeNode.TYPE_FIELD:
					// 如果选中自然字段，则当前切换的是父表对象
					pNode = (LogicTreeNode) selectedNode.getParent();
					break;
				}
				if (!checkCurrentEdit()) {
					switchTab(tabTable);
					return false;
				}
				// After committing an edit made from a field node, the selection moves up to the
				// parent table, so the table editor is shown again.
				if (pNode != null) {
					selectedNode = pNode;
					tableTree.setSelectionPath(new TreePath(selectedNode
							.getPath()));
					updateView(selectedNode);
				}
			}
			break;
		}
		if (!dimPanel.isValidData()) {
			switchTab(tabDim);
			return false;
		}
		if (!classPanel.isValidData()) {
			switchTab(tabClass);
			return false;
		}
		if (!includePanel.isValidData()) {
			switchTab(tabInclude);
			return false;
		}
		if (isServerFile) {
			// The server name is the text before the first colon and the remote path the text
			// after it; for example, srv:dir/a.gdct gives server srv and path dir/a.gdct.
			String serverName = filePath.substring(0, filePath.indexOf(':'));
			if (StringUtils.isValidString(serverName)) {
				Server server = GV.getServer(serverName);
				if (server != null) {
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						saveOutStream(out);
						server.save(filePath.substring(filePath.indexOf(':') + 1),
								out.toByteArray());
						return true;
					} catch (Exception e) {
						// A failed upload keeps the sheet marked as changed, so save stays enabled
						// for a retry.
						setDataChanged(true);
						GM.showException(e);
						return false;
					}
				} else {
					GM.showException("未找到该服务器或该服务器已注销！");
				}
			}
			return false;
		}
		// Only files that are not new-sheet placeholders and whose name ends in gdct, in any case,
		// are written in place; every other path goes to saveAs, which asks for a location.
		if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_DICTIONARY) && filePath.toLowerCase().endsWith("gdct")) {
			try {
				File fi = new File(filePath);
				if (fi.exists() && !fi.canWrite()) {
					String msg = IdeCommonMessage.get().getMessage("public.readonly", fi.getName());
					JOptionPane.showMessageDialog(GV.appFrame, msg);
					return false;
				}
				// With auto-backup, any earlier .bak is deleted and the current file renamed to
				// it, so only one backup generation is kept.
				if (ConfigOptions.bAutoBackup) {
					String saveFile = filePath + ".bak";
					File fb = new File(saveFile);
					fb.delete();
					fi.renameTo(fb);
				}
				if (fi.exists() && fi.isFile()) {
					fi.delete();
				}
				// The dictionary is written as UTF-8 JSON; only after the write succeeds are the
				// recent-file list refreshed and the changed flag cleared.
				java.nio.file.Files.write(fi.toPath(), dict.toJsonString().getBytes("UTF-8"));
				GVGtm.appMenu.refreshRecentFile(filePath);
				setDataChanged(false);
				return true;
			} catch (Exception ex) {
				GM.showException(ex);
				return false;
			}
		}
		return saveAs();
	}

	/**
	 * Does nothing if the tab is already selected; the finally block resets switching even if the
	 * change throws.
	 */
	private void switchTab(byte tab) {
		if (tabs.getSelectedIndex() == tab) {
			return;
		}
		try {
			switching = true;
			tabs.setSelectedIndex(tab);
		} finally {
			switching = false;
		}
	}

	/**
	 * On the table tab, adding a table is always enabled, and the item commands (delete, move, row
	 * edits) are enabled only while a table node is selected. On the dimension and class tabs the
	 * tree commands are disabled and the row commands enabled.
	 */
	public void refreshMenu() {
		int tab = tabs.getSelectedIndex();
		if (tab == 0) {
			setMenuEnabled(new short[] {
					5111
			}, true);
			setMenuEnabled(new short[] {
					5115, 5119,
					5120, 5121,
					5123, 5125,
					5127
			}, false);
			if (selectedNode != null) {
				switch (selectedNode.getType()) {
				// TYPE_TABLE falls through into the field case.
				case LogicTreeNode.TYPE_TABLE:

				case LogicTreeNode.TYPE_FIELD:
					boolean enabled = true;
					if (selectedNode.getType() == LogicTreeNode.TYPE_FIELD) {
						// A selected field is replaced here by its parent table, so calling
						// refreshMenu also moves selectedNode.
						selectedNode = (LogicTreeNode) selectedNode.getParent();
						enabled = false;
					} else {
						enabled = true;
					}
					setMenuEnabled(new short[] {
							5115,
							5119,
							5120,
							5121,
							5123,
							5125,
							5127
					}, enabled);
				}
				tableSplit.setDividerLocation(tableSplit.getDividerLocation());
			}
		} else if (tab == tabDim || tab == tabClass) {
			setMenuEnabled(new short[] {
					5111,
					5115, 5119,
					5120
			}, false);
			setMenuEnabled(new short[] {
					5121, 5123,
					5125, 5127
			}, true);
		}
	}

	/**
	 * The default name is the first whitespace-separated token of filePath, cut to the text
	 * between the last separator and the last dot; for example, /work/sales.gdct gives sales.
	 * Without either character the default is empty. A cancelled dialog returns false.
	 */
	public boolean saveAs() {
		StringTokenizer st = new StringTokenizer(filePath);
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > -1) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		File saveFile = GM.dialogSelectFile("gdct", GV.lastDirectory, messages.getMessage("public.save"), defaultName);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();

		// A chosen name that does not end in "gdct" gets the extension ".gdct" appended.
		if (!sfile.toLowerCase().endsWith("gdct")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() +
					".gdct");
			sfile = saveFile.getAbsolutePath();
		}
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		// After the rename, isServerFile is cleared, so the save() that follows writes a local
		// file at the new path.
		changeFileName(filePath, sfile);
		isServerFile = false;
		return save();
	}

	/**
	 * Moves the live-menu entry from the old path to the new one, then updates the frame title,
	 * the tool window and the application title.
	 */
	public void changeFileName(String oldFile, String newFile) {
		GV.appMenu.removeLiveMenu(oldFile);
		GV.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		GVGtm.toolWin.changeFileName(this, newFile);
		GVGtm.getDataLogic().resetTitle();
	}

	/**
	 * Besides the flag, enables or disables the save command in both the menu and the toolbar.
	 */
	public void setDataChanged(boolean changed) {
		this.changed = changed;
		// 5011: save
		GV.appMenu.setEnable(new short[] {
				5011
		}, this.changed);
		GVGtm.appTool.setButtonEnabled((short) 5011, this.changed);
	}

	/**
	 * Only type 1 has a prefix (the table item title). The loop returns the smallest index from 1
	 * up whose name ListUtils reports as unused; for example, if prefix1 and prefix2 exist it
	 * returns prefix3.
	 */
	private String nextItemName(List objList, byte type) {
		String prefix = "";
		int index;
		switch (type) {
		case 1:
			prefix = GCGtm.TITLE_TABLE_ITEM;
			break;
		}
		for (index = 1; ListUtils.isExistName(objList, prefix + index); index++) {
			;
		}
		return prefix + index;
	}

	/**
	 * Menus are first reset to the table-tab defaults. A folder node then shows the list card; a
	 * table or field node shows the table editor for the owning table. For a field node the item
	 * commands stay disabled.
	 */
	private void updateView(LogicTreeNode node) {
		setMenuEnabled(new short[] { 5111 }, true);
		setMenuEnabled(new short[] {
				5115, 5119,
				5120, 5121,
				5123, 5125,
				5127
		}, false);
		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case LogicTreeNode.TYPE_FOLDER:
			listView.setListData(listDataOf(node));
			cardLayout.show(cardPanel, listCardName);
			break;
		case LogicTreeNode.TYPE_TABLE:

		case LogicTreeNode.TYPE_FIELD:
			boolean enabled = true;
			if (node.getType() == LogicTreeNode.TYPE_FIELD) {
				node = (LogicTreeNode) node.getParent();
				enabled = false;
			} else {
				enabled = true;
			}
			TableItem table = (TableItem) node.getUserObject();
			tablePanel.setTableItem(table, this.dict);
			cardLayout.show(cardPanel, GCGtm.TITLE_TABLE_ITEM);
			setMenuEnabled(new short[] {
					5115,
					5119,
					5120,
					5121,
					5123,
					5125,
					5127
			}, enabled);
			break;
		}
		tableSplit.setDividerLocation(tableSplit.getDividerLocation());
	}

	/**
	 * Only a ToolBarDictionary toolbar is updated, because another kind of sheet's toolbar may be
	 * installed; the menu update is skipped while GV.appMenu is null.
	 */
	private void setMenuEnabled(short[] ids, boolean en) {
		if (GV.appMenu != null) {
			GV.appMenu.setEnable(ids, en);
		}
		if (GVGtm.appTool != null &&
				GVGtm.appTool instanceof ToolBarDictionary) {
			ToolBarDictionary tool = (ToolBarDictionary) GVGtm.appTool;
			tool.setButtonsEnabled(ids, en);
		}
	}

	/**
	 * Commits the open edit first and creates the table list if there is none. The new item is
	 * appended both to the list and as the last root child, so list index and root child index
	 * stay equal; deleteItem and moveNode rely on that.
	 */
	private boolean addTableItem() {
		if (!checkCurrentEdit()) {
			return false;
		}
		List<TableItem> til = this.dict.getTableItemList();

		if (til == null) {
			til = new ArrayList<TableItem>();
			this.dict.setTableItemList(til);
		}
		TableItem ti = new TableItem(this.dict.getLogicMetaData());
		til.add(ti);
		LogicTreeNode node = new LogicTreeNode(ti, LogicTreeNode.TYPE_TABLE);

		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
		root.add(node);
		treeModel.nodeStructureChanged(root);
		showNode(node);
		refreshChildren(selectedNode);
		tableTree.scrollPathToVisible(new TreePath(selectedNode.getPath()));
		setDataChanged(true);
		return true;
	}

	/**
	 * A null node is ignored; otherwise the tree selection, selectedNode and the right-hand view
	 * all move to it.
	 */
	private void showNode(LogicTreeNode node) {
		if (node == null) {
			return;
		}
		TreeNode[] path = node.getPath();
		tableTree.setSelectionPath(new TreePath(path));
		selectedNode = node;
		updateView(node);
	}

	/**
	 * Only table nodes are deleted; for other types index stays -1 and false is returned. After
	 * the user confirms, the previous item is selected, or the new first item when index 0 was
	 * removed; for example, deleting index 2 of 4 selects index 1. An emptied list shows the root.
	 */
	private boolean deleteItem() {
		int newIndex = -1;
		int index = -1;
		String oldName = null;
		switch (selectedNode.getType()) {
		case LogicTreeNode.TYPE_TABLE:
			List<TableItem> til = this.dict.getTableItemList();
			if (selectedNode.getType() == LogicTreeNode.TYPE_TABLE) {
				TableItem ti = (TableItem) selectedNode.getUserObject();
				index = til.indexOf(ti);
			} else {
				index = listView.getSelectedIndex();
			}
			if (index < 0) {
				return false;
			}
			int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除表项吗？", "删除", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}
			TableItem ti = til.get(index);
			til.remove(index);
			if (til.size() != 0) {
				newIndex = index == 0 ? 0 : index - 1;
			}
			break;
		}
		if (index < 0) {
			return false;
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
		// The root child at the same index as the list entry is removed, which holds only while
		// tree and list keep the same order.
		root.remove(index);
		treeModel.nodeStructureChanged(root);

		showNode(newIndex == -1 ? root : (LogicTreeNode) root.getChildAt(newIndex));
		setDataChanged(true);

		if (oldName != null) {
			updateTableItemRefs(oldName, null);
		}
		return true;
	}

	/**
	 * DefaultMutableTreeNode.insert first detaches the node from its parent and then inserts it,
	 * so inserting at index-1 or index+1 moves it one place. For example, with children A, B, C,
	 * moving A down detaches it (B, C) and inserts it at 1 (B, A, C). The list index comes from
	 * the node's position under its parent, which matches the dictionary list for table nodes
	 * under the root.
	 */
	private boolean moveNode(boolean isUp) {
		if (selectedNode == null) {
			return false;
		}
		if (!checkCurrentEdit()) {
			return false;
		}
		List list;

		list = this.dict.getTableItemList();

		LogicTreeNode pNode = (LogicTreeNode) selectedNode.getParent();
		int index = pNode.getIndex(selectedNode);
		if (isUp) {
			if (index == 0) {
				return false;
			}
			ListUtils.moveUp(list, index);
			pNode.insert(selectedNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1) {
				return false;
			}
			ListUtils.moveDown(list, index);
			pNode.insert(selectedNode, index + 1);
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		treeModel.nodeStructureChanged(pNode);
		setDataChanged(true);
		TreePath path = new TreePath(selectedNode.getPath());
		tableTree.setSelectionPath(path);
		tableTree.scrollPathToVisible(path);
		updateView(selectedNode);
		return true;
	}

	private LogicTreeNode findNodeByName(String name) {
		LogicTreeNode root = (LogicTreeNode) tableTree.getModel().getRoot();
		List<TableItem> tl = null;
		int index = tl.indexOf(name);
		if (index > -1) {
			return (LogicTreeNode) root.getChildAt(index);
		}
		return null;
	}

	/**
	 * 5121 adds, 5123 removes, 5125 moves up and 5127 moves down a row in the active editor. Each
	 * returns false when nothing was done, and the sheet is then not marked changed. A selected
	 * tree node is required even on the dimension and class tabs.
	 */
	private void executePanelCmd(short cmd) {
		if (selectedNode == null) {
			return;
		}
		IPanelLogic pl = currentPanel();
		if (pl == null) {
			return;
		}

		switch (cmd) {
		case 5121:
			if (!pl.addRow()) {
				return;
			}
			break;
		case 5123:
			if (!pl.removeRow()) {
				return;
			}
			break;
		case 5125:
			if (!pl.rowUp()) {
				return;
			}
			break;
		case 5127:
			if (!pl.rowDown()) {
				return;
			}
			break;
		}
		setDataChanged(true);
	}

	/**
	 * Returns null for the import tab and for any other index.
	 */
	private IPanelLogic currentPanel() {
		int tab = tabs.getSelectedIndex();
		if (tab == tabTable) {
			return tablePanel;
		} else if (tab == tabDim) {
			return dimPanel;
		} else if (tab == tabClass) {
			return classPanel;
		}
		return null;
	}

	/**
	 * Always returns null; unknown command codes are ignored.
	 */
	public Object executeCmd(short cmd) {
		switch (cmd) {
		case 5011: // save
			save();
			break;
		case 5013: // save as
			saveAs();
			break;
		case 5111: // add table item
			addTableItem();
			break;
		case 5115: // delete
			deleteItem();
			break;
		case 5119: // move up
			moveNode(true);
			break;
		case 5120: // move down
			moveNode(false);
			break;
		case 5121:

		case 5123:

		case 5125:

		case 5127:
			// row commands of the active panel
			executePanelCmd(cmd);
			break;
		case 5415: // load tables
			loadDictionary();
			break;
		case 5441: // merge
			merge();
			break;
		default:
			return null;
		}
		return null;
	}

	/**
	 * Returns true only for a saved .gdct file. If it has unsaved changes the user is asked first:
	 * yes saves and continues only if the save succeeds, cancel stops, and no continues without
	 * saving.
	 */
	private boolean confirmPreview() {
		if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_DICTIONARY) && filePath.toLowerCase().endsWith("gdct")) {
			if (changed) {
				int option = JOptionPane.showOptionDialog(GV.appFrame, "文件已经修改，是否保存？", "保存", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				switch (option) {
				case JOptionPane.YES_OPTION:
					if (!save()) {
						return false;
					}
					break;
				case JOptionPane.CANCEL_OPTION:
					return false;
				}
			}
			return true;
		}
		JOptionPane.showMessageDialog(GV.appFrame, "请先保存文件后再进行预览。");
		return false;
	}

	/**
	 * Commits the open edit, then asks for a metadata file; remarks are offered only when the
	 * active data source can supply them. The file is read relative to the start home and
	 * prepared, then merged with the current dictionary by createDictionary.
	 */
	private void loadDictionary() {
		if (!checkCurrentEdit()) {
			return;
		}
		DialogLoadLmd dll = new DialogLoadLmd(
				GV.dsActive != null &&
						GMGtm.canReadRemarks(GV.dsActive));
		dll.setDeleteNotExist(deleteNotExist);
		dll.setVisible(true);
		if (dll.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		File f = new File(dll.getFilePath());
		try {
			LogicMetaData lmd = IOUtil.readLogicMetaData(
					GM.getStartHome(), f.getAbsolutePath());
			lmd.prepare();

			// The option is stored before the merge, so it is remembered even if the merge fails.
			this.deleteNotExist = dll.deleteNotExist();
			Dictionary tmp = GMGtm.createDictionary(lmd, this.dict,
					dll.isUseRemarks(), this.deleteNotExist);
			// A null result leaves the current dictionary and tree unchanged.
			if (tmp == null) {
				return;
			}
			this.dict = tmp;
			List<TableItem> til = this.dict.getTableItemList();
			tableTree.setTableItemList(til);

			this.dimPanel.setDropDownFields(GMGtm.getDictFields(this.dict));

			DefaultTreeModel treeModel = (DefaultTreeModel) this.tableTree.getModel();
			LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
			showNode(root);
			setDataChanged(true);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * dct1 is the same object as dict, so each merged file changes the live dictionary. The loop
	 * stops at the first file whose merge returns false, and the final refresh is then skipped.
	 */
	public void merge() {
		File[] files = GM.dialogSelectFiles("gdct");
		if (files == null || files.length == 0) {
			return;
		}

		try {
			this.mergeFlagA = false;
			this.mergeFlagB = false;
			this.mergeFlagC = false;
			Dictionary dct1 = this.dict;
			for (int i = 0; i < files.length; i++) {
				if (!mergeFile(dct1, files[i].getAbsolutePath())) {
					return;
				}
			}
			this.dict = dct1;
			setDataChanged(true);

			this.dimPanel.setDropDownFields(GMGtm.getDictFields(this.dict));
			selectRoot();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * Tables, dimensions and classes are merged in that order, and the first step that returns
	 * false stops this file.
	 */
	private boolean mergeFile(Dictionary dct1, String path2)
			throws Exception {
		Dictionary dct2 = null;
		if (dct2 == null) {
			return true;
		}
		if (!mergeTableItems(dct1, dct2, path2)) {
			return false;
		}
		if (!mergeDimItems(dct1, dct2, path2)) {
			return false;
		}
		if (!mergeClassItems(dct1, dct2, path2)) {
			return false;
		}

		return true;
	}

	private boolean mergeTableItems(Dictionary dct1, Dictionary dct2, String path2) {
		return true;
	}

	private boolean mergeDimItems(Dictionary dct1, Dictionary dct2, String path2) {
		return true;
	}

	private boolean mergeClassItems(Dictionary dct1, Dictionary dct2, String path2) {
		return true;
	}

	/**
	 * Returns the smallest suffix from 1 up that no item in the list uses; for example, with
	 * orders_1 already present, orders gives orders_2. nextDimName and nextClassName do the same
	 * for their lists.
	 */
	private String nextTableName(List<TableItem> til, String tableName) {
		int index;
		for (index = 1; ListUtils.getListItemByName(til, tableName + "_" + index) != null; index++) {
			;
		}
		return tableName + "_" + index;
	}

	private String nextDimName(List<DimItem> til, String dimName) {
		int index;
		for (index = 1; ListUtils.getListItemByName(til, dimName + "_" + index) != null; index++) {
			;
		}
		return dimName + "_" + index;
	}

	private String nextClassName(List<ClassItem> cil, String ciName) {
		int index;
		for (index = 1; ListUtils.getListItemByName(cil, ciName + "_" + index) != null; index++) {
			;
		}
		return ciName + "_" + index;
	}

	/**
	 * With no unsaved changes returns true without a prompt. Otherwise yes returns the result of
	 * save, no discards the changes and returns true, and cancel or closing the dialog returns
	 * false.
	 */
	private boolean askSaveChanges() {
		boolean saved = true;
		if (changed) {
			String t1 = IdeCommonMessage.get().getMessage("public.querysave", IdeCommonMessage.get().getMessage("public.file"), this.filePath);
			String t2 = IdeCommonMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				saved = save();
				break;
			case JOptionPane.NO_OPTION:
				saved = true;
				break;
			default:
				saved = false;
				break;
			}
		}
		return saved;
	}

	/**
	 * The frame is disposed, after its dimensions are stored, only when askSaveChanges allows it;
	 * the result tells the caller whether the sheet closed.
	 */
	public boolean close() {
		boolean closed = askSaveChanges();
		if (closed) {
			GM.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * Only folder nodes report children, so listDataOf sizes its array to 0 for every other type.
	 */
	private int childCountOf(LogicTreeNode node) {
		switch (node.getType()) {
		case LogicTreeNode.TYPE_FOLDER:
			return node.getChildCount();

		}
		return 0;
	}

	private boolean checkCurrentEdit() {
		return checkCurrentEdit(true);
	}

	/**
	 * Validates the editor of editTab, the tab being left, which need not be the selected one. For
	 * the table tab, invalid data restores the tree selection and returns false. Valid data is
	 * saved into the TableItem, a rename reported as old and new names is passed to
	 * updateTableItemRefs, and the field nodes are rebuilt unless refreshNode is false. The
	 * dimension and class tabs are only validated.
	 */
	private boolean checkCurrentEdit(boolean refreshNode) {
		if (this.editTab == this.tabTable) {
			if (this.selectedNode == null) {
				return true;
			}
			TreePath path = new TreePath(this.selectedNode.getPath());
			switch (this.selectedNode.getType()) {
			case LogicTreeNode.TYPE_TABLE:

			case LogicTreeNode.TYPE_FIELD:
				if (!this.tablePanel.isValidData()) {
					this.tableTree.setSelectionPath(path);
					return false;
				}
				this.tablePanel.save();
				String[] names = this.tablePanel.getChangedNames();
				if (names != null) {
					updateTableItemRefs(names[0], names[1]);
				}
			}
			if (refreshNode) {
				refreshChildren(this.selectedNode);
			}
		} else if (this.editTab == this.tabDim) {
			if (!this.dimPanel.isValidData()) {
				return false;
			}
		} else if (this.editTab == this.tabClass &&
				!this.classPanel.isValidData()) {
			return false;
		}

		return true;
	}

	private void updateTableItemRefs(String oldName, String newName) {
		List<ClassItem> list;

		list = null;
		if (list == null) {
			return;
		}
		List<TableItem> til = null;
		String tableItemName = null;
		for (int i = 0; i < list.size(); i++) {
			ClassItem ci = list.get(i);
			if (til != null) {

				int s = til.size();
				for (int t = s - 1; t >= 0; t--) {
					if (oldName.equalsIgnoreCase(tableItemName) &&
							newName == null) {
						til.remove(t);
					}
				}
			}
		}
	}

	/**
	 * Works only while tab 0 is selected. It rebuilds the field nodes of the owning table from its
	 * DataItem list; because the old children are removed, field nodes held from earlier no longer
	 * belong to the tree.
	 */
	private void refreshChildren(LogicTreeNode node) {
		if (node == null) {
			return;
		}
		if (this.tabs.getSelectedIndex() != 0) {
			return;
		}
		switch (node.getType()) {
		case LogicTreeNode.TYPE_TABLE:

		case LogicTreeNode.TYPE_FIELD:
			if (node.getType() == LogicTreeNode.TYPE_FIELD) {
				node = (LogicTreeNode) node.getParent();
			}
			TableItem ti = (TableItem) node.getUserObject();
			node.removeAllChildren();
			List<DataItem> fil = ti.getDataItemList();
			if (fil != null) {
				for (int i = 0; i < fil.size(); i++) {
					DataItem fi = fil.get(i);
					LogicTreeNode subNode = new LogicTreeNode(fi, LogicTreeNode.TYPE_FIELD);
					node.add(subNode);
				}
			}
			DefaultTreeModel treeModel = (DefaultTreeModel) this.tableTree.getModel();
			treeModel.nodeStructureChanged(node);
			break;
		}
	}

	/**
	 * Returns null for a null node or one that is not a folder.
	 */
	private Object[] listDataOf(LogicTreeNode node) {
		Object data[];
		if (node == null || node.getType() != LogicTreeNode.TYPE_FOLDER) {
			return null;
		}
		String folder = (String) node.getUserObject();
		int count = childCountOf(node);
		data = new Object[count];
		if (folder.equals(GCGtm.TITLE_TABLE_ITEM)) {
			List<TableItem> list;

			list = null;
			if (list == null) {
				return null;
			}
			for (int i = 0; i < list.size(); i++) {
				TableItem ti = list.get(i);
				data[i] = ti;
			}

		}
		return data;
	}

	/**
	 * Runs the same checks as save. It then writes the dictionary as UTF-8 JSON to the caller's
	 * stream and clears the changed flag; it does not close the stream. save uses this for server
	 * uploads through a byte buffer. Paths that are not .gdct files fall back to saveAs.
	 */
	public boolean saveOutStream(OutputStream os) {

		switch (tabs.getSelectedIndex()) {
		case 0:
			if (selectedNode != null) {
				LogicTreeNode pNode = null;
				switch (selectedNode.getType()) {
				case LogicTreeNode.TYPE_FIELD:
					// 如果选中自然字段，则当前切换的是父表对象
					pNode = (LogicTreeNode) selectedNode.getParent();
					break;
				}
				if (!checkCurrentEdit()) {
					switchTab(tabTable);
					return false;
				}
				if (pNode != null) {
					selectedNode = pNode;
					tableTree.setSelectionPath(new TreePath(selectedNode
							.getPath()));
					updateView(selectedNode);
				}
			}
			break;
		}
		if (!dimPanel.isValidData()) {
			switchTab(tabDim);
			return false;
		}
		if (!classPanel.isValidData()) {
			switchTab(tabClass);
			return false;
		}
		if (!includePanel.isValidData()) {
			switchTab(tabInclude);
			return false;
		}

		if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_DICTIONARY) && filePath.toLowerCase().endsWith("gdct")) {
			try {
				os.write(dict.toJsonString().getBytes("UTF-8"));
				GVGtm.appMenu.refreshRecentFile(filePath);
				setDataChanged(false);
				return true;
			} catch (Exception ex) {
				GM.showException(ex);
			}

		} else {
			return saveAs();
		}
		return false;

	}

	public JPanel getContainPanel() {
		return (JPanel) getContentPane();
	}

	/**
	 * The dictionary menu and toolbar must be installed before refreshMenu and setDataChanged run,
	 * so that this sheet's command states reach the new controls rather than the previous ones.
	 */
	public void sheetActivated() {
		GVGtm.activeSheet = this;
		GVGtm.getDataLogic().switchMenu(new MenuDictionary(), new ToolBarDictionary());
		GV.appMenu.addLiveMenu(getSheetTitle());
		refreshMenu();
		setDataChanged(changed);
		GVGtm.getDataLogic().resetTitle();
		GVGtm.toolWin.refreshSheet(this);
	}

	public boolean closeSheet() {
		return close();
	}

	/**
	 * Does the same activation work as SheetListener, but calls setDataChanged on the enclosing
	 * sheet directly.
	 */
	class Listener extends InternalFrameAdapter {
		ILogicSheet sheet;

		public Listener(SheetDictionary parent) {
			this.sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVGtm.activeSheet = sheet;
					GVGtm.getDataLogic().switchMenu(new MenuDictionary(), new ToolBarDictionary());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetDictionary) sheet).refreshMenu();
					setDataChanged(changed);
					GVGtm.getDataLogic().resetTitle();
					GVGtm.toolWin.refreshSheet(sheet);
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			((GTM) GVGtm.appFrame).closeSheet(this.sheet);
		}
	}

	/**
	 * Registered by initLayout. Activation work is queued with invokeLater, so the menu switch
	 * runs after the activation event has been handled. Closing is passed to the application
	 * frame, since the frame itself does nothing on close.
	 */
	class SheetListener extends InternalFrameAdapter {
		ILogicSheet sheet;

		final SheetDictionary owner;

		public SheetListener(SheetDictionary parent) {
			this.owner = SheetDictionary.this;
			this.sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVGtm.activeSheet = sheet;
					GVGtm.getDataLogic().switchMenu(new MenuDictionary(), new ToolBarDictionary());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetDictionary) sheet).refreshMenu();
					// Re-applies the owner's changed flag to the newly created menu and toolbar,
					// so the save command reflects this sheet.
					SheetListener.this.owner.setDataChanged(SheetListener.this.owner.changed);
					GVGtm.getDataLogic().resetTitle();
					GVGtm.toolWin.refreshSheet(sheet);
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			((GTM) GVGtm.appFrame).closeSheet(this.sheet);
		}
	}
}
