/*
 * Edits one export configuration as an internal frame. The left side holds two trees: data
 * sources, and export definitions with their views. The right side is swapped between a list of
 * child nodes, the relation panel and the view-out field tables. The shared model is `ec`. Tree
 * nodes carry its SrcConfig, ExportDefine and ViewOut objects as user objects. Selection listeners
 * route through showNodePanel, which picks the right-hand panel and sets the toolbar states, and
 * refreshViewOut rebuilds the field table from the definition's relations. Before preview, execute
 * or save, saveFields copies table edits into the current view and definition, and
 * saveToExportConfig copies the tree order into `ec`; the `dataChanged` flag tracks unsaved edits
 * and drives the frame's save action.
 */
package com.brirotec.ide.btx;

import com.brirotec.common.JSONUtils;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.ide.btx.dialog.DialogExportDefineName;
import com.brirotec.ide.btx.dialog.DialogParameter;
import com.brirotec.ide.btx.dialog.DialogPreview;
import com.brirotec.ide.btx.dialog.DialogSQLConfig;
import com.brirotec.ide.btx.dialog.DialogSrcType;
import com.brirotec.ide.btx.dialog.DialogTableConfig;
import com.brirotec.ide.btx.dialog.DialogTxtConfig;
import com.brirotec.ide.btx.dialog.DialogViewOut;
import com.brirotec.ide.btx.dialog.DialogXlsConfig;
import com.brirotec.ide.btx.dialog.ISrcEditor;
import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.meta.ExportConfig;
import com.brirotec.ide.btx.meta.ExportDefine;
import com.brirotec.ide.btx.meta.MidField;
import com.brirotec.ide.btx.meta.Relation;
import com.brirotec.ide.btx.meta.SQLConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TableConfig;
import com.brirotec.ide.btx.meta.TxtConfig;
import com.brirotec.ide.btx.meta.ViewCompute;
import com.brirotec.ide.btx.meta.ViewField;
import com.brirotec.ide.btx.meta.ViewOut;
import com.brirotec.ide.btx.meta.XlsConfig;
import com.brirotec.ide.btx.tree.DSTreeNode;
import com.brirotec.ide.btx.tree.DSTreeRender;
import com.brirotec.ide.btx.tree.ExportTreeNode;
import com.brirotec.ide.btx.tree.ExportTreeRender;
import com.brirotec.ide.btx.tree.SPView;
import com.brirotec.ide.common.EditListener;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.common.dialog.DialogInputArgument;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Child panels report edits through editChanged. The public save, saveAs, close, execute, params
 * and previewViewOut methods are the operations the sheet offers to the surrounding frame.
 */
