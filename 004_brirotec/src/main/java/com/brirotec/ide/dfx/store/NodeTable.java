/*
 * Shows the children of one tree node as table rows with an icon, a title and, for file entries, a
 * modification date, and offers a right-click menu for folder, upload, sync, delete, clipboard and
 * sort actions. refresh rebuilds the rows from the node's children in sorted order and keeps them
 * in rowNodes, which setValueAt, doubleClicked and getSelectedNodes index by row. Edits to the
 * name column become rename calls, double clicks become select calls, and menu choices reach the
 * abstract operations through MenuListener. Sort key and direction live in isSortByName and
 * sortAscend and are applied on each refresh.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;
import com.brirotec.parallel.FileInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

/**
 * 节点集群表，用于在外层把所有节点显示为文件夹。
 */
public abstract class NodeTable extends JTableEx {
	private static final long serialVersionUID = 1L;

	private final int COL_IMAGE = 0;
	private final int COL_NAME = 1;
	private final int COL_DATE = 2;

	/**
	 * True only while refresh rebuilds the rows; setValueAt ignores all input while it is set.
	 */
	private boolean isRefresh = false;

	/**
	 * Parent whose children are listed; the context menu and the sort actions act on it.
	 */
	private StoreTreeNode pNode;

	/**
	 * Child nodes in the order they are shown, one per row.
	 */
	private List<StoreTreeNode> rowNodes = new ArrayList<StoreTreeNode>();

	/**
	 * Sort state read by refresh, which tells each child the key through setSort before GM.sort
	 * orders the list.
	 */
	boolean isSortByName = true;
	boolean sortAscend = true; // 是否升序排序

	/**
	 * 构造函数
	 */
	public NodeTable() {
		super(new String[] { " ", StoreConst.TITLE_NAME, StoreConst.TITLE_DATE });
		init();
	}

	/**
	 * 点击某个子节点
	 * 
	 * @param node
	 */
	public abstract void select(StoreTreeNode node);

	/**
	 * 建立子目录
	 * 
	 * @param pNode
	 */
	public abstract void newFolder(StoreTreeNode pNode);

	/**
	 * 上载文件
	 * 
	 * @param pNode
	 */
	public abstract void upload(StoreTreeNode pNode);

	/**
	 * 从自选子节点更新到客户端
	 * 
	 * @param nodes
	 */
	public abstract void synFromFiles(List<StoreTreeNode> nodes);

	/**
	 * 从客户端更新子节点到服务器
	 * 
	 * @param nodes
	 */
	public abstract void synToFiles(List<StoreTreeNode> nodes);

	/**
	 * 删除文件
	 * 
	 * @param nodes
	 */
	public abstract void removeFile(List<StoreTreeNode> nodes);

	/**
	 * 重命名
	 * 
	 * @param node
	 * @param newName
	 * @return
	 */
	public abstract boolean rename(StoreTreeNode node, String newName);

	/**
	 * 粘贴文件夹
	 * 
	 * @param pNode
	 */
	public abstract void paste(StoreTreeNode pNode);

	/**
	 * 是否允许同步
	 * 
	 * @return
	 */
	public abstract boolean isSynEnabled();

	/**
	 * 刷新表格
	 * 
	 * @param node
	 */
	public void refresh(StoreTreeNode node) {
		try {
			// The flag is cleared in finally, so an exception while filling rows cannot leave the
			// table refusing edits.
			isRefresh = true;
			pNode = node;
			// A pending cell edit is committed before the rows are removed, while rowNodes still
			// matches the old rows.
			acceptText();
			removeAllRows();
			clearSelection();

			// A null node leaves the table empty.
			if (node == null) {
				return;
			}

			byte type = node.getType();

			// Names can be edited for children of any parent that is not TYPE_NODE; under a
			// TYPE_NODE parent the name column is read only.
			if (type != StoreTreeNode.TYPE_NODE) {
				this.getColumn(COL_NAME).setCellEditor(new StoreTableCellEditor(new JTextField()));
			} else {
				setColumnEditable(COL_NAME, false);
			}

			String sDate;
			int count = node.getChildCount();
			ArrayList<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();

			for (int i = 0; i < count; i++) {
				StoreTreeNode stn = (StoreTreeNode) node.getChildAt(i);
				stn.setSort(isSortByName);
				nodes.add(stn);
			}

			GM.sort(nodes, sortAscend);
			// rowNodes is replaced with the sorted list, so table row i and rowNodes.get(i) refer
			// to the same child.
			rowNodes = nodes;

			count = nodes.size();
			for (int i = 0; i < count; i++) {
				this.addRow(null, false);
				StoreTreeNode childNode = nodes.get(i);
				data.setValueAt(childNode.getDispIcon(), i, COL_IMAGE);
				data.setValueAt(childNode.getTitle(), i, COL_NAME);

				Object o = childNode.getUserObject();

				// Only children holding a FileInfo get a date; the date column stays blank for
				// other rows.
				if (o instanceof FileInfo) {
					FileInfo fi = (FileInfo) o;
					sDate = dateFormat.format(new Date(fi.lastModified()));
					data.setValueAt(sDate, i, COL_DATE);
				}
			}

			resetIndex();
			resetImageRenderer();
		} finally {
			isRefresh = false;
		}
	}

