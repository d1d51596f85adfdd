/*
 * Edits one LogicMetaData model, the table list and dimension settings that are saved as a .glmd
 * file, inside an internal frame with a table tab and, when enabled, a dimension tab. Selecting
 * something in the table tree, switching tabs and most commands first call saveOldNode, which
 * checks and commits the panel for the previously selected node (oldNode) on the previous tab
 * (oldTab); if that fails, the selection stays where it was. executeCmd sends menu and toolbar
 * command ids to the matching actions. save writes the model either to a local file or, for server
 * files, through saveOutStream to the named server. lmd, oldNode, oldTab, isDataChanged and the
 * shared GVGtm.viewConfigs array are the state that every part reads and changes.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.app.common.Section;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.base.IPanelLogic;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.PanelDim;
import com.brirotec.ide.dfx.query.base.PanelLevel;
import com.brirotec.ide.dfx.query.base.PanelRvsFunction;
import com.brirotec.ide.dfx.query.base.PanelTable;
import com.brirotec.ide.dfx.query.base.SPView;
import com.brirotec.ide.dfx.query.base.TableComparator;
import com.brirotec.ide.dfx.query.base.TableListView;
import com.brirotec.ide.dfx.query.base.TableTree;
import com.brirotec.ide.dfx.query.base.View;
import com.brirotec.ide.dfx.query.base.ViewConfig;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.custom.ICustomSheet;
import com.brirotec.ide.dfx.query.dialog.DialogAddCtx;
import com.brirotec.ide.dfx.query.dialog.DialogAddCtxDirectory;
import com.brirotec.ide.dfx.query.dialog.DialogAddRealTableTypes;
import com.brirotec.ide.dfx.query.dialog.DialogAddTableSelectFile;
import com.brirotec.ide.dfx.query.dialog.DialogCheckData;
import com.brirotec.ide.dfx.query.dialog.DialogCheckResult;
import com.brirotec.ide.dfx.query.dialog.DialogDateMap;
import com.brirotec.ide.dfx.query.dialog.DialogMergeOption;
import com.brirotec.ide.dfx.query.dialog.DialogProgressBar;
import com.brirotec.ide.dfx.query.dialog.DialogSelectedTableSource;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONException;

/**
 * Every panel, tree and view gets the same lmd instance. Any method that replaces lmd, as merge
 * does, has to hand the new instance to each of them again.
 */
public class SheetMetaData extends ILogicSheet implements ICustomSheet {
	private static final long serialVersionUID = 1L;
	private static MessageManager mm = IdeGtmMessage.get();
	/**
	 * Card key for the table list view in panelRight. The other card is keyed by GCGtm.TITLE_TABLE
	 * and shows panelTable.
	 */
	private final String TITLE_LIST = mm.getMessage("sheet.list");

	/**
	 * These sizes are read once, when the class loads. Split panes use 20% of the width, or 50% of
	 * the height, as their first divider position. For example, a width of 1000 puts a horizontal
	 * divider at 200.
	 */
	public static int FRAME_WIDTH = GV.appFrame.getWidth();
	public static int FRAME_HEIGHT = GV.appFrame.getHeight();

	private LogicMetaData lmd;
	private String filePath;
	private boolean isDataChanged = false;
	/**
	 * oldNode is the tree node whose edits sit uncommitted in the right-hand panel. saveOldNode
	 * commits them, and many methods move oldNode from a field node up to its table node.
	 */
	private LogicTreeNode oldNode = null;

	/**
	 * This is the editing tree. Its root children are table nodes (type 1) in the same order as
	 * lmd's table list, and their children are field nodes (type 2). getTableNode and removeTable
	 * depend on that order.
	 */
	private TableTree tableTree = new TableTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectView(String objName, byte objType) {
		}

		public void resetNode(LogicTreeNode tableNode) {}

		// When a field node of the table already being edited is clicked, refreshNode stays false.
		// Otherwise saveOldNode would rebuild the table's children and detach the clicked node. If
		// the commit fails, the selection goes back to oldNode so the invalid data stays visible.
		public void selectNode(LogicTreeNode node, TreePath tp) {
			LogicTreeNode pNode = null;
			boolean refreshNode = true;
			if (oldNode != null) {
				switch (node.getType()) {
				case 2:
					pNode = (LogicTreeNode) node.getParent();
					if (oldNode == pNode || oldNode.getParent() == pNode) {
						refreshNode = false;
					}
					break;
				}
			}
			if (!saveOldNode(refreshNode)) {
				if (oldNode != null) {
					selectTreeNode(oldNode);
				}
				return;
			}
			oldNode = node;
			selectTreeNode(node);
		}

		@Override
		public JPopupMenu getPopupMenu(LogicTreeNode node) {
			PopupMetaData pop = new PopupMetaData();
			return pop.getPopupMenu(node);
		}

