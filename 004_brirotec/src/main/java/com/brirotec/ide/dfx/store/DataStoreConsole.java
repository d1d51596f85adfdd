/*
 * A window with two cards: one pairs a tree of unit servers with panels for the selected node's
 * children, tasks and parameters; the other pairs a tree of the connected units' partitions with a
 * file panel. The trees, node table, file panel and menus are anonymous subclasses whose hooks
 * call one another, so actions taken in a table or panel are carried out by a tree. The unit list
 * starts from the saved config or the known units, grows as the multicast monitor reports more,
 * and is saved on close. refreshAll asks each connected unit for its partitions and rebuilds both
 * trees.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Param;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.dfx.dialog.UnitConsole;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;
import com.brirotec.parallel.MulticastMonitor;
import com.brirotec.parallel.PartitionUtil;
import com.brirotec.parallel.UnitContext;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Store explorer: the unit servers (from config/unitconfig.xml, else config/unit.xml) with their
 * partitions, files, tasks and parameters, and the partitions merged over all units.
 */
public class DataStoreConsole extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Set to the last console constructed; public static, so it can be reached without a
	 * reference.
	 */
	public static DataStoreConsole storeFrame;
	private MessageManager mm = IdeDfxMessage.get();
	/**
	 * cards switches panelCards between the unit view and the partition view; infoCards switches
	 * panelInfo among the node table, tasks and parameters.
	 */
	private CardLayout cards = new CardLayout(), infoCards = new CardLayout();
	private JPanel panelCards = new JPanel(cards), panelInfo = new JPanel(infoCards);
	private JTableEx tableTask = new JTableEx(new String[] { mm.getMessage("unitconsole.taskid"),
			mm.getMessage("unitconsole.dfxname"),
			mm.getMessage("unitconsole.argdesc"), mm.getMessage("unitconsole.starttime") });
	private JTableEx tableParam = new JTableEx(new String[] { mm.getMessage("unitconsole.spacename"),
			mm.getMessage("unitconsole.paramname"),
			mm.getMessage("unitconsole.paramvalue") });
	/**
	 * The lambda reads nodeTree only when it is called; nodeTree is initialized after this field,
	 * and the monitor is not started until the end of the constructor.
	 */
	private MulticastMonitor monitor = new MulticastMonitor((host, port) -> this.nodeTree.addUnitNode(host, port));

	NodeTree nodeTree = new NodeTree() {
		private static final long serialVersionUID = 1L;

		public void refreshOther() {
			// Any change in the unit tree rebuilds the partition tree from the units that are
			// connected.
			partTree.refresh(connectedPartitions());
		}

		public void refreshAll() {
			DataStoreConsole.this.refreshAll();
		}

		public void preventChange(boolean prevent) {
			// The whole frame is disabled while prevent is true.
			DataStoreConsole.this.setEnabled(!prevent);
		}

		public void broadCast() {
			monitor.broadcast();
		}
	};

	PartitionTree partTree = new PartitionTree() {
		private static final long serialVersionUID = 1L;

		public void refreshAll() {
			DataStoreConsole.this.refreshAll();
		}

		public void preventChange(boolean prevent) {
			DataStoreConsole.this.setEnabled(!prevent);
		}
	};

	/**
	 * Every action on the node table is forwarded to the unit tree; synFromFiles and synToFiles
	 * make the same call, differing only in the flag.
	 */
	NodeTable nodeTable = new NodeTable() {
		private static final long serialVersionUID = 1L;

		public void select(StoreTreeNode node) {
			nodeTree.selectNode(node);
		}

		public void newFolder(StoreTreeNode pNode) {
			nodeTree.newFolder(pNode);
		}

		public void upload(StoreTreeNode pNode) {
			nodeTree.upload(pNode);
		}

		public void synFromFiles(List<StoreTreeNode> nodes) {
			nodeTree.synchronizeFiles(nodes, true);
		}

		public void synToFiles(List<StoreTreeNode> nodes) {
			nodeTree.synchronizeFiles(nodes, false);
		}

		public void removeFile(List<StoreTreeNode> nodes) {
			nodeTree.removeFile(nodes);
		}

		public boolean rename(StoreTreeNode node, String newName) {
			return nodeTree.rename(node, newName);
		}

		public void paste(StoreTreeNode pNode) {
			nodeTree.paste(pNode);
		}

		public boolean isSynEnabled() {
			return nodeTree.isSynchronizedEnabled();
		}
	};

	/**
	 * The file panel acts through the partition tree, just as the node table acts through the unit
	 * tree.
	 */
	PanelFileNode panelFile = new PanelFileNode() {
		private static final long serialVersionUID = 1L;

		public void selectNode(StoreTreeNode node) {
			partTree.selectNode(node);
		}

		public boolean renameFile(StoreTreeNode node, String newName) {
			return partTree.rename(node, newName);
		}

		public void removeFiles(List<StoreTreeNode> nodes) {
			partTree.removeFile(nodes);
		}
	};

	public DataStoreConsole() {
		super(IdeDfxMessage.get().getMessage("datastoreconsole.title"));
		storeFrame = this;
		MenuExplorer menu = new MenuExplorer() {
			private static final long serialVersionUID = 1L;

			public void showCard(String cardName) {
				cards.show(panelCards, cardName);
			}

			public void refreshNodes() {
				refreshAll();
			}

			public void broadcast() {
				monitor.broadcast();
			}

			public void dialogConsole() {
				new UnitConsole().setVisible(true);
			}
		};
		MenuNodeInfo menuInfo = new MenuNodeInfo() {
			private static final long serialVersionUID = 1L;

			public void showCard(String cardName) {
				infoCards.show(panelInfo, cardName);
			}

			public void refresh() {
				nodeTree.refreshNodes();
				showNode(nodeTree.getActiveNode());
			}
		};
		panelInfo.add(new JScrollPane(nodeTable), StoreConst.TITLE_PART);
		panelInfo.add(new JScrollPane(tableTask), StoreConst.TITLE_TASK);
		panelInfo.add(new JScrollPane(tableParam), StoreConst.TITLE_PARAM);
		JPanel right = new JPanel(new BorderLayout());
		right.add(menuInfo, BorderLayout.NORTH);
		right.add(panelInfo, BorderLayout.CENTER);
		JSplitPane spNode = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(nodeTree), right);
		JSplitPane spPart = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(partTree), panelFile);
		spNode.setDividerLocation(280);
		spPart.setDividerLocation(280);
		panelCards.add(spNode, StoreConst.TITLE_NODE);
		panelCards.add(spPart, StoreConst.TITLE_PART);
		cards.show(panelCards, StoreConst.TITLE_NODE);
		getContentPane().add(menu, BorderLayout.NORTH);
		getContentPane().add(panelCards, BorderLayout.CENTER);
		nodeTree.addTreeSelectionListener(e -> showNode(nodeTree.getActiveNode()));
		partTree.addTreeSelectionListener(e -> {
			StoreTreeNode node = partTree.getActiveNode();
			// A file node's children are loaded on selection; the panel is then refreshed even for
			// a null selection.
			if (node != null && node.getType() == StoreTreeNode.TYPE_FILE) {
				partTree.loadSubNode(node);
			}
			panelFile.refresh(node);
		});
		List<NodeInfo> nodes = StoreUtil.readUnitConfig();
		try {
			// Only a null result from readUnitConfig falls back to listNodes; if that fails, the
			// error is shown and the loop below adds whatever units were gathered before it
			// failed.
			if (nodes == null) {
				nodes = new ArrayList<NodeInfo>();
				for (UnitContext.UnitInfo ui : UnitContext.listNodes()) {
					nodes.add(new NodeInfo(ui.getHost(), ui.getPort()));
				}
			}
		} catch (Exception e) {
			GM.showException(e);
		}
		for (NodeInfo ni : nodes) {
			nodeTree.addUnitNode(ni.getHost(), ni.getPort());
		}
		// Units found by the monitor after this point are added through its callback.
		refreshAll();
		monitor.start();
		// The windowClosing listener runs before the exit, so the current unit list is written
		// first.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				new StoreUtil().writeUnitConfig(nodeTree.getNodes());
			}
		});
		setSize(900, 600);
		GM.centerWindow(this);
	}

	/** The tree of the unit nodes (type 3) or of the partitions (type 2). */
	public StoreTree getTree(byte type) {
		// Any type other than TYPE_PART returns the unit tree.
		return type == StoreTreeNode.TYPE_PART ? partTree : nodeTree;
	}

	/** Lists the units again with their partitions (those each unit that answers has in its own config/unit.xml). */
	public void refreshAll() {
		Map<NodeInfo, List<Integer>> all = new LinkedHashMap<NodeInfo, List<Integer>>();
		NodeInfo[] nis = nodeTree.getNodes();
		for (int i = 0; nis != null && i < nis.length; i++)
			all.put(nodeTree.getNodeInfo(nis[i]), nis[i].isConnected() ? partitions(nis[i]) : new ArrayList<Integer>());
		try {
			nodeTree.refresh(new LinkedHashMap<NodeInfo, List<Integer>>(all));
			// Each connected unit is asked for its partitions a second time, inside
			// connectedPartitions.
			partTree.refresh(connectedPartitions());
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	private LinkedHashMap<NodeInfo, List<Integer>> connectedPartitions() {
		LinkedHashMap<NodeInfo, List<Integer>> map = new LinkedHashMap<NodeInfo, List<Integer>>();
		NodeInfo[] nis = nodeTree.getNodes();
		for (int i = 0; nis != null && i < nis.length; i++) {
			if (nis[i].isConnected()) {
				map.put(nis[i], partitions(nis[i]));
			}
		}
		return map;
	}

	private static List<Integer> partitions(NodeInfo ni) {
		List<Integer> parts = new ArrayList<Integer>();
		try {
			parts.addAll(PartitionUtil.listPartitions(ni.getHost(), ni.getPort()));
		} catch (Exception e) {
			// A failing unit is logged and yields an empty list, so one unreachable unit does not
			// stop the refresh.
			GM.writeLog(e);
		}
		return parts;
	}

	/** Shows the selected unit-tree node: its children, or a unit's tasks and parameters. */
	private void showNode(StoreTreeNode node) {
		if (node != null && node.getType() != StoreTreeNode.TYPE_NODE) {
			// Children are loaded on demand for every node except unit nodes.
			nodeTree.loadSubNode(node);
		}
		nodeTable.refresh(node);
		// Both tables are cleared first, so they stay empty when the selection is not a unit.
		tableTask.removeAllRows();
		tableParam.removeAllRows();
		if (node == null || !(node.getUserObject() instanceof NodeInfo)) {
			return;
		}
		NodeInfo ni = (NodeInfo) node.getUserObject();
		Table tasks = ni.getTasks();
		// Table records are numbered from 1 to length().
		for (int r = 1; tasks != null && r <= tasks.length(); r++) {
			tableTask.addRow(tasks.getRecord(r).getFieldValues());
		}
		if (ni.getParams() == null) {
			return;
		}
		for (Map.Entry<String, Param[]> e : ni.getParams().entrySet())
			for (Param p : e.getValue()) {
				// One row per parameter, with the key of its space in the first column.
				tableParam.addRow(new Object[] { e.getKey(), p.getName(), p.getValue() });
			}
	}
}
