package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.ByteMap;
import com.brirotec.common.MD5;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Table;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class CalcCellSet implements ICellSet {

	private DataCalc dataCalc;

	private Matrix matrix;
	private int freezeHeaderRow;
	private int freezeHeaderCol;
	private String[] passwords = new String[4];

	// 自定义属性表，存放object
	private ByteMap customPropMap;
	// 编码表
	private Map codeTableMap;

	// 下列参数不必保存

	// 当前密码权限等级
	private transient int passwordLevel = 0;
	// 运算上下文
	private transient Context context = new Context();

	// 当前运算的单元格对象
	private transient CalcNormalCell currentCell;
	// 计算单元格列表
	private transient LinkedList cellQueue = new LinkedList();
	// 当前分页信息
	private transient Pager pager;

	private transient boolean modified = false; 

	private class NullUndoHandler implements UndoHandler {
		public void undo() {
		}
	}

	
	private void matchCells(BandPath path, BandPathInfo[] src, BandPathInfo[] dst,
			NormalCell refCell, NormalCell[] groupCells, int option,
			ArrayList result) {
		if (src == null) { // 源报表格子不够
			if (option == 2) {
				fillCells(path, dst, refCell, groupCells, result);
			}
		} else if (dst == null) { // 目标报表格子不够
			if (option != 0) {
				Matrix m = matrix;
				int r1 = src[0].start;
				int r2 = src[src.length - 1].end;
				for (int r = r1; r <= r2; ++r) {
					result.add(m.getRow(r));
				}
			}
		} else {
			Matrix m = matrix;
			int len1 = src.length;
			int len2 = dst.length;
			boolean[] matches = new boolean[len2]; // 目标报表有没被匹配过的格子
			
			for (int i = 0; i < len1; i++) {
				BandPathInfo info1 = src[i];
				Object val1 = info1.val;

				int next = 0;
				for (int j = 0; j < len2; j++) {
					BandPathInfo info2 = dst[j];
					if (!Variant.isEquals(val1, info2.val)) {
						continue;
					}

					// src和dst两个格子匹配
					matchCellPair(path, info1, info2, refCell, groupCells, option, result);
					matches[j] = true;
					next = 1;
					break;
				}

				// 源报表格子匹配不上
				if (next != 1 && option != 0) {
					int r1 = info1.start;
					int r2 = info1.end;
					for (int r = r1; r <= r2; ++r) {
						result.add(m.getRow(r));
					}
				}
			}
			
			if (option == 2) { // 把目标报表里在源报表里不存在的格子添加上
				ArrayList list2 = new ArrayList(); // 没有匹配过的目标格子
				for (int i = 0; i < len2; ++i) {
					if (!matches[i]) {
						list2.add(dst[i]);
					}
				}
				
				if (list2.size() > 0) {
					BandPathInfo []infos = new BandPathInfo[list2.size()];
					list2.toArray(infos);
					fillCells(path, infos, refCell, groupCells, result);
				}
			}
		}
	}
	
	/**
	 * 用另一个表达式单元格序列合并
	 * @param row 本报表的合并行号
	 * @param other 其他报表
	 * @param otherTopRow 其他报表的合并运算最顶端行号
	 * @param otherRow 其他报表的合并行号
	 * @param otherEndRow 其他报表取路径信息时用的第二个行号
	 * @param option u：更新
	 */
	public UndoHandler merge(int row, CalcCellSet other, int otherTopRow, int otherRow,
			int otherEndRow, String option) {
		DataCalc sdc = other.dataCalc;
		DataCalc dc = dataCalc;
		int absRow = getAbsRow(row);
		int otherAbsTopRow = other.getAbsRow(otherTopRow);
		BandStruct bs1 = dc.getBandStruct(dc.getBandStartRow(absRow));
		BandStruct bs2 = sdc.getBandStruct(sdc.getBandStartRow(otherAbsTopRow));
		int otherAbsRow = other.getAbsRow(otherRow);
		int level = sdc.getRowLevel(otherAbsTopRow) - sdc.getRowLevel(otherAbsRow);
		
		// 找到要合并的那个父格子
		int masterRow = getMasterRow(row, level);
		// 两张报表同构时才能合并
		if (masterRow < 1 || !bs1.isHomostruct(bs2)) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
		}
		int startRow = toBandStart(masterRow);
		
		int topRow = getAbsRow(startRow);
		BandStruct otherBS = sdc.getBandStruct(otherAbsRow);
		BandStruct bs = dc.getBandStruct(topRow);
		int colCount = dc.getColCount();
		ArrayList refList = new ArrayList(); // 收集要待修改的链条源格子

		for (int r = bs.startRow; r <= bs.endRow; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = dc._$7(r, c);
				if (cell._$5()) {
					refList.add(cell);
				}
			}
		}

		boolean isFillblank = option != null && option.indexOf('u') != -1;
		// 表达式单元格序列建路径树
		BandPath path1 = createBandPath(bs, level + 1, absRow);
		BandPath path2 = createBandPath(otherBS, level + 1, otherAbsTopRow);
		path1.checkMainCell(isFillblank);
		path2.checkMainCell(isFillblank);
		
		// 求Path对应的Bands
		BandPathInfo[] info1 = getPathInfos(startRow, path1);
		BandPathInfo[] info2 = other.getPathInfos(otherRow, otherEndRow, path2);

		int endRow = info1[info1.length - 1].end;
		Object[][] rows = getRowData(startRow, endRow); // 需要记录被替换掉的格子行对象
		ArrayList result = new ArrayList();

		// 进行合并
		matchBands(path1, info1, info2, other, isFillblank, result);

		// 用合并结果替换原来的行
		int newRow = result.size();
		Object[][] newRows = new Object[newRow][];
		result.toArray(newRows);
		matrix.replace(startRow, endRow, newRows);
		refreshBand(startRow);
		
		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		
		// 下面要修改链条源格子的链条关系
		if (refList.size() > 0) {
			NormalCell []cells = new NormalCell[refList.size()];
			refList.toArray(cells);
			undoHandler.setModifySrcCells(cells);
		}
		
		undoHandler.setDeletedRows(rows);
		undoHandler.setAddInfo(startRow, newRow);
		return undoHandler;
	}
	
	// 拷贝本层数据，递归调用
	private void copyBands(BandPath path, BandPathInfo[] infos, CalcCellSet other, ArrayList result) {
		if (infos == null) {
			return;
		}

		int count = infos.length;
		BandPath subPath = path.sub;
		BandStruct bs = path.bs;
		BandStruct sbs = infos[0].bp.bs;
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		int offset = startRow - sbs.startRow; // 行偏移量
		int colCount = getColCount();
		int otherColCount = other.getColCount();

		// 仅拷贝有重合的列
		int loopCount = colCount > otherColCount ? otherColCount : colCount;

		if (subPath == null) {
			for (int i = 0; i < count; ++i) {
				int r1 = infos[i].start;
				int r2 = infos[i].end;

				for (; r1 <= r2; ++r1) {
					Object[] row = getRowValues(other.getAbsRow(r1) + offset);
					result.add(row);

					for (int c = 1; c <= loopCount; ++c) {
						CalcNormalCell colCell = other.getCalcCell(r1, c);
						((CalcNormalCell) row[c]).setRealValue(colCell.getValue());
					}
				}
			}
		} else {
			int catRow = bs.mainCell.getRow();
			int catCol = bs.mainCell.getCol();
			BandStruct subBS = subPath.bs;
			int bandStart = subBS.startRow;
			int bandEnd = subBS.endRow + 1;

			for (int i = 0; i < count; ++i) {
				BandPathInfo info = infos[i];

				// 取出首行
				for (int r = startRow; r < bandStart; ++r) {
					Object[] row = getRowValues(r);
					result.add(row);

					if (r == catRow) {
						((CalcNormalCell) row[catCol]).setRealValue(info.val);
					}
				}
				
				// 取出中间内嵌的band
				copyBands(subPath, info.subs, other, result);

				// 取出末行
				for (int r = bandEnd; r <= endRow; ++r) {
					Object[] row = getRowValues(r);
					result.add(row);

					if (r == catRow) {
						((CalcNormalCell) row[catCol]).setRealValue(info.val);
					}
				}
			}
		}
	}

	// 处理递归匹配
	private void matchSubBands(BandPath path, BandPathInfo info1, BandPathInfo info2,
			CalcCellSet other, boolean isFillblank, ArrayList result) {
		Matrix m = matrix;
		BandPath subPath = path.sub;
		BandPathInfo[] subInfo1 = info1.subs;
		BandPathInfo[] subInfo2 = info2.subs;

		if (subInfo1 != null) {
			// 取出首行
			int r1 = info1.start;
			int topRow = subInfo1[0].start;
			for (; r1 < topRow; ++r1) {
				result.add(m.getRow(r1));
			}

			// 递归
			matchBands(subPath, subInfo1, subInfo2, other, isFillblank, result);

			// 取出末行
			r1 = subInfo1[subInfo1.length - 1].end + 1;
			int endRow = info1.end;
			for (; r1 <= endRow; ++r1) {
				result.add(m.getRow(r1));
			}
		} else {
			int r1 = info1.start;
			int endRow = info1.end;
			int bandStart = subPath.bs.startRow;
			for (; r1 <= endRow; ++r1) {
				// 截止到bs的首行
				if (getAbsRow(r1) > bandStart) {
					break;
				}
				result.add(m.getRow(r1));
			}

			matchBands(subPath, subInfo1, subInfo2, other, isFillblank, result);

			for (; r1 <= endRow; ++r1) {
				result.add(m.getRow(r1));
			}
		}
	}

	// 递归匹配Band
	private void matchBands(BandPath path, BandPathInfo[] src, BandPathInfo[] dst,
			CalcCellSet other, boolean isFillblank, ArrayList result) {
		if (src == null) { // 源报表格子不够
			copyBands(path, dst, other, result);
		} else if (dst == null) { // 目标报表格子不够
			Matrix m = matrix;
			int r1 = src[0].start;
			int r2 = src[src.length - 1].end;
			for (int r = r1; r <= r2; ++r) {
				result.add(m.getRow(r));
			}
		} else {
			Matrix m = matrix;
			int len1 = src.length;
			int len2 = dst.length;

			// 无嵌套band，即最底层
			if (path.sub == null) {
				int r1 = src[0].start;
				int r2 = src[src.length - 1].end;
				for (int r = r1; r <= r2; ++r) { // 将源数据全部添加到结果中去
					result.add(m.getRow(r));
				}

				if (isFillblank) {
					boolean []matches = new boolean[len1]; // 源报表有没被匹配过的格子
					ArrayList list2 = new ArrayList(); // 在源报表里找不到的目标格子
					
					for (int i = 0; i < len2; ++i) {
						BandPathInfo info2 = dst[i];
						Object val2 = info2.val;

						int next = 0;
						for (int j = 0; j < len1; j++) {
							if (matches[j]) {
								continue;
							}
							
							BandPathInfo info1 = src[j];
							if (!Variant.isEquals(val2, info1.val)) {
								continue;
							}

							// src和dst两个格子匹配
							matches[j] = true;
							next = 1;
							break;
						}
						
						if (next != 1) { // dst的这个格子在src里找不到
							list2.add(info2);
						}
					}
					
					if (list2.size() > 0) {
						BandPathInfo []infos = new BandPathInfo[list2.size()];
						list2.toArray(infos);
						copyBands(path, infos, other, result);
					}
				} else { // 把目标报表里的格子全部添加上
					copyBands(path, dst, other, result);
				}
			} else {
				// 记录dst里匹配过的格子
				boolean[] matches = new boolean[len2];

				for (int i = 0; i < len1; i++) {
					BandPathInfo info1 = src[i];
					Object val1 = info1.val;

					int next = 0;
					for (int j = 0; j < len2; j++) {
						if (matches[j]) {
							continue;
						}
						
						BandPathInfo info2 = dst[j];
						if (!Variant.isEquals(val1, info2.val)) {
							continue;
						}

						// src和dst两个格子匹配
						matchSubBands(path, info1, info2, other, isFillblank, result);
						matches[j] = true;
						next = 1;
						break;
					}

					// 源报表格子匹配不上
					if (next != 1) {
						int r1 = info1.start;
						int r2 = info1.end;
						for (int r = r1; r <= r2; ++r) {
							result.add(m.getRow(r));
						}
					}
				}
				
				ArrayList list2 = new ArrayList(); // 没有匹配过的目标格子
				for (int i = 0; i < len2; ++i) {
					if (!matches[i]) {
						list2.add(dst[i]);
					}
				}
				
				if (list2.size() > 0) {
					BandPathInfo []infos = new BandPathInfo[list2.size()];
					list2.toArray(infos);
					copyBands(path, infos, other, result);
				}
			}
		}
	}
	
	// 以structs中记录的Band为准，把各行收集到list中去
	private void collectRows(BandStruct[] structs, BandInfo[] bands, ArrayList list) {
		int bandLen = bands.length;
		int r1 = bands[0].start;
		int endRow = bands[0].end;
		for (int i = 0; i < structs.length; ++i) {
			int bandStart = structs[i].startRow;
			// 截止到bs的首行
			for (; r1 <= endRow && ((CalcRowCell) matrix.get(r1, 0)).getSourceCell().getRow() < bandStart; ++r1) {
				list.add(matrix.getRow(r1));
			}
			
			for (int r = 0; r < bandLen; ++r) {
				BandInfo []subs = bands[r].subs[i];
				if (subs != null) {
					int s1 = subs[0].start;
					int s2 = subs[subs.length - 1].end;
					for (; s1 <= s2; ++s1) {
						list.add(matrix.getRow(s1));
					}
				}
			}
		}
	}

	public UndoHandler mergeData(int row, int rowLevel) {
		// BandStruct整个band结构
		BandStruct stru = dataCalc.getBandStruct(getAbsRow(row));
		BandInfo[] infos = getBandInfos(row, rowLevel, stru);
		int bandLen = infos.length;
		if (bandLen == 1) { // 本层没有要消除的记录
			return new NullUndoHandler();
		}
		
		int end = infos[bandLen - 1].end;

		BandStruct[] subs = stru.subs;
		if (subs == null) { // 没有下层，直接整行删除
			return removeData(infos[1].start, end);
		}

		Object[][] oldRows = getRowData(row, end);
		ArrayList newRows = new ArrayList(end - row + 1);
		collectRows(subs, infos, newRows);
		
		int newCount = newRows.size();
		Object[][] rows = new Object[newCount][];
		newRows.toArray(rows);
		matrix.replace(row, end, rows);
		refreshBand(row);
		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		undoHandler.setDeletedRows(oldRows);
		undoHandler.setAddInfo(row, newCount);
		return undoHandler;
	}

	// 行合并
	private void adjustMergedRows(int row, int rowOffset) {
		if (row < 3) {
			return;
		}

		DataCalc dc = dataCalc;
		int testRow = row - 2;
		int maxCol = getColCount();

		for (int c = 1; c <= maxCol; ++c) {
			for (int r = testRow; r > 0;) {
				NormalCell cell = dc._$7(r, c);
				int rowMergeCount = cell.getRowMergedCount();

				if (rowMergeCount <= 1) {
					--r;
					continue;
				}

				int mergeEnd = r + rowMergeCount;
				if (mergeEnd == row) {
					int level1 = dc.getRowLevel(r);
					
					if (level1 != dc.getRowLevel(row - 1) && level1 < dc.getRowLevel(row)) {
						cell.setRowMergedCount(rowMergeCount + rowOffset);
					}
					// 跳过合并格占据的列
					c += cell.getColMergedCount() - 1;
				} else if (mergeEnd > row) {
					// 跳过合并格占据的列
					c += cell.getColMergedCount() - 1;
				}
				break;
			}
		}
	}
	
	/**
	 * 设置冻结表头
	 */
	public void setFreezeHeader(int row, int col) {
		this.freezeHeaderRow = row;
		this.freezeHeaderCol = col;
	}
	
	public int getFreezeHeaderRow() {
		return freezeHeaderRow;
	}
	
	public int getFreezeHeaderCol() {
		return freezeHeaderCol;
	}
	
	/**
	 * 获取自定义属性表，用于保存各种自由定义的对象
	 */
	public ByteMap getCustomPropMap() {
		return customPropMap;
	}
	
	/**
	 * 设置自定义属性表
	 */
	public void setCustomPropMap(ByteMap map) {
		customPropMap = map;
	}
	
	/**
	 * 获取编码表
	 */
	public Map getCodeTableMap() {
		return codeTableMap;
	}
	
	/**
	 * 设置编码表
	 */
	public void setCodeTableMap(Map map) {
		codeTableMap = map;
	}
	
	/**
	 * 设置当前报表的操作密码，可以用来获得权限等级
	 * @param pseMd5Str 操作密码
	 */
	public void setCurrentPassword(String pseMd5Str) {
		int index = getPasswordIndex(passwords, pseMd5Str);
		if (index >= 0) {
			passwordLevel = index;
		}
	}
	
	/**
	 * 判断给定密码是否正确
	 * @param level 要判断的密码级别
	 * @param pseMd5Str 密码
	 * @return 输入密码为空时，根据情况（不存在该等级密码）返回true或false
	 */
	public boolean isCorrectPassword(int level, String pseMd5Str) {
		String md5 = passwords[level];
		if (pseMd5Str == null || pseMd5Str.length() == 0) {
			return md5 == null;
		}

		if (md5 == null) {
			return false;
		}

		MD5 jm = new MD5();
		String tmp = jm.getMD5ofStr(pseMd5Str);
		return tmp.equals(md5);
	}
	
	/**
	 * 根据输入密码获取密码的级别，如果没有适合的密码则返回-1
	 * @param passwords 密码MD5表
	 * @param pseMd5Str 输入的密码
	 * @return 密码级别，没有匹配时返回-1
	 */
	public static int getPasswordIndex(String []passwords, String pseMd5Str) {
		if (pseMd5Str == null || pseMd5Str.length() == 0) { // 输入空密码
			for (int i = 0; i < passwords.length; ++i) {
				if (passwords[i] == null) {
					return i;
				}
			}
		} else {
			MD5 jm = new MD5();
			String tmp = jm.getMD5ofStr(pseMd5Str);
			for (int i = 0; i < passwords.length; ++i) {
				if (tmp.equals(passwords[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * 获取当前报表密码级别
	 */
	public int getCurrentPasswordLevel() {
		return passwordLevel;
	}

	/**
	 * 把to的密码设置成和from的相同
	 */
	public void copyPassword(int from, int to) {
		if (passwordLevel > to) {
			// 只能在密码权限以下修改密码
			return;
		}
		
		passwords[to] = passwords[from];
	}
	
	/**
	 * 判断指定等级是否设置有密码
	 * @param level 密码级别
	 * @return 设置了密码返回true
	 */
	public boolean isPasswordSet(int level) {
		return passwords[level] != null;
	}
	
	/**
	 * 设置指定的密码
	 * @param level 密码级别
	 * @param pseMd5Str 要保存的密码
	 */
	public void setPassword(int level, String pseMd5Str) {
		if (level < passwordLevel) {
			// 只能在密码权限以下修改密码
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.setHighPswError"));
		}
		
		if (pseMd5Str == null || pseMd5Str.length() == 0) { // 密码可以清空
			passwords[level] = null;
		} else {
			MD5 jm = new MD5(); // 保存MD5加密以后的值
			passwords[level] = jm.getMD5ofStr(pseMd5Str);
		}
	}

	public String[] getPasswordHash() {
		return passwords;
	}
	
	/**
	 * 根据传入的cellId获得对应的formula cell的cellId
	 * 
	 * @param cellId 在源报表上获得的cellId
	 */
	public String sourceCelltoCalcCell(String cellId) {
		NormalCell cell = (NormalCell) dataCalc.getCell(cellId);
		if (cell == null) {
			return null;
		}
		
		int col = cell.getCol();
		Matrix m = matrix;
		int maxRow = m.getRowSize();
		
		for (int r = 1; r < maxRow; ++r) {
			CalcNormalCell tmp = (CalcNormalCell) m.get(r, col);
			if (tmp.getSourceCell() == cell) {
				return tmp.getCellId();
			}
		}
		
		return null;
	}
	
	public Table getGraphValues(GraphProperty gp) {
		String catStr = gp.getCategory();
		String serStr = gp.getSeries();
		String valStr = gp.getValue();
		
		NormalCell catCell = (NormalCell) dataCalc.getCell(catStr);
		if (catCell == null) {
			return null;
		}
		
		NormalCell serCell = null;
		if (serStr != null) {
			serCell = (NormalCell) dataCalc.getCell(serStr);
			if (serCell == null) {
				return null;
			}
		}
		
		NormalCell valCell = (NormalCell) dataCalc.getCell(valStr);
		if (valCell == null) {
			return null;
		}
		
		int col = valCell.getCol();
		String fname[] = new String[]{"category", "series", "value"};
		Table table = new Table(fname, 100);
		Matrix m = matrix;
		int maxRow = m.getRowSize();
		
		for (int r = 1; r < maxRow; ++r) {
			CalcNormalCell tmp = (CalcNormalCell) m.get(r, col);
			if (tmp.getSourceCell() != valCell) {
				continue;
			}
			
			// 获取分类的元素值
			CalcNormalCell c1 = getCell(catCell, tmp);
			if (c1 == null) {
				return null;
			}

			Record record = table.newLast();
			record.setNormalFieldValue(0, c1.getValue());
			record.setNormalFieldValue(2, tmp.getValue());
			
			if (serCell != null) {
				c1 = getCell(serCell, tmp);
				if (c1 == null) {
					return null;
				}

				record.setNormalFieldValue(1, c1.getValue());
			}
		}
		
		return table;
	}
	
	/**
	 * 以下是各种移动对象的方法
	 */
	
	/**
	 * 取出左移指定列操作的撤消句柄
	 * @param col
	 * @return
	 */
	public UndoHandler moveColLeft(int col) {
		if (col < 2) { // 第1列不能左移
			return null;
		}

		dataCalc.moveColLeft(col);
		matrix.exchangeCol(col - 1, col);
		return new MoveColLeftUndoHandler_2(col);
	}
	
	private class MoveColLeftUndoHandler implements UndoHandler {
		private int col; // 表达式被移动列

		public MoveColLeftUndoHandler() {
		}

		public MoveColLeftUndoHandler(int col) {
			this.col = col;
		}

		public int getCol() {
			return col;
		}

		public void setCol(int col) {
			this.col = col;
		}

		public void undo() {
			CalcCellSet.this.moveColLeft(col);
		}
	}
	
	private class MoveColLeftUndoHandler_2 implements UndoHandler {
		private int col; // 被移动列

		public MoveColLeftUndoHandler_2() {
		}

		public MoveColLeftUndoHandler_2(int col) {
			this.col = col;
		}

		public int getCol() {
			return col;
		}

		public void setCol(int col) {
			this.col = col;
		}

		public void undo() {
			moveColLeft(col);
		}
	}
	
	private class ReplaceUndoHandler implements UndoHandler {
		private Object[][] deletedRows; // 被删除的行
		private int addStart; // 替换开始行
		private int addCount; // 替换的行数
		private UndoHandler removeHandler; // 独立移除数据行的撤消句柄
		private NormalCell []modifySrcCells; // 需要修改链条信息的源头单元格

		private ReplaceUndoHandler() {
		}

		public void setModifySrcCells(NormalCell []cells) {
			this.modifySrcCells = cells;
		}
		
		public void setDeletedRows(Object[][] rows) {
			this.deletedRows = rows;
		}
		
		public void setAddInfo(int start, int count) {
			this.addStart = start;
			this.addCount = count;
		}
		
		/**
		 * 检查是否需要独立移除数据行
		 * @param startRow 本次非合并独立部分的起始行号
		 * @param endRow 本次非合并独立部分的结束行号
		 */
		public void checkBandData(int startRow, int endRow) {
			int rowCount = getRowCount();
			
			for (int r = 1; r <= rowCount; ++r) {
				if (getAbsRow(r) == startRow) {
					// 仍有行引用该源行，不需要移除
					return;
				}
			}
			
			removeHandler = dataCalc.removeRow(startRow, endRow - startRow + 1);
		}
		
		public void undo() {
			if (removeHandler != null) {
				removeHandler.undo(); // 恢复独立移除的数据行
				dataCalc.prepareCalculate();
			}
			
			if (modifySrcCells != null) {
				int len = modifySrcCells.length;
				for (int i = 0; i < len; ++i) {
					modifySrcCells[i].setLinkage();
				}
			}
			
			matrix.replace(addStart, addStart + addCount - 1, deletedRows);
			refreshBand(addStart);
		}
	}
	
	private class GroupUndoHandler implements UndoHandler {
		private UndoHandler sortHandler; // 排序恢复句柄
		private UndoHandler removeDataHandler; // 分组网格数据消除恢复句柄
		private UndoHandler addGroupHandler; // 插入分组空行恢复句柄

		private GroupUndoHandler() {
		}

		public void setSortUndoHandler(UndoHandler undoHandler) {
			this.sortHandler = undoHandler;
		}
		
		public void setRemoveDataUndoHandler(UndoHandler undoHandler) {
			this.removeDataHandler = undoHandler;
		}
		
		public void setAddGroupUndoHandler(UndoHandler undoHandler) {
			this.addGroupHandler = undoHandler;
		}

		public void undo() {
			if (addGroupHandler != null) {
				addGroupHandler.undo(); // 先恢复分组的空行
			}
			
			if (removeDataHandler != null) {
				removeDataHandler.undo();
			}
			
			sortHandler.undo(); // 恢复网格排序
		}
	}

}
