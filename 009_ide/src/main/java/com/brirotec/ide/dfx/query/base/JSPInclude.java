/*
 * A split pane that keeps an ordered list of included files in a table on the left and places the
 * given tree component on the right. Each row holds a file path and a hidden data cell with the
 * object that the subclass's loadData builds from that path. Choosing or editing a path loads that
 * row, stores the result and then runs prepareInclude. prepareInclude checks each loaded object
 * against fileType and, for "glmd", prepares the first one. The shared suppressRefresh flag stops
 * table callbacks from reloading, flagging changes or redisplaying while rows are bulk-edited or
 * moved.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.ImageIconEditor;
import com.brirotec.ide.dfx.query.swing.ImageIconRenderer;
import com.brirotec.ide.dfx.query.swing.JTableEx;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;

public abstract class JSPInclude extends JSplitPane {
	private static final long serialVersionUID = 1L;
	
	private MessageManager messages = IdeGtmMessage.get();
	
	/**
	 * Column indices follow the header array passed to fileTable, so index 0 is the row-number
	 * column; COL_DATA is hidden in initUi but still holds each row's loaded object.
	 */
	protected final int COL_FILE = 1;
	protected final int COL_SELECT = 2;
	protected final int COL_REFRESH = 3;
	protected final int COL_EDIT = 4;
	protected final int COL_DATA = 5;
	/**
	 * While true, the table's setValueAt and rowfocusChanged hooks and showSelectedData return
	 * early, so bulk edits neither mark changes nor reload or redisplay rows.
	 */
	private boolean suppressRefresh = false;
	
	private final String indexColumnName = messages.getMessage("tableselectname.index");
	private final String fileColumnName = messages.getMessage("dialoginclude.filename");
	private final String selectColumnName = messages.getMessage("dialoginclude.selectfile");
	private final String refreshColumnName = "重载";
	private final String editColumnName = "编辑";
	private final String dataColumnName = "TITLE_DATA";
	
	private JTableEx fileTable = new JTableEx(new String[]{indexColumnName, fileColumnName, selectColumnName, refreshColumnName, editColumnName, dataColumnName}) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			// When isItemDataChanged reports no change, nothing is stored or notified.
			if (!isItemDataChanged(row, column, aValue)) return;
			super.setValueAt(aValue, row, column);
			if (suppressRefresh) return;
			setDataChange();
			switch (column) {
			// Other columns only store the value and mark the data changed.
			case COL_FILE:
				// A changed file name reloads the row's data
				loadRowData(row, false);
				prepareInclude();
				break;
			}
		}
		
		// A double click on the file cell opens the file chooser for that row; other columns
		// ignore it.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case COL_FILE:
				selectFile(row);
			}
		}
		
		public void rowfocusChanged(int oldRow, int newRow) {
			if (suppressRefresh) return;
			showSelectedData();
		}
	};
	private ITreeLogic treeLogic = null;
	private JButton addButton = GMGtm.getIconButton((byte) 1);
	private JButton removeButton = GMGtm.getIconButton((byte) 2);
	private JButton upButton = GMGtm.getIconButton((byte) 3);
	private JButton downButton = GMGtm.getIconButton((byte) 4);
	
	private final String fileType;

	/**
	 * fileType is passed to the file dialog and picks the type check in prepareInclude; treeLogic
	 * becomes the right-hand component.
	 */
	public JSPInclude(ITreeLogic jTree, String fileType) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		this.treeLogic = jTree;
		this.fileType = fileType;
		initUi();
	}

	public abstract void setDataChange();
	
	public boolean isValidData() {
		// Commits any cell still being edited so the check sees the typed text.
		fileTable.acceptText();
		String message = fileTable.getVerifyColumnMessage(COL_FILE, fileColumnName.toLowerCase());
		if (message != null) {
			fileTable.showErrorMessage(message);
			return false;
		}
		return true;
	}
	
	public abstract Object loadData(String fileName) throws Exception;

	public abstract void showData(Object data);
	
	/**
	 * Returns null, not an empty list, when there are no rows; otherwise it returns every row's
	 * path in table order, blank cells included, e.g. rows "a" and "b" give [a, b].
	 */
	public List<String> getIncludes() {
		fileTable.acceptText();
		int rowCount = fileTable.getRowCount();
		if (rowCount == 0) return null;
		List<String> includes = new ArrayList<String>();
		for (int i = 0; i < rowCount; i++) {
			includes.add((String) fileTable.data.getValueAt(i, COL_FILE));
		}
		return includes;
	}
	
	/**
	 * Clears the table and the view first, so a null or empty list leaves the pane empty.
	 */
	public void setIncludes(List<String> includes) {
		fileTable.acceptText();
		fileTable.clearSelection();
		fileTable.removeAllRows();
		showData(null);
		if (includes == null || includes.isEmpty()) return;
		
		try {
			// Per-row loads run with suppression on, so each row is not shown as it loads, and
			// load failures are only printed because showException is false.
			suppressRefresh = true;
			for (int i = 0; i < includes.size(); i++) {
				String includeFile = includes.get(i);
				int row = fileTable.addRow();
				fileTable.data.setValueAt(includeFile, row, COL_FILE);
				Object data = loadRowData(row, false);
				if (data != null) {
					fileTable.data.setValueAt(data, row, COL_DATA);
				}
			}
		} finally {
			suppressRefresh = false;
		}
		
		// Runs once after all rows are filled, rather than once per row.
		prepareInclude();
		showSelectedData();
	}
	
	/**
	 * Rows whose data cell is null are skipped. The first loaded row whose type does not match
	 * fileType shows a message with its 1-based row number and ends the method, e.g. a Dictionary
	 * on row 2 under "glmd" reports row 2 and prepares nothing.
	 */
	public void prepareInclude() {
		Object firstData = null;
		int rowCount = fileTable.getRowCount();
		List<String> includes = new ArrayList<String>();
		for (int i = 0; i < rowCount; i++) {
			Object data = fileTable.data.getValueAt(i, COL_DATA);
			if (data == null) continue;
			
			if(fileType == "glmd"){
				if (!(data instanceof LogicMetaData)) {
					GM.showException("第" + (i + 1) + "行文件格式不正确，请选择元数据文件。");
					return;
				}
			}else if(fileType == "gdct"){
				if (!(data instanceof Dictionary)) {
					GM.showException("第" + (i + 1) + "行文件格式不正确，请选择字典文件。");
					return;
				}
			}else if(fileType == "gvsb"){
				if (!(data instanceof Visibility)) {
					GM.showException("第" + (i + 1) + "行文件格式不正确，请选择可视文件。");
					return;
				}
			}
			// Under "glmd" the first loaded row is kept for prepare; later loaded rows, and every
			// loaded row for other types, add their valid path to includes.
			if (firstData == null && fileType == "glmd") {
				firstData = data;
			} else {
				Object filePath = fileTable.data.getValueAt(i, COL_FILE);
				if (StringUtils.isValidString(filePath)) includes.add((String) filePath);
			}
		}

		if (fileType == "glmd") {
			if (firstData != null) {
				LogicMetaData lmd = (LogicMetaData) firstData;
				try {
					lmd.prepare();
				} catch (Exception e) {
					GM.showException(e);
				}
			}
		}else if(fileType == "gdct"){
			Dictionary dct = (Dictionary)getData();
		}else if(fileType == "gvsb"){
			Visibility vsb = (Visibility)getData();
		}
		
	}
	
	public abstract Object getData();
	
	/**
	 * Always returns true, so the add button handler always marks a change and reruns
	 * prepareInclude.
	 */
	public boolean addRow() {
		suppressRefresh = true;
		int r = fileTable.addRow();
		GMGtm.scrollTableRowToVisible(fileTable, r);
		suppressRefresh = false;
		showSelectedData();
		return true;
	}

	/**
	 * Returns false without a selected row or without a Yes answer. On success it marks the change
	 * itself, and the button handler does so again.
	 */
	public boolean removeRow() {
		if (fileTable.getSelectedRow() < 0) {
			JOptionPane.showMessageDialog(GV.appFrame, "请选择要删除的元数据文件。");
			return false;
		}
		int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除导入的元数据文件吗？", "删除", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) return false;

		suppressRefresh = true;
		boolean isDelete = fileTable.deleteSelectedRows();
		suppressRefresh = false;
		if (isDelete) {
			setDataChange();
			showSelectedData();
		}
		return isDelete;
	}

	public boolean rowUp() {
		// Counts as moved when shiftUp returns a value above -1; the flag is reset in finally even
		// if the shift throws.
		try {
			suppressRefresh = true;
			return fileTable.shiftUp() > -1;
		} finally {
			suppressRefresh = false;
		}
	}

	public boolean rowDown() {
		try {
			suppressRefresh = true;
			return fileTable.shiftDown() > -1;
		} finally {
			suppressRefresh = false;
		}
	}
	
	/**
	 * Clears the view first, so when no row is selected the view stays empty.
	 */
	private void showSelectedData() {
		if (suppressRefresh) return;
		showData(null);
		int row = fileTable.getSelectedRow();
		if (row < 0) return;
		Object data = fileTable.data.getValueAt(row, COL_DATA);
		showData(data);
	}
	
	private boolean selectFile(int row) {
		fileTable.acceptText();
		
		// A negative row or a cancelled dialog returns false and changes nothing.
		if (row < 0) return false;
		File f = null;
		f = GM.dialogSelectFile(this.fileType);
		if(f==null) return false;
		
		// The path is stored as an absolute path, and load errors for a chosen file are shown to
		// the user.
		fileTable.data.setValueAt(f.getAbsolutePath(), row, COL_FILE);
		fileTable.acceptText();
		loadRowData(row, true);
		setDataChange();
		prepareInclude();
		return true;
	}
	
	/**
	 * A blank path returns null and leaves the data cell unchanged. A load that throws stores
	 * null, so data from the row's previous file is cleared rather than kept.
	 */
	private Object loadRowData(int row, boolean showException) {
		fileTable.acceptText();
		if (row < 0) return null;
		
		Object fileName = fileTable.data.getValueAt(row, COL_FILE);
		if (!StringUtils.isValidString(fileName)) return null;
		
		String includeFile = (String) fileName;
		Object data = null;
		try {
			data = loadData(includeFile);
		} catch (Exception e) {
			if (showException) {
				GM.showException(e);
			} else {
				e.printStackTrace();
			}
		}
		fileTable.data.setValueAt(data, row, COL_DATA);
		showSelectedData();
		return data;
	}
	
	/**
	 * Each of the three icon columns gets an ImageIconEditor whose clicked() acts on editingRow,
	 * the row being clicked.
	 */
	private void initUi() {
		if (ConfigOptions.getHeaderColor() != null) {
			fileTable.setSelectionBackground(ConfigOptions.getHeaderColor());
		}
		GMGtm.initTable(fileTable);
		
		TableColumn tc = fileTable.getColumn(COL_SELECT);
		ImageIcon ii = GM.getMenuImageIcon("open");
		tc.setCellEditor(new ImageIconEditor(ii) {
			private static final long serialVersionUID = 1L;

			protected void clicked() {
				selectFile(editingRow);
			}
		});
		tc.setCellRenderer(new ImageIconRenderer(new JLabel(ii)));
		
		tc = fileTable.getColumn(COL_REFRESH);
		ii = GM.getMenuImageIcon("refresh");
		tc.setCellEditor(new ImageIconEditor(ii) {
			private static final long serialVersionUID = 1L;
			// Reload needs a path, then reloads with errors shown; unlike selectFile it does not
			// mark a change or rerun prepareInclude.
			protected void clicked() {
				Object includeFile = fileTable.data.getValueAt(editingRow, COL_FILE);
				if (!StringUtils.isValidString(includeFile)) {
					JOptionPane.showMessageDialog(GV.appFrame, "请选择要重载的文件。");
					return;
				}
				loadRowData(editingRow, true);
			}
		});
		tc.setCellRenderer(new ImageIconRenderer(new JLabel(ii)));
		
		tc = fileTable.getColumn(COL_EDIT);
		ii = GM.getMenuImageIcon("editvisible");
		tc.setCellEditor(new ImageIconEditor(ii) {
			private static final long serialVersionUID = 1L;
			// Opens the row's path in the application frame's sheet editor.
			protected void clicked() {
				Object includeFile = fileTable.data.getValueAt(editingRow, COL_FILE);
				if (!StringUtils.isValidString(includeFile)) {
					JOptionPane.showMessageDialog(GV.appFrame, "请选择要编辑的文件。");
					return;
				}
				GV.appFrame.openSheetFile((String) includeFile);
			}
		});
		tc.setCellRenderer(new ImageIconRenderer(new JLabel(ii)));
		
		// Hidden only in the view; the loaded objects stay in the model and are read through
		// fileTable.data.
		fileTable.setColumnVisible(dataColumnName, false);
		fileTable.setColumnFixedWidth(COL_SELECT, 40);
		fileTable.setColumnFixedWidth(COL_REFRESH, 40);
		fileTable.setColumnFixedWidth(COL_EDIT, 40);
		
		this.setOneTouchExpandable(true);
		this.setDividerSize(9);
		
		JPanel panelLeft = new JPanel(new BorderLayout());
		panelLeft.add(new JScrollPane(fileTable), BorderLayout.CENTER);
		
		JPanel panelFile = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(3, 8, 3, 3);
		panelFile.add(new JLabel("文件"), gbc);
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelFile.add(this.addButton, gbc);
		gbc = GM.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelFile.add(removeButton, gbc);
		gbc = GM.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelFile.add(upButton, gbc);
		gbc = GM.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelFile.add(downButton, gbc);
		panelLeft.add(panelFile, BorderLayout.NORTH);
		
		this.setLeftComponent(panelLeft);
		this.setRightComponent(new JScrollPane(this.treeLogic));
		
		// Adding or removing changes the set of loaded rows, so prepareInclude runs again;
		// reordering below only marks a change.
		this.addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (addRow()) {
					setDataChange();
					prepareInclude();
				}
			}
		});
		
		this.removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (removeRow()) {
					setDataChange();
					prepareInclude();
				}
			}
		});
		
		this.upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (rowUp()) setDataChange();
			}
		});
		
		this.downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (rowDown()) setDataChange();
			}
		});
		
	}

}
