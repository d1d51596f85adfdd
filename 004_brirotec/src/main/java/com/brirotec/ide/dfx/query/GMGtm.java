/*
 * Provides the static helpers of the query metadata IDE. It dispatches menu command codes, builds
 * logical Table models from text files and group-table (ctx) files, keeps logical metadata,
 * dictionaries and visibility models in step with each other, and starts and stops Tomcat through
 * ServerProcessor before opening pages in a browser. Data usually flows from a file source through
 * loadFile or the group-table readers into transTable, which produces Table objects with field
 * lists and primary keys. createDictionary and createVisibility then merge those tables into
 * Dictionary and Visibility models, asking the user before stale entries are deleted. Shared state
 * lives in the GV and GVGtm globals (frames, menus, icon cache, view configs), in
 * Common.isTomcatStarted and in the three LAST_* paths remembered by browserWebApp.
 * loadViewConfigs and saveViewConfigs must read and write the same fields in the same order.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.app.common.Section;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ctx.util.processor.ServerProcessor;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.FileCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.query.metadata.BaseTable;
import com.brirotec.dm.query.metadata.ClassItem;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.DimItem;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.dm.query.metadata.TableVisibility;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.ide.dfx.query.common.TypesEx;
import com.brirotec.ide.dfx.query.base.PanelView;
import com.brirotec.ide.dfx.query.base.ViewConfig;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.DialogConsole;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.common.dialog.DialogAbout;
import com.brirotec.ide.dfx.query.dialog.DialogDeleteDct;
import com.brirotec.ide.common.dialog.DialogMemory;
import com.brirotec.ide.dfx.query.dialog.DialogNew;
import com.brirotec.ide.dfx.query.dialog.DialogOptions;
import com.brirotec.ide.dfx.query.dialog.DialogSelectNames;
import com.brirotec.ide.dfx.query.dialog.DialogTableField;
import com.brirotec.ide.dfx.query.dialog.DialogUploadLmd;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.FileDefaultConfig;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;
import com.brirotec.ide.dfx.query.util.ListUtils;
import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.starter.ConfigFileManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;

/**
 * 公共资源类
 */
public class GMGtm extends GM {
	
	// 启动dql服务的批处理文件
	private static final String DL_SERVER_BAT = "bin" + File.separator + "startDQLSERVER.bat";
	private static final String DL_SERVER_SH = "bin" + File.separator + "startDQLSERVER.sh";

	/**
	 * 表格行高
	 */
	private static final int TABLE_ROW_HEIGHT = 22;

	/**
	 * 增加表格一行
	 */
	public static final byte ADD_FIELD = 0;

	/**
	 * 删除表格一行
	 */
	public static final byte REMOVE_FIELD = 1;

	/**
	 * 表格行上移
	 */
	public static final byte MOVE_UP = 2;

	/**
	 * 表格行下移
	 */
	public static final byte MOVE_DOWN = 3;

	/**
	 * 改变表格一行的内容
	 */
	public static final byte RENAME_FIELD = 4;

	/**
	 * "增行"按钮
	 */
	public static final byte B_ADD = 1;

	/**
	 * "删行"按钮
	 */
	public static final byte B_DEL = 2;

	/**
	 * "上移"按钮
	 */
	public static final byte B_UP = 3;

	/**
	 * "下移"按钮
	 */
	public static final byte B_DOWN = 4;

	/**
	 * "复制"按钮
	 */
	public static final byte B_COPY = 5;

	/**
	 *"粘贴"按钮
	 */
	public static final byte B_PASTE = 6;

	/**
	 * "全选"按钮
	 */
	public static final byte B_ALL = 7;

	/**
	 * "刷新"按钮
	 */
	public static final byte B_REFRESH = 8;

	/**
	 * "分析外键"按钮
	 */
	public static final byte B_FK = 9;

	/**
	 * "新增单词"按钮
	 */
	public static final byte B_NW = 10;

	/**
	 * "打开"按钮
	 */
	public static final byte B_OPEN = 11;

	/**
	 * "排序"按钮
	 */
	public static final byte B_SORT = 12;

	/**
	 * "调取"按钮
	 */
	public static final byte B_LOAD = 13;

