/*
 * Shows the partitions held by a set of nodes as a Swing tree and edits the files in them. refresh
 * builds the partition level from a node-to-partitions map and lists each partition's top level on
 * every node that holds it, while loadSubNode fills deeper directories on demand. In both,
 * getSubFileNode merges entries that compare equal, so one FileNode collects every NodeInfo that
 * holds that file. Remove, rename and paste send the same request to each of those nodes through
 * PartitionUtil inside preventChange(true)/preventChange(false), then call refreshAll and reselect
 * the affected parent by value. Popup menu items lead back into these methods through
 * MenuListener.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;
import com.brirotec.parallel.FileInfo;
import com.brirotec.parallel.PartitionUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Tree of partitions: each root child is a partition number, and under it the files listed by
 * every node holding it are merged, so one tree entry stands for the same file on several nodes.
 */
public abstract class PartitionTree extends StoreTree {
	private static final long serialVersionUID = 1L;
	// 所有分区
	List<Integer> partitions = null;
	// 所有机器
	List<NodeInfo> nodeInfos = null;

	/**
	 * The root holds the TITLE_PART title, and refresh adds the partition nodes beneath it.
	 */
	public PartitionTree() {
		super(new StoreTreeNode(StoreConst.TITLE_PART, StoreTreeNode.TYPE_PART));
	}

	/**
	 * Loads children lazily and only once per node. Every node holding the directory is asked for
	 * its children, and matching files share one tree entry.
	 */
	public void loadSubNode(StoreTreeNode pNode) {
		if (pNode.isLoaded()) {
			return;
		}

		// pNode must be a file or directory node; a partition node's Integer user object would
		// fail this cast.
		FileNode pFI = (FileNode) pNode.getUserObject();
		// Clearing first stops a retry from duplicating entries: if a listing throws, loaded stays
		// false and the next call starts over.
		pNode.removeAllChildren();

		for (NodeInfo ni : pFI.getNodeInfos()) {
			List<FileInfo> children = PartitionUtil.listChildren(ni.getHost(),
					ni.getPort(), pFI.getPartition(), pFI.getFileName());
			for (FileInfo fi : children) {
				FileNode fileNode = new FileNode(fi);
				StoreTreeNode subNode = getSubFileNode(pNode, fileNode);
				// The user object is read back because, when an equal entry already exists, the
				// new FileNode is discarded and the host goes onto the shared one, so a file on
				// hosts A and B gives one child whose node list holds both.
				fileNode = (FileNode) subNode.getUserObject();
				fileNode.addNodeInfo(ni);
			}
		}

		pNode.setLoaded(true);
	}

	/**
	 * Collects the distinct partition numbers over all nodes with a linear contains check, then
	 * sorts them with GM.sort; e.g. A→[1,3] and B→[3,2] gives [1,3,2] before sorting, with the
	 * repeated 3 kept once. A null map gives an empty list.
	 */
	private List<Integer> getTotalPartition(
			HashMap<NodeInfo, List<Integer>> nodePartitions) {
		ArrayList<Integer> partitions = new ArrayList<Integer>();
		if (nodePartitions == null) {
			return partitions;
		}

		Iterator<NodeInfo> nodes = nodePartitions.keySet().iterator();
		while (nodes.hasNext()) {
			NodeInfo ni = nodes.next();

			List<Integer> parts = nodePartitions.get(ni);
			for (Integer part : parts) {
				if (partitions.contains(part)) {
					continue;
				}

				partitions.add(part);
			}
		}
		GM.sort(partitions, true);
		return partitions;
	}

	/**
	 * Copies the map's keys into a list and sorts it, which sets the order in which refresh
	 * queries nodes; the keys are already distinct, so no duplicate check is needed.
	 */
	private List<NodeInfo> getTotalNodeInfo(
			HashMap<NodeInfo, List<Integer>> nodePartitions) {
		ArrayList<NodeInfo> nis = new ArrayList<NodeInfo>();
		if (nodePartitions == null) {
			return nis;
		}

		Iterator<NodeInfo> nodes = nodePartitions.keySet().iterator();
		while (nodes.hasNext()) {
			NodeInfo ni = nodes.next();
			nis.add(ni);
		}
		GM.sort(nis, true);
		return nis;
	}

