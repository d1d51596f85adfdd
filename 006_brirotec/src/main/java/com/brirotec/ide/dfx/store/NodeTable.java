/*
 * Shows the children of one store tree node as rows with an icon, a name and a modified date,
 * ordered by name or date, up or down, and passes user actions to abstract hooks that subclasses
 * implement. refresh rebuilds the rows and rowNodes, which maps each row to its node for editing,
 * double clicks and selection, so refresh must run with a non-null node before any of those. The
 * refreshing flag shuts off the edit path while rows are rebuilt. The right-click popup gives each
 * item a byte action code that the listener parses to call a hook or re-sort.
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
 * 当前文件夹下的文件列表
 * 
 */
public abstract class NodeTable extends JTableEx {

	private static final long serialVersionUID = 1L;

	private final int COL_ICON = 0;
	private final int COL_NAME = 1;
	private final int COL_DATE = 2;

	private boolean refreshing = false;
	private StoreTreeNode currentNode;
	// Child nodes in the order of the table rows
	private List<StoreTreeNode> rowNodes = new ArrayList<StoreTreeNode>();

	boolean isSortByName = true;
	// 升序
	boolean sortAscend = true;
	// 多国语言支持
	private MessageManager messages = IdeDfxMessage.get();

	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd hh:mm:ss");
	
	public NodeTable() {
		super(new String[] { " ", StoreConst.TITLE_NAME,
				StoreConst.TITLE_DATE });

		initTable();
	}

	/**
	 * 双击文件，打开之
	 */
	public abstract void select(StoreTreeNode node);

	/**
	 * 新建文件夹
	 */
	public abstract void newFolder(StoreTreeNode node);

	/**
	 * 上传本地文件
	 */
	public abstract void upload(StoreTreeNode node);

	/**
	 * 从文件系统中同步
	 */
	public abstract void synFromFiles(List<StoreTreeNode> nodes);

	/**
	 * 同步到文件系统
	 */
	public abstract void synToFiles(List<StoreTreeNode> nodes);

	/**
	 * 删除文件/文件夹
	 */
	public abstract void removeFile(List<StoreTreeNode> nodes);

	/**
	 * 修改文件/文件夹名
	 */
	public abstract boolean rename(StoreTreeNode node, String name);

	/**
	 * 粘贴文件/文件夹
	 */
	public abstract void paste(StoreTreeNode node);
	
	public abstract boolean isSynEnabled();

	/**
	 * 按当前排序方式重新列出节点的子节点
	 * @param node
	 */
	public void refresh(StoreTreeNode node) {
		try {
			// Set before acceptText and the row rebuild so any table-level setValueAt reached
			// meanwhile returns at once instead of renaming.
			refreshing = true;
			currentNode = node;
			acceptText();

			removeAllRows();
			clearSelection();
			if (node == null) {
				return;
			}

			// Nodes of type 3 get a read-only name column; every other node gets a fresh name
			// editor on each refresh.
			if (node.getType() != 3) {
				getColumn(COL_NAME).setCellEditor(
						new StoreTableCellEditor(new JTextField()));
			} else {
				setColumnEditable(COL_NAME, false);
			}

			int count = node.getChildCount();
			ArrayList<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
			for (int i = 0; i < count; i++) {
				StoreTreeNode stn = (StoreTreeNode) node.getChildAt(i);
				// Each child is given the current sort mode before GM.sort orders the list by
				// sortAscend.
				stn.setSort(isSortByName);
				nodes.add(stn);
			}
			GM.sort(nodes, sortAscend);
			rowNodes = nodes;
			count = nodes.size();
			for (int i = 0; i < count; i++) {
				// Cells are written through data directly, bypassing the rename logic in this
				// class's setValueAt.
				addRow(false);
				StoreTreeNode childNode = (StoreTreeNode) nodes.get(i);
				data.setValueAt(childNode.getDispIcon(), i, COL_ICON);
				data.setValueAt(childNode.getTitle(), i, COL_NAME);

				Object o = childNode.getUserObject();
				// Only FileInfo user objects carry a timestamp; other rows leave the date cell as
				// addRow created it.
				if (o instanceof FileInfo) {
					FileInfo fi = (FileInfo) o;
					String sDate = dateFormat
							.format(new Date(fi.lastModified()));
					data.setValueAt(sDate, i, COL_DATE);
				}
			}
			resetIndex();

			// 刷新Renderer
			initRenderer();
		} finally {
			refreshing = false;
		}
	}

