/*
 * Shows a group table file as a checkbox tree. setGroupTable turns the file's base table into the
 * root node and each of its direct sub-tables into a first-level child, and loadSub then adds or
 * removes one more level under those children. Every node's table comes from GMGtm.transTable,
 * using the shared lmd and the fileName that setGroupTable records, so setGroupTable must run
 * before loadTable or loadSub. getSelectedNodes walks the checked nodes and goes below the first
 * level only while loadSub is true.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.CheckBoxTreeCellRenderer;
import com.brirotec.ide.dfx.query.swing.CheckBoxTreeNode;
import com.brirotec.ide.dfx.query.swing.CheckBoxTreeNodeSelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 组表
 *
 */
public class CtxTableTree extends JTree {

	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	private LogicMetaData lmd;
	/**
	 * Shared root node: setGroupTable clears and refills this same object rather than replacing
	 * it, so the model set in the constructor keeps pointing at it.
	 */
	private CheckBoxTreeNode root;

	public CtxTableTree(LogicMetaData lmd) {
		this.lmd = lmd;
		addMouseListener(new CheckBoxTreeNodeSelectionListener());
		root = new CheckBoxTreeNode("请选择组表文件", true, true, false);
		// 初始化showTree 利用root组建新的树
		setModel(new DefaultTreeModel(root));
		setCellRenderer(new CheckBoxTreeCellRenderer());
		setExpandsSelectedPaths(true);
		// 设置边框
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	}

	private CheckBoxTreeNode focusNode = root;

	public CheckBoxTreeNode getFucusNode() {
		return focusNode;
	}

	/**
	 * Makes the view redraw everything below node; a null node is ignored.
	 */
	protected void nodeStructureChanged(CheckBoxTreeNode node) {
		if (node != null) {
			((DefaultTreeModel) getModel()).nodeStructureChanged(node);
		}
	}