		@Override
		protected boolean isRedundant(LogicTreeNode node) {
			if (node.getType() == 2) {
				LogicTreeNode pNode = (LogicTreeNode) node.getParent();
				if (pNode == null) {
					return false;
				}
				Table t = (Table) pNode.getUserObject();
				if (t == null) {
					return false;
				}
				String[] fields = (String[]) tableFieldMap.get(t.getName());
				if (fields == null) {
					return false;
				}
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].equalsIgnoreCase(node.getName())) {
						return false;
					}
				}
				return true;
			} else if (node.getType() == 1) {
				Table t = (Table) node.getUserObject();
				if (t == null) {
					return false;
				}
				String[] fields = (String[]) tableFieldMap.get(t.getName());
				if (fields == null || fields.length == 0) {
					return false;
				}
				Section s = new Section(fields);
				int size = node.getChildCount();
				LogicTreeNode child;
				for (int i = 0; i < size; i++) {
					child = (LogicTreeNode) node.getChildAt(i);
					if (!s.containsSection(child.getName())) {
						return true;
					}
				}
				return false;
			}
			return false;
		}
	};

	/**
	 * A check-box tree that drives spView. Its selectNode only records oldNode and never commits
	 * panel data, because this tree has no editing panel.
	 */
	private TableTree tableViewTree = new TableTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectView(String objName, byte objType) {
			spView.selectView(objName, objType);
		}

		public void resetNode(LogicTreeNode tableNode) {
			resetNodeView(tableNode);
		}

		public void selectNode(LogicTreeNode node, TreePath tp) {
			oldNode = node;
		}

		@Override
		public JPopupMenu getPopupMenu(LogicTreeNode node) {
			// Each menu item either loads or clears the dictionary or the visibility file. It then
			// rebuilds this tree with the new dct or vsb before passing it to spView and resetting
			// the view, so the tree and the view agree.
			JPopupMenu pop = new JPopupMenu();
			JMenuItem mi = new JMenuItem(mm.getMessage("sheetmetadata.usedct"));
			mi.setIcon(GMGtm.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_editdict.gif"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File f = GM.dialogSelectFile("gdct");
					if (f == null) {
						return;
					}
					try {
						// A null result from the reader leaves the tree and view alone, although
						// dct has already been overwritten with null.
						dct = IOUtil.readDictionary(f.getAbsolutePath());
						if (dct != null) {
							buildViewTree();
							spView.setDictionary(dct);
							spView.resetView();
						}
					} catch (Exception ex) {
						GM.showException(ex);
					}
				}
			});
			pop.add(mi);
			mi = new JMenuItem(mm.getMessage("sheetmetadata.canceldct"));
			mi.setIcon(GMGtm.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_logout.gif"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dct = null;
					buildViewTree();
					spView.setDictionary(dct);
					spView.resetView();
				}
			});			
			pop.add(mi);
			mi = new JMenuItem(mm.getMessage("sheetmetadata.usevsb"));
			mi.setIcon(GMGtm.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_editvisible.gif"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File f = GM.dialogSelectFile("gvsb");
					if (f == null) {
						return;
					}
					try {
						vsb = IOUtil.readVisibility(f.getAbsolutePath());
						if (vsb != null) {
							buildViewTree();
							spView.setVisibility(vsb);
							spView.resetView();
						}
					} catch (Exception ex) {
						GM.showException(ex);
					}
				}
			});
			pop.add(mi);
			mi = new JMenuItem(mm.getMessage("sheetmetadata.cancelvsb"));
			mi.setIcon(GMGtm.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_logout.gif"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					vsb = null;
					buildViewTree();
					spView.setVisibility(vsb);
					spView.resetView();
				}
			});
			pop.add(mi);
			return pop;
		}

		@Override
		protected boolean isRedundant(LogicTreeNode node) {
			return false;
		}
	};
	private JPanel panelTree = new JPanel(new BorderLayout());
	private JPanel panelViewTree = new JPanel(new BorderLayout());

	private JPanel panelBar = new JPanel();
	private JLabel labelUpBar = new JLabel(mm.getMessage("sheetmetadata.upcount"));
	private JProgressBar rcBar = new JProgressBar();

	private SPView spView = new SPView() {
		private static final long serialVersionUID = 1L;

		public void edit(String type, byte keyType) {
			editObject(type, keyType);
		}

		// Table positions come from lmd's table list and are applied to both trees at the same
		// indexes. This only works while both trees keep their children in list order. resetViews
		// then rebuilds the view config from the reordered view tree.
		public void exchangeNode(byte objType, String from, String to) {
			int i1, i2;
			switch (objType) {
			case 1:
				List<Table> tl = lmd.getTableList();
				if (tl == null) {
					return;
				}
				i1 = tl.indexOf(ListUtils.getListItemByName(tl, from));
				i2 = tl.indexOf(ListUtils.getListItemByName(tl, to));
				tableTree.exchangeNode(objType, i1, i2);
				tableViewTree.exchangeNode(objType, i1, i2);
				resetViews();
				break;
			}
		}

		// Only table views (type 1) are forwarded. Views of other types are ignored here and in
		// selectViewNode.
		public void expandNode(View view) {
			switch (view.type) {
			case 1:
				tableViewTree.expandNode(view);
				break;
			}
		}

		public void selectViewNode(View view) {
			switch (view.type) {
			case 1:
				tableViewTree.selectViewNode(view);
				break;
			}
		}

		public Table getTable(String tableName) {
			if (lmd.getTableList() == null) {
				return null;
			}
			return (Table) ListUtils.getListItemByName(lmd.getTableList(), tableName);
		}

		public void expandAll(boolean isExpand) {
			tableViewTree.expandAllNode(isExpand);
		}
	};

	private TableListView listView = new TableListView() {
		private static final long serialVersionUID = 1L;

		// Maps the table name to its tree node by list index, then selects the node and scrolls it
		// into view. selectKnownNode ignores a null node, but scrollPathToVisible returns early
		// for null too.
		public void select(Table t) {
			LogicTreeNode node = getTableNode(t.getName());
			selectKnownNode(node);
			scrollPathToVisible(node);
		}
	};

	private PanelTable panelTable = new PanelTable() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectTab() {
			selectMainTab(E_TAB_TABLE);
		}

		@SuppressWarnings("unchecked")
		public Vector getDNames() {
			return GMGtm.getDimFieldNames(lmd);
		}

		// Commits without rebuilding the field nodes, then prepares the model again so later
		// lookups see the committed table.
		public boolean saveTable() {
			if (saveOldNode(false)) {
				prepare();
				return true;
			} else {
				return false;
			}
		}

		// Climbs from a field node to its table node. It then copies the panel's field list, and
		// the panel's table name, onto the tree's Table; the source is copied only for type 0
		// tables. oldNode is set to the table node before refreshNode rebuilds the children.
		// selectIndex then picks the field child to select, and a negative value selects the table
		// itself.
		public void nodeChanged(List<Field> fieldList, int selectIndex) {
			LogicTreeNode pNode = oldNode;
			if (pNode.getType() == 2) {
				pNode = (LogicTreeNode) pNode.getParent();
			}
			Table table = (Table) pNode.getUserObject();
			Table temp = getTable();
			table.setFieldList(fieldList);
			if (temp != null) {
				table.setName(temp.getName());
				if (table.getType() == 0) {
					table.setSource(temp.getSource());
				}
			}
			pNode.setUserObject(table);
			oldNode = pNode;
			refreshNode(pNode);
			if (selectIndex >= 0) {
				selectKnownNode((LogicTreeNode) pNode.getChildAt(selectIndex), false);
			} else {
				selectKnownNode(pNode, false);
			}
		}

		@SuppressWarnings("unchecked")
		public Vector getTableNames() {
			return GMGtm.getTableNames(lmd);
		}

		public Table getIncludeTable(String tableName) {
			return lmd.getTableByName(tableName);
		}

		// Renames the Table held by the selected table node, or by the parent of a selected field
		// node, and refreshes that node's field children. A Table that is not found in the list is
		// appended to it. The old name is kept so analyze can receive both the renamed table and
		// the name it replaced.
		public boolean changeTableName() {
			String tn = getTable().getName();
			TreePath tp = new TreePath(oldNode.getPath());
			String oldName = null;
			Table t = null;
			List<Table> tl = lmd.getTableList();
			switch (oldNode.getType()) {
			case 1:
				oldName = oldNode.getName();
				if (panelTable.getTable() != null) {
					oldNode.setDispName(tn);
				}
				t = (Table) oldNode.getUserObject();
				if (t != null) {
					int index = tl.indexOf(t);
					t.setName(tn);

					// 更新lmd
					if (index > -1) {
						tl.set(index, t);
					} else {
						tl.add(t);
					}
					oldNode.setUserObject(t);
					resetSubNode(oldNode);
				}
				break;
			case 2:
				LogicTreeNode parent = (LogicTreeNode) oldNode.getParent();
				oldName = parent.getName();
				if (panelTable.getTable() != null) {
					parent.setDispName(tn);
				}
				t = (Table) parent.getUserObject();
				if (t != null) {
					int index = tl.indexOf(t);
					t.setName(tn);
					parent.setUserObject(t);
					if (index > -1) {
						tl.set(index, t);
					} else {
						tl.add(t);
					}
					resetSubNode(parent);
				}
				break;
			}
			lmd.setTableList(tl);
			analyze(t, oldName);
			tableTree.repaint();
			return true;
		}
	};

	private PanelLevel panelLevel = new PanelLevel(false) {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectTab() {
			selectMainTab(E_TAB_DIM);
		}

	};

	private PanelRvsFunction panelRvs = new PanelRvsFunction() {
		private static final long serialVersionUID = 1L;

		public void selectTab() {
			selectMainTab(E_TAB_DIM);
		}

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelDim panelDim = new PanelDim() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectActiveTab() {
			selectMainTab(E_TAB_DIM);
		}

		// Logs every level function as JSON at debug level. A serialization error only prints a
		// stack trace, and the list is still returned unchanged.
		public List<LevelFunction> getLevelList() {
			List<LevelFunction> list = panelLevel.getLevelList();
			Logger.debug("开始获取层函数：");
			for (LevelFunction levelFunction : list) {
				try {
					Logger.debug(levelFunction.toJsonString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Logger.debug("获取层函数结束。");
			return list;
		}

		// A null list returns before reaching panelLevel, so the panel keeps the levels it already
		// shows.
		public void setLevelList(List<LevelFunction> levelList) {
			
			Logger.debug("开始加载层函数：");
			if (levelList == null) return;
			for (LevelFunction levelFunction : levelList) {
				try {
					Logger.debug(levelFunction.toJsonString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Logger.debug("加载层函数结束。");
			// Level functions are always loaded together with the dimension field names currently
			// in panelDim.
			panelLevel.setLevelList(levelList, panelDim.getDimFieldNames());
		}

		public boolean isValidLevelList() {
			return panelLevel.isValidData();
		}

		// Returns null when panelRvs has no function, so callers must allow for that.
		public RvsFunction getRvsFunction() {
			RvsFunction rff = panelRvs.getRvsFunction();
			if (rff == null) {
				return null;
			}
			try {
				Logger.debug("获取显示函数：" + rff.toJsonString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rff;
		}

		public void setDim(Field dim) {
			if (dim != null && dim.getRvsFunction() != null) {
				try {
					Logger.debug("加载显示函数：" + dim.getRvsFunction().toJsonString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			panelRvs.setDim(dim);
		}

		public boolean isValidRvsFunction() {
			return panelRvs.isValidData();
		}

		public void dimNameChanged(String newDimName) {
			panelRvs.setDimName(newDimName);
		}
	};

	/**
	 * Switches the right side of the table tab between the table list (TITLE_LIST) and the
	 * single-table editor (GCGtm.TITLE_TABLE).
	 */
	private CardLayout cardRight = new CardLayout();
	private JPanel panelRight = new JPanel(cardRight);

	/**
	 * Tab indexes follow the order in which init adds the tabs: the table tab first, then the
	 * dimension tab. The dimension tab is added only when GMGtm.isDQLEnabled() is true.
	 */
	private final byte E_TAB_TABLE = 0;
	private final byte E_TAB_DIM = 1;

	private final String TITLE_DIM = mm.getMessage("sheetmetadata.dimlevel");
	private final String TITLE_PERFECT = mm.getMessage("sheetmetadata.perfectleveltable");

	private JTabbedPane tabMain = new JTabbedPane();
	private JScrollPane jSPTable;

	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	/**
	 * Optional dictionary and visibility settings for the view tree. Null means none is applied.
	 */
	private Dictionary dct = null;
	private Visibility vsb = null;
	
	public SheetMetaData(String filePath) {
		this(filePath, new LogicMetaData());
	}

	/**
	 * Order matters here. The model is prepared and checked before the panels get it. init builds
	 * the trees and tabs. selectRoot can only run after buildTree has created the root. A null
	 * model is replaced by an empty one.
	 */
	public SheetMetaData(String filePath, LogicMetaData lmd) {
		super(filePath);
		this.filePath = filePath;
		if (lmd == null) {
			lmd = new LogicMetaData();
		}
		this.lmd = lmd;
		prepare();
		GMGtm.check(lmd);
		spView.setLogicMetaData(lmd);
		setTitle(this.filePath);

		init();
		selectRoot();
		tabMain.setMinimumSize(new Dimension(0, 0));
	}
	
	/**
	 * When true, filePath has the form "server:path", and save sends the bytes to that server
	 * instead of writing a local file.
	 */
	public boolean isServerFile = false;
	
	/**
	 * Same setup as the other constructors, but the model is read from the stream. A null result
	 * becomes an empty model, and a read error is thrown to the caller.
	 */
	public SheetMetaData(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		lmd = IOUtil.readLogicMetaData(in);
		if (lmd == null) {
			lmd = new LogicMetaData();
		}
		prepare();
		GMGtm.check(lmd);
		spView.setLogicMetaData(lmd);
		setTitle(this.filePath);

		init();
		selectRoot();
		tabMain.setMinimumSize(new Dimension(0, 0));
	}

	/**
	 * Called on activation to reset panelTable's environment and bring the menu enable states back
	 * in line with the current selection.
	 */
	public void resetEnv() {
		panelTable.resetEnv();
		resetMenu();
	}

	private JSplitPane newJSplitPane(Component left, Component right) {
		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jsp.setOneTouchExpandable(true); // 让分隔线显示出箭头
		jsp.setDividerSize(9);
		jsp.setDividerLocation((int) (FRAME_WIDTH * 0.2));
		jsp.setLeftComponent(left);
		jsp.setRightComponent(right);
		return jsp;
	}

	/**
	 * isHorizontal picks a left/right split with its divider at 20% of FRAME_WIDTH, or a
	 * top/bottom split at 50% of FRAME_HEIGHT.
	 */
	private JSplitPane newJSplitPane(Component one, Component two, boolean isHorizontal) {
		JSplitPane jsp = null;
		if (isHorizontal) {
			jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			jsp.setDividerLocation((int) (FRAME_WIDTH * 0.2));
			jsp.setLeftComponent(one);
			jsp.setRightComponent(two);
		} else {
			jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			jsp.setDividerLocation((int) (FRAME_HEIGHT * 0.5));
			jsp.setTopComponent(one);
			jsp.setBottomComponent(two);
		}
		jsp.setOneTouchExpandable(true); // 让分隔线显示出箭头
		jsp.setDividerSize(9);
		return jsp;
	}

	/**
	 * Builds the layout. The table tab pairs the table tree with the card panel. The dimension tab
	 * pairs panelDim with the level panel stacked over the display-function panel. Each panel gets
	 * lmd before buildTree fills the trees. The view tree split is built but never added to a tab
	 * here.
	 */
	private void init() {
		jSPTable = new JScrollPane(tableTree);
		jSPTable.setMinimumSize(new Dimension(0, 0));
		tableViewTree.setCheckNode(true); // 表视图上要勾选
		this.panelTree.add(jSPTable, BorderLayout.CENTER);
		this.panelViewTree.add(new JScrollPane(tableViewTree), BorderLayout.CENTER);
		this.getContentPane().add(tabMain, BorderLayout.CENTER);

		JSplitPane jSPTabTable = newJSplitPane(panelTree, panelRight);
		JSplitPane jSPFrame = newJSplitPane(panelViewTree, spView);
		
		JSplitPane jSPTableRvs = newJSplitPane(panelLevel, panelRvs, false);
		JSplitPane jSPTabLevel = newJSplitPane(panelDim, jSPTableRvs);
		
		panelDim.setLogicMetaData(lmd);
		panelLevel.setLogicMetaData(lmd);
		panelRvs.setLogicMetaData(lmd);
		spView.setLogicMetaData(lmd);		
		// Keeps at least 500 pixels for panelDim on the dimension tab when the frame-based default
		// would be narrower.
		if (jSPTabLevel.getDividerLocation() < 500) {
			jSPTabLevel.setDividerLocation(500);
		}
		this.tabMain.add(GCGtm.TITLE_TABLE, jSPTabTable);

		if (GMGtm.isDQLEnabled()) {
			this.tabMain.add(TITLE_DIM, jSPTabLevel);
		}
		this.panelRight.add(TITLE_LIST, listView);
		panelTable.setLogicMetaData(lmd);
		this.panelRight.add(GCGtm.TITLE_TABLE, panelTable);
		
		

		this.addInternalFrameListener(new Listener(this));
		// Closing the frame does not dispose it directly. The Listener below passes the close
		// request on, so unsaved changes can be handled first.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		buildTree();
		loadViewConfig();
		// preventSelected skips this handler while selectMainTab changes tabs in code. For tab
		// changes made by the user, the previous tab's data is committed first. If that commit
		// fails, the rest of the handling is skipped.
		tabMain.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (preventSelected) {
					return;
				}
				if (!saveOldNode(false)) {
					return;
				}
				prepare();
				tabChanged();
			}
		});
		
		// Runs once directly, because the listener above only reacts to later changes. This sets
		// the first menu states.
		tabChanged();
		panelBar.setLayout(new BorderLayout());
		panelBar.add(labelUpBar, BorderLayout.WEST);
		panelBar.add(rcBar, BorderLayout.CENTER);
		panelBar.setVisible(false);
		panelTree.add(panelBar, BorderLayout.SOUTH);
		MouseListener al = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {

			}
		};
		panelBar.setBorder(BorderFactory.createEtchedBorder());
		labelUpBar.addMouseListener(al);
		rcBar.addMouseListener(al);
		rcBar.setStringPainted(true);
	}


	/**
	 * Index of the tab whose panel data saveOldNode commits. It is updated only at the end of
	 * tabChanged.
	 */
	private int oldTab = 0;

	private void tabChanged() {
		int tab = tabMain.getSelectedIndex();

		// The first group of menu ids is enabled only on the table tab. The row commands handled
		// by rowCommand are enabled on both tabs.
		enableMenus(new short[] { 5111, 5113, 5115, 5119, 5120, 5116 }, tab == E_TAB_TABLE);
		enableMenus(new short[] { 5121, 5123, 5125, 5127 }, tab == E_TAB_TABLE || tab == E_TAB_DIM);

		
		switch (tab) {
		// Coming back to the table tab reselects the table that owns oldNode. A field node
		// resolves through its Field's table. If the node can no longer be found, the root is
		// selected.
		case E_TAB_TABLE:
			if (oldNode != null) {
				LogicTreeNode node = oldNode;
				if (oldNode.getType() == 2) {
					Field f = (Field) oldNode.getUserObject();
					if (f != null) {
						Table t = f.getTable();
						if (t != null) {
							node = getTableNode(t.getName());
						}
					}
				} else if (oldNode.getType() == 1) {
					node = getTableNode(node.getName());
				}
				if (node == null) {
					node = (LogicTreeNode) tableTree.getModel().getRoot();
				}
				selectKnownNode(node);
			}
			break;
		// The dimension list is rebuilt from lmd every time the tab is shown, so it reflects the
		// tables committed just before.
		case E_TAB_DIM:
			panelDim.setDimList(lmd);
			break;
		}
		oldTab = tab;
	}

	/**
	 * Finds a table's position in lmd's list and returns the root child at that index. This
	 * assumes the tree and the list are in the same order. For example, a table at list index 3
	 * maps to root child 3. An unknown name returns null.
	 */
	private LogicTreeNode getTableNode(String name) {
		LogicTreeNode root = (LogicTreeNode) tableTree.getModel().getRoot();
		List<Table> tl = lmd.getTableList();
		Table t = (Table) ListUtils.getListItemByName(tl, name);
		int index = tl.indexOf(t);
		if (index > -1) {
			return (LogicTreeNode) root.getChildAt(index);
		}
		return null;
	}

	private String getTabTitle(int tab) {
		switch (tab) {
		case E_TAB_TABLE:
			return GCGtm.TITLE_TABLE;
		case E_TAB_DIM:
			return TITLE_DIM;
		}
		return null;
	}

	/**
	 * GVGtm.viewConfigs is a five-slot most-recent list, with this file's config always moved to
	 * slot 0. If the file is found at index 2, the new array is [old2, old0, old1, old3, old4]. If
	 * it is not found, a fresh config named after the file goes first, old0 to old3 shift down one
	 * place, and old4 is dropped.
	 */
	private void loadViewConfig() {
		int index = GMGtm.getViewConfigIndex(filePath);
		if (GVGtm.viewConfigs == null) {
			GVGtm.viewConfigs = new ViewConfig[5];
		}
		ViewConfig[] newVC = new ViewConfig[5];
		if (index > -1) { // 已有设置
			newVC[0] = GVGtm.viewConfigs[index];
			if (index > 0) {
				System.arraycopy(GVGtm.viewConfigs, 0, newVC, 1, index);
			}
			if (index < newVC.length - 1) {
				System.arraycopy(GVGtm.viewConfigs, index + 1, newVC, index + 1, 5 - index - 1);
			}
			tableViewTree.setViewConfig(newVC[0]);
		} else {
			newVC[0] = new ViewConfig();
			newVC[0].setFileName(filePath); // 记录文件名
			System.arraycopy(GVGtm.viewConfigs, 0, newVC, 1, 4);
		}
		GVGtm.viewConfigs = newVC;
		spView.setViewConfig(GVGtm.viewConfigs[0]);
	}

	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * Commits the selected table node first. A selected field node is swapped for its parent table
	 * afterwards, because the commit may have rebuilt its children. The level and dimension data
	 * must be valid before anything is written. Invalid data switches to the dimension tab and the
	 * save is aborted.
	 */
	public boolean save() {
		switch (tabMain.getSelectedIndex()) {
		case E_TAB_TABLE:
			if (oldNode != null) {
				LogicTreeNode pNode = null;
				switch (oldNode.getType()) {
				case 2:
					pNode = (LogicTreeNode) oldNode.getParent();
					break;
				}
				if (!saveOldNode()) {
					return false;
				}
				if (pNode != null) {
					oldNode = pNode;
					tableTree.setSelectionPath(new TreePath(oldNode.getPath()));
					selectTreeNode(oldNode);
				}
			}
			break;
		}
		if (!panelLevel.isValidData()) {
			selectMainTab(E_TAB_DIM);
			return false;
		}
		if (!panelDim.isValidData()) {
			selectMainTab(E_TAB_DIM);
			return false;
		}
		panelDim.save();
		
		// The text before the first ':' names the server and the rest is the path on it. The model
		// is serialized through saveOutStream, which also clears the changed flag. An unknown
		// server or an empty name returns false.
		if (isServerFile) {
			String serverName = filePath.substring(0, filePath.indexOf(':'));
			if (StringUtils.isValidString(serverName)) {
				Server server = GV.getServer(serverName);
				if (server != null) {
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						saveOutStream(out);
						server.save(filePath.substring(filePath.indexOf(':') + 1), out.toByteArray());
						return true;
					} catch (Exception e) {
						GM.showException(e);
						return false;
					}
				} else {
					GM.showException("未找到该服务器或该服务器已注销！");
				}
			}
			return false;
		}
		
		// New, unsaved sheets and paths without a glmd ending go through saveAs, which picks a
		// proper file name and then calls save again.
		if (GMGtm.isNewGrid(filePath, GCGtm.NEW_META_DATA) || !filePath.toLowerCase().endsWith("glmd")) {
			return saveAs();
		} else {
			try {
				File f = new File(filePath);
				// A read-only existing file gets a message and is never overwritten.
				if (f.exists() && !f.canWrite()) {
					String msg = IdeCommonMessage.get().getMessage("public.readonly", f.getName());
					JOptionPane.showMessageDialog(GV.appFrame, msg);
					return false;
				}
				// With automatic backup on, any old .bak file is deleted and the current file is
				// renamed to it. The original is then deleted if it still exists, so the write
				// below always creates a fresh file.
				if (ConfigOptions.bAutoBackup) {
					String saveFile = filePath + ".bak";
					File fb = new File(saveFile);
					fb.delete();
					f.renameTo(fb);
				}
				if (f.exists() && f.isFile())
					f.delete();

				// Resetting the table list and preparing the model right before writing makes sure
				// the written data reflects every change made to the list.
				List<Table> tableList = lmd.getTableList();
				lmd.setTableList(tableList);
				lmd.prepare();
				IOUtil.writeLogicMetaData(filePath, lmd);
				GVGtm.appMenu.refreshRecentFile(filePath);
				setDataChanged(false);
				return true;
			} catch (Exception ex) {
				GM.showException(ex);
				return false;
			}
		}
	}

	/**
	 * Exceptions from lmd.prepare are only printed, so callers carry on with the model as it is.
	 */
	private void prepare() {
		try {
			lmd.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 启用正确的菜单项
	public void resetMenu() {
		enableMenus(new short[] { 5111, 5113 }, true);
		enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123, 5125, 5127 }, false);
		if (oldNode != null) {
			switch (oldNode.getType()) {
			case 1:
			case 2:
				boolean enabled = true;
				if (oldNode.getType() == 2) {
					oldNode = (LogicTreeNode) oldNode.getParent();
					enabled = false;
				}
				enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123, 5125, 5127 }, enabled);
				break;
			}
			resetJSPLocation();
		}
	}

	/**
	 * Setting the divider to its own current location makes the selected split pane lay out again
	 * after its contents change.
	 */
	private void resetJSPLocation() {
		// 设置分隔条位置
		Component c = tabMain.getSelectedComponent();
		if (c != null && c instanceof JSplitPane) {
			JSplitPane jsp = (JSplitPane) c;
			jsp.setDividerLocation(jsp.getDividerLocation());
		}
	}

	/**
	 * The default name is the base name, without extension, of the first whitespace-separated
	 * token of filePath. For example, "C:\data\sales.glmd" gives "sales". It is empty when no
	 * separator or dot is found. A chosen name without the glmd ending gets ".glmd" added.
	 * isServerFile is cleared so the next save writes to the local file.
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
			defaultName = defaultName.substring(slash+1, dot);
		}else{
			defaultName = "";
		}
		
		File saveFile = GM.dialogSelectFile("glmd", GV.lastDirectory, mm.getMessage("public.save"), defaultName);
		if (saveFile == null) {
			return false;
		}

		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();
		if (!sfile.toLowerCase().endsWith("glmd")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + ".glmd");
			sfile = saveFile.getAbsolutePath();
		}
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}

		isServerFile = false;
		changeFileName(filePath, sfile);
		return save();
	}

	/**
	 * Renames the sheet everywhere it is shown (live menu, title, view, tool window, application
	 * title) before any write happens.
	 */
	public void changeFileName(String oldFile, String newFile) {
		GV.appMenu.removeLiveMenu(oldFile);
		GV.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		spView.changeFileName(filePath);
		GVGtm.toolWin.changeFileName(this, newFile);
		GVGtm.getDataLogic().resetTitle();
	}

	/**
	 * Keeps the save command (id 5011) in the menu and toolbar enabled exactly while there are
	 * unsaved changes.
	 */
	private void setDataChanged(boolean changed) {
		isDataChanged = changed;
		GV.appMenu.setEnable(new short[] { 5011 }, this.isDataChanged);
		GVGtm.appTool.setButtonEnabled((short) 5011, isDataChanged);
	}

	/**
	 * Appends the smallest positive number not already used as a name. For example, with
	 * "<prefix>1" and "<prefix>2" taken, it returns "<prefix>3". Only type 1 gets the table title
	 * as prefix; other types use an empty prefix.
	 */
	private String getNewName(List<Table> objList, byte type) {
		String prefix = "";
		switch (type) {
		case 1:
			prefix = GCGtm.TITLE_TABLE;
			break;
		}
		int index = 1;
		while (ListUtils.isExistName(objList, prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	/**
	 * Same numbering as above, but checked against a Section of names that are already used.
	 */
	private String getNewName(Section existNames, String prefix) {
		int index = 1;
		while (existNames.containsSection(prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	private void selectKnownNode(LogicTreeNode node) {
		selectKnownNode(node, true);
	}

	/**
	 * Selects the node in the tree, records it as oldNode and shows it. showTable false leaves the
	 * right-hand panel as it is, which nodeChanged needs because the panel is already showing that
	 * table. A null node is ignored.
	 */
	private void selectKnownNode(LogicTreeNode node, boolean showTable) {
		if (node == null) {
			return;
		}
		TreeNode[] path = node.getPath();
		tableTree.setSelectionPath(new TreePath(path));
		oldNode = node;
		selectTreeNode(node, showTable);
	}

	private void selectTreeNode(LogicTreeNode node) {
		selectTreeNode(node, true);
	}

	/**
	 * Every selection starts from the base menu state. The root shows the table list, with delete
	 * enabled only while a row is selected. A field node is turned into its table node plus the
	 * field's child index, so panelTable can open the table with that field selected. A detached
	 * field node is resolved through its Field's table.
	 */
	private void selectTreeNode(LogicTreeNode node, boolean showTable) {
		enableMenus(new short[] { 5111, 5113 }, true);
		enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123, 5125, 5127 }, false);
		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case 0:
			listView.setTableList(lmd.getTableList());
			cardRight.show(panelRight, TITLE_LIST);
			enableMenus(new short[] { 5115 }, listView.getSelectedIndex() > -1);
			break;
		case 1:
		case 2:
			int index = -1;
			if (node.getType() == 2) {
				LogicTreeNode pNode = (LogicTreeNode) node.getParent();
				if (pNode == null) {
					Field f = (Field) node.getUserObject();
					Table t = f.getTable();
					pNode = getTableNode(t.getName());
				}
				index = pNode.getIndex(node);
				node = pNode;
			}
			
			enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123, 5125, 5127 }, true); 
			if (showTable) {
				Table table = (Table) node.getUserObject();
				panelTable.setTable(table, lmd, index);
				cardRight.show(panelRight, GCGtm.TITLE_TABLE);
			}

			break;
		}
		resetJSPLocation();
	}

	/**
	 * Static so other classes can call it. Both the menu and the toolbar may be missing, and the
	 * toolbar is only updated when it is a ToolBarMetaData.
	 */
	public static void enableMenus(short[] ids, boolean en) {
		if (GV.appMenu != null) {
			GV.appMenu.setEnable(ids, en);
		}
		if (GVGtm.appTool != null && GVGtm.appTool instanceof ToolBarMetaData) {
			ToolBarMetaData tool = (ToolBarMetaData) GVGtm.appTool;
			tool.setButtonsEnabled(ids, en);
		}
	}

	/**
	 * Commits the current node, then deep-clones the selected table, or the parent table of a
	 * selected field. The clone gets a "_bak" name and is added to both the list and the tree.
	 */
	private boolean duplicate() {
		if (oldNode == null) {
			return false;
		}
		if (!saveOldNode()) {
			return false;
		}
		if (oldNode.getType() == 2) {
			oldNode = (LogicTreeNode) oldNode.getParent();
		}
		if (oldNode != null) {
			Table t = (Table) ((Table) oldNode.getUserObject()).deepClone();
			List<Table> tl = lmd.getTableList();
			t.setName(getDuplicateName(t.getName(), tl));
			tl.add(t);
			lmd.setTableList(tl);
			lmd.prepare();
			addTableNode(t);
		}
		setDataChanged(true);
		return true;
	}

	private final String BAK = "_bak";

	/**
	 * For example, "orders" becomes "orders_bak". If that name exists, the result is
	 * "orders_bak1", then "orders_bak2", and so on.
	 */
	private String getDuplicateName(String name, List<Table> list) {
		String dupName = name + BAK;
		if (ListUtils.getListItemByName(list, dupName) == null) {
			return dupName;
		} else {
			int index = 1;
			while (ListUtils.getListItemByName(list, dupName + index) != null) {
				index ++;
			}
			return dupName + index;
		}
	}

	/**
	 * A null config falls back to the add-table dialog flow. Otherwise the structure is read only
	 * when the file suffix is accepted. Errors from reading are printed, and the method returns
	 * true in every case except the fallback.
	 */
	private boolean addFileTable(FileSetConfig fsc) {
		if (fsc == null) {
			return addTable(0);
		}
		if(checkFileType(fsc.getFileSuffix())){
			try {
				GMGtm.getTableStructByLmd(lmd, fsc);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Commits the current node and makes sure the model has a table list. A type 0 request opens a
	 * dialog of table kinds: kind 0 imports ctx tables, kind 1 picks a table from a source, and
	 * any other kind adds an empty table. Any other request type adds an empty table of that type.
	 * Each added table is appended to both the list and the tree so their order keeps matching.
	 */
	private boolean addTable(int type) {
		if (!saveOldNode()) {
			return false;
		}
		
		List<Table> tl = lmd.getTableList();
		if (tl == null) {
			tl = new ArrayList<Table>();
			lmd.setTableList(tl);
		}
		
		Table t = null;
		if (type == 0) {
			DialogAddRealTableTypes dartt = new DialogAddRealTableTypes();
			dartt.setVisible(true);
			
			if (dartt.getOption() == 0) {
				byte ty = dartt.getTableType();
				if (ty == 0) {
					Vector<String> existTables = new Vector<String>();
					
					List<Table> etl = lmd.getTableList();
					for (Table table : etl) {
						existTables.add(table.getName());
					}
					
					DialogAddCtx dac = new DialogAddCtx(lmd, existTables);
					dac.setVisible(true);
					if (dac.getOption() == 0) {
						List<Table> tableList = dac.getTableList();
						if (tableList == null || tableList.size() <= 0) {
							return true;
						}
						// When the user chooses to cover, clashing names are kept. Otherwise
						// "_new" is appended until the name is not in the existing names. For
						// example, with "a" and "a_new" taken, "a" becomes "a_new_new".
						dac.getSameNamedTables();
						boolean isCovered = dac.coverOrRename();
						for (Table table : tableList) {
							while (existTables.contains(table.getName())) {
								if (isCovered) {
									break;
								} else {
									table.setName(table.getName() + "_new");
								}
							}
							tl.add(table);
							addTableNode(table);
						}
						lmd.setTableList(tl);
					}
				} else if (ty == 1) {
					DialogSelectedTableSource dsts = new DialogSelectedTableSource(lmd);
					dsts.setVisible(true);
					if (dsts.getOption() == JOptionPane.OK_OPTION) {
						t = dsts.getTable();
						// If the dialog returns no table, an empty table with a generated name and
						// a row count of 0 is added instead.
						if (t == null) {
							t = new Table(lmd);
							t.setName(getNewName(tl, (byte) 1));
							t.setRowCount(0L);
						}
						t.setType(type);
						tl.add(t);
						lmd.setTableList(tl);
						addTableNode(t);
					}
				} else {
					t = new Table(lmd);
					t.setName(getNewName(tl, (byte) 1));
					t.setType(type);
					tl.add(t);
					lmd.setTableList(tl);
					addTableNode(t);
				}
			}
		} else {
			t = new Table(lmd);
			t.setName(getNewName(tl, (byte) 1));
			t.setType(type);
			tl.add(t);
			lmd.setTableList(tl);
			addTableNode(t);
		}
		lmd.prepare();
		return true;
	}
	

	/**
	 * Accepts txt, csv, xls, xlsx, btx and ctx, compared without case. Any other suffix shows an
	 * error message and returns false.
	 */
	public static boolean checkFileType(String fileType){
		if("txt".equalsIgnoreCase(fileType) || "csv".equalsIgnoreCase(fileType) || "xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType) || "btx".equalsIgnoreCase(fileType)
				|| "ctx".equalsIgnoreCase(fileType)){
			return true;
		}else{
			GM.showException(mm.getMessage("sheetmetadata.filetypeerror"));
			return false;
		}
	}
	
	/**
	 * Looks tables up by their source, not by their name, and returns the first match or null.
	 */
	private Table getTableByTableName(List<Table> tableList,String tableName){
		
		if(tableList==null || tableName==null) return null;
		
		int size = tableList.size();
		Table t=null;
		for(int i=0;i<size;i++){
			t = (Table)tableList.get(i);
			if(tableName.equals(t.getSource())){
				return t;
			}
		}
	    return null;
	}

	/**
	 * Appending to the root keeps the tree in the same order as a table that was just appended to
	 * the list. resetSubNode builds the field children and also makes the new node oldNode before
	 * it is selected.
	 */
	private void addTableNode(Table t) {
		LogicTreeNode node = new LogicTreeNode(t, (byte) 1);
		oldNode = node;
		LogicTreeNode root = tableTree.getRoot();
		root.add(node);
		((DefaultTreeModel) tableTree.getModel()).nodeStructureChanged(root); // 重新初始化根，刷新ui
		resetSubNode(node);
		selectKnownNode(node);
		scrollPathToVisible(node);
		this.setDataChanged(true);
	}

	/**
	 * The model is prepared first, so the analysis sees the current table list.
	 */
	private boolean analyze(Table t, String oldTableName) {
		prepare();
		return GMGtm.analyze(lmd, t, oldTableName);
	}

	/**
	 * Deleting from the root uses the rows selected in the list view. They are removed from the
	 * highest index down, so the remaining indexes stay valid: rows [1, 3] remove 3 and then 1.
	 * The tree is then rebuilt. Deleting a table node removes that single table. With a field node
	 * selected, index stays -1 and nothing is deleted.
	 */
	private boolean removeTable() {
		int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除表吗？", "删除",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option == JOptionPane.YES_OPTION) {
			int newIndex = -1;
			int index = -1;

			switch (oldNode.getType()) {
			case 0:	//专门一份删除列表表格代码
				int[] rows = listView.getSelectedIndexes();
				if (rows == null || rows.length == 0) {
					return false;
				}
				List<Table> tl = lmd.getTableList();
				for (int i = rows.length - 1; i >= 0; i--) {
					tl.remove(rows[i]);
				}
				prepare();
				GMGtm.check(lmd);
				this.setDataChanged(true);
				buildTree();
				selectRoot();
				return true;
			case 1:
				tl = lmd.getTableList();
				Table t;
				if (oldNode.getType() == 1) {
					t = (Table) oldNode.getUserObject();
					index = tl.indexOf(t);
				} else {
					index = listView.getSelectedIndex();
					t = tl.get(index);
				}
				String tableName = t.getName();

				if (index < 0) {
					return false;
				}

				tl.remove(index);
				if (tl.size() != 0) {
					// The table before the removed one is selected next. Removing index 3 selects
					// 2, and removing index 0 selects the new index 0. An empty list leaves
					// newIndex at -1, so the root is selected.
					newIndex = (index == 0) ? 0 : index - 1;
				}
				// Passes null as the table together with the removed name to analyze.
				analyze(null, tableName);
				break;
			}

			if (index < 0) {
				return false;
			}

			DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
			LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
			root.remove(index);
			treeModel.nodeStructureChanged(root);
			selectKnownNode(newIndex == -1 ? root : (LogicTreeNode) root.getChildAt(newIndex));

			this.setDataChanged(true);
			listView.setTableList(lmd.getTableList());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 表排序
	 * 
	 * @param asc true:升序
	 */
	private boolean tableSort(boolean asc) {
		// TableComparator gets the negation of asc. The trees are rebuilt because the list order
		// changed, and the root is selected, so any previous node references are dropped.
		List<Table> tl = lmd.getTableList();
		if (tl == null) {
			return false;
		} else {
			Collections.sort(tl, new TableComparator((byte) 0, !asc));
		}
		buildTree();
		this.setDataChanged(true);
		selectRoot();
		return true;
	}

	private void selectRoot() {
		LogicTreeNode root = (LogicTreeNode) tableTree.getModel().getRoot();
		selectKnownNode(root);
	}

	/**
	 * 上移、下移
	 * 
	 * @param isUp
	 *            true上移
	 */
	private boolean moveTable(boolean isUp) {
		// Moves the selected table, or the parent table of a selected field, one place in both the
		// list and the tree, so the two stay in the same order. Inserting an existing child moves
		// it, because Swing's insert takes the node out of its old parent first. Moving past
		// either end returns false without changes.
		if (oldNode == null) {
			return false;
		}
		if (!saveOldNode()) {
			return false;
		}
		List<Table> list = lmd.getTableList();
		if (oldNode.getType() == 2) {
			oldNode = (LogicTreeNode) oldNode.getParent();
		}
		LogicTreeNode pNode = (LogicTreeNode) oldNode.getParent();
		int index = pNode.getIndex(oldNode);
		if (isUp) {
			if (index == 0) {
				return false;
			}
			ListUtils.moveUp(list, index);
			pNode.insert(oldNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1)
				return false;
			else {
				ListUtils.moveDown(list, index);
				pNode.insert(oldNode, index + 1);
			}
		}
		DefaultTreeModel treeModel = ((DefaultTreeModel) tableTree.getModel());
		treeModel.nodeStructureChanged(pNode);
		this.setDataChanged(true);
		TreePath path = new TreePath(oldNode.getPath());
		tableTree.setSelectionPath(path);
		scrollPathToVisible(tableTree, path);
		selectTreeNode(oldNode);
		return true;
	}

	/**
	 * Set only while selectMainTab changes the tab in code, so the tab change listener neither
	 * commits data nor runs tabChanged for that change.
	 */
	private boolean preventSelected = false;

	/**
	 * Called from the view panel. Type 1 opens the table tab and selects the table. Type 2 opens
	 * the dimension tab and selects the dimension by name. tabChanged is called directly because
	 * selectMainTab suppresses the listener.
	 */
	private void editObject(String objName, byte type) {
		if (objName == null) {
			return;
		}
		LogicTreeNode node = null;
		if (type == 1) {
			selectMainTab(E_TAB_TABLE);
			tabChanged();
			node = getTableNode(objName);
			selectKnownNode(node);
		} else if (type == 2) {
			List<Table> tl = lmd.getDimList();
			if (tl != null && tl.size() > 0) {
				Field f = (Field) ListUtils.getListItemByName(tl, objName);
				if (f != null) {
					Table t = f.getTable();
					if (t != null) {
						node = getTableNode(t.getName());
					}
				}
			}
			selectMainTab(E_TAB_DIM);
			tabChanged();
			panelDim.selectDim(objName);
		}
	}

	/**
	 * Passes row commands to the panel of the current tab. The sheet is marked changed only when
	 * the panel reports success.
	 */
	private void rowCommand(short cmd) {
		IPanelLogic pl = getActivePanel();
		if (pl == null) {
			return;
		}
		switch (cmd) {
		case 5121:
			if (pl.addRow() == false) {
				return;
			}
			break;
		case 5123:
			if (pl.removeRow() == false) {
				return;
			}
			break;
		case 5125:
			if (pl.rowUp() == false) {
				return;
			}
			break;
		case 5127:
			if (pl.rowDown() == false) {
				return;
			}
			break;
		}
		setDataChanged(true);
	}

	/**
	 * The table tab returns panelTable only while a node is selected. The dimension tab always
	 * returns the level panel. Anything else returns null, and rowCommand then does nothing.
	 */
	private IPanelLogic getActivePanel() {
		switch (tabMain.getSelectedIndex()) {
		case E_TAB_TABLE:
			if (oldNode != null) {
				return panelTable;
			}
			break;
		case E_TAB_DIM:
			return panelLevel;
		}
		return null;
	}

	/**
	 * Dispatches command ids to the sheet actions. Unknown ids are ignored and null is always
	 * returned. Publishing (5325) needs a saved .glmd file, so prepareUpload runs first.
	 */
	public Object executeCmd(short cmd) {
		switch (cmd) {
		case 5011:
			this.save();
			break;
		case 5013:
			this.saveAs();
			break;
		case 5111:
			addTable(0);
			break;
		case 5113:
			addTable(1);
			break;
		case 5115:
			this.removeTable();
			break;
		case 5116:
			if (this.duplicate() == false) {
				return null;
			}
			break;
		case 5117:
			this.tableSort(true);
			break;
		case 5118:
			this.tableSort(false);
			break;
		case 5119:
			this.moveTable(true);
			break;
		case 5120:
			this.moveTable(false);
			break;
		case 5121:
		case 5123:
		case 5125:
		case 5127:
			this.rowCommand(cmd);
			break;
		case 5311:
		case 5312:
			GMGtm.browserWebApp(cmd);
			break;
		case 5325:
			if (prepareUpload()) {
				if (GMGtm.uploadLmd(filePath)) {
					JOptionPane.showMessageDialog(GV.appFrame, IdeGtmMessage.get().getMessage("sheet.publish"));
				}
			}
			break;
		case 5401:
			this.loadFiles();
			break;
		case 5411:
			this.createDictionary();
			break;
		case 5412:
			this.createVisibility();
			break;
		case 5421:
			this.merge();
			break;
		case 5423:
			this.checkLmd();
			break;
		}
		return null;
	}

	/**
	 * 生成数据字典
	 */
	private void createDictionary() {
		boolean useRemarks = ConfigOptions.bUseRemarks;
		Dictionary dict = GMGtm.createDictionary(lmd, useRemarks);
		String fileName = GVGtm.getNewName(GCGtm.NEW_DICTIONARY);
		try {
			SheetDictionary sheet = new SheetDictionary(fileName, dict);
			GVGtm.getDataLogic().openSheet(sheet, true);
			sheet.setDataChanged(true);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * 生成可见性设置
	 */
	private Visibility createVisibility() {
		Visibility vis = GMGtm.createVisibility(lmd);
		String fileName = GVGtm.getNewName(GCGtm.NEW_VISIBILITY);
		try {
			SheetVisibility sheet = new SheetVisibility(fileName, vis);
			GVGtm.getDataLogic().openSheet(sheet, true);
			sheet.setLogicMetaData(lmd);
			sheet.setDataChanged(true);
		} catch (Exception e) {
			GM.showException(e);
		}
		return vis;
	}

	@SuppressWarnings("unchecked")
	private void loadFiles() {
		selectMainTab(E_TAB_TABLE);
		List<Table> tl = lmd.getTableList();
		Vector existNames = new Vector();
		if (tl != null) {
			existNames = new Vector();
			for (int i = 0; i < tl.size(); i++) {
				Table t = (Table) tl.get(i);
				existNames.add(t.getName());
			}
		}
		selectCtxDir(existNames);
	}

	@SuppressWarnings("unchecked")
	private void selectCtxDir(Vector existNames) {
		DialogAddCtxDirectory dacd = new DialogAddCtxDirectory(existNames, lmd);
		dacd.setVisible(true);
		if (dacd.getOption() == 0) {
			List<Table> tla = dacd.getTableList();
			for (Table table : tla) {
				while (existNames.contains(table.getName())) {
					table.setName(table.getName() + "_new");
				}
			}
			saveOldNode(true);
			if (tla != null) {
				List<Table> tl = lmd.getTableList();
				if (tl == null) {
					tl = new ArrayList<Table>();
					lmd.setTableList(tl);
				}
				tl.addAll(tla);
				buildTree();
			}
		} else {
			return;
		}
	}

	@SuppressWarnings("unchecked")
	private void selectDir(Vector existNames) {
		DialogAddTableSelectFile dats = new DialogAddTableSelectFile(existNames, lmd);
		dats.setVisible(true);
		if (dats.getOption() == 0) {
			Map<String, FileSetConfig> map = dats.getSelectTables();
			if (map == null || map.size() <= 0) {
				return;
			}
			if (map != null) {
				tableFieldMap.clear();
				final byte existOpt = dats.existOpt();
				final boolean isStop = dats.isStop();
				final DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
				DialogProgressBar dpb = new DialogProgressBar(lmd, map, isStop) {
					private static final long serialVersionUID = 1L;

					public void saveTableList(List<Table> newList) {
						if (newList == null) {
							return;
						}
						List<Table> tableList = lmd.getTableList();
						if (tableList == null) {
							tableList = new ArrayList<Table>();
							lmd.setTableList(tableList);
						}
						Table t = null;
						LogicTreeNode node = null;
						LogicTreeNode root = tableTree.getRoot();
						int index;
						for (int i = 0; i < newList.size(); i++) {
							t = (Table) newList.get(i);
							// Matching uses the existing table's source, or its name when it has
							// no source.
							index = getTableIndex(tableList, t.getSource());
							if (index >= 0) {
								switch (existOpt) {
								case 0:
									if (ListUtils.getListItemByName(tableList, t.getName()) != null) {
										String newName = getDuplicateName(t.getName(), tableList);
										t.setName(newName);
									}
									break;
								case 1: // 不合并，直接过滤此表
									continue;
								case 2: // 合并
									Table oldTable = (Table) tableList.get(index);
									t = mergeTable(t, oldTable);
									tableList.set(index, t);
									node =  (LogicTreeNode) root.getChildAt(index);
									node.setUserObject(t);
									resetSubNode(node);
									continue;
								}
							} 
							node = new LogicTreeNode(t, (byte) 1);
							node.setDispName(t.getName());
							root.add(node);
							resetSubNode(node);
							tableList.add(t);
							lmd.setTableList(tableList);
						}
						lmd.prepare();
						treeModel.nodeStructureChanged(root);
						prepare();
						// Selects the last loaded table when there is one, otherwise the root.
						if (t != null) {
							LogicTreeNode tNode = getTableNode(t.getName());
							selectKnownNode(tNode);
						} else {
							selectRoot();							
						}
						scrollPathToVisible(node);
						setDataChanged(true);
						afterLoad();
					}
				};
				dpb.setVisible(true);
			}
			System.err.println("选择目录成功");
		} else {
			return;
		}
	}

	/**
	 * Publishing needs a saved .glmd file. With unsaved changes, Yes saves first and stops if that
	 * save fails, Cancel stops, and No carries on with the file on disk.
	 */
	private boolean prepareUpload() {
		if (GMGtm.isNewGrid(filePath, GCGtm.NEW_META_DATA) || !filePath.toLowerCase().endsWith("glmd")) {
			JOptionPane.showMessageDialog(GV.appFrame, "请先保存文件后再进行预览。");
			return false;
		} else {
			if (isDataChanged) {
				int option = JOptionPane.showOptionDialog(GV.appFrame, "文件已经修改，是否保存？", "保存",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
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
	}

	private transient boolean isStop = false;

	/**
	 * If scrolling to the path throws, the tree is scrolled to the bottom instead. Newly added
	 * nodes are appended there.
	 */
	private void scrollPathToVisible(LogicTreeNode node) {
		if (node == null) {
			return;
		}
		try {
			tableTree.scrollPathToVisible(new TreePath(node.getPath()));
		} catch (Exception ex) {
			try {
				JScrollBar jsb = jSPTable.getVerticalScrollBar();
				jsb.setValue(jsb.getMaximum());
			} catch (Exception e) {
			}
		}
	}

	private void scrollPathToVisible(JTree jtree, TreePath path) {
		if (path != null) {
			try {
				jtree.scrollPathToVisible(path);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns the index of the first table whose source, or whose name when it has no source,
	 * equals tableName. It returns -1 for a null or empty list or a null name.
	 */
	private int getTableIndex(List<Table> tl, String tableName) {
		if (tl == null || tl.isEmpty() || tableName == null) {
			return -1;
		}
		int size = tl.size();
		Table t;
		for (int i = 0; i < size; i++) {
			t = (Table) tl.get(i);
			if (StringUtils.isValidString(t.getSource())) {
				if (tableName.equals(t.getSource())) {
					return i;
				}
			} else {
				if (tableName.equals(t.getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The field version of getTableIndex. It matches on the source when one is set, otherwise on
	 * the name, and returns null when nothing matches.
	 */
	private Field getFieldBySource(List<Field> fl, String fieldName) {
		if (fl == null) {
			return null;
		}
		Field f;
		for (int i = 0; i < fl.size(); i++) {
			f = (Field) fl.get(i);
			if (StringUtils.isValidString(f.getSource())) {
				if (f.getSource().equals(fieldName)) {
					return f;
				}
			} else {
				if (f.getName().equals(fieldName)) {
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps a table name to the field names read from its reloaded source. mergeTable writes it
	 * when the field counts differ, and isRedundant in tableTree reads it.
	 */
	private Map tableFieldMap = new HashMap();

	/**
	 * Keeps the existing Table object and adds the new data to it. New fields not found by source
	 * or name are appended; one that clashes only by name is renamed with a "_n" suffix. For
	 * example, old [id, name] and new [id, name, age] differ in size, so [id, name, age] is stored
	 * in tableFieldMap and only "age" is appended. Foreign keys are added unless existForeignKey
	 * finds a match.
	 */
	private Table mergeTable(Table newTable, Table oldTable) {
		if (oldTable == null) {
			return newTable;
		}
		Table table = oldTable;
		List<Field> fl = table.getFieldList();
		List<Field> newFL = newTable.getFieldList();
		Field f;
		String fieldName;
		if (fl == null || fl.isEmpty()) {
			fl = newFL;
			table.setFieldList(fl);
		} else {
			if (newFL != null) {
				if (fl.size() != newFL.size()) {
					Section s = new Section();
					for (int i = 0; i < newFL.size(); i ++ ) {
						s.addSection( ((Field) newFL.get(i)).getName());
					}
					tableFieldMap.put(newTable.getName(), s.toStringArray());
				}
				for (int i = 0; i < newFL.size(); i++) {
					f = (Field) newFL.get(i);
					fieldName = f.getName();
					if (getFieldBySource(fl, fieldName) == null) {
						if (ListUtils.getListItemByName(fl, fieldName) != null) {
							f.setName(getBakFieldName(fl, fieldName));
						}
						fl.add(f);
					}
				}
			}
		}

		List<ForeignKey> fkl = table.getForeignKeyList();
		List<ForeignKey> newFKL = newTable.getForeignKeyList();
		ForeignKey fk;
		if (fkl == null || fkl.isEmpty()) {
			fkl = newFKL;
			table.setForeignKeyList(newFKL);
		} else {
			if (newFKL != null) {
				for (int i = 0; i < newFKL.size(); i++) {
					fk = (ForeignKey) newFKL.get(i);
					if (!existForeignKey(fk, fkl)) {
						fkl.add(fk);
					}
				}
			}
		}
		return table;
	}

	/**
	 * For example, with "price_1" taken, "price" becomes "price_2".
	 */
	private String getBakFieldName(List<Field> fl, String fieldName) {
		int index = 1;
		while ((ListUtils.getListItemByName(fl, fieldName + "_" + index)) != null) {
			index ++;
		}
		return fieldName + "_" + index;
	}
	
	/**
	 * A key counts as existing if any key in the list has the same name or points to the same
	 * referenced table, even when the columns differ.
	 */
	private boolean existForeignKey(ForeignKey fk, List<ForeignKey> fkl) {
		if (fkl == null) {
			return false;
		}
		ForeignKey tmp;
		for (int i = 0; i < fkl.size(); i++) {
			tmp = (ForeignKey) fkl.get(i);
			if (tmp.getName().equals(fk.getName())) {
				return true;
			}
			if (tmp.getRefTableName().equals(fk.getRefTableName()) ) {
				return true;
			}
		}
		return false;
	}

	public void afterLoad() {
		this.repaint();
	}

	/**
	 * Looks for a date table: a type 1 table with a primary DATE field for which getPKFieldByName
	 * returns null. The break only leaves the field loop, so the last such table in the list wins.
	 */
	private void autoDateMapping() {
		if (!saveOldNode()) {
			return;
		}
		List<Table> tl = lmd.getTableList();
		int i, count;
		Table t;
		Field dateField = null;
		Table dateTable = null;
		if (tl != null) {
			count = tl.size();
			for (i = 0; i < count; i++) {
				t = (Table) tl.get(i);
				if (t.getType() == 1) {
					List<Field> fl = t.getFieldList();
					if (fl != null) {
						Field f;
						for (int j = 0; j < fl.size(); j++) {
							f = (Field) fl.get(j);
							if (f.getDataType() == Types.DATE) {
								if (f.isPrimary() && t.getPKFieldByName(f.getName()) == null) {
									dateTable = t;
									dateField = f;
									break;
								}
							}
						}
					}
				}
			}
		}
		if (dateTable == null) {
			JOptionPane.showMessageDialog(GV.appFrame, "未找到日期类型假表。");
			return;
		}
		
		List<Table> mapTableList = new ArrayList<Table>();
		List<ForeignKey> fkl;
		List<Field> fl;
		Table mapTable;
		// For every other table, each DATE field not already covered by a foreign key to the date
		// table gets a new key. The key is named fk1, fk2 and so on, avoiding the table's field
		// names, and points at the date field. The keys are collected in a mapping Table with the
		// same name as the real table.
		for (i = 0, count = tl.size(); i < count; i++) {
			t = (Table) tl.get(i);
			mapTable = null;
			if (t.getType() == 1) {
				continue;
			}
			
			fkl = t.getForeignKeyList();
			List<ForeignKey> mapfkl = null;
			HashSet mapFieldNames = new HashSet();
			if (fkl != null) {
				ForeignKey fk;
				for (int k = 0; k < fkl.size(); k++) {
					fk = (ForeignKey) fkl.get(k);
					if (dateTable.getName().equals(fk.getRefTableName())) {
						List tmp = fk.getFieldNameList();
						if (tmp != null) {
							mapFieldNames.addAll(tmp);
						}
					}
				}
			}
			
			Section usedFieldNames = null;
			fl = t.getFieldList();
			List<Field> mapfl = null;
			Field f;
			ForeignKey fk;
			if (fl != null) {
				for (int j = 0; j < fl.size(); j++) {
					f = (Field) fl.get(j);
					if (f.getDataType() == Types.DATE) {
						if (mapFieldNames.contains(f.getName())) {
							continue;
						} else {
							if (mapTable == null) {
								mapTable = new Table(lmd);
								mapTable.setName(t.getName());
								mapTableList.add(mapTable);
							}
							fk = new ForeignKey(lmd);
							if (usedFieldNames == null) {
								usedFieldNames = GMGtm.getFieldNames(t);
							}
							String newName = getNewName(usedFieldNames, "fk");
							usedFieldNames.addSection(newName);
							fk.setName(newName);
							fk.setRefTableName(dateTable.getName());
							List fnl = new ArrayList();
							fnl.add(f.getName());
							fk.setFieldNameList(fnl);
							List rfnl = new ArrayList();
							rfnl.add(dateField.getName());
							fk.setRefFieldNameList(rfnl);
							
							if (mapfkl == null) {
								mapfkl = new ArrayList<ForeignKey>();
								mapTable.setForeignKeyList(mapfkl);
							}
							if (mapfl == null) {
								mapfl = new ArrayList<Field>();
								mapTable.setFieldList(mapfl);
							}
							
							mapfkl.add(fk);
							Field mapf = new Field(lmd);
							mapf.setName(f.getName());
							mapfl.add(mapf);
						}
					}
				}
			}			
		}

		if (mapTableList.isEmpty()) {
			JOptionPane.showMessageDialog(GV.appFrame, "未找到没有定义映射的日期字段。");
			return;
		}
		
		DialogDateMap ddm = new DialogDateMap(lmd);
		ddm.setLogicMetaData(lmd);
		ddm.setVisible(true);
		// On OK, the foreign keys from the dialog's mapping tables are appended to the real tables
		// of the same names. Mapping tables without keys are skipped.
		if (ddm.getOption() == JOptionPane.OK_OPTION) {
			mapTableList = ddm.getMapTableList();
			int size = mapTableList.size();
			List<ForeignKey> mapfkl;
			for (i = 0; i < size; i++) {
				mapTable = mapTableList.get(i);
				mapfkl = mapTable.getForeignKeyList();
				if (mapfkl == null || mapfkl.isEmpty()) {
					continue;
				}
				t = (Table) ListUtils.getListItemByName(tl, mapTable.getName());
				fkl = t.getForeignKeyList();
				if (fkl == null) {
					fkl = new ArrayList<ForeignKey>();
					t.setForeignKeyList(fkl);
				}
				fkl.addAll(mapfkl);
			}
			setDataChanged(true);
			prepare();
			selectTreeNode(oldNode);
		}
		
	}

	/**
	 * With unsaved changes, Yes returns the result of save, No returns true and throws the changes
	 * away, and Cancel or closing the dialog returns false.
	 */
	private boolean isSaved() {
		boolean saved = true;
		if (this.isDataChanged == true) {
			String t1 = IdeCommonMessage.get().getMessage("public.querysave", IdeCommonMessage.get().getMessage("public.file"), filePath);
			String t2 = IdeCommonMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				saved = this.save();
				break;
			case JOptionPane.NO_OPTION:
				saved = true;
				break;
			default:
				return false;
			}
		}
		return saved;
	}

	/**
	 * Merges into a copy of the model made through JSON, so cancelling or an error part-way leaves
	 * lmd as it was. Only when every file merges is the copy installed and handed to every panel,
	 * and the trees rebuilt. isAll is reset so each merge asks again.
	 */
	public void merge() {
		File[] files = GM.dialogSelectFiles("glmd");
		if (files == null || files.length == 0) {
			return;
		}
		try {
			isAll = false;
			LogicMetaData lmd1 = new LogicMetaData();
			lmd1.setParamsFromJson(lmd.toJsonString());
			for (int i = 0; i < files.length; i++) {
				if (!mergeLogicMetaData(lmd1, files[i].getAbsolutePath())) {
					return;
				}
			}
			
			lmd = lmd1;
			lmd.prepare();
			GMGtm.check(lmd);
			panelDim.setLogicMetaData(lmd);
			panelLevel.setLogicMetaData(lmd);
			panelRvs.setLogicMetaData(lmd);
			panelTable.setLogicMetaData(lmd);
			spView.setLogicMetaData(lmd);
			this.setDataChanged(true);
			buildTree();
			selectMainTab(E_TAB_TABLE);
			selectRoot();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * The merge choice carried from one conflict to the next. 0 replaces the existing table, 2
	 * adds the incoming one with a "_n" name right after the existing one, and any other value
	 * leaves the incoming table out.
	 */
	private byte mergeType = 1;

	private boolean isAll = false;

	private boolean mergeLogicMetaData(LogicMetaData lmd1, String path2) throws Exception {
		LogicMetaData lmd2 = IOUtil.readLogicMetaData(path2);
		if (lmd2 == null) {
			return true;
		}
		if (!mergeTableList(lmd1, lmd2, path2)) {
			return false;
		}
		return true;
	}

	/**
	 * Tables with new names are appended. A name that already exists asks through a dialog until
	 * the user ticks "all", after which the remembered mergeType is used for the rest of the
	 * merge. Cancelling returns false and stops the whole merge. When the target has no list, the
	 * incoming list is used as it is.
	 */
	private boolean mergeTableList(LogicMetaData lmd1, LogicMetaData lmd2, String path2) {
		List<Table> tl1 = lmd1.getTableList();
		List<Table> tl2 = lmd2.getTableList();
		if (tl2 == null) {
			return true;
		}
		if (tl1 != null) {
			int size = tl2.size();
			int index;
			Table t2, t1;
			String tableName, newName="";
			DialogMergeOption dmo;
			for (int i = 0; i < size; i++) {
				t2 = tl2.get(i);
				tableName = t2.getName();
				t1 = (Table) ListUtils.getListItemByName(tl1, tableName);
				index = tl1.indexOf(t1);
				if (index < 0) {
					tl1.add(t2);
				} else {
					newName = getBakTableName(lmd1.getTableList(), tableName);
					if (!isAll) {
						dmo = new DialogMergeOption(new String[] { GCGtm.NEW_META_DATA, GCGtm.TITLE_TABLE },
								path2, tableName, newName);
						dmo.setAll(isAll);
						dmo.setType(mergeType);
						dmo.setVisible(true);
						if (dmo.getOption() == JOptionPane.OK_OPTION) {
							mergeType = dmo.getMergeType();
							isAll = dmo.isAll();
						} else {
							return false;
						}
					}
					switch (mergeType) {
					case 0:
						tl1.set(index, t2);
						break;
					case 2:
						t2.setName(newName);
						tl1.add(index+1, t2);
						break;
					}
				}
			}
		} else {
			lmd1.setTableList(tl2);
		}
		return true;
	}

	/**
	 * For example, with "orders_1" taken, "orders" becomes "orders_2".
	 */
	private String getBakTableName(List<Table> tl, String tableName) {
		int index = 1;
		while (ListUtils.getListItemByName(tl, tableName + "_" + index) != null) {
			index++;
		}
		return tableName + "_" + index;
	}

	public void checkLmd() {
		List<Table> tl = lmd.getTableList();
		// Runs the check dialog. Its result dialog can jump to a table, then select either a field
		// or a ctx path in panelTable.
		DialogCheckData dcd = new DialogCheckData(tl, lmd) {
			private static final long serialVersionUID = 1L;
			public void showCheckList(List<Table> checkList, List<Table> errorTsList) {
				DialogCheckResult dcr = new DialogCheckResult(checkList, errorTsList) {
					private static final long serialVersionUID = 1L;
					public void showTableField(String tableName, String fieldName) {
						LogicTreeNode node = getTableNode(tableName);
						
						TreePath path = new TreePath(node.getPath());
						tableTree.setSelectionPath(path);
						scrollPathToVisible(tableTree, path);
						selectTreeNode(node);
						panelTable.selectField(fieldName);
					}
					public void showTable(String tableName, String fileName) {
						LogicTreeNode node = getTableNode(tableName);
						TreePath path = new TreePath(node.getPath());
						tableTree.setSelectionPath(path);
						scrollPathToVisible(tableTree, path);
						selectTreeNode(node);
						panelTable.selectCtxPath(fileName);
					}
				};
				dcr.setVisible(true);
			}
		};
		dcd.setVisible(true);
	}

	/**
	 * The window size is stored and the frame disposed only when isSaved allows it.
	 */
	public boolean close() {
		boolean closed = isSaved();
		if (closed == true) {
			GM.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * Does nothing when the tab is already selected. Resetting the flag in finally keeps the tab
	 * listener working even if the tab change throws.
	 */
	private void selectMainTab(byte tab) {
		if (tabMain.getSelectedIndex() == tab) {
			return;
		}

		try {
			preventSelected = true;
			tabMain.setSelectedIndex(tab);
		} finally {
			preventSelected = false;
		}
	}

	/**
	 * Activation work is queued with invokeLater so it runs after the activation event finishes.
	 * It mirrors sheetActivated. Closing is handed to the application frame.
	 */
	class Listener extends InternalFrameAdapter {
		ILogicSheet sheet;

		public Listener(SheetMetaData parent) {
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVGtm.activeSheet = sheet;
					GVGtm.getDataLogic().switchMenu(new MenuMetaData(), new ToolBarMetaData());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetMetaData) sheet).resetEnv();
					setDataChanged(isDataChanged);
					GVGtm.getDataLogic().resetTitle();
					GVGtm.toolWin.refreshSheet(sheet);
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			((GTM) GVGtm.appFrame).closeSheet(sheet);
		}
	}

	/**
	 * Only a root (type 0) node reports children. Other node types return 0.
	 */
	private int subCount(LogicTreeNode node) {
		byte type = node.getType();
		switch (type) {
		case 0:
			return node.getChildCount();
		default:
			return 0;
		}
	}

	private boolean saveOldNode() {
		return saveOldNode(true);
	}
	
	/**
	 * Makes dimension names unique in list order. Later duplicates get a number, so [a, a, a]
	 * becomes [a, a1, a2].
	 */
	private void checkDupDimName() {
		List<Table> tl = lmd.getDimList();
		if (tl == null || tl.size() <= 0) {
			return;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < tl.size(); i++) {
			Table t = (Table) tl.get(i);
			if (t == null) {
				continue;
			}
			String dimName = t.getName();
			if (list.contains(dimName)) {
				t.setName(getNewName(dimName, list));
				list.add(t.getName());
			} else {
				list.add(dimName);
			}
		}
	}
	
	private String getNewName(String dimName, List<String> list) {
		if (!list.contains(dimName)) {
			return dimName;
		}
		int index = 1;
		while (list.contains(dimName + index)) {
			index ++;
		}
		return dimName + index;
	}

	/**
	 * The single commit point. On the table tab, a table or field node's panel must be valid and
	 * saved, and then analyze runs. If analyze returns true, automatic dimension names are updated
	 * and duplicate dimension names removed. refreshNode rebuilds the table's field nodes, which
	 * also sets oldNode to the table node. On the dimension tab, panelDim must be valid and is
	 * always saved. Returning false means the caller must not move on.
	 */
	private boolean saveOldNode(boolean refreshNode) {
		switch (oldTab) {
		case E_TAB_TABLE:
			if (oldNode == null) {
				return true;
			}
			TreePath path = new TreePath(oldNode.getPath());
			switch (oldNode.getType()) {
			case 1:
			case 2:
				if (!panelTable.isValidData()) {
					tableTree.setSelectionPath(path);
					tabMain.setSelectedIndex(E_TAB_TABLE);
					return false;
				}
				if (!panelTable.save()) {
					return false;
				}
				if (analyze(panelTable.getTable(), panelTable.getOldTableName())) {
					panelTable.updateAutoDimName();
					checkDupDimName();
				}
				break;
			}
			
			if (refreshNode) {
				LogicTreeNode tableNode = null;
				if (oldNode.getType() == 1) {
					tableNode = oldNode;
				} else if (oldNode.getType() == 2) {
					tableNode = (LogicTreeNode) oldNode.getParent();
				}
				resetSubNode(tableNode);
			}
			break;
		case E_TAB_DIM:
			if (!panelDim.isValidData()) {
				tabMain.setSelectedIndex(E_TAB_DIM);
				return false;
			}
			panelDim.save(); // 必须要保存
			break;
		}
		return true;
	}

	/**
	 * Rebuilds a table node's field children from its Table. If oldNode was one of its fields,
	 * oldNode moves to the new child with the same field name, so the selection survives the
	 * rebuild.
	 */
	private void refreshNode(LogicTreeNode node) {
		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case 1:
		case 2:
			if (node.getType() == 2) {
				node = (LogicTreeNode) node.getParent();
			}
			String fieldName = null;
			if (oldNode != null && oldNode.getParent() != null) {
				if (oldNode.getParent() == node) {
					Field field = (Field) oldNode.getUserObject();
					fieldName = field.getName();
				}
			}
			Table table = (Table) node.getUserObject();
			
			node.removeAllChildren();
			Field field;
			LogicTreeNode subNode;
			List<Field> fl = table.getFieldList();
			if (fl != null) {
				for (int i = 0; i < fl.size(); i++) {
					field = (Field) fl.get(i);
					subNode = new LogicTreeNode(field, (byte) 2);
					subNode.setDispName(field.getName());
					node.add(subNode);
					if (fieldName != null) {
						if (fieldName.equals(field.getName())) {
							oldNode = subNode;
						}
					}
				}
			}
			DefaultTreeModel treeModel = ((DefaultTreeModel) tableTree.getModel());
			treeModel.nodeStructureChanged(node);
			break;
		}
	}
	
	/**
	 * Unlike refreshNode, this always makes the table node oldNode, even when a field was
	 * selected.
	 */
	private void resetSubNode(LogicTreeNode tableNode) {
		if (tableNode == null || tableNode.getType() != 1) {
			return;
		}
		Table t = (Table) tableNode.getUserObject();
		tableNode.removeAllChildren();
		LogicTreeNode subNode;
		List<Field> fl = t.getFieldList();
		if (fl != null) {
			Field f;
			for (int i = 0; i < fl.size(); i++) {
				f = (Field) fl.get(i);
				subNode = new LogicTreeNode(f, (byte) 2);
				subNode.setDispName(f.getName());
				tableNode.add(subNode);
			}
		}
		oldNode = tableNode;
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		treeModel.nodeStructureChanged(tableNode);
	}

	/**
	 * The array is sized by the root's child count, but type 1 tables are skipped. The unused
	 * slots at the end stay null.
	 */
	private Object[] getPerfectNodeObjects(LogicTreeNode node) {
		if (node == null || node.getType() != 0) {
			return null;
		}
		String folder = (String) node.getUserObject();
		int count = subCount(node);
		Object[] data = new Object[count];
		if (folder.equals(GCGtm.TITLE_TABLE)) {
			List<Table> list = lmd.getTableList();
			if (list == null) {
				return null;
			}
			int index = 0;
			Table t;
			for (int i = 0; i < list.size(); i++) {
				t = (Table) list.get(i);
				if (t.getType() == 1) {
					continue;
				}
				data[index] = t;
				index++;
			}
			return data;
		}
		return data;
	}

	/**
	 * Builds one table View per view tree root child, with its expand state, check state and field
	 * visibility. A field becomes a dimension view only when its table is not unchecked, the field
	 * is checked and primary, and it is not a foreign key.
	 */
	private void resetViews() {
		View[] tableViews = null;
		DefaultTreeModel treeModel = (DefaultTreeModel) tableViewTree.getModel();
		LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
		int size = root.getChildCount();
		LogicTreeNode tableNode, fieldNode;
		List<Field> dimList = new ArrayList<Field>();
		if (size > 0) {
			tableViews = new View[size];
			Table t;
			Field f;
			boolean[] fieldsVisible;
			String[] fields;
			for (int i = 0; i < size; i++) {
				tableNode = (LogicTreeNode) root.getChildAt(i);
				t = (Table) tableNode.getUserObject();
				tableViews[i] = new View(t.getName(), (byte) 1);
				tableViews[i].isExpand = tableNode.isExpand();
				tableViews[i].selectedState = tableNode.getSelectedState();
				int sc = tableNode.getChildCount();
				if (sc > 0) {
					fields = new String[sc];
					fieldsVisible = new boolean[sc];
					for (int j = 0; j < sc; j++) {
						fieldNode = (LogicTreeNode) tableNode.getChildAt(j);
						f = (Field) fieldNode.getUserObject();
						if (tableViews[i].selectedState != 0) { // 这种维度泛指已经使用或者未使用的维度（主键）字段
							if (fieldNode.getSelectedState() == 1) {
								if (f.isPrimary()) {
									if (t.getForeignKeyByName(f.getName()) == null) { // 去掉外键
										dimList.add(f); // 维度由树选中状态决定
									}
								}
							}
						}
						fields[j] = f.getName();
						fieldsVisible[j] = fieldNode.getSelectedState() == 1;
					}
					tableViews[i].fields = fields;
					tableViews[i].fieldsVisible = fieldsVisible;
				}
			}
		}
		View[] dimViews = null;
		if (dimList != null) {
			size = dimList.size();
			dimViews = new View[size];
			Field dim;
			String dimName;
			for (int i = 0; i < size; i++) {
				dim = (Field) dimList.get(i);
				dimName = SPView.getDimName(dim);
				dimViews[i] = new View(dimName, (byte) 2);
			}
		}
		ViewConfig vc = spView.getViewConfig();
		vc.setTableViews(tableViews);
		vc.setDimViews(dimViews);
		spView.setViewConfig(vc);
	}

	/**
	 * Checking the root shows or hides every view. Otherwise only the affected table view is
	 * updated, unless a primary, non-foreign-key field changes. In that case the dimension set may
	 * differ, so every view is rebuilt.
	 */
	private void resetNodeView(LogicTreeNode node) {
		ViewConfig vc = spView.getViewConfig();
		if (node.isRoot()) {
			boolean visible = node.getSelectedState() == 1;
			setViewVisible(vc.getTableViews(), visible);
			setViewVisible(vc.getDimViews(), visible);
		} else {
			LogicTreeNode tableNode;
			byte nodeType = node.getType();
			if (nodeType == 2) {
				tableNode = (LogicTreeNode) node.getParent();
			} else {
				tableNode = node;
			}
			Table table = (Table) tableNode.getUserObject();
			View tableView = vc.getView(table.getName(), (byte) 1);
			tableView.isExpand = tableNode.isExpand();
			tableView.selectedState = tableNode.getSelectedState();
			int size = tableNode.getChildCount();
			LogicTreeNode fieldNode;
			Field field;
			boolean dimChanged = false;
			if (size > 0) {
				String[] fields = new String[size];
				boolean[] fieldsVisible = new boolean[size];
				for (int i = 0; i < size; i++) {
					fieldNode = (LogicTreeNode) tableNode.getChildAt(i);
					field = (Field) fieldNode.getUserObject();
					if (field.isPrimary()) {
						if (table.getForeignKeyByName(field.getName()) == null) { // 去掉外键
							if (nodeType == 1) {
								dimChanged = true;
							} else if (nodeType == 2 && node.getUserObject() == field) {
								dimChanged = true;
							}
						}
					}
					fields[i] = field.getName();
					fieldsVisible[i] = fieldNode.getSelectedState() == 1;
				}
				tableView.fields = fields;
				tableView.fieldsVisible = fieldsVisible;
			}
			if (dimChanged) {
				resetViews();
				return;
			}
		}
		spView.setViewConfig(vc);
	}

	/**
	 * Views without a visibility array get one sized to their fields, so the flag reaches every
	 * field.
	 */
	private void setViewVisible(View[] views, boolean visible) {
		if (views == null) {
			return;
		}
		for (int i = 0; i < views.length; i++) {
			views[i].isVisible = visible;
			boolean[] fieldsVisible = views[i].fieldsVisible;
			if (fieldsVisible == null) {
				String[] fields = views[i].fields;
				if (fields != null && fields.length > 0) {
					fieldsVisible = new boolean[fields.length];
					views[i].fieldsVisible = fieldsVisible;
				}
			}
			if (fieldsVisible != null) {
				for (int j = 0; j < fieldsVisible.length; j++) {
					fieldsVisible[j] = visible;
				}
			}
		}
	}

	/**
	 * The editing tree and the view tree are always rebuilt together, from the same table list.
	 */
	private void buildTree() {
		tableTree.setConfig(lmd);
		buildViewTree();
	}

	private void buildViewTree() {
		tableViewTree.setConfig(lmd, dct, vsb);
		tableViewTree.setViewConfig(GVGtm.viewConfigs[0]);
	}
	
	/**
	 * Runs the same commit and checks as save, then writes the prepared model as UTF-8 JSON to the
	 * stream and clears the changed flag. The stream is not closed here.
	 */
	public boolean saveOutStream(OutputStream os) {
		switch (tabMain.getSelectedIndex()) {
		case E_TAB_TABLE:
			if (oldNode != null) {
				LogicTreeNode pNode = null;
				switch (oldNode.getType()) {
				case 2:
					pNode = (LogicTreeNode) oldNode.getParent();
					break;
				}
				if (!saveOldNode()) {
					return false;
				}
				if (pNode != null) {
					oldNode = pNode;
					tableTree.setSelectionPath(new TreePath(oldNode.getPath()));
					selectTreeNode(oldNode);
				}
			}
			break;
		}
		if (!panelLevel.isValidData()) {
			selectMainTab(E_TAB_DIM);
			return false;
		}
		if (!panelDim.isValidData()) {
			selectMainTab(E_TAB_DIM);
			return false;
		}
		panelDim.save();

		try {
			List<Table> tableList = lmd.getTableList();
			lmd.setTableList(tableList);
			lmd.prepare();
			os.write(lmd.toJsonString().getBytes("UTF-8"));
			GVGtm.appMenu.refreshRecentFile(filePath);
			setDataChanged(false);
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
	}

	public JPanel getContainPanel() {
		return (JPanel) getContentPane();
	}

	/**
	 * Makes this the active sheet, switches to this sheet's menu and toolbar, and brings menu and
	 * title states up to date. It does the same work as the Listener's activation.
	 */
	public void sheetActivated() {
		GVGtm.activeSheet = this;
		GVGtm.getDataLogic().switchMenu(new MenuMetaData(), new ToolBarMetaData());
		GV.appMenu.addLiveMenu(getSheetTitle());
		resetEnv();
		setDataChanged(isDataChanged);
		GVGtm.getDataLogic().resetTitle();
		GVGtm.toolWin.refreshSheet(this);
	}

	public boolean closeSheet() {
		return close();
	}
}