public class SheetExportConfig extends JInternalFrame implements EditListener,
		IEditSheet {
	private static final long serialVersionUID = 123456789L;

	// 左侧为数据源结构树、工具条，右侧为相应的视图，关系表和视图外表
	JSplitPane jSplitPane = new JSplitPane();
	private JPanel panelLeft = new JPanel(new GridBagLayout());
	private SPView panelRelations = new SPView(); // 关系视图
	/**
	 * Holds, top to bottom, the select toolbar, the field table, the compute toolbar and the
	 * compute table, placed in grid rows 1 to 4 by init.
	 */
	private JPanel panelViewOut = new JPanel(new GridBagLayout());
	/**
	 * The list shows the ExportTreeNode children of the selected node; it is visible only while
	 * panelRight is attached.
	 */
	JList objList = new JList();
	DefaultListModel listItems = new DefaultListModel();
	private JPanel panelRight = new JPanel(); // 右侧主面板，只有切换成列表模式时展示

	// 左侧三部分
	private JPanel leftTool; // 上半部工具条，用于编辑、预览数据源
	private JPanel leftExportTool; // 下半部视图工具条，用于编辑、预览视图
	private JPanel rightTool; // 右侧工具条，用于编辑选出字段，只在视图外表中显示
	private JTree mTree; // 上半部主树容器，用于显示已经定义的数据源
	private JTree mExportTree; // 下半部主树容器，用于显示已经定义的导出视图
	private DefaultTreeModel mTreeModel;
	private DefaultTreeModel mExportTreeModel;

	private JScrollPane leftTree; // 上半部树面板，容纳主树容器
	private JScrollPane leftExportTree; // 下半部树面板，容纳主树容器

	// 左侧工具条按钮
	private JButton btEdit; // 编辑数据源
	private JButton btPreview; // 预览数据源
	private JButton btAdd; // 增加数据源
	private JButton btDelete; // 删除数据源
	private JButton btUp; // 向上移动数据源
	private JButton btDown; // 向下移动数据源

	// 左侧（导出树工具条按钮）
	private JButton btExportEdit; // 编辑导出视图
	private JButton btExportPreview; // 预览导出视图
	private JButton btExportAdd; // 增加导出定义或导出视图，选中定义节点时添加视图，否则添加定义
	private JButton btExportDelete; // 删除视图或定义
	private JButton btExportUp; // 向上移动视图或定义
	private JButton btExportDown; // 向下移动视图或定义

	// 右侧视图外表（列定义表）
	private JButton btSelectAll; // 全选出列
	private JButton btSelectNone; // 全不选出列

	/**
	 * Both tables use column 0 for the index and column 1 for the alias. COL_SELECT and COL_MID
	 * apply only to tableFields, while tableComputes uses index 2 through COL_COMPUTE.
	 */
	private int COL_INDEX = 0; // 序号列

	private int COL_ALIAS = 1; // 别名列

	private int COL_SELECT = 2; // 选出列

	private int COL_MID = 3; // 引用名字列

	/**
	 * Columns from this index up are one per relation source instance; refreshViewOut deletes and
	 * re-adds them on every rebuild.
	 */
	private int COL_BASE = 4; // 其他组合结果基本列，其列头为组合的数据源名字，该列各单元格为对应数据源的引用列

	// 计算列定义表
	private JTableEx tableComputes = new JTableEx("序号,别名,计算表达式") {
		// Any edit in the compute table, including added or deleted rows, marks the sheet as
		// changed.
		@Override
		public void stateChanged(ChangeEvent e) {
			dataChanged();
		}

		;
	};

	private int COL_COMPUTE = 2; // 计算表达式列，计算列定义放在tableComputes中

	/**
	 * Editing the select checkbox fills or clears the alias, and editing any other cell ticks that
	 * row as selected.
	 */
	private JTableEx tableFields = new JTableEx("序号,别名,选出,引用名字") {
		@Override
		public void stateChanged(ChangeEvent e) {
			// 如果选中列则自动填充别名列
			Object src = e.getSource();
			// The row comes from the table selection rather than from the event, so the edited
			// cell is assumed to be on the selected row.
			if (src instanceof JCheckBox) {
				JCheckBox cb = (JCheckBox) src;
				int r = tableFields.getSelectedRow();
				if (cb.isSelected()) {
					String alias = (String) tableFields.getValueAt(r, COL_ALIAS);
					// For example, ticking a row whose alias is empty and whose mid name is "id"
					// sets the alias to "id". Unticking stores null, so ticking again falls back
					// to the mid name.
					if (!StringUtils.isValidString(alias)) {
						String midName = (String) tableFields.getValueAt(r,
								COL_MID);
						tableFields.setValueAt(midName, r, COL_ALIAS);
					}
				} else {
					tableFields.setValueAt(null, r, COL_ALIAS);
				}
			} else {
				// 编辑其他单元格时自动选出所在行
				int r = tableFields.getSelectedRow();
				tableFields.setValueAt(true, r, COL_SELECT);
			}
			dataChanged();
		}

		// Appends the double-clicked row's mid name to the selected compute expression, joined by
		// " + ". For example, "a" plus mid name "b" becomes "a + b". With no compute rows,
		// addCompute creates row 0 and the name goes there. With rows but no selection,
		// getSelectedRow gives -1 and the user is asked to select one.
		public void doubleClicked(int xpos, int ypos, int row, int col,
				java.awt.event.MouseEvent evt) {
			String midName = (String) tableFields.getValueAt(row, COL_MID);

			String exp;
			int rows = tableComputes.getRowCount();
			int computeRow = 0;
			if (rows == 0) {
				addCompute();
			} else {
				computeRow = tableComputes.getSelectedRow();
			}
			if (computeRow >= 0) {
				// Commits any in-progress cell edit first, so the appended name builds on text the
				// user has just typed.
				tableComputes.acceptText();
				String compute = (String) tableComputes.getValueAt(computeRow,
						COL_COMPUTE);
				if (StringUtils.isValidString(compute)) {
					exp = compute + " + " + midName;
				} else {
					exp = midName;
				}
				tableComputes.setValueAt(exp, computeRow, COL_COMPUTE);
				dataChanged();
			} else {
				JOptionPane.showMessageDialog(GV.appFrame, "请先选中要编辑的计算列。");
			}
		};
	};

	// 计算列增加、删除按钮
	private JButton btAddCompute;

	private JButton btDeleteCompute;
	JLabel labelComputes = new JLabel("计算列(双击上方引用名字添加到表达式)");

	/**
	 * The field table scrolls inside panelViewOut; it is created before init runs because it is a
	 * field initializer.
	 */
	private JScrollPane rightFields = new JScrollPane(tableFields);

	// 左侧选中数据源节点，用于setSelectedNode设定
	DSTreeNode currentNode = null; // 当前数据源节点

	// 左侧选中导出视图或定义节点，用于setSelectedNode设定
	// 根节点时右侧显示子节点列表，定义节点显示关系面板，视图节点显示视图外表
	ExportTreeNode currentExportNode = null;
	JPanel currentPanel = null; // 当前处于展开的面板，面板列表时为null，showNodePanel用于设定

	/**
	 * Also used as the frame title. save treats a path without any '.' as not yet saved and routes
	 * it to saveAs.
	 */
	String filePath;
	/**
	 * Starts empty and is replaced in the constructor when the file exists; every tree node's user
	 * object points into this model.
	 */
	ExportConfig ec = new ExportConfig();

	/**
	 * Rebuilt from `ec` by generateDSTree and generateExportTree rather than stored, which is why
	 * they are transient.
	 */
	transient DSTreeNode root; // 数据源根节点
	transient ExportTreeNode exportRoot; // 导出视图根节点

	boolean dataChanged = false; // 标记当前数据源和导出视图是否发生变化

	private String DS = "ds"; // 数据源缺省节点名

	/**
	 * The order is fixed. init creates the trees and rqInit attaches the drag recognizer to mTree,
	 * so both must run before the models are set. The file is read before the trees are generated,
	 * because generation reads `ec`.
	 */
	public SheetExportConfig(String filePath) {
		super(filePath, true, true, true, true);

		this.filePath = filePath;

		// 窗口图标
		Image pImage = GV.appFrame.getIconImage();
		// The application's icon is scaled to 18 by 18 pixels for the frame title bar.
		int size = 18;
		ImageIcon image = new ImageIcon(
				pImage.getScaledInstance(size, size, Image.SCALE_DEFAULT));
		setFrameIcon(image);

		// rqInit uses mTree and the tables, which exist only after init has run.
		init();
		rqInit();

		// A missing file at a relative path starts an empty config silently. A missing absolute
		// path is reported. Read errors are reported and leave the default empty config.
		if (StringUtils.isValidString(filePath)) {
			try {
				File f = new File(filePath);
				if (f.exists()) {
					ec = ExportConfig.readExportConfig(filePath);
				} else {
					if (f.isAbsolute()) {
						GM.showException(filePath + "不存在！");
					}
				}
			} catch (Exception e1) {
				GM.showException(e1);
			}
		}

		// 生成数据源树
		root = generateDSTree(); // ec已经在上面读取
		// Builds one definition node per ExportDefine in `ec`, each with one child per ViewOut, in
		// list order.
		exportRoot = generateExportTree();

		// 数据源树赋值
		mTreeModel = new DefaultTreeModel(root);
		mTree.setModel(mTreeModel);
		// Takes the last path component as the current source node and recomputes the source
		// toolbar. setSelectedNode sets the same path again, which does not change the selection.
		mTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				try {
					currentNode = (DSTreeNode) e.getPath()
							.getLastPathComponent();
					setSelectedNode(currentNode); // 更新工具按钮状态
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		});
		// The model was just created around the filled root, and this call makes the tree display
		// every loaded source.
		nodeStructureChanged(root);

		// 初始化导出视图树
		mExportTreeModel = new DefaultTreeModel(exportRoot);
		mExportTree.setModel(mExportTreeModel);
		mExportTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				try {
					// This must run while currentExportNode still points at the previously shown
					// view, because saveFields finds the ViewOut and its ExportDefine through
					// currentExportNode.
					saveFields(); // 保存之前面板的内容，比如选出列是否被选中
					currentExportNode = (ExportTreeNode) e.getPath()
							.getLastPathComponent();
					showNodePanel(currentExportNode);
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		});
		nodeStructureChanged(exportRoot);
	}

	private void init() {
		this.getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);
		jSplitPane.setOneTouchExpandable(true);
		jSplitPane.setDividerSize(8);
		jSplitPane.add(panelLeft, JSplitPane.LEFT);
		jSplitPane.add(panelRight, JSplitPane.RIGHT);

		// 上、下工具栏按钮
		ActionListener alistener = new ActionListener() {
			// One listener serves every toolbar button and dispatches on the identity of the event
			// source.
			public void actionPerformed(ActionEvent e) {
				Object o = e.getSource();

				if (o == btEdit) {
					edit(); // 编辑数据源
				} else if (o == btExportEdit) {
					exportEdit(); // 编辑导出
				} else if (o == btPreview) {
					preview(); // 预览数据源
				} else if (o == btExportPreview) {
					previewViewOut(); // 预览导出视图
				} else if (o == btAdd) {
					add(); // 增加数据源
				} else if (o == btExportAdd) {
					exportAdd(); // 增加导出视图或定义
				} else if (o == btDelete) {
					delete(); // 删除选中的数据源
				} else if (o == btExportDelete) {
					exportDelete(); // 删除选中的导出视图或定义
				} else if (o == btUp) {
					shift(true); // 数据源上移动
				} else if (o == btDown) {
					shift(false); // 数据源下移动
				} else if (o == btExportUp) {
					exportShift(true); // 视图上移动
				} else if (o == btExportDown) {
					exportShift(false); // 视图下移动
				} else if (o == btSelectAll) {
					selectFields(true); // 全选出列
				} else if (o == btSelectNone) {
					selectFields(false); // 全不选出列
				} else if (o == btAddCompute) {
					addCompute();
				} else if (o == btDeleteCompute) {
					// Removing compute rows changes the view, so the sheet is marked dirty; the
					// change reaches the ViewOut on the next saveFields.
					tableComputes.deleteSelectedRows();
					dataChanged();
				}
			}
		};

		// 设置上工具栏
		btEdit = createButton("edit", "编辑", alistener);
		// Edit, preview, delete and the move buttons stay disabled until setSelectedNode enables
		// them for a selected source node.
		btEdit.setEnabled(false);

		btPreview = createButton("preview", "预览", alistener);
		btPreview.setEnabled(false);

		btAdd = createButton("add", "增加", alistener);

		btDelete = createButton("delete", "删除", alistener);
		btDelete.setEnabled(false);

		btUp = createButton("up", "上移", alistener);
		btUp.setEnabled(false);

		btDown = createButton("down", "下移", alistener);
		btDown.setEnabled(false);

		// 设置下工具栏
		btExportEdit = createButton("edit", "编辑", alistener);
		btExportEdit.setEnabled(false);

		btExportPreview = createButton("preview", "预览", alistener);
		btExportPreview.setEnabled(false);

		btExportAdd = createButton("add", "增加", alistener);
		// 缺省设为可用，既可以添加视图也可以添加定义

		btExportDelete = createButton("delete", "删除", alistener);
		btExportDelete.setEnabled(false);

		btExportUp = createButton("up", "上移", alistener);
		btExportUp.setEnabled(false);

		btExportDown = createButton("down", "下移", alistener);
		btExportDown.setEnabled(false);

		// 设置计算按钮
		btAddCompute = createButton("add", "增加", alistener);
		btDeleteCompute = createButton("delete", "删除", alistener);

		// 左上为数据源工具条
		leftTool = new JPanel(new GridBagLayout());
		leftTool.add(new JLabel(), GM.getGBC(1, 1, true, false, 3, 3));
		leftTool.add(btEdit, GM.getGBC(1, 2, false, false, 3, 3));
		leftTool.add(btPreview, GM.getGBC(1, 3, false, false, 3, 3));
		leftTool.add(btAdd, GM.getGBC(1, 4, false, false, 3, 3));
		leftTool.add(btDelete, GM.getGBC(1, 5, false, false, 3, 3));
		leftTool.add(btUp, GM.getGBC(1, 6, false, false, 3, 3));
		leftTool.add(btDown, GM.getGBC(1, 7, false, false, 3, 3));

		// 左下为导出视图工具条
		leftExportTool = new JPanel(new GridBagLayout());
		leftExportTool.add(new JLabel(), GM.getGBC(1, 1, true, false, 3, 3));
		leftExportTool.add(btExportEdit, GM.getGBC(1, 2, false, false, 3, 3));
		leftExportTool.add(btExportPreview, GM.getGBC(1, 3, false, false, 3, 3));
		leftExportTool.add(btExportAdd, GM.getGBC(1, 4, false, false, 3, 3));
		leftExportTool.add(btExportDelete, GM.getGBC(1, 5, false, false, 3, 3));
		leftExportTool.add(btExportUp, GM.getGBC(1, 6, false, false, 3, 3));
		leftExportTool.add(btExportDown, GM.getGBC(1, 7, false, false, 3, 3));

		// 添加左侧的树和工具栏
		panelLeft.add(leftTool, GM.getGBC(1, 1, true));

		// The trees are created here, and panelLeft then stacks the source toolbar, the source
		// tree, the export toolbar and the export tree in grid rows 1 to 4.
		mTree = new JTree();
		mExportTree = new JTree();
		leftTree = new JScrollPane(mTree);
		leftExportTree = new JScrollPane(mExportTree);

		// 先添加工具栏再添加树
		panelLeft.add(leftTree, GM.getGBC(2, 1, true, true));
		panelLeft.add(leftExportTool, GM.getGBC(3, 1, true));
		panelLeft.add(leftExportTree, GM.getGBC(4, 1, true, true));

		// 设置树render
		mTree.setCellRenderer(new DSTreeRender());
		mExportTree.setCellRenderer(new ExportTreeRender());

		// 设置视图外表（输出列，输出计算列）

		// 全选出列和全不选出列按钮
		btSelectAll = new JButton("全选出");
		btSelectAll.addActionListener(alistener);

		btSelectNone = new JButton("全不选");
		btSelectNone.addActionListener(alistener);

		rightTool = new JPanel(new GridBagLayout());
		rightTool.add(new JLabel("选出列和别名"), GM.getGBC(1, 1, false, false, 3, 3));
		rightTool.add(new JLabel(), GM.getGBC(1, 2, true, false, 3, 3));
		rightTool.add(btSelectAll, GM.getGBC(1, 3, false, false, 3, 3));
		rightTool.add(btSelectNone, GM.getGBC(1, 4, false, false, 3, 3));
		panelViewOut.add(rightTool, GM.getGBC(1, 1, true));

		// 字段表
		panelViewOut.add(rightFields, GM.getGBC(2, 1, true, true));

		// 计算列面板工具栏
		JPanel computesTool = new JPanel(new GridBagLayout());
		computesTool.add(labelComputes, GM.getGBC(1, 1, false, false, 3, 3));
		computesTool.add(new JLabel(), GM.getGBC(1, 2, true, false, 3, 3));
		computesTool.add(btAddCompute, GM.getGBC(1, 3, false, false, 3, 3));
		computesTool.add(btDeleteCompute, GM.getGBC(1, 4, false, false, 3, 3));

		panelViewOut.add(computesTool, GM.getGBC(3, 1, true));
		panelViewOut.add(new JScrollPane(tableComputes), GM.getGBC(4, 1, true,
				true));

		// 右侧列表面板
		panelRight.setLayout(new BorderLayout());
		panelRight.add(new JScrollPane(objList), BorderLayout.CENTER);
		objList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		objList.setModel(listItems);

		// Each call builds a new opaque JLabel showing the node's display icon and name; opacity
		// is needed for the selection background to show.
		objList.setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				if (value == null) {
					return null;
				}
				ExportTreeNode node = (ExportTreeNode) value;
				JLabel label = new JLabel();
				label.setIcon(node.getDispIcon());
				label.setText(node.getName());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(list.getSelectionBackground());
				} else {
					label.setBackground(list.getBackground());
				}
				return label;
			}
		});

		// 增加回车键事件
		objList.addKeyListener(new KeyAdapter() {
			// Pressing Enter and double-clicking both open the list's selected item by selecting
			// that node in the export tree.
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (c == '\n') {
					showSelectedListItem();
				}
			}
		});

		// 增加双击事件
		objList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) {
					return;
				}
				showSelectedListItem();
			}
		});

		// 视图关闭事件处理
		addInternalFrameListener(new IFAListener(this));
		// With this setting the frame does not close by itself; disposal happens in close(), after
		// the unsaved-changes prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	}

	private void rqInit() {
		// 数据源树的拖拽
		DragGestureListener dgl = new DragGestureListener() {
			// A drag starts only when getTransferable returns a value, that is for a direct child
			// of the source root. Any exception while starting the drag is swallowed.
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					mTree.getSelectionPaths();
					Transferable tf = getTransferable();
					if (tf != null) {
						dge.startDrag(getDragCursor(), tf);
					}
				} catch (Exception e) {
				}
			}
		};
		DragSource ds = DragSource.getDefaultDragSource();
		// Sources are dragged as a copy; the payload is only the source name as a string.
		ds.createDefaultDragGestureRecognizer(mTree,
				DnDConstants.ACTION_COPY, dgl);

		// 关系相关
		panelRelations.setEditListener(this);

		// 视图外表相关
		tableComputes.setIndexCol(COL_INDEX);
		tableComputes.setColumnFixedWidth(COL_ALIAS, 200);
	}

	// 在导出定义树中添加一个导出定义节点
	private ExportTreeNode newExportDefineNode(ExportDefine exportDefine) {
		// A definition node gets one view child per ViewOut, in list order; a null list yields a
		// definition node with no children.
		ExportTreeNode exportDefineNode = new ExportTreeNode(exportDefine);
		List<ViewOut> viewOuts = exportDefine.getViewOuts();
		if (viewOuts != null) {
			for (ViewOut vo : viewOuts) {
				ExportTreeNode viewOutNode = newViewOutNode(vo);
				exportDefineNode.add(viewOutNode);
			}
			return exportDefineNode;
		}

		return exportDefineNode;
	}

	// 在导出定义树中建立视图输出节点
	private ExportTreeNode newViewOutNode(ViewOut viewOut) {
		// View nodes are leaves wrapping the ViewOut; their node type distinguishes single-source
		// and multi-source views.
		ExportTreeNode viewOutNode = new ExportTreeNode(viewOut);
		return viewOutNode;
	}

	// 选中右侧列表中的节点并显示其面板
	private void showSelectedListItem() {
		// Does nothing when no list row is selected; otherwise it selects the matching tree node.
		int index = objList.getSelectedIndex();
		if (index < 0) {
			return;
		}
		ExportTreeNode node = (ExportTreeNode) listItems.getElementAt(index);
		setSelectedNode(node);
	}

	/**
	 * Setting the selection path fires the export tree listener when the path actually changes,
	 * which saves the old view's fields and shows the new panel. The explicit assignment and the
	 * showNodePanel call cover the case where that path was already selected.
	 */
	private void setSelectedNode(ExportTreeNode node) {
		TreeNode[] path = node.getPath();
		mExportTree.setSelectionPath(new TreePath(path));
		currentExportNode = node;
		showNodePanel(node);
	}

	/**
	 * The status flag is cleared first and set again only for view nodes, so any other selection
	 * leaves it off.
	 */
	private void showNodePanel(ExportTreeNode node) {
		BTX btx = (BTX) GV.appFrame;
		btx.setStatus(false);
		if (node == null)
			return;

		// 控制左侧下半部工具栏按钮
		JPanel p = panelRight;
		// Type 1 is a definition and shows the relation panel. Types 2 and 3 are views and show
		// the field tables. Any other type, such as the root, shows the list of children. Preview
		// is enabled only for views, and adding is disabled on views.
		switch (node.getNodeType()) {
		case 1: // 导出定义节点
			p = panelRelations;
			ExportDefine ed = (ExportDefine) node.getUserObject();
			panelRelations.setExportDefine(ed);
			btExportEdit.setEnabled(true);
			btExportPreview.setEnabled(false); // 定义节点不能预览，只能预览视图节点
			btExportAdd.setEnabled(true);
			btExportDelete.setEnabled(true);
			btExportUp.setEnabled(true);
			btExportDown.setEnabled(true);
			break;

		case 2:
		case 3:
			// 单源视图和多源视图都进入视图外表面板
			p = panelViewOut;
			refreshViewOut();

			btExportEdit.setEnabled(true);
			btExportPreview.setEnabled(true);
			btExportAdd.setEnabled(false);
			btExportDelete.setEnabled(true);
			btExportUp.setEnabled(true);
			btExportDown.setEnabled(true);

			btx.setStatus(true);

			break;
		default:
			btExportEdit.setEnabled(false);
			btExportPreview.setEnabled(false);
			btExportAdd.setEnabled(true);

			btExportDelete.setEnabled(false);
			btExportUp.setEnabled(false);
			btExportDown.setEnabled(false);
			break;
		}
		// Adding to the RIGHT position replaces whatever component the split pane showed there
		// before.
		jSplitPane.add(p, JSplitPane.RIGHT);

		// 更新导出分页
		if (p == panelRight) {
			// The list is filled from currentExportNode, which both callers set to the node being
			// shown before calling this method.
			listItems.removeAllElements();
			int n = currentExportNode.getChildCount();
			for (int i = 0; i < n; i++) {
				ExportTreeNode sub = (ExportTreeNode) currentExportNode
						.getChildAt(i);
				listItems.addElement(sub);
			}
			// currentPanel is null while the list is shown, so saveFields, getDragCursor and
			// refreshRight treat the list as having no editable panel.
			currentPanel = null;
		} else {
			currentPanel = p;
			// Dispatches on currentPanel, so currentPanel must be assigned before this call.
			refreshRight();
		}
	}

	/**
	 * 获取一个唯一的名字
	 * 
	 * @param name
	 *            String
	 * @param existNames
	 *            List
	 * @return String
	 */
	public static String getUniqueName(String name, List<String> existNames) {
		// Always appends a number starting at 1. For example, "ds" with no existing names gives
		// "ds1", and with "ds1" present gives "ds2".
		return getUniqueName(name, existNames, true);
	}

	/**
	 * 获取一个唯一的名字
	 * 
	 * @param name
	 *            String
	 * @param existNames
	 *            List
	 * @param base1
	 *            boolean
	 * @return String
	 */
	public static String getUniqueName(String name, List<String> existNames,
			boolean base1) {
		// With base1 false an unused name is returned unchanged. For example, "Compute" with
		// nothing existing stays "Compute", but with "Compute" present it becomes "Compute1".
		// existNames must not be null.
		String pre = name;
		int index = 1;
		if (!base1 && !existNames.contains(pre)) {
			return pre;
		} else {
			while (existNames.contains(pre + index)) {
				index++;
			}
			return pre + index;
		}
	}

	// 取当前拖拽的cursor，拖到关系面板上显示可以放置，否则显示不可以放置
	public Cursor getDragCursor() {
		// A new custom cursor is built on every drag start, with its hot spot at the top-left
		// corner. The allowed image is used only while the relation panel is shown.
		String path = Consts.IMAGE_SRC + "dnd_cursor.gif";
		if (currentPanel != panelRelations)
			path = Consts.IMAGE_SRC + "dnd_forbidden.gif";
		Image im = GM.getImageIcon(path).getImage();
		return Toolkit.getDefaultToolkit().createCustomCursor(im,
				new Point(0, 0), "cur");
	}

	/**
	 * Level 1 means a direct child of the source root, the only nodes whose name is sent as the
	 * drag payload.
	 */
	private Transferable getTransferable() {
		// 拖拽时传递数据源名字
		DSTreeNode node = (DSTreeNode) currentNode;
		if (node != null && node.getLevel() == 1) {
			String dsName = (String) node.getName();
			return new StringSelection(dsName);
		} else {
			return null;
		}
	}

	// 增加公用自定义工具函数，数据源主表，关系表，输出视图表和计算列表可以共用
	public static JButton createButton(String icon, String text,
			ActionListener listener) {
		// The icon is loaded from IMAGE_SRC plus the name and ".gif", the text becomes the tooltip
		// only, and a null listener leaves the button unwired.
		JButton b = new JButton();
		b.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + icon + ".gif"));
		b.setToolTipText(text);
		if (listener != null) {
			b.addActionListener(listener);
		}
		return b;
	}

	// 刷新关系面板，直接修改的是ec，用新的数据对关系面板SPView进行刷新
	private void refreshRelations() {
		// root的所有子节点就是src，将src列表设置到ec中
		List<SrcConfig> srcConfigs = getSrcConfigs();

		// 如果列表为空不用继续
		if (srcConfigs == null || srcConfigs.isEmpty())
			return;

		// 只有定义节点才刷新关系面板
		if (currentExportNode == null
				|| currentExportNode.getNodeType() != 1)
			return;

		// Only reached with at least one source and a definition node selected. The tree's current
		// sources are pushed into `ec` before the definition is handed to the relation panel
		// again, so the panel sees sources that were just added or edited.
		ec.setSrc(srcConfigs);

		ExportDefine ed = (ExportDefine) currentExportNode.getUserObject();
		panelRelations.setExportDefine(ed);
	}

	/**
	 * Rebuilds both tables from scratch in six steps. First it clears the rows and the per-source
	 * columns. Then, for a view whose definition has relations, it adds one column per relation
	 * source instance and puts related field pairs on shared rows. It adds one row for each
	 * remaining field, derives mid names, and finally applies the view's saved selections, aliases
	 * and computes.
	 */
	private void refreshViewOut() {

		// 去掉列，清空数据
		tableFields.removeAllRows();
		tableComputes.removeAllRows();

		int c = tableFields.getColumnCount();
		TableColumnModel tcm = tableFields.getColumnModel();
		// Deletes from the last column down to COL_BASE, so removing one column does not shift the
		// indices still to be visited.
		for (int i = c - 1; i > COL_BASE - 1; i--) {
			tableFields.deleteColumn(tcm.getColumn(i));
		}

		// 只处理视图节点
		if (currentExportNode.getNodeType() != 3
				&& currentExportNode.getNodeType() != 2)
			return;

		// A non-view node or a definition with no relations leaves both tables empty, after the
		// clearing above.
		ViewOut vo = (ViewOut) currentExportNode.getUserObject();
		ExportTreeNode exportDefineNode = (ExportTreeNode) currentExportNode
				.getParent();
		ExportDefine ed = (ExportDefine) exportDefineNode.getUserObject();

		// 先看有没有关系，如果没有则退出
		List<Relation> joins = ed.getRelations();
		if (joins == null || joins.isEmpty())
			return;

		// 1、首先求表A的字段Keys，表B，C...的字段Keys
		// 关键字段，HashMap用于记录数据源（展示名字）和它的字段值
		HashMap<String, List<String>> dsColumns = new HashMap<String, List<String>>();

		// 第一步，求出所有展示名字（表A，表B，表C这些名字），并初始化列头
		List<SrcConfig> srcInstances = ed.listRelationSrcInstances();
		// The column header is the display name. dsColumns keeps a copy of that source's fields so
		// the removals below do not touch the config. Two instances with the same display name
		// share one map entry, the later one replacing the earlier.
		for (SrcConfig srcConfig : srcInstances) {
			// 展示名字作为列头
			String colName = srcConfig.getDispName();
			tableFields.addColumn(colName);

			// 对所有关键字进行复制，最后用来求剩余字段（不参与关系的其他字段）
			ArrayList<String> tmpCols = new ArrayList<String>();
			tmpCols.addAll(srcConfig.getFields());
			dsColumns.put(colName, tmpCols);
		}

		// 设置标准列，必须在增加自定义数据源列后面
		// [序号][别名][选出列][引用名字][各数据源字段值列...]
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_SELECT);
		tableFields.setColumnFixedWidth(COL_SELECT, 50);
		tableFields.setColumnFixedWidth(COL_ALIAS, 200);
		tableFields.setColumnFixedWidth(COL_MID, 200);
		c = tableFields.getColumnCount();
		// Starts at COL_BASE - 1, which is COL_MID, so only the alias and select columns stay
		// editable.
		for (int i = COL_BASE - 1; i < c; i++) {
			tableFields.setColumnEditable(i, false); // 引用名字列和各数据源列都不允许修改
		}

		// 第二步，在这些数据源列上插入关系字段，并从剩余字段中去掉，最后剩余的是不参与关系的字段
		List<Relation> relations = ed.getRelations();
		if (relations != null) {
			// Pairs srcFields[n] with destFields[n], so the destination list must be at least as
			// long as the source list. A row is looked up by its source field first. For example,
			// A.id joined to B.aid and A.id joined to C.cid both land on one row holding id, aid
			// and cid.
			for (Relation join : relations) {
				// srcName为null时跳过
				String srcName = join.getSrcName();
				if (srcName == null)
					continue;

				// The relation's source name and display name must match column headers created
				// above; getColumnIndex looks them up by header text.
				int srcColumn = tableFields.getColumnIndex(srcName);
				String dstName = join.getDispName();
				int dstColumn = tableFields.getColumnIndex(dstName);

				List<String> srcFields = join.getSrcFields();
				List<String> dstFields = join.getDestFields();
				int srcCount = srcFields.size();
				for (int n = 0; n < srcCount; n++) {
					String srcField = srcFields.get(n);
					int row = locateDSFieldRow(srcName, srcField);
					// No row holds this source field yet, so a new row is appended for the pair.
					if (row == -1) {
						row = tableFields.addRow();
					}

					// 选出默认为false
					tableFields.setValueAt(false, row, COL_SELECT);

					// 使用完的字段剔除，最后剩余就是额外的列
					List<String> srcColumns = dsColumns.get(srcName);
					// Removing a joined field leaves only the unjoined fields in the copy for step
					// three. remove(Object) drops the first match and does nothing when the field
					// is absent.
					srcColumns.remove(srcField);

					String dstField = dstFields.get(n);
					List<String> dstColumns = dsColumns.get(dstName);
					dstColumns.remove(dstField);

					tableFields.setValueAt(srcField, row, srcColumn);
					tableFields.setValueAt(dstField, row, dstColumn);
				}

			}
		}

		// 第三步，剩下不需要聚合的字段一个个增加新的行，只在对应源的列上增加值
		for (SrcConfig sc : srcInstances) {
			// Each leftover field gets its own row, with a value only in its source's column. Its
			// select cell stays null, which saveFields treats as not selected.
			String dsName = sc.getDispName();
			int col = tableFields.getColumnIndex(dsName);
			List<String> leftColumns = dsColumns.get(dsName);

			for (String field : leftColumns) {
				int row = tableFields.addRow();
				tableFields.setValueAt(field, row, col);
			}
		}

		// 第四步，求引用名字，如果是重复字段，则用"数据源名_字段名"，否则直接引用源的字段
		int rows = tableFields.getRowCount();
		// Walks the rows in table order and takes the leftmost non-null source column of each. The
		// first occurrence of a field keeps its plain name, and later ones become
		// "dispName_field". For example, A.name followed by B.name gives "name" and "B_name".
		ArrayList<String> existNames = new ArrayList<String>();
		for (int r = 0; r < rows; r++) {
			MidField mf = getRowMidField(r);

			String midField;
			if (existNames.contains(mf.getSrcField())) {
				midField = mf.getDispName() + "_" + mf.getSrcField();
			} else {
				midField = mf.getSrcField();
			}
			existNames.add(midField);
			tableFields.setValueAt(midField, r, COL_MID);
		}

		// 第五步，根据viewOut的viewFields设定选中和其对应的别名,viewFields对应引用名字
		List<ViewField> viewFields = vo.getViewFields();
		// Each saved ViewField is matched by mid name. A name that no longer matches any row, for
		// example after a relation changed, is not shown and is dropped at the next saveFields.
		if (viewFields != null) {
			for (ViewField vf : viewFields) {
				String midName = vf.getMidName();
				String alias = vf.getAlias();
				int row = locateMidFieldRow(midName);
				if (row > -1) {
					tableFields.setValueAt(alias, row, COL_ALIAS);
					tableFields.setValueAt(true, row, COL_SELECT);
				}
			}
		}

		// 第六步，根据viewOut的viewComputes设定计算列
		List<ViewCompute> viewComputes = vo.getViewComputes();
		// Computes are restored in list order; their expressions are not checked against the
		// current mid names.
		if (viewComputes != null) {
			for (ViewCompute vc : viewComputes) {
				int row = tableComputes.addRow();
				tableComputes.setValueAt(vc.getAlias(), row, COL_ALIAS);
				tableComputes.setValueAt(vc.getCompute(), row, COL_COMPUTE);
			}
		}
	}

	/**
	 * A linear scan of one source column. It returns -1 when the column header does not exist or
	 * no row holds the field.
	 */
	private int locateDSFieldRow(String dsName, String field) {
		int rows = tableFields.getRowCount();
		int column = tableFields.getColumnIndex(dsName);
		if (column < 0)
			return -1;

		// 检查是否已经存在，如存在则返回
		for (int r = 0; r < rows; r++) {
			String tmp = (String) tableFields.getValueAt(r, column);
			if (field.equals(tmp)) {
				return r;
			}
		}

		return -1;
	}

	/**
	 * Compares against the mid name column, so the argument must be non-null; it returns -1 when
	 * there is no match.
	 */
	private int locateMidFieldRow(String midField) {
		int rows = tableFields.getRowCount();

		// 检查是否已经存在，如存在则返回
		for (int r = 0; r < rows; r++) {
			String tmp = (String) tableFields.getValueAt(r, COL_MID);
			if (midField.equals(tmp)) {
				return r;
			}
		}
		// 没有找到
		return -1;
	}

	// 根据当前行直接获取MidField所有字段
	private MidField getRowMidField(int row) {
		// Uses the leftmost source column with a value. If every source cell is null, both names
		// stay null. The mid name itself is set by the caller.
		MidField mf = new MidField();
		String dispName = null, srcField = null;

		int cols = tableFields.getColumnCount();
		for (int c = COL_BASE; c < cols; c++) {
			String tmp = (String) tableFields.getValueAt(row, c);
			if (tmp != null) {
				dispName = tableFields.getColumnName(c);
				srcField = tmp;
				break;
			}
		}

		mf.setDispName(dispName);
		mf.setSrcField(srcField);
		return mf;
	}

	// 获得当前所有的输出字段和输出计算
	private ViewOut getCurrentViewOut() {
		// The cast assumes currentExportNode is a view node, which holds whenever the view panel
		// is the current panel.
		return (ViewOut) currentViewOutNode().getUserObject();
	}

	// 获得当前视图外表所在节点
	ExportTreeNode currentViewOutNode() {
		// The view node is simply the currently selected export node; no other lookup is done.
		ExportTreeNode viewOutNode = currentExportNode;
		return viewOutNode;
	}

	// 获得当前视图外表所在定义节点
	private ExportDefine getCurrentExportDefine() {
		// A view's parent is always its definition node, because views are only added under
		// definition nodes.
		ExportTreeNode viewOutNode = currentViewOutNode();
		ExportTreeNode exportDefineNode = (ExportTreeNode) viewOutNode
				.getParent();
		return (ExportDefine) exportDefineNode.getUserObject();

	}

	/**
	 * exportDelete clears this flag while moving the selection away from the deleted node, so that
	 * node's table is neither validated nor written back.
	 */
	private boolean needSave = true; // 目前仅仅用于删除时避免自动保存

	// 保存当前所有的输出字段和输出的计算列，别名或计算表达式为空则报错
	// 保存到对应的ViewOut和ExportDefine的MidFields中，方便后续预览和保存（执行）
	private boolean saveFields() {
		// Acts only while the view tables are shown and saving is allowed; in every other case it
		// reports success without doing anything.
		if ((currentPanel == panelViewOut) && (needSave)) {
			// Commits open cell editors so values typed but not yet confirmed are included.
			tableFields.acceptText();
			tableComputes.acceptText();

			int rows = tableFields.getRowCount();
			ExportDefine ed = getCurrentExportDefine();
			ViewOut vo = getCurrentViewOut();
			// An empty table clears the definition's mid fields and the view's fields and
			// computes.
			if (rows == 0) {
				// 全集无字段
				ed.setMidFields(null);
				vo.setViewFields(null);
				vo.setViewComputes(null);
				return true;
			}

			List<MidField> midFields = new ArrayList<MidField>();
			List<ViewField> viewFields = new ArrayList<ViewField>();

			// 把MidFields全集都存一遍
			for (int r = 0; r < rows; r++) {
				// The mid name is read from its own column, because getRowMidField fills only the
				// display name and the source field.
				String midName = (String) tableFields.getValueAt(r, COL_MID); // 提前获取，后面会有用

				MidField mf = getRowMidField(r);
				// 引用名字列的值保存到midFields的midName中
				mf.setMidName(midName);
				midFields.add(mf);

				Object isSelect = tableFields.getValueAt(r, COL_SELECT);
				// A null select value, as on leftover rows, counts as not selected. A selected row
				// with an empty alias aborts before the definition or the view is changed.
				if ((isSelect != null) && ((Boolean) isSelect)) {
					String alias = (String) tableFields.getValueAt(r,
							COL_ALIAS);
					if (!StringUtils.isValidString(alias)) {
						JOptionPane.showMessageDialog(GV.appFrame, "第" + (r + 1)
								+ "行的别名为空！");
						return false;
					}
					ViewField vf = new ViewField();
					vf.setMidName(midName);
					vf.setAlias(alias);
					viewFields.add(vf);
				}
			}

			// The definition gets every row as a MidField, selected or not, while the view keeps
			// only the selected rows. All views under one definition therefore share the same
			// MidField list.
			ed.setMidFields(midFields);
			vo.setViewFields(viewFields);

			// 下面将计算列存起来
			rows = tableComputes.getRowCount();
			List<ViewCompute> viewComputes = new ArrayList<ViewCompute>();
			for (int r = 0; r < rows; r++) {
				String alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
				if (!StringUtils.isValidString(alias)) {
					JOptionPane.showMessageDialog(GV.appFrame, "第" + (r + 1)
							+ "行的计算列名字为空！");
					return false;
				}

				String compute = (String) tableComputes.getValueAt(r,
						COL_COMPUTE);
				if (!StringUtils.isValidString(compute)) {
					JOptionPane.showMessageDialog(GV.appFrame, "第" + (r + 1)
							+ "行的计算表达式为空！");
					return false;
				}
				ViewCompute vc = new ViewCompute();
				vc.setCompute(compute);
				vc.setAlias(alias);

				viewComputes.add(vc);
			}
			vo.setViewComputes(viewComputes);

			return true;
		}
		return true;
	}

	/**
	 * Creates a button with the given icon and tooltip and no listener attached.
	 */
	public static JButton createButton(String icon, String text) {
		return createButton(icon, text, null);
	}

	// 准备上下文参数
	private boolean prepareArg(Context ctx) {
		// With no parameter names, no dialog is shown. Otherwise the names and values are parallel
		// lists matched by index, shown in the argument dialog, and the entered values are written
		// into the context. Cancel returns false so the caller stops.
		List<String> pNames = ec.getParamNames();
		if (pNames == null || pNames.size() == 0) {
			return true;
		} else {
			try {
				ParamList paras = new ParamList();
				List<String> pValues = ec.getParamValues();
				for (int i = 0; i < pNames.size(); i++) {
					Param p = new Param();
					p.setName(pNames.get(i));
					p.setValue(pValues.get(i));
					p.setEditValue(pValues.get(i));
					paras.add(p);
				}

				DialogInputArgument dia = new DialogInputArgument(ctx);
				dia.setParam(paras);
				dia.setVisible(true);
				if (dia.getOption() != JOptionPane.OK_OPTION) {
					return false;
				}
				HashMap values = dia.getParamValue();
				Iterator it = values.keySet().iterator();
				while (it.hasNext()) {
					String paraName = (String) it.next();
					Object value = values.get(paraName);
					// Each entered value is stored under its parameter name in the context, using
					// mode byte 0.
					ctx.setParamValue(paraName, value, (byte) 0);
				}
				return true;
			} catch (Throwable t) {
				GM.showException(t);
			}
		}
		return true;
	}

	// 如果预览修改后的视图前要先保存
	private boolean askSave() {
		// Prompts only when there are unsaved changes. OK saves, and any other choice returns
		// false.
		tableFields.acceptText();
		tableComputes.acceptText();
		boolean saved = true;
		if (dataChanged) {
			String t1 = "计算或者预览视图前需要先保存文件，保存吗？";
			String t2 = "保存文件";
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
					JOptionPane.OK_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.OK_OPTION:
				saved = save();
				break;
			default:
				saved = false;
				break;
			}
		}
		return saved;
	}

	/**
	 * The parameter prompt comes first, then the current view's table and the tree are copied into
	 * `ec`, and only then does `ec` build the preview for the definition and view names.
	 */
	public void previewViewOut() {
		try {
			Context ctx = GM.prepareParentContext();

			// 如果参数对话框中选择取消则退出
			if (!prepareArg(ctx)) {
				return;
			}

			// 需要先将当前视图的字段保存好，否则预览会缺失字段
			saveFields();
			// ec.preview looks views up by name in `ec`, so the tree's current definitions and
			// views must be pushed in first.
			saveToExportConfig();

			ExportDefine ed = getCurrentExportDefine();
			ViewOut vo = getCurrentViewOut();
			String exportDefine = ed.getName();
			String viewOut = vo.getName();
			ICursor iCursor = ec.preview(ctx, exportDefine, viewOut);

			DialogPreview dp = new DialogPreview();
			dp.setCursor(iCursor);
			iCursor.close();
			dp.setVisible(true);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Like previewViewOut, but it stops when saveFields rejects an empty alias or expression. On
	 * success it reports the view's export file.
	 */
	public void execute() {
		Context ctx = GM.prepareParentContext();

		// 如果参数对话框中选择取消则退出
		if (!prepareArg(ctx)) {
			return;
		}

		try {
			// 需要先将当前视图的字段保存好，否则执行会缺失字段
			if (!saveFields()) {
				return;
			}
			saveToExportConfig();

			ExportDefine ed = getCurrentExportDefine();
			ViewOut vo = getCurrentViewOut();
			String exportDefine = ed.getName();
			String viewOut = vo.getName();
			ec.execute(ctx, exportDefine, viewOut);

			JOptionPane.showMessageDialog(GV.appFrame, "数据抽取完成，计算结果已经输出到："
					+ vo.getExportFile() + "。");
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public void params() {
		DialogParameter dp = new DialogParameter();
		// The casts require `ec` to hold ArrayList instances or null for both parameter lists. OK
		// with a null result clears both lists, otherwise element 0 holds the names and element 1
		// the values.
		dp.setParameters((ArrayList<String>) ec.getParamNames(),
				(ArrayList<String>) ec.getParamValues());
		dp.setVisible(true);
		int o = dp.getOption();
		if (o == JOptionPane.OK_OPTION) {
			Object[] params = dp.getParameters();
			if (params == null) {
				ec.setParamNames(null);
				ec.setParamValues(null);
			} else {
				ec.setParamNames((List<String>) params[0]);
				ec.setParamValues((List<String>) params[1]);
			}
			dataChanged();
		}
	}

	public boolean saveAs() {
		// The default name is taken from the first whitespace-separated token of the path, between
		// the last separator and the last dot. For example, "/data/cfg/orders.x" gives "orders",
		// and a path lacking either character gives an empty name.
		StringTokenizer st = new StringTokenizer(filePath);
		String defaultName = filePath;

		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(System
				.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > -1) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		String tmpExt = Consts.TYPE_EPT;
		File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory, "另存为",
				defaultName, GV.appFrame);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();
		// The check lowercases the path first. If the extension is missing, it is appended to the
		// chosen name, so "orders" in a directory becomes "orders." followed by the extension
		// there.
		if (!sfile.toLowerCase().endsWith(Consts.TYPE_EPT)) {
			saveFile = new File(saveFile.getParent(),
					(saveFile.getName() + "." + Consts.TYPE_EPT));
			sfile = saveFile.getAbsolutePath();
		}
		// Stops when GM.canSaveAsFile rejects the target. Otherwise the frame's path and title are
		// switched before save writes to the new path.
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		changeFileName(sfile);
		return save();
	}

	/**
	 * Replaces the old path with the new one in the application menu's list of open sheets, then
	 * updates filePath and the title.
	 */
	public void changeFileName(String newName) {
		GV.appMenu.removeLiveMenu(filePath);
		GV.appMenu.addLiveMenu(newName);
		filePath = newName;
		this.setTitle(newName);
	}

	/**
	 * Returns a new list of the root's child configs in tree order, which is the order written
	 * into `ec`.
	 */
	private List<SrcConfig> getSrcConfigs() {
		int c = root.getChildCount();
		List<SrcConfig> configs = new ArrayList<SrcConfig>();
		for (int i = 0; i < c; i++) {
			DSTreeNode sub = (DSTreeNode) root.getChildAt(i);
			SrcConfig sc = (SrcConfig) sub.getUserObject();
			configs.add(sc);
		}
		return configs;
	}

	/**
	 * Rebuilds the definition's view list from its children in tree order, so moving view nodes
	 * changes the saved order. With no children the list is set to null.
	 */
	void saveExportDefine(ExportTreeNode exportDefineNode) {
		ExportDefine ed = (ExportDefine) exportDefineNode.getUserObject();
		int c = exportDefineNode.getChildCount();
		if (c == 0) {
			ed.setViewOuts(null);
			return;
		}

		ArrayList<ViewOut> viewOuts = new ArrayList<ViewOut>();
		for (int i = 0; i < c; i++) {
			ExportTreeNode viewOutNode = (ExportTreeNode) exportDefineNode
					.getChildAt(i);
			ViewOut vo = (ViewOut) viewOutNode.getUserObject();
			viewOuts.add(vo);
		}
		ed.setViewOuts(viewOuts);
	}

	// 当前树中数据保存到ec中
	private void saveToExportConfig() {
		// Both lists in `ec` are replaced from the trees, so reordering done with the up and down
		// buttons reaches the model only here.
		ec.setSrc(getSrcConfigs());
		int c = exportRoot.getChildCount();
		if (c == 0) {
			ec.setExportDefines(null);
			return;
		}

		ArrayList<ExportDefine> exportDefines = new ArrayList<ExportDefine>();
		for (int i = 0; i < c; i++) {
			ExportTreeNode exportDefineNode = (ExportTreeNode) exportRoot
					.getChildAt(i);
			saveExportDefine(exportDefineNode); // 将视图输出保存到定义中
			ExportDefine ed = (ExportDefine) exportDefineNode.getUserObject();
			exportDefines.add(ed);
		}
		ec.setExportDefines(exportDefines);
	}

	public boolean save() {
		// A path with no dot is treated as never saved; saveAs picks a file with the extension and
		// then calls save again.
		if (filePath.indexOf('.') < 0) {
			return saveAs();
		}

		// Saving stops when the current view fails validation, leaving the sheet marked as
		// changed.
		if (!saveFields()) { // 将输出字段和计算列等保存起来
			return false;
		}
		saveToExportConfig(); // 将树中的结构保存到ec中

		try {
			FileOutputStream os = new FileOutputStream(filePath);
			// Writes the whole `ec` as JSON to filePath. Any failure is printed, its message is
			// shown, and false is returned with the dirty flag untouched.
			JSONUtils.writeObject(os, ec);
			((PrjxAppMenu) GV.appMenu).refreshRecentFile(filePath);
		} catch (Throwable x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(GV.appFrame, x.getMessage());
			return false;
		}
		// Only a completed write clears the dirty flag and disables the frame's save action.
		dataChanged = false;
		BTX btx = (BTX) GV.appFrame;
		btx.enableSave(false);
		return true;
	}

	// 按照ec中的数据源配置生成数据源树
	private DSTreeNode generateDSTree() {
		// The root field is assigned here rather than by the caller, because addConfigNode appends
		// to root and also refreshes the source list in `ec` from it.
		root = new DSTreeNode("数据源");
		List<SrcConfig> configs = ec.getSrcConfigs();
		if (configs != null) {
			for (SrcConfig sc : configs) {
				DSTreeNode dsNode = new DSTreeNode(sc);
				addConfigNode(dsNode);
			}
		}
		return root;
	}

	// 按照ec中的导出定义生成导出视图树
	private ExportTreeNode generateExportTree() {
		// Assigns the exportRoot field itself and rebuilds the definition and view nodes from
		// `ec`.
		exportRoot = new ExportTreeNode("视图关系");
		List<ExportDefine> exportDefines = ec.getExportDefines();
		if (exportDefines != null) {
			for (ExportDefine ed : exportDefines) {
				ExportTreeNode exportNode = newExportDefineNode(ed);
				exportRoot.add(exportNode);
			}
		}

		return exportRoot;
	}

	/**
	 * Numbers the default source name after the root's existing children; for example, with "ds1"
	 * and "ds2" present it returns "ds3".
	 */
	private String getDefaultDSName() {
		ArrayList<String> dsNames = listSubNodeNames(root);
		return getUniqueName(DS, dsNames);
	}

	// 根据节点所在的树更新模型，无论该节点是在左侧上半部主树还是下半部主树
	private void nodeStructureChanged(TreeNode node) {
		// Picks the model by node class, so source nodes and export nodes each refresh in their
		// own tree.
		if (node instanceof DSTreeNode) {
			mTreeModel.nodeStructureChanged(node);
		} else {
			mExportTreeModel.nodeStructureChanged(node);
		}
	}

	/**
	 * Sets the flag and enables the frame's save action; only save() clears it again.
	 */
	private void dataChanged() {
		dataChanged = true;
		enableMenu();
	}

	private void enableMenu() {
		BTX btx = (BTX) GV.appFrame;
		btx.enableSave(dataChanged);
	}

	// 各子面板修改后调用本方法以改变修改状态
	public void editChanged(Object newval) {
		dataChanged();
	}

	/**
	 * A null list equals only another null list. Otherwise sizes must match and every name in the
	 * first list must appear in the second. Order is ignored, so [a,b] and [b,a] count as
	 * unchanged.
	 */
	private boolean isFieldsChanged(List<String> f1, List<String> f2) {
		if (f1 == null) {
			if (f2 != null)
				return true;
			return false;
		}

		if (f2 == null) {
			if (f1 != null)
				return true;
			return false;
		}

		if (f1.size() != f2.size()) {
			return true;
		}

		for (String name : f1) {
			if (!f2.contains(name))
				return true;
		}
		return false;
	}

	// 导出定义和导出视图都在本方法中编辑
	private void exportEdit() {
		// Does nothing without a selection. A definition node gets a rename dialog, while a view
		// node gets a dialog editing its ViewOut, which then replaces the node's user object.
		if (currentExportNode == null)
			return;

		String currentName = currentExportNode.getName();
		if (currentExportNode.getNodeType() == 1) {
			ArrayList<String> existNames = listSubNodeNames(exportRoot);
			// The current name is removed from the list of taken names so the dialog accepts
			// keeping it unchanged.
			existNames.remove(currentName);

			DialogExportDefineName dedn = new DialogExportDefineName(existNames);
			dedn.setName(currentName);
			dedn.setVisible(true);
			int o = dedn.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;

			String newName = dedn.getName();
			currentExportNode.setName(newName);
		} else { // 编辑视图，弹出对话框修改名字和导出文件
			ArrayList<String> existNames = listSubNodeNames(currentExportNode
					.getParent());
			existNames.remove(currentName);

			DialogViewOut dvo = new DialogViewOut(existNames);
			ViewOut vo = (ViewOut) currentExportNode.getUserObject();
			dvo.setViewOut(vo);
			dvo.setVisible(true);
			int o = dvo.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;

			vo = dvo.getViewOut();
			// The returned ViewOut is stored on the node; the definition's view list picks it up
			// at the next saveToExportConfig.
			currentExportNode.setUserObject(vo);
		}

		nodeStructureChanged(currentExportNode);
		editChanged(null);
	}

	/**
	 * The editor dialog is chosen by the config's subclass and opened with the other sources'
	 * names as taken. After OK, the new config is stored and a changed name is propagated through
	 * `ec`. Relations whose fields vanished are reset, and a changed field list replaces the tree
	 * node. Any of these triggers a right-panel refresh.
	 */
	private void edit() {
		if (currentNode == null) {
			return;
		}

		SrcConfig sc = (SrcConfig) currentNode.getUserObject();
		// The field list and name are captured before the dialog opens, so the edited config can
		// be compared against them afterwards.
		List<String> beforeFields = sc.getFields();
		String oldName = sc.getName();

		ArrayList<String> existNames = listSubNodeNames(root);
		existNames.remove(oldName);

		ISrcEditor ise = null;
		if (sc instanceof TxtConfig) {
			ise = new DialogTxtConfig(existNames);
		} else if (sc instanceof XlsConfig) {
			ise = new DialogXlsConfig(existNames);
		} else if (sc instanceof TableConfig) {
			ise = new DialogTableConfig(existNames);
		} else if (sc instanceof SQLConfig) {
			ise = new DialogSQLConfig(existNames);
		}
		ise.setConfig(sc);
		((JDialog) ise).setVisible(true);

		int o = ise.getOption();
		if (o != JOptionPane.OK_OPTION) {
			return;
		}

		sc = ise.getConfig();
		List<String> afterFields = sc.getFields();
		String newName = sc.getName();
		currentNode.setUserObject(sc);
		// Pushes the edited config into `ec`'s source list before the rename and relation checks
		// below read it.
		saveToExportConfig();

		dataChanged();
		nodeStructureChanged(currentNode);

		// 重命名或者视图关系字段删除都需要重新刷新右侧面板
		boolean needRefresh = false;

		// 如果名字变了，需要将ec中的关系、字段中的名字同步刷新
		if (!oldName.equals(newName)) {
			// Renames the source throughout `ec`, but the panel on the right still shows the old
			// name until it is refreshed.
			ec.renameSrcName(oldName, newName); // ExportConfig会自动更新，视图还需要自己更新，因此还是需要refresh
												// right
			needRefresh = true;
		}

		// 如果关系字段不再是数据源字段的子集，则重置相关的关系，并给出提示
		if (!ec.isRelationFieldsValid(newName, afterFields)) {
			// When the source no longer has every field its relations use, its relations are
			// deleted from `ec` after the warning.
			JOptionPane.showMessageDialog(GV.appFrame,
					"当前视图关系的字段已被删除，相关视图关系将重置。");
			ec.deleteDSRelations(newName);
			needRefresh = true;
		}

		// 修改了字段则重置该节点
		if (isFieldsChanged(beforeFields, afterFields)) {
			// The new node is inserted at the old node's index before the old one is removed, so
			// it keeps its position. For example, at index 2 the old node moves to 3 and is then
			// removed, leaving the new node at 2.
			DSTreeNode dsNode = new DSTreeNode(sc);
			int childIndex = root.getIndex(currentNode);
			root.insert(dsNode, childIndex);
			root.remove(currentNode);

			// 由于添加新节点用了nodeStructureChanged，因此删除也需要用，否则树不更新
			nodeStructureChanged(root);
			setSelectedNode(dsNode);
			needRefresh = true;
		}
		if (needRefresh) {
			refreshRight();
		}
	}

	/**
	 * Rebuilds whichever panel is shown. The child list is not rebuilt, because currentPanel is
	 * null while it is shown.
	 */
	private void refreshRight() {
		if (currentPanel == panelRelations) {
			refreshRelations();
		} else if (currentPanel == panelViewOut) {
			refreshViewOut();
		}
	}

	/**
	 * Only the selected source's config is shown in the preview dialog; nothing is saved first.
	 */
	private void preview() {
		if (currentNode == null) {
			return;
		}
		SrcConfig sc = (SrcConfig) currentNode.getUserObject();
		DialogPreview dp = new DialogPreview();
		dp.setSrcConfig(sc);
		dp.setVisible(true);
	}

	/**
	 * The new alias is numbered after the existing aliases; for example, with "Compute1" present
	 * it gets "Compute2". The expression starts empty and is filled by typing or by
	 * double-clicking a field.
	 */
	private void addCompute() {
		List<String> names = new ArrayList<String>();
		int rows = tableComputes.getRowCount();
		for (int r = 0; r < rows; r++) {
			String alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
			names.add(alias);
		}

		String newName = getUniqueName("Compute", names);
		int r = tableComputes.addRow();
		tableComputes.setValueAt(newName, r, COL_ALIAS);
		dataChanged();
	}

	/**
	 * Children of source nodes are read as DSTreeNode, and any other child is cast to
	 * ExportTreeNode.
	 */
	private ArrayList<String> listSubNodeNames(TreeNode parentNode) {
		int c = parentNode.getChildCount();
		ArrayList<String> names = new ArrayList<String>();

		for (int i = 0; i < c; i++) {
			TreeNode sub = (TreeNode) parentNode.getChildAt(i);
			String name;
			if (sub instanceof DSTreeNode) {
				name = ((DSTreeNode) sub).getName();
			} else {
				name = ((ExportTreeNode) sub).getName();
			}
			names.add(name);
		}

		return names;
	}

	// 分两种情况，如果当前选中的是定义节点，则添加视图节点，否则添加定义节点
	private void exportAdd() {
		// 先求定义或视图缺省名字
		if (currentExportNode == null) {
			// With nothing selected, the root is used, so the add creates a new definition.
			currentExportNode = exportRoot;
		}
		// The default name is numbered against the selected node's children. The add button is
		// disabled on view nodes, so the selection is either the root or a definition.
		ArrayList<String> subNames = listSubNodeNames(currentExportNode);
		String prefix = Consts.EXPORTDEFINE;
		if (currentExportNode.getNodeType() == 1) {
			prefix = Consts.VIEWOUT;
		}
		String defName = getUniqueName(prefix, subNames);

		Object data;
		// 如果当前为定义节点则添加视图
		if (currentExportNode.getNodeType() == 1) {
			ArrayList<String> existNames = listSubNodeNames(currentExportNode);
			DialogViewOut dvo = new DialogViewOut(existNames);
			ViewOut vo = new ViewOut();
			vo.setName(defName);
			dvo.setViewOut(vo);
			dvo.setVisible(true);
			int o = dvo.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;
			data = dvo.getViewOut();
		}
		// 否则添加定义
		else {
			ArrayList<String> existNames = listSubNodeNames(exportRoot);
			DialogExportDefineName dn = new DialogExportDefineName(existNames);
			dn.setName(defName);
			dn.setVisible(true);
			int o = dn.getOption();
			if (o != JOptionPane.OK_OPTION)
				return;

			String newName = dn.getName();
			ExportDefine ed = new ExportDefine();
			// A new definition is linked to `ec` before use; definitions loaded from the file come
			// out of `ec` already.
			ed.setExportConfig(ec);
			ed.setName(newName);
			data = ed;
		}
		ExportTreeNode subNode = new ExportTreeNode(data);

		// 当前为定义节点则添加为其子节点，否则添加到根节点下
		if (currentExportNode.getNodeType() == 1) {
			currentExportNode.add(subNode);
			nodeStructureChanged(currentExportNode);
		} else {
			exportRoot.add(subNode);
			nodeStructureChanged(exportRoot);
		}

		// Selecting the new node shows its panel at once: a new view gets empty tables, and a new
		// definition gets the relation panel.
		setSelectedNode(subNode);
		dataChanged();
	}

	/**
	 * Source type codes follow the inline comments: 1 text, 2 Excel, 3 database table, 4 SQL. Each
	 * branch creates a config with the default name and opens its dialog, and cancelling any
	 * dialog adds nothing.
	 */
	private void add() {
		DialogSrcType dst = new DialogSrcType();
		dst.setVisible(true);
		if (dst.getOption() != JOptionPane.OK_OPTION) {
			return;
		}

		ArrayList<String> existNames = listSubNodeNames(root);
		// The default name is numbered against the current source names, as "ds1", "ds2" and so
		// on.
		String defName = getDefaultDSName();

		int type = dst.getSrcType();
		SrcConfig sc = null;
		if (type == 1) { // 文本
			DialogTxtConfig dtc = new DialogTxtConfig(existNames);
			sc = new TxtConfig();
			sc.setName(defName);
			dtc.setConfig(sc);
			dtc.setVisible(true);
			if (dtc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dtc.getConfig();
		} else if (type == 2) { // Excel
			DialogXlsConfig dxc = new DialogXlsConfig(existNames);
			sc = new XlsConfig();
			sc.setName(defName);
			dxc.setConfig(sc);
			dxc.setVisible(true);
			if (dxc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dxc.getConfig();
		} else if (type == 4) { // SQL
			DialogSQLConfig dsc = new DialogSQLConfig(existNames);
			sc = new SQLConfig();
			sc.setName(defName);
			dsc.setConfig(sc);
			dsc.setVisible(true);
			if (dsc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dsc.getConfig();
		} else if (type == 3) { // 数据库表
			DialogTableConfig dtc = new DialogTableConfig(existNames);
			sc = new TableConfig();
			sc.setName(defName);
			dtc.setConfig(sc);
			dtc.setVisible(true);
			if (dtc.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			sc = dtc.getConfig();
		}

		DSTreeNode subNode = new DSTreeNode(sc);
		addConfigNode(subNode);
		nodeStructureChanged(root);
		setSelectedNode(subNode);

		ec.setSrc(getSrcConfigs());
		dataChanged();
	}

	/**
	 * Appends the node and replaces `ec`'s source list from the tree, keeping `ec` in tree order.
	 */
	private void addConfigNode(DSTreeNode configNode) {
		root.add(configNode);
		ec.setSrc(getSrcConfigs());
	}

	// 选中数据源节点并更新工具按钮状态
	private void setSelectedNode(DSTreeNode node) {
		// All six buttons are disabled first. The root (type 0) then enables only add, type 100
		// enables nothing, and every other type enables all six. The move buttons stay enabled at
		// the ends because shift checks the bounds itself.
		TreeNode[] path = node.getPath();
		mTree.setSelectionPath(new TreePath(path));
		currentNode = node;
		int type = currentNode.getNodeType();
		btEdit.setEnabled(false);
		btPreview.setEnabled(false);
		btAdd.setEnabled(false);
		btDelete.setEnabled(false);
		btUp.setEnabled(false);
		btDown.setEnabled(false);

		if (type == 0) { // 根节点
			btAdd.setEnabled(true);
		} else if (type != 100) {
			btEdit.setEnabled(true);
			btPreview.setEnabled(true);
			btAdd.setEnabled(true);
			btDelete.setEnabled(true);
			btUp.setEnabled(true);
			btDown.setEnabled(true);
		}
	}

	/**
	 * After confirmation, the node is removed and the next sibling is selected, or else the
	 * previous sibling, or else the parent. Saving is suspended while the selection moves.
	 */
	private void exportDelete() {
		if (currentExportNode == null)
			return;

		String name = currentExportNode.getName();
		String t1 = "确认要删除[ " + name + " ]吗？";
		String t2 = "提示";
		int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
				JOptionPane.YES_NO_OPTION);
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		// Without this, moving the selection would run saveFields against the node being deleted,
		// and it could stop on an empty alias.
		needSave = false; // 删除时避免自动保存

		// 记录下next节点和parent节点，以便删除后选中
		ExportTreeNode next = (ExportTreeNode) currentExportNode
				.getNextSibling();
		// The neighbour is found before removal, because a removed node no longer has siblings.
		if (next == null) {
			next = (ExportTreeNode) currentExportNode.getPreviousSibling();
		}
		ExportTreeNode parent = (ExportTreeNode) currentExportNode.getParent();
		currentExportNode.removeFromParent();

		if (next != null) {
			setSelectedNode(next);
		} else {
			setSelectedNode(parent);
		}

		nodeStructureChanged(parent);

		// Saving is allowed again once the selection has moved to a node that still exists.
		needSave = true;

		dataChanged();
	}

	// 首先删除结构树中节点，再根据根节点树结构刷新ec中的Src列表
	private void delete() {
		// After confirmation, the node is removed and the source now at the same index, or the
		// last one, is selected. For example, deleting index 2 of 3 selects index 1, and deleting
		// index 0 selects the former index 1.
		if (currentNode == null) {
			return;
		}

		String t1 = "删除数据源同时会删掉相应的关系和字段，仍要删除[ "
				+ currentNode.getName() + " ]吗？";
		String t2 = "小心操作";

		int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
				JOptionPane.YES_NO_OPTION);
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		// 记下当前名字，后面将其相关的关系删除
		String dsName = currentNode.getName();

		// The index is taken before removal so the neighbour can be found at the same position.
		int index = root.getIndex(currentNode);
		root.remove(currentNode);

		// Removing the last source clears both the sources and every export definition in `ec`,
		// although the export tree's nodes are left as they are.
		if (root.getChildCount() == 0) {
			currentNode = null;
			ec.setSrc(null);
			ec.setExportDefines(null);
		} else {
			DSTreeNode next;
			if (index >= root.getChildCount()) {
				next = (DSTreeNode) root.getLastChild();
			} else {
				next = (DSTreeNode) root.getChildAt(index);
			}
			setSelectedNode(next);

			ec.deleteDSRelations(dsName); // 将相关联的关系和字段都删除掉
			ec.setSrc(getSrcConfigs());
		}

		// Relations involving the deleted source may be gone from `ec`, so the shown panel is
		// rebuilt.
		refreshRight();
		nodeStructureChanged(root);
		dataChanged();
	}

	// 将n2移到n1所在位置
	private void swap(DefaultMutableTreeNode n1, DefaultMutableTreeNode n2) {
		// Inserting n2 at n1's index first detaches n2 from its parent, so n2 ends up just before
		// n1. Callers always pass adjacent siblings with n1 first. For example, [A,B,C] with
		// swap(A,B) becomes [B,A,C].
		DefaultMutableTreeNode p = (DefaultMutableTreeNode) n1.getParent();
		int index = p.getIndex(n1);
		p.insert(n2, index);
		nodeStructureChanged(p);
	}

	// 全选或全不选
	private void selectFields(boolean isSelectAll) {
		// 按钮只在视图外表中显示，直接用tableFields即可
		int c = tableFields.getRowCount();

		// 按行循环，逐行选择或者不选择
		for (int r = 0; r < c; r++) {
			// Uses the same alias rule as ticking a checkbox by hand: an empty alias takes the mid
			// name, and clearing a selection clears the alias.
			doSelectRow(r, isSelectAll);
		}
		dataChanged();
	}

	/**
	 * The alias is set before the select cell; the change reaches the view only at the next
	 * saveFields.
	 */
	private void doSelectRow(int row, boolean select) {
		int r = row;
		// 如果选中列则自动填充别名列
		if (select) {
			String alias = (String) tableFields.getValueAt(r, COL_ALIAS);
			if (!StringUtils.isValidString(alias)) {
				String midName = (String) tableFields.getValueAt(r, COL_MID);
				tableFields.setValueAt(midName, r, COL_ALIAS);
			}
		} else {
			tableFields.setValueAt(null, r, COL_ALIAS);
		}
		tableFields.setValueAt(select, r, COL_SELECT);
	}

	/**
	 * The sibling checks confine moves to the node's own parent. Views move only within their
	 * definition, and definitions move only under the root.
	 */
	private void exportShift(boolean up) {
		ExportTreeNode selectedNode = currentExportNode;
		if (up) {
			// The first and last checks compare against the siblings under the node's parent.
			if (currentExportNode.getPreviousSibling() == null) {
				return;
			}
			ExportTreeNode prevNode = (ExportTreeNode) currentExportNode
					.getPreviousSibling();
			swap(prevNode, currentExportNode);
		} else {
			if (currentExportNode.getNextSibling() == null) {
				return;
			}
			ExportTreeNode nextNode = (ExportTreeNode) currentExportNode
					.getNextSibling();
			swap(currentExportNode, nextNode);
		}
		setSelectedNode(selectedNode);
		editChanged(null);
	}

	/**
	 * The root's first and last child bound the move. Reordering reaches `ec` only when
	 * saveToExportConfig next runs.
	 */
	private void shift(boolean up) {
		DSTreeNode selectedNode = currentNode;
		if (up) {
			if (root.getFirstChild() == currentNode) {
				return;
			}
			DSTreeNode prevNode = (DSTreeNode) currentNode.getPreviousSibling();
			swap(prevNode, currentNode);
		} else {
			if (root.getLastChild() == currentNode) {
				return;
			}
			DSTreeNode nextNode = (DSTreeNode) currentNode.getNextSibling();
			swap(currentNode, nextNode);
		}
		setSelectedNode(selectedNode);
		editChanged(null);
	}

	// 关闭时询问是否保存
	public boolean close() {
		// Commits an open field-table edit before the dirty check. NO closes without saving, YES
		// closes only if save succeeds, and cancel or closing the prompt keeps the frame open.
		tableFields.acceptText();
		boolean closed = true;
		if (dataChanged) {
			String t1 = filePath + " 已改动，需要保存吗？";
			String t2 = "保存文件";
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.NO_OPTION:
				closed = true;
				break;
			default:
				closed = false;
				break;
			case JOptionPane.YES_OPTION: // YES
				closed = save();
				break;
			}
		}

		if (closed) {
			dispose();
		}
		return closed;
	}

	public String getSheetTitle() {
		return this.getTitle();
	}

	/**
	 * Reports whether there are edits not yet written by save().
	 */
	public boolean isDataChanged() {
		return this.dataChanged;
	}

	/**
	 * True only while the view-out tables are the shown panel.
	 */
	public boolean isViewOutStatus() {
		if (currentPanel == panelViewOut)
			return true;
		else
			return false;
	}
}
