package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.ReportMessage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalcCellSet implements ICellSet {
	// 数据核对象
	private DataCalc _$13;

	// 方格矩阵，第0列为行格
	private Matrix _$12;

	private Map _$7;

	private transient int _$6 = 0;

	/**
	 * 当前的计算环境
	 */
	private transient Context _$5 = new Context();

	/**
	 * 当前的方格
	 */
	private transient CalcNormalCell _$4;

	private transient LinkedList _$3 = new LinkedList();

	private transient Pager _$2;

	private transient boolean _$1 = false;

	public UndoHandler insertSlaveAfterRow(int r, int count) {
		Matrix m = _$12;
		RowCell slave = (RowCell)_$13.getRowCell(r);
		int level = slave.getLevel();

		// 记录源行为此行的所有方格行的下一行
		int rowSize = m.getRowSize();
		IntArrayList list = new IntArrayList();
		// Row 0 is skipped; column 0 of each later row holds the row cell.
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceCell() == slave) {
				list.addInt(i + 1);
			}
		}

		// 在数据核中插入行
		int insertStart = r + 1;
		_$13.insertRow(insertStart, count);

		// 根据插入的数据核子行设置层数
		for (int i = 0; i < count; ++i) {
			slave = (RowCell)_$13.getRowCell(insertStart + i);
			slave.setLevel(level);
		}
		
		// 替换插入行的替换标记以及插入行的方格
		_$1(insertStart, count);
		
		// 在记录的各位置插入新行对应的方格
		int insertEnd = insertStart + count - 1;
		_$2(list.toIntArray(), insertStart, insertEnd);
		
		// 记录得到回退信息
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		undo.setInsertInfo(insertStart, insertEnd);
		return undo;
	}

	public UndoHandler insertSlaveAfterSub(int r, int count) {
		// 源行所在的子表指定在数据核中的范围
		Band band = _$13.getBand(r);
		int bandStart = band.start;
		int bandEnd = band.end;

		// 新的子行插入到此子集的尾部
		int insertStart = bandEnd + 1;

		// 在数据核中插入的行的层数由源行的层数决定
		int level = _$13.getRowLevel(bandStart);

		// 记录同属此子集的所有区域的尾行的下一行
		Matrix m = _$12;
		int rowSize = m.getRowSize();
		IntArrayList list = new IntArrayList();
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceRow() == bandStart) {
				// 跳到此区域的尾行
				i = _$1(i, bandStart, bandEnd);
				
				// The position recorded is the row after the region's last row, so new rows land
				// just below each region.
				list.addInt(i + 1);
			}
		}

		// 在数据核中插入行
		_$13.insertRow(insertStart, count);

		// 根据插入的子行设置层数
		for (int i = 0; i < count; ++i) {
			RowCell slave = (RowCell)_$13.getRowCell(insertStart + i);
			slave.setLevel(level);
		}

		// 替换插入行的替换标记以及插入行的方格
		_$1(insertStart, count);

		// 在记录的各位置插入新行对应的方格
		int insertEnd = bandEnd + count;
		_$2(list.toIntArray(), insertStart, insertEnd);

		// 记录得到回退信息
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		undo.setInsertInfo(insertStart, insertEnd);
		return undo;
	}

	/**
	 * 复制记录（行）
	 * @param r int
	 * @return UndoHandler
	 */
	private UndoHandler _$5(int r) {
		Matrix m = _$12;
		RowCell rowCell = (RowCell)_$13.getRowCell(r);
		
		// 记录源行为此行的所有方格行的下一行
		IntArrayList list = new IntArrayList();
		int rowSize = m.getRowSize();
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceCell() == rowCell) {
				list.addInt(i + 1);
			}
		}

		int[] insertList = list.toIntArray();
		int insertCount = insertList.length;
		// No grid row is sourced from r, so nothing is copied.
		if (insertCount == 0) {
			return new NullUndoHandler();
		}

		// 在数据核中插入行
		DataCalc dc = this._$13;
		dc._$6(r, r);

		// 替换插入行的替换标记以及插入行的方格
		int insertStart = r + 1;
		_$1(r, 1);

		// 记录插入行需要关联的数据核方格
		int colSize = m.getColSize();
		rowCell = (RowCell)dc.getRowCell(insertStart);
		NormalCell[] cells = new NormalCell[colSize];
		// Column 0 is left null because it holds the row cell, not a normal cell.
		for (int i = 1; i < colSize; ++i) {
			cells[i] = dc._$7(insertStart, i);
		}

		// 复制相同内容行信息到所有插入行
		m.insertRows(insertList);
		for (int i = 0; i < insertCount; ++i) {
			// Each earlier insertion pushes later recorded positions down by one, so the i-th
			// position moves by i. For example, recorded positions {3, 7} receive new rows at 3
			// and 8, copied from rows 2 and 7.
			int dstRow = insertList[i] + i;
			int srcRow = dstRow - 1;

			CalcRowCell destRowCell = (CalcRowCell)m.get(srcRow, 0);
			CalcRowCell rowCalcCell = new CalcRowCell(destRowCell);
			rowCalcCell._$1(rowCell);
			m.set(dstRow, 0, rowCalcCell);

			for (int j = 1; j < colSize; ++j) {
				CalcNormalCell c = (CalcNormalCell)m.get(srcRow, j);
				CalcNormalCell calcCell = new CalcNormalCell(c);
				calcCell.setSourceCell(cells[j]);
				m.set(dstRow, j, calcCell);
			}
		}

		_$6(insertList[0]);

		// 记录得到回退信息
		InsertSlaveUndoHandler slaveUndo = new InsertSlaveUndoHandler();
		slaveUndo.setInsertSrcRow(insertStart);
		return slaveUndo;
	}

	/**
	 * 复制区域（子行及其下层行）
	 * @param bStart int
	 * @param bEnd int
	 * @return UndoHandler
	 */
	private UndoHandler _$5(int bStart, int bEnd) {
		Matrix m = _$12;
		int oldRowSize = m.getRowSize();
		int colSize = m.getColSize();
		
		// 计算插入行数
		int insertRowCount = 0;
		List sections = new ArrayList();
		for (int i = 1; i < oldRowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceRow() == bStart) {
				int end = _$1(i, bStart, bEnd);
				sections.add(new Band(i, end));

				// 插入行数
				insertRowCount += end - i + 1;

				// 跳到此区域的尾行
				i = end;
			}
		}

		if (insertRowCount == 0) {
			return new NullUndoHandler();
		}

		// 记录要复制的区域
		int secSize = sections.size();
		Band[] bands = new Band[secSize];
		sections.toArray(bands);

		// 在数据核中插入行
		DataCalc dc = this._$13;
		dc._$6(bStart, bEnd);

		// 替换插入行的替换标记以及插入行的方格
		_$1(bStart, bEnd - bStart + 1);

		// 准备空的方格矩阵
		Matrix newMatrix = new Matrix(oldRowSize + insertRowCount, colSize);

		// 复制前部老的记录
		int oldRow = 0, newRow = 0;
		int rr = 0;
		for (int i = 0; i < secSize; ++i) {
			Band band = bands[i];
			// Old rows up to and including this section's last row are carried over. The copy is
			// placed directly after them.
			for (int r = rr; r <= band.end; ++r) {
				newMatrix.setRow(newRow++, m.getRow(oldRow++));
			}

			// 创建复制的子区域
			int rInc = bEnd - bStart + 1;
			for (int r = band.start; r <= band.end; ++r, ++newRow) {
				// 根据原源行创建新的源行
				CalcRowCell cell = (CalcRowCell)m.get(r, 0);
				CalcRowCell newCell = new CalcRowCell(cell);
				int srcRow = cell.getSourceRow() + rInc;
				newCell._$1((RowCell)dc.getRowCell(srcRow));
				newMatrix.set(newRow, 0, newCell);
				
				// 复制对应的方格
				for (int c = 1; c < colSize; ++c) {
					CalcNormalCell calcCell = (CalcNormalCell)m.get(r, c);
					CalcNormalCell newCalcCell = new CalcNormalCell(calcCell);
					newCalcCell.setSourceCell(dc._$7(srcRow, c));
					newMatrix.set(newRow, c, newCalcCell);
				}
			}
			
			rr = band.end + 1;
		}

		// 复制末节老的记录
		for (int r = rr; r < oldRowSize; ++r) {
			newMatrix.setRow(newRow++, m.getRow(oldRow++));
		}
		_$12 = newMatrix;

		// 重设无效的替换标记
		_$6(bands[0].end + 1);

		// 记录得到回退信息
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		// The inserted data rows follow bEnd and are as many as the region has. For example, 4..6
		// yields the range 7..9.
		undo.setInsertInfo(bEnd + 1, bEnd + bEnd - bStart + 1);
		return undo;
	}

	public UndoHandler duplicatePiece(int r) {
		int end = _$13.getSubEndRow(r);
		// A row with no deeper rows beneath it is copied alone. Otherwise its whole region is
		// copied.
		if (r == end) {
			return _$5(r);
		} else {
			return _$5(r, end);
		}
	}
	
	/**
	 * 取得指定区域的结束行
	 * @param r int
	 * @return int
	 */
	public int getSubEndRow(int r) {
		// The region ends just before the next row whose level is not deeper than r's level, or at
		// the last row. For example, levels 1,2,2,1 starting at a level-1 row give an end two rows
		// down.
		int level = getRowLevel(r);
		int rowCount = getRowCount();
		for (int i = r + 1; i <= rowCount; ++i) {
			if (getRowLevel(i) <= level) {
				return i - 1;
			}
		}

		return rowCount;
	}

	/**
	 * 复制到根行
	 * @param bandFirstRow int
	 * @param bandSecondRow int
	 * @return UndoHandler
	 */
	public UndoHandler copyRecordToRoot(int bandFirstRow, int bandSecondRow) {
		int rowCount = getRowCount();
		int insertRow, insertDataRow;
		// Append after the last row when the band reaches the end or the last row is not root
		// level. Otherwise insert at the last row's position.
		if (bandSecondRow == rowCount || getRowLevel(rowCount) > 0) {
			insertRow = rowCount + 1;
			insertDataRow = _$13.getRowCount() + 1;
		} else {
			insertRow = rowCount;
			insertDataRow = _$7(insertRow);
		}
		
		int bStart = _$7(bandFirstRow);
		Band band = _$13.getBand(bStart);

		// 首行要作为替换标记的源行
		int bEnd = bStart;
		// The first row fixes bStart, and later rows only extend bEnd. A data row outside the
		// first row's band, or before bStart, makes the whole copy a no-op.
		for (int i = bandFirstRow + 1; i <= bandSecondRow; ++i) {
			int dRow = _$7(i);
			if (dRow > bEnd) {
				// 检查是否跨子集了
				if (dRow > band.end) {
					return new NullUndoHandler();
				}
				
				bEnd = dRow;
			} else if (dRow < bStart) {
				// 检查是否跨子集了
				return new NullUndoHandler();
			}
		}

		// 在数据核中插入行
		DataCalc dc = this._$13;
		dc._$1(bStart, bEnd, insertDataRow);

		// 如果在源区域前面插入的行，那么源区域相应后移了
		if (bStart > insertDataRow) {
			int regionRowCount = bEnd - bStart + 1;
			bStart += regionRowCount;
			bEnd += regionRowCount;
		}

		// 插入行相对源行的偏移
		int rowInc = insertDataRow - bStart;

		Matrix m = _$12;
		int colSize = m.getColSize();
		int regionRowCount = bandSecondRow - bandFirstRow + 1;
		m.insertRows(insertRow, regionRowCount);
		// 如果在源区域前面插入的行，那么源区域相应后移了
		if (bandFirstRow > insertRow) {
			bandFirstRow += regionRowCount;
			bandSecondRow += regionRowCount;
		}

		// 复制所有行和方格信息到所有插入行
		for (int i = bandFirstRow, dstRow = insertRow; i <= bandSecondRow; ++i, ++dstRow) {
			CalcRowCell srcRowCell = (CalcRowCell)m.get(i, 0);
			CalcRowCell destRowCell = new CalcRowCell(srcRowCell);
			int srcRow = srcRowCell.getSourceRow() + rowInc;
			destRowCell._$1((RowCell)dc.getRowCell(srcRow));
			m.set(dstRow, 0, destRowCell);
			
			// 复制对应的方格
			for (int j = 1; j < colSize; ++j) {
				CalcNormalCell c = (CalcNormalCell)m.get(i, j);
				CalcNormalCell calcCell = new CalcNormalCell(c);
				calcCell.setSourceCell(dc._$7(srcRow, j));
				m.set(dstRow, j, calcCell);
			}
		}

		_$6(insertRow);
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		// The undo range spans exactly the inserted data rows, bEnd-bStart+1 of them.
		undo.setInsertInfo(insertDataRow, insertDataRow + bEnd - bStart);
		return undo;
	}

	/**
	 * 交换两个区域的内容
	 * @param r1 第一个区域的首行行号
	 * @param end1 第一个区域的尾行行号
	 * @param r2 第二个区域的首行行号
	 * @param end2 第二个区域的尾行行号
	 */
	private UndoHandler _$2(int r1, int end1, int r2, int end2) {
		Matrix m = _$12;
		int rowSize = m.getRowSize();
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceRow() == r1) {
				int bStart1 = i;
				int bEnd1 = _$1(i, r1, end1);

				// Search for the second region only after the first ends. Setting i to bEnd2 lets
				// the outer loop continue past the exchanged pair, so every matching pair is
				// swapped.
				for (i = bEnd1 + 1; i < rowSize; ++i) {
					cell = (CalcRowCell)m.get(i, 0);
					if (cell.getSourceRow() == r2) {
						int bStart2 = i;
						int bEnd2 = _$1(i, r2, end2);
						i = bEnd2;

						// Regions of different height shift the rows between them. That is why
						// marks are readjusted over the whole span bStart1..bEnd2.
						m.exchangeArea(bStart1, bEnd1, bStart2, bEnd2);

						// 调整不正确的方格替换标记
						_$6(bStart1, bEnd2);
						break;
					}
				}
			}
		}

		// 交换数据核中的内容
		_$13._$2(r1, end1, r2, end2);
		
		ExchangeBandUndoHandler undo = new ExchangeBandUndoHandler();
		undo.setBandInfo(r1, end1, r2, end2);
		return undo;
	}

	/**
	 * 交换两个同级的子行
	 * @param r1 第一个子行的行号
	 * @param r2 第二个子行的行号
	 */
	public UndoHandler exchangeSlave(int r1, int r2) {
		// An identical row, or rows at different levels, cannot be exchanged, and returns an undo
		// that does nothing.
		if (r1 == r2) {
			return new NullUndoHandler();
		}
		
		// 同级判断
		if (_$13.getRowLevel(r1) != _$13.getRowLevel(r2)) {
			return new NullUndoHandler();
		}
		
		// 保证r1 < r2
		if (r1 > r2) {
			int t = r1;
			r1 = r2;
			r2 = t;
		}

		// 取得这两个子集的结束行
		int end1 = _$13.getSubEndRow(r1);
		int end2 = _$13.getSubEndRow(r2);

		return _$2(r1, end1, r2, end2);
	}

	/**
	 * 插入相同的内容格
	 */
	public UndoHandler insertHomocell(CalcNormalCell[] cells, int row) {
		int count = cells.length;
		int[] cols = new int[count];
		int[] rows = new int[count];
		int[] srcRows = new int[count];
		
		// 先检查是否是同一子表内的
		Band band = _$13.getBand(cells[0].getSourceRow());
		int bStart = band.start;
		int bEnd = band.end;
		int level = _$13.getRowLevel(bStart);
		for (int i = 0; i < count; ++i) {
			srcRows[i] = cells[i].getSourceRow();

			// 判断是否在同一子表范围内
			if (srcRows[i] < bStart || srcRows[i] > bEnd || _$13.getRowLevel(srcRows[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
			
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getRow();
		}
		
		Matrix m = _$12;

		// 向上找到最近的属于此区域的行，在其后插入
		int r = row;
		int insertStart = -1;
		// Searches upward from row. If no row above has its source in the band, insertStart stays
		// -1.
		for (; r > 0; --r) {
			CalcRowCell rowCell = (CalcRowCell)m.get(r, 0);
			int sourceRow = rowCell.getSourceRow();
			if (sourceRow <= bEnd && sourceRow >= bStart) {
				insertStart = r + 1;
				break;
			}
		}

		// 插入一组区域行
		_$3(insertStart, bStart, bEnd, 1);
		
		// 记录得到回退信息
		InsertHomocellUndoHandler undo = new InsertHomocellUndoHandler();
		undo.setRowInsertInfo(insertStart, bEnd - bStart + 1);
		undo.setCellInfo(rows, cols);

		// 将值依次下移到后一个相同源格
		CalcNormalCell[] cs = new CalcNormalCell[count];
		for (int i = 0; i < count; ++i) {
			// The inserted group mirrors the band row by row, so a source row's cell lies at the
			// same offset from insertStart. For example, with bStart=10 and source row 12, it is
			// insertStart+2.
			cs[i] = (CalcNormalCell)m.get(insertStart + srcRows[i] - bStart, cols[i]);
			// The fresh copies in the new group are marked calculated before they receive shifted
			// values.
			cs[i].setCalculated(true);
		}

		int rowStart = cells[0].getRow();
		// Walk upward from the new group to the first selected cell's row. Each value moves to the
		// next same-source cell below it, and cs[i] then becomes the cell that receives the
		// following value.
		for (; r >= rowStart; --r) {
			CalcRowCell rowCell = (CalcRowCell)m.get(r, 0);
			int sourceRow = rowCell.getSourceRow();
			for (int i = 0; i < count; ++i) {
				if (sourceRow == srcRows[i]) {
					CalcNormalCell c = (CalcNormalCell)m.get(r, cols[i]);
					cs[i].setValueOnly(c.getValue(false));
					cs[i] = c;
				}
			}
		}

		// 清除原来相同源格的值
		for (int i = 0; i < count; ++i) {
			// The earliest same-source cells are emptied once their values have moved down.
			cells[i].setValueOnly(null);
		}
		
		return undo;
	}
	
	/**
	 * 删除相同内容格
	 * @param cells
	 */
	public UndoHandler removeHomocell(CalcNormalCell[] cells, int row) {
		int count = cells.length;
		int[] cols = new int[count];
		int[] rows = new int[count];
		int[] srcRows = new int[count];
		Object[] values = new Object[count];
		
		// 先检查是否是同一子表内的
		Band band = _$13.getBand(cells[0].getSourceRow());
		int bStart = band.start;
		int bEnd = band.end;
		int level = _$13.getRowLevel(bStart);
		for (int i = 0; i < count; ++i) {
			srcRows[i] = cells[i].getSourceRow();
			
			// 判断是否在同一子表范围内
			if (srcRows[i] < bStart || srcRows[i] > bEnd || _$13.getRowLevel(srcRows[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
			
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getRow();
			// The values are kept for the undo handler before any are overwritten.
			values[i] = cells[i].getValue(false);
		}

		// 复制新的源格备用
		CalcNormalCell[] cs = new CalcNormalCell[count];
		// This works on a separate array so that advancing cs[i] leaves the caller's array
		// untouched.
		System.arraycopy(cells, 0, cs, 0, count);

		Matrix m = _$12;

		// 将值依次上移到前一个相同源格
		for (int r = _$1(rows[0], bStart, bEnd) + 1; r <= row; ++r) {
			CalcRowCell rowCell = (CalcRowCell)m.get(r, 0);
			int sourceRow = rowCell.getSourceRow();
			for (int i = 0; i < count; ++i) {
				if (sourceRow == srcRows[i]) {
					CalcNormalCell c = (CalcNormalCell)m.get(r, cols[i]);
					cs[i].setValueOnly(c.getValue(false));
					cs[i] = c;
				}
			}
		}
		
		// 清除最后一个相同源格的值
		for (int i = 0; i < count; ++i) {
			cs[i].setValueOnly(null);
		}

		// 记录得到回退信息
		RemoveHomocellUndoHandler undo = new RemoveHomocellUndoHandler();
		undo.setCellInfo(rows, cols, values);
		undo.setEndRow(row);
		return undo;
	}

	public UndoHandler insertData(int beginRow, int count, boolean insertBefore) {
		// 关联到数据核，确定插入行到某个子表中
		Band band = _$13.getBand(_$7(beginRow));
		int bStart = band.start;
		int bEnd = band.end;

		// 在插入子表一行或上或下插入
		band = _$2(beginRow, bStart, bEnd);
		
		int insertPos = insertBefore ? band.start : band.end + 1;
		_$3(insertPos, bStart, bEnd, count);
		
		// 记录得到回退信息
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		// Each inserted group repeats the whole band. For example, a 3-row band inserted twice
		// adds 6 rows.
		undo.setRowInsertInfo(insertPos, (bEnd - bStart + 1) * count);
		return undo;
	}

	/**
	 * 复制指定区域的数据
	 * @param bandFirstRow int
	 * @param bandSecondRow int
	 * @param insertBeginRow int
	 * @param insertBefore boolean
	 * @return UndoHandler
	 */
	public UndoHandler copyDataTo(int bandFirstRow, int bandSecondRow, int insertBeginRow, boolean insertBefore) {
		// 获取源行在数据核中的映射
		int bStart = _$7(bandFirstRow);
		// 数据核中被插入的区域
		int dStart = _$7(insertBeginRow);

		// 不同子表且结构不同时不能插入
		int dataBStart = _$13.getBandStartRow(dStart);
		BandStruct bsTo = _$13.getBandStruct(dataBStart);
		// Copying within the same band needs no structure check. Across bands, the structures must
		// be homostructural.
		if (bStart != dataBStart && !_$13.getBandStruct(bStart).isHomostruct(bsTo)) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
		}
		
		// 在目标子表中插入行
		Band band = _$2(insertBeginRow, dataBStart, bsTo.endRow);
		int insertPos = insertBefore ? band.start : band.end + 1;
		if (bStart == dataBStart) {
			// 同一子表复制
			_$4(bandFirstRow, bandSecondRow, insertPos);
		} else {
			// 非同一子表，直接复制方格及数据核映射
			int offset = dataBStart - bStart;
			_$1(bandFirstRow, bandSecondRow, insertPos, offset);
		}

		// 记录得到回退信息
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		undo.setRowInsertInfo(insertPos, bandSecondRow - bandFirstRow + 1);
		return undo;
	}

	/**
	 * 将源方格区域插入到指定位置，只复制方格，而数据核行不变
	 * @param bRow int
	 * @param eRow int
	 * @param insertPos int
	 * @param offset 源行在数据核中的偏移
	 */
	private void _$1(int bRow, int eRow, int insertPos, int offset) {
		Matrix m = _$12;
		DataCalc dc = this._$13;
		
		// 在方格矩阵中插入行
		int insertCount = eRow - bRow + 1;
		m.insertRows(insertPos, insertCount);
		
		// 如果在源区域前面插入的行，那么源区域相应后移了
		if (insertPos <= bRow) {
			bRow += insertCount;
			eRow += insertCount;
		}

		// 复制所有行和方格信息到所有插入行
		int colSize = m.getColSize();
		for (int i = bRow, dstRow = insertPos; i <= eRow; ++i, ++dstRow) {
			int srcRow = _$7(i) + offset;
			CalcRowCell srcRowCell = (CalcRowCell)m.get(i, 0);
			CalcRowCell destRowCell = new CalcRowCell(srcRowCell);
			destRowCell._$1((RowCell)dc.getRowCell(srcRow));
			// Copied cells are given their new row number explicitly.
			destRowCell.setRow(dstRow);
			
			m.set(dstRow, 0, destRowCell);
			
			// 复制对应的方格
			for (int j = 1; j < colSize; ++j) {
				CalcNormalCell calcCell = (CalcNormalCell)m.get(i, j);
				CalcNormalCell newCalcCell = new CalcNormalCell(calcCell);
				newCalcCell.setSourceCell(dc._$7(srcRow, j));
				newCalcCell.setRow(dstRow);
				
				m.set(dstRow, j, newCalcCell);
			}
		}

		// 重设无效的替换标记
		_$6(insertPos + insertCount);
	}

	/**
	 * 从另一个网格复制数据
	 * @param destCells CalcCellSet 源网格
	 * @param bandFirstRow int
	 * @param bandSecondRow int
	 * @param destBeginRow int
	 * @param insertBefore boolean
	 * @return UndoHandler
	 */
	public UndoHandler copyDataTo(CalcCellSet destCells, int bandFirstRow, int bandSecondRow, int destBeginRow, boolean insertBefore) {
		// Copying within one cell set goes through the single-set path.
		if (destCells == this) {
			return copyDataTo(bandFirstRow, bandSecondRow, destBeginRow, insertBefore);
		}

		// 获取源行在数据核中的映射
		int bStart = destCells._$7(bandFirstRow);
		// 数据核中被插入的区域
		int dStart = _$7(destBeginRow);

		// 两边子表结构不同时不能插入
		int dataBStart = _$13.getBandStartRow(dStart);
		BandStruct bsSrc = destCells._$13.getBandStruct(bStart);
		BandStruct bsTo = _$13.getBandStruct(dataBStart);
		if (!bsSrc.isHomostruct(bsTo)) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
		}

		// 在目标子表中确定插入位置
		Band band = _$2(destBeginRow, dataBStart, bsTo.endRow);
		int insertPos = insertBefore ? band.start : band.end + 1;
		
		// 复制源网格的区域
		int offset = dataBStart - bStart;
		_$2(destCells, bandFirstRow, bandSecondRow, insertPos, offset);

		// 记录得到回退信息
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		undo.setRowInsertInfo(insertPos, bandSecondRow - bandFirstRow + 1);
		return undo;
	}
	
	private class ExchangeBandUndoHandler implements UndoHandler {
		private int bandStart1;
		private int bandEnd1;
		private int bandStart2;
		private int bandEnd2;

		private ExchangeBandUndoHandler() {
		}

		public void setBandInfo(int start1, int end1, int start2, int end2) {
			bandStart1 = start1;
			bandEnd1 = end1;
			bandStart2 = start2;
			bandEnd2 = end2;
		}

		/**
		 * 将交换后的两个区域再交换回来
		 */
		public void undo() {
			// After the exchange the second region starts at bandStart1, and the first region ends
			// at bandEnd2. For example, 2..3 swapped with 4..7 leaves the old second region at
			// 2..5 and the first at 6..7, so exchanging 2..5 with 6..7 restores the original
			// order.
			int pos2 = bandStart1 + bandEnd2 - bandStart2;
			int pos1 = bandEnd2 - bandEnd1 + bandStart1;
			CalcCellSet.this._$2(bandStart1, pos2, pos1, bandEnd2);
		}
	}

	private class InsertSlavesUndoHandler implements UndoHandler {
		private int insertStart;
		private int insertEnd;
		private int oldMainRow;

		private InsertSlavesUndoHandler() {
		}

		public void setInsertInfo(int start, int end) {
			insertStart = start;
			insertEnd = end;
		}

		public void setOldMainRow(int row) {
			oldMainRow = row;
		}

		public void undo() {
			_$4(insertStart, insertEnd);
			_$13.removeRow(insertStart, insertEnd - insertStart + 1);

			// The master flag is restored only when an old main row was recorded.
			if (oldMainRow > 0) {
				((RowCell)_$13.getRowCell(oldMainRow)).setMasterRow(true);
			}
		}
	}

	private class InsertSlaveUndoHandler implements UndoHandler {
		private int insertedRow;
		private int oldMainRow;

		private InsertSlaveUndoHandler() {
		}

		public void setInsertSrcRow(int row) {
			insertedRow = row;
		}

		public void setOldMainRow(int row) {
			oldMainRow = row;
		}

		public void undo() {
			_$4(insertedRow);
			_$13.removeRow(insertedRow);

			if (oldMainRow > 0) {
				((RowCell)_$13.getRowCell(oldMainRow)).setMasterRow(true);
			}
		}
	}

	private class InsertHomocellUndoHandler implements UndoHandler {
		private int rowStart;
		private int rowCount;
		private int[] cellRows;
		private int[] cellCols;

		private InsertHomocellUndoHandler() {
		}

		public void setRowInsertInfo(int rn, int count) {
			rowStart = rn;
			rowCount = count;
		}

		public void setCellInfo(int[] rows, int[] cols) {
			cellRows = rows;
			cellCols = cols;
		}

		public void undo() {
			int count = cellRows.length;
			CalcNormalCell[] sourceCalcCells = new CalcNormalCell[count];
			for (int i = 0; i < count; ++i) {
				sourceCalcCells[i] = getCalcCell(cellRows[i], cellCols[i]);
			}

			// Values must be shifted back while the inserted rows still exist. Only after that can
			// the rows be deleted.
			removeHomocell(sourceCalcCells, rowStart + rowCount - 1);
			_$12.deleteRows(rowStart, rowCount);
			_$6(rowStart);
		}
	}

	/**
	 * 什么也不做的回退处理
	 */
	private class NullUndoHandler implements UndoHandler {
		private NullUndoHandler() {
		}

		public void undo() {
		}
	}
}