	/**
	 * Scans dirNode's current children in order for one whose FileNode equals subFile, and only
	 * when none matches adds a new child through addFileNode.
	 */
	private StoreTreeNode getSubFileNode(StoreTreeNode dirNode, FileNode subFile) {
		StoreTreeNode sub;
		StoreTreeNode tmp;
		FileNode fn;
		int c = dirNode.getChildCount();

		for (int i = 0; i < c; i++) {
			tmp = (StoreTreeNode) dirNode.getChildAt(i);
			fn = (FileNode) tmp.getUserObject();
			if (fn.equals(subFile)) {
				return tmp;
			}
		}
		sub = addFileNode(dirNode, subFile);

		return sub;
	}

	/**
	 * Rebuilds the whole tree eagerly, listing the top level of every partition on each node that
	 * holds it. A null map leaves the current tree as it is.
	 */
	public synchronized void refresh(
			HashMap<NodeInfo, List<Integer>> nodePartitions) {
		if (nodePartitions == null) {
			return;
		}

		// Everything under root is dropped before the shared partitions and nodeInfos fields are
		// replaced; the method is synchronized, so two refreshes cannot interleave these steps.
		root.removeAllChildren();
		partitions = getTotalPartition(nodePartitions);
		nodeInfos = getTotalNodeInfo(nodePartitions);

		for (Integer part : partitions) {
			// Partition nodes hold the Integer partition number as user object, which paste and
			// locatePartitionNode rely on.
			StoreTreeNode partNode = new StoreTreeNode(part,
					(byte) 2);

			for (NodeInfo ni : nodeInfos) {
				// Skips nodes that do not hold this partition; nodeInfos came from this same map's
				// keys, so the lookup finds an entry.
				if (!nodePartitions.get(ni).contains(part)) {
					continue;
				}
				List<FileInfo> children = PartitionUtil.listChildren(ni
						.getHost(), ni.getPort(), part, null);
				for (FileInfo fi : children) {
					FileNode fileNode = new FileNode(fi);
					StoreTreeNode subNode = getSubFileNode(partNode, fileNode);
					fileNode = (FileNode) subNode.getUserObject();
					fileNode.addNodeInfo(ni);
				}
			}

			root.add(partNode);
		}

		nodeStructureChanged(root);

		// The clipboard may still refer to nodes that were just removed from root, so it is reset.
		StoreUtil.resetClipBoard();
	}

	/**
	 * 刷新所有节点
	 */
	public abstract void refreshAll();

	public abstract void preventChange(boolean prevent);

	/**
	 * 删除文件
	 * 
	 * @param nodes
	 * @return
	 */
	public boolean removeFile(List<StoreTreeNode> nodes) {
		// All selected nodes are treated as lying in the first node's partition and on its hosts;
		// only their file names are taken from each node. Null or empty input returns false and
		// sends no request.
		if (nodes != null && !nodes.isEmpty()) {
			StoreTreeNode firstNode = nodes.get(0);
			FileNode fn = (FileNode) firstNode.getUserObject();
			List<NodeInfo> unitNodes = fn.getNodeInfos();
			List<Integer> partitions = new ArrayList<Integer>();
			partitions.add(fn.getPartition());

			List<String> paths = new ArrayList<String>();
			for (StoreTreeNode node : nodes) {
				paths.add(((FileNode) node.getUserObject()).getFileName());
			}

			try {
				preventChange(true);

				for (NodeInfo ni : unitNodes) {
					PartitionUtil.delete(ni.getHost(), ni.getPort(), partitions,
							paths);
				}

				// The parent's user object is kept rather than the node itself, because
				// selectObject finds the node again by value after refreshAll.
				Object pData = ((StoreTreeNode) firstNode.getParent())
						.getUserObject();
				refreshAll();
				selectObject(pData);

				return true;
			} catch (Exception ex) {
				GM.showException(ex);
				return false;
			} finally {
				// Runs on success and failure alike, so preventChange is switched back off and the
				// clipboard is reset either way.
				preventChange(false);
				StoreUtil.resetClipBoard();
			}
		}

		return false;
	}