	/**
	 * With load true, adds one child per sub-table of node's table and marks each child as having
	 * children when that sub-table has its own sub-tables. With load false, drops all of node's
	 * children.
	 */
	protected void loadTable(CheckBoxTreeNode node, boolean load) {
		if (load) {
			Object o = (Table) node.getUserObject();
			if (!(o instanceof Table)) {
				return;
			}
			Table table = (Table) o;
			TableMetaData tmd = table.getTableMetaData();
			if (tmd == null) {
				// When the metadata is not yet filled in, a cursor of 10 rows is opened with a
				// fresh Context, and the metadata is read again on the next line.
				table.getCursor(new Context(), null, 10, new ArrayList<>(), null, table);
				tmd = table.getTableMetaData();
			}
			List<TableMetaData> tmdl = tmd.getTableList();
			if (tmdl != null && tmdl.size() > 0) {
				int size = tmdl.size();
				Table t;
				/*
				 * 初始化数据表的子节点
				 */
				for (int i = 0; i < size; i++) {
					// Non-root tables are always converted with false; setGroupTable passes true
					// only for the base table.
					t = GMGtm.transTable(lmd, tmdl.get(i), fileName, false);
					CheckBoxTreeNode subNode = new CheckBoxTreeNode(t, true, true, false);
					boolean hasSubNode = tmdl.get(i) != null && tmdl.get(i).getTableList() != null
							&& tmdl.get(i).getTableList().size() > 0;
					subNode.setHasSubNode(hasSubNode);
					node.add(subNode);
				}
			}
		}else{
			node.removeAllChildren();
		}
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame("CheckBoxTreeDemo");
		frame.setBounds(200, 200, 400, 400);
		JTree tree = new JTree();
		CheckBoxTreeNode rootNode = new CheckBoxTreeNode("root", true, true, false);
		CheckBoxTreeNode node1 = new CheckBoxTreeNode("node_1", true, true, false);
		CheckBoxTreeNode node1_1 = new CheckBoxTreeNode("node_1_1", true, true, false);
		CheckBoxTreeNode node1_2 = new CheckBoxTreeNode("node_1_2", true, true, false);
		CheckBoxTreeNode node1_3 = new CheckBoxTreeNode("node_1_3", true, true, false);
		node1.add(node1_1);
		node1.add(node1_2);
		node1.add(node1_3);

		CheckBoxTreeNode node2 = new CheckBoxTreeNode("node_2", true, true, false);
		CheckBoxTreeNode node2_1 = new CheckBoxTreeNode("node_2_1", true, true, false);
		CheckBoxTreeNode node2_2 = new CheckBoxTreeNode("node_2_2", true, true, false);
		CheckBoxTreeNode node2_3 = new CheckBoxTreeNode("node_2_3", true, true, false);
		node2.add(node2_1);
		node2.add(node2_2);
		node2.add(node2_3);
		rootNode.add(node1);
		rootNode.add(node2);

		DefaultTreeModel model = new DefaultTreeModel(rootNode);

		tree.addMouseListener(new CheckBoxTreeNodeSelectionListener());
		tree.setModel(model);
		tree.setCellRenderer(new CheckBoxTreeCellRenderer());
		tree.setExpandsSelectedPaths(true);
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setBounds(0, 0, 300, 320);
		frame.getContentPane().add(scroll);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	/**
	 * 是否加载子表
	 */
	private boolean loadSub = false;
	/**
	 * 组表
	 */
	private GroupTable groupTable;

	/**
	 * Rebuilds the tree for groupTable. It returns early with an empty root when groupTable is
	 * null, when its file is missing (after reporting it), or when the base table cannot be
	 * converted. Otherwise the root takes the base table and gets one child per direct sub-table.
	 * Here loadSub only sets each child's has-children mark; it loads nothing.
	 */
	public void setGroupTable(GroupTable groupTable, boolean loadSub) {
		root.removeAllChildren();
		this.groupTable = groupTable;
		this.loadSub = loadSub;
		if (groupTable == null) {
			repaint();
			return;
		}
		/**
		 * 初始化根节点
		 */
		File file = groupTable.getFile();
		fileName = file.getAbsolutePath();
		if (!file.exists()) {
			repaint();
			GM.showException("Ctx: " + fileName + "is not found!");
			return;
		}
		TableMetaData baseTable = groupTable.getBaseTable();
		Table rootTable = GMGtm.transTable(lmd, baseTable, fileName, true);
		root.setUserObject(rootTable);
		if (rootTable == null) {
			repaint();
			return;
		} else {
			root.setTitle(rootTable.getName());
		}
		List<TableMetaData> tmdl = baseTable.getTableList();
		if (tmdl != null && tmdl.size() > 0) {
			// 如果groupTable对象中包含数据表,则将根节点修改相关属性
			root.setHasSubNode(true);
			root.setSelected(true);
			root.setAllowsChildren(true);
			int size = tmdl.size();
			for (int i = 0; i < size; i++) {
				Table t = GMGtm.transTable(lmd, tmdl.get(i), fileName, false);
				CheckBoxTreeNode node = new CheckBoxTreeNode(t, true, true, false);
				if (t != null) {
					node.setTitle(t.getName());
				}
				// 子节点中是否包含子节点
				boolean hasSubNode = tmdl != null && tmdl.get(i).getTableList() != null && loadSub;
				node.setHasSubNode(hasSubNode);
				root.add(node);
			}
		} else {
			root.setHasSubNode(false);
		}
		// Selecting the root and firing a structure change make the view show the new children.
		setSelectionPath(new TreePath(root));
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
		repaint();
	}

	/**
	 * Stores the flag and runs loadTable on each first-level child, so true adds their sub-tables
	 * and false removes them; the root itself is left as it is.
	 */
	public void loadSub(boolean loadSub) {
		this.loadSub = loadSub;
		Vector children = root.getChildren();
		if (children != null) {
			for (Object child : children) {
				CheckBoxTreeNode node = (CheckBoxTreeNode) child;
				loadTable(node, loadSub);
			}
		}
	}

	/**
	 * 获取选中的节点列表
	 * 
	 * @return
	 */
	public List<CheckBoxTreeNode> getSelectedNodes() {
		// Collects checked nodes depth first: the root if it is checked, then each checked
		// first-level child, followed by that child's checked descendants when loadSub is true. An
		// unchecked node cuts off its whole subtree. Example: root checked, child A checked with
		// checked grandchild A1, child B unchecked gives [root, A, A1] with loadSub true and
		// [root, A] with it false.
		List<CheckBoxTreeNode> nodeList = new ArrayList<CheckBoxTreeNode>();
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		root = (CheckBoxTreeNode) model.getRoot();
		if (root.isSelected()) {// 选中
			nodeList.add(root);
		}
		int count = root.getChildCount();
		if (count > 0) {
			for (Object obj : root.getChildren()) {
				CheckBoxTreeNode node = (CheckBoxTreeNode) obj;
				if (node != null && node.isSelected()) {
					nodeList.add(node);
					if (loadSub) {
						nodeList = getChildrenNodes(nodeList, node);
					}
				}
			}
			return nodeList;
		} else {
			return nodeList;
		}
	}

	/**
	 * Appends parent's checked children to nodeList, recursing while loadSub is true, and returns
	 * that same list. A null list is replaced by a new one, and a null or unchecked parent adds
	 * nothing.
	 */
	private List<CheckBoxTreeNode> getChildrenNodes(List<CheckBoxTreeNode> nodeList, CheckBoxTreeNode parent) {
		if (nodeList == null) {
			nodeList = new ArrayList<CheckBoxTreeNode>();
		}
		if (parent == null || !parent.isSelected()) {
			// 父节点不是选中状态,则其子节点都不是选中状态,返回结果集。
			return nodeList;
		}
		int count = parent.getChildCount();
		if (count > 0) {
			for (Object obj : parent.getChildren()) {
				CheckBoxTreeNode node = (CheckBoxTreeNode) obj;
				if (node != null && node.isSelected()) {
					nodeList.add(node);
					if (loadSub) {
						nodeList = getChildrenNodes(nodeList, node);
					}
				}
			}
			return nodeList;
		} else {
			return nodeList;
		}
	}

	// -- 以下为属性集合
	/**
	 * 组表文件的绝对路径
	 */
	private String fileName;
}
