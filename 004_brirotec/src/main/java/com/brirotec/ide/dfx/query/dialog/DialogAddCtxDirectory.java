/*
 * A modal dialog for importing the tables in the ctx files of a chosen directory, optionally
 * searching subdirectories and narrowing the list by a file-name key. Choosing a directory or
 * toggling the subdirectory box runs loadDirectory, which refills fileSelect and previews the
 * selected file's fields in treeTable. Moving the row in fileSelect previews the new row through
 * showSelect, except while preventChange is set. OK runs calcuteTableList over every selected
 * file, asks the user to confirm when a table name is already in existNames, and then sets the
 * option. Callers read getOption and then getTableList.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dw.GroupTable;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.base.CtxTableTree;
import com.brirotec.ide.dfx.query.base.FileSelect;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/*
 * 导入ctx物理表文件夹下选中的物理表
 */
public class DialogAddCtxDirectory extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static MessageManager mm = IdeGtmMessage.get();
	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();

	private JCheckBox jCBSubDir = new JCheckBox(mm.getMessage("dialogaddctxdirectory.getsubdir"));
	private JCheckBox jCBDetail = new JCheckBox(mm.getMessage("dialogaddctxdirectory.loadattachedtable"));

	private JPanel panelButton = new JPanel();

	private JLabel labekDir = new JLabel(mm.getMessage("dialogaddctxdirectory.selectdirectory"));
	private JTextField textDir = new JTextField();
	private JButton jBDir = new JButton(mm.getMessage("public.select"));
	private JPanel panelDir = new JPanel();

	JPanel panelCenter = new JPanel();
	JSplitPane jSPMain = new JSplitPane();

	/**
	 * Row changes switch the preview to the new file; the preventChange guard keeps them from
	 * opening files while the constructor is building the dialog.
	 */
	FileSelect fileSelect = new FileSelect() {

		private static final long serialVersionUID = 1L;

		@Override
		public void rowChanged(int oldRow, int newRow) {
			if (preventChange) {
				return;
			}
			saveSelect(oldRow);
			showSelect(newRow);
		}

	};

	JLabel labelFileKey = new JLabel(mm.getMessage("dialogaddctxdirectory.filenamekey"));
	JTextField textFileKey = new JTextField();

	JScrollPane jSlPTable = new JScrollPane();// 字段树面板
	CtxTableTree treeTable;// 字段树

	/**
	 * Metadata used both to build the field tree and to turn each selected file into Table
	 * objects.
	 */
	private LogicMetaData lmd;
	/**
	 * Names that already exist; calcuteTableList checks each new table name against them.
	 */
	private Vector<String> exisNames;
	private boolean preventChange = false;// 选择文件上一个与下一个之间是否可以自动显示已保存设置
	private Map<String, List<String>> selectTables = new HashMap<String, List<String>>();
	/**
	 * Stays -1 unless OK completes, so closing any other way reads as not confirmed.
	 */
	private int m_option = -1;

	public int getOption() {
		return m_option;
	}

	/**
	 * preventChange is set before init and cleared in finally, even if init throws, so row events
	 * fired during setup open no files. Exceptions are shown to the user, not rethrown, so the
	 * caller still gets the dialog object.
	 */
	public DialogAddCtxDirectory(Vector<String> existNames, LogicMetaData md) {
		super(GV.appFrame, mm.getMessage("dialogaddctxdirectory.importdirectory"), true);
		try {
			lmd = md;
			exisNames = existNames;

			preventChange = true;

			init();
			resetText();
			this.setSize(800, 600);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception e) {
			GM.showException(e);
		} finally {
			preventChange = false;
		}
	}

	private void resetText() {
	}

	private void init() {
		this.getContentPane().setLayout(new BorderLayout());
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.setMnemonic('O');
		jBOK.addActionListener(this);
		jBCancel.setText(mm.getMessage("public.cancel"));
		jBCancel.setMnemonic('C');
		jBCancel.addActionListener(this);
		jCBSubDir.addActionListener(this);
		jCBDetail.addActionListener(this);
		jCBSubDir.setSelected(false);
		jCBDetail.setSelected(false);

		// 右边按钮设置
		panelButton.setLayout(new VFlowLayout());
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		// 加这条分割线就像MENU一样
		panelButton.add(new JLabel()); // SEPARATOR
		panelButton.add(jCBSubDir);
		this.getContentPane().add(panelButton, BorderLayout.EAST);

		// 正中loading
		panelCenter.setLayout(new BorderLayout());
		panelDir.setLayout(new GridBagLayout());
		panelDir.add(labekDir, GM.getGBC(1, 1));
		panelDir.add(textDir, GM.getGBC(1, 2, true));
		panelDir.add(jBDir, GM.getGBC(1, 3));
		jBDir.addActionListener(this);

		panelDir.add(labelFileKey, GM.getGBC(2, 1));
		GridBagConstraints gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 2;
		// Each key release reapplies the filter; a blank key becomes null. The list is reloaded
		// with reset false and selectExist true, but the field tree is not refreshed here.
		textFileKey.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				String key = textFileKey.getText();
				if (!StringUtils.isValidString(key)) {
					key = null;
				}
				fileSelect.setFilter(key);

				String dir = textDir.getText();
				fileSelect.setSubDir(jCBSubDir.isSelected());
				fileSelect.setDirectory(dir, false, true);
			}
		});
		panelDir.add(textFileKey, gbc);
		panelCenter.add(panelDir, BorderLayout.NORTH);

		fileSelect.setExistNames(exisNames);
		treeTable = new CtxTableTree(lmd);
		jSlPTable.getViewport().add(treeTable);

		jSPMain.setOneTouchExpandable(true);
		jSPMain.setDividerSize(5);
		jSPMain.setOrientation(JSplitPane.HORIZONTAL_SPLIT); // 构造函数有默认方向
		jSPMain.setLeftComponent(fileSelect);
		jSPMain.setRightComponent(jSlPTable);
		jSPMain.setDividerLocation(300);
		panelCenter.add(jSPMain, BorderLayout.CENTER);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);

	}

	/**
	 * Opens the group table at the row's source path with a fresh Context and keeps it in gt,
	 * which the detail checkbox handler later tests. A password-protected table asks for its
	 * password; unless the answer is OK, the tree is cleared instead. On IOException the trace is
	 * printed, the error is shown, and the tree keeps its previous content.
	 */
	protected void showSelect(int newRow) {
		if (newRow < 0) {// 无选择
			return;
		}
		FileSetConfig fsc = fileSelect.getSelectedRow(newRow);
		if (fsc == null) {// 配置为空，一般不会发生
			return;
		}
		String pt = fsc.getSource();
		try {
			gt = GMGtm.createGroupTable(pt, new Context());
			boolean importOrNot = true;
			if (gt.hasPassword()) {
				DialogInputPassword inputPwd = new DialogInputPassword(gt);
				inputPwd.setVisible(true);
				if (inputPwd.getOption() != JOptionPane.OK_OPTION) {// 加密表且未确认密码则不显示字段
					importOrNot = false;
				}
			}
			if (importOrNot) {
				treeTable.setGroupTable(gt, jCBDetail.isSelected());
			} else {
				treeTable.setGroupTable(null, jCBDetail.isSelected());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			GM.showException(e1);
		}

	}

	protected void saveSelect(int oldRow) {
	}

	/**
	 * Returns the list built by the last calcuteTableList, or an empty list if that has never run.
	 */
	public List<Table> getTableList() {
		if (tableList == null) {
			tableList = new ArrayList<Table>();
		}
		return tableList;
	}

	private List<Table> tableList;

	/**
	 * Rebuilds tableList and sameNamedTables from scratch on each call. With no selection indexes
	 * it returns null, though tableList is already reset to empty. Tables whose names exist are
	 * still added and only recorded. Example: files giving A,B and C with B existing yield
	 * tableList [A,B,C] and sameNamedTables [B].
	 */
	public List<Table> calcuteTableList() {
		tableList = new ArrayList<Table>();
		sameNamedTables = new Vector<String>();
		int[] selectIndexs = fileSelect.getSelectedIndexes();
		if (selectIndexs == null) {
			return null;
		}
		// The detail checkbox decides whether attached sub-tables are loaded along with each main
		// table.
		boolean isLoadSubTable = jCBDetail.isSelected();
		for (int i = 0; i < selectIndexs.length; i++) {
			FileSetConfig fsc = fileSelect.getConfig(selectIndexs[i]);
			String source = fsc.getSource();
			List<Table> stl = GMGtm.getTableFromGroupTable(lmd, source, isLoadSubTable);
			if (stl != null) {
				for (Table table : stl) {
					if (exisNames.contains(table.getName())) {
						sameNamedTables.add(table.getName());
					}
				}
				tableList.addAll(stl);
			}
		}
		return tableList;
	}

	/**
	 * Saves the window size before disposing.
	 */
	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * The tree is cleared first so no stale preview stays when nothing ends up selected. Only the
	 * ctx extension is listed. The currently selected row is then previewed the same way
	 * showSelect does it, including the password prompt.
	 */
	private void loadDirectory(boolean reset, boolean selectExist) {
		treeTable.setGroupTable(null, false);
		diretory = textDir.getText();
		fileSelect.setFileTypeFilter(new String[] { "ctx" });
		fileSelect.setSubDir(jCBSubDir.isSelected());
		fileSelect.setDirectory(diretory, reset, selectExist);
		int selectRow = fileSelect.getSelectedRow();
		if (selectRow < 0) {// 无选择
			return;
		}
		FileSetConfig fsc = fileSelect.getSelectedRow(selectRow);
		if (fsc == null) {// 配置为空，一般不会发生
			return;
		}
		String pt = fsc.getSource();
		try {
			gt = GMGtm.createGroupTable(pt, new Context());
			boolean importOrNot = true;
			if (gt.hasPassword()) {
				DialogInputPassword inputPwd = new DialogInputPassword(gt);
				inputPwd.setVisible(true);
				if (inputPwd.getOption() != JOptionPane.OK_OPTION) {// 加密表且未确认密码则不显示字段
					importOrNot = false;
				}
			}
			if (importOrNot) {
				treeTable.setGroupTable(gt, jCBDetail.isSelected());
			} else {
				treeTable.setGroupTable(null, jCBDetail.isSelected());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			GM.showException(e1);
		}

	}

	/**
	 * Last directory taken from the text field or from the chooser.
	 */
	private String diretory = "";
	/**
	 * Last group table opened for preview; it is set even when the password was declined.
	 */
	private GroupTable gt;

	/**
	 * OK needs a non-blank directory. Tables whose names already exist are only reported. Any
	 * answer to that prompt other than OK, closing its window included, aborts.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == jBOK) {
			if (!StringUtils.isValidString(textDir.getText())) {
				GM.showException(mm.getMessage("dialogaddctxdirectory.notselectdirectory"));
				return;
			}
			calcuteTableList();
			// Any answer but OK, including closing the prompt, leaves the dialog open with the
			// option unchanged.
			if (sameNamedTables.size() > 0) {
				int option = JOptionPane.showConfirmDialog(null,
						mm.getMessage("dialogaddctxdirectory.duplicatefilename", sameNamedTables),
						mm.getMessage("dialogaddctxdirectory.duplicateprompt"), JOptionPane.OK_CANCEL_OPTION);
				if (option != JOptionPane.OK_OPTION) {
					return;
				}
			}

			m_option = JOptionPane.OK_OPTION;
			close();
		} else if (o == jBCancel) {
			close();
		} else if (o == jCBSubDir) {
			loadDirectory(false, true);
		} else if (o == jCBDetail) {
			// Re-expands sub-tables only after some table has been opened.
			if (gt != null) {
				treeTable.loadSub(jCBDetail.isSelected());
			}
		} else if (o == jBDir) {
			// The chooser starts at GV.lastDirectory. A new directory reloads with reset true and
			// selectExist false, while the subdirectory toggle keeps the current selection.
			diretory = GM.dialogSelectDirectory(GV.lastDirectory,
					mm.getMessage("DialogAddTableSelectFile.selectdir"),
					mm.getMessage("DialogAddTableSelectFile.selectdir"), this);
			if (StringUtils.isValidString(diretory)) {
				textDir.setText(diretory);
				loadDirectory(true, false);
			}
		}
	}

	/**
	 * Null until calcuteTableList first runs, which the OK branch always does before reading it.
	 */
	private Vector<String> sameNamedTables;

}