	/**
	 * A String or an Integer selects a partition by its string form; anything else must be a
	 * FileNode, whose partition is found first and then the file inside it by its toString text.
	 * If nothing matches, the selection stays as it was.
	 */
	public void selectObject(Object data) {
		StoreTreeNode node = null;
		if (data instanceof String) {
			node = locatePartitionNode((String) data);
		} else if (data instanceof Integer) {
			node = locatePartitionNode(String.valueOf(data));
		} else {
			FileNode fn = (FileNode) data;
			node = locatePartitionNode(String.valueOf(fn.getPartition()));
			node = locateFileNode(node, fn.toString());
		}

		if (node != null) {
			selectNode(node);
			showNode(node);
		}
	}

	/*
	 * 文件重命名
	 */
	public boolean rename(StoreTreeNode node, String newName) {
		FileNode fn = (FileNode) node.getUserObject();
		List<NodeInfo> unitNodes = fn.getNodeInfos();
		Integer partition = fn.getPartition();
		List<Integer> partitions = new ArrayList<Integer>();
		partitions.add(partition);

		try {
			preventChange(true);

			// The rename goes to each host that holds the file, and the first failure ends the
			// loop before the remaining hosts are called.
			for (NodeInfo ni : unitNodes) {
				PartitionUtil.rename(ni.getHost(), ni.getPort(), partitions, fn
						.getFileName(), newName);
			}

			return true;
		} catch (Exception ex) {
			GM.showException(ex);
			return false;
		} finally {
			// The refresh and reselect in this block run even after a failed rename, so the tree
			// shows whatever the hosts did apply.
			preventChange(false);

			Object pData = ((StoreTreeNode) node.getParent()).getUserObject();
			refreshAll();
			selectObject(pData);

			StoreUtil.resetClipBoard();
		}
	}

	/**
	 * Message bundle for the dialog texts shown by paste and by the delete confirmation.
	 */
	private MessageManager mm = IdeDfxMessage.get();

	/*
	 * 粘贴到指定节点
	 */
	public boolean paste(StoreTreeNode dstNode) {
		StoreClipBoard clipBoard = StoreUtil.getClipBoard();
		List<StoreTreeNode> nodes = clipBoard.getCopyNodes();
		if (nodes == null || nodes.isEmpty()) {
			return false;
		}

		if (dstNode.getUserObject() instanceof FileNode) {
			FileNode fi = (FileNode) dstNode.getUserObject();
			if (!fi.isDir()) { // 如果目标是文件，则替换成父目录
				dstNode = (StoreTreeNode) dstNode.getParent();
			}
		}

		if (clipBoard.isCut()) {
			StoreTreeNode firstNode = nodes.get(0);

			// 不能粘贴到原目录中
			StoreTreeNode pNode = (StoreTreeNode) firstNode.getParent();
			// Only the first node's parent is compared, so all cut nodes are taken to share that
			// parent.
			if (pNode.getUserObject().equals(dstNode.getUserObject())) {
				JOptionPane.showMessageDialog(GV.appFrame, mm
						.getMessage("nodetree.samefile"));
				return false;
			}

			// 不能粘贴到子目录中
			if (dstNode.getLevel() >= firstNode.getLevel()) {
				StoreTreeNode tmpNode = dstNode;
				// Climbs from the target up to the sources' depth; e.g. sources at level 2 and a
				// target at level 4 climb two steps, and if that ancestor equals any source, the
				// target lies inside it.
				while (tmpNode.getLevel() > firstNode.getLevel()) {
					tmpNode = (StoreTreeNode) tmpNode.getParent();
				}

				for (StoreTreeNode srcNode : nodes) {
					if (tmpNode.getUserObject().equals(srcNode.getUserObject())) {
						JOptionPane.showMessageDialog(GV.appFrame, mm
								.getMessage("nodetree.pastetochild"));
						return false;
					}
				}
			}
		}

		Integer dstPart;
		String dstPath;
		// A file-type target gives its own partition and path; any other target that reaches here
		// is a partition node whose Integer user object is the partition, and a null path means
		// its top level.
		if (dstNode.getType() == StoreTreeNode.TYPE_FILE) {
			FileNode dstFi = (FileNode) dstNode.getUserObject();
			dstPart = dstFi.getPartition();
			dstPath = dstFi.getFileName();
		} else {
			dstPart = (Integer) dstNode.getUserObject();
			dstPath = null;
		}
		List<String> srcPaths = new ArrayList<String>();

		for (StoreTreeNode node : nodes) {
			srcPaths.add(((FileNode) node.getUserObject()).getFileName());
		}

		StoreTreeNode srcNode = nodes.get(0);
		FileNode srcFi = (FileNode) srcNode.getUserObject();
		List<NodeInfo> unitNodes = srcFi.getNodeInfos();

		try {
			preventChange(true);

			// Each host that holds the first source gets the move or copy; the first failure shows
			// the error and returns false without calling the remaining hosts, while finally still
			// clears preventChange.
			for (NodeInfo ni : unitNodes) {
				try {
					if (clipBoard.isCut()) {
						PartitionUtil.move(ni.getHost(), ni.getPort(), srcFi
								.getPartition(), srcPaths, dstPart, dstPath);
					} else {
						PartitionUtil.copy(ni.getHost(), ni.getPort(), srcFi
								.getPartition(), srcPaths, dstPart, dstPath);
					}
				} catch (Exception ex) {
					GM.showException(ex);
					return false;
				}
			}
		} finally {
			preventChange(false);
		}

		// A cut can be pasted only once, so its clipboard is cleared; a copy stays for further
		// pastes.
		if (clipBoard.isCut()) {
			StoreUtil.clearClipBoard();
		}

		Object pData = ((StoreTreeNode) dstNode.getParent()).getUserObject();
		refreshAll();
		selectObject(pData);

		return true;
	}

