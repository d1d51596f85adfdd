/*
 * Hosts an editor window for one logical metadata definition: a tree of its tables and their
 * fields, a panel that edits the selected table, an optional tab for dimensions, levels and their
 * functions, and a check-box tree that lays out a semantic view. Selecting a node first runs
 * saveCurrent, which validates the open panel, writes it back into lmd, analyzes the table and
 * rebuilds its field nodes; only then does showNode load the new selection. The shared state is
 * lmd, the selected node curNode, the last handled tab tabIndex and the changed flag, which also
 * enables the save command. The root's children must stay in the same order as lmd's table list,
 * because tables are found by position. Menu commands add, copy, delete, sort, move, import,
 * merge, check and map tables, and save() writes lmd to a local .glmd file or uploads it to a
 * server.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.base.IPanelLogic;
import com.brirotec.ide.dfx.query.base.ListView;
import com.brirotec.ide.dfx.query.base.LogicTreeNode;
import com.brirotec.ide.dfx.query.base.PanelAccessTimes;
import com.brirotec.ide.dfx.query.base.PanelDim;
import com.brirotec.ide.dfx.query.base.PanelLevel;
import com.brirotec.ide.dfx.query.base.PanelRvsFunction;
import com.brirotec.ide.dfx.query.base.PanelTable;
import com.brirotec.ide.dfx.query.base.PerfectTree;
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
import com.brirotec.ide.dfx.query.dialog.DialogAddRealTableTypes;
import com.brirotec.ide.dfx.query.dialog.DialogAddTableSelectFile;
import com.brirotec.ide.dfx.query.dialog.DialogCalcLevelValue;
import com.brirotec.ide.dfx.query.dialog.DialogCheckData;
import com.brirotec.ide.dfx.query.dialog.DialogCheckResult;
import com.brirotec.ide.dfx.query.dialog.DialogDateMap;
import com.brirotec.ide.dfx.query.dialog.DialogFKMapAnalyze;
import com.brirotec.ide.dfx.query.dialog.DialogMergeOption;
import com.brirotec.ide.dfx.query.dialog.DialogProgressBar;
import com.brirotec.ide.dfx.query.dialog.DialogSelectTable;
import com.brirotec.ide.dfx.query.dialog.DialogSelectedTableSource;
import com.brirotec.ide.dfx.query.dialog.DialogUpdateRecordCount;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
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

/**
 * 编辑逻辑结构文件的对象，继承JInternalFrame，用于出现在集算器集算区
 */
public class SheetMetaData extends ILogicSheet implements ICustomSheet {
	private static final long serialVersionUID = 1L;
	private static MessageManager messages = IdeGtmMessage.get();

	/**
	 * Serves as both the displayed title and the card name: tabCardLayout.show and
	 * perfectCardLayout.show look cards up by this string, so it must equal the name given to
	 * add().
	 */
	private final String sheetListTitle = messages
			.getMessage("sheet.list"); // 清单

	/**
	 * Read once, when the class is initialized, so GV.appFrame must already exist by then, and
	 * later resizing of the frame does not change the split-pane divider positions worked out from
	 * these values.
	 */
	public static int FRAME_WIDTH = GV.appFrame.getWidth();
	public static int FRAME_HEIGHT = GV.appFrame.getHeight(); // 可用于creatSplitPane

