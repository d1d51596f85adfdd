/*
 * A modal dialog that lets the user choose a ctx file, load its group table and tick the tables to
 * import into a logic metadata model. Choosing the file builds a checkbox tree of tables, and
 * clicking a node shows that table in an editor on the right. Edits are written back into the node
 * that was last shown before another node is picked or OK is pressed. On OK, the file name is
 * checked, the ticked tables are collected, and any names that already exist must be confirmed.
 * The caller then reads getOption, getTableList and getSameNamedTables.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dw.GroupTable;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.base.CtxTableTree;
import com.brirotec.ide.dfx.query.base.TableCtxField;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.CheckBoxTreeNode;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DialogAddCtx extends JDialog
	implements ActionListener
{
	private static final long serialVersionUID = 1L;

		private static MessageManager mm = IdeGtmMessage.get();

	

	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	private JCheckBox jBSubDir = new JCheckBox();
	private JRadioButton jRBCover = new JRadioButton();
	private JRadioButton jRBRename = new JRadioButton();
	private JPanel panelButton = new JPanel();

	private JLabel labelFile = new JLabel();
	private JTextField textFile = new JTextField();
	private JButton jBFile = new JButton();
	private JPanel panelFile = new JPanel();
	
	JPanel panelCenter = new JPanel();
	JSplitPane jSPMain = new JSplitPane();		//分割两边中间可调节大小
	JScrollPane jSPTable = new JScrollPane();	//根据大小自动出现滚动条
	CtxTableTree treeTable;
	TableCtxField tableField = new TableCtxField();

	/**
	 * Stays -1 unless OK passes the file check and any duplicate-name prompt, after which it holds
	 * JOptionPane.OK_OPTION.
	 */
	private int m_option = -1;
	private LogicMetaData lmd;
	/**
	 * Names that count as already present; a selected table whose name is in here is reported as a
	 * duplicate.
	 */
	private Vector<String> existTables;
	/**
	 * Node whose table is currently shown in tableField, so edits made there can be stored back
	 * into it.
	 */
	private CheckBoxTreeNode lastSelectedNode;
	/**
	 * Rebuilt on each OK press; stays null until then.
	 */
	private Vector<String> sameNamedTables; 
	List<Table> tableList;
	/**
	 * Group table from the most recently chosen file, kept so the tree can be rebuilt from it
	 * later.
	 */
	private GroupTable gt;

	public int getOption()
	{
		return m_option;
	}
	/** The tables of lmd count as existing. */
	public DialogAddCtx(LogicMetaData lmd) {
		// The vector passed to the other constructor is the one stored in existTables, so names
		// added here after init are still seen by the duplicate check.
		this(lmd, new Vector<String>());
		if (lmd.getTableList() != null) for (Table t : lmd.getTableList()) existTables.add(t.getName());
	}

	public DialogAddCtx(LogicMetaData lmd,Vector<String> existTables)
	{
		super(GV.appFrame,mm.getMessage("dialogaddctx.importfile"), true);
		this.lmd = lmd;
		this.existTables = existTables;
		try
		{
			// resetText must follow init, because init sets literal captions that resetText
			// replaces with localized messages.
			init();
			resetText();
			setSize(800, 600);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		}
		catch (Exception e)
		{
			// Any failure during setup is only shown, so the dialog is still built and may be
			// partly laid out.
			GM.showException(e);
		}
	}

	private void resetText() {
		setTitle(mm.getMessage("dialogaddctx.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBSubDir.setText(mm.getMessage("dialogaddctx.subtable"));
		labelFile.setText(mm.getMessage("dialogaddctx.ctxfile"));
		jBFile.setText(mm.getMessage("dialogaddctx.select"));
	}

	private void init()
	{

		getContentPane().setLayout(new BorderLayout());
		jBOK.setText("确定(O)");
		jBOK.setMnemonic('O');
		jBOK.addActionListener(this);
		
		jBCancel.setText("取消(C)");
		jBCancel.setMnemonic('C');
		jBCancel.addActionListener(this);

	
		jBSubDir.setSelected(false);
		jBSubDir.setText("是否加载附表的附表(L)");
		jBSubDir.setMnemonic('L');

		
		JLabel reLabel = new JLabel("与已存在的表重名时：");
		jRBCover.setText("覆盖原表");
		jRBRename.setText("重命名新表");
		jRBCover.setToolTipText(mm.getMessage("dialogaddctx.coverold"));
		jRBRename.setToolTipText(mm.getMessage("dialogaddctx.renametooltip"));
		
		panelButton.setLayout(new VFlowLayout());
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		
		jBSubDir.setSelected(false);
		getContentPane().add(panelButton, BorderLayout.EAST);

		panelCenter.setLayout(new BorderLayout());

		panelFile.setLayout(new GridBagLayout());
		panelFile.add(labelFile, GM.getGBC(1,1));
		panelFile.add(textFile, GM.getGBC(1,2,true));
		panelFile.add(jBFile, GM.getGBC(1,3));
		jBFile.addActionListener(this);
		panelCenter.add(panelFile, BorderLayout.NORTH);

		
		treeTable = new CtxTableTree(lmd);
		// Each click stores the previous table's edits, toggles the clicked node's checkbox and
		// shows its table in the editor.
		treeTable.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					// This must run before lastSelectedNode is reassigned, or the editor's changes
					// would be lost or stored on the wrong node.
					saveOldNode();
					JTree tree = (JTree) e.getSource();
					int x = e.getX();
					int y = e.getY();
					int row = tree.getRowForLocation(x, y);
					TreePath path = tree.getPathForRow(row);

					if (path != null) {
						CheckBoxTreeNode node = (CheckBoxTreeNode) path.getLastPathComponent();
						lastSelectedNode = node;
						
						if (node != null) {
							// A click anywhere on the row flips the tick, so clicking the same
							// node twice unticks it again.
							boolean isSelected = !(node.isSelected());
							node.setSelected(isSelected);
							
							((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
							
							Table table = (Table) node.getUserObject();
							
							tableField.setTable(table);
						}else{
							tableField.setTable(null);
						}		
					}
				}
			});
		
		
		jSPTable.getViewport().add(treeTable);
		jSPMain.setOneTouchExpandable(true);
		jSPMain.setDividerSize(5);
		jSPMain.setOrientation(JSplitPane.HORIZONTAL_SPLIT);

		jSPMain.add(jSPTable, JSplitPane.LEFT);
		jSPMain.add(tableField, JSplitPane.RIGHT);
		jSPMain.setDividerLocation(300);
		panelCenter.add(jSPMain,BorderLayout.CENTER);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
	}
	
	/**
	 * Copies the table in the editor back into the last shown node and refreshes that node in the
	 * tree.
	 */
	private void saveOldNode(){
		Table t = tableField.getTable();
		
		if(lastSelectedNode!=null &&t!=null){
			lastSelectedNode.setUserObject(t);//保存变动
			}
		
		DefaultTreeModel treeModel=(DefaultTreeModel) treeTable.getModel();
		treeModel.nodeStructureChanged(lastSelectedNode);
	}

	protected void close() {
		GM.setWindowDimension(this);
		dispose();
	}

	protected boolean checkFile() {
		String fileName = textFile.getText();
		if (!StringUtils.isValidString(fileName)) {
			GM.showException(mm.getMessage("dialogaddctx.nofile"));
			return false;
		}
		String extName = "ctx";
		// Compares the text after the last dot with "ctx", ignoring case, so "D:/x/sales.CTX"
		// passes. With no dot, lastIndexOf gives -1 and the whole name is compared.
		if (!extName.equalsIgnoreCase(fileName.substring(fileName.lastIndexOf('.') + 1))) {
			GM.showException(mm.getMessage("dialogaddctx.filetypeerror"));
			return false;
		}
		return true;
	}
	
	public Vector<String> getSameNamedTables(){
		// The empty vector returned before OK is not stored, so each such call returns a new one.
		if(sameNamedTables==null){
			return new Vector<String>();
		}
		return sameNamedTables;
	}
	public List<Table> getTableList(){
		if(tableList==null){
			tableList = new ArrayList<Table>();
		}
		return tableList;
	}

	
	/**
	 * Turns every ticked node into a Table and gives an unnamed table its node title as its name.
	 * For example, with existTables [orders] and ticked tables orders and items, both go into
	 * tableList and only orders goes into sameNamedTables.
	 */
	private List<Table> calcuteTableList() {
		tableList = new ArrayList<Table>();
		List<CheckBoxTreeNode> nodeList = treeTable.getSelectedNodes();
		sameNamedTables = new Vector<String>();
		for(CheckBoxTreeNode node:nodeList){
			Table t = (Table) node.getUserObject();
			if(!StringUtils.isValidString(t.getName())){
				t.setName(node.getTitle());//未命名时以节点标题为表名
			}
			if (existTables.contains(t.getName())) {
				sameNamedTables.add(t.getName());
			}
			tableList.add(t);
		}
		return tableList;
	}

	public boolean coverOrRename() { 
		return false;
	}

	/**
	 * 处理按钮事件
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if (o == jBOK)
		{
			if (!checkFile()) {return;}
			// Stores the open edits just as saveOldNode does, so changes to the last shown table
			// are included in the import.
			Table t = tableField.getTable();
			if(lastSelectedNode!=null &&t!=null){
				lastSelectedNode.setUserObject(t);
			}
			
			calcuteTableList();
			// Any clash needs confirmation; OK keeps the clashing tables in tableList and goes on
			// to close the dialog.
			if (sameNamedTables.size() > 0) {
				int option = JOptionPane.showConfirmDialog(null,
						mm.getMessage("dialogaddctxdirectory.duplicatefilename", sameNamedTables.toString()),
						mm.getMessage("dialogaddctxdirectory.duplicateprompt"),
						JOptionPane.OK_CANCEL_OPTION);
				// Cancel, or closing the prompt, keeps the dialog open with m_option unchanged.
				if (option != JOptionPane.OK_OPTION)
				{
					return;
				}
			}
			// Reached when there are no clashes or the user has confirmed them.
			m_option = JOptionPane.OK_OPTION;
			close();
		}
		else if (o == jBCancel)
		{
			close();
		}
		
		else if (o == jBFile) {
				// A cancelled choice or a missing file returns with the tree and the text field
				// unchanged.
				File file = GM.dialogSelectFile("ctx", GV.lastDirectory, mm.getMessage("menu.file.open"), "", this);
				if(file==null || !file.exists()){
					return;
				}
				else {
					String path = file.getAbsolutePath();
					textFile.setText(path);
					try {
						gt = GMGtm.createGroupTable(file, new Context());
						boolean importOrNot = true;
						// If a password prompt is not confirmed with OK, the tree and editor are
						// cleared below, but the path stays in the text field.
						if(gt.hasPassword())
						{
							DialogInputPassword inputPwd = new DialogInputPassword(gt);
							inputPwd.setVisible(true);
							if(inputPwd.getOption()!=JOptionPane.OK_OPTION){
								importOrNot = false;
								GM.showException(mm.getMessage("dialogaddctxdirectory.passworderror"));
							}
						}
						if(importOrNot){
							treeTable.setGroupTable(gt,jBSubDir.isSelected());
							
							// The editor shows the tree's current selection, or the root node when
							// nothing is selected.
							TreePath p = treeTable.getSelectionPath();
							if(p!=null){
								lastSelectedNode=(CheckBoxTreeNode) 
										p.getLastPathComponent();
								tableField.setTable((Table) lastSelectedNode.getUserObject());
							}else{
								if(gt!=null){
									lastSelectedNode = (CheckBoxTreeNode) treeTable.getModel().getRoot();
									tableField.setTable((Table) lastSelectedNode.getUserObject());
								}
							}
						}else{
							// Clears both panes so that no tables from the locked file can be
							// ticked.
							treeTable.setGroupTable(null,false);
							tableField.setTable(null);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						GM.showException(e1);
					}
			}
		}else if(o == jBSubDir){
			// The tree is rebuilt from gt with the sub-table setting only when the file text field
			// holds no valid string.
			if(StringUtils.isValidString(textFile.getText())){
				return;
			}else{
				treeTable.setGroupTable(gt,jBSubDir.isSelected());
			}
		}
	}
}