	/**
	 * 根据节点名字查询节点
	 * 
	 * @param partName
	 * @return
	 */
	private StoreTreeNode locatePartitionNode(String partName) {
		StoreTreeNode node;
		int count = root.getChildCount();

		for (int i = 0; i < count; i++) {
			node = (StoreTreeNode) root.getChildAt(i);
			// Comparing string forms lets the Integer 3 and the text "3" find the same partition
			// node; null is returned when no child matches.
			if (partName.equals(String.valueOf(node.getUserObject()))) {
				return node;
			}
		}

		return null;
	}

	/**
	 * 生成节点的右键菜单
	 * 
	 * @return
	 */
	public JPopupMenu getPopupMenu(StoreTreeNode node) {
		JPopupMenu popMenu = new JPopupMenu();
		MenuListener menuListener = new MenuListener(node);
		byte type = node.getType();

		if (type == StoreTreeNode.TYPE_FILE) {
			popMenu.add(StoreUtil.getMenuItem(StoreConst.REMOVE_FILE,
					menuListener)); // 删除文件
			popMenu.addSeparator();
			popMenu.add(StoreUtil.getMenuItem(StoreConst.CUT, menuListener)); // 剪切
			popMenu.add(StoreUtil.getMenuItem(StoreConst.COPY, menuListener)); // 复制
		}
		// Paste is offered on files and on partitions but never on TYPE_NODE entries, and only
		// when StoreUtil.canPaste accepts the node.
		if (type != StoreTreeNode.TYPE_NODE && StoreUtil.canPaste(node)) {
			popMenu.add(StoreUtil.getMenuItem(StoreConst.PASTE, menuListener));
		}
		return popMenu;
	}

	/*
	 * 生成节点菜单操作监听器
	 */
	class MenuListener implements ActionListener {
		StoreTreeNode node;

		public MenuListener(StoreTreeNode node) {
			this.node = node;
		}

		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			// The action code is carried in the item's name as decimal text; e.g. the name "12"
			// parses to PASTE. A name that is not a byte number throws NumberFormatException.
			String sAction = mi.getName();

			switch (Byte.parseByte(sAction)) {
			case StoreConst.REMOVE_FILE: {
				// 删除
				int option = JOptionPane.showOptionDialog(null, mm
						.getMessage("filetable.querydelete"), mm
						.getMessage("filetable.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);

				// Any answer but Yes, including closing the dialog, cancels the delete.
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				List<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
				nodes.add(node);
				removeFile(nodes);
				break;
			}
			case StoreConst.CUT:
				// 剪切
				StoreUtil.copyNode(StoreTreeNode.TYPE_PART, node, true);
				break;
			case StoreConst.COPY:
				// 复制
				StoreUtil.copyNode(StoreTreeNode.TYPE_PART, node, false);
				break;
			case StoreConst.PASTE:
				// 粘贴
				paste(node);
				break;
			default:
				break;
			}
		}
	}
}
