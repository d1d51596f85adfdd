/*
 * Modal dialog that lets the user pick a directory node, either on a remote server or on the local
 * disk, shown as a JTree whose root kind depends on whether GV.getServer finds a server for the
 * given name. Directory children are loaded lazily: the tree-will-expand listener and refresh call
 * loadServerFileTree for remote nodes (type 2) and loadSubNode for local ones (type 1), and both
 * add only directories as children. The click and press handlers keep a tri-state check mark per
 * node, pushing a change down to the loaded descendants and recomputing every ancestor. The mouse
 * handlers also record the node's server path in selectedPath and, for remote nodes, its server
 * name in GV.selectServer. Callers read getOption after the dialog closes.
 */
package com.brirotec.ide.dfx.query.dialog.remoteserver;

import com.brirotec.common.StringUtils;
import com.brirotec.ide.custom.FileInfo;
import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.base.FileTreeNode;
import com.brirotec.ide.dfx.query.base.FileTreeRenderer;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DialogSelectServerNode extends JDialog {
	private static final long serialVersionUID = 1L;
	FileTreeNode rootNode;
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel nameLabel = new JLabel();
	JTextField serverNameField = new JTextField();
	JTree tree;
	JScrollPane scrollPane;
	private String serverName;
	/**
	 * Last path written by setSelecedtNodePath or by a mouse handler via GV.getServerPath;
	 * getSelectedNodePath overwrites it from the current tree selection.
	 */
	private String selectedPath;
	/**
	 * Starts as CANCEL_OPTION, so closing the window without either button reads as cancel; only
	 * jbOK_actionPerformed sets OK_OPTION.
	 */
	private int option = JOptionPane.CANCEL_OPTION;

	public int getOption() {
		return option;
	}

	public DialogSelectServerNode() {
		this(null);
	}

	/**
	 * A name that GV.getServer resolves gives a remote root; any other value, including null,
	 * gives a local root whose user object is the name itself, later read as a directory path.
	 * Failures during construction go to GM.showException instead of propagating.
	 */
	public DialogSelectServerNode(String serverName) {
		super(GV.appFrame, "选择服务器节点", true);
		this.serverName = serverName;
		try {
			initComponents();
			// Runs after initComponents so the resource texts replace the hard-coded button labels
			// set there.
			initTexts();
			setSize(400, 300);
			GM.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			GM.showException(e);
		}
	}
	private void initTexts(){
		setTitle(IdeCommonMessage.get().getMessage("dialogselectservernode.title"));
		okButton.setText(IdeCommonMessage.get().getMessage("button.ok"));
		cancelButton.setText(IdeCommonMessage.get().getMessage("button.cancel"));
		nameLabel.setText(IdeCommonMessage.get().getMessage("dialogselectservernode.servername"));
		serverNameField.setText(serverName == null ? "" : serverName);
	}

	private void initComponents() {
		JPanel buttonPanel = new JPanel(new VFlowLayout());
		okButton.setText("确定(O)");
		okButton.setMnemonic('O');
		okButton.addActionListener(new OkButtonListener(this));
		cancelButton.setText("取消(C)");
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(new CancelButtonListener(this));
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);

		tree = new JTree();
		Server server = GV.getServer(serverName);
		// node type 2: remote server files, node type 1: local disk files
		if (server != null) {
			// The root gets no children here; they are added by the expand listener or by refresh.
			rootNode = new ServerFileTreeNode("", (byte) 2);
			rootNode.setUserObject(server);
			
		} else {
			rootNode = new ServerFileTreeNode("", (byte) 1);
			rootNode.setUserObject(serverName);
		}
		rootNode.setTitle(serverName);
		rootNode.setDir(true);
		rootNode.setExpanded(true);
		tree.setModel(new DefaultTreeModel(rootNode));
		tree.setCellRenderer(new FileTreeRenderer());
		tree.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(dtsm);

		tree.addMouseListener(new mTree_mouseAdapter());
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {

			@Override
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path == null) {
					return;
				}
				FileTreeNode node = (ServerFileTreeNode) path
						.getLastPathComponent();
				// GV.selectServer follows the remote node last expanded or clicked; local nodes,
				// whose user objects are strings, leave it unchanged.
				if (node.getUserObject() instanceof Server
						|| node.getUserObject() instanceof FileInfo) {
					GV.selectServer = node.getServerName();
				}
				// Loaded nodes are not read again, so changes on disk or on the server show only
				// after refresh. A node whose type is neither 1 nor 2 reloads the whole root in
				// its place.
				if (node != null && !node.isLoaded()) {
					if (node.getType() == 1) {
						loadSubNode(node);
					} else if (node.getType() == 2) {
						loadServerFileTree(node, true);
					} else {
						if (rootNode.getType() == 2) {
							loadServerFileTree(rootNode, true);
						} else {
							loadSubNode(rootNode);
						}
					}
					node.setExpanded(true);
					// Tells the model the subtree changed so the JTree shows the children just
					// added.
					nodeStructureChanged(node);
				}
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path == null) {
					return;
				}
				FileTreeNode node = (ServerFileTreeNode) path
						.getLastPathComponent();
				if (node != null) {
					node.setExpanded(false);
				}
			}
		});
		scrollPane = new JScrollPane(tree);
		this.add(scrollPane, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.EAST);
	}

	/**
	 * Rebuilds the root's children for a new name without changing the root's type, so a dialog
	 * opened on a local root stays local. For a local root, an invalid name swaps in an empty path
	 * and a placeholder title and stops, unless the root's path was already invalid. Each branch
	 * loads, notifies, collapses the root and loads again; a remote root keeps its old server when
	 * the new name resolves to none.
	 */
	public void refresh(String serverName) {
		this.serverName = serverName;
		rootNode.removeAllChildren();
		if (rootNode.getType() == 1) {
			if (StringUtils.isValidString(serverName)) {
				if (!serverName.equals(rootNode.getUserObject())) {
					rootNode.setDir(true);
					rootNode.setUserObject(serverName);
					rootNode.setTitle(null);
				}
			} else {
				if (StringUtils.isValidString(rootNode.getUserObject())) {
					rootNode.setDir(true);
					rootNode.setUserObject("");
					rootNode.setTitle("无未加载资源资源");
					nodeStructureChanged(rootNode);
					return;
				}
			}
			rootNode.setExpanded(true);
			loadSubNode(rootNode);
			nodeStructureChanged(rootNode);
			tree.collapsePath(new TreePath(rootNode.getPath()));
			loadSubNode(rootNode);
			nodeStructureChanged(rootNode);
		} else {
			Server server = GV.getServer(serverName);
			if (server != null) {
				rootNode.setUserObject(server);
				rootNode.setTitle(serverName);
			}
			rootNode.setExpanded(true);
			loadServerFileTree(rootNode, true);
			nodeStructureChanged(rootNode);
			tree.collapsePath(new TreePath(rootNode.getPath()));
			loadServerFileTree(rootNode, true);
			nodeStructureChanged(rootNode);
		}
	}

	protected void nodeStructureChanged(FileTreeNode node) {
		if (node != null) {
			((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
		}
	}

	/**
	 * Only directories become child nodes, each tagged with the server name so later expands can
	 * find the server through GV.getServer. From a Server root each directory recurses with first
	 * true, so three directory levels appear, and the deepest is not marked loaded. From a
	 * FileInfo node, first true loads two levels below it and first false loads one. A null or
	 * empty listing returns before setLoaded, so that node is queried again on its next expand.
	 */
	protected void loadServerFileTree(FileTreeNode serverNode, boolean first) {
		serverNode.removeAllChildren();
		if (serverNode != null
				&& serverNode.getUserObject() instanceof com.brirotec.ide.custom.Server) {
			Server server = (com.brirotec.ide.custom.Server) serverNode
					.getUserObject();
			if (server == null) {
				return;
			}
			// A null path lists the server's top level; deeper paths come from GV.getServerPath.
			List<FileInfo> files = server.listFiles(null);
			if (files == null || files.size() == 0) {
				return;
			}
			serverNode.setExpanded(true);
			for (FileInfo fileInfo : files) {
				if (fileInfo == null)
					continue;
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName)) {
					continue;
				}
				FileTreeNode node = new ServerFileTreeNode(fileInfo,
						(byte) 2);
				node.setTitle(fileName);
				node.setServerName(server.getName());
				boolean isDir = fileInfo.isDirectory();
				if (isDir) {
					node.setDir(isDir);
					serverNode.add(node);
					loadServerFileTree(node, true);
				}
			}
		} else if (serverNode != null
				&& serverNode.getUserObject() instanceof com.brirotec.ide.custom.FileInfo) {
			FileInfo file = (FileInfo) serverNode.getUserObject();
			Server server = GV.getServer(serverNode.getServerName());
			if (server == null) {
				return;
			}
			String serverPath = GV.getServerPath(serverNode);
			List<FileInfo> subFiles = server.listFiles(serverPath);
			if (subFiles == null || subFiles.size() <= 0) {
				return;
			}
			serverNode.removeAllChildren();
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null)
					continue;
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName)) {
					continue;
				}
				FileTreeNode node = new ServerFileTreeNode(fileInfo,
						(byte) 2);
				node.setTitle(fileName);
				node.setServerName(server.getName());
				boolean isDir = fileInfo.isDirectory();
				if (isDir) {
					node.setDir(isDir);
					serverNode.add(node);
					if(first){
					    loadServerFileTree(node, false);	
					}
				}
			}
		}
		serverNode.setLoaded(true);

	}

	/**
	 * Reads the node's user object as a local directory path and recurses into every subdirectory,
	 * so one call reads the whole directory subtree below it, not just one level; plain files are
	 * skipped. A missing path, a non-directory or an empty directory returns without marking the
	 * node loaded, and an exception is printed, leaving the children built so far.
	 */
	protected void loadSubNode(FileTreeNode pNode) {
		try {
			String pDir = (String) pNode.getUserObject();
			File dir = new File(pDir);
			if (!dir.isDirectory() || !dir.exists()) {
				return;
			}
			pNode.removeAllChildren();
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			for (File f : files) {
				String fileName = f.getName();
				if (!StringUtils.isValidString(fileName)) {
					continue;
				}
				FileTreeNode node = new ServerFileTreeNode(f.getAbsolutePath(),
						(byte) 1);
				node.setTitle(fileName);
				boolean isDir = f.isDirectory();
				if (isDir) {
					node.setDir(isDir);
					pNode.add(node);
					loadSubNode(node);
				}
			}
			pNode.setLoaded(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setSelecedtNodePath(String path) {
		this.selectedPath = path;
		// path must not be null. Each "/" segment names a child node by its title, from the root
		// down; a segment no loaded node has leaves the selection unchanged.
		FileTreeNode node = rootNode;
		for (String name : path.split("/")) {
			// Empty segments keep the current node: "/a/b" splits into "", "a" and "b", so the
			// root stays current, then its child titled a, then that child's child titled b.
			FileTreeNode child = StringUtils.isValidString(name) ? null : node;
			for (int i = 0; child == null && i < node.getChildCount(); i++) {
				if (name.equals(((FileTreeNode) node.getChildAt(i)).getTitle())) {
					child = (FileTreeNode) node.getChildAt(i);
				}
			}
			if (child == null) {
				return;
			}
			node = child;
		}
		tree.setSelectionPath(new TreePath(node.getPath()));
	}

	/**
	 * Requires a selected node; the path is computed with GV.getServerPath from the tree's
	 * selection, not taken from the value the mouse handlers stored.
	 */
	public String getSelectedNodePath() {
		FileTreeNode node = (ServerFileTreeNode) tree.getSelectionPath()
				.getLastPathComponent();
		this.selectedPath = GV.getServerPath(node);
		return this.selectedPath;
	}

	/**
	 * Sets the result read by getOption, then passes the dialog to GM.setWindowDimension before
	 * disposing it; the cancel handler follows the same order.
	 */
	public void jbOK_actionPerformed(ActionEvent e) {
		option = JOptionPane.OK_OPTION;
		GM.setWindowDimension(this);
		this.dispose();
	}

	public void jbCancel_actionPerformed(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Gives every loaded descendant the same state, depth first; subtrees that were never loaded
	 * have no nodes to change.
	 */
	private void setChildrenState(FileTreeNode pNode, byte state) {
		for (int i = 0; i < pNode.getChildCount(); i++) {
			FileTreeNode subNode = (ServerFileTreeNode) pNode.getChildAt(i);
			subNode.setSelectedState(state);
			setChildrenState(subNode, state);
		}
	}

	/**
	 * Walks from the node's parent up to the root, setting each parent to the highest state among
	 * its children, with 1 turned into 2 when some child is not 1. Children 1 and 1 give 1; 1 and
	 * 0 give 2; 2 and 0 give 2; 0 and 0 give 0. The walk ends at the root, whose parent is not a
	 * FileTreeNode.
	 */
	private void updateParentStates(FileTreeNode node) {
		FileTreeNode pNode;
		while (node.getParent() instanceof FileTreeNode) {
			pNode = (ServerFileTreeNode) node.getParent();

			byte tempState = 0;
			boolean allSelected = true;

			for (int i = 0; i < pNode.getChildCount(); i++) {
				FileTreeNode subNode = (ServerFileTreeNode) pNode.getChildAt(i);
				if (subNode.getSelectedState() != 1)
					allSelected = false;
				if (subNode.getSelectedState() > tempState) {
					tempState = subNode.getSelectedState();
				}
			}

			// some but not all children selected: partly selected
			if (tempState == 1 && allSelected == false) {
				tempState = 2;
			}

			pNode.setSelectedState(tempState);

			node = pNode;
		}
	}

	protected void nodeChanged(FileTreeNode node) {
		if (node != null) {
			((DefaultTreeModel) tree.getModel()).nodeChanged(node);
		}
	}

	class mTree_mouseAdapter implements MouseListener {
		/**
		 * A left double-click marks the node and its loaded descendants as selected, recomputes
		 * the ancestors, selects the row and records its server path.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			if (e.getClickCount() != 2) {
				return;
			}
			// Closest path, so a double-click beside a row still reaches the nearest node.
			TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			FileTreeNode node = (ServerFileTreeNode) path
					.getLastPathComponent();
			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				GV.selectServer = node.getServerName();
			}

			byte newState = 1;

			node.setSelectedState(newState);
			setChildrenState(node, newState);
			FileTreeNode tempNode = node;
			updateParentStates(tempNode);
			nodeChanged(node);
			tree.setSelectionPath(path);
			selectedPath = GV.getServerPath(node);
		}

		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			// Exact hit test: a press outside every row does nothing. Presses with any mouse
			// button reach this point.
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			FileTreeNode node = (ServerFileTreeNode) path
					.getLastPathComponent();

			int x = e.getX();

			// The icon band is 22 pixels wide and is indented 20 pixels per tree level; for a
			// level 2 node, x from 41 to 61 toggles.
			int level = node.getLevel();
			// click on the check icon in front of the node toggles its state
			if (x < 22 + level * 20
					&& x > level * 20) {
				byte oldState = node.getSelectedState();
				byte newState = 0;

				// 0 becomes 1, while both 1 and the partly selected 2 become 0, so a press on a
				// partly selected node clears its whole loaded subtree.
				switch (oldState) {
				case 0:
					newState = 1;
					break;

				case 1:
					newState = 0;
					break;

				case 2:
					newState = 0;

				}

				node.setSelectedState(newState);
				setChildrenState(node, newState);

				FileTreeNode tempNode = node;
				updateParentStates(tempNode);
				nodeChanged(node);
			}
			// Server and path are recorded on every press, whether or not the state toggled.
			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				GV.selectServer = node.getServerName();
			}
			selectedPath = GV.getServerPath(node);
		}

		/**
		 * Right button only: selects the nearest row and records its server path without changing
		 * any check state.
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}

			TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			tree.setSelectionPath(path);
			FileTreeNode node = (ServerFileTreeNode) path
					.getLastPathComponent();
			if (node.getUserObject() instanceof Server
					|| node.getUserObject() instanceof FileInfo) {
				GV.selectServer = node.getServerName();
			}
			selectedPath = GV.getServerPath(node);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}

}