	private MessageManager mm = IdeDfxMessage.get();

	/**
	 * Accepts only real changes to the name column; other columns, unchanged values and empty
	 * names return without action.
	 */
	public void setValueAt(Object aValue, int row, int column) {
		if (isRefresh)
			return;

		if (column != COL_NAME)
			return;
		if (!isItemDataChanged(row, column, aValue))
			return;

		if (!StringUtils.isValidString(aValue)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("filetable.inputfilename"));
			return;
		}

		if (getRowCount() == 0)
			return;

		// Rejects a name already used by another row, skipping the edited row itself. Example:
		// renaming row 2 to a title held by row 0 shows the exists message and keeps the old name.
		for (int i = 0; i < getRowCount(); i++) {
			if (i == row)
				continue;

			Object name = data.getValueAt(i, COL_NAME);

			if (aValue.equals(name)) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("filetable.filenameexists", name));
				return;
			}
		}

		StoreTreeNode node = rowNodes.get(row);
		// The cell shows the new name only if rename reports success.
		if (rename(node, (String) aValue))
			super.setValueAt(aValue, row, column);
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		// Acts only on left double clicks on a row. File nodes that are not directories are
		// ignored, and folders and other node types are opened through select.
		if (e.getButton() != 1 || row <= -1)
			return;

		StoreTreeNode node = rowNodes.get(row);

		if (node.getType() == StoreTreeNode.TYPE_FILE) {
			FileInfo fi = (FileInfo) node.getUserObject();
			if (!fi.isDir())
				return;
		}

		select(node);
	}

	/**
	 * Returns null rather than an empty list when nothing is selected; rightClicked relies on that
	 * to hide remove, cut and copy.
	 */
	private List<StoreTreeNode> getSelectedNodes() {
		int[] rows = this.getSelectedRows();
		if (rows == null || rows.length == 0) {
			return null;
		}

		List<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
		for (int i = 0; i < rows.length; i++) {
			nodes.add(rowNodes.get(rows[i]));
		}

		return nodes;
	}

	public void rightClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON3) {
			return;
		}

		if (e.getSource() instanceof JTextComponent) { // 右键单击表格时可以隐藏正在编辑的文本框，相当于执行保存
			acceptText();
			return;
		}

		if (e.getSource() instanceof JTableEx) {
			// The row is taken from the click point. A click on an unselected row commits any edit
			// and selects only that row, while a click inside the current selection keeps it, so a
			// menu action covers all selected rows. Events from other components keep the current
			// selection.
			row = rowAtPoint(e.getPoint());
			if (!isRowSelected(row)) {
				acceptText();
				selectRow(row);
			}
		}

		JPopupMenu popMenu = new JPopupMenu();
		List<StoreTreeNode> nodes = getSelectedNodes();
		// The listener captures the parent and the selection at this moment, so the chosen action
		// applies to what was selected when the menu opened.
		MenuListener menuListener = new MenuListener(pNode, nodes);
		byte type = pNode.getType();

		if (type != StoreTreeNode.TYPE_NODE) {
			popMenu.add(StoreUtil.getMenuItem(StoreConst.NEW_FOLDER, menuListener));
			popMenu.add(StoreUtil.getMenuItem(StoreConst.UPLOAD, menuListener));
		}

		JMenuItem miSyncTo = StoreUtil.getMenuItem(StoreConst.SYNCHRONIZE_TO, menuListener);
		miSyncTo.setEnabled(isSynEnabled());
		popMenu.add(miSyncTo);

		JMenuItem miSyncFrom = StoreUtil.getMenuItem(StoreConst.SYNCHRONIZE_FROM, menuListener);
		miSyncFrom.setEnabled(isSynEnabled());
		popMenu.add(miSyncFrom);

		if (type != StoreTreeNode.TYPE_NODE && nodes != null) {
			popMenu.add(StoreUtil.getMenuItem(StoreConst.REMOVE_FILE, menuListener));
			popMenu.addSeparator();
			popMenu.add(StoreUtil.getMenuItem(StoreConst.CUT, menuListener));
			popMenu.add(StoreUtil.getMenuItem(StoreConst.COPY, menuListener));
		}

		if (type != StoreTreeNode.TYPE_NODE && StoreUtil.canPaste(pNode)) {
			popMenu.add(StoreUtil.getMenuItem(StoreConst.PASTE, menuListener));
		}

		JMenu sortMenu = new JMenu(mm.getMessage(StoreConst.TITLE_SORT));
		sortMenu.add(StoreUtil.getMenuItem(StoreConst.BY_NAME, menuListener));
		sortMenu.add(StoreUtil.getMenuItem(StoreConst.BY_DATE, menuListener));
		popMenu.add(sortMenu);

		popMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Formats FileInfo.lastModified milliseconds for the date column.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

	class MenuListener implements ActionListener {
		StoreTreeNode pNode;
		List<StoreTreeNode> nodes;

		/**
		 * 构造函数
		 * 
		 * @param pNode
		 * @param nodes
		 */
		public MenuListener(StoreTreeNode pNode, List<StoreTreeNode> nodes) {
			this.pNode = pNode;
			this.nodes = nodes;
		}

		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			String sAction = mi.getName();

			// Each menu item's name must hold its action constant as decimal text, because the
			// name is parsed as a byte to pick the case.
			switch (Byte.parseByte(sAction)) {
			case StoreConst.NEW_FOLDER:
				newFolder(pNode);
				break;
			case StoreConst.UPLOAD:
				upload(pNode);
				break;
			case StoreConst.SYNCHRONIZE_FROM:
				synFromFiles(nodes);
				break;
			case StoreConst.SYNCHRONIZE_TO:
				synToFiles(nodes);
				break;
			case StoreConst.REMOVE_FILE:
				// Files are removed only when the user answers yes; choosing no or closing the
				// dialog returns without change.
				if (JOptionPane.showOptionDialog(null, mm.getMessage("filetable.querydelete"), mm.getMessage("filetable.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.OK_OPTION)
					return;
				removeFile(nodes);
				break;

			case StoreConst.CUT:
				StoreUtil.copyNodes(StoreTreeNode.TYPE_NODE, nodes, true);
				break;
			case StoreConst.COPY:
				StoreUtil.copyNodes(StoreTreeNode.TYPE_NODE, nodes, false);
				break;
			case StoreConst.PASTE:
				paste(pNode);
				break;
			// Picking the current sort key again flips the direction, while picking the other key
			// keeps it. Example: when sorted by name ascending, By name gives name descending,
			// then By date gives date descending.
			case StoreConst.BY_NAME:
				// 修改时，变更升序降序
				if (isSortByName) {
					sortAscend = !sortAscend;
				}

				isSortByName = true;
				refresh(pNode);
				break;
			case StoreConst.BY_DATE:
				// 修改时，变更升序降序
				if (!isSortByName) {
					sortAscend = !sortAscend;
				}

				isSortByName = false;
				refresh(pNode);
				break;
			}
		}
	}

	private void init() {
		setColumnEditable(COL_IMAGE, false);
		setColumnEditable(COL_DATE, false);

		setRowHeight(23);

		// The date column is first pinned to 150 pixels, then its limits are widened to 0..9999,
		// leaving 150 as a starting width that can still be resized.
		int DATE_WIDTH = 150;
		TableColumn tc = getColumn(COL_DATE);
		tc.setMaxWidth(DATE_WIDTH);
		tc.setMinWidth(DATE_WIDTH);
		tc.setWidth(DATE_WIDTH);
        tc.setMaxWidth(9999);
        tc.setMinWidth(0);

		setShowGrid(false);
		resetImageRenderer();
	}

	/**
	 * Called again at the end of each refresh to reapply the icon renderer and the 23-pixel width
	 * of the image column, which is looked up by its blank header.
	 */
	private void resetImageRenderer() {
		getColumn(" ").setCellRenderer(new ImageCellRenderer());
		StoreUtil.setColumnFixedWidth(this, COL_IMAGE, 23);
	}
}