	/**
	 * The definition being edited. The tables, tree nodes and panels all refer to it. save() and
	 * merge() can replace it, and prepareLmd() must run after structural edits so that later
	 * analysis sees a prepared definition.
	 */
	private LogicMetaData lmd; // 逻辑定义
	private String filePath; // 文件名
	/**
	 * Changed only through setChanged, which keeps command 5011 (save) enabled in step with it.
	 * confirmSave, prepareUpload and canPreview read it to decide whether to ask about saving.
	 */
	private boolean changed = false; // 是否已更新逻辑结构定义
	/**
	 * Selected node of tableTree. It may be the root folder, a table node or a field node.
	 * saveCurrent reads it to decide what to write back, so it must not be moved before that save
	 * has succeeded.
	 */
	private LogicTreeNode curNode = null; // 当前选中的树节点
	// -----------------------------------------
	private TableTree tableTree = new TableTree() { // 表和字段树
		private static final long serialVersionUID = 1L;

		/**
		 * 结构定义有更改
		 */
		public void dataChanged() {
			// The structure tree reports edits by marking the whole file changed.
			setChanged(true);
		}

		/**
		 * 查看树节点
		 */
		public void selectView(String name, byte type) { // sheet类型接口
		}

		/**
		 * 节点更新后修改对应的结构定义
		 */
		public void resetNode(LogicTreeNode node) {
		}

		/**
		 * 显示相应的编辑面板
		 */
		public void selectNode(LogicTreeNode node, TreePath path) {
			// pNode holds the parent table of a clicked field node. refreshNode decides whether
			// the table's field nodes are rebuilt after saving.
			LogicTreeNode pNode = null;
			boolean refreshNode = true;

			// 需要决定刷新哪边的表结构
			if (curNode != null) {
				switch (node.getType()) {
				case LogicTreeNode.TYPE_FIELD: // 字段节点
					pNode = (LogicTreeNode) node.getParent();
					// The clicked field belongs to the table already being edited, either because
					// curNode is that table or because it is a sibling field. Rebuilding the
					// children here would detach the clicked node, since refreshFieldNodes removes
					// every child and creates new ones.
					if (curNode == pNode || curNode.getParent() == pNode) { // 不需要刷新
						refreshNode = false;
					}
					break;
				}
			}

			// The panel's data may be invalid or fail to save. In that case the tree goes back to
			// showing the previous node, so the user stays on the table whose edit was rejected.
			if (!saveCurrent(refreshNode)) {
				// 恢复之前选中的节点
				if (curNode != null) {
					showNode(curNode);
				}
				return;
			}

			// 重新显示
			curNode = node;
			showNode(node);
		}

		// A new PopupMetaData builds the context menu for the clicked node each time one is
		// requested.
		public JPopupMenu getPopupMenu(LogicTreeNode node) {
			PopupMetaData pop = new PopupMetaData();
			return pop.getPopupMenu(node);
		}

		/**
		 * 判断字段节点是否重复或者是否已被删除
		 */
		protected boolean isRedundant(LogicTreeNode node) {
			// Checks nodes against fieldsByTable, which mergeTable fills during an import when a
			// table's field count differs. A field node is redundant when its name, compared
			// without case, is missing from the recorded names. A table with no recorded names is
			// never marked.
			if (node.getType() == LogicTreeNode.TYPE_FIELD) {
				LogicTreeNode pNode = (LogicTreeNode) node.getParent();
				if (pNode == null) {
					return false;
				}
				Table t = (Table) pNode.getUserObject();
				if (t == null) {
					return false;
				}
				String[] fields = (String[]) fieldsByTable.get(t.getName());
				if (fields == null) {
					return false;
				}
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].equalsIgnoreCase(node.getName())) {
						return false;
					}
				}
				return true;
			} else if (node.getType() == LogicTreeNode.TYPE_TABLE) {
				Table t = (Table) node.getUserObject();
				if (t == null) {
					return false;
				}
				// A table node is redundant when any of its children is missing from its recorded
				// names. For example, recorded [id, name] and children id, name, age mark the
				// table, and the age field is marked as well.
				String[] fields = (String[]) fieldsByTable.get(t.getName());
				if (fields == null || fields.length == 0) {
					return false;
				} else {
					Section s = new Section(fields);
					int size = node.getChildCount();
					for (int i = 0; i < size; i++) {
						LogicTreeNode child = (LogicTreeNode) node
								.getChildAt(i);
						if (!s.containsSection(child.getName())) {
							return true;
						}
					}
					return false;
				}
			} else {
				return false;
			}
		}
	};

	private TableTree viewTree = new TableTree() { // 表和字段树
		private static final long serialVersionUID = 1L;

		/**
		 * 结构定义有更改
		 */
		public void dataChanged() {
			// Check-box changes in the view tree update the stored layout; they do not mark the
			// file changed. The click on a check box has already selected its node.
			updateViewNode((LogicTreeNode) getLastSelectedPathComponent());
		}

		/**
		 * 查看树节点
		 */
		public void selectView(String name, byte type) { // sheet类型接口
			// Forwards the view tree's request to the semantic view, which then selects the
			// matching item.
			spView.selectViewNode(new View(name, type));
		}

		/**
		 * 节点更新后修改对应的结构定义
		 */
		public void resetNode(LogicTreeNode node) {
		}

		/**
		 * 显示相应的编辑面板
		 */
		public void selectNode(LogicTreeNode node, TreePath path) {
		}

		public JPopupMenu getPopupMenu(LogicTreeNode node) {
			return null;
		}
	};

	// --------------------面板------------------------
	private JPanel tablePanel = new JPanel(new BorderLayout());
	/**
	 * Holds the check-box view tree in a scroll pane. The split pane built around it and spView in
	 * initLayout is not kept in any field.
	 */
	private JPanel viewPanel = new JPanel(new BorderLayout());
	/**
	 * Progress strip under the structure tree. It starts hidden, and initLayout places it at the
	 * south edge of tablePanel.
	 */
	private JPanel upPanel = new JPanel();
	private JLabel upLabel = new JLabel(messages.getMessage("sheetmetadata.upcount"));
	private JProgressBar upProgress = new JProgressBar();

	/**
	 * Tree of tables used for level-table alignment. A click hands the node to showRightPanel,
	 * which picks the card or panel to fill.
	 */
	private PerfectTree perfectTree = new PerfectTree() {
		private static final long serialVersionUID = 1L;

		/**
		 * 选择树节点
		 */
		public void selectNode(LogicTreeNode node, TreePath path) {
			showRightPanel(node);
		}
	};

	private SPView spView = new SPView() {
		private static final long serialVersionUID = 1L;

		// A double-click or edit request from the semantic view jumps to the table or dimension
		// through locate.
		public void edit(String name, byte type) {
			SheetMetaData.this.locate(name, type);
		}

		@SuppressWarnings("unchecked")
		public void exchangeNode(byte type, String from, String to) {
			// Only type 1 (tables) is handled. The positions come from lmd's table list and are
			// applied unchanged to both trees, which relies on each tree's children following that
			// list's order. The view configuration is then rebuilt so that the new order is
			// stored.
			switch (type) {
			case 1: // 表
				List<Table> tl = lmd.getTableList();
				if (tl == null) {
					return;
				}
				int i1 = tl.indexOf(ListUtils.getListItemByName(tl, from));
				int i2 = tl.indexOf(ListUtils.getListItemByName(tl, to));
				tableTree.exchangeNode(type, i1, i2);
				viewTree.exchangeNode(type, i1, i2);
				updateViewConfig();
				break;
			}
		}

		// Only table views are expanded. Other view types are ignored, as they are in
		// selectViewNode.
		public void expandNode(View view) {
			switch (view.type) {
			case 1:
				viewTree.expandNode(view);
				break;
			}
		}

		public void selectViewNode(View view) {
			switch (view.type) {
			case 1:
				viewTree.selectViewNode(view);
				break;
			}
		}

		// Returns null when the definition has no table list yet, instead of searching an empty
		// list.
		public Table getTable(String name) {
			if (lmd.getTableList() == null) {
				return null;
			}
			return (Table) ListUtils.getListItemByName(lmd.getTableList(), name);
		}

		// Expands or collapses every node of the view tree at once.
		public void expandAll(boolean isExpand) {
			viewTree.expandAllNode(isExpand);
		}
	};

	private TableListView tableListView = new TableListView() {
		private static final long serialVersionUID = 1L;

		// A click on a row of the table list card selects that table in the structure tree and
		// scrolls it into view. The table tab then switches to the table editor card.
		public void select(Table t) {
			LogicTreeNode node = findTableNode(t.getName());
			selectTreeNode(node);
			scrollToNode(node);
		}
	};
	private PanelTable panelTable = new PanelTable() { // 表定义面板
		private static final long serialVersionUID = 1L;

		// Any field or property edit in the table panel marks the file as changed.
		public void dataChanged() {
			setChanged(true);
		}

		public void selectTab() {
			SheetMetaData.this.selectTab(tabTable);
		}

		// Supplies the dimension field names currently defined in lmd, computed by GMGtm.
		public Vector getDNames() {
			return GMGtm.getDimFieldNames(lmd);
		}

		public boolean saveTable() {
			// The panel asks to commit. The table is written back without rebuilding its field
			// nodes, and lmd is prepared again so that later analysis sees the change.
			if (saveCurrent(false)) {
				reloadLmd();
				return true;
			} else {
				return false;
			}
		}

		public void nodeChanged(List<Field> fieldList, int selectIndex) {
			// Writes the panel's new field list into the Table object held by the node. If a field
			// node is selected, its parent table node is used.
			LogicTreeNode pNode = curNode;
			if (pNode.getType() == LogicTreeNode.TYPE_FIELD) {
				pNode = (LogicTreeNode) pNode.getParent();
			}
			Table table = (Table) pNode.getUserObject();
			Table temp = getTable();
			table.setFieldList(fieldList);
			// The name, and for real tables the source, are copied from the panel's working copy,
			// because only the field list is passed in.
			if (temp != null) {
				table.setName(temp.getName());
				if (table.getType() == Table.T_REAL) {
					table.setSource(temp.getSource());
				}
			}
			// curNode is set to the table node before the rebuild. refreshTableFields remembers a
			// field only when curNode's parent is the rebuilt node, and a table's parent is the
			// root, so no stale field is restored. The selection is instead set from selectIndex
			// below.
			curNode = pNode;
			refreshTableFields(pNode);
			// Children are rebuilt in field-list order, so selectIndex is also the child index.
			// Passing false keeps the panel from being reloaded over the edit it just reported.
			if (selectIndex >= 0) {
				selectTreeNode(
						(LogicTreeNode) pNode.getChildAt(selectIndex), false);
			} else {
				selectTreeNode(pNode, false);
			}
		}

		public Vector getTableNames() {
			return GMGtm.getTableNames(lmd);
		}

		// Looks up another table by name so the panel can resolve referenced tables.
		public Table getIncludeTable(String tableName) {
			return lmd.getTableByName(tableName);
		}
	};
	private PanelLevel panelLevel = new PanelLevel(false) { // 层次定义面板
		private static final long serialVersionUID = 1L;

		// Level definitions edited on the dimension tab mark the file changed.
		public void dataChanged() {
			setChanged(true);
		}

		public void selectTab() {
			SheetMetaData.this.selectTab(tabLevel);
		}
	};

	private PanelRvsFunction panelRvs = new PanelRvsFunction() {
		private static final long serialVersionUID = 1L;

		// Brings the dimension tab forward when this panel needs attention, as panelLevel does.
		public void selectTab() {
			SheetMetaData.this.selectTab(tabLevel);
		}

		public void dataChanged() {
			setChanged(true);
		}
	};

	private PanelDim panelDim = new PanelDim() { // 维表和度量面板
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setChanged(true);
		}

		// Brings the dimension tab forward when the dimension panel asks to be shown.
		public void selectActiveTab() {
			SheetMetaData.this.selectTab(tabLevel);
		}

		// Links the three panels of the dimension tab: the level list and its validity come from
		// panelLevel, and the reverse function and its validity from panelRvs.
		public List<LevelFunction> getLevelList() {
			return panelLevel.getLevelList();
		}

		public void setLevelList(List<LevelFunction> levelList) {
			// The level panel also needs the current dimension field names to check or offer level
			// definitions.
			panelLevel.setLevelList(levelList, panelDim.getDimFieldNames());
		}

		public boolean isValidLevelList() {
			return panelLevel.isValidData();
		}

		public RvsFunction getRvsFunction() {
			return panelRvs.getRvsFunction();
		}

		public void setDim(Field dim) {
			panelRvs.setDim(dim);
		}

		public boolean isValidRvsFunction() {
			return panelRvs.isValidData();
		}

		// Renaming a dimension is passed on to the reverse-function panel so it shows the new
		// name.
		public void dimNameChanged(String newDimName) {
			panelRvs.setDimName(newDimName);
		}
	};

	private ListView listView = new ListView() {
		private static final long serialVersionUID = 1L;

		// Selecting a row in the level-table list selects the matching table through
		// selectPerfectTable.
		public void select(Object o) {
			selectPerfectTable(o);
		}

		// Only Table objects get a label from their name. Other objects return null.
		protected String getObjectName(Object obj) {
			if (obj instanceof Table) {
				return ((Table) obj).getName();
			} else {
				return null;
			}
		}
	};

	/**
	 * Grid for the alignment controls: the access check box and three 22-pixel icon buttons sit in
	 * row 1, perfectTree fills row 2, and the hidden progress strip is in row 3.
	 */
	private JPanel btnPanel = new JPanel(new GridBagLayout());
	private JButton saveAsBtn = new JButton();
	private JButton perfectBtn = new JButton();
	private JButton redoBtn = new JButton();
	/**
	 * Shows access figures for a table; showRightPanel hands it the table of a level-table node.
	 */
	private PanelAccessTimes panelAccess = new PanelAccessTimes();

	/**
	 * Right side of the table tab. It switches by name between the table list card and the table
	 * editor card.
	 */
	private CardLayout tabCardLayout = new CardLayout();
	private JPanel tableCards = new JPanel(tabCardLayout);
	private CardLayout perfectCardLayout = new CardLayout();
	private JPanel perfectCards = new JPanel(perfectCardLayout);
	/**
	 * Toggles whether perfectTree is loaded with access counts. The listener in initLayout reloads
	 * the tree when it changes.
	 */
	private JCheckBox showAccessBox = new JCheckBox(messages.getMessage("sheetmetadata.showaccess")); // 显示访问次数

	// -------------------------------------------
	private final byte tabTable = 0;
	/**
	 * Tab indexes follow the order tabs are added in initLayout: the structure tab is always index
	 * 0, and the dimension tab, index 1, exists only when DQL is enabled.
	 */
	private final byte tabLevel = 1;

	/**
	 * Title of the dimension tab, also returned by tabTitle for tabLevel.
	 */
	private final String dimLevelTitle = messages
			.getMessage("sheetmetadata.dimlevel"); // 事实表和维表
	/**
	 * Used as perfectBtn's tooltip, as perfectLabel's text and as a card name in showRightPanel.
	 */
	private final String perfectLevelTitle = messages
			.getMessage("sheetmetadata.perfectleveltable"); // 层错位对齐表

	private JTabbedPane tabbedPane = new JTabbedPane();
	private JLabel perfectLabel = new JLabel(perfectLevelTitle);
	private JProgressBar perfectProgress = new JProgressBar();
	/**
	 * Progress strip for the alignment step. It is added hidden to btnPanel.
	 */
	JPanel perfectProgressPanel = new JPanel();

	private TableTree perfectTableTree = new TableTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setChanged(true);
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
	 * Kept so scrollToNode can fall back to moving the scroll bar when scrolling the tree path
	 * fails.
	 */
	private JScrollPane tableScroll;

	/**
	 * Passed to viewTree.setConfig together with lmd. Both stay null in the code here.
	 */
	private Dictionary dictionary = null;
	private Visibility visibility = null;
	/**
	 * When true, filePath has the form server:path and save() sends the serialized definition to
	 * that server instead of writing a file.
	 */
	public boolean isServerFile = false;

	/**
	 * Index of the tab last handled by refreshTabMenus. saveCurrent switches on this rather than
	 * on the selected tab, so when the user changes tabs the change listener writes back the tab
	 * being left.
	 */
	private int tabIndex = 0;
	/**
	 * Appended by uniqueBakName to name copied or renamed imported tables.
	 */
	private final String bakSuffix = "_bak";
	/**
	 * Raised by selectTab while it changes tabs, so the change listener skips its save and reload
	 * for tab switches made by the code.
	 */
	private boolean switchingTab = false; // 正在切换Tab页
	private transient boolean busy = false;

	/**
	 * Table name to String[] of field names. mergeTable records an imported table here when its
	 * field count differs from the existing table, importFiles clears it before each import, and
	 * isRedundant reads it to mark nodes.
	 */
	private Map fieldsByTable = new HashMap(); // 导入合并时的字段名：<表名，字段名[]>

	// 创建参照表完美对齐参数
	private float fkPercent = 0; // 创建外键的比率阀值
	/**
	 * Threshold and ignore option from the last foreign-key analysis dialog. They are offered
	 * again as the dialog's defaults the next time.
	 */
	private boolean fkIgnore = false;

	/**
	 * If set, it is stopped before close() asks about saving.
	 */
	private DialogUpdateRecordCount updateDialog = null;

	/**
	 * refreshPerfect checks these before redoing an alignment. A redo counts only when the list is
	 * non-empty and both names are valid strings.
	 */
	private List pendingList = null;
	private String pendingName1 = null;
	private String pendingName2 = null;
	private int counter = 0;

	/**
	 * How a table-name clash is resolved during merge: 0 replaces the existing table, 2 renames
	 * the incoming one and inserts it after the existing one, and any other value keeps the
	 * existing table. The last choice is offered again as the default.
	 */
	private byte mergeType = 1; // 合并的方式
	/**
	 * When true, later clashes reuse mergeType without asking. merge() resets it at the start of
	 * each run.
	 */
	private boolean mergeAll = false; // 全部是否都按当前方式

	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	/**
	 * Opens with an empty definition; the other constructor builds the layout.
	 */
	public SheetMetaData(String filePath) {
		this(filePath, new LogicMetaData());
	}

	/**
	 * Order matters: lmd is prepared and checked before the layout is built, because initLayout
	 * hands lmd to every panel and builds both trees from it. refreshTree then selects the root,
	 * so the table tab first shows the list card.
	 */
	public SheetMetaData(String filePath, LogicMetaData lmd) {
		super(filePath);
		this.filePath = filePath;
		this.lmd = lmd;
		// prepareLmd prints errors instead of throwing, so a definition that cannot be prepared
		// still opens for editing.
		prepareLmd(); // 逻辑结构准备
		GMGtm.check(lmd);
		spView.setLogicMetaData(lmd);

		setTitle(this.filePath);
		initLayout();
		refreshTree();
		// A zero minimum size lets the split panes around the tabs shrink freely.
		tabbedPane.setMinimumSize(new Dimension(0, 0));
	}

	/**
	 * Same start-up sequence as the other constructor, but the definition is read from the stream.
	 * A read error is thrown to the caller before any layout is built.
	 */
	public SheetMetaData(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		this.lmd = IOUtil.readLogicMetaData(in);
		prepareLmd(); // 逻辑结构准备
		GMGtm.check(lmd);
		spView.setLogicMetaData(lmd);

		setTitle(this.filePath);
		initLayout();
		refreshTree();
		tabbedPane.setMinimumSize(new Dimension(0, 0));
	}

	/**
	 * 恢复原先的sheet环境
	 */
	public void resetEnv() {
		// Restores the table panel's environment and the command states when the sheet becomes
		// active again.
		panelTable.resetEnv();
		resetMenu();
	}

	/**
	 * 创建面板分割器
	 * 
	 * @param left
	 *            JTree
	 * @param right
	 *            doPanel
	 * @return 分割器
	 */
	private JSplitPane createSplitPane(Component left, Component right) {
		// 创建分割面板
		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jsp.setOneTouchExpandable(true);
		jsp.setDividerSize(9);
		// The divider starts at a fifth of the frame width recorded at class initialization. For
		// example, a 1000-pixel frame puts it at 200.
		jsp.setDividerLocation((int) (FRAME_WIDTH * 0.2));
		jsp.setLeftComponent(left);
		jsp.setRightComponent(right);
		return jsp;
	}

	/**
	 * Horizontal splits use the same 20% width rule, and vertical splits start at half the
	 * recorded frame height.
	 */
	private JSplitPane createSplitPane(Component one, Component two,
			boolean isHorizontal) {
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
		jsp.setOneTouchExpandable(true);
		jsp.setDividerSize(9);
		return jsp;
	}

	private void initLayout() {
		// The structure tree's scroll pane is kept in tableScroll for scrollToNode's fallback.
		tableScroll = new JScrollPane(tableTree); // 对结构定义树滚动
		tableScroll.setMinimumSize(new Dimension(0, 0));
		// Turns on check boxes in the view tree; each check box change goes through its
		// dataChanged to the stored layout.
		viewTree.setCheckNode(true);
		tablePanel.add(tableScroll, BorderLayout.CENTER);
		viewPanel.add(new JScrollPane(viewTree), BorderLayout.CENTER);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		JSplitPane jSPTabTable = createSplitPane(tablePanel, tableCards);
		createSplitPane(viewPanel, spView);
		// On the dimension tab, the level panel sits above the reverse-function panel, and both
		// sit to the right of panelDim.
		JSplitPane jSPTableRvs = createSplitPane(panelLevel, panelRvs, false);
		JSplitPane jSPTabLevel = createSplitPane(panelDim, jSPTableRvs);

		panelDim.setLogicMetaData(lmd);
		panelLevel.setLogicMetaData(lmd);
		panelRvs.setLogicMetaData(lmd);
		spView.setLogicMetaData(lmd);
		// The 20% rule gives less than 500 pixels unless the frame is at least 2500 pixels wide,
		// so the dimension panel is widened to 500. For example, a 1200-pixel frame gives 240,
		// which is raised to 500.
		if (jSPTabLevel.getDividerLocation() < 500) { // 层次定义宽
			jSPTabLevel.setDividerLocation(500);
		}

		// The structure tab is added first so that its index matches tabTable. The dimension tab
		// follows only when DQL is enabled.
		tabbedPane.add(GCGtm.TITLE_TABLE, jSPTabTable); // 结构定义选项卡
		if (GMGtm.isDQLEnabled()) {
			tabbedPane.add(dimLevelTitle, jSPTabLevel); // 事实表和维表选项卡
		}

		// Card names equal the titles later passed to tabCardLayout.show, which is how showNode
		// switches between the list and the editor.
		tableCards.add(sheetListTitle, tableListView);
		panelTable.setLogicMetaData(lmd);
		tableCards.add(GCGtm.TITLE_TABLE, panelTable);
		// -----------------------------------------
		showAccessBox.addActionListener(new ActionListener() {
			// Reloads perfectTree with or without access counts, then shows the contents of its
			// root.
			public void actionPerformed(ActionEvent arg0) {
				perfectTree.setTableList(lmd.getTableList(),
						showAccessBox.isSelected());
				showRightPanel(perfectTree.getRoot());
			}
		});

		// Check box and buttons share row 1 of btnPanel in columns 1 to 4, each with a 3-pixel
		// inset.
		GridBagConstraints gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(3, 3, 3, 3);
		btnPanel.add(showAccessBox, gbc);
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		btnPanel.add(perfectBtn, gbc);
		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		btnPanel.add(redoBtn, gbc);
		gbc = GM.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		btnPanel.add(saveAsBtn, gbc);

		saveAsBtn.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_saveas.gif"));
		saveAsBtn.setToolTipText(messages.getMessage("public.saveas"));
		saveAsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				savePerfect();
			}
		});
		// A fixed 22 by 22 size keeps the icon buttons from stretching inside the grid bag layout.
		Dimension d = new Dimension(22, 22);
		saveAsBtn.setMinimumSize(d);
		saveAsBtn.setMaximumSize(d);
		saveAsBtn.setPreferredSize(d);
		perfectBtn.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_perfect.gif"));
		perfectBtn.setToolTipText(perfectLevelTitle);
		perfectBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The alignment button refreshes without asking for a redo; the redo button passes
				// true.
				refreshPerfect(false);
			}
		});
		perfectBtn.setMinimumSize(d);
		perfectBtn.setMaximumSize(d);
		perfectBtn.setPreferredSize(d);
		
		redoBtn.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_refresh.gif"));
		redoBtn.setToolTipText(messages.getMessage("sheetmetadata.redoperfect"));
		redoBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				refreshPerfect(true);
			}
		});
		redoBtn.setMinimumSize(d);
		redoBtn.setMaximumSize(d);
		redoBtn.setPreferredSize(d);

		// 完美对齐表进度提示
		perfectProgressPanel.setLayout(new BorderLayout());
		perfectProgressPanel.add(perfectLabel, BorderLayout.WEST);
		perfectProgressPanel.add(perfectProgress, BorderLayout.CENTER);
		perfectProgressPanel.setVisible(false);
		// The progress strip spans all four columns of row 3 and stays hidden until shown.
		gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 4;
		gbc.insets = new Insets(0, 3, 0, 3);
		btnPanel.add(perfectProgressPanel, gbc);

		MouseListener al = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
			}
		};
		perfectProgressPanel.setBorder(BorderFactory.createEtchedBorder());
		perfectLabel.addMouseListener(al);
		perfectProgress.addMouseListener(al);
		perfectProgress.setStringPainted(true);

		// perfectTree spans the four columns of row 2 and grows in both directions.
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		gbc.insets = new Insets(0, 3, 0, 3);
		btnPanel.add(perfectTree, gbc);

		perfectCards.add(sheetListTitle, new JScrollPane(listView));

		// Closing does nothing by default. The listener hands the closing sheet to the application
		// frame, so a close can go through the save prompt instead of disposing the window
		// directly.
		addInternalFrameListener(new SheetFrameListener(this));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// The trees are filled from lmd, then this file's stored view layout is moved to the front
		// of the shared list and handed to the semantic view.
		refreshTables();
		loadViewConfig();

		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				// Tab changes made through selectTab skip the save and reload below.
				if (switchingTab) {
					return;
				}
				// Writes back the tab being left, as recorded in tabIndex. On failure, tabIndex
				// and the command states stay as they were, and saveCurrent brings the offending
				// tab forward.
				if (!saveCurrent(false)) {
					return;
				}
				reloadLmd();
				refreshTabMenus();
			}
		});

		// Sets the initial command states and records the starting tab in tabIndex.
		refreshTabMenus();
		// --------------------------------
		upPanel.setLayout(new BorderLayout());
		// Label and bar for the progress strip, which stays hidden at start.
		upPanel.add(upLabel, BorderLayout.WEST);
		upPanel.add(upProgress, BorderLayout.CENTER);
		upPanel.setVisible(false);

		tablePanel.add(upPanel, BorderLayout.SOUTH); // 放置在结构定义选项卡上
		MouseListener al2 = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
			}
		};

		upPanel.setBorder(BorderFactory.createEtchedBorder());
		upLabel.addMouseListener(al2);
		upProgress.addMouseListener(al2);
		upProgress.setStringPainted(true);
	}

	private void refreshTabMenus() {
		// Table commands (5111, 5113, 5115, 5119, 5120, 5116) are enabled only on the structure
		// tab. Row commands (5121 to 5127) are enabled on both tabs.
		int tab = tabbedPane.getSelectedIndex(); // 切换到了新的选项卡
		enableMenus(new short[] { 5111, 5113, 5115, 5119, 5120, 5116 },
				tab == tabTable);
		enableMenus(new short[] { 5121, 5123, 5125, 5127 },
				tab == tabTable || tab == tabLevel);
		switch (tab) {
		case tabTable:
			// Coming back to the structure tab reselects the table of the current node, so the
			// editor shows the whole table even if a field was selected before.
			if (curNode != null) {
				LogicTreeNode node = curNode;
				if (curNode.getType() == LogicTreeNode.TYPE_FIELD) {
					Field f = (Field) curNode.getUserObject();
					if (f != null) {
						Table t = f.getTable();
						if (t != null) {
							node = findTableNode(t.getName());
						}
					}
				} else if (curNode.getType() == LogicTreeNode.TYPE_TABLE) {
					// The node is looked up again by name, which returns the node now at that
					// table's position in the list.
					node = findTableNode(node.getName());
				}
				// If the table is gone, the root is selected instead, and the list card is shown.
				if (node == null) {
					node = (LogicTreeNode) tableTree.getModel().getRoot();
				}
				selectTreeNode(node);
			}
			break;
		case tabLevel:
			// The dimension tab reloads its dimension list from lmd each time it is shown, so it
			// picks up structure edits made on the other tab.
			panelDim.setDimList(lmd);
			break;
		}
		// Recorded last, so the next saveCurrent writes back the tab now on screen.
		tabIndex = tab;
	}

	/**
	 * 查找表节点
	 * 
	 * @param name
	 * @return LogicTreeNode
	 */
	private LogicTreeNode findTableNode(String name) {
		// Relies on the root's children being in the same order as lmd's table list: child i shows
		// table i. For example, with tables [A, B, C], the name B gives index 1 and
		// root.getChildAt(1). Returns null when no table has that name.
		LogicTreeNode root = (LogicTreeNode) tableTree.getModel().getRoot();
		List<Table> tl = lmd.getTableList();
		Table t = (Table) ListUtils.getListItemByName(tl, name);
		int index = tl.indexOf(t);
		if (index > -1) {
			return (LogicTreeNode) root.getChildAt(index);
		} else {
			return null;
		}
	}

	private String tabTitle(int tab) {
		// Maps a tab index to its title; any other index gives null.
		switch (tab) {
		case tabTable:
			return GCGtm.TITLE_TABLE;
		case tabLevel:
			return dimLevelTitle;
		default:
			return null;
		}
	}

	/**
	 * 读取保存的语义视图布局
	 * 
	 */
	private void loadViewConfig() {
		// GVGtm.viewConfigs is a shared array of five view layouts, most recent first, one per
		// file. This file's layout is moved to slot 0. For example, a match at index 2 in [a, b,
		// c, d, e] gives [c, a, b, d, e].
		int index = GMGtm.getViewConfigIndex(filePath);
		if (GVGtm.viewConfigs == null) {
			GVGtm.viewConfigs = new ViewConfig[5];
		}
		ViewConfig[] newVC = new ViewConfig[5];
		// An existing layout is applied to the view tree here. A new one reaches the view tree
		// later, when refreshTreeConfig reads slot 0.
		if (index > -1) { // 已存在配置，需要置于第一位
			newVC[0] = GVGtm.viewConfigs[index];
			if (index > 0) { // 前方存在配置
				System.arraycopy(GVGtm.viewConfigs, 0, newVC, 1, index);
			}
			// Copies the entries after the match to the same positions. The length 5 - index - 1
			// is the number of entries behind it.
			if (index < newVC.length - 1) { // 后方存在配置
				System
						.arraycopy(GVGtm.viewConfigs, index + 1, newVC,
								index + 1, 5 - index - 1);
			}
			viewTree.setViewConfig(newVC[0]);
		} else { // 新配置
			// An unknown file gets a fresh layout at the front. The first four old entries shift
			// back one place, and the fifth is dropped.
			newVC[0] = new ViewConfig();
			newVC[0].setFileName(filePath);
			System.arraycopy(GVGtm.viewConfigs, 0, newVC, 1, 4);
		}
		GVGtm.viewConfigs = newVC;
		spView.setViewConfig(GVGtm.viewConfigs[0]);
	}

	public String getSheetTitle() {
		return filePath;
	}

	public boolean save() {
		// Before writing, the table open on the structure tab is validated and written back. A
		// failed validation stops the save.
		switch (tabbedPane.getSelectedIndex()) {
		case tabTable:
			if (curNode != null) {
				LogicTreeNode pNode = null;
				switch (curNode.getType()) {
				case LogicTreeNode.TYPE_FIELD:
					pNode = (LogicTreeNode) curNode.getParent();
					break;
				}
				if (!validateCurrent()) {
					return false;
				}
				// After a field node was selected, selection moves to its table so the editor
				// reloads the saved table as a whole.
				if (pNode != null) {
					curNode = pNode;
					tableTree.setSelectionPath(new TreePath(curNode.getPath()));
					showNode(curNode);
				}
			}
			break;
		}
		// Both dimension-tab panels must hold valid data. Otherwise that tab is brought forward
		// and nothing is written.
		if (!panelLevel.isValidData()) { // 事实表变化
			selectTab(tabLevel);
			return false;
		}
		if (!panelDim.isValidData()) { // 维表变化
			selectTab(tabLevel);
			return false;
		}
		panelDim.save();
		// lmd is taken from panelDim after its save, so the written definition carries the
		// dimension edits.
		lmd = panelDim.getLogicMetaData();

		if (isServerFile) {
			// The server name is the text before the first colon and the remote path is the text
			// after it. For example, srv:/dir/a.glmd gives server srv and path /dir/a.glmd.
			String serverName = filePath.substring(0, filePath.indexOf(':'));
			if (StringUtils.isValidString(serverName)) {
				Server server = GV.getServer(serverName);
				if (server != null) {
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// saveOutStream serializes lmd to JSON and clears the changed flag. If the
						// upload then fails, the flag is set back to true so the edit is not taken
						// as saved.
						saveOutStream(out);
						server.save(filePath
								.substring(filePath.indexOf(':') + 1), out
								.toByteArray());
						return true;
					} catch (Exception e) {
						setChanged(true);
						GM.showException(e);
						return false;
					}
				} else {
					GM.showException("未找到该服务器或该服务器已注销！");
				}
			}
			// Ends with false when the server name is empty or the server is not found.
			return false;
		} else {
			// Local writes happen only for a file that already has a real name ending in glmd.
			// Untitled sheets and other names fall through to saveAs.
			if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_META_DATA)
					&& filePath.toLowerCase().endsWith("glmd")) {
				try {
					File f = new File(filePath);
					// A read-only file is reported and left untouched.
					if (f.exists() && !f.canWrite()) {
						String msg = IdeCommonMessage.get().getMessage("public.readonly", f.getName());
						JOptionPane.showMessageDialog(GV.appFrame, msg);
						return false;
					}
					// With auto-backup on, any old backup is deleted and the current file is
					// renamed to the same path plus .bak. For example, a.glmd becomes a.glmd.bak.
					if (ConfigOptions.bAutoBackup) { // 备份原文件
						String saveFile = filePath + ".bak";
						File fb = new File(saveFile);
						fb.delete();
						f.renameTo(fb);
					}

					// The old file is removed before writing. After a backup rename it may no
					// longer exist, so the check comes first.
					if (f.exists() && f.isFile()) {
						f.delete();
					}

					// The list reference taken before writing is set back afterwards, so lmd keeps
					// the same list object that the trees and panels were built from.
					List<Table> tableList = lmd.getTableList();
					IOUtil.writeLogicMetaData(filePath, lmd);
					lmd.setTableList(tableList);
					GVGtm.appMenu.refreshRecentFile(filePath); // 加至最近文件清单
					setChanged(false);
					return true;
				} catch (Exception ex) {
					GM.showException(ex);
					return false;
				}
			}
		}
		// Untitled or non-glmd local files are saved through the file dialog.
		return saveAs();
	}

	/**
	 * 对逻辑结构定义进行准备
	 * 
	 */
	private void prepareLmd() {
		// Errors are printed and swallowed, so callers always continue with lmd as it is.
		try {
			lmd.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据当前选中的树节点确定菜单是否可选
	 */
	public void resetMenu() {
		// Starts from the base state: only the two add commands are enabled.
		enableMenus(new short[] { 5111, 5113 }, true);
		enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123, 5125,
				5127 }, false);
		if (curNode != null) {
			switch (curNode.getType()) {
			case LogicTreeNode.TYPE_TABLE:
			case LogicTreeNode.TYPE_FIELD:
				// Only a selected table enables the table and row commands. A selected field
				// leaves them disabled, and curNode is moved up to its table.
				boolean enabled = false;
				if (curNode.getType() == LogicTreeNode.TYPE_FIELD) {
					enabled = false;
					curNode = (LogicTreeNode) curNode.getParent();
				} else {
					enabled = true;
				}
				enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123,
						5125, 5127 }, enabled);
				break;
			}
			adjustSplitDivider();
		}
		if (GV.appMenu != null) {
		}
	}

	private void adjustSplitDivider() {
		// Sets the divider of the selected tab's split pane to its current location again.
		Component c = tabbedPane.getSelectedComponent();
		if (c != null && c instanceof JSplitPane) {
			JSplitPane jsp = (JSplitPane) c;
			jsp.setDividerLocation(jsp.getDividerLocation());
		}
	}

	public boolean saveAs() {
		// 1.当前文件名的中间和后缀前部分为保存的文件名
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
		// 2.出现选择文件另存的界面
		File saveFile = GM
				.dialogSelectFile("glmd", GV.lastDirectory,
						messages.getMessage("public.save"), defaultName);
		// A cancelled file dialog returns null and aborts the save.
		if (saveFile == null) {
			return false;
		}
		// 3.处理后缀
		String sfile = saveFile.getAbsolutePath(); // 文件名字符串(包含路径)
		GV.lastDirectory = saveFile.getParent(); // 保存为最后访问文件夹
		// Adds the extension when the chosen name lacks it, so report becomes report.glmd.
		if (!sfile.toLowerCase().endsWith("glmd")) {
			// 加后缀
			saveFile = new File(saveFile.getParent(), saveFile.getName()
					+ ".glmd");
			sfile = saveFile.getAbsolutePath();
		}
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}

		// The sheet is renamed and marked local before save(), so save() takes the local-file
		// branch and writes to the new path.
		changeFileName(filePath, sfile);
		isServerFile = false;
		return save();
	}

	/**
	 * 等同于另存
	 * 
	 */
	public boolean savePerfect() {
		// Saves through the same file dialog as saveAs.
		return saveAs();
	}

	public void changeFileName(String oldFile, String newFile) {
		// Moves the live-window menu entry to the new name and updates every place that shows the
		// path: title, semantic view, tool window and application title.
		GV.appMenu.removeLiveMenu(oldFile);
		GV.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		spView.changeFileName(filePath);
		GVGtm.toolWin.changeFileName(this, newFile);
		GVGtm.getDataLogic().resetTitle();
	}

	/**
	 * 设置表示结构定义是否更新的标志值
	 * 
	 * @param changed
	 *            boolean：是否有更新
	 */
	private void setChanged(boolean changed) {
		// Keeps command 5011 (save) enabled in the menu and toolbar exactly while there are
		// unsaved edits.
		this.changed = changed;
		GV.appMenu.setEnable(new short[] { 5011 }, this.changed);
		GVGtm.appTool.setButtonEnabled((short) 5011, this.changed);
	}

	private void onChanged(boolean changed) {
	}

	/**
	 * 生成新的表名
	 * 
	 * @return 表名
	 */
	private String newTableName(List<Table> objList, byte type) {
		// Type 1 uses the table title as prefix; other types use an empty prefix. The smallest
		// positive number not yet taken is appended: if prefix1 and prefix2 exist, prefix3 is
		// returned.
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
	 * 前缀后缀加数字寻找可用名称
	 * 
	 * @param existNames
	 *            Section
	 * @param prefix
	 *            String：固定部分
	 * @return String：可用名称
	 */
	private String newNameInSection(Section existNames, String prefix) {
		// Same numbering as newTableName, but against a Section of names. The caller adds the
		// result to the Section so the next call gets the following number.
		int index = 1;
		while (existNames.containsSection(prefix + index)) {
			index++;
		}
		return (prefix + index);
	}

	/**
	 * 显示结构定义对象
	 * 
	 */
	private void showObject(Object o) {
		// Tables, fields and pseudo fields all lead to their table's node. Anything else, or a
		// table that cannot be found, gives a null node, which selectTreeNode ignores.
		if (o == null) {
			return;
		}
		LogicTreeNode node = null;
		if (o instanceof Table) {
			Table t = (Table) o;
			node = findTableNode(t.getName());
		} else if (o instanceof Field) {
			Field f = (Field) o;
			Table t = f.getTable();
			if (t != null) {
				node = findTableNode(t.getName());
			}
		} else if (o instanceof PseudoField) {
			PseudoField gf = (PseudoField) o;
			Table t = gf.getTable();
			if (t != null) {
				node = findTableNode(t.getName());
			}
		}
		selectTreeNode(node);
	}

	/**
	 * 选中树节点
	 * 
	 * @param node
	 *            LogicTreeNode
	 */
	private void selectTreeNode(LogicTreeNode node) {
		// Selects and loads the node into the table editor.
		selectTreeNode(node, true);
	}

	private void selectTreeNode(LogicTreeNode node, boolean showTable) {
		// Selecting updates the tree, curNode and the right-hand panel together. Passing showTable
		// as false keeps the editor's contents, for callers whose change came from the editor
		// itself.
		if (node == null) {
			return;
		}

		TreeNode[] path = node.getPath();
		tableTree.setSelectionPath(new TreePath(path));
		curNode = node;
		showNode(node, showTable);
	}

	/**
	 * 显示树节点下的组件
	 * 
	 * @param node
	 *            待显示的树节点
	 */
	private void showNode(LogicTreeNode node) {
		// Loads the table into the editor as well as updating the command states.
		showNode(node, true);
	}

	private void showNode(LogicTreeNode node, boolean showTable) {
		// Every call resets the commands to the base state, then enables more depending on the
		// node type.
		enableMenus(new short[] { 5111, 5113 }, true);
		enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123, 5125,
				5127 }, false);
		if (node == null) {
			return;
		}

		switch (node.getType()) {
		case LogicTreeNode.TYPE_FOLDER: // 文件夹节点
			// The root folder shows the list of all tables. Delete is enabled only while a row of
			// that list is selected.
			tableListView.setTableList(lmd.getTableList());
			tabCardLayout.show(tableCards, sheetListTitle);
			enableMenus(new short[] { 5115 },
					tableListView.getSelectedIndex() > -1);
			break;
		case LogicTreeNode.TYPE_TABLE:
		case LogicTreeNode.TYPE_FIELD:
			// For a field node, index is its position among its table's children, and node becomes
			// the table. A table node passes -1, so the editor selects no field.
			int index = -1; // 字段序号为表中全部字段之间的顺序
			if (node.getType() == LogicTreeNode.TYPE_FIELD) {
				LogicTreeNode pNode = (LogicTreeNode) node.getParent();
				// A field node that is not in the tree finds its table through the Field's own
				// table name.
				if (pNode == null) {
					Field f = (Field) node.getUserObject();
					Table t = f.getTable();
					pNode = findTableNode(t.getName());
				}
				index = pNode.getIndex(node);
				node = pNode; // 修正当前选择的节点
			}
			enableMenus(new short[] { 5115, 5119, 5120, 5116, 5121, 5123,
					5125, 5127 }, true);
			if (showTable) {
				Table table = (Table) node.getUserObject();
				// The editor gets the table, the whole definition and the field position to
				// highlight.
				panelTable.setTable(table, lmd, index); // 放入选择的字段
				tabCardLayout.show(tableCards, GCGtm.TITLE_TABLE);
			}
			break;
		}
		adjustSplitDivider();
	}

	/**
	 * Applies to both the application menu and, when the metadata toolbar is active, its buttons.
	 * Either may be absent.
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
	 * 选择树节点
	 * 
	 * @param o
	 *            表对象
	 */
	private void selectPerfectTable(Object o) {
		// Non-table objects and tables without a node are ignored.
		if (o == null) {
			return;
		}
		if (!(o instanceof Table)) {
			return;
		}
		LogicTreeNode node = findTableNode(((Table) o).getName());
		if (node == null) {
			return;
		}
		TreeNode[] path = node.getPath();
		// The node found in tableTree is given as the selected path of perfectTree before its
		// content is shown.
		perfectTree.setSelectionPath(new TreePath(path));
		showRightPanel(node);
	}

	/**
	 * 显示树节点
	 * 
	 * @param node
	 */
	private void showRightPanel(LogicTreeNode node) {
		// Folder nodes list their tables in the list card. Level-table nodes hand their table to
		// panelAccess.
		if (node == null) {
			return;
		}
		Table t;
		switch (node.getType()) {
		case LogicTreeNode.TYPE_FOLDER:
			listView.setListData(folderData(node));
			perfectCardLayout.show(perfectCards, sheetListTitle);
			break;
		case LogicTreeNode.TYPE_TABLE:
			perfectCardLayout.show(perfectCards, perfectLevelTitle);
			t = (Table) node.getUserObject();
			break;
		case LogicTreeNode.TYPE_LEVEL_TABLE:
			t = (Table) node.getUserObject();
			if (t != null) {
				panelAccess.setTable(t);
			}
			break;
		}
	}

	/**
	 * 复制结构定义
	 * 
	 * @return boolean
	 */
	private boolean copyTable() {
		// Validates first, so pending edits to the source table are included in the copy.
		if (curNode == null) {
			return false;
		}
		if (!validateCurrent()) {
			return false;
		}
		if (curNode.getType() == LogicTreeNode.TYPE_FIELD) {
			curNode = (LogicTreeNode) curNode.getParent();
		}
		if (curNode != null) {
			// The copy is a deep clone with a unique backup-style name, appended to the table list
			// and to the tree in the same position so both stay in step.
			Table t = (Table) ((Table) curNode.getUserObject()).deepClone();
			List<Table> tl = lmd.getTableList();
			t.setName(uniqueBakName(t.getName(), tl));
			tl.add(t);
			lmd.setTableList(tl);
			addTableNode(t);
		}
		setChanged(true);
		return true;
	}

	/**
	 * For example, orders gives orders_bak. If that is taken, orders_bak1, orders_bak2 and so on
	 * are tried in order.
	 */
	private String uniqueBakName(String name, List<Table> list) {
		String dupName = name + bakSuffix;
		if (ListUtils.getListItemByName(list, dupName) == null) {
			return dupName;
		}
		int index = 1;
		while (ListUtils.getListItemByName(list, dupName + index) != null) {
			index++;
		}
		return dupName + index;
	}

	/**
	 * 增加文件中的表
	 * 
	 * @param fsc
	 */
	private boolean addTableFromFile(FileSetConfig fsc) {
		// Without a file setting, the add-table dialogs open. With one, an accepted file type has
		// its structure read into lmd by GMGtm. Any error from that is printed, and true is
		// returned either way.
		if (fsc == null) {
			// 进入文件的选择目录
			return addTable(Table.T_REAL);
		} else { // 根据file转换为树节点
			if (checkFileType(fsc.getFileSuffix())) {
				try {
					GMGtm.getTableStructByLmd(lmd, fsc);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}

	/**
	 * 增加结构定义
	 * 
	 * @return boolean，是否增加成功
	 */
	private boolean addTable(int type) {
		// Pending edits on the open table are written back first. A rejected edit cancels the add.
		if (!validateCurrent()) {
			return false;
		}
		List<Table> tl = lmd.getTableList();
		if (tl == null) {
			tl = new ArrayList<Table>();
			lmd.setTableList(tl);
		}

		Table t = null;
		// Real tables offer a choice: import ctx tables, take a source table from a dialog, or
		// create an empty one. Each added table is appended to the list and to the tree.
		if (type == Table.T_REAL) {
			DialogAddRealTableTypes dartt = new DialogAddRealTableTypes();
			dartt.setVisible(true);
			if (dartt.getOption() == JOptionPane.OK_OPTION) {
				byte ty = dartt.getTableType();
				if (ty == DialogAddRealTableTypes.TYPE_CTX) {
					DialogAddCtx dac = new DialogAddCtx(lmd); // 导入文件之ctx
					dac.setVisible(true);
					if (dac.getOption() == JOptionPane.OK_OPTION) {
						List<Table> tableList = dac.getTableList();
						if (tableList != null) {
							for (Table table : tableList) {
								tl.add(table);
								lmd.setTableList(tl);
								addTableNode(table);
							}
						}
					}
				} else if (ty == DialogAddRealTableTypes.TYPE_OTHER) {
					DialogSelectedTableSource dsts = new DialogSelectedTableSource(
							lmd);
					dsts.setVisible(true);
					if (dsts.getOption() == JOptionPane.OK_OPTION) {
						t = dsts.getTable();
						// The source dialog may return no table. An empty one with a generated
						// name is added instead.
						if (t == null) {
							t = new Table(lmd);
							t.setName(newTableName(tl, (byte) 1));
						}
						// The requested type is applied even to a table that came from the dialog.
						t.setType(type);
						tl.add(t);
						lmd.setTableList(tl);
						addTableNode(t);
					}
				} else { // 新建结构定义
					t = new Table(lmd);
					t.setName(newTableName(tl, (byte) 1));
					t.setType(type);
					tl.add(t);
					lmd.setTableList(tl);
					addTableNode(t);
				}
			}
		} else {
			// Pseudo tables, and any type other than real, are created empty with a generated
			// name.
			t = new Table(lmd);
			t.setName(newTableName(tl, (byte) 1));
			t.setType(type);
			tl.add(t);
			lmd.setTableList(tl);
			addTableNode(t);
		}
		return true;
	}

	/**
	 * 文件类型校验
	 * 
	 * @param fileType
	 * @return
	 */
	public static boolean checkFileType(String fileType) {
		// Accepts six suffixes, compared without case, so TXT is accepted. Any other suffix,
		// including null, shows an error message and returns false.
		if (("txt".equalsIgnoreCase(fileType))
				|| ("csv".equalsIgnoreCase(fileType))
				|| ("xls".equalsIgnoreCase(fileType))
				|| ("xlsx".equalsIgnoreCase(fileType))
				|| ("btx".equalsIgnoreCase(fileType))
				|| ("ctx".equalsIgnoreCase(fileType))) {
			return true;
		}
		GM.showException(messages.getMessage("sheetmetadata.filetypeerror"));
		return false;
	}

	/**
	 * 按来源查找表
	 * 
	 * @param tableList
	 *            结构列表
	 * @param tableName
	 *            来源名
	 * @return 表，没有找到返回null
	 */
	private Table findTableBySource(List<Table> tableList, String tableName) {
		// Returns the first table whose source equals the name exactly, or null.
		if (tableList == null || tableName == null) {
			return null;
		}
		int size = tableList.size();
		Table t;
		for (int i = 0; i < size; i++) {
			t = tableList.get(i);
			if (tableName.equals(t.getSource())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * 新增表节点
	 * 
	 * @param t
	 */
	private void addTableNode(Table t) {
		// The node is appended at the root's end, matching the caller's append to the table list.
		// Its field nodes are built before it is selected and scrolled into view.
		LogicTreeNode node = new LogicTreeNode(t, LogicTreeNode.TYPE_TABLE);
		LogicTreeNode root = tableTree.getRoot();
		root.add(node);
		((DefaultTreeModel) tableTree.getModel()).nodeStructureChanged(root);
		refreshFieldNodes(node);
		selectTreeNode(node);
		scrollToNode(node);
		setChanged(true);
	}

	/**
	 * 分析结构定义
	 * 
	 * @param t
	 *            表定义
	 * @param oldTableName
	 *            原表名
	 * @return boolean，是否分析成功
	 */
	private boolean analyzeTable(Table t, String oldTableName) {
		// Analysis reads the prepared definition, so lmd is prepared first. deleteTable passes a
		// null table with the removed name.
		prepareLmd(); // 通过逻辑结构定义分析结构定义，因此先准备
		return GMGtm.analyze(lmd, t, oldTableName);
	}

	/**
	 * 删除结构定义
	 * 
	 * @return boolean
	 */
	private boolean deleteTable() {
		// Asks for confirmation first; any answer other than yes cancels.
		int option = JOptionPane.showOptionDialog(GV.appFrame,
				"确定要删除表吗？", "删除",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				null, null); // 确认删除
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		int newIndex = -1, index = -1;
		Table t;
		switch (curNode.getType()) {
		case LogicTreeNode.TYPE_FOLDER:
			// In the list card, several rows can be deleted at once.
			int[] rows = tableListView.getSelectedIndexes();
			if (rows == null || rows.length == 0) {
				return false;
			}
			List<Table> tl = lmd.getTableList();
			// Rows are removed from the highest index down so earlier removals do not shift later
			// ones. For example, with rows [1, 3], removing 1 first would move the old row 3 to
			// index 2.
			for (int i = rows.length - 1; i >= 0; i--) {
				tl.remove(rows[i]);
			}
			// After a multi-row delete, the whole definition is prepared, checked and redrawn
			// instead of patching single nodes.
			prepareLmd();
			GMGtm.check(lmd);
			setChanged(true);
			refreshTables();
			refreshTree();
			return true;
		case LogicTreeNode.TYPE_TABLE:
			// For a selected table node, its list position is also its child index under the root.
			tl = lmd.getTableList();
			String tableName;
			if (curNode.getType() == LogicTreeNode.TYPE_TABLE) {
				t = (Table) curNode.getUserObject();
				index = tl.indexOf(t);
			} else {
				index = tableListView.getSelectedIndex();
				t = tl.get(index);
			}
			tableName = t.getName();
			if (index < 0) {
				return false;
			}
			tl.remove(index);
			// 选择其它结构定义节点
			if (tl.size() == 0) {
				// The next selection is the previous sibling, or the new first table if the first
				// was removed, or the root if none are left. For example, removing index 2 of four
				// selects index 1.
				newIndex = -1;
			} else {
				newIndex = (index == 0) ? 0 : index - 1;
			}
			// Analysis is told the removed table's name so it can react to the removal.
			analyzeTable(null, tableName);
			break;
		// For other node types, such as a selected field, index stays -1. The list card is
		// refreshed and false is returned.
		default:
			break;
		}
		tableListView.setTableList(lmd.getTableList());
		if (index < 0) {
			return false;
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
		// The same index is removed from the tree, keeping it in step with the list.
		root.remove(index); // 删除表节点
		treeModel.nodeStructureChanged(root);
		selectTreeNode(newIndex == -1 ? root : (LogicTreeNode) root
				.getChildAt(newIndex));
		setChanged(true);
		return true;
	}

	/**
	 * 结构定义清单排序
	 */
	private boolean sortTables(boolean asc) {
		// Sorts the list in place by name, then rebuilds the trees from it, because sorting breaks
		// the position match between list and nodes.
		List<Table> tl = lmd.getTableList();
		if (tl == null) {
			return false;
		}
		Collections.sort(tl, new TableComparator((byte) 0, !asc));
		refreshTables();
		setChanged(true);
		refreshTree();
		return true;
	}

	/**
	 * 刷新树
	 */
	private void refreshTree() {
		// Selecting the root shows the table list card and resets the commands.
		LogicTreeNode root = (LogicTreeNode) tableTree.getModel().getRoot();
		selectTreeNode(root);
	}

	/**
	 * 移动结构定义
	 * 
	 * @param isUp
	 *            boolean
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	private boolean moveNode(boolean isUp) {
		// A field selection moves its whole table. The list entry and the tree node shift by one
		// place in the same direction, so positions still match.
		if (curNode == null) {
			return false;
		}
		if (!validateCurrent()) {
			return false;
		}
		List<Table> list = lmd.getTableList();
		if (curNode.getType() == LogicTreeNode.TYPE_FIELD) {
			curNode = (LogicTreeNode) curNode.getParent();
		}
		LogicTreeNode pNode = (LogicTreeNode) curNode.getParent();
		int index = pNode.getIndex(curNode);
		if (isUp) { // 向上
			// The first table cannot move up, nor the last move down; both return false.
			if (index == 0) {
				return false;
			}
			ListUtils.moveUp(list, index);
			pNode.insert(curNode, index - 1);
		} else { // 向下
			int count = pNode.getChildCount();
			if (index == count - 1) {
				return false;
			}
			ListUtils.moveDown(list, index);
			pNode.insert(curNode, index + 1);
		}
		// The tree is told its structure changed, and the moved node is selected, scrolled to and
		// shown again.
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		treeModel.nodeStructureChanged(pNode);
		setChanged(true);
		TreePath path = new TreePath(curNode.getPath());
		tableTree.setSelectionPath(path);
		scrollToPath(tableTree, path);
		showNode(curNode);
		return true;
	}

	/**
	 * 定位至表/维
	 * 
	 * @param name
	 * @param type
	 */
	private void locate(String name, byte type) {
		// Type 1 jumps to a table on the structure tab and type 2 to a dimension on the dimension
		// tab. Other types do nothing.
		if (name == null) {
			return;
		}
		LogicTreeNode node = null;
		if (type == 1) {
			// selectTab suppresses the change listener, so refreshTabMenus is called directly to
			// update the commands and tabIndex.
			selectTab(tabTable);
			refreshTabMenus();
			node = findTableNode(name);
			selectTreeNode(node);
		} else if (type == 2) { // 先定位至表定义，再定位至度量因子
			List<Table> tl = lmd.getDimList();
			if (tl != null && tl.size() > 0) {
				Field f = (Field) ListUtils.getListItemByName(tl, name);
				if (f != null) {
					Table t = f.getTable();
					if (t != null) {
						node = findTableNode(t.getName());
					}
				}
			}
			selectTab(tabLevel);
			refreshTabMenus();
			panelDim.selectDim(name);
		}
	}

	/**
	 * 编辑行
	 */
	private void editRow(short cmd) {
		// Row commands go to the panel on the visible tab. The file is marked changed only when
		// the panel reports that the row operation succeeded.
		IPanelLogic pl = currentPanel(); // 根据选中的节点具体决定
		if (pl == null) {
			return;
		}
		switch (cmd) {
		case 5121: // 新增
			if (!pl.addRow()) {
				return;
			}
			break;
		case 5123: // 删除
			if (!pl.removeRow()) {
				return;
			}
			break;
		case 5125: // 上移
			if (!pl.rowUp()) {
				return;
			}
			break;
		case 5127: // 下移
			if (!pl.rowDown()) {
				return;
			}
			break;
		}
		setChanged(true);
	}

	/**
	 * 获取当前面板
	 * 
	 * @return IPanelLogic
	 */
	private IPanelLogic currentPanel() {
		// The table editor takes row commands only while some node is selected. The dimension tab
		// always uses the level panel.
		switch (tabbedPane.getSelectedIndex()) {
		case tabTable:
			if (curNode != null) {
				return panelTable;
			}
			break;
		case tabLevel:
			return panelLevel;
		}
		return null;
	}

	/**
	 * 从菜单触发执行命令
	 * @param cmd
	 * @return null
	 */
	public Object executeCmd(short cmd) {
		// Runs the command, then returns null for every command.
		switch (cmd) {
		case 5011: // 保存文件
			save();
			break;
		case 5013: // 另存
			saveAs();
			break;
		case 5111: // 新建表标签
			addTable(Table.T_REAL);
			break;
		case 5113: // 新建表
			addTable(Table.T_PSEUDO);
			break;
		case 5115: // 删除表
			deleteTable();
			break;
		case 5116: // 复制表
			if (!copyTable()) {
				return null;
			}
			break;
		case 5117: // 升序排序
			sortTables(true);
			break;
		case 5118: // 降序排序
			sortTables(false);
			break;
		case 5119: // 上移
			moveNode(true);
			break;
		case 5120: // 下移
			moveNode(false);
			break;
		case 5121: // 新增
		case 5123: // 删除
		case 5125: // 上移
		case 5127: // 下移
			editRow(cmd);
			break;
		case 5401: // 导入目录
			importFiles();
			break;
		case 5405: // 日期属性映射
			mapDateFields();
			break;
		case 5406: // 新建层错位对齐表
			openLevelTableSheet();
			break;
		case 5407: // FK-map analysis (nothing called it before)
			analyzeFk();
			break;
		case 5408: // level-value calculation (nothing called it before)
			calcLevelValues();
			break;
		case 5411: // 新建数据字典
			openDictionary();
			break;
		case 5412: // 新建可见性
			openVisibility();
			break;
		case 5421: // 合并
			merge();
			break;
		case 5423: // 结构检查
			checkLmd();
			break;
		case 5325:
			// Publishing requires a saved .glmd file. A success message appears only when GMGtm
			// reports the upload worked.
			if (prepareUpload()) {
				if (GMGtm.uploadLmd(filePath)) {
					JOptionPane.showMessageDialog(GV.appFrame, IdeGtmMessage.get().getMessage("sheet.publish"));
				}
			}
			break;
		default:
			return null;
		}
		return null;
	}

	private boolean prepareUpload() {
		// An untitled or non-glmd sheet is refused with a message. With unsaved edits, Yes saves
		// and aborts if the save fails, Cancel aborts, and No, or closing the dialog, proceeds
		// with the file as last saved.
		if (GMGtm.isNewGrid(filePath, GCGtm.NEW_META_DATA) || !filePath.toLowerCase().endsWith("glmd")) {
			JOptionPane.showMessageDialog(GV.appFrame, "请先保存文件后再进行预览。");
			return false;
		} else {
			if (changed) {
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

	/**
	 * 导入目录下的文件结构
	 */
	private void importFiles() {
		// Existing sources are passed to the file dialog so it can show which files are already
		// imported.
		selectTab(tabTable);
		List<Table> tl = lmd.getTableList();
		Vector existNames = null; // 已存在的文件名要出现在提示框内
		if (tl != null) {
			existNames = new Vector();
			for (int i = 0; i < tl.size(); i++) {
				Table t = tl.get(i);
				existNames.add(t.getSource());
			}
		}
		DialogAddTableSelectFile dats = new DialogAddTableSelectFile(
				existNames, lmd);
		dats.setVisible(true);
		if (dats.getOption() == JOptionPane.OK_OPTION) {
			Map<String, FileSetConfig> map = dats.getSelectTables();
			if (map == null || map.size() <= 0) {
				return;
			}
			if (map != null) {
				// Each import starts with an empty fieldsByTable, so redundancy marks refer only
				// to this import.
				fieldsByTable.clear();
				// What to do when an imported table's source matches an existing table: 0 adds it
				// under a unique name if its name clashes, 1 discards it, 2 merges it into the
				// existing table.
				final byte existOpt = dats.existOpt();
				boolean isStop = dats.isStop();
				// 获得树的节点模型,并对其进行更新
				final DefaultTreeModel treeModel = (DefaultTreeModel) tableTree
						.getModel();
				final DialogProgressBar dpb = new DialogProgressBar(lmd, map,
						isStop) {
					private static final long serialVersionUID = 1L;

					// Called by the progress dialog with the tables read from the selected files.
					public void saveTableList(List<Table> newList) {
						if (newList == null) {
							return;
						}
						List<Table> tableList = lmd.getTableList();
						if (tableList == null) {
							tableList = new ArrayList<Table>();
							lmd.setTableList(tableList);
						}
						int index;
						Table t = null;

						LogicTreeNode node = null;
						LogicTreeNode root = tableTree.getRoot();
						for (int i = 0; i < newList.size(); i++) {
							t = newList.get(i);
							// A match is looked up by source, or by name for tables without a
							// source.
							index = indexOfTable(tableList, t.getSource());
							if (index >= 0) {
								switch (existOpt) {
								case 0: // 重名时改名后新增
									if (ListUtils.getListItemByName(tableList,
											t.getName()) != null) {
										String newName = uniqueBakName(t
												.getName(), tableList);
										t.setName(newName);
									}
									break;
								case 1: // 舍弃
									continue;
								case 2: // 合并
									Table oldTable = tableList
											.get(index);
									// A merge keeps the existing table's position. The merged
									// table replaces the old one in the list and becomes the user
									// object of the node at the same index, and that node's fields
									// are rebuilt.
									t = mergeTable(t, oldTable);
									tableList.set(index, t);
									node = (LogicTreeNode) root
											.getChildAt(index);
									node.setUserObject(t);
									refreshFieldNodes(node);
									continue;
								default:
									break;
								}
							}
							// New tables are appended to both the tree and the list, keeping their
							// positions matched.
							node = new LogicTreeNode(t, LogicTreeNode.TYPE_TABLE);
							root.add(node);
							refreshFieldNodes(node);
							tableList.add(t);
							lmd.setTableList(tableList);
						}
						// One structure notification covers all nodes added in the loop.
						treeModel.nodeStructureChanged(root);
						reloadLmd();
						// Selects the last table handled, or the root when there was none.
						if (t != null) {
							LogicTreeNode tNode = findTableNode(t.getName());
							selectTreeNode(tNode); // 选择最后导入的结构定义节点
						} else {
							refreshTree();
						}
						// node is null when nothing was added or merged, and scrollToNode then
						// does nothing.
						scrollToNode(node);
						SheetMetaData.this.setChanged(true);
						SheetMetaData.this.afterLoad();
					}
				};
				dpb.setVisible(true);
			}
			System.err.println("选择目录成功");
		}
	}

	/**
	 * 逻辑结构文件是否可以预览
	 * 
	 * @return boolean
	 */
	private boolean canPreview() {
		// Same save-before-use check as prepareUpload: a named .glmd file is needed, and unsaved
		// edits can be saved, kept as last saved, or the action cancelled.
		if (!GMGtm.isNewGrid(filePath, GCGtm.NEW_META_DATA)
				&& filePath.toLowerCase().endsWith("glmd")) { // 可以进行预览
			int option;
			if (changed) { // 文件有变化
				option = JOptionPane.showOptionDialog(GV.appFrame,
						"文件已经修改，是否保存？", "保存",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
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
		} else {
			JOptionPane.showMessageDialog(GV.appFrame, "请先保存文件后再进行预览。");
			return false;
		}
		return true;
	}

	private void scrollToNode(LogicTreeNode node) {
		// If scrolling the path fails, the scroll bar is moved to its maximum. The fallback's own
		// errors are ignored.
		if (node == null) {
			return;
		}
		try {
			tableTree.scrollPathToVisible(new TreePath(node.getPath()));
		} catch (Exception ex) {
			try {
				JScrollBar jsb = tableScroll.getVerticalScrollBar();
				jsb.setValue(jsb.getMaximum());
			} catch (Exception x) {
			}
		}
	}

	private void scrollToPath(JTree jtree, TreePath path) {
		// Errors while scrolling are ignored.
		if (path != null) {
			try {
				jtree.scrollPathToVisible(path);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 查找结构名称
	 * 
	 * @param tl
	 * @param tableName
	 * @return 表索引号，如果没有找到返回-1
	 */
	private int indexOfTable(List<Table> tl, String tableName) {
		// Tables with a valid source are matched by source only, others by name. For example, a
		// table named orders with source orders.txt matches orders.txt but not orders. Returns -1
		// when nothing matches or the input is null or empty.
		if (tl == null || tl.isEmpty() || tableName == null) {
			return -1;
		}
		int size = tl.size();
		Table t;
		for (int i = 0; i < size; i++) {
			t = tl.get(i);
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
	 * 查找字段名
	 * 
	 * @param fl
	 *            List
	 * @param fieldName
	 *            String
	 * @return Field
	 */
	private Field findField(List<Field> fl, String fieldName) {
		// Same source-or-name rule as indexOfTable, applied to fields, with the caller's field
		// name as the key.
		if (fl == null) {
			return null;
		}
		Field f;
		for (int i = 0; i < fl.size(); i++) {
			f = fl.get(i);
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
	 * 准备添加结构
	 */
	private void prepareNewTable() {
		if (!validateCurrent()) {
			return;
		}
		List<Table> tl = lmd.getTableList();
		Vector existNames = null; // 已存在的文件名要出现在提示框内
		if (tl != null) {
			existNames = new Vector();
			for (int i = 0; i < tl.size(); i++) {
				Table t = tl.get(i);
				existNames.add(t.getName());
			}
		}
		newTableName(tl, (byte) 1);
	}

	/**
	 * 合并同名结构
	 * 
	 * @param newTable
	 * @param oldTable
	 * @return
	 */
	private Table mergeTable(Table newTable, Table oldTable) {
		// The existing table object is kept and extended. Its position, node and properties stay,
		// and only missing fields and foreign keys are added.
		if (oldTable == null) {
			return newTable;
		}
		Table table = oldTable;
		List<Field> fl = table.getFieldList();
		List<Field> newFL = newTable.getFieldList();
		String fieldName;
		// An existing table with no fields simply takes the incoming field list.
		if (fl == null || fl.isEmpty()) {
			fl = newFL;
			table.setFieldList(fl);
		} else {
			if (newFL != null) {
				// When the field counts differ, the incoming names are recorded in fieldsByTable
				// under the incoming table's name, for isRedundant to mark.
				if (fl.size() != newFL.size()) {
					Section s = new Section();
					for (int i = 0; i < newFL.size(); i++) {
						s.addSection(newFL.get(i).getName());
					}
					fieldsByTable.put(newTable.getName(), s.toStringArray());
				}
				Field f;
				for (int i = 0; i < newFL.size(); i++) {
					f = newFL.get(i);
					fieldName = f.getName();
					// An incoming field is added when no existing field matches it by source or
					// name. If its name is taken by a field that matched nothing because it has a
					// different source, it is renamed. For example, an existing qty with source Q
					// and an incoming qty lead to qty_1 being added.
					if (findField(fl, fieldName) == null) {
						if (ListUtils.getListItemByName(fl, fieldName) != null) {
							f.setName(uniqueFieldName(fl, fieldName));
						}
						fl.add(f);
					}
				}
			}
		}

		List<ForeignKey> fkl = table.getForeignKeyList();
		List<ForeignKey> newFKL = newTable.getForeignKeyList();
		// Foreign keys follow the same pattern: take the incoming list when there are none,
		// otherwise add each one containsFk does not report.
		if (fkl == null || fkl.isEmpty()) {
			fkl = newFKL;
			table.setForeignKeyList(newFKL);
		} else {
			if (newFKL != null) {
				ForeignKey fk;
				for (int i = 0; i < newFKL.size(); i++) {
					fk = newFKL.get(i);
					if (!containsFk(fk, fkl)) {
						fkl.add(fk);
					}
				}
			}
		}
		return table;
	}

	/**
	 * 字段名去重
	 * 
	 * @param fl
	 *            List
	 * @param fieldName
	 *            String
	 * @return String
	 */
	private String uniqueFieldName(List<Field> fl, String fieldName) {
		// For example, qty gives qty_1, or qty_2 when qty_1 is taken.
		int index = 1;
		while (ListUtils.getListItemByName(fl, fieldName + "_" + index) != null) {
			index++;
		}
		return fieldName + "_" + index;
	}

	/**
	 * 判断是否包含对应的外键关联
	 * 
	 * @param fk
	 *            ForeignKey
	 * @param fkl
	 *            List
	 * @return boolean
	 */
	private boolean containsFk(ForeignKey fk, List<ForeignKey> fkl) {
		// Counts a key as present when either its name or its referenced table matches an existing
		// key. An incoming fk2 to dept is skipped if fk1 already references dept.
		if (fkl == null) {
			return false;
		}
		ForeignKey tmp;
		for (int i = 0; i < fkl.size(); i++) {
			tmp = fkl.get(i);
			if (tmp.getName().equals(fk.getName())) { // 外键名相同
				return true;
			}
			if (tmp.getRefTableName().equals(fk.getRefTableName())) { // 参照表名相同
				return true;
			}
		}
		return false;
	}

	/**
	 * 加载完成后重绘
	 */
	public void afterLoad() {
		// Repaints the sheet after an import has changed the trees.
		repaint();
	}

	/**
	 * 映射表分析
	 */
	private void analyzeFk() {
		// 1.读取已保存的配置
		int option = JOptionPane.NO_OPTION;
		// A saved analysis configuration can be continued with Yes. No starts a fresh selection,
		// and any other answer cancels. If no configuration loads, the option stays NO, so the
		// selection dialog opens.
		FKMapConfig fkMapConfig = null;
		try {
			fkMapConfig = FKMapConfig.load();
			if (fkMapConfig != null) {
				option = JOptionPane.showOptionDialog(GV.appFrame,
						messages.getMessage("sheetmetadata.continuefkanalyze"),
						messages.getMessage("sheetmetadata.continueanalyze"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
			}
		} catch (Exception x) {
		}
		switch (option) {
		case JOptionPane.YES_OPTION: // 继续
			break;
		case JOptionPane.NO_OPTION: // 重新选择
			List<Table> tl = lmd.getTableList();
			if (tl == null || tl.isEmpty()) {
				JOptionPane.showMessageDialog(GV.appFrame,
						messages.getMessage("sheetmetadata.notable"));
				return;
			}
			// 选择
			Vector tableNames = GMGtm.getTableNames(lmd, true);
			// Only tables with a primary key are offered for analysis.
			if (tableNames == null || tableNames.isEmpty()) { // no table has a primary key
				JOptionPane.showMessageDialog(GV.appFrame,
						messages.getMessage("sheetmetadata.nopk"));
				return;
			}
			DialogSelectTable dst = new DialogSelectTable();
			dst.setTables(tableNames);
			// The previous threshold and ignore choice are offered as defaults and stored again
			// afterwards.
			dst.setPercent(fkPercent);
			dst.setIgnore(fkIgnore);
			dst.setVisible(true);
			if (dst.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			String[] tables = dst.getTables();
			fkPercent = dst.getPercent();
			fkIgnore = dst.getIgnore();
			fkMapConfig = new FKMapConfig(tables);
			fkMapConfig.setOptions(fkPercent, fkIgnore);
			break;
		default: // 取消
			return;
		}
		// 2.读取选中的结构定义
		fkMapConfig.setTableList(lmd.getTableList());
		// The configuration always gets the current table list before the dialog runs.
		DialogFKMapAnalyze dfa = new DialogFKMapAnalyze(fkMapConfig, lmd){
			private static final long serialVersionUID = 1L;

			public void dataChanged(){ // 结构定义有更改
				SheetMetaData.this.setChanged(true);
				// Each change the dialog reports marks the file changed and reloads the open table
				// editor, unless the root is selected.
				if (tabbedPane.getSelectedIndex() == tabTable && curNode != null && !curNode.isRoot()){ 
					panelTable.setTable(panelTable.getTable(), lmd);
				}
			}
		};
		dfa.setVisible(true);
	}

	/**
	 * 计算层值
	 */
	private void calcLevelValues() {
		// Pending edits are written back and the definition prepared before the dialog reads the
		// tables.
		if (!validateCurrent()) {
			return;
		}
		prepareLmd();
		List<Table> tl = lmd.getTableList();
		DialogCalcLevelValue dclv = new DialogCalcLevelValue();
		dclv.setTableList(tl);
		dclv.setVisible(true);
		if (dclv.getOption() == JOptionPane.OK_OPTION) {
			Map tvMap = dclv.getTableValueMap();
			if (tvMap == null) {
				return;
			}
			Iterator it = tvMap.keySet().iterator();
			while (it.hasNext()) {
				String tableName = (String) it.next();
				List lvl = (List) tvMap.get(tableName);
				lmd.getTableByName(tableName);
			}
			// After OK, the open table editor is reloaded, the file marked changed and the
			// definition prepared again.
			if (tabbedPane.getSelectedIndex() == tabTable && curNode != null && !curNode.isRoot()) {
				panelTable.setTable(panelTable.getTable(), lmd);
			}
			setChanged(true);
			prepareLmd();
		}
	}

	/**
	 * 将未定义映射的日期字段映射到日期假表
	 */
	private void mapDateFields() {
		// Finds the date pseudo table: among pseudo tables, a field of SQL DATE type that is
		// primary and listed among its table's primary key fields. The inner break only ends the
		// field loop, so a later pseudo table in the list that has such a field replaces an
		// earlier one.
		if (!validateCurrent()) {
			return;
		}
		List<Table> tl = lmd.getTableList();
		// 定位日期假表和字段
		Table dateTable = null;
		Field dateField = null;
		if (tl != null) {
			int count = tl.size();
			for (int i = 0; i < count; i++) {
				Table t = tl.get(i);
				if (t.getType() == Table.T_PSEUDO) {
					List<Field> fl = t.getFieldList();
					if (fl == null)
						continue;
					for (int j = 0; j < fl.size(); j++) {
						Field f = fl.get(j);
						if ((f.getDataType() == Types.DATE)
								&& (f.isPrimary())
								&& (t.getPKFieldByName(f.getName()) != null)) {
							dateTable = t;
							dateField = f;
							break;
						}
					}
				}
			}
		}
		// Without a date pseudo table nothing can be mapped, and a message is shown.
		if (dateTable == null) {
			JOptionPane.showMessageDialog(GV.appFrame, "未找到日期类型假表。");
			return;
		}
		List<Table> mapTableList = new ArrayList<Table>();

		int count = tl.size();
		// Each non-pseudo table is scanned for DATE fields that are not yet covered by a foreign
		// key to the date table. Each such field gets a proposed key in a scratch table of the
		// same name.
		for (int i = 0; i < count; i++) {
			Table t = tl.get(i);
			Table mapTable = null;
			if (t.getType() == Table.T_PSEUDO) {
				continue;
			}
			// 查找已定义的参照表字段
			List<ForeignKey> fkl = t.getForeignKeyList();
			List<ForeignKey> mapfkl = null;
			HashSet mapFieldNames = new HashSet();
			if (fkl != null) {
				for (int k = 0; k < fkl.size(); k++) {
					ForeignKey fk = fkl.get(k);
					if (dateTable.getName().equals(fk.getRefTableName())) {
						List tmp = fk.getFieldNameList();
						if (tmp != null)
							mapFieldNames.addAll(tmp);
					}
				}
			}
			Section usedFieldNames = null;
			List<Field> fl = t.getFieldList();
			List<Field> mapfl = null;
			if (fl == null)
				continue;
			for (int j = 0; j < fl.size(); j++) {
				Field f = fl.get(j);
				if ((f.getDataType() == Types.DATE)
						&& (!mapFieldNames.contains(f.getName()))) {
					if (mapTable == null) {
						mapTable = new Table(lmd);
						mapTable.setName(t.getName());
						mapTableList.add(mapTable);
					}
					ForeignKey fk = new ForeignKey(lmd);
					if (usedFieldNames == null) {
						// Key names avoid the table's field names and each other: fk1, fk2 and so
						// on. For example, two unmapped date fields d1 and d2 give fk1 for d1 and
						// fk2 for d2, both referencing the date field.
						usedFieldNames = GMGtm.getFieldNames(t);
					}
					String newName = newNameInSection(usedFieldNames, "fk");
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

					// The scratch table also lists the mapped field by name alongside the proposed
					// key.
					Field mapf = new Field(lmd);
					mapf.setName(f.getName());

					mapfl.add(mapf);
				}
			}

		}
		// When every date field is already mapped, a message is shown and nothing else happens.
		if (mapTableList.isEmpty()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					"未找到没有定义映射的日期字段。");
			return;
		}
		DialogDateMap ddm = new DialogDateMap(lmd);
		ddm.setLogicMetaData(lmd);
		ddm.setVisible(true);
		if (ddm.getOption() == JOptionPane.OK_OPTION) {
			// After OK, the dialog's map tables are read back. Each one with keys has them
			// appended to the real table of the same name, and that table's key list is created if
			// missing.
			mapTableList = ddm.getMapTableList();
			int size = mapTableList.size();
			for (int i = 0; i < size; i++) {
				Table mapTable = mapTableList.get(i);
				List<ForeignKey> mapfkl = mapTable.getForeignKeyList();
				if (mapfkl == null || mapfkl.isEmpty()) {
					continue;
				}
				Table t = (Table) ListUtils.getListItemByName(tl, mapTable
						.getName());
				List<ForeignKey> fkl = t.getForeignKeyList();
				if (fkl == null) {
					fkl = new ArrayList<ForeignKey>();
					t.setForeignKeyList(fkl);
				}
				fkl.addAll(mapfkl);
			}
			setChanged(true);
			prepareLmd();
			// The definition is prepared again and the current node reshown, so the editor lists
			// the new keys.
			showNode(curNode);
		}
	}

	private void refreshPerfect(boolean refresh) {
		// A redo is honoured only if an earlier alignment left a non-empty pending list and both
		// pending names. Either way, the tree is reloaded from the current tables.
		if (refresh) {
			if (pendingList == null || pendingList.isEmpty()
					|| !StringUtils.isValidString(pendingName1)
					|| !StringUtils.isValidString(pendingName2)) {
				refresh = false;
			}
		}
		perfectTree.setTableList(lmd.getTableList(), showAccessBox
				.isSelected());
		showRightPanel(perfectTree.getRoot());
	}


	private void reloadLmd() {
		// Re-prepares the definition after edits.
		prepareLmd();
	}

	/**
	 * 生成层次表
	 */
	private void openLevelTableSheet() {
		LogicMetaData cloneLmd = new LogicMetaData();
		// The copy is made by writing lmd to JSON and reading it back into a new definition.
		cloneLmd.setParamsFromJson(lmd.toJsonString());
		String newPath = filePath;

		// The new path drops .glmd and any existing suffix, or the suffix followed only by digits,
		// so a level table made from a level table does not stack suffixes. The application frame
		// then picks a free name from base plus suffix, and .glmd is added.
		String suffix = "_层表";
		if (filePath.toLowerCase().endsWith(".glmd")) {
			newPath = filePath.substring(0, filePath.length()
					- ("glmd".length() + 1));
		}
		if (newPath.toLowerCase().endsWith(suffix)) {
			newPath = newPath.substring(0, newPath.length() - suffix.length());
		} else {
			int index = newPath.lastIndexOf(suffix);
			if (index > -1) {
				String end = newPath.substring(index + suffix.length());
				boolean numberEnd = true;
				if (StringUtils.isValidString(end)) {
					try {
						Integer.parseInt(end);
					} catch (Exception ex) {
						numberEnd = false;
					}
				}
				if (numberEnd) {
					newPath = newPath.substring(0, index);
				}
			}
		}
		File f = new File(newPath);
		String name = f.getName();
		String path = f.getParent();
		String newName = ((GTM) GV.appFrame).getNewName(name + suffix) + "." + "glmd";
		f = new File(path, newName);
		newName = f.getAbsolutePath();
		try {
			// The new sheet is given a copy of this sheet's LogicMetaData, so its edits stay its own.
			SheetMetaData sheet = new SheetMetaData(newName, cloneLmd);
			GVGtm.getDataLogic().openSheet(sheet, true);
			final SheetMetaData sp = sheet;
			// Runs after openSheet has returned and the new sheet is on screen. It marks the new
			// sheet unsaved and fills its alignment tree.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sp.setChanged(true);
					sp.refreshPerfect(false);
				}
			});
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	private void openDictionary() {
		// Builds a dictionary from lmd and opens it as a new untitled sheet marked changed, so
		// closing it asks to save.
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

	private Visibility openVisibility() {
		// The visibility sheet also gets lmd. The built object is returned even if opening the
		// sheet failed.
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

	/**
	 * 关闭文件时判断是否保存并记录存储状态
	 * 
	 * @return doClose
	 */
	private boolean confirmSave() {
		// Unchanged files close at once. Yes closes only if the save succeeds, No discards the
		// edits, and Cancel or closing the dialog keeps the sheet open.
		boolean saved = true;
		if (changed) { // 文件有修改
			String t1 = IdeCommonMessage.get().getMessage(
					"public.querysave", IdeCommonMessage.get().getMessage("public.file"),
					filePath); // 是否保存？
			String t2 = IdeCommonMessage.get().getMessage("public.save"); // 保存
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION: // 选择存储
				saved = save();
				break;
			case JOptionPane.NO_OPTION: // 不存储
				saved = true;
				break;
			default: // 取消
				return false;
			}
		}
		return saved;
	}

	/**
	 * 将指定的逻辑结构合并过来
	 */
	public void merge() {
		// Files are merged one at a time into lmd itself. A cancel in a clash dialog stops the
		// loop, and tables merged from earlier files stay in lmd.
		File[] files = GM.dialogSelectFiles("glmd");
		if (files == null || files.length == 0) {
			return;
		}
		try {
			mergeAll = false; // 新一轮的合并
			LogicMetaData lmd1 = lmd;
			for (int i = 0; i < files.length; i++) {
				if (!mergeFile(lmd1, files[i].getAbsolutePath())) {
					return;
				}
			}
			lmd = lmd1;
			lmd.prepare();
			GMGtm.check(lmd);
			// The table list is copied, cleared and refilled, so lmd keeps the same list object
			// with the merged contents.
			List<Table> otl = lmd.getTableList();
			List<Table> tl = otl == null ? null : new ArrayList<Table>(otl);
			if (otl == null) {
				otl = new ArrayList<Table>();
				lmd.setTableList(otl);
			} else {
				otl.clear();
			}
			if (tl != null) {
				for (Table pa : tl) {
					otl.add(pa);
				}
			}
			// Marks the file changed, rebuilds the trees, and shows the structure tab with the
			// root selected.
			setChanged(true);
			refreshTables();
			selectTab(tabTable);
			refreshTree();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * 合并逻辑结构文件
	 * 
	 * @param lmd1
	 * @param file2
	 * @return 是否正常执行完
	 * @throws Exception
	 */
	private boolean mergeFile(LogicMetaData lmd1, String file2)
			throws Exception {
		// Files are read relative to the start directory. A file that yields no definition is
		// skipped, and the loop goes on.
		LogicMetaData lmd2 = IOUtil.readLogicMetaData(GM
				.getStartHome(), file2);
		if (lmd2 == null) {
			return true; // 不影响继续执行
		}
		if (!mergeLmd(lmd1, lmd2, file2)) {
			return false;
		}
		return true;
	}

	/**
	 * 将逻辑文件lmd2合并到lmd1中
	 * 
	 * @param lmd1
	 * @param lmd2
	 * @param file2
	 * @return boolean
	 */
	private boolean mergeLmd(LogicMetaData lmd1, LogicMetaData lmd2,
			String file2) {
		// A file with no tables changes nothing. If the current definition has none, the file's
		// whole list is taken over.
		List<Table> tl1 = lmd1.getTableList(); // 当前结构名集合
		List<Table> tl2 = lmd2.getTableList();
		Table t2;
		String tableName;
		if (tl2 == null) { // 无结构定义
			return true;
		} else if (tl1 == null) {
			lmd1.setTableList(tl2); // 之前没有任何结构定义
		} else {
			int index, size = tl2.size();
			for (int i = 0; i < size; i++) {
				t2 = tl2.get(i);
				tableName = t2.getName();
				// Tables with new names are appended. A name clash asks how to resolve it, unless
				// the user chose to apply one answer to all clashes.
				index = tl1.indexOf(ListUtils.getListItemByName(tl1, tableName));
				if (index < 0) {
					tl1.add(t2);
				} else { // 同名的位置
					String newName = newMergedName(lmd1.getTableList(),
							tableName);
					if (!mergeAll) {
						DialogMergeOption dmo = new DialogMergeOption(
								new String[] { GCGtm.NEW_META_DATA,
										GCGtm.TITLE_TABLE }, file2, tableName,
								newName);
						dmo.setAll(mergeAll);
						dmo.setType(mergeType);
						dmo.setVisible(true);
						if (dmo.getOption() != JOptionPane.OK_OPTION) {
							return false;
						}
						mergeType = dmo.getMergeType();
						mergeAll = dmo.isAll();
					}
					// Replacing keeps the existing position. Renaming inserts the incoming table
					// directly after the existing one, using newMergedName. For example, orders
					// with orders_1 present becomes orders_2.
					switch (mergeType) {
					case 0: // 替换
						tl1.set(index, t2);
						break;
					case 2: // 改名后插入
						t2.setName(newName);
						tl1.add(index + 1, t2);
						break;
					default:
						break;
					}
				}
			}
		}
		return true;
	}

	private String newMergedName(List<Table> tl, String tableName) {
		// For example, orders gives orders_1, or orders_2 when orders_1 exists.
		int index = 1;
		while (ListUtils.getListItemByName(tl, tableName + "_" + index) != null) {
			index++;
		}
		return tableName + "_" + index;
	}

	// 结构检查
	public void checkLmd() {
		List<Table> tl = lmd.getTableList();
		// The tables are read from their files; the result dialog leads back to a table or field.
		DialogCheckData dcd = new DialogCheckData(tl, lmd) {
			private static final long serialVersionUID = 1L;
			// The check dialog hands its results to a result dialog whose entries jump to the
			// table, and to the field when one is named.
			public void showCheckList(List<Table> checkList, List<Table> errorTsList) {
				DialogCheckResult dcr = new DialogCheckResult(checkList, errorTsList) {
					private static final long serialVersionUID = 1L;
					public void showTableField(String tableName, String fieldName) {
						selectTreeNode(findTableNode(tableName));
						panelTable.selectField(fieldName);
					}
					public void showTable(String tableName, String fileName) {
						selectTreeNode(findTableNode(tableName));
					}
				};
				dcr.setVisible(true);
			}
		};
		dcd.setVisible(true);
	}

	/**
	 * 关闭Frame
	 */
	public boolean close() {
		// A running update dialog is stopped before the save prompt. The window size is recorded
		// and the frame disposed only when the prompt allows closing.
		if (updateDialog != null) {
			updateDialog.stop();
		}
		boolean closed = confirmSave();
		if (closed) {
			GM.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	// -------------------------------------
	private void selectTab(byte tab) {
		// Selecting the tab already shown does nothing. Otherwise switchingTab blocks the
		// listener's save during the change and is cleared in finally, even if the change throws.
		if (tabbedPane.getSelectedIndex() == tab) {
			return; // 已是
		}
		try {
			switchingTab = true;
			tabbedPane.setSelectedIndex(tab);
		} finally {
			switchingTab = false;
		}
	}

	/**
	 * 显示对象的子项
	 * 
	 * @param node
	 *            LogicTreeNode
	 * @return 对象的下级项数目
	 */
	private int folderCount(LogicTreeNode node) {
		// Only folder nodes report children. This count sizes the array in folderData.
		switch (node.getType()) {
		case LogicTreeNode.TYPE_FOLDER:
			return node.getChildCount();
		default:
			return 0;
		}
	}

	/**
	 * 检查当前选中节点的修改是否合法且已存储修改结果
	 * 
	 * @return boolean：是否合法
	 */
	private boolean validateCurrent() {
		// Writes back the open table and always rebuilds its field nodes, as commands that change
		// the structure need.
		return saveCurrent(true); // 树节点有变化字段树必须刷新
	}

	private void fixDimNames() {
		// Gives duplicate dimension names a number in list order while the first keeps its name.
		// For example, three dimensions named date become date, date1 and date2.
		List<Table> tl = lmd.getDimList();
		List<String> existDimNames = new ArrayList<String>();
		String dimName;
		if (tl == null || tl.size() <= 0) {
			return;
		}

		for (int i = 0; i < tl.size(); i++) {
			Table t = tl.get(i);
			if (t == null) {
				continue;
			}
			dimName = t.getName();
			if (existDimNames.contains(dimName)) {
				t.setName(uniqueDimName(dimName, existDimNames));
				existDimNames.add(t.getName());
			} else {
				existDimNames.add(dimName);
			}
		}
	}

	private String uniqueDimName(String dimName, List<String> existNames) {
		// The smallest number that makes the name unique is appended.
		if (!existNames.contains(dimName)) {
			return dimName;
		}
		int index = 1;
		while (existNames.contains(dimName + index)) {
			index++;
		}
		return dimName + index;
	}

	// ----------------------------
	/**
	 * 保存当前修改的结构
	 * 
	 * @param refreshNode
	 *            boolean：是否需要刷新字段树
	 * @return boolean
	 */
	private boolean saveCurrent(boolean refreshNode) {
		// Switches on tabIndex, the tab last shown, not on the selected tab. The tab change
		// listener relies on this to write back the tab being left.
		switch (tabIndex) {
		case tabTable:
			if (curNode == null) {
				return true;
			}
			TreePath path = new TreePath(curNode.getPath());
			switch (curNode.getType()) {
			case LogicTreeNode.TYPE_TABLE:
			case LogicTreeNode.TYPE_FIELD:
				// Invalid data selects the table's path again and brings the structure tab
				// forward, so the user sees the error.
				if (!panelTable.isValidData()) { // 结构定义不可用
					tableTree.setSelectionPath(path);
					tabbedPane.setSelectedIndex(tabTable);
					return false;
				}
				if (!panelTable.save()) { // 结构定义准备存储
					return false;
				}
				// Only a successful analysis triggers the automatic dimension name update, the
				// duplicate-name fix and the changed mark.
				if (analyzeTable(panelTable.getTable(), panelTable
						.getOldTableName())) {
					panelTable.updateAutoDimName();
					fixDimNames();
					setChanged(true);
				}
				break;
			}
			// Field nodes are rebuilt from the table's field list so renamed, added or removed
			// fields appear. The root folder has no table node, and refreshFieldNodes ignores
			// null.
			if (refreshNode) {
				LogicTreeNode tableNode = null;
				if (curNode.getType() == LogicTreeNode.TYPE_TABLE) {
					tableNode = curNode;
				} else if (curNode.getType() == LogicTreeNode.TYPE_FIELD) {
					tableNode = (LogicTreeNode) curNode.getParent();
				}
				refreshFieldNodes(tableNode);
			}
			break;
		case tabLevel:
			// The dimension tab keeps its edits only if panelDim validates, and otherwise brings
			// itself forward.
			if (!panelDim.isValidData()) { // 多定义维字段
				tabbedPane.setSelectedIndex(tabLevel);
				return false;
			}
			panelDim.save();
			break;
		}
		return true;
	}

	/**
	 * 刷新表的字段节点
	 * 
	 * @param node
	 */
	private void refreshTableFields(LogicTreeNode node) {
		// Rebuilds a table's field nodes. curNode must be a child of this table for its field to
		// be reselected.
		if (node == null) {
			return;
		}
		LogicTreeNode subNode;
		switch (node.getType()) {
		case LogicTreeNode.TYPE_TABLE:
		case LogicTreeNode.TYPE_FIELD:
			if (node.getType() == LogicTreeNode.TYPE_FIELD) {
				node = (LogicTreeNode) node.getParent();
			}
			// The selected field's name is remembered so curNode can point at its new node after
			// the rebuild, instead of at a removed one. A field renamed in the same edit is not
			// found, and curNode keeps the old node.
			String fieldName = null;
			if (curNode != null && curNode.getParent() != null
					&& curNode.getParent() == node) { // 修改字段后需要重新选择一次
				Field field = (Field) curNode.getUserObject();
				fieldName = field.getName();
			}
			Table table = (Table) node.getUserObject();
			node.removeAllChildren();
			List<Field> fl = table.getFieldList();
			if (fl != null) {
				Field field;
				for (int i = 0; i < fl.size(); i++) {
					field = fl.get(i);
					subNode = new LogicTreeNode(field, LogicTreeNode.TYPE_FIELD);
					node.add(subNode);
					if (fieldName != null && fieldName.equals(field.getName())) {
						curNode = subNode;
					}
				}
			}
			DefaultTreeModel treeModel = (DefaultTreeModel) tableTree
					.getModel();
			treeModel.nodeStructureChanged(node);
			break;
		}
	}

	/**
	 * 刷新表的字段节点
	 * 
	 * @param tableNode
	 */
	private void refreshFieldNodes(LogicTreeNode tableNode) {
		// Unlike refreshTableFields, this leaves curNode alone; it only accepts table nodes.
		if (tableNode == null || tableNode.getType() != LogicTreeNode.TYPE_TABLE) {
			return;
		}
		LogicTreeNode subNode;
		Table t = (Table) tableNode.getUserObject();
		tableNode.removeAllChildren();
		List<Field> fl = t.getFieldList();
		if (fl != null) {
			Field f;
			for (int i = 0; i < fl.size(); i++) {
				f = fl.get(i);
				subNode = new LogicTreeNode(f, LogicTreeNode.TYPE_FIELD);
				tableNode.add(subNode);
			}
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		treeModel.nodeStructureChanged(tableNode);
	}

	/**
	 * 显示文件夹下的内容
	 * 
	 * @param node
	 * @return 表
	 */
	private Object[] folderData(LogicTreeNode node) {
		// The array is sized by the folder's child count and filled with non-pseudo tables from
		// the start. For example, five children with two pseudo tables give three tables followed
		// by two nulls.
		if (node == null || node.getType() != LogicTreeNode.TYPE_FOLDER) {
			return null;
		}
		String folder = (String) node.getUserObject();
		int count = folderCount(node);
		Object[] data = new Object[count];
		if (folder.equals(GCGtm.TITLE_TABLE)) { // 结构定义
			List<Table> list = lmd.getTableList();
			if (list == null) {
				return null;
			}
			Table t;
			int index = 0;
			for (int i = 0; i < list.size(); i++) {
				t = list.get(i);
				if (t.getType() != Table.T_PSEUDO) {
					if (showAccessBox.isSelected()) {
					}
					data[index] = t;
					index++;
				}
			}
		}
		return data;
	}

	private void updateViewConfig() {
		// Rebuilds the whole view layout from the check-box tree: each table's expand and check
		// state, and its field names with their visibility.
		View[] tableViews = null;
		DefaultTreeModel treeModel = (DefaultTreeModel) viewTree.getModel();
		LogicTreeNode root = (LogicTreeNode) treeModel.getRoot();
		int size = root.getChildCount();
		List<Field> dimList = new ArrayList<Field>();
		if (size > 0) {
			tableViews = new View[size];
			for (int i = 0; i < size; i++) {
				LogicTreeNode tableNode = (LogicTreeNode) root.getChildAt(i);
				Table t = (Table) tableNode.getUserObject();
				tableViews[i] = new View(t.getName(), (byte) 1);
				tableViews[i].isExpand = tableNode.isExpand();
				tableViews[i].selectedState = tableNode.getSelectedState();
				int sc = tableNode.getChildCount();
				if (sc > 0) {
					String[] fields = new String[sc];
					boolean[] fieldsVisible = new boolean[sc];
					for (int j = 0; j < sc; j++) {
						LogicTreeNode fieldNode = (LogicTreeNode) tableNode
								.getChildAt(j);
						Field f = (Field) fieldNode.getUserObject();
						// A dimension view is collected for each checked primary field that is not
						// a foreign key name, in a table whose check state is not 0.
						if (tableViews[i].selectedState != 0
								&& fieldNode.getSelectedState() == LogicTreeNode.SELECTED
								&& f.isPrimary()
								&& t.getForeignKeyByName(f.getName()) == null) {
							dimList.add(f);
						}
						fields[j] = f.getName();
						fieldsVisible[j] = (fieldNode.getSelectedState() == LogicTreeNode.SELECTED);
					}
					tableViews[i].fields = fields;
					tableViews[i].fieldsVisible = fieldsVisible;
				}
			}
		}
		View[] dimViews = null;
		if (dimList != null) {
			size = dimList.size();
			// Dimension views are named through SPView.getDimName. The new table and dimension
			// views are then stored in the current layout and handed back to spView.
			dimViews = new View[size];
			for (int i = 0; i < size; i++) {
				Field dim = dimList.get(i);
				String dimName = SPView.getDimName(dim);
				dimViews[i] = new View(dimName, (byte) 2);
			}
		}
		ViewConfig vc = spView.getViewConfig();
		vc.setTableViews(tableViews);
		vc.setDimViews(dimViews);
		spView.setViewConfig(vc);
	}

	private void updateViewNode(LogicTreeNode node) {
		// Updates only the view of the node that was clicked, unless a dimension is affected.
		ViewConfig vc = spView.getViewConfig();
		if (node.isRoot()) {
			// The root check box shows or hides every table and dimension view, with all their
			// fields.
			boolean visible = (node.getSelectedState() == LogicTreeNode.SELECTED);
			setViewsVisible(vc.getTableViews(), visible);
			setViewsVisible(vc.getDimViews(), visible);
		} else {
			byte nodeType = node.getType();
			LogicTreeNode tableNode;
			if (nodeType == LogicTreeNode.TYPE_FIELD) {
				tableNode = (LogicTreeNode) node.getParent(); // 字段节点的父节点就是表
			} else {
				tableNode = node;
			}
			Table table = (Table) tableNode.getUserObject();
			View tableView = vc.getView(table.getName(), (byte) 1);
			tableView.isExpand = tableNode.isExpand();
			tableView.selectedState = tableNode.getSelectedState();
			int size = tableNode.getChildCount();
			boolean dimChanged = false;
			if (size > 0) {
				String[] fields = new String[size];
				boolean[] fieldsVisible = new boolean[size];
				for (int i = 0; i < size; i++) {
					LogicTreeNode fieldNode = (LogicTreeNode) tableNode
							.getChildAt(i);
					Field field = (Field) fieldNode.getUserObject();
					if (field.isPrimary()
							&& table.getForeignKeyByName(field.getName()) == null) {
						// && binds tighter than ||, so this is true for a table node, or for a
						// field node when the clicked field is this one. A checked table therefore
						// refreshes all of its dimensions.
						if (nodeType == LogicTreeNode.TYPE_TABLE
								|| nodeType == LogicTreeNode.TYPE_FIELD
								&& node.getUserObject() == field) { // 表的维字段变化
							dimChanged = true;
						}
					}
					fields[i] = field.getName();
					fieldsVisible[i] = (fieldNode.getSelectedState() == LogicTreeNode.SELECTED);
				}
				tableView.fields = fields;
				tableView.fieldsVisible = fieldsVisible;
			}
			// Dimension changes need the full rebuild, which also stores the layout, so the
			// single-view store below is skipped.
			if (dimChanged) {
				updateViewConfig();
				return;
			}
		}
		spView.setViewConfig(vc);
	}

	private void setViewsVisible(View[] views, boolean visible) {
		// Views whose visibility array is missing get one sized to their fields, so every field
		// follows the new setting.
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
	 * 刷新结构定义树
	 */
	private void refreshTables() {
		// The structure tree is rebuilt from lmd, then the view tree from lmd, the dictionary, the
		// visibility and the current layout in slot 0.
		tableTree.setConfig(lmd);
		refreshTreeConfig();
	}

	private void refreshTreeConfig() {
		viewTree.setConfig(lmd, dictionary, visibility);
		viewTree.setViewConfig(GVGtm.viewConfigs[0]);
	}
	
	/**
	 * Runs the same validation steps as save(), then writes lmd as UTF-8 JSON to the stream and
	 * clears the changed flag. save() uses it for uploads.
	 */
	public boolean saveOutStream(OutputStream os) {
		switch (tabbedPane.getSelectedIndex()) {
		case tabTable:
			if (curNode != null) {
				LogicTreeNode pNode = null;
				switch (curNode.getType()) {
				case LogicTreeNode.TYPE_FIELD:
					pNode = (LogicTreeNode) curNode.getParent();
					break;
				}
				if (!validateCurrent()) {
					return false;
				}
				if (pNode != null) {
					curNode = pNode;
					tableTree.setSelectionPath(new TreePath(curNode.getPath()));
					showNode(curNode);
				}
			}
			break;
		}
		if (!panelLevel.isValidData()) { // 当前面板未存储
			selectTab(tabLevel);
			return false;
		}
		if (!panelDim.isValidData()) { // 维表变化
			selectTab(tabLevel);
			return false;
		}
		panelDim.save();
		try {
			List<Table> tableList = lmd.getTableList();
			lmd.setTableList(tableList);
			os.write(lmd.toJsonString().getBytes("UTF-8"));
			GVGtm.appMenu.refreshRecentFile(filePath); // 加至最近文件清单
			setChanged(false);
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		}
	}

	// ----------------------------
	// sheet接口中方法
	public JPanel getContainPanel() {
		// The content pane is treated as a JPanel for the sheet interface.
		return (JPanel) getContentPane();
	}

	/**
	 * Makes this the active sheet, switches to the metadata menu and toolbar, and re-applies the
	 * changed flag, because the save command is shared between sheets.
	 */
	public void sheetActivated() {
		GVGtm.activeSheet = this;
		GVGtm.getDataLogic().switchMenu(new MenuMetaData(), new ToolBarMetaData());
		GV.appMenu.addLiveMenu(this.getSheetTitle());
		resetEnv();
		setChanged(changed);
		GVGtm.getDataLogic().resetTitle();
		GVGtm.toolWin.refreshSheet(this);
	}

	public boolean closeSheet() {
		return this.close();
	}

	// ---------------------------
	// 监听内部窗口对象的行为
	class SheetActivationListener extends InternalFrameAdapter {
		/**
		 * Does the same work on activation as SheetFrameListener.
		 */
		ILogicSheet sheet;

		public SheetActivationListener(SheetMetaData parent) {
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// The activation work is deferred to a later event so it runs after the frame finishes
			// activating.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVGtm.activeSheet = sheet;
					GVGtm.getDataLogic().switchMenu(new MenuMetaData(),
							new ToolBarMetaData());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetMetaData) sheet).resetEnv();
					// Calls the outer sheet's setChanged with its own flag, so the shared save
					// command matches this sheet.
					setChanged(changed);
					GVGtm.getDataLogic().resetTitle();
					GVGtm.toolWin.refreshSheet(sheet);
				}
			});
		}

		/**
		 * Closing is routed to the application frame with this sheet.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((GTM) GVGtm.appFrame).closeSheet(sheet);
		}
	}

	// ---------------------------
	// 监听内部窗口对象的行为
	class SheetFrameListener extends InternalFrameAdapter {
		/**
		 * Registered in initLayout. It switches menus when the frame is activated and routes
		 * closing to the application frame.
		 */
		ILogicSheet sheet;

		public SheetFrameListener(SheetMetaData parent) {
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// Switches the shared menu, toolbar and title to this sheet once activation has
			// completed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVGtm.activeSheet = sheet;
					GVGtm.getDataLogic().switchMenu(new MenuMetaData(),
							new ToolBarMetaData());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetMetaData) sheet).resetEnv();
					setChanged(changed);
					GVGtm.getDataLogic().resetTitle();
					GVGtm.toolWin.refreshSheet(sheet);
				}
			});
		}

		/**
		 * Because the default close does nothing, this request is the path by which the sheet gets
		 * closed.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((GTM) GVGtm.appFrame).closeSheet(sheet);
		}
	}
}
