/*
 * Lists the children of a node with an icon, name and date, plus one checkbox column for each
 * distinct NodeInfo found among the children's FileNode user objects. A row's box is ticked when
 * that child's FileNode lists that NodeInfo. Rows follow child order without sorting, so row i
 * always stands for currentNode.getChildAt(i) in editing, double clicks and selection. refresh is
 * synchronized, rebuilds the extra columns each time, and its finally block resets editors, widths
 * and the icon renderer even after an early return.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

public abstract class PartitionTable extends JTableEx {

	private static final long serialVersionUID = 1L;

	private final int COL_ICON = 0;
	private final int COL_NAME = 1;
	private final int COL_DATE = 2;

	private StoreTreeNode currentNode;
	private boolean refreshing = false;

	// 多国语言支持
	private MessageManager messages = IdeDfxMessage.get();

	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd hh:mm:ss");

	/**
	 * 构造器
	 */
	public PartitionTable() {
		super(new String[] { " ", StoreConst.TITLE_NAME,
				StoreConst.TITLE_DATE });

		initTable();
	}

	/**
	 * 列出节点的子节点，每个分区占一个复选框列
	 * @param node
	 */
	public synchronized void refresh(StoreTreeNode node) {
		try {
			currentNode = node;
			acceptText();

			removeAllRows();
			clearSelection();
			// Extra columns are removed from the last one down so index c stays valid while
			// columns are deleted.
			for (int c = getColumnCount() - 1; c > COL_DATE; c--) {
				deleteColumn(getColumn(c));
			}

			if (node == null) {
				return;
			}

			int count = node.getChildCount();
			if (count == 0) {
				return;
			}

			refreshing = true;
			// The set keeps one entry per distinct NodeInfo shared by several children, so each
			// gets a single column; column order follows the set's iteration, not child order.
			HashSet<NodeInfo> nodes = new HashSet<NodeInfo>();
			List<List<NodeInfo>> rowNodes = new ArrayList<List<NodeInfo>>();
			// 收集所有分区的信息
			for (int i = 0; i < count; i++) {
				StoreTreeNode childNode = (StoreTreeNode) node.getChildAt(i);
				Object o = childNode.getUserObject();
				if (o instanceof FileNode) {
					FileNode fn = (FileNode) o;
					List<NodeInfo> fNodes = fn.getNodeInfos();
					// One entry per child, null where the user object is not a FileNode, so index
					// i matches child i in the row loop below.
					rowNodes.add(fNodes);
					if (fNodes != null) {
						nodes.addAll(fNodes);
					}
				} else {
					rowNodes.add(null);
				}
			}

			if (!nodes.isEmpty()) {
				Iterator<NodeInfo> it = nodes.iterator();
				while (it.hasNext()) {
					NodeInfo ni = it.next();
					addColumn(ni.toString());
				}
			}

			for (int c = COL_DATE + 1; c < getColumnCount(); c++) {
				// Every column after the date column is a partition column and gets a checkbox.
				setColumnCheckBox(c);
			}

			for (int i = 0; i < count; i++) {
				addRow(null, false);
				StoreTreeNode childNode = (StoreTreeNode) node.getChildAt(i);
				data.setValueAt(childNode.getDispIcon(), i, COL_ICON);
				data.setValueAt(childNode.getTitle(), i, COL_NAME);

				Object o = childNode.getUserObject();
				if (o instanceof FileInfo) {
					FileInfo fi = (FileInfo) o;
					String sDate = dateFormat
							.format(new Date(fi.lastModified()));
					data.setValueAt(sDate, i, COL_DATE);
				}

				List<NodeInfo> childNodes = rowNodes.get(i);
				if (childNodes != null) {
					for (int c = 0; c < childNodes.size(); c++) {
						// The column is found by its header text, the same toString used when it
						// was added.
						int col = getColumnIndex(childNodes.get(c).toString());
						data.setValueAt(Boolean.TRUE, i, col);
					}
				}
			}
		} finally {
			// The name column is editable only for a non-root node; for the root or a null node it
			// stays read-only.
			if (node != null && !node.isRoot()) {
				getColumn(COL_NAME).setCellEditor(
						new StoreTableCellEditor(new JTextField()));
			} else {
				setColumnEditable(COL_NAME, false);
			}
			StoreUtil.setColumnFixedWidth(this, COL_ICON, 23);

			StoreUtil.fitTableColumns(this, true);
			
			// Column列表不允许编辑
			setColumnEditable(COL_ICON, false);
			
			// 刷新Renderer
			getColumn(" ").setCellRenderer(new IconCellRenderer());

			refreshing = false;
		}
	}

	/**
	 * 双击文件，打开之
	 */
	public abstract void select(StoreTreeNode node);

	/**
	 * 删除文件
	 */
	public abstract void removeFile(List<StoreTreeNode> nodes);

	/**
	 * 重命名
	 */
	public abstract boolean rename(StoreTreeNode node, String name);

	/**
	 * 粘贴文件
	 * @param node
	 */
	public abstract void paste(StoreTreeNode node);
	
	
	/**
	 * 修改名字
	 */
	public void setValueAt(Object aValue, int row, int column) {
		if (refreshing) {
			return;
		}

		if (column != COL_NAME) {
			return;
		}

		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}

		if(!StringUtils.isValidString(aValue)){
			JOptionPane.showMessageDialog(GV.appFrame,
					messages.getMessage("filetable.inputfilename"));
			return;
		}

		for (int i = 0; i < getRowCount(); i++) {
			if (i != row) {
				Object name = data.getValueAt(i, COL_NAME);
				if (aValue.equals(name)) {
					JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("filetable.filenameexists", name));
					return;
				}
			}
		}

		// Rows are in child order, so the row index maps straight to the child being renamed.
		if( rename((StoreTreeNode)currentNode.getChildAt(row), (String)aValue) ){
			super.setValueAt(aValue, row, column);
		}
	}
	
	/**
	 * 双击文件，打开之
	 */
	public void doubleClicked(int xpos, int ypos, int row, int col,
			MouseEvent evt) {
		// 左键
		if (evt.getButton() == MouseEvent.BUTTON1) {
			// Both ends are checked; a row of -1 means no row under the pointer.
			if (row <= -1 || row >= getRowCount()) {
				// 没有列
				return;
			}
			
			StoreTreeNode node = (StoreTreeNode) currentNode.getChildAt(row);

			// 普通文件不打开，只进入文件夹
			if(node.getType()==StoreTreeNode.TYPE_FILE){
				FileInfo fi = (FileInfo)node.getUserObject();
				if(!fi.isDir()){
					return;
				}
			}
			
			select(node);
		}
	}

	private List<StoreTreeNode> getSelectedNodes(){
		int[] rows = getSelectedRows();
		if( rows == null || rows.length ==0 ){
			return null;
		}else{
			List<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
			
			for(int i=0;i<rows.length;i++){
				// The rows returned map straight to children of currentNode, since this table does
				// not sort.
				nodes.add( (StoreTreeNode)currentNode.getChildAt(rows[i]) );
			}
			
			return nodes;
		}
	}
	
	public void rightClicked(int xpos, int ypos, int row, int col,
			MouseEvent evt) {
		if (evt.getButton() != MouseEvent.BUTTON3) {
			return;
		}
		// Unlike the folder table, a right click in the cell editor just returns, with no
		// acceptText and no menu.
		if(evt.getSource() instanceof JTextComponent){
			return;
		}
		if(evt.getSource() instanceof JTableEx){
			row = rowAtPoint(evt.getPoint());
			if(!isRowSelected(row)){//如果在未选中的记录上右击只选中当前记录，否则选中多个
				acceptText();
				selectRow(row);
			}
		}

		JPopupMenu popMenu = new JPopupMenu();

		List<StoreTreeNode> nodes = getSelectedNodes();
		MenuListener_2 menuListener = new MenuListener_2(currentNode, nodes);
		byte type = currentNode.getType();

		// Delete, copy and cut are offered only under a node of type 1 with something selected;
		// paste needs a type other than 3 and StoreUtil.canPaste.
		if (type == 1 && nodes != null) {
			// 删除、复制、剪切
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 8,
					menuListener));
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 10,
					menuListener));
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 11,
					menuListener));
		}
		if (type != 3 && StoreUtil.canPaste(currentNode)) {
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 12, 
					menuListener));
		}
		popMenu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	/**
	 * 表格初始化
	 */
	private void initTable() {
		// With auto resize off, added partition columns keep their own widths instead of being
		// squeezed to the table width.
		setAutoResizeMode(JTableEx.AUTO_RESIZE_OFF);
		
		// Column列表不允许编辑
		setColumnEditable(COL_ICON, false);
		setColumnEditable(COL_DATE, false);
		
		final int DATE_WIDTH = 150;		
		TableColumn tc = getColumn(COL_DATE);
		tc.setMaxWidth(DATE_WIDTH);
		tc.setMinWidth(DATE_WIDTH);
		tc.setWidth(DATE_WIDTH);
		tc.setMaxWidth(9999);
		tc.setMinWidth(0); 
		
		setRowHeight(23);
		setShowGrid(false);

		initRenderer();
	}

	/**
	 * 初始化Renderer
	 */
	private void initRenderer() {
		getColumn(" ").setCellRenderer(new IconCellRenderer());
		StoreUtil.setColumnFixedWidth(this, COL_ICON, 23);
	}
	
	/**
	 * Maps a menu item's byte code to delete, copy, cut or paste; other codes are ignored.
	 */
	class MenuListener implements ActionListener{
		StoreTreeNode pNode;
		List<StoreTreeNode> nodes;
		
		public MenuListener(StoreTreeNode pNode, List<StoreTreeNode> nodes){
			this.pNode = pNode;
			this.nodes = nodes;
		}

		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			String sAction = mi.getName();
			switch (Byte.parseByte(sAction)) {
			case 8:
				int option = JOptionPane.showOptionDialog(null,
						messages.getMessage("filetable.querydelete"),
						messages.getMessage("filetable.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				// Any answer but yes, including closing the dialog, cancels the delete.
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				removeFile(nodes);

				break;
			case 10:
				// Code 10 passes true and code 11 passes false to copyNodes, with 2 as the first
				// argument, where the folder table passes 3.
				StoreUtil.copyNodes((byte) 2, nodes, true);
				break;
			case 11:
				StoreUtil.copyNodes((byte) 2, nodes, false);
				break;
			case 12:
				paste(pNode);
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Listener that rightClicked attaches to its popup items; it handles codes 8, 10, 11 and 12 as
	 * MenuListener does.
	 */
	class MenuListener_2 implements ActionListener {
		StoreTreeNode pNode;
		List<StoreTreeNode> nodes;

		public MenuListener_2(StoreTreeNode pNode, List<StoreTreeNode> nodes) {
			this.pNode = pNode;
			this.nodes = nodes;
		}

		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			String sAction = mi.getName();

			switch (Byte.parseByte(sAction)) {
			case 8:
				int option = JOptionPane.showOptionDialog(null,
						messages.getMessage("filetable.querydelete"),
						messages.getMessage("filetable.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				// Runs only after the user confirmed with yes; removeFile receives the selection
				// captured when the menu was built.
				removeFile(nodes);

				break;
			case 10:
				StoreUtil.copyNodes((byte) 2, nodes, true);
				break;
			case 11:
				StoreUtil.copyNodes((byte) 2, nodes, false);
				break;
			case 12:
				paste(pNode);
				break;
			default:
				break;
			}

		}

	}
}
