/*
 * Static helpers for the data store browser: an internal clipboard for tree nodes, reading and
 * writing the host and port list of cluster units in an XML config file, and sizing Swing table
 * columns and building menu items for store actions. The only shared state is the static clipBoard
 * field. copyNode and copyNodes replace it, resetClipBoard re-binds its nodes to the current tree
 * or drops it, and canPaste compares it with the system clipboard text and may clear it.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.dfx.UnitWriter;
import com.brirotec.parallel.UnitClient;
import com.brirotec.parallel.XmlUtil;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StoreUtil {
	
	//fast store 浏览器的剪切板
	private static StoreClipBoard clipBoard = null;
	
	public static StoreClipBoard getClipBoard() {
		return clipBoard;
	}
	
	public static void clearClipBoard() {
		clipBoard = null;
	}
	
	/**
	 * 恢复剪切板
	 */
	public static void resetClipBoard() {
		if (clipBoard == null) {
			return;
		}
		// The tree is chosen by the clipboard's stored type, and the parent is found again by its
		// stored path, so the stored node objects are not trusted to still be in the tree.
		StoreTree srcTree = DataStoreConsole.storeFrame.getTree(clipBoard.getType());
		StoreTreeNode root = srcTree.getRoot();
		StoreTreeNode pNode = srcTree.locateFileNode(root, clipBoard.getPaths());
		if (pNode == null) {
			clipBoard = null;
			return;
		}
		List<StoreTreeNode> copyNodes = clipBoard.getCopyNodes();
		// Each copied node is swapped for the child of the same title under the re-found parent;
		// if any one is missing, the whole clipboard is dropped rather than kept partly.
		for (int i = 0; i < copyNodes.size(); i++) {
			String nodeName = copyNodes.get(i).getTitle();
			StoreTreeNode childNode = srcTree.getChildByName(pNode, nodeName);
			if (childNode == null) {
				clipBoard = null;
				return;
			} else {
				copyNodes.set(i, childNode);
			}
		}
		clipBoard.setCopyNodes(copyNodes);
	}
	
	/**
	 * 剪切板里的内容是否能粘贴到该节点
	 * 单元格只能粘贴到同一单元
	 * 目录可以粘贴到目录
	 * @param node 目标节点
	 * @return
	 */
	public static boolean canPaste(StoreTreeNode node) {
		if (clipBoard == null) {
			return false;
		}
		//系统剪切板与内部剪切板不同时, 不能粘贴
		//如系统剪切板只剩下用户或其他值, 那内部剪切板就应该清空
		String sysClip = GM.clipBoard(false);
		// An empty system clipboard clears the internal one, while different non-empty text only
		// blocks this paste and keeps it.
		if (StringUtils.isValidString(sysClip)) {
			if (sysClip.equals(clipBoard.toString())) {
				List<StoreTreeNode> copyNodes = clipBoard.getCopyNodes();
				// Only the first copied node is checked; its root decides the tree type and, for
				// unit trees, the unit that all nodes are taken to share.
				StoreTreeNode firstNode = copyNodes.get(0);
				StoreTreeNode srcRoot = (StoreTreeNode)firstNode.getRoot();
				if (srcRoot == null) {
					return false;
				}
				StoreTreeNode tarRoot = (StoreTreeNode)node.getRoot();
				if (srcRoot.getType() != tarRoot.getType()) {
					return false;
				}
				//节点类型一样
				if (srcRoot.getType() == StoreTreeNode.TYPE_NODE) {
					StoreTreeNode srcUnitNode = firstNode;
					StoreTreeNode tarUnitNode = node;
					// Both climbs walk up parents until they reach the unit-level node, so a file
					// deep inside a unit is compared by its owning unit.
					while (srcUnitNode.getType() != StoreTreeNode.TYPE_NODE) {
						srcUnitNode = (StoreTreeNode)srcUnitNode.getParent();
					}
					while (tarUnitNode.getType() != StoreTreeNode.TYPE_NODE) {
						tarUnitNode = (StoreTreeNode)tarUnitNode.getParent();
					}
					return srcUnitNode.getUserObject().equals(tarUnitNode.getUserObject());
				} else if (srcRoot.getType() == StoreTreeNode.TYPE_PART) {
					// For this root type any target of the same type is accepted, with no unit
					// check.
					return true;
				}
			} else {
				return false;
			}
		} else {
			clipBoard = null;
		}
		return false;
	}

	public static void copyNode(byte type, StoreTreeNode node, boolean isCut) {
		List<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
		nodes.add(node);
		copyNodes(type, nodes, isCut);
	}

	public static void copyNodes(byte type, List<StoreTreeNode> nodes, boolean isCut) {
		// A new clipboard object replaces the old one, so a cut followed by a copy leaves only the
		// copy.
		StoreClipBoard cb = new StoreClipBoard(type, nodes);
		cb.setCut(isCut);
		clipBoard = cb;
	}
		
	/**
	 * 解析某组成单元的IP主机和端口号
	 * @param ip
	 * @return
	 */
	public static NodeInfo parseHostPort(String ip) {
		// The last colon splits host from port, so "host:8281" gives host "host" and port 8281,
		// and any earlier colons stay in the host. Text with no colon returns null, and a
		// non-numeric port throws NumberFormatException from parseInt.
		int index = ip.lastIndexOf(":");
		if (index < 0) {
			return null;
		}
		String host = ip.substring(0, index);
		String sPort = ip.substring(index + 1);
		int port = Integer.parseInt(sPort);
		return new NodeInfo(host, port);
	}

	/**
	 * Linear search by exact, case-sensitive file name that returns the first match; a null list
	 * or name returns null.
	 */
	public static FileNode getFileNodeByName(List<FileNode> fns, String fileName) {
		if (fns == null || fileName == null) {
			return null;
		}
		for (int i = 0; i < fns.size(); i++) {
			FileNode fn = fns.get(i);
			if (fn.getFileName().equals(fileName)) {
				return fn;
			}
		}
		return null;
	}
	
	/**
	 * 读取单元配置文件
	 * @return null读取配置文件失败
	 */
	public static List<NodeInfo> readUnitConfig() {
		// Returns null when the file is absent, is not a regular file, has no Config root, or
		// fails to parse. Parse errors are logged at debug level and not thrown.
		File file = new File(GM.getAbsolutePath(StoreConst.CONFIG_FILE));
		if (file == null || !file.exists() || !file.isFile()) {
			return null;
		}
		InputStream input = null;
		try {
			input = new FileInputStream(file);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document xmlDocument = docBuilder.parse(input);
			NodeList childNodes = xmlDocument.getChildNodes();
			Node root = null;
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				// The top-level element name is matched without regard to case; if several match,
				// the last one wins.
				if (node.getNodeName().equalsIgnoreCase("Config")) {
					root = node;
				}
			}
			if (root == null) {
				return null;
			}
			Node unitList = XmlUtil.findSonNode(root, "UnitList");
			NodeList nodeList = unitList.getChildNodes();
			String host = null;
			List<NodeInfo> unitNodes = new ArrayList<NodeInfo>();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node xmlNode = nodeList.item(i);
				if (xmlNode.getNodeName().equalsIgnoreCase("Unit")) {
					host = XmlUtil.getAttribute(xmlNode, "Host");
					String portText = XmlUtil.getAttribute(xmlNode, "Port");
					// Units with no valid host are skipped, but a present host with a missing or
					// non-numeric Port makes parseInt throw, and the catch then returns null for
					// the whole file.
					if (!StringUtils.isValidString(host)) {
						continue;
					}
					int port = Integer.parseInt(portText);
					NodeInfo info = new NodeInfo(host, port);
					unitNodes.add(info);
				}
			}
			return unitNodes;
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}
	
	/**
	 * 将集群单元配置写入配置文件
	 */
	public void writeUnitConfig(NodeInfo[] nodes) {
		File f = new File(GM.getAbsolutePath(StoreConst.CONFIG_FILE));
		// The old file is deleted first, so a null array leaves no config file at all, which
		// readUnitConfig then reports as null.
		if (f.exists()) {
			f.delete();
		}
		if (nodes == null) {
			return;
		}
		UnitWriter writer = new UnitWriter();
		try {
			List<UnitClient> units = new ArrayList<UnitClient>();
			// Each NodeInfo is turned into a UnitClient only to carry host and port to UnitWriter.
			for (NodeInfo ni : nodes) units.add(new UnitClient(ni.getHost(), ni.getPort()));
			writer.writeUnitList(units, f.getAbsolutePath());
		} catch (Exception e1) {
			Logger.debug(e1);
		}
	}
	
	/**
	 * 调整表格列
	 */
	public static void fitTableColumns(JTableEx table, boolean hasImageCol) {
		JTableHeader header = table.getTableHeader();
		int rowCount = table.getRowCount();
		int colCount = table.getColumnCount();
		int totalWidth = 0;
		for (int col = 0; col < colCount; col++) {
			// Column 0 is skipped when it holds the image, so it keeps its width and is left out
			// of totalWidth.
			if (hasImageCol && col == 0) {
				continue;
			}
			TableColumn column = table.getColumn(col);
			// Each column starts at its header's preferred width and grows to the widest rendered
			// cell in that column, plus the intercell spacing.
			int width = (int) header.getDefaultRenderer()
					.getTableCellRendererComponent(table, column.getIdentifier(), false, false, -1, col)
					.getPreferredSize().getWidth();
			for (int row = 0; row < rowCount; row++) {
				int preferedWidth = (int) table.getCellRenderer(row, col)
						.getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col).getPreferredSize().getWidth();
				width = Math.max(width, preferedWidth);
			}
			// Marking the column as resizing makes setWidth take effect under the table's
			// auto-resize mode.
			header.setResizingColumn(column);
			int preferWidth = width + table.getIntercellSpacing().width;
			column.setWidth(preferWidth);
			totalWidth += preferWidth;
		}
		
		int tableWidth = table.getParent().getWidth();
		// Columns are only stretched to fill spare room and are never shrunk. Example with no
		// image column: widths 100 and 200 give totalWidth 300, and in a 600 wide parent they
		// become 100*600/300=200 and 200*600/300=400.
		if (tableWidth > totalWidth) {
			int imgWidth = 0;
			if (hasImageCol) {
				imgWidth = table.getColumn(0).getWidth();
			}
			for (int col = 0; col < colCount; col++) {
				TableColumn column = table.getColumn(col);
				//因为增加了图标列，所以要把新列宽按总宽压缩一下
				int width = column.getWidth() * (tableWidth - imgWidth) / totalWidth;
				header.setResizingColumn(column);
				column.setWidth(width);
			}
		}
	}
	/**
	 * 根据操作获取菜单项
	 */
	public static JMenuItem getMenuItem(byte action, ActionListener al) {
		String title;
		String imgPath = null;
		switch (action) {
		case StoreConst.NEW_NODE:
			title = StoreConst.TITLE_NEW_NODE;
			imgPath = "unitnode.png";
			break;
		case StoreConst.EDIT_NODE:
			title = StoreConst.TITLE_EDIT_NODE;
			break;
		case StoreConst.REMOVE_NODE:
			title = StoreConst.TITLE_REMOVE_NODE;
			imgPath = "removenode.png";
			break;
		case StoreConst.SHUTDOWN:
			title = StoreConst.TITLE_SHUTDOWN;
			imgPath = "shutdown.png";
			break;
		case StoreConst.NEW_FOLDER:
			title = StoreConst.TITLE_NEW_FOLDER;
			imgPath = "m_newfolder.gif";
			break;
		case StoreConst.UPLOAD:
			title = StoreConst.TITLE_UPLOAD;
			imgPath = "m_load.gif";
			break;
		case StoreConst.SYNCHRONIZE_FROM:
			title = StoreConst.TITLE_SYNCHRONIZE_FROM;
			break;
		case StoreConst.SYNCHRONIZE_TO:
			title = StoreConst.TITLE_SYNCHRONIZE_TO;
			imgPath = "m_reopen.gif";
			break;
		case StoreConst.REMOVE_FILE:
			title = StoreConst.TITLE_REMOVE_FILE;
			imgPath = "m_delete.gif";
			break;
		case StoreConst.CUT:
			title = StoreConst.TITLE_CUT;
			imgPath = "m_cut.gif";
			break;
		case StoreConst.COPY:
			title = StoreConst.TITLE_COPY;
			imgPath = "m_copy.gif";
			break;
		case StoreConst.PASTE:
			title = StoreConst.TITLE_PASTE;
			imgPath = "m_paste.gif";
			break;
		case StoreConst.REFRESH:
			title = StoreConst.TITLE_REFRESH;
			imgPath = "m_refresh.gif";
			break;
		case StoreConst.SEARCH_NODE:
			title = StoreConst.TITLE_SEARCH_NODE;
			break;
		case StoreConst.START:
			title = StoreConst.TITLE_START;
			break;
		case StoreConst.START_ALL:
			title = StoreConst.TITLE_START_ALL;
			break;
		case StoreConst.SHUTDOWN_ALL:
			title = StoreConst.TITLE_SHUTDOWN_ALL;
			break;
		case StoreConst.BY_NAME:
			title = StoreConst.TITLE_BY_NAME;
			break;
		case StoreConst.BY_DATE:
			title = StoreConst.TITLE_BY_DATE;
			break;
		default:
			return null;
		}
		JMenuItem mi = new JMenuItem(title);
		// The action code is stored as the item's name, as text, so a shared listener can tell
		// which action fired; actions without a case get no item and return null.
		mi.setName(action + "");
		// Only some actions have an icon path; the rest show text alone.
		if (imgPath != null) {
			mi.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/" + imgPath));
		}
		mi.addActionListener(al);
		return mi;
	}
	
	/**
	 * 固定指定列的宽度
	 */
	public static  void setColumnFixedWidth(JTableEx table, int columnIndex, int width) {
		String columnName = table.getColumnName(columnIndex);
		// Hidden columns are left as they are, since they cannot be looked up by name here.
		if (!table.isColumnVisible(columnName)) {
			return;
		}
		TableColumn col = table.getColumn(columnName);
		// Setting max, min and preferred to the same value pins the column so neither the user nor
		// auto-resize can change its width.
		col.setMaxWidth(width);
		col.setMinWidth(width);
		col.setPreferredWidth(width);
	}
}
