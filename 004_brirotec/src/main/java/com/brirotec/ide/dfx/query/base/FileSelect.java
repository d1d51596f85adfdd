/*
 * Shows the importable files of a directory, and optionally of all its subdirectories, as a
 * single-selection table with a check box on each row, and reports which rows are checked.
 * setDirectory rebuilds every row from the file system. It filters by an optional case-insensitive
 * regular expression on the absolute path and by file suffix, and stores a FileSetConfig for each
 * row in a hidden column. Check-box edits pass through the table's overridden setValueAt, which
 * keeps the header "select all" box in step and calls the empty hooks rowSelectedChanged,
 * allRowsSelected and setDataChanged for subclasses to override. The preventChange flag is held
 * during bulk loads so those hooks stay silent; getSelectedTables, getSelectedNames and
 * getSelectedIndexes each call acceptText before reading. Dragging from the table exports the
 * checked names.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dw.GroupTable;
import com.brirotec.ide.common.control.TransferableObject;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class FileSelect extends JScrollPane {

	private static final long serialVersionUID = 1L;
	/**
	 * Model column indices; column 0 holds the row number.
	 */
	public static final byte COL_NAME = 1;
	/**
	 * Model indices of the suffix, check flag, subdirectory and FileSetConfig columns; the last
	 * two are hidden in init, and the order must match the comma-joined titles built in the
	 * constructor.
	 */
	private final byte COL_FILESUFFIX = 2;
	private final byte COL_SELECT = 3;
	private final byte COL_SUBDIR = 4;
	private final byte COL_CONFIG = 5;

	/**
	 * Source of the localized column titles and the header check box label; the title fields below
	 * read it during field initialization, so it must stay declared above them.
	 */
	private MessageManager mm = IdeGtmMessage.get();

	// 列标题
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_NAME = mm.getMessage("tableselectname.name");
	private final String TITLE_FILESUFFIX = mm.getMessage("fileselect.filesuffix");
	private final String TITLE_SELECT = mm.getMessage("tableselectname.select");
	private final String TITLE_SUBDIR = mm.getMessage("fileselect.subdir");
	private final String TITLE_CONFIG = mm.getMessage("fileselect.config");

	/**
	 * Directory last passed to setDirectory, kept in the caller's separator form; setDirectory2
	 * cuts subdirectory paths by its length, which works because the separator conversion swaps
	 * one character for one.
	 */
	private String mainDir; // 目录名称
	private JTableEx tableNames; // 文件数据表格
	
	public String getMainDir() {
		return mainDir;
	}

	public void setMainDir(String mainDir) {
		this.mainDir = mainDir;
	}

	/**
	 * Drives the header check box; it is set by header clicks, selectAll, and the scans in
	 * setValueAt and setDirectory.
	 */
	private boolean selectAll = false; // 表格头发条全选处理标志
	/**
	 * Set by setExistNames; its entries are tested against a file's absolute path when
	 * preselecting rows and against the shown name when colouring the name column.
	 */
	private Vector existNames; // 系统中匹配的表名
	/**
	 * While true, cell writes still reach the model but skip the change hooks; setDirectory and
	 * setDetail raise it for their whole run and clear it in finally.
	 */
	protected boolean preventChange = false;

	/**
	 * 构造函数 默认生成“名称”
	 */
	public FileSelect() {
		// Delegates with null so the name column gets the localized default title; the other
		// constructor joins the six titles with commas in model-column order, using dispName for
		// the name column when it is a valid string.
		this(null);
	}

	/**
	 * 构造函数
	 * 
	 * @param dispName 生成的列名
	 */
	public FileSelect(String dispName) {
		// 创建表格，处理选择列的修改与行焦点切换
		tableNames = new JTableEx(TITLE_INDEX + "," + (StringUtils.isValidString(dispName) ? dispName : TITLE_NAME)
				+ "," + TITLE_FILESUFFIX + "," + TITLE_SELECT + "," + TITLE_SUBDIR + "," + TITLE_CONFIG) {
			private static final long serialVersionUID = 1L;

			// Runs for edits made through the table; returns early when isItemDataChanged reports
			// no change, so writing the same value again fires nothing.
			public void setValueAt(Object aValue, int row, int column) {
				if (!isItemDataChanged(row, column, aValue))
					return;
					
				super.setValueAt(aValue, row, column);
				
				if(preventChange)return;

				setDataChanged();

				// For the check column, records the new state and then rescans all rows. One row
				// that differs from the new value unchecks the header box; if none differ, every
				// row equals it and allRowsSelected is told. Example: with three rows and only row
				// 2 checked, unchecking row 2 leaves all three false, so selectAll becomes false
				// and allRowsSelected(false) runs.
				if (column == COL_SELECT) {
					boolean selected = aValue != null && ((Boolean) aValue).booleanValue();

					rowSelectedChanged(row, selected);
					
					Object name = data.getValueAt(row, COL_NAME);
					nameSelected.put(name, new Boolean(selected));

					for (int i = 0; i < getRowCount(); i++) {
						Object tmp = data.getValueAt(i, COL_SELECT);
						boolean rSelected = tmp != null && ((Boolean) tmp).booleanValue();
						if (selected != rSelected) {
							selectAll = false;
							tableNames.getTableHeader().repaint();
							return;
						}
					}
					// 全部选择
					selectAll = selected;
					allRowsSelected(selectAll);
					tableNames.getTableHeader().repaint();
				}
			}

			// Forwards focus moves between rows to the overridable rowChanged.
			public void rowfocusChanged(int oldRow, int newRow) {
				FileSelect.this.rowChanged(oldRow, newRow);
			}

		};
		// The configured header colour, when present, also colours the focused row.
		if (ConfigOptions.getHeaderColor() != null) {
			tableNames.setSelectionBackground(ConfigOptions.getHeaderColor());
		}

		// 初始化列
		init();
	}

	/**
	 * 已经存在的文件名显示颜色
	 */
	private boolean existColor = true;

	/**
	 * 设置是否显示颜色
	 * 
	 * @param existColor
	 */
	public void setExistColor(boolean existColor) {
		// Read by the name column renderer at paint time, so the table must repaint before the
		// change shows.
		this.existColor = existColor;
	}

	/**
	 * 从表格中获得当前选择的行
	 * 
	 * @return
	 */
	public int getSelectedRow() {
		return tableNames.getSelectedRow();
	}
	
	/**
	 * 获取当前选择的行的配置信息
	 * @param row
	 * @return
	 */
	public FileSetConfig getSelectedRow(int row) {
		// A negative row, as JTable reports when nothing is focused, yields null instead of
		// reaching the model.
		if(row < 0)return null;
		return (FileSetConfig) tableNames.data.getValueAt(row, COL_CONFIG);
	}

	/**
	 * 选择行改变，文件切换
	 * 
	 * @param oldRow 原选择的行
	 * @param newRow 新选择的行
	 */
	public void rowChanged(int oldRow, int newRow) {
	}

	/**
	 * 行选择改变
	 * 
	 * @param row
	 * @param selected
	 */
	public void rowSelectedChanged(int row, boolean selected) {
	}

	/**
	 * 所有行被选择
	 * 
	 * @param allSelected false选择不完整，真选择完整
	 */
	public void allRowsSelected(boolean allSelected) {
	}

	/**
	 * 获得当前的行数
	 * 
	 * @return
	 */
	public int getRowCount() {
		return tableNames.getRowCount();
	}

	/**
	 * 获得指定行指定列的值
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public Object getValueAt(int row, int col) {
		return tableNames.data.getValueAt(row, col);
	}
	
	/**
	 * Regular expression tested with find against each file's absolute path, case-insensitive; no
	 * filtering happens when StringUtils.isValidString rejects it, and it is read afresh on each
	 * setDirectory call.
	 */
	private String filter = null;
	
	/**
	 * 设置文件过滤条件,正则表达式
	 * @param filter
	 */
	public void setFilter(String filter){
		this.filter = filter;
	}
	
	/**
	 * Remembered check states: check edits and selectAll store them under the row's name,
	 * setDirectory stores them under the file's absolute path, and they are cleared when reset is
	 * requested.
	 */
	private Map nameSelected = new HashMap();
	
	/**
	 * 设置目录
	 * 
	 * @param directory
	 */
	synchronized public void setDirectory(String directory) {
		// Keeps remembered states and does not preselect existing files.
		setDirectory(directory, false);
	}

	/**
	 * 设置目录
	 * 
	 * @param directory 本次指定目录
	 * @param reset 是否清除已记录的选择状态
	 */
	synchronized public void setDirectory(String directory, boolean reset) {
		setDirectory(directory,reset,false);
	}

	/**
	 * 设置目录，显示下级目录时同时加载下级目录的文件
	 * 
	 * @param directory 本次指定目录
	 * @param reset 是否清除已记录的选择状态
	 * @param selectExist 是否选中已经存在的文件
	 */
	synchronized public void setDirectory(String directory, boolean reset, boolean selectExist) {
		// preventChange is raised first so the finally block clears it on every return path,
		// including the early returns for a missing or empty directory.
		try {
			preventChange = true;
			// Compiled first: a filter that is no regular expression, as "[", throws with the list left as it was.
			Pattern pattern = null;
			if(StringUtils.isValidString(filter)){
				pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
			}

			tableNames.acceptText(); // 先提交编辑
			// Rows are dropped and the header flag is cleared before the directory is checked, so
			// an invalid directory leaves an empty table with mainDir still updated.
			tableNames.removeAllRows();
			
			selectAll = false;

			if (reset){
				nameSelected.clear();
			}
			mainDir = directory;

			// 获得目录中的所有文件
			if (!StringUtils.isValidString(directory))
				return;
			// Backslashes become slashes so the later lastIndexOf('/') cuts work on either path
			// form.
			directory = directory.replaceAll("\\\\", "/"); // 转换路径分割符号
			File file = new File(directory);
			if (!file.exists())
				return;
			File[] files = file.listFiles();
			if (files == null || files.length <= 0)
				return;

			int rowNo = 0;
			int size = files.length;
			// Starts true only when the listing has entries and is cleared by the first unchecked
			// row; skipped entries do not affect it.
			boolean isAllSelected = size > 0;
			Boolean selected;
			for (File f : files) {
				if (f.isFile()) {
					String name = f.getAbsolutePath();
					if(pattern!=null){
						Matcher matcher = pattern.matcher(name);
						if(!matcher.find()){
							continue;
						}
					}
					name = name.replaceAll("\\\\", "/"); // 转换路径分割符号
					// With directory "D:/data", the file "D:/data/a.txt" gives subDir "/" and name
					// "a.txt", then suffix "txt" and the shown name "a".
					String subDir = name.substring(directory.length(),name.lastIndexOf('/') + 1);//截取子目录
					name = name.substring(name.lastIndexOf('/') + 1);
					// The suffix after the last dot is checked by canImport before the extension
					// is stripped from the name.
					String suffix = name.substring(name.lastIndexOf('.') + 1);
					if(!canImport(suffix)){
						continue;//文件后缀不匹配过滤掉
					}
					name = name.substring(0,name.lastIndexOf('.'));// 无扩展名
					selected = Boolean.FALSE;

					// Initial check state: with reset, a state remembered under the shown name;
					// otherwise, when selectExist is set and existNames is given, checked exactly
					// when existNames holds the absolute path; else unchecked.
					if (reset) {
						Object tmp = nameSelected.get(name);
						if (tmp != null && (tmp instanceof Boolean))
							selected = (Boolean) tmp;
					} else if (selectExist && existNames != null) {
						selected = new Boolean(existNames.contains(f.getAbsolutePath()));
					}

					FileSetConfig fsc = new FileSetConfig();
					fsc.setFileName(name);
					fsc.setMainDir(mainDir);
					fsc.setSubDir(subDir);
					fsc.setSelect(selected);
					fsc.setFileSuffix(suffix);
					fsc.setSource(f.getAbsolutePath());
					
					// Appends at the end with values in model column order, numbering rows from
					// one.
					tableNames.insertRow(-1, new Object[] { 
							new Integer(rowNo + 1), 
							name, 
							suffix,
							selected,
							subDir, 
							fsc,
					},false);
					rowNo++;
					if (!selected.booleanValue())
						isAllSelected = false;
					// Without reset, the state is remembered under the absolute path.
					if (!reset){
						nameSelected.put(f.getAbsolutePath(), selected);
					}
				}
			}
			// 处理下级目录
			Object[] result = null;
			// Subdirectories load only after every file of this level, so top-level files come
			// first. Each setDirectory2 call continues from rowNo and carries isAllSelected, and
			// its returned pair replaces both: after 3 top-level rows, a subdirectory with 2 files
			// returns 5.
			if(showSubDir){
				for (File f : files) {
					String name = f.getAbsolutePath();
					if (f.isDirectory()) {
						result = setDirectory2(name, reset, selectExist, rowNo, isAllSelected);
					}
					if(result!=null){
						rowNo = ((Integer)result[0]).intValue();
						isAllSelected = ((Boolean)result[1]).booleanValue();
					}
				}
			}

			tableNames.resetIndex();
			
			// Focuses the first row when any exist; an empty table forces isAllSelected false so
			// the header box stays unchecked.
			if (tableNames.getRowCount() > 0) {
				tableNames.selectRow(0);
			} else {
				isAllSelected = false;
			}
			if(result!=null)isAllSelected = ((Boolean)result[1]).booleanValue();

			// Only ever sets the header box; it was already cleared at the start, so a partial
			// selection leaves it unchecked.
			if (isAllSelected) {
				selectAll = true;
				tableNames.getTableHeader().repaint();
			}

			repaint();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 设置明细，对于ctx文件读取组表的表名，其他文件不处理
	 * 
	 * @param lmd 逻辑元数据
	 * @param loadDetail 是否读取明细数据
	 */
	public void setDetail(LogicMetaData lmd,boolean loadDetail) {
		// For each row whose suffix is ctx, case-insensitive, builds a GroupTable from the row's
		// source path through GMGtm with a fresh Context and requests its table-name list. An
		// IOException stops the loop and is printed, and preventChange is cleared in finally.
		try {
			tableNames.acceptText(); // 先提交编辑

			preventChange = true;
			
			int count = tableNames.getRowCount();

			if (count > 0) {
				for (int i = 0; i < count; i++) {

					FileSetConfig fsc = (FileSetConfig) tableNames.data.getValueAt(i, COL_CONFIG);
					if(fsc!=null){
						String suffix = fsc.getFileSuffix();
						if("ctx".equalsIgnoreCase(suffix)){
							List<Table> tl = fsc.getTableList();
							String source = fsc.getSource();
							GroupTable gt = GMGtm.createGroupTable(source, new Context());
							GMGtm.getTableNameList(gt, false);
							if(tl!=null && tl.size()>0){
								
							}
						}
					}
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 设置目录及下级所有目录的文件
	 * 
	 * @param directory
	 * @param reset
	 * @return 行数与是否全部选择
	 */
	private Object[] setDirectory2(String directory, boolean reset, boolean selectExist, int rowNo, boolean isAllSelected) {
		// Recursive helper for one subdirectory level: the same filtering and row building as
		// setDirectory, then a recursion into each child directory. Returns {rowNo, isAllSelected}
		// as Integer and Boolean so the caller can continue numbering; early exits return the
		// values passed in unchanged.
		Object[] result = null;
		selectAll = false;

		if (reset)
			nameSelected.clear();

		if (!StringUtils.isValidString(directory))
			return new Object[]{rowNo,isAllSelected};
		File file = new File(directory);
		if (!file.exists())
			return new Object[]{rowNo,isAllSelected};
		File[] files = file.listFiles();
		if (files == null || files.length <= 0)
			return new Object[]{rowNo,isAllSelected};

		int size = files.length;
		// The pattern is compiled again on each level from the current filter.
		Pattern pattern = null;
		if(StringUtils.isValidString(filter)){
			pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		}
		Boolean selected;
		for (File f : files) {
			if (f.isFile()) {
				String name = f.getAbsolutePath();
				if(pattern!=null){
					Matcher matcher = pattern.matcher(name);
					if(!matcher.find()){
						continue;
					}
				}
				name = name.replaceAll("\\\\", "/"); // 转换路径分割符号
				// Cut by mainDir's length: with mainDir "D:/data", "D:/data/sub/b.csv" gives
				// subDir "/sub/" and the shown name "b".
				String subDir = name.substring(mainDir.length(),name.lastIndexOf('/') + 1);//截取子目录
				name = name.substring(name.lastIndexOf('/') + 1);
				String suffix = name.substring(name.lastIndexOf('.') + 1);
				if(!canImport(suffix)){
					continue;//文件后缀不匹配过滤掉
				}
				name = name.substring(0,name.lastIndexOf('.'));// 无扩展名
				selected = Boolean.FALSE;

				if (reset) {
					Object tmp = nameSelected.get(name);
					if (tmp != null && (tmp instanceof Boolean))
						selected = (Boolean) tmp;
				} else if (selectExist && existNames != null) {
					selected = new Boolean(existNames.contains(f.getAbsolutePath()));
				}

				FileSetConfig fsc = new FileSetConfig();
				fsc.setFileName(name);
				fsc.setMainDir(mainDir);
				fsc.setSubDir(subDir);
				fsc.setSelect(selected);
				fsc.setFileSuffix(suffix);
				fsc.setSource(f.getAbsolutePath());
				
				tableNames.insertRow(-1, new Object[] { 
						new Integer(rowNo + 1), 
						name, 
						suffix,
						selected,
						subDir, 
						fsc,
				},false);

				rowNo++;
				if (!selected.booleanValue())
					isAllSelected = false;
				if (!reset)
					nameSelected.put(f.getAbsolutePath(), selected);
			}
		}
		// 循环处理所有下级目录
		for (File f : files) {
			if (f.isDirectory()) {
				String name = f.getAbsolutePath();
				
				result = setDirectory2(name, reset, selectExist, rowNo, isAllSelected);
			}
			// result keeps the last child's pair, so reapplying it on later file entries leaves
			// rowNo and isAllSelected as they are.
			if(result!=null){
				rowNo = ((Integer)result[0]).intValue();
				isAllSelected = ((Boolean)result[1]).booleanValue();
			}
		}

		repaint();

		// When no child directory was visited, the local running values are returned.
		return result==null?new Object[]{rowNo,isAllSelected}:result;
	}

	/**
	 * 获得所有选择的文件,需要处理目录
	 * 
	 * @return
	 */
	public Map<String, FileSetConfig> getSelectedTables() {
		// Keys are the shown names without extension, so when a.txt and a.csv are both checked
		// only the later row's config remains. Returns null when the table is empty or nothing is
		// checked.
		tableNames.acceptText();
		int size = tableNames.getRowCount();
		if (size <= 0)
			return null;
		Map<String, FileSetConfig> map = new HashMap<String, FileSetConfig>();
		for (int i = 0; i < size; i++) {
			boolean isSelected = ((Boolean) tableNames.data.getValueAt(i, COL_SELECT)).booleanValue();
			if(isSelected){
				String name = (String)tableNames.data.getValueAt(i, COL_NAME);
				FileSetConfig fsc = (FileSetConfig) tableNames.data.getValueAt(i, COL_CONFIG);
				map.put(name, fsc);
			}
		}
		return map.size()==0?null:map;
	}

	/**
	 * 获得所有选择的表名
	 * 
	 * @return
	 */
	public String[] getSelectedNames(String tableName) {
		// Default joiner "."; with tableName "t", the checked name "a" is returned as "t.a".
		return getSelectedNames(tableName,".");
	}

	/**
	 * 获得所有选择的表名,支持表名前面拼接指定的别名
	 * 
	 * @param tableName 如果不为空做别名拼接
	 * @param opt 别名与名称之间的连接符
	 * @return
	 */
	public String[] getSelectedNames(String tableName,String opt) {
		tableNames.acceptText();
		int count = tableNames.getRowCount();
		Section sec = new Section();
		for (int i = 0; i < count; i++) {
			Object tmp = tableNames.data.getValueAt(i, COL_SELECT);
			if (tmp != null && ((Boolean) tmp).booleanValue()) {
				tmp = tableNames.data.getValueAt(i, COL_NAME);
				if (StringUtils.isValidString(tmp)) {
					String name = (String) tmp;
					// Prefixes only when tableName is valid and the name does not already start
					// with it plus opt: with "t" and "_", "t_a" stays and "a" becomes "t_a".
					if(StringUtils.isValidString(tableName) 
							&& !name.startsWith(tableName+opt)){
						name = tableName+opt+name;
					}
					sec.addSection(name);
				}
			}
		}
		return sec.toStringArray();
	}

	/**
	 * 取选择项目在tables中的索引,数组结果保持从小到达排列
	 * 
	 * @return
	 */
	public int[] getSelectedIndexes() {
		// Returns the model indices of checked rows in ascending order, because the loop runs
		// upward; returns null for an empty table or when none are checked.
		tableNames.acceptText();
		int count = tableNames.getRowCount();
		if (count == 0)
			return null;
		IntArrayList list = new IntArrayList();
		for (int i = 0; i < count; i++) {
			if (isRowSelected(i)) {
				list.addInt(i);
			}
		}
		if (list.isEmpty())
			return null;
		return list.toIntArray();
	}

	/**
	 * 判断指定的行是否选择
	 * 
	 * @param row
	 * @return
	 */
	public boolean isRowSelected(int row) {
		// A null cell counts as unchecked.
		Object s = tableNames.data.getValueAt(row, COL_SELECT);
		if (s != null && ((Boolean) s).booleanValue())
			return true;
		return false;
	}

	/**
	 * 设置指定行选择或者非选择状态
	 * 
	 * @param row 设置的行
	 * @param selected true选择，false非选择
	 */
	public void setRowSelected(int row, boolean selected) {
		// Writes straight to data, not through the table's overridden setValueAt, so this call
		// does not run the hooks, the header-box scan or the nameSelected update.
		tableNames.data.setValueAt(new Boolean(selected), row, COL_SELECT);
		tableNames.acceptText();
	}

	/**
	 * 设置已经存在的名称
	 * 
	 * @param existNames
	 */
	public void setExistNames(Vector existNames) {
		this.existNames = existNames;
	}

	// 初始化参数
	private void init() {
		getViewport().add(tableNames);

		// 设置表能力
		GMGtm.initTable(tableNames);
		tableNames.setColumnEditable(COL_NAME, false); // 文件名称列不允许编辑

		// 设置选择模式，只允许单选
		tableNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// 设置表格头
		JTableHeader header = tableNames.getTableHeader();
		// A press anywhere on the check column's header toggles every row through selectAll and
		// then calls setDataChanged; the index from columnAtPoint is compared directly with
		// COL_SELECT.
		header.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int col = tableNames.columnAtPoint(e.getPoint());
				if (col == COL_SELECT) {
					// 处理全选
					selectAll(!selectAll);
					setDataChanged();
				}
			}
		});

		// 列头显示“全选”
		int selectWidth = 75;
		// The header renderer builds a new check box on each paint from selectAll, so repainting
		// the header after changing that flag is what updates the box; the column is fixed at 75
		// pixels to fit it.
		tableNames.getColumn(COL_SELECT).setHeaderRenderer(
				new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						JCheckBox cb = new JCheckBox(mm.getMessage("tableselectname.select"));
						cb.setSelected(selectAll);
						JPanel panel = new JPanel(new BorderLayout());
						panel.add(cb, BorderLayout.CENTER);
						panel.setFont(table.getFont());
						panel.setBorder(new MetalBorders.TableHeaderBorder());
						panel.setPreferredSize(new Dimension(selectWidth, 20));
						return panel;
					}
				});
		tableNames.setColumnFixedWidth(COL_SELECT, selectWidth);

		// 设置复选框
		tableNames.setColumnCheckBox(COL_SELECT);

		// The subdirectory and config columns start hidden by title; setSubDir can show the first.
		tableNames.setColumnVisible(TITLE_SUBDIR, false);
		tableNames.setColumnVisible(TITLE_CONFIG, false);

		// 已经存在的用蓝色显示
		tableNames.getColumn(COL_NAME).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (existColor && existNames != null && existNames.contains(value)) {
					c.setForeground(Color.BLUE);
				} else {
					c.setForeground(Color.BLACK);
				}
				return c;
			}
		});

		// 拖拽处理事件
		DragGestureListener dgl = new DragGestureListener() {
			// Drag exports the unprefixed names of all checked rows as a TransferableObject for a
			// copy, whichever row has focus; any exception is shown through GM.showException.
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					String[] names = getSelectedNames(null);
					if (names == null)
						return;
					Transferable tf = new TransferableObject(names);
					if (tf != null) {
						dge.startDrag(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), tf);
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(tableNames, DnDConstants.ACTION_COPY, dgl);
	}

	/**
	 * 初始化按钮
	 * 
	 * @param b
	 */
	public void initButton(JButton b) {
		// Fixes a button at 22 by 22 pixels by giving it the same minimum, preferred and maximum
		// size.
		Dimension d = new Dimension(22, 22);
		b.setMaximumSize(d);
		b.setMinimumSize(d);
		b.setPreferredSize(d);
	}

	/**
	 * 选择/未选择全部行
	 * 
	 * @param selected true选择，false未选择
	 */
	public void selectAll(boolean selected) {
		// Sets every row's check flag directly in data and remembers it under the row name, then
		// repaints the header and calls allRowsSelected; setDataChanged is left to the caller, as
		// the header click does.
		selectAll = selected;
		int count = tableNames.getRowCount();
		for (int r = 0; r < count; r++) {
			tableNames.data.setValueAt(new Boolean(selectAll), r, COL_SELECT);
			nameSelected.put(tableNames.data.getValueAt(r, COL_NAME), new Boolean(selectAll));
		}
		tableNames.getTableHeader().repaint();
		allRowsSelected(selectAll);
	}
	
	/**
	 * Read only by setDirectory, so a change takes effect on the next load.
	 */
	boolean showSubDir = false;
	
	/**
	 * 设置是否显示下级目录
	 * @param showSubDir
	 */
	public void setSubDir(boolean showSubDir){
		// Shows or hides the subdirectory column at once, but subdirectory rows appear only after
		// the next setDirectory.
		tableNames.setColumnVisible(TITLE_SUBDIR, showSubDir);
		this.showSubDir = showSubDir;
	}
	
	/**
	 * 数据改变时调用的钩子，供子类覆盖
	 */
	protected void setDataChanged(){
	};
	
	/**
	 * 获取当前文件的配置信息
	 * @param row
	 */
	public FileSetConfig getConfig(int row) {
		// Has no guard for negative rows, unlike getSelectedRow(int).
		return (FileSetConfig) tableNames.data.getValueAt(row, COL_CONFIG);
	}
	
	/**
	 * 设置当前文件的配置信息
	 * @param congfig
	 * @param row
	 */
	public void setConfig(FileSetConfig congfig, int row) {
		// Replaces only the row's config object; the shown name, suffix and check columns stay as
		// they are.
		tableNames.data.setValueAt(congfig, row, COL_CONFIG);
	}
	
	/**
	 * 判断文件后缀,控制导入的文件类型,默认txt/csv/xls/xlsx/btx/ctx
	 * @param suffix
	 * @return
	 */
	public boolean canImport(String suffix){
		// A null suffix is rejected. A list set by setFileTypeFilter replaces the defaults
		// entirely and is matched case-insensitively, so an empty array admits no file; with no
		// list, the six default suffixes apply.
		if(suffix==null)return false;
		if(fileExts!=null){
			for(int i=0;i<fileExts.length;i++){
				if(suffix.equalsIgnoreCase(fileExts[i]))
					return true;
			}
			return false;
		}
		if("txt".equalsIgnoreCase(suffix)
				||"csv".equalsIgnoreCase(suffix)
				||"xls".equalsIgnoreCase(suffix)
				||"xlsx".equalsIgnoreCase(suffix)
				||"btx".equalsIgnoreCase(suffix)
				||"ctx".equalsIgnoreCase(suffix)){
			return true;
		}
		return false;
	}
	
	public boolean isTxt(int row) {
		// Each of these checks reads the row's suffix column and compares case-insensitively, so
		// "CSV" counts as csv.
		String suffix = (String) tableNames.data.getValueAt(row, COL_FILESUFFIX);
		return "txt".equalsIgnoreCase(suffix);
	}

	public boolean isCsv(int row) {
		String suffix = (String) tableNames.data.getValueAt(row, COL_FILESUFFIX);
		return "csv".equalsIgnoreCase(suffix);
	}

	public boolean isXls(int row) {
		String suffix = (String) tableNames.data.getValueAt(row, COL_FILESUFFIX);
		return "xls".equalsIgnoreCase(suffix);
	}
	
	public boolean isXlsx(int row) {
		String suffix = (String) tableNames.data.getValueAt(row, COL_FILESUFFIX);
		return "xlsx".equalsIgnoreCase(suffix);
	}
	
	public boolean isBtx(int row) {
		String suffix = (String) tableNames.data.getValueAt(row, COL_FILESUFFIX);
		return "btx".equalsIgnoreCase(suffix);
	}
	
	public boolean isCtx(int row) {
		String suffix = (String) tableNames.data.getValueAt(row, COL_FILESUFFIX);
		return "ctx".equalsIgnoreCase(suffix);
	}
	
	/**
	 * Null selects canImport's default suffixes; canImport reads it on each call, so a change
	 * affects the next setDirectory.
	 */
	private String[] fileExts = null;
	/**
	 * 控制导入的文件类型,默认txt/csv/xls/xlsx/btx/ctx
	 */
	public void setFileTypeFilter(String[] fileExts){
		this.fileExts = fileExts;
	}
}