	/**
	 * 修改文件名
	 */
	public void setValueAt(Object aValue, int row, int column) {
		if (refreshing) {
			return;
		}

		if (column != COL_NAME) {
			return;
		}

		// An edit that leaves the name unchanged does nothing, so no rename or dialog.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}

		if(!StringUtils.isValidString(aValue)){
			JOptionPane.showMessageDialog(GV.appFrame,
					messages.getMessage("filetable.inputfilename"));
			return;
		}

		if (getRowCount() == 0) {
			return;
		}

		// 验证名字是否重复
		for (int i = 0; i < getRowCount(); i++) {
			if (i != row) {
				Object name = data.getValueAt(i, COL_NAME);
				if (aValue.equals(name)) {
					JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage(
							"filetable.filenameexists", name));
					return;
				}
			}
		}

		// The cell changes only when the rename hook reports success, so the table and the store
		// stay in step.
		if( rename(rowNodes.get(row), (String)aValue) ){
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
			// A row of -1 means no row lies under the pointer.
			if (row <= -1) {
				// 没有列
				return;
			}
			
			StoreTreeNode node = rowNodes.get(row);
			
			// 普通文件不打开，只进入文件夹
			if(node.getType()==1){
				FileInfo fi = (FileInfo)node.getUserObject();
				if(!fi.isDir()){
					return;
				}
			}
			
			select(node);

		}
	}


	/**
	 * Returns null rather than an empty list when nothing is selected; rightClicked uses that null
	 * to leave out delete, copy and cut.
	 */
	private List<StoreTreeNode> getSelectedNodes(){
		int[] rows = getSelectedRows();
		if( rows == null || rows.length ==0 ){
			return null;
		}else{
			List<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
			
			for(int i=0;i<rows.length;i++){
				nodes.add( rowNodes.get(rows[i]) );
			}
			
			return nodes;
		}
	}
	/**
	 * 右键菜单
	 */
	public void rightClicked(int xpos, int ypos, int row, int col,
			MouseEvent evt) {
		if (evt.getButton() != MouseEvent.BUTTON3) {
			return;
		}
		// A right click inside the cell editor commits the edit and shows no menu.
		if(evt.getSource() instanceof JTextComponent){
			acceptText();
			return;
		}
		if(evt.getSource() instanceof JTableEx){
			row = rowAtPoint(evt.getPoint());
			// Right-clicking an unselected row replaces the selection with that row;
			// right-clicking inside the selection keeps a multi-row selection.
			if(!isRowSelected(row)){//如果在未选中的记录上右击只选中当前记录，否则选中多个
				acceptText();
				selectRow(row);
			}
		}
		
		JPopupMenu popMenu = new JPopupMenu();
		
		List<StoreTreeNode> nodes = getSelectedNodes();
		// The listener captures the node and selection now, so a later refresh does not change
		// what the chosen action works on.
		MenuListener_2 menuListener = new MenuListener_2(currentNode, nodes);
		// currentNode must be non-null here, which holds only after refresh was given a node.
		byte type = currentNode.getType();
		if (type != 3) {
			// 新建文件夹、上传
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 4, menuListener));
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 5, menuListener));
		}
		
		// Both sync items are always listed but enabled only when isSynEnabled returns true.
		JMenuItem miSyncTo = StoreUtil.getMenuItem((byte) 7,menuListener);
		miSyncTo.setEnabled(isSynEnabled());
		popMenu.add(miSyncTo);

		JMenuItem miSyncFrom = StoreUtil.getMenuItem((byte) 6,menuListener);
		miSyncFrom.setEnabled(isSynEnabled());
		popMenu.add(miSyncFrom);
		if (type != 3 && nodes != null) {
			// 删除、复制、剪切
			popMenu.add(StoreUtil.getMenuItem(
					(byte) 8,
					menuListener));
			popMenu.addSeparator();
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
		JMenu sortMenu = new JMenu(messages.getMessage(StoreConst.TITLE_SORT));
		sortMenu.add(StoreUtil.getMenuItem(
				(byte) 30,
				menuListener));
		sortMenu.add(StoreUtil.getMenuItem(
				(byte) 31,
				menuListener));
		popMenu.add(sortMenu);

		popMenu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	/**
	 * 表格初始化
	 */
	private void initTable() {
		// Column列表不允许编辑
		setColumnEditable(COL_ICON, false);
		setColumnEditable(COL_DATE, false);
		setRowHeight(23);
		
		final int DATE_WIDTH = 150;		
		TableColumn tc = getColumn(COL_DATE);
		tc.setMaxWidth(DATE_WIDTH);
		tc.setMinWidth(DATE_WIDTH);
		tc.setWidth(DATE_WIDTH);
		// The column is pinned to 150 so setWidth takes effect, then the bounds are relaxed so the
		// user can still resize it.
		tc.setMaxWidth(9999);
		tc.setMinWidth(0);  

		setShowGrid(false);

		initRenderer();
	}

	/**
	 * 初始化Renderer
	 */
	private void initRenderer() {
		getColumn(" ").setCellRenderer(new IconCellRenderer());
		StoreUtil.setColumnFixedWidth(this, 0, 23);
	}

	/**
	 * Maps the byte code stored in a menu item's name to an action; the same codes as
	 * MenuListener_2.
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
			// Choosing name sort while already sorting by name flips the direction; switching from
			// date keeps it. E.g. name ascending, pick 30 gives name descending, then 31 gives
			// date descending.
			case 30:
				// 按名称排序，再次选择时切换升降序
				if(isSortByName)
					sortAscend = !sortAscend;
				isSortByName = true;
				refresh(pNode);
				break;
			case 31:
				// 按日期排序，再次选择时切换升降序
				if(!isSortByName)
					sortAscend = !sortAscend;
				
				isSortByName = false;
				refresh(pNode);
				break;
			case 4:
				newFolder(pNode);
				break;
			case 5:
				upload(pNode);
				break;
			case 6:
				synFromFiles(nodes);
				break;
			case 7:
				synToFiles(nodes);
				break;
			case 8:
				// Any answer but yes, including closing the dialog, cancels the delete.
				int option = JOptionPane.showOptionDialog(null,
						messages.getMessage("filetable.querydelete"),
						messages.getMessage("filetable.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				removeFile(nodes);
				break;
			case 10:
				StoreUtil.copyNodes((byte) 3, nodes, true);
				break;
			case 11:
				StoreUtil.copyNodes((byte) 3, nodes, false);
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
	 * Listener that rightClicked attaches to every popup item; each code calls the hook or
	 * StoreUtil operation named in its case, and 30 and 31 re-sort as in MenuListener.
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
			case 30:
				if (isSortByName)
					sortAscend = !sortAscend;
				isSortByName = true;
				refresh(pNode);
				break;
			case 31:
				// Picking date sort again while already sorting by date flips the direction before
				// refresh.
				if (!isSortByName)
					sortAscend = !sortAscend;

				isSortByName = false;
				refresh(pNode);
				break;
			case 4:
				newFolder(pNode);
				break;
			case 5:
				upload(pNode);
				break;
			case 6:
				synFromFiles(nodes);
				break;
			case 7:
				synToFiles(nodes);
				break;
			case 8:
				int option = JOptionPane.showOptionDialog(null,
						messages.getMessage("filetable.querydelete"),
						messages.getMessage("filetable.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				removeFile(nodes);
				break;
			case 10:
				StoreUtil.copyNodes((byte) 3, nodes, true);
				break;
			case 11:
				StoreUtil.copyNodes((byte) 3, nodes, false);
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
