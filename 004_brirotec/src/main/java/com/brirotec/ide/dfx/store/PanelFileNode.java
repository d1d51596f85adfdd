/*
 * Shows one store node in two tabs, a node view table and a file table, and forwards file table
 * actions to the subclass. refresh passes the same node to both tables. The anonymous file table
 * turns select, rename and removeFile into selectNode, renameFile and removeFiles on this panel.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * 文件节点视图
 *
 */
public abstract class PanelFileNode extends JPanel {
	private static final long serialVersionUID = 1L;

	// TAB页面
	private JTabbedPane tabNode = new JTabbedPane();

	// 节点表视图
	private FileNodeTable tableNodePart = new FileNodeTable();

	// 文件视图
	private FileTable tableFile = new FileTable() {
		private static final long serialVersionUID = 1L;

		/**
		 * 选择文件
		 */
		public void select(StoreTreeNode node) {
			selectNode(node);
		}

		/**
		 * 重命名
		 */
		public boolean rename(StoreTreeNode node, String newName) {
			// Passes renameFile's result back to the file table unchanged.
			return renameFile(node, newName);
		}

		public void removeFile(List<StoreTreeNode> nodes) {
			removeFiles(nodes);
		}
	};

	/**
	 * 构造函数
	 */
	public PanelFileNode() {
		super(new BorderLayout());
		init();
	}

	/**
	 * 刷新
	 * 
	 * @param node
	 */
	public void refresh(StoreTreeNode node) {
		tableFile.refresh(node);
		tableNodePart.refresh(node);
	}

	/**
	 * 选择节点
	 * 
	 * @param node
	 */
	public abstract void selectNode(StoreTreeNode node);

	/**
	 * 重命名文件
	 * 
	 * @param node
	 * @param newName
	 */
	public abstract boolean renameFile(StoreTreeNode node, String newName);

	/**
	 * 删除文件
	 * 
	 * @param nodes
	 */
	public abstract void removeFiles(List<StoreTreeNode> nodes);
	
	/**
	 * Set by field initialisation before the constructor body runs init, which reads the first tab
	 * title from it.
	 */
	private MessageManager mm = IdeDfxMessage.get();

	private void init() {
		tabNode.addTab(mm.getMessage("panelfilenode.tabview"), new JScrollPane(tableNodePart)); // 根据各节点生成目录

		JScrollPane spFile = new JScrollPane(tableFile);
		// Right single clicks received by the scroll pane itself, such as on its empty area, are
		// passed to the file table's rightClicked with row and column -1.
		spFile.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3 || e.getClickCount() != 1) {
					return;
				}

				tableFile.rightClicked(e.getX(), e.getY(), -1, -1, e);
			}
		});
		tabNode.addTab(StoreConst.TITLE_FILE, spFile); // 根据各节点生成目录

		this.add(tabNode, BorderLayout.CENTER);
	}

	/**
	 * Propagates the enabled state to the tabs and both tables, because JPanel does not pass it to
	 * its children.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		tabNode.setEnabled(enabled);
		tableNodePart.setEnabled(enabled);
		tableFile.setEnabled(enabled);
	}
}