	/**
	 * 执行菜单命令
	 * @param cmdId 命令编号
	 */
	public static void executeCmd(short cmdId) {
		// Any exception from a command is caught below and shown to the user instead of being
		// thrown to the caller, including one from a null active sheet in the default branch.
		try {
			switch (cmdId) {
			// Codes 205, 210, 215 and 220 are passed unchanged to the frame's arrangeSheet, and
			// every open sheet is then restyled through resetAllSheetStyle.
			case 205:
			case 210:
			case 215:
			case 220:
				GV.appFrame.arrangeSheet(cmdId);
				resetAllSheetStyle();
				return;
			case 435:
				// The console dialog is created on first use and then reused, so later openings
				// show the same instance bound to GV.consoleTextArea.
				if (GV.console == null) {
					GV.console = new DialogConsole(GV.appFrame, GV.consoleTextArea);
				}
				GV.console.setVisible(true);
				return;
			// Command 1001 returns without any action, so it never reaches the active sheet's
			// executeCmd.
			case 1001:
				return;
			case 1005:
				new DialogAbout().setVisible(true);
				return;
			case 1010:
				// Uses the same single-instance pattern as the console, with the instance kept in
				// GVGtm.dialogMemory.
				if (GVGtm.dialogMemory == null) {
					GVGtm.dialogMemory = new DialogMemory();
				}
				GVGtm.dialogMemory.setVisible(true);
				return;
			case 5001: {
				DialogNew dn = new DialogNew();
				dn.setVisible(true);
				// Only option 0 continues. The chosen type maps to an extension (0 to glmd, 1 to
				// gdct, 2 to gvsb), and any other type returns without opening anything.
				if (dn.getOption() == 0) {
					byte type = dn.getNewType();
					String fileExt;
					switch (type) {
					case 0:
						fileExt = "glmd";
						break;
					case 1:
						fileExt = "gdct";
						break;
					case 2:
						fileExt = "gvsb";
						break;
					default:
						return;
					}
					// openSheetFile receives only a dot plus the extension, for example ".gdct"
					// for type 1, not a path on disk.
					GV.appFrame.openSheetFile("." + fileExt);
				}
				return;
			}
			case 5003: {
				// getFileExts limits the chooser to the editable extensions, and a null result
				// opens nothing.
				File file = GM.dialogSelectFile(getFileExts());
				if (file != null) {
					String filePath = file.getAbsolutePath();
					GV.appFrame.openSheetFile(filePath);
				}
				return;
			}
			case 5021:
				GVGtm.getDataLogic().closeSheet(GVGtm.activeSheet);
				return;
			case 5023:
				GVGtm.getDataLogic().closeAll();
				return;
			case 5051:
				GVGtm.getDataLogic().quit();
				return;
			// 5301 starts the server on a background thread and 5303 stops it on this thread. Both
			// paths end by refreshing the menu and toolbar through resetMenuStatus.
			case 5301:
				startTomcat();
				return;
			case 5303:
				stopTomcat(true);
				return;
			// Both browse codes share browserWebApp, which picks the group page for 5311 and the
			// detail page otherwise, reusing the last dictionary, visibility and macro paths.
			case 5311:
			case 5312:
				browserWebApp(cmdId);
				return;
			case 5433:
				new DialogOptions().setVisible(true);
				return;
			// After the window list is switched, the sheets are restyled just as after the arrange
			// commands.
			case 5503:
				GVGtm.getDataLogic().switchWinList();
				resetAllSheetStyle();
				return;
			// Unlisted codes go to the active sheet. If GVGtm.activeSheet is null, the resulting
			// NullPointerException is caught below and displayed.
			default:
				GVGtm.activeSheet.executeCmd(cmdId);
				break;
			}
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * 判断现在是不是在windows平台运行
	 */
	public static boolean isWindowOS() {
		// Matches case-insensitively anywhere in os.name, so both "Windows 10" and "windows
		// server" return true.
		String osName = System.getProperty("os.name");
		if (osName.toUpperCase().indexOf("WINDOWS") != -1)
			return true;
		else
			return false;
	}

	/**
	 * 判断一个文件名是不是新Sheet名
	 * @param filePath 文件名
	 * @param pre 新Sheet描述字段（未命名）
	 * @return boolean
	 */
	public static boolean isNewGrid(String filePath, String pre) {
		// A name counts as new when it is the prefix followed by text that parses as an int. With
		// prefix "New", "New3" is true, "New" is false because the empty suffix fails to parse,
		// "Newx" is false, and "New-1" parses and is true.
		if (filePath.startsWith(pre)) {
			String end = filePath.substring(pre.length());
			try {
				Integer.parseInt(end);
				return true;
			} catch (Exception x) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 初始化表格的一些基本性质
	 */
	public static void initTable(JTableEx table) {
		// Rows use the same 22-pixel height that scrollTableRowToVisible and getIconButton assume.
		// Column 0 becomes the index column and column reordering is disabled.
		table.setRowHeight(TABLE_ROW_HEIGHT);
		table.getTableHeader().setReorderingAllowed(false);
		table.setIndexCol(0);
	}

	/**
	 * 滚动表格到指定的行
	 */
	public static void scrollTableRowToVisible(JTableEx table, int row) {
		// Computes the row's rectangle from the fixed row height instead of asking the table, so
		// it is exact only when every row is TABLE_ROW_HEIGHT tall. Row 3 gives y = 66 and height
		// 22.
		table.scrollRectToVisible(new Rectangle(1, TABLE_ROW_HEIGHT * row, 1, TABLE_ROW_HEIGHT));
	}

	/**
	 * 得到逻辑表名称向量表
	 */
	public static Vector getTableNames(LogicMetaData lmd) {
		return getTableNames(lmd, false);
	}
	
	// casePK 指定是否考虑主键
	public static Vector getTableNames(LogicMetaData lmd, boolean casePK) {
		// Returns null, not an empty vector, when lmd is null or has no tables, so callers must
		// handle null.
		if (lmd == null) return null;

		List<Table> tl = lmd.getTableList();
		if (tl == null || tl.size() <= 0)
			return null;

		int tableSize = tl.size();
		Vector names = new Vector();
		// Without casePK every table name is added in list order. With casePK only type-0 tables
		// whose getPK() list is non-empty are kept, and tables of other types are dropped even if
		// they have keys.
		for (int i = 0; i < tableSize; i++) {
			Table t = tl.get(i);
			// 不考虑主键
			if (!casePK) {
				names.add(t.getName());
			} else {
				// 只取有主键的基表
				if (t.getType() == 0 && t.getPK() != null && !t.getPK().isEmpty()) {
					names.add(t.getName());
				}
			}
		}
		return names;
	}

	/**
	 * 得到表的字段结构
	 * @param lmd LogicMetaData
	 * @param fsc FileSetConfig
	 */
	@SuppressWarnings("unchecked")
	public static Table getTableStructByLmd(LogicMetaData lmd, FileSetConfig fsc) {
		// Reads the file described by fsc and derives one Field per column. Any exception is
		// printed, shown to the user and turned into a null result.
		try {
			if (fsc == null) {
				return null;
			}
			Table t = new Table(lmd);
			String source = fsc.getSource();
			ICursor cursor = loadFile(source, fsc, lmd);
			// Sources ending in .ctx return null here, as do file types for which loadFile gives
			// no cursor.
			if (cursor == null || fsc.getSource().endsWith(".ctx")) {
				return null;
			}
			// Only the first block returned by fetch() is examined, and its data structure
			// supplies the column names and their order.
			com.brirotec.dm.Table table = (com.brirotec.dm.Table) cursor.fetch();
			if (table == null) {
				return null;
			}
			List<Field> fieldList = new ArrayList<Field>();
			int count = table.dataStruct().getFieldCount();
			if (count > 0) {
				String[] fields = table.dataStruct().getFieldNames();
				for (int i = 0; i < count; i++) {
					Field field = new Field(lmd);
					// 设置字段的名字
					String fName = fields[i];
					field.setName(fName);
					field.setSource(fName);
					// The values for column i come from cursor.fetchGroup(i). A null result leaves
					// the field at the default data type code 11 and skips the vote.
					com.brirotec.dm.Table s = (com.brirotec.dm.Table) cursor.fetchGroup(i);
					// 设置字段的数据类型
					int dataType = 11;
					if (s == null) {
						field.setDataType(dataType);
						fieldList.add(field);
						continue;
					}
					int c = s.length();
					// Counts how many values map to each type code returned by
					// TypesEx.getProperDataType, so a column with mixed values is resolved by
					// majority.
					Map<Byte, Integer> aggr = new HashMap<Byte, Integer>();
					byte type;
					if (c > 0) {
						for (int j = 0; j < c; j++) {
							type = TypesEx.getProperDataType(s.get(j));
							if (!aggr.keySet().contains(type)) {
								aggr.put(type, 1);
							} else {
								int value = aggr.get(type);
								aggr.put(type, ++value);
							}
						}
						// Picks the type met first in HashMap iteration order among those with the
						// highest count: max only rises on a strictly greater count, and the inner
						// scan then never finds a larger one. With counts {A:3, B:5} iterated A
						// then B, A is set first, the inner scan switches to B, and B wins. A 4:4
						// tie keeps whichever key iterates first.
						Set<Byte> keys = aggr.keySet();
						int max = 0;
						for (Byte key : keys) {
							int c1 = aggr.get(key);
							if (max < c1) {
								max = c1;
								dataType = key;
							}
							for (Byte key2 : keys) {
								int c2 = aggr.get(key2);
								if (c2 > max) {
									dataType = key2;
									break;
								}
							}
						}
					}
					field.setDataType(dataType);
					fieldList.add(field);
				}
			}
			// The logical name and the file name both come from fsc.getFileName(). Type 0 sets the
			// result apart from type 1, which checkPseudTable and getDispIcon single out.
			t.setName(fsc.getFileName());
			t.setFileName(fsc.getFileName());
			t.setType(0);
			t.setSource(source);
			t.setFieldList(fieldList);
			return t;
		} catch (Exception e) {
			e.printStackTrace();
			GM.showException(e);
		}
		return null;
	}

	/**
	 * 得到表的字段结构
	 * @param lmd LogicMetaData
	 * @param source 文件名
	 * @param isNewTable 是不是新表
	 * @throws Throwable 
	 */
	@SuppressWarnings("unchecked")
	public static Table getTableStructByLmd(LogicMetaData lmd, String source, boolean isNewTable) throws Throwable {
		// Unlike the fsc overload, nothing is caught here, so errors from fetch reach the caller.
		// Because fsc is null, loadFile builds the read settings from the configuration file.
		ICursor cursor = loadFile(source, null, lmd);
		if (cursor == null) {
			return null;
		}

		com.brirotec.dm.Table table = (com.brirotec.dm.Table) cursor.fetch();
		if (table != null) {
			List<Field> fieldList = new ArrayList<Field>();
			int count = table.dataStruct().getFieldCount();
			if (count > 0) {
				String[] fields = table.dataStruct().getFieldNames();
				for (int i = 0; i < count; i++) {
					Field field = new Field(lmd);
					// 先设置字段的名字
					String fName = fields[i];
					field.setName(fName);
					field.setSource(fName);
					// 再设置字段的数据类型
					int dataType = 11;
					// Values come from the fetched table's own column via fieldValues, and the
					// majority vote below works as in the fsc overload.
					Sequence s = table.fieldValues(fName);
					if (s == null) {
						field.setDataType(dataType);
						fieldList.add(field);
						continue;
					}
					int c = s.length();
					Map<Byte, Integer> aggr = new HashMap<Byte, Integer>();
					byte type;
					if (c > 0) {
						for (int j = 1; j < c; j++) {
							type = TypesEx.getProperDataType(s.get(j));
							if (!aggr.keySet().contains(type)) {
								aggr.put(type, 1);
							} else {
								int value = aggr.get(type);
								aggr.put(type, ++value);
							}
						}
						Set<Byte> keys = aggr.keySet();
						int max = 0;
						for (Byte key : keys) {
							int c1 = aggr.get(key);
							if (max < c1) {
								max = c1;
								dataType = key;
							}
							for (Byte key2 : keys) {
								int c2 = aggr.get(key2);
								if (c2 > max) {
									dataType = key2;
									break;
								}
							}
						}
					}
					field.setDataType(dataType);
					fieldList.add(field);
				}
			}
			Table t = new Table(lmd);
			t.setFieldList(fieldList);
			t.setSource(source);
			// The name is the text between the last '/' and the last '.', so "/data/sales.txt"
			// becomes "sales". A path without '/' starts at index 0, and one without '.' makes
			// substring throw.
			String fileName = source.substring(source.lastIndexOf('/') + 1, source.lastIndexOf('.'));
			t.setFileName(fileName);
			t.setName(fileName);
			t.setType(0);
			return t;
		}
		return null;
	}

	/**
	 * Opens a cursor over a text source, taking the read settings from fsc or, when only a path is
	 * given, from the FileDefaultConfig node of the configuration file. Returns null when both
	 * arguments are null, for any suffix other than txt or csv, or when the charset is
	 * unsupported.
	 */
	public static ICursor loadFile(String source, FileSetConfig fsc, LogicMetaData lmd) {
		if (source == null && fsc == null)
			return null;
		// When both arguments are given, fsc keeps its own settings and suffix, and only the
		// explicit source path is used for reading.
		if (source == null) {
			source = fsc.getSource();
		} else {
			if (fsc == null) {
				// The suffix is the text after the last '.', so "a.b.csv" gives "csv". A path with
				// no dot yields the whole path as suffix and then normally reaches the
				// unsupported-type message.
				fsc = new FileSetConfig();
				fsc.setSource(source);
				fsc.setFileSuffix(source.substring(source.lastIndexOf('.') + 1));
				try {
					// Each setting falls back on its own: charset to UTF8, separator to a tab and
					// sheet to "0" when the configured value is not a valid string. If reading the
					// configuration fails, the error is shown and all three defaults are applied.
					ConfigFile config = ConfigFile.getConfigFile();
					config.setConfigNode(FileDefaultConfig.NODE);
					String charset = config.getAttrValue(FileDefaultConfig.CHARSET_NODE);
					if (StringUtils.isValidString(charset)) {
						fsc.setChartset(charset);
					} else {
						fsc.setChartset("UTF8");
					}

					String seperator = config.getAttrValue(FileDefaultConfig.SEPERATOR_NODE);
					if (StringUtils.isValidString(seperator)) {
						fsc.setSeperator(seperator);
					} else {
						fsc.setSeperator("\t");
					}
					String sheet = config.getAttrValue(FileDefaultConfig.SHEETINDEX_NODE);
					if (StringUtils.isValidString(sheet)) {
						fsc.setSheet(sheet);
					} else {
						fsc.setSheet("0");
					}
				} catch (Throwable e) {
					GM.showException(e);
					fsc.setChartset("UTF8");
					fsc.setSeperator("\t");
					fsc.setSheet("0");
				}
			}
		}
		ICursor cursor = null;
		String fileType = fsc.getFileSuffix();
		if ("txt".equalsIgnoreCase(fileType)
				|| "csv".equalsIgnoreCase(fileType)) {
			try {
				// The charset set on the FileObject is the same one used below to decode the
				// separator.
				FileObject fo = new FileObject(source, "sp", new Context());
				String encode = fsc.getChartset();
				fo.setCharset(encode);
				String sep = null;
				if (fsc != null) {
					sep = fsc.getSeperator();
				}
				if (sep == null) {
					sep = "\t";
				}
				// The separator is turned into bytes with the platform default charset and decoded
				// with the file's charset. An unknown charset name throws here; the error is
				// reported and the cursor stays null.
				sep = new String(sep.getBytes(), encode);
				// Both txt and csv get the "tz" options; csv also gets 'c', which makes "tzc".
				String opt = "tz";
				if ("csv".equalsIgnoreCase(fileType)) {
					opt += 'c';
				}
				cursor = new FileCursor(fo, 0, -1, sep, opt, null);
			} catch (UnsupportedEncodingException e) {
				GM.showException(e);
			}
		} else if ("xls".equalsIgnoreCase(fileType)) {
			return null;
		} else if ("xlsx".equalsIgnoreCase(fileType)) { 
			return null;
		} else if ("btx".equalsIgnoreCase(fileType)) {
			return null;
		} else if ("ctx".equalsIgnoreCase(fileType)) {
			GroupTable gt;
			try {
				gt = GroupTable.createGroupTable(new File(fsc.getSource()));
				TableMetaData tmd = gt.getBaseTable();
				cursor = tmd.cursor();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		} else {
			// Any other suffix shows a message listing the accepted source types and returns null.
			GM.showException("你所选中的文件类型不符合要求，目前只有"
					+ "txt,csv,xls,xlsx和btx（集文件）和ctx（组表基表）这几类文件可以作为实表来源，"
					+ "请在\"物理表名\"处重新选择");
			return null;
		}
		return cursor;
	}
	
	/**
	 * Passes loadDetail false, so only the base table and the tables directly attached to it are
	 * read, with no name filter.
	 */
	public static List<Table> getCtxTableList(LogicMetaData lmd, String source) {
		return getCtxTableList(lmd, source, false);
	}
	
	/**
	 * Passes a null name filter, so every table read from the file is returned.
	 */
	public static List<Table> getCtxTableList(LogicMetaData lmd, String source, boolean loadDetail) {
		return getCtxTableList(lmd, source, loadDetail, null);
	}
	
	/**
	 * 获取组表文件中的表
	 * @param lmd
	 * @param source
	 * @param loadDetail
	 * @param loadFileNames
	 * @return
	 */
	public static List<Table> getCtxTableList(LogicMetaData lmd, String source, boolean loadDetail, List<String> loadFileNames) {
		// Returns an empty list for a blank source. For loadFileNames, null returns everything
		// read, an empty list returns nothing, and otherwise only tables whose logical name is
		// listed are kept, in file order. The unfiltered result can be null when the file cannot
		// be opened.
		List<Table> tl = new ArrayList<Table>();
		if (!StringUtils.isValidString(source))
			return tl;
		tl = getTableFromGroupTable(lmd, source, loadDetail);
		if (loadFileNames == null) {
			// 忽略该参数，默认全部载入
			return tl;
		}
		List<Table> result = new ArrayList<Table>();
		if (loadFileNames.size() == 0) {
			return result;
		} else {
			for (int i = 0; i < tl.size(); i++) {
				if (loadFileNames.contains(tl.get(i).getName())) {
					result.add(tl.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * 按逻辑表名称在向量表找到其对应的主键
	 * @param lmd LogicMetaData
	 * @param tableName 逻辑表名
	 */
	public static String[] getPrimaryKeys(LogicMetaData lmd, Object tableName) {
		// Returns null for a null model, an invalid name, an unknown table or a table without a
		// field list. Otherwise it returns the names of the fields flagged primary, in field-list
		// order.
		if (lmd == null || !StringUtils.isValidString(tableName))
			return null;

		Table t = (Table) ListUtils.getListItemByName(lmd.getTableList(),
				(String) tableName);
		if (t == null) {
			return null;
		}

		List fl = t.getFieldList();
		if (fl == null) {
			return null;
		}

		Section pks = new Section();
		for (int i = 0; i < fl.size(); i++) {
			Field f = (Field) fl.get(i);
			if (f.isPrimary()) {
				pks.addSection(f.getName());
			}
		}

		return pks.toStringArray();
	}

	/**
	 * 对列表一内容进行操作
	 * @param list Vector 列表
	 * @param o Object 要操作的对象
	 * @param type byte 对列表的操作类型 
	 */
	public static void resetList(List list, Object o, byte type) {
		// A null or empty list is left unchanged for every operation, including ADD_FIELD, and an
		// unknown type code does nothing.
		if (list == null || list.size() == 0)
			return;
		switch (type) {
		case ADD_FIELD:
			// ADD_FIELD expects o to be the String to append.
			String name = (String) o;
			list.add(name);
			break;
		case REMOVE_FIELD:
			// REMOVE_FIELD sorts the caller's index array in place and removes from the highest
			// index down, so earlier removals do not shift later ones. Rows {1,3} remove index 3
			// and then index 1.
			int[] rows = (int[]) o;
			Arrays.sort(rows);
			for (int j = rows.length - 1; j >= 0; j--) {
				list.remove(rows[j]);
			}
			break;
		case MOVE_UP:
			// MOVE_UP and MOVE_DOWN take an Integer row. Rows out of range are ignored because the
			// helpers check bounds, and their returned index is discarded here.
			int row = ((Integer) o).intValue();
			moveUp(row, list);
			break;
		case MOVE_DOWN:
			row = ((Integer) o).intValue();
			moveDown(row, list);
			break;
		case RENAME_FIELD:
			// RENAME_FIELD expects Object[]{Integer index, String name} and replaces the element
			// at that index.
			Object[] obj = (Object[]) o;
			int index = ((Integer) obj[0]).intValue();
			name = (String) obj[1];
			list.set(index, name);
			break;
		}
	}

	/**
	 * 将列表中的一个元素上移一位
	 * @param index int 要移动元素的索引
	 * @param v List 列表
	 */
	private static int moveUp(int index, List v) {
		// Index 0 cannot move up, and indexes past the end give -1. Otherwise the element swaps
		// with its predecessor and its new index is returned: index 2 in [a,b,c] gives [a,c,b] and
		// 1.
		if (index >= v.size() || index <= 0)
			return -1;
		Object tmp = v.get(index);
		v.set(index, v.get(index - 1));
		v.set(index - 1, tmp);
		return index - 1;
	}

	/**
	 * 将列表中的一个元素下移一位
	 * @param index int 要移动元素的索引
	 * @param v List 列表
	 */
	private static int moveDown(int index, List v) {
		// The last element and negative indexes give -1. Otherwise the element swaps with its
		// successor: index 0 in [a,b,c] gives [b,a,c] and 1.
		if (index >= v.size() - 1 || index < 0)
			return -1;
		Object tmp = v.get(index);
		v.set(index, v.get(index + 1));
		v.set(index + 1, tmp);
		return index + 1;
	}

	/**
	 * 从配置文件中导入界面配置的信息
	 */
	public static void loadViewConfigs() throws Exception {
		// Reads Java object-serialization data, not XML text, in the exact order saveViewConfigs
		// writes it. That order is a leading byte that is read and ignored, the ViewConfig array,
		// then three ints stored into PanelView's static sizes. A missing file throws to the
		// caller.
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			String sfile = GM.getAbsolutePath("config/viewconfig.xml");
			fis = new FileInputStream(sfile);
			ois = new ObjectInputStream(new BufferedInputStream(fis));
			ois.readByte();
			GVGtm.viewConfigs = (ViewConfig[]) ois.readObject();
			PanelView.VIEW_WIDTH = ois.readInt();
			PanelView.SEP_SIZE = ois.readInt();
			PanelView.CENTER_SEP = ois.readInt();
		} finally {
			if (ois != null) {
				// Closing the object stream also closes fis through the buffered stream, so
				// closing fis afterwards has no further effect.
				ois.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * 把模型和试图关联的配置信息导出到文件中
	 */
	public static void saveViewConfigs() throws Exception {
		String sfile = GM.getAbsolutePath("config/viewconfig.xml");
		File f = new File(sfile);
		if (f.isFile()) {
			f.delete();
		}
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			// Writes a leading byte of 1, then the same fields in the same order that
			// loadViewConfigs reads. Changing either method requires changing the other.
			oos.writeByte(1);
			oos.writeObject(GVGtm.viewConfigs);
			oos.writeInt(PanelView.VIEW_WIDTH);
			oos.writeInt(PanelView.SEP_SIZE);
			oos.writeInt(PanelView.CENTER_SEP);
			oos.flush();
		} finally {
			if (oos != null) {
				oos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * 根据文件名查找视图配置在配置数组中的索引
	 * @param fileName String 文件名
	 * @return int 找到的索引
	 */
	public static int getViewConfigIndex(String fileName) {
		// Returns the first index whose ViewConfig file name equals fileName exactly,
		// case-sensitive, and skips null slots. Gives -1 when there is no array, no name or no
		// match.
		if (GVGtm.viewConfigs == null || fileName == null)
			return -1;

		for (int i = 0; i < GVGtm.viewConfigs.length; i++) {
			ViewConfig vc = GVGtm.viewConfigs[i];
			if (vc == null)
				continue;

			if (vc.getFileName().equals(fileName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 得到一个按钮对象
	 * @param type byte 按钮的种类
	 * @return JButton 按钮对象
	 */
	public static JButton getIconButton(byte type) {
		// Unknown type codes return null before any tooltip or icon is set, so callers must check
		// for null.
		JButton b = new JButton();
		String tip, sIcon;
		MessageManager mm = IdeGtmMessage.get();
		switch (type) {
		case B_ADD:
			tip = mm.getMessage("gmgtm.badd");
			sIcon = "m_addrow";
			break;
		case B_DEL:
			tip = mm.getMessage("gmgtm.bdel");
			sIcon = "m_removerow";
			break;
		case B_UP:
			tip = mm.getMessage("gmgtm.bup");
			sIcon = "m_rowup";
			break;
		case B_DOWN:
			tip = mm.getMessage("gmgtm.bdown");
			sIcon = "m_rowdown";
			break;
		case B_COPY:
			tip = mm.getMessage("gmgtm.bcopy");
			sIcon = "m_copy";
			break;
		case B_PASTE:
			tip = mm.getMessage("gmgtm.bpaste");
			sIcon = "m_paste";
			break;
		case B_ALL:
			tip = mm.getMessage("gmgtm.ball");
			sIcon = "m_selectall";
			break;
		case B_REFRESH:
			tip = mm.getMessage("gmgtm.brefresh");
			sIcon = "m_refresh";
			break;
		case B_FK:
			tip = mm.getMessage("gmgtm.bfk");
			sIcon = "m_analyzefk";
			break;
		case B_NW:
			tip = mm.getMessage("gmgtm.bnewword");
			sIcon = "m_newword";
			break;
		case B_OPEN:
			tip = mm.getMessage("gmgtm.bopen");
			sIcon = "m_open";
			break;
		case B_SORT:
			tip = mm.getMessage("gmgtm.bsort");
			sIcon = "m_tableasc";
			break;
		case B_LOAD:
			tip = mm.getMessage("gmgtm.bloaddb");
			sIcon = "m_loaddb";
			break;
		default:
			return null;
		}

		// The icon is loaded as a classpath resource named after sIcon, so B_ADD loads
		// m_addrow.gif from the common resources folder.
		b.setToolTipText(tip);
		b.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/"
				+ sIcon + ".gif"));
		// Minimum, maximum and preferred sizes are all 22 by 22, so layouts cannot stretch the
		// button and it lines up with one table row.
		Dimension d = new Dimension(TABLE_ROW_HEIGHT, TABLE_ROW_HEIGHT);
		b.setMinimumSize(d);
		b.setMaximumSize(d);
		b.setPreferredSize(d);
		return b;
	}

	/**
	 * 分析新的逻辑表
	 * @param lmd LogicMetaData 数据字典
	 * @param t Table 新插入的逻辑表
	 * @param oldTableName String 旧的逻辑表名称
	 * @return true : 如果进行了修改;false : 如果没有
	 */
	public static boolean analyze(LogicMetaData lmd, Table t, String oldTableName) {
		// Returns whatever check reports, so any table in lmd with pseudo-table lists or
		// mismatched keys makes this true.
		boolean dataChanged = false; // 逻辑表连接性没有变化
		if (check(lmd))// 检查逻辑模型是否有错误,包括伪表和主键
			dataChanged = true;
		return dataChanged;
	}

	/**
	 * 找到同维表
	 * @param lmd 数据字典
	 * @param tableName 表名
	 * @return 同维表名列表
	 */
	public static Vector getSameDimTableList(LogicMetaData lmd, String tableName) {
		// Throws if lmd is null. Returns null when the model has no tables or no other table
		// shares t1's key dimensions.
		List<Table> tableList = lmd.getTableList();
		if (tableList == null || tableList.isEmpty()) return null;
		Vector tableNames = new Vector();
		Table t1 = (Table) ListUtils.getListItemByName(lmd.getTableList(),
				tableName);
		for (int i = 0; i < tableList.size(); i++) {
			Table t2 = tableList.get(i);
			// getTablePK returns null for t1 itself (same name) and for tables whose primary-key
			// dimensions differ, so only other matching tables are collected.
			if (getTablePK(t1, t2) != null) {
				tableNames.add(t2.getName());
			}
		}
		if (tableNames.isEmpty())
			return null;
		return tableNames;
	}

	/**
	 * 检查数据字典是否有错误,包括伪表和主键
	 * @param lmd LogicMetaData 数据字典
	 * @return true : 如果进行了修改;false : 如果没有
	 */
	public static boolean check(LogicMetaData lmd) {
		boolean dataChanged = false;
		// Both checks always run, so checkPKList still updates keys when the pseudo-table check
		// has already reported a change.
		if (checkPseudTable(lmd.getTableList()))
			dataChanged = true;
		if (checkPKList(lmd.getTableList()))
			dataChanged = true;
		return dataChanged;
	}

	/**
	 * 检查伪表是否带有基表列表或外键列表
	 * @param tl List 逻辑表向量表
	 * @return true : 如果有;false : 如果没有
	 */
	private static boolean checkPseudTable(List<Table> tl) {
		// Only reports: a type-1 table carrying a foreign key list or a base table list makes the
		// result true, but neither list is cleared here.
		if (tl == null)
			return false;
		boolean dataChanged = false;
		for (int i = 0; i < tl.size(); i++) {
			Table t = tl.get(i);
			if (t.getType() == 1) {
				if (t.getForeignKeyList() != null)
					dataChanged = true;
				if (t.getBaseTableList() != null)
					dataChanged = true;
			}
		}
		return dataChanged;
	}

	/**
	 * 检查逻辑表记录的主键与字段中标记的主键是否一致，不一致时用字段中的主键更新
	 * @param tl List逻辑表向量表
	 * @return true : 如果进行了修改;false : 如果没有
	 */
	private static boolean checkPKList(List<Table> tl) {
		if (tl == null)
			return false; // 检查表的主键
		int s1 = tl.size();
		boolean dataChanged = false;
		// Walks from the last table to the first and compares key lists without regard to order,
		// so [a,b] and [b,a] count as equal. The change flag is never reset inside the loop, so
		// after the first mismatch every table visited afterwards also gets its PK list replaced
		// by the field-derived one.
		for (int i = s1 - 1; i >= 0; i--) {
			Table t = tl.get(i);
			List pks1 = t.getPK(); // Table里的
			List pks2 = getTablePK(t); // 通过表中保存的主键字段获得
			if (pks1 == null || pks1.size() == 0) {
				if (pks2 != null && pks2.size() > 0) {
					dataChanged = true;
				}
			} else {
				if (pks2 == null || pks2.size() == 0)
					dataChanged = true;
				else if (pks1.size() == pks2.size()) {
					for (int j = 0; j < pks1.size(); j++) {
						if (!pks2.contains(pks1.get(j))) {
							dataChanged = true;
							break;
						}
					}
				} else
					dataChanged = true;
			}
			if (dataChanged)
				t.setPK(pks2);
		}
		return dataChanged;
	}

	/**
	 * 已知两个同维表，找到他们的同维字段
	 * @param t1 Table 同维表
	 * @param t2 Table 另一个同维表
	 * @return List 他们的同维字段
	 */
	public static List getTablePK(Table t1, Table t2) {
		// t1 and t2 must be non-null, and a table paired with itself (same name) returns null.
		if (t1.getName().equals(t2.getName())) {
			return null;
		}
		List<Field> fl1 = getPKDimList(t1);
		List<Field> fl2 = getPKDimList(t2);

		if (fl1 == null || fl2 == null)
			return null;
		// Both tables need the same non-zero number of key fields; otherwise null is returned.
		if (fl1.size() == 0 || fl1.size() != fl2.size())
			return null;

		List pks = getTablePK(t1);

		if (pks == null)
			return null;
		List orderPks = new ArrayList();
		// Reorders t1's key names to follow t2's dimension order. Index i of fl1 and of pks refer
		// to the same field because both lists come from t1's primary fields in field order. For
		// example, if t1 has keys a on D1 and b on D2 and t2's keys are on D2 then D1, the result
		// is [b, a]. A t2 dimension that is null or absent from t1 gives null.
		for (int i = 0; i < fl2.size(); i++) {
			Field f = (Field) fl2.get(i);
			if (f == null)
				return null;
			int index = fl1.indexOf(f);
			if (index < 0) {
				return null;
			}
			orderPks.add(pks.get(index));
		}
		return orderPks;
	}

	/**
	 * 找到主键字段, 按照Table的字段列表顺序返回
	 * @param t Table 逻辑表
	 * @return List 主键字段
	 */
	public static List getTablePK(Table t) {
		// Never returns null: a table without a field list, or with no primary fields, gives an
		// empty list.
		List<Field> fl = t.getFieldList();
		List pks = new ArrayList();
		if (fl == null)
			return pks;
		for (int i = 0; i < fl.size(); i++) {
			Field f = fl.get(i);
			if (f.isPrimary()) {
				pks.add(f.getName());
			}
		}
		if (pks.size() == 0)
			return pks;
		return pks;
	}

	/**
	 * 获得表中主键字段对应的维
	 * @param dim 逻辑表
	 * @return List 主键字段对应的维列表
	 */
	public static List<Field> getPKDimList(Table dim) {
		// Holds one entry per primary field in field order, taken from getDim. Entries can be
		// null, and getTablePK(t1, t2) relies on this positional alignment.
		if (dim == null)
			return null;
		List<Field> fl = dim.getFieldList();
		if (fl == null)
			return null;
		List<Field> dimList = new ArrayList<Field>();
		for (int i = 0; i < fl.size(); i++) {
			Field f = fl.get(i);
			if (f.isPrimary()) {
				dimList.add(f.getDim());
			}
		}
		return dimList;
	}

	/**
	 * 得到所有维名
	 * @param lmd 数据字典
	 * @return 维名列表
	 */
	public static Vector getDimFieldNames(LogicMetaData lmd) {
		// Throws on a null lmd. Returns null, not an empty vector, when there are no dimension
		// tables, and skips null entries in the list.
		List<Table> dimTableL = lmd.getDimList();
		if (dimTableL == null || dimTableL.size() <= 0)
			return null;
		Vector dimNames = new Vector();
		if (dimTableL == null)
			return dimNames;
		for (int i = 0; i < dimTableL.size(); i++) {
			Table f = dimTableL.get(i);
			if (f == null)
				continue;
			String dimName = f.getName();
			dimNames.add(dimName);
		}
		return dimNames;
	}

	/**
	 * 根据同维表名字得到同维字段
	 * @param lmd 数据字典
	 * @param tableNames 同维表名列表
	 * @return 同维字段列表
	 */
	public static List<Field> getDimList(LogicMetaData lmd, List tableNames) {
		// Collects fields flagged primary, subject to the getPK comparison below, from every table
		// whose name appears in tableNames, in table then field order. Returns null if lmd has no
		// table list or tableNames is null.
		List<Table> tableList = lmd.getTableList();
		if (tableList == null || tableNames == null)
			return null;
		List<Field> dimList = new ArrayList<Field>();
		for (int i = 0; i < tableList.size(); i++) {
			Table t = tableList.get(i);
			if (tableNames.contains(t.getName())) {
				List<Field> fl = t.getFieldList();
				if (fl != null) {
					for (int j = 0; j < fl.size(); j++) {
						Field f = fl.get(j);
						if (f.isPrimary() && !t.getPK().equals(f.getName())) {
							dimList.add(f);
						}
					}
				}
			}
		}
		return dimList;
	}

	/**
	 * 获得某个表的所有字段名列表，包括普通字段、外键和伪字段
	 * @param t Table 逻辑表
	 * @return Section 字段列表
	 */
	public static Section getFieldNames(Table t) {
		if (t == null)
			return null;
		// Adds ordinary fields first, then foreign-key names, then pseudo-field names.
		// getInvisibleFieldNames and getItemNames use the result for membership checks.
		Section s = new Section();
		List<Field> fl = t.getFieldList();
		// 先得到普通字段
		if (fl != null) {
			for (int i = 0; i < fl.size(); i++) {
				s.addSection(fl.get(i).getName());
			}
		} // 再得到外键列表里的字段
		List<ForeignKey> fkl = t.getForeignKeyList();
		if (fkl != null) {
			for (int i = 0; i < fkl.size(); i++) {
				s.addSection(fkl.get(i).getName());
			}
		} // 再得到伪字段
		List<PseudoField> ml = t.getPseudoFieldList();
		if (ml != null) {
			for (int i = 0; i < ml.size(); i++) {
				s.addSection(ml.get(i).getName());
			}
			return s;
		}
		return s;
	}

	/**
	 * 得到表中的字段名向量表
	 * @param t Table 逻辑表
	 * @return Vector 字段名向量表
	 */
	public static Vector getTableFieldNames(Table t) {
		Section s = getFieldNames(t);

		// Prefixes each name with the table's source when one is set, otherwise with its logical
		// name. With source "orders", field "id" becomes "orders.id", and a name already starting
		// with "orders." is kept as is. A null table throws here.
		String tableName = StringUtils.isValidString(t.getSource()) ? t.getSource() : t.getName();
		Vector fieldNames = new Vector();
		int size = s.size();
		String fieldName;
		for (int i = 0; i < size; i++) {
			fieldName = s.getSection(i);
			if (!fieldName.startsWith(tableName + ".")) {
				fieldName = tableName + "." + fieldName;
			}
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

	/**
	 * 得到字段索引
	 * @param fl 字段列表
	 * @param dbFieldName 指定字段的源字段名
	 * @return int 字段列表的索引
	 */
	private static int getFieldIndex(List<Field> fl, String dbFieldName) {
		// Matches on the field's source name, not its logical name, and returns the first hit or
		// -1.
		if (fl == null || dbFieldName == null)
			return -1;
		int size = fl.size();
		for (int i = 0; i < size; i++) {
			if (dbFieldName.equals(fl.get(i).getSource()))
				return i;
		}
		return -1;
	}

	/**
	 * 由逻辑字段名列表得到向量表中的不可视字段列表
	 * @param list 逻辑字段名列表
	 * @param t 逻辑表
	 * @return 向量表中的不可视字段列表
	 */
	private static String[] getInvisibleFieldNames(List list, Table t) {
		// Returns the listed names that are no longer among the table's fields, foreign keys or
		// pseudo fields, or null for an empty list.
		if (list == null || list.size() == 0)
			return null;
		Section s = getFieldNames(t);
		Section names = new Section();
		String name;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			name = (String) list.get(i);
			if (s == null || !s.containsSection(name))
				names.addSection(name);
		}
		return names.toStringArray();
	}

	/**
	 * 分解数据表
	 * @param name 数据表名
	 * @return String[] 分解后的数组
	 */
	public static String[] splitName(String name) {
		if (!StringUtils.isValidString(name))
			return null;
		// Splits on '.', so "schema.table" gives {"schema", "table"}. A blank name, or one that
		// yields no tokens, returns null.
		ArgumentTokenizer items = new ArgumentTokenizer(name, '.');
		Section s = new Section();
		String item;
		while (items.hasMoreTokens()) {
			item = items.nextToken();
			s.addSection(item);
		}
		if (s.size() == 0)
			return null;
		return s.toStringArray();
	}

	/**
	 * 把内部表名字改回真实的DB表名
	 * @param logicTableName String
	 * @return String
	 */
	public static String getDBTableName(String logicTableName) {
		// Only the first "::" becomes a dot, so "db::sales::x" gives "db.sales::x". replaceFirst
		// treats the pattern as a regex, and "::" contains no special characters. A null name
		// throws.
		return logicTableName.replaceFirst("::", ".");
	}

	/**
	 * 得到编辑维表类型向量表
	 * @return Vector 描述编辑维表类型向量表
	 */
	public static Vector getCodeDimTypes() {
		// Codes 0 to 6 pair by position with the seven labels of getDispDimTypes, so index i in
		// one list matches index i in the other and both must change together.
		Vector v = new Vector();
		v.add(new Integer(0));
		v.add(new Integer(1));
		v.add(new Integer(2));
		v.add(new Integer(3));
		v.add(new Integer(4));
		v.add(new Integer(5));
		v.add(new Integer(6));
		return v;
	}

	/**
	 * 得到为界面显示的维表类型向量表
	 * @return Vector 描述显示维表类型向量表
	 */
	public static Vector getDispDimTypes() {
		// Labels are looked up through IdeGtmMessage, so their text follows the loaded message
		// resources.
		MessageManager mm = IdeGtmMessage.get();
		Vector v = new Vector();
		v.add(mm.getMessage("gmgtm.default"));
		v.add(mm.getMessage("gmgtm.year"));
		v.add(mm.getMessage("gmgtm.month"));
		v.add(mm.getMessage("gmgtm.day"));
		v.add(mm.getMessage("gmgtm.yearmonth"));
		v.add(mm.getMessage("gmgtm.yearmonthday"));
		v.add(mm.getMessage("gmgtm.dispdatetime"));
		return v;
	}

	/**
	 * 根据表的名字从表向量表中寻找对应的表
	 * @param til 表向量表
	 * @param tableName 表名
	 * @return TableItem 逻辑表对象
	 */
	public static TableItem getTableItemByTableName(List<TableItem> til,
			String tableName) {
		// Linear search on object name, not display name, returning the first match or null.
		if (til == null || tableName == null)
			return null;
		int size = til.size();
		for (int i = 0; i < size; i++) {
			TableItem ti = til.get(i);
			if (tableName.equals(ti.getObjectName())) {
				return ti;
			}
		}
		return null;
	}

	/**
	 * 根据字段的名字从字段向量表中寻找对应的字段
	 * @param dil 字段向量表
	 * @param dataName 字段名
	 * @return DataItem 逻辑字段对象
	 */
	public static DataItem getDataItemByDataName(List<DataItem> dil,
			String dataName) {
		// Same linear search as above, over data items by object name.
		if (dil == null || dataName == null)
			return null;
		int size = dil.size();
		for (int i = 0; i < size; i++) {
			DataItem di = dil.get(i);
			if (dataName.equals(di.getObjectName())) {
				return di;
			}
		}
		return null;
	}

	/**
	 * 根据维表的名字从维表向量表中寻找对应的维表
	 * @param dil 维表向量表
	 * @param dimName 维表名
	 * @return DimItem 维表对象
	 */
	public static DimItem getDimItemByDimName(List<DimItem> dil, String dimName) {
		// Matches on the dimension name rather than the item's name; the first match wins.
		if (dil == null || dimName == null)
			return null;
		int size = dil.size();
		for (int i = 0; i < size; i++) {
			DimItem di = dil.get(i);
			if (dimName.equals(di.getDimName())) {
				return di;
			}
		}
		return null;
	}

	/**
	 * 根据类型和对象得到其在树中显示的图标
	 * @param type byte 类型
	 * @param val Object 对象
	 * @param isRoot 是否根节点
	 * @return Icon 显示的图标
	 */
	public static Icon getDispIcon(byte type, Object val, boolean isRoot) {
		// Builds the resource path by appending a suffix to the "tree" prefix, so type 1 with a
		// Table of type 1 gives .../treepseud.gif. Type 0 when not root, and any unknown type,
		// both use treefolder.gif.
		String url = "/com/brirotec/ide/dfx/query/common/resources/tree";
		switch (type) {
		case 0:
			if (isRoot) {
				url += "root.gif";
			} else {
				url += "folder.gif";
			}
			break;
		case 1:
			if (val instanceof Table) {
				Table t = (Table) val;
				switch (t.getType()) {
				case 1:
					url += "pseud.gif";
					break;
				default:
					url += "table.gif";
				}
			} else {
				url += "table.gif";
			}
			break;
		case 2:
			url += "field.gif";
			break;
		case 3:
			url += "table.gif";
			break;
		case 4:
			url += "field.gif";
			break;
		case 5:
			url += "level.gif";
			break;
		default:
			url += "folder.gif";
		}
		// Icons are cached in the shared GVGtm.iconMap, keyed by full path, so repeated calls
		// reuse the loaded image.
		Icon icon = (Icon) GVGtm.iconMap.get(url);
		if (icon == null) {
			icon = GM.getImageIcon(url);
			GVGtm.iconMap.put(url, icon);
		}
		return icon;
	}

	/**
	 * 解析表格结构
	 * @param data String 描述表格的文本
	 * @return Matrix 表格用Martix来表示
	 */
	public static Matrix getStringMatrix(String data) {
		// Parses tab-separated text into a Matrix: CR LF, LF and CR all separate rows, and tabs
		// separate columns. The matrix starts at 1 by 1 and gains a row or column whenever the
		// next cell falls outside it. The text "a TAB b LF c" yields 2 rows by 2 columns, with the
		// cell after c left unset.
		int r = 0, c = 0;
		try {
			// CR LF pairs must become a single CR before lone LFs are converted. In the other
			// order, a Windows line ending would turn into two row separators.
			data = data.replaceAll("\r\n", "\r");
			data = data.replaceAll("\n", "\r");
		} catch (Exception x) {
		}

		Matrix matrix = new Matrix(1, 1);
		ArgumentTokenizer rows = new ArgumentTokenizer(data, '\r');
		ArgumentTokenizer items;
		while (rows.hasMoreTokens()) {
			String ls_row = rows.nextToken();
			items = new ArgumentTokenizer(ls_row, '\t');
			c = 0;
			if (r >= matrix.getRowSize()) matrix.addRow();

			String item;
			while (items.hasMoreTokens()) {
				if (c >= matrix.getColSize()) matrix.addCol();
				item = items.nextToken();
				matrix.set(r, c, item);
				c++;
			}
			r++;
		}
		return matrix;
	}

	/**
	 * 根据sheet类型得到对应的图标
	 * @param sheet ILogicSheet sheet
	 * @return String 图标名字
	 */
	public static String getSheetIcon(ILogicSheet sheet) {
		// Metadata sheets get the load-data icon, and every other sheet type gets the blank icon.
		String iconName = "m_blank.gif";
		if (sheet instanceof SheetMetaData) {
			iconName = "m_loaddata.gif";
		}
		return iconName;
	}

	/**
	 * 所有的单元格的格式样式全部重设
	 */
	public static void resetAllSheetStyle() {
		// Every frame returned by getAllSheets must implement ILogicSheet, otherwise the cast
		// throws ClassCastException.
		JInternalFrame[] sheets = GV.appFrame.getAllSheets();
		if (sheets == null)
			return;
		for (int i = 0; i < sheets.length; i++) {
			((ILogicSheet) sheets[i]).resetSheetStyle();
		}
	}

	/**
	 * 判断词典是否可见
	 */
	public static boolean isLexiconVisible() {
		// Fixed switch that returns false, which keeps glxc out of getFileExts.
		return false;
	}

	/**
	 * 判断是否测试版本
	 */
	public static boolean isTestVersion() {
		return true;
	}

	/**
	 *是否能显示集文件
	 */
	public static boolean isIncludeVisible() {
		return true;
	}

	/**
	 * 判断逻辑可视模型是否可用
	 */
	public static boolean isVisibleEnabled() {
		// Fixed switch that returns true, which adds gvsb to getFileExts.
		return true;
	}

	public static boolean isLevelTableEnabled() {
		return true;
	}

	/**
	 * 判断DQL是否可用 
	 */
	public static boolean isDQLEnabled() {
		return true;
	}

	public static boolean isPerfectEnabled() {
		return false;
	}

	private static boolean isPointEnabled(int p) {
		return true;
	}

	/**
	 * 返回数据字典所能编辑的文件后缀名
	 */
	public static String getFileExts() {
		// With the current fixed switches the result is "glmd,gdct,gvsb", the list the open
		// command hands to the file chooser.
		String fileExts = "glmd,gdct";
		if (isVisibleEnabled()) {
			fileExts += ",gvsb";
		}
		if (isLexiconVisible()) {
			fileExts += ",glxc";
		}
		return fileExts;
	}

	/**
	 *  返回能创建逻辑表的文件后缀名
	 */
	public static String getTableFileExts() {
		String fileExts = "txt,csv,xls,xlsx,btx,ctx";
		return fileExts;
	}

	/**
	 * 去掉表名字中的空格
	 */
	public static String trimName(Object name) {
		if (name == null)
			return null;
		String s = name.toString();
		// Trims only when ConfigOptions.bTrimName is set; otherwise toString() is returned
		// untouched, spaces included.
		if (ConfigOptions.bTrimName) {
			s = s.trim();
		}
		return s;
	}

	/**
	 * 把组表文件中的表转换成IDE里的逻辑表
	 */
	public static Table transTable(LogicMetaData lmd, TableMetaData tmd,
			String fileName, boolean isBaseTable) {
		// Builds a logical Table from group-table metadata. The file path is converted to forward
		// slashes and resolved to an absolute path before it is stored.
		if (tmd == null) {
			return null;
		}
		Table table = new Table(lmd);
		table.setType(0);
		fileName = fileName.replaceAll("\\\\", "/");
		fileName =GM.getAbsolutePath(fileName);
		table.setFileName(fileName);
		String tableName = tmd.getTableName();
		// The name comes from the file stem: for "/d/sales.ctx" the base table is named "sales",
		// and an attached table "items" becomes "sales_items" with source "items". The file name
		// must contain a dot, or substring throws.
		String fn = fileName;
		if (fn.contains("/")) {
			fn = fn.substring(fn.lastIndexOf('/') + 1);
		}
		fn = fn.substring(0, fn.lastIndexOf('.'));
		if (isBaseTable) {
			table.setName(fn);
		} else {
			table.setName(fn + "_" + tableName);
		}
		if (!isBaseTable) {
			table.setSource(tableName);
		} else {
			// A null source marks the base table, and getTableSourceStruct relies on this to
			// decide whether to look among the attached tables.
			table.setSource(null);
		}

		List<Field> fieldList = new ArrayList<Field>();
		com.brirotec.dm.DataStruct ds = tmd.getDataStruct();
		// Without a data structure the table is returned with name and file set but no field list
		// or keys.
		if (ds == null) {
			return table;
		}
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			Field field = new Field(lmd);
			field.setName(fields[i]);
			field.setSource(fields[i]);
			fieldList.add(field);
		}
		table.setFieldList(fieldList);
		// Primary keys come straight from the stored structure. The row count is taken by calling
		// skip() on a fresh cursor of this table.
		String[] pks = ds.getPrimary();
		table.setPK(ListUtils.getListFromArray(pks));
		long rowCount = tmd.cursor().skip();
		table.setRowCount(rowCount);
		return table;
	}

	/**
	 * 打开组表文件
	 * @param path
	 * @param ctx
	 * @return
	 * @throws IOException
	 */
	public static GroupTable createGroupTable(String path, Context ctx)
			throws IOException {
		// The path is resolved against the working directory, as java.io.File does; no
		// absolute-path conversion is applied here.
		return createGroupTable(new File(path), ctx);
	}

	public static GroupTable createGroupTable(File file, Context ctx)
			throws IOException {
		GroupTable gt = GroupTable.createGroupTable(file, ctx);
		return gt;
	}

	/**
	 * 获得组表文件中的物理表名
	 * @param gt
	 * @param loadDetail 是否载入附表
	 * @return
	 */
	public static List<String> getTableNameList(GroupTable gt, boolean loadDetail) {
		// Returns the base table name first, then attached table names. With loadDetail false only
		// the direct attached tables are listed; with true the whole tree is listed depth-first,
		// each parent before its children. A null group table or a missing base table gives an
		// empty list.
		List<String> tableNameList = new ArrayList<String>();
		if (gt == null) {
			return tableNameList;
		}
		TableMetaData baseTable = gt.getBaseTable();
		if (baseTable == null) {
			return tableNameList;
		}
		tableNameList.add(baseTable.getTableName());
		tableNameList.addAll(getDetailTableNameList(baseTable, loadDetail));
		return tableNameList;
	}

	private static List<String> getDetailTableNameList(TableMetaData tmd,
			boolean loadDetail) {
		List<String> subTableNameList = new ArrayList<String>();
		if (tmd == null)
			return subTableNameList;

		List<TableMetaData> detailList = tmd.getTableList();
		if (detailList == null || detailList.size() == 0)
			return subTableNameList;

		for (TableMetaData detail : detailList) {
			subTableNameList.add(detail.getTableName());
			if (loadDetail) {
				subTableNameList.addAll(getDetailTableNameList(detail,
						loadDetail));
			}
		}
		return subTableNameList;
	}

	public static List<Table> getTableFromGroupTable(LogicMetaData lmd,
			String source, boolean isLoadSubTable) {
		// Returns null for a blank path and, after a message, for a path not ending in .ctx in any
		// letter case. If opening fails, the error is shown and the overload returns null for the
		// null group table.
		if (!StringUtils.isValidString(source)) {
			return null;
		}
		if (!source.toLowerCase().endsWith(".ctx")) {
			GM.showException("该文件不是组表文件！");
			return null;
		}
		GroupTable gt = null;
		try {
			gt = GMGtm.createGroupTable(source, new Context());
		} catch (IOException e) {
			GM.showException(e);
		}
		return getTableFromGroupTable(lmd, gt, isLoadSubTable);
	}

	public static List<Table> getTableFromGroupTable(LogicMetaData lmd,
			GroupTable gt, boolean isLoadSubTable) {
		if (gt == null)
			return null;
		List<Table> tableList = new ArrayList<Table>();
		TableMetaData baseTable = gt.getBaseTable();
		// The absolute file path is stored on every resulting Table via transTable.
		String fileName = gt.getFile().getAbsolutePath();
		return getTableListFromTableMetaData(lmd, baseTable, fileName, true,
				isLoadSubTable);
	}

	public static List<Table> getTableListFromTableMetaData(LogicMetaData lmd,
			TableMetaData tmd, String fileName, boolean isBaseTable,
			boolean isLoadSubTable) {
		// The table at the top of the call is the base, and its direct attached tables are always
		// read. Deeper levels are read only when isLoadSubTable is true, because recursive calls
		// pass isBaseTable false. A base B with attached D1 that has D2 gives [B, D1], or [B, D1,
		// D2] with isLoadSubTable. Nested names use only the file stem and their own name.
		if (tmd == null)
			return null;
		List<Table> tl = new ArrayList<Table>();
		Table table = GMGtm.transTable(lmd, tmd, fileName, isBaseTable);
		if (table != null) {
			tl.add(table);
		}
		if (isBaseTable || isLoadSubTable) {
			List<TableMetaData> tmdl = tmd.getTableList();
			for (int i = 0; i < tmdl.size(); i++) {
				List<Table> tableList = getTableListFromTableMetaData(lmd,
						tmdl.get(i), fileName, false, isLoadSubTable);
				if (tableList != null) {
					tl.addAll(tableList);
				}
			}
			return tl;
		} else {
			return tl;
		}
	}

	/**
	 * 从词典中获得字段列表
	 * @param dict
	 * @return
	 */
	public static Vector getDictFields(Dictionary dict) {
		// Builds qualified "table.field" names from every data item of every table item, in
		// dictionary order; a blank table name leaves the field name unqualified. Returns null for
		// a null dictionary or a missing table-item list.
		if (dict == null)
			return null;
		List<TableItem> tiList = dict.getTableItemList();
		if (tiList == null)
			return null;

		Vector fields = new Vector();
		String tableName = null, fieldName = null;
		TableItem ti;
		List<DataItem> fiList = null;
		DataItem fi;
		for (int i = 0; i < tiList.size(); i++) {
			ti = tiList.get(i);
			tableName = ti.getName();
			fiList = ti.getDataItemList();
			if (fiList == null)
				continue;
			for (int f = 0; f < fiList.size(); f++) {
				fi = fiList.get(f);
				fieldName = fi.getName();
				if (StringUtils.isValidString(tableName)
						&& !fieldName.startsWith(tableName + ".")) {
					fieldName = tableName + "." + fieldName;
				}
				fields.add(fieldName);
			}
		}
		return fields;
	}

	public static Dictionary createDictionary(LogicMetaData lmd,
			boolean useRemarks) {
		// Builds a fresh dictionary from lmd with no deletion pass.
		return createDictionary(lmd, null, useRemarks, false);
	}

	/**
	 * 根据数据字典生成词典，如果已有词典则补充其中缺少的表、字段和维项
	 * @param lmd
	 * @param dct 已有的词典，为空时新建
	 * @param useRemarks
	 * @param deleteNotExist true删除不存在的表、字段和维项
	 * @return
	 */
	public static Dictionary createDictionary(LogicMetaData lmd, Dictionary dct, boolean useRemarks, boolean deleteNotExist) {
		// Merges lmd into dct: existing table and field items are matched by object name and left
		// in place, and missing ones are appended at the end, so the dictionary's own order is
		// kept. Dimension items are only added unless deleteNotExist is set. Returns null when lmd
		// is null or a deletion dialog ends the merge.
		if (lmd == null)
			return null;
		boolean isNew = false;
		if (dct == null) {
			isNew = true;
			dct = new Dictionary();
		}

		List<Table> tl = lmd.getTableList();
		if (tl != null) {
			List<TableItem> til = dct.getTableItemList();
			if (til == null) til = new ArrayList<TableItem>();

			String tableName = null, dbTableName = null;
			Table t;
			TableItem ti;
			String[] schemaTable;
			String tiName;
			List<Field> fl;
			Field f;
			int tableSize = tl.size(), fieldSize, j;
			List<ForeignKey> fkl;
			ForeignKey fk;
			List<PseudoField> ml;
			PseudoField m;
			DataItem fi;
			List<DataItem> fil;
			Map tableRemarks = null;
			boolean first = true;
			for (int i = 0; i < tableSize; i++) {
				t = tl.get(i);
				tableName = t.getName();
				dbTableName = StringUtils.isValidString(t.getSource()) ? t.getSource() : GMGtm.getDBTableName(tableName);
				schemaTable = null;
				// Table items are matched on object name, so an item whose display name differs
				// still matches its logical table.
				ti = getExistTableItem(til, tableName);
				tiName = tableName;

				if (ti == null) {
					ti = new TableItem();
					til.add(ti);
					ti.setObjectName(tableName);
					ti.setName(tiName);
				}
				fl = t.getFieldList();
				//加载词典时，每次先加载词典中的顺序，之后对与新加的字段，则在形成词典时放到词典的尾部
				fil = ti.getDataItemList();
				if (fil == null) {
					fil = new ArrayList<DataItem>();
					ti.setDataItemList(fil);
				}
				// Ordinary fields, foreign keys and pseudo fields share one data-item list and are
				// each matched by object name. A foreign key with the same name as a field
				// therefore does not get a second item.
				if (fl != null && (fieldSize = fl.size()) > 0) {
					for (j = 0; j < fl.size(); j++) {
						f = fl.get(j);
						//先查找在词典中是否存在,如果存在，则不用重新生成加入到词典中
						fi = getExistFieldItem(fil, f.getName());
						String fiName = f.getName();
						//如果不存在，则在词典中加入该字段
						if (fi == null) {
							fi = new DataItem();
							fi.setName(fiName);
							fi.setObjectName(f.getName());
							fil.add(fi);
						}
					}
				}
				fkl = t.getForeignKeyList();
				if (fkl != null) {
					for (j = 0; j < fkl.size(); j++) {
						fk = fkl.get(j);
						//查找在词典中是否存在
						fi = getExistFieldItem(fil, fk.getName());
						//如果不存在，则在词典中加入该字段
						if (fi == null) {
							fi = new DataItem();
							fi.setName(fk.getName());
							fi.setObjectName(fk.getName());
							fil.add(fi);
						}
					}
				}
				ml = t.getPseudoFieldList();
				if (ml != null) {
					for (j = 0; j < ml.size(); j++) {
						m = ml.get(j);
						//查找在词典中是否存在
						fi = getExistFieldItem(fil, m.getName());
						//如果不存在，则在词典中加入该字段
						if (fi == null) {
							fi = new DataItem();
							fi.setName(m.getName());
							fi.setObjectName(m.getName());
							fil.add(fi);
						}
					}
				}
			}
			dct.setTableItemList(til);
		}

		//加入字典里对维表的支持
		List<Table> tal = lmd.getDimList();
		//自动创建维项与正常的字典中的添加,不作删除处理
		if (tal != null && tal.size() > 0) {
			List<DimItem> dil = dct.getDimItemList();
			if (dil == null)
				dil = new ArrayList<DimItem>();
			String dimName;
			Table f;
			DimItem di;
			for (int i = 0; i < tal.size(); i++) {
				f = tal.get(i);
				dimName = f.getName();
				di = GMGtm.getExistDimItem(dil, dimName);
				// A new dimension item uses the dimension table's name as its name, its dimension
				// name and its code column.
				if (di == null) {
					di = new DimItem();
					di.setName(dimName);
					di.setDimName(dimName);
					try {
						
						String codeCol = (f.getName());
						di.setCodeCol(codeCol);
					} catch (Exception x) {
					}
					dil.add(di);
				}
			}
			dct.setDimItemList(dil);
		}

		if (deleteNotExist) {
			String tName = null;
			// tableMap maps a stale table item's name to null when its table is gone, or to the
			// prefixed names of its stale fields. Tables with nothing stale are left out.
			LinkedHashMap tableMap = new LinkedHashMap(); // 存放找到引用表和字段的数据库表
			Table t = null;
			String[] fNames = null;
			TableItem ti;
			List<TableItem> til = dct.getTableItemList();
			if (til != null) {
				int size = til.size();
				for (int i = 0; i < size; i++) {
					ti = til.get(i);
					tName = ti.getObjectName();
					if (tl == null) {
						tableMap.put(ti.getName(), null);
					} else {
						t = (Table) ListUtils.getListItemByName(tl, tName);
						if (t == null) {
							tableMap.put(ti.getName(), null);
						} else {
							fNames = getItemNames(ti, t);
							if (fNames != null && fNames.length > 0) {
								tableMap.put(ti.getName(), fNames);
							}
						}
					}
				}
			}

			Vector dimNames = new Vector();
			List<DimItem> dil = dct.getDimItemList();
			// Missing dimensions are collected here only when lmd has dimension tables. When it
			// has none, the second pass below offers every dimension item for deletion.
			if (dil != null) {
				List<Table> tdl = lmd.getDimList();
				if (tdl != null && tdl.size() > 0) {
					String dimName = null;
					Table dim;
					DimItem di;
					int size = dil.size();
					for (int i = 0; i < size; i++) {
						di = dil.get(i);
						dimName = di.getDimName();
						dim = getDimByDimName(tdl, dimName);
						if (dim == null) {
							dimNames.add(di.getName());
						}
					}
				}
			}

			LinkedHashMap classTableMap = new LinkedHashMap();// 存放找到引用的数据库表
			Vector classTables = new Vector();
			List<ClassItem> cil = dct.getClassItemList();
			if (cil != null) {
				ClassItem ci;
				String tName1 = null;
				int size = cil.size();
				for (int i = 0; i < size; i++) {
					ci = cil.get(i);
					til = ci.getTableItemList();
					if (til != null) {
						for (int j = 0, s = til.size(); j < s; j++) {
							tName1 = til.get(j).getName();
							// A class-item table reference is reported once, even when several
							// class items use it, if lmd has no table of that name.
							if ((tl == null || ListUtils.getListItemByName(tl, tName1) == null) && !classTables.contains(tName1)) {
								classTables.add(tName1);
							}
						}
					}
				}
			}

			if (!tableMap.isEmpty() || !dimNames.isEmpty() || !classTables.isEmpty()) {
				DialogDeleteDct dtf = new DialogDeleteDct(tableMap, dimNames, classTables);
				dtf.setVisible(true);
				int opt = dtf.getOption();
				// Option 0 deletes only what the user selected, -1 abandons the merge and returns
				// null, and any other option keeps everything and continues.
				if (opt == 0) {
					deleteTableItem(dct.getTableItemList(), dtf.getSelectedTableMap());
					deleteDimItem(dct.getDimItemList(), dtf.getSelectedDims());
					deleteClassItem(dct.getClassItemList(), dtf.getSelectedClassTables());
				} else if (opt == -1) {
					return null;
				}
			}

			// This second pass runs after any first-dialog option except -1 and asks about
			// dimension items whose dimension table is gone. Any answer other than 0 returns null.
			List<DimItem> dil_del = dct.getDimItemList();
			if (dil_del != null) {
				DimItem di;
				List<Table> dl = lmd.getDimList();
				Vector names = new Vector();
				Table dim;
				int size = dil_del.size();
				for (int i = 0; i < size; i++) {
					di = dil_del.get(i);
					String dimName = di.getDimName();
					dim = getDimByDimName(dl, dimName);
					if (dim == null) {
						names.add(di.getName());
					}
				}
				if (!names.isEmpty()) {
					DialogSelectNames dsn = new DialogSelectNames(names, null, "选择要删除的维项", false, null);
					dsn.setVisible(true);
					if (dsn.getOption() == 0) {
						deleteDimItem(dct.getDimItemList(), dsn.getNames());
					} else {
						return null;
					}
				}
			}
		}
		return dct;
	}

	/**
	 * 删除分类项中引用的不存在的表
	 * @param cil
	 * @param tables
	 */
	private static void deleteClassItem(List<ClassItem> cil, String[] tables) {
		// Walks class items and their table lists backwards, so removals do not shift indexes
		// still to be visited. A class item left with no table references is removed, including
		// one whose list was already empty.
		if (cil == null || tables == null)
			return;

		Section sec = new Section(tables);
		ClassItem ci;
		int cs = cil.size();
		for (int i = cs - 1; i >= 0; i--) {
			ci = cil.get(i);
			List<TableItem> til;
			til = ci.getTableItemList();
			if (til != null) {
				for (int j = til.size() - 1; j >= 0; j--) {
					if (sec.containsSection(til.get(j).getName())) {
						til.remove(j);
					}
				}
				if (til.isEmpty())
					cil.remove(i);
			}
		}
	}

	/**
	 * 删除维项中引用的不存在的维表和维字段
	 * @param dil
	 * @param names
	 */
	private static void deleteDimItem(List<DimItem> dil, String[] names) {
		// Removes every dimension item whose display name equals a selected name, so duplicates
		// all go; null names are skipped.
		if (dil == null || names == null)
			return;

		DimItem d;
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null
					|| dil == null)
				continue;

			for (int j = dil.size() - 1; j >= 0; j--) {
				d = (DimItem) dil.get(j);
				if (d == null) continue;
				if (names[i].equals(d.getName())) {
					dil.remove(j);
				}
			}
		}
	}

	/**
	 * 删除逻辑表和字段
	 * @param til
	 * @param map
	 */
	private static void deleteTableItem(List<TableItem> til, Map map) {
		// A null value removes the whole table item. Otherwise only entries beginning with
		// PRE_FIELD are used: the prefix is stripped and every data item with that display name is
		// removed.
		if (map == null || map.isEmpty())
			return;
		Iterator it = map.keySet().iterator();
		TableItem ti = null;
		DataItem d;
		String tiName;
		String[] fields;
		List<DataItem> dil = null;
		while (it.hasNext()) {
			tiName = (String) it.next();
			ti = (TableItem) ListUtils.getListItemByName(til, tiName);
			fields = (String[]) map.get(tiName);
			if (fields == null) {
				til.remove(ti);
				continue;
			}
			dil = ti.getDataItemList();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].startsWith(PRE_FIELD) && dil != null) {
					for (int j = dil.size() - 1; j >= 0; j--) {
						d = (DataItem) dil.get(j);
						if (d != null
								&& d.getName().equals(fields[i].substring(PRE_FIELD.length()))) {
							dil.remove(j);
						}
					}
				}
			}
		}
	}

	/**
	 * 根据维名寻找相应的维表
	 * @param fl 维表列表
	 * @param dimName String
	 * @return Table
	 */
	private static Table getDimByDimName(List<Table> fl, String dimName) {
		// Linear search of dimension tables by table name, returning the first match or null.
		if (fl == null || dimName == null)
			return null;
		Table field;
		int size = fl.size();
		for (int i = 0; i < size; i++) {
			field = fl.get(i);
			if (dimName.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Field-name prefix read from the message resources when the class is loaded. getItemNames
	 * adds it and deleteTableItem strips it, so both depend on this one value.
	 */
	static final String PRE_FIELD = IdeGtmMessage.get().getMessage("gmgtm.prefield");

	/**
	 * 得到词典表项中在逻辑表里已不存在的字段名，名字前加字段前缀
	 * @param ti
	 * @param t
	 * @return
	 */
	private static String[] getItemNames(TableItem ti, Table t) {
		// Checks data items by object name against the table's fields, foreign keys and pseudo
		// fields, but reports them by display name with PRE_FIELD in front. A stale item named amt
		// is reported as PRE_FIELD + "amt".
		Section names = new Section();
		List<DataItem> dil = ti.getDataItemList();
		Section s = getFieldNames(t);
		if (dil != null && !dil.isEmpty()) {
			int size = dil.size();
			DataItem di;
			String oName;
			for (int i = 0; i < size; i++) {
				di = dil.get(i);
				oName = di.getObjectName();
				if (s == null || !s.containsSection(oName)) {
					names.addSection(PRE_FIELD + di.getName());
				}
			}
		}

		return names.toStringArray();
	}

	/**
	 * 按维名在维项列表中找到其对应的维项
	 * @param dil
	 * @param dimName
	 * @return
	 */
	private static DimItem getExistDimItem(List<DimItem> dil, String dimName) {
		if (dil == null || dimName == null)
			return null;
		DimItem di;
		int size = dil.size();
		for (int i = 0; i < size; i++) {
			di = dil.get(i);
			if (dimName.equals(di.getDimName())) {
				return di;
			}
		}
		return null;
	}

	/**
	 * 按字段名称在字段信息向量表中找到其对应的字段
	 * @param fil
	 * @param fieldName
	 * @return
	 */
	private static DataItem getExistFieldItem(List<DataItem> fil, String fieldName) {
		if (fil == null || fieldName == null)
			return null;
		for (int i = 0; i < fil.size(); i++) {
			DataItem fi = fil.get(i);
			if (fieldName.equals(fi.getObjectName()))
				return fi;
		}
		return null;
	}

	/**
	 * 按逻辑表名称在逻辑表信息向量表中找到其对应的逻辑表
	 * @param til
	 * @param tableName
	 * @return
	 */
	private static TableItem getExistTableItem(List<TableItem> til, String tableName) {
		if (til == null || tableName == null)
			return null;
		for (int i = 0; i < til.size(); i++) {
			TableItem ti = til.get(i);
			if (tableName.equals(ti.getObjectName()))
				return ti;
		}
		return null;
	}

	/**
	 * 从表名中分解出模式名和表名，并去掉标识符引号
	 */
	@SuppressWarnings("unused")
	private static String[] getRealSchemaTable(Connection con, String schema,
			String table) throws SQLException {
		// Splits at the first '.' and strips the driver's identifier quote string from both ends
		// of each part that starts with it. With quote string ", the text "sch"."tbl" gives {sch,
		// tbl}. Without a dot, or with a blank parsed schema, the schema argument is used.
		String newSchema = null;

		DatabaseMetaData md = con.getMetaData();
		String tilde = md.getIdentifierQuoteString();

		int index = table.indexOf('.');

		String newTable;

		if (index > -1) {
			// 提取表名与模式名
			newSchema = table.substring(0, index);
			if (newSchema.startsWith(tilde)) {
				newSchema = newSchema.substring(tilde.length(), newSchema
						.length()
						- tilde.length());
			}

			newTable = table.substring(index + 1, table.length());

			if (newTable.startsWith(tilde)) {
				newTable = newTable.substring(tilde.length(), newTable.length()
						- tilde.length());
			}
		} else {
			newTable = table;
			if (newTable.startsWith(tilde)) {
				newTable = newTable.substring(tilde.length(), newTable.length()
						- tilde.length());
			}
		}

		if (!StringUtils.isValidString(newSchema)) {
			newSchema = schema;
		}

		return new String[] { newSchema, newTable };
	}

	public static Visibility createVisibility(LogicMetaData lmd) {
		return createVisibility(lmd, null, false);
	}

	/**
	 * 根据表格型数据字典生成可视模型，如果存在可视模型，验证表和表中的字段是否存在
	 * @param lmd LogicMetaData
	 * @param vsb Visibility
	 * @param deleteNotExist true删除不存在的表和字段
	 * @return Visibility
	 */
	public static Visibility createVisibility(LogicMetaData lmd, Visibility vsb, boolean deleteNotExist) {
		// Merges lmd into vsb: each table without a visibility entry gets one, with visible flag 0
		// when the table has base tables and 1 otherwise. Existing entries and their
		// invisible-field lists are kept. Returns null when lmd is null or the deletion dialog
		// returns -1.
		if (lmd == null) return null;
		if (vsb == null) {
			vsb = new Visibility();
		}

		List<Table> tl = lmd.getTableList();
		if (tl != null) {
			List<TableVisibility> tvl = vsb.getTableVisibilityList();
			if (tvl == null) {
				tvl = new ArrayList<TableVisibility>();
			}

			Table t;
			TableVisibility tv;
			Field f;
			List<String> ifl;
			for (int i = 0; i < tl.size(); i++) {
				t = tl.get(i);
				tv = getExistTableVisibility(tvl, t.getName());
				if (tv == null) {
					tv = new TableVisibility();
					tv.setName(t.getName());
					List<BaseTable> btList = t.getBaseTableList();
					if (btList != null && !btList.isEmpty()) {
						tv.setVisibile((byte) 0);
					} else {
						tv.setVisibile((byte) 1);
					}
					tvl.add(tv);
				}
				
				List<Field> fl = t.getFieldList();
				if (fl != null) {
					ifl = tv.getInvisibleFieldList();
					if (ifl == null) {
						ifl = new ArrayList<String>();
					}
										
					for (int j = 0; j < fl.size(); j++) {
						f = fl.get(j);
						if (!ifl.contains(f.getName())) {
							f.getDim();
						}
					}
					
					// An empty list is not attached, so a new entry without hidden fields keeps a
					// null list.
					if (!ifl.isEmpty()) {
						tv.setInvisibleFieldList(ifl);
					}
				}
			}
			vsb.setTableVisibilityList(tvl);
		}
		// 如果不删除，直接返回
		if (deleteNotExist) {
			// Maps each visibility entry whose table is gone to null, and each entry with stale
			// invisible fields to those names. Dialog option 0 applies the selection, -1 returns
			// null, and anything else keeps everything.
			LinkedHashMap map = new LinkedHashMap();// 存放找到引用的数据库表
			List<TableVisibility> tvl = vsb.getTableVisibilityList();
			String[] fNames = null;
			String tName = null;
			TableVisibility tv;
			Table t;
			int size = tvl.size();
			for (int i = 0; i < size; i++) {
				tv = tvl.get(i);
				tName = tv.getName();
				if (tl == null) {
					map.put(tName, null);
				} else {
					t = (Table) ListUtils.getListItemByName(tl, tName);
					if (t == null) {
						map.put(tName, null);
					} else {
						fNames = getInvisibleFieldNames(tv.getInvisibleFieldList(), t);
						if (fNames != null && fNames.length > 0) {
							map.put(tv.getName(), fNames);
						}
					}
				}
			}
			if (!map.isEmpty()) {
				DialogTableField dtf = new DialogTableField(map, new String[] {
						GCGtm.TITLE_TABLE_VISIBLE, GCGtm.TITLE_INVISIBLE_FIELD	});
				dtf.setVisible(true);
				int opt = dtf.getOption();
				if (opt == 0) {
					deleteTableVisibility(vsb, dtf.getSelectedMap());
				} else if (opt == -1) {
					return null;
				}
			}
		}
		return vsb;
	}

	/**
	 * 删除不存在的表和字段，即使要求删除不可视字段，但基表不存在，该字段删除没有意义，因此基表不存在，和选择不可视字段在一起删除
	 * @param vsb
	 * @param map
	 */
	private static void deleteTableVisibility(Visibility vsb, Map map) {
		// A null value removes the whole entry; otherwise the selected names are removed from the
		// invisible list, which becomes null once emptied. When the selection holds as many names
		// as the list, or the list is null, the whole entry is removed. For list [a,b,c],
		// selecting [a] leaves [b,c], while selecting [a,b,c] removes the entry.
		if (map == null || map.isEmpty()) return;

		List<TableVisibility> tvl = vsb.getTableVisibilityList();
		Iterator it = map.keySet().iterator();
		TableVisibility tv = null;
		String tvName;
		List ifl = null;
		String[] fields;
		Section s;
		while (it.hasNext()) {
			tvName = (String) it.next();
			tv = (TableVisibility) ListUtils.getListItemByName(tvl, tvName);
			fields = (String[]) map.get(tvName);
			if (fields == null) {
				tvl.remove(tv);
				continue;
			}
			ifl = tv.getInvisibleFieldList();
			if (ifl != null && ifl.size() != fields.length) {
				s = new Section(fields);
				ifl.removeAll(s.toVector());
				if (ifl.isEmpty()) {
					tv.setInvisibleFieldList(null);
				}
				continue;
			}
			tvl.remove(tv);
		}
	}

	/**
	 * 按逻辑表名称在逻辑表可视信息向量表中找到其对应的逻辑表可视信息
	 * @param til
	 * @param tableName
	 * @return
	 */
	private static TableVisibility getExistTableVisibility(List<TableVisibility> til,
			String tableName) {
		if (til == null || tableName == null)
			return null;
		TableVisibility ti;
		for (int i = 0; i < til.size(); i++) {
			ti = til.get(i);
			if (tableName.equals(ti.getName()))
				return ti;
		}
		return null;
	}

	/**
	 * 得到汇总方式的编码列表，与getDispAggrItemTypes的显示值按位置对应
	 */
	public static Vector getCodeAggrItemTypes() {
		// Position i pairs with position i of getDispAggrItemTypes: SUM is 0, COUNT 4, MAX 2, MIN
		// 3, AVG 1 and no aggregation 5.
		Vector codeItems = new Vector();
		codeItems.add(new Integer(0));
		codeItems.add(new Integer(4));
		codeItems.add(new Integer(2));
		codeItems.add(new Integer(3));
		codeItems.add(new Integer(1));
		codeItems.add(new Integer(5));
		return codeItems;
	}

	/**
	 * 得到为界面显示的汇总方式列表
	 */
	public static Vector getDispAggrItemTypes() {
		Vector dispItems = new Vector();
		dispItems.add(GCGtm.AGGR_SUM);
		dispItems.add(GCGtm.AGGR_COUNT);
		dispItems.add(GCGtm.AGGR_MAX);
		dispItems.add(GCGtm.AGGR_MIN);
		dispItems.add(GCGtm.AGGR_AVG);
		dispItems.add(GCGtm.AGGR_NONE);
		return dispItems;
	}

	/**
	 * 读取真实表结构
	 * @param lmd
	 * @param realTableList 逻辑表列表
	 * @param isRight true返回读取成功的表，false返回读取失败的表
	 * @throws IOException 
	 */
	public static List<Table> getTableSourceStructList(LogicMetaData lmd, List<Table> realTableList, boolean isRight) throws IOException {
		// Type-1 tables are skipped and appear in neither result. Every other table is re-read
		// from its file and goes into the success list, or into the failure list when re-reading
		// gives null.
		if (realTableList == null) return null;
		List<Table> tl = new ArrayList<Table>();
		List<Table> errorTl = new ArrayList<Table>();
		Table t, tmp;
		for (int i = 0; i < realTableList.size(); i++) {
			t = realTableList.get(i);
			if (t.getType() == 1) {
				continue;
			}
			tmp = getTableSourceStruct(lmd, t);
			if (tmp != null) tl.add(tmp);
			else errorTl.add(t);
		}
		if (isRight) return tl;
		return errorTl;
	}

	/**
	 * 从组表文件读取真实表结构
	 * @param lmd
	 * @param t 逻辑表
	 * @throws IOException 
	 */
	public static Table getTableSourceStruct(LogicMetaData lmd, Table t) throws IOException {
		// Re-reads the table from its ctx file, keeping the logical name. A null source means the
		// base table; otherwise the source must name a table directly attached to the base. A
		// missing file, missing base table or unknown attached name gives null.
		if (t == null) return null;
		if (t.getType() == 1) return null;
		String name = t.getName();
		String f = t.getFileName();
		String source = t.getSource();
		boolean isBasetTable = source == null;
		File file = new File(f);
		if (file.exists()) {
			GroupTable gt = GroupTable.createGroupTable(file);
			TableMetaData baseTable = gt.getBaseTable();
			if (baseTable != null) {
				if (!isBasetTable) {
					ArrayList<TableMetaData> tl = baseTable.getTableList();
					TableMetaData tm = (TableMetaData) ListUtils.getListItemByName(tl, source);
					t = GMGtm.transTable(lmd, tm, f, isBasetTable);
				} else {
					t = GMGtm.transTable(lmd, baseTable, f, isBasetTable);
				}
				if (t != null) t.setName(name);
				return t;
			}
		}
		return null;
	}

	/**	
	 * 计算ctx文件中表的行数
	 * @param filePath 文件路径
	 * @param source 附表名，多层附表用_分隔
	 * @param isBastTable 是否基表
	 * @return 行数
	 */
	public static long calcuteRowCount(String filePath, String source, boolean isBastTable) {
		// Returns 0 after a message when the file or an attached table cannot be found. An
		// unreadable file is only printed and also gives 0, and a blank path returns 0 without a
		// message.
		if (StringUtils.isValidString(filePath)) {
			filePath = GM.getAbsolutePath(filePath);
			File file = new File(filePath);
			if (file.exists()) {
				GroupTable gt;
				try {
					gt = GroupTable.createGroupTable(file);
					TableMetaData t = gt.getBaseTable();
					if (isBastTable || !StringUtils.isValidString(source)) {
						// 基表行数
						ICursor cursor = t.cursor();
						return cursor.skip();
					} else {
						// 附表行数
						List<TableMetaData> tl = t.getTableList();
						TableMetaData result = null;
						// A source containing '_' is a path of attached-table names from the base
						// down: "orders_items" finds orders among the base's attached tables, then
						// items among orders' attached tables. A single name that contains '_' is
						// split the same way.
						if (source.contains("_")) {
							String[] sl = source.split("_");
							String s = null;
							for (int i = 0; tl != null && sl != null && t instanceof TableMetaData; i++) {
								if (i < sl.length) {
									s = sl[i];
									result = calcuteCount(tl, s);
									if (result == null) {
										GM.showException("未找到组表中相应的附表：" + s);
										return 0l;
									} else {
										t = result;
										tl = t.getTableList();
									}
								} else {
									break;
								}
							}
							// After the path is walked, the cursor of the last table found is
							// counted with skip().
							if (result != null) {
								ICursor cursor = result.cursor();
								if (cursor != null) {
									return cursor.skip();
								} else {
									GM.showException("计算游标为空！");
									return 0l;
								}
							} else {
								GM.showException("未找到组表中相应的附表：" + s);
								return 0l;
							}
						} else {
							result = calcuteCount(tl, source);
							if (result == null) {
								GM.showException("未找到组表中相应的附表：" + source);
								return 0l;
							}
							ICursor cursor = result.cursor();
							if (cursor != null) {
								return cursor.skip();
							} else {
								GM.showException("计算游标为空！");
								return 0l;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// 读取失败时返回0
					return 0l;
				}
			} else {
				GM.showException(("未找到组表文件：" + filePath));
			}
		}
		return 0l;
	}

	/**
	 * Returns the first attached table whose name equals s exactly, skipping null entries; a null
	 * list gives null.
	 */
	private static TableMetaData calcuteCount(List<TableMetaData> tl, String s) {
		if (tl != null) {
			TableMetaData t;
			for (int i = 0; i < tl.size(); i++) {
				t = tl.get(i);
				if (t != null && t.getTableName().equals(s)) {
					return t;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Paths from the last successful browserWebApp call, reused by the single-argument overload.
	 * All start null, so the first such call opens the page without a query string.
	 */
	private static String LAST_DCT = null;
	private static String LAST_VSB = null;
	private static String LAST_MACRO = null;

	public static void browserWebApp(short cmd) {
		String dctPath = LAST_DCT;
		String vsbPath = LAST_VSB;
		browserWebApp(cmd, dctPath, vsbPath, LAST_MACRO);
	}

	/**
	 * 在浏览器中打开WEB应用
	 * @param cmd 菜单命令，决定打开分组页面还是明细页面
	 */
	public static void browserWebApp(final short cmd, final String dctPath,
			final String vsbPath, final String macroPath) {
		try {
			// startTomcat only launches a background thread and returns. The one-second sleep
			// below gives the server time before the browser opens but does not wait for startup
			// to finish.
			startTomcat();
			// Command 5311 opens the group page from ConfigOptions, and every other command opens
			// the detail page.
			String jsp = (cmd == 5311) ? ConfigOptions.sBrowseGroup
					: ConfigOptions.sBrowseDetail;
			StringBuffer buf = new StringBuffer();
			final String EQUALS = "=";
			final String AND = "&";
			final String SEP = "?";

			// Parameters are URL-encoded in UTF-8 and joined with '&', and '?' plus the query is
			// appended only when at least one path is valid. A dct of "a b.gdct" alone gives
			// page?dct=a+b.gdct.
			if (StringUtils.isValidString(dctPath)) {
				buf.append("dct=").append(URLEncoder.encode(dctPath, "UTF-8"));
			}
			if (StringUtils.isValidString(vsbPath)) {
				if (buf.length() > 0) {
					buf.append(AND);
				}
				buf.append("vsb=").append(URLEncoder.encode(vsbPath, "UTF-8"));
			}
			if (StringUtils.isValidString(macroPath)) {
				if (buf.length() > 0) {
					buf.append(AND);
				}
				buf.append("macro=").append(
						URLEncoder.encode(macroPath, "UTF-8"));
			}
			if (buf.length() > 0) {
				jsp += SEP + buf.toString();
			}
			try {
				Thread.sleep(1000);
			} catch (Throwable t) {
			}
			com.brirotec.ide.common.GM.browse(jsp);
			// The paths are remembered only after browse returns without an exception.
			LAST_DCT = dctPath;
			LAST_VSB = vsbPath;
			LAST_MACRO = macroPath;
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public static void startTomcat() {
		// 在后台线程中启动Tomcat，启动后刷新菜单状态
		new Thread(new Runnable() {
			// The server home is the working directory's parent, written as user.dir plus "/../".
			// The started flag and the menu are updated from this background thread once
			// ServerProcessor.startTomcat returns.
			public void run() {
				String startHome = System.getProperty("user.dir")+"/../";
				boolean isTomcatStarted = ServerProcessor.startTomcat(startHome);
				Common.isTomcatStarted = isTomcatStarted;
				resetMenuStatus();
			}
		}).start();
	}

	public static void stopTomcat(boolean showMessage) {
		// Stops on the calling thread and marks the server stopped whatever
		// ServerProcessor.stopTomcat did.
		String startHome = System.getProperty("user.dir")+"/../";
		ServerProcessor.stopTomcat(startHome);
		Common.isTomcatStarted = false;
		resetMenuStatus();
	}

	public static String getWebAppName() {
		// Falls back to "demo" when the Installed_webapp section has no valid webapp.default
		// entry.
		Hashtable h = ConfigFileManager.loadSection("Installed_webapp");
		Object name = h.get("webapp.default");
		if (StringUtils.isValidString(name)) {
			return (String) name;
		}
		return "demo";
	}

	public static void resetMenuStatus() {
		// Start (5301) and stop (5303) are set to opposite enabled states in both the menu and the
		// toolbar, each only if that component exists.
		boolean isTomcatStarted = Common.isTomcatStarted;
		if (GV.appMenu != null) {
			GV.appMenu
					.setEnable(new short[] { 5301 }, !isTomcatStarted);
			GV.appMenu
					.setEnable(new short[] { 5303 }, isTomcatStarted);
		}
		if (GVGtm.appTool != null) {
			GVGtm.appTool.setButtonEnabled((short) 5301, !isTomcatStarted);
			GVGtm.appTool.setButtonEnabled((short) 5303, isTomcatStarted);
		}
	}

	public static boolean uploadLmd(String filePath) {
		// Tries a silent upload first when auto-login applies. If auto-login does not apply or the
		// upload fails, the dialog is shown, and option 0 counts as success.
		DialogUploadLmd dl = new DialogUploadLmd(filePath);
		//自动登录成功不需要弹出窗口        
		if (dl.isAutoLogin() && dl.upload()) {
			return true;
		}
		dl.setVisible(true);
		if (dl.getOption() == 0) {
			return true;
		}
		return false;
	}
}
