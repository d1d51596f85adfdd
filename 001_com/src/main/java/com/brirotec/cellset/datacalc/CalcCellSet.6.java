package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * In _$12, row 0 holds CalcColCell headers and column 0 holds CalcRowCell headers, so data column
 * c sits at matrix column c.
 */
public class CalcCellSet implements ICellSet {
	private DataCalc _$13;
	private Matrix _$12;
	private Map _$7;
	private transient int _$6 = 0;
	private transient CalcNormalCell _$4;
	private transient LinkedList _$3 = new LinkedList<>();
	private transient Pager _$2;
	private transient boolean _$1 = false;

	private class RemoveColUndoHandler implements UndoHandler {
		private UndoHandler srcHandler;
		private Object [][]deletedCols;

		public void setSrcRemoveUndoHandler(UndoHandler srcHandler) {
			this.srcHandler = srcHandler;
		}

		public void setDeletedCols(Object [][]deletedCols) {
			this.deletedCols = deletedCols;
		}

		/**
		 * The source columns are restored and prepared for calculation before the saved values are
		 * put back.
		 */
		public void undo() {
			srcHandler.undo();
			_$13.prepareCalculate();
			_$1(deletedCols);
		}
	}

	private class InsertColUndoHandler implements UndoHandler {
		private int insertIndex;
		private int insertCount;

		public void setInsertInfo(int index, int count) {
			insertIndex = index;
			insertCount = count;
		}

		public void undo() {
			_$13.removeCol(insertIndex, insertCount);
			_$12.deleteCols(insertIndex, insertCount);
		}
	}

	private class AddColUndoHandler implements UndoHandler {
		private int addCount;

		public void setAddCount(int addCount) {
			this.addCount = addCount;
		}

		public void undo() {
			// This assumes the column count has not changed since the add. Example: 5 columns
			// after adding 2 removes columns 4 and 5.
			int startCol = getColCount() - addCount + 1;
			_$13.getCellMatrix().deleteCols(startCol, addCount);
			_$12.deleteCols(startCol, addCount);
		}
	}

	private int _$1(int startRow, int sourceStartRow, int sourceEndRow) {
		int rows = getRowCount();
		// The band grows while the next row's _$7 value is above sourceStartRow and at most
		// sourceEndRow; startRow itself is not tested. With no stopping row the band runs to the
		// last row.
		for (int r = startRow + 1; r <= rows; ++r) {
			int sr = _$7(r);
			if (sr <= sourceStartRow || sr > sourceEndRow) {
				return r - 1;
			}
		}
		
		return rows;
	}

	private BandCell _$3(int startRow, int sourceStartRow,
		int sourceEndRow, int sourceRow, int col) {
		CalcNormalCell c = null;
		int rows = getRowCount();
	
		// When sourceRow is the band's start, the cell comes from startRow. Otherwise the last
		// matching row inside the band wins, and c stays null if none matches.
		if (sourceStartRow == sourceRow) {
			c = (CalcNormalCell)_$12.get(startRow, col);
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = _$7(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandCell(startRow, r - 1, c);
				}
			}
		} else {
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = _$7(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandCell(startRow, r - 1, c);
				}
	
				if (sr == sourceRow) {
					c = (CalcNormalCell)_$12.get(r, col);
				}
			}
		}
	
		return new BandCell(startRow, rows, c);
	}

	/**
	 * This is the per-column form: cols[i] takes its cell from the last row inside the band whose
	 * _$7 value equals sourceRows[i].
	 */
	private BandCells _$2(int startRow, int sourceStartRow, int sourceEndRow, int []sourceRows, int []cols) {
		int colCount = cols.length;
		CalcNormalCell []cells = new CalcNormalCell[colCount];
		for (int i = 0; i < colCount; ++i) {
			if (sourceStartRow == sourceRows[i]) {
				cells[i] = (CalcNormalCell)_$12.get(startRow, cols[i]);
			}
		}
	
		int rows = getRowCount();
		for (int r = startRow + 1; r <= rows; ++r) {
			int sr = _$7(r);
			if (sr <= sourceStartRow || sr > sourceEndRow) {
				return new BandCells(startRow, r - 1, cells);
			}
	
			for (int i = 0; i < colCount; ++i) {
				if (sr == sourceRows[i]) {
					cells[i] = (CalcNormalCell)_$12.get(r, cols[i]);
				}
			}
		}
	
		return new BandCells(startRow, rows, cells);
	}

	private BandValue _$2(int startRow, int sourceStartRow, int sourceEndRow, int sourceRow, int col) {
		Object val = null;
		int rows = getRowCount();

		if (sourceStartRow == sourceRow) {
			val = ((CalcNormalCell)_$12.get(startRow, col)).getValue();
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = _$7(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
			}
		} else {
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = _$7(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
	
				if (sr == sourceRow) {
					val = ((CalcNormalCell)_$12.get(r, col)).getValue();
				}
			}
		}
	
		return new BandValue(startRow, rows, val);
	}

	/**
	 * Like the plain value form, but it evaluates exp in each matching cell and keeps only the
	 * last result.
	 */
	private BandValue _$1(int startRow, int sourceStartRow, int sourceEndRow, int sourceRow, int col, Expression exp) {
		Object val = null;
		int rows = getRowCount();

		if (sourceStartRow == sourceRow) {
			val = ((CalcNormalCell)_$12.get(startRow, col)).calculate(exp);
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = _$7(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
			}
		} else {
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = _$7(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
	
				if (sr == sourceRow) {
					val = ((CalcNormalCell)_$12.get(r, col)).calculate(exp);
				}
			}
		}
	
		return new BandValue(startRow, rows, val);
	}

	/**
	 * Collects consecutive bands from firstRow while each band's first row has _$7 equal to
	 * startLevel. Row 0 holds column headers, so the last data row is getRowSize()-1.
	 */
	private BandValue[] _$1(int firstRow, int startLevel, int endLevel, int holdLevel, int col) {
		Matrix mtx = _$12;
		int rows = mtx.getRowSize() - 1;
		ArrayList <BandValue> list = new ArrayList<BandValue>();
		int r = firstRow;
	
		while (r <= rows && _$7(r) == startLevel) {
			BandValue band = new BandValue(r, rows, null);
			list.add(band);
		
			if (startLevel == holdLevel) {
				band.val = ((CalcNormalCell)mtx.get(r, col)).getValue();
			}
		
			r++;
			// A band with no stopping row keeps end = rows. r then points past the end or at a row
			// whose level is not startLevel, which ends the outer loop.
			for (int next = r; next <= rows; ++next) {
				int sr = ((CalcRowCell)mtx.get(next, 0)).getSourceCell().getRow();
				if (sr <= startLevel || sr > endLevel) {
					band.end = next - 1;
					r = next;
					break;
				}
			
				if (sr == holdLevel) {
					band.val = ((CalcNormalCell)mtx.get(next, col)).getValue();
				}
			}
		}

		BandValue []result = new BandValue[list.size()];
		list.toArray(result);
		return result;
	}

	private BandValues _$1(int startRow, int sourceStartRow, int sourceEndRow, int []sourceRows, int []cols) {
		int colCount = cols.length;
		Object []values = new Object[colCount];
		for (int i = 0; i < colCount; ++i) {
			if (sourceStartRow == sourceRows[i]) {
				values[i] = ((CalcNormalCell)_$12.get(startRow, cols[i])).getValue();
			}
		}
	
		int rows = getRowCount();
		for (int r = startRow + 1; r <= rows; ++r) {
			int sr = _$7(r);
			if (sr <= sourceStartRow || sr > sourceEndRow) {
				return new BandValues(startRow, r - 1, values);
			}
	
			for (int i = 0; i < colCount; ++i) {
				if (sr == sourceRows[i]) {
					values[i] = ((CalcNormalCell)_$12.get(r, cols[i])).getValue();
				}
			}
		}
	
		return new BandValues(startRow, rows, values);
	}

	public Band getBand(int row) {
		Band band = _$13.getBand(_$7(row));
		return _$2(row, band.start, band.end);
	}
	
	/**
	 * r1 is a parent only if its level is strictly lower and r2 lies after r1's band start, up to
	 * its end.
	 */
	public boolean isParent(int r1, int r2) {
		if (_$13.getRowLevel(r1) >= _$13.getRowLevel(r2)) {
			return false;
		}
		
		Band band = _$13.getBand(r1);
		return r2 > band.start && r2 <= band.end;
	}
	
	public UndoHandler removeData(int startRow, int endRow) {
		// The band and the deleted row data are taken while startRow is still in the matrix. The
		// undo handler checks the band range found here.
		Band band = _$13.getBand(_$7(startRow));
		Object [][]deletedRows = _$4(startRow, endRow);
		_$12.deleteRows(startRow, endRow - startRow + 1);
		_$6(startRow);
		
		RemoveDataUndoHandler handler = new RemoveDataUndoHandler();
		handler.setDeletedRows(deletedRows);
		handler.setInterval(true);
		handler.checkBandData(band.start, band.end);
		return handler;
	}
	
	public UndoHandler addCol() {
		return addCol(1);
	}

	public UndoHandler addCol(int colCount) {
		// A count of 0 is taken as 1.
		if (colCount == 0) {
			colCount = 1;
		}
		
		DataCalc dc = _$13;
		// The first new column is the old count + 1. Example: 3 columns plus 2 gives matrix size 6
		// and new columns 4 and 5.
		int curCol = dc.getColCount() + 1;

		dc.addCol(colCount);
		
		Matrix mtx = _$12;
		mtx.addCols(colCount);
		int rows = mtx.getRowSize();
		int cols = mtx.getColSize();

		// 设置新列的列头
		for (int c = curCol; c < cols; ++c) {
			ColCell col = (ColCell)dc.getColCell(c);
			mtx.set(0, c, new CalcColCell(col));
		}

		// 为新列添加单元格
		for (int r = 1; r < rows; ++r) {
			int sr = _$7(r);
			for (int c = curCol; c < cols; ++c) {
				CalcNormalCell cc = new CalcNormalCell(dc._$7(sr, c));
				cc.setRow(r);
				mtx.set(r, c, cc);
			}
		}
		
		AddColUndoHandler handler = new AddColUndoHandler();
		handler.setAddCount(colCount);
		return handler;
	}

	public UndoHandler insertCol(int targetCol) {
		return insertCol(targetCol, 1);
	}

	public UndoHandler insertCol(int targetCol, int colCount) {
		if (colCount == 0) {
			colCount = 1;
		}
	
		int cols = getColCount();
		// A target past the last column appends instead, and the returned handler is then the one
		// for added columns.
		if (targetCol < 0) {
			targetCol = 1;
		} else if (targetCol > cols) {
			return addCol(colCount);
		}
	
		DataCalc dc = _$13;
		dc.insertCol(targetCol, colCount);
		
		Matrix mtx = _$12;
		mtx.insertCols(targetCol, colCount);
		int rows = mtx.getRowSize();

		// 设置新列的列头
		for (int c = targetCol, endCol = targetCol + colCount; c < endCol; ++c) {
			ColCell col = (ColCell)dc.getColCell(c);
			mtx.set(0, c, new CalcColCell(col));
		}

		// 为新列添加单元格
		for (int r = 1; r < rows; ++r) {
			int sr = _$7(r);
			for (int c = targetCol, endCol = targetCol + colCount; c < endCol; ++c) {
				CalcNormalCell cc = new CalcNormalCell(dc._$7(sr, c));
				cc.setRow(r);
				mtx.set(r, c, cc);
			}
		}

		InsertColUndoHandler handler = new InsertColUndoHandler();
		handler.setInsertInfo(targetCol, colCount);
		return handler;
	}

	public UndoHandler removeCol(int col) {
		return removeCol(col, 1);
	}

	public UndoHandler removeCol(int startCol, int colCount) {
		// Cell values are saved before the DataCalc removes the columns.
		Object [][]cellValues = _$2(startCol, colCount);
	
		DataCalc dc = _$13;
		UndoHandler urh = dc.removeCol(startCol, colCount);

		RemoveColUndoHandler undoHandler = new RemoveColUndoHandler();
		undoHandler.setSrcRemoveUndoHandler(urh);
		undoHandler.setDeletedCols(cellValues);
		return undoHandler;
	}

	// 源行末列为空时把末列移到目标列，否则在目标列插入新列
	public UndoHandler insertColInRow(int []rows, int targetCol) {
		int rowCount = rows.length;
		IntArrayList sourceRowList = new IntArrayList(rowCount);
		
		for (int i = 0; i < rowCount; ++i) {
			int sr = _$7(rows[i]);
			if (!sourceRowList.containsInt(sr)) {
				sourceRowList.addInt(sr);
			}
		}
	
		int []sourceRows = sourceRowList.toIntArray();
		// The array is sorted because the later binarySearch calls need ascending order.
		Arrays.sort(sourceRows);
	
		boolean isRowLevel = true;
		int len = sourceRows.length;
		int cols = getColCount();
		DataCalc dc = _$13;
	
		// A move in place is allowed only when the last column of every chosen source row has no
		// expression and no computed value in any of its rows. Otherwise one whole column is
		// inserted.
		for (int i = 0; i < len; ++i) {
			if (dc._$7(sourceRows[i], cols).getExpString() != null) {
				isRowLevel = false;
				break;
			}
		}
		
		if (isRowLevel) {
			Matrix mtx = _$12;
			rowCount = mtx.getRowSize();
			for (int r = 1; r < rowCount; ++r) {
				int sr = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
				if (Arrays.binarySearch(sourceRows, sr) >= 0) {
					Object val = ((CalcNormalCell)mtx.get(r, cols)).getValue();
					if (val != null) {
						isRowLevel = false;
						break;
					}
				}
			}
		}

		if (isRowLevel) {
			// 执行移列操作
			return _$1(sourceRows, targetCol);
		} else {
			// 在目标列处插入列
			return _$1(sourceRows, targetCol, 1);
		}
	}

	// 在指定源行的目标列处插入列，其余行补齐新增的末尾列
	private UndoHandler _$1(int []sourceRows, int targetCol, int colCount) {
		Matrix mtx = _$12;
		// The old matrix width is the index of the first column that addCols appends.
		int cols = mtx.getColSize();

		_$13.insertColInRow(sourceRows, targetCol, colCount);
		mtx.addCols(colCount);

		// 添加新列的列头
		int allCols = _$13.getColCount();
		int firstCol = targetCol + colCount; // 被移动的单元格从该列开始
		for (int c = cols; c <= allCols; ++c) {
			ColCell col = (ColCell)_$13.getColCell(c);
			mtx.set(0, c, new CalcColCell(col));
		}

		// 处理要操作的行和列
		int rows = mtx.getRowSize();
		for (int r = 1; r < rows; ++r) {
			int sourceRow = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
			if (Arrays.binarySearch(sourceRows, sourceRow) < 0) {
				// 该行不需要插入列，那么需要添加新来的列到该行
				for (int c = cols; c <= allCols; ++c) {
					CalcNormalCell cc = new CalcNormalCell(_$13._$7(sourceRow, c));
					cc.setRow(r);
					mtx.set(r, c, cc);
				}
			} else {
				// 该行需要插入列，先把目标列之后的单元格右移
				for (int c = allCols; c >= firstCol; --c) {
					// The loop goes right to left so that no cell is overwritten before it is
					// copied.
					mtx.set(r, c, mtx.get(r, c - colCount));
				}

				// 执行插入操作
				for (int c = targetCol, endCol = targetCol + colCount; c < endCol; ++c) {
					CalcNormalCell cc = new CalcNormalCell(_$13._$7(sourceRow, c));
					cc.setRow(r);
					mtx.set(r, c, cc);
				}
			}
		}

		// 添加undohandler
		InsertColInRowUndoHandler undoHandler = new InsertColInRowUndoHandler();
		undoHandler.setSourceRows(sourceRows);
		undoHandler.setColIndex(targetCol);
		undoHandler.setColCount(colCount);
		return undoHandler;
	}

	private UndoHandler _$1(int []sourceRows, int targetCol) {
		Matrix mtx = _$12;
		// This is the index of the last column. Each chosen row drops this cell, which is saved in
		// removeCells for undo, and the rest shift one place right.
		int cols = mtx.getColSize() - 1;
		List removeSrcCells = _$13.moveColInRow(sourceRows, targetCol);

		ArrayList removeCells = new ArrayList(removeSrcCells.size()*10);
		int rows = mtx.getRowSize();
		for (int r = 1; r < rows; ++r) {
			int sr = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
			if (Arrays.binarySearch(sourceRows, sr) >= 0) {
				removeCells.add(getCell(r, cols));
				for (int c = cols; c > targetCol; --c) {
					mtx.set(r, c, mtx.get(r, c - 1));
				}

				// 目标列重新创建单元格
				CalcNormalCell cc = new CalcNormalCell(_$13._$7(sr, targetCol));
				cc.setRow(r);
				mtx.set(r, targetCol, cc);
			}
		}

		removeCells.trimToSize();

		// 添加undohandler
		MoveColInRowUndoHandler undoHandler = new MoveColInRowUndoHandler();
		undoHandler.setSourceRows(sourceRows);
		undoHandler.setColIndex(targetCol);
		undoHandler.setRemoveSrcCells(removeSrcCells);
		undoHandler.setRemoveCells(removeCells);
		return undoHandler;
	}

	public UndoHandler removeColInRow(int []rows, int col) {
		return removeColInRow(rows, col, 1);
	}
	
	public UndoHandler removeColInRow(int []rows, int col, int colCount) {
		int rowCount = rows.length;
		IntArrayList sourceRowList = new IntArrayList(rowCount);
		for (int i = 0; i < rowCount; ++i) {
			int sr = _$7(rows[i]);
			if (!sourceRowList.containsInt(sr)) {
				sourceRowList.addInt(sr);
			}
		}
	
		int []sourceRows = sourceRowList.toIntArray(); // rows对应的源行
		int len = sourceRows.length;
		Arrays.sort(sourceRows);

		List removedSrcCells = new ArrayList(colCount*len);
		List removedCells = new ArrayList();
		int allColCount = _$13.getColCount();
		int endCol = col + colCount;
	
		// 先保存被移除的源单元格
		DataCalc dc = _$13;
		// Source cells are saved before the DataCalc removes them.
		for (int i = 0; i < len; ++i) {
			int sr = sourceRows[i];
			for (int c = col; c < endCol; ++c) {
				removedSrcCells.add(dc.getCell(sr, c));
			}
		}
	
		List errorRefCells = dc.removeColInRow(sourceRows, col, colCount);

		Matrix mtx = _$12;
		rowCount = mtx.getRowSize();
		for (int r = 1; r < rowCount; ++r) {
			int sr = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
			if (Arrays.binarySearch(sourceRows, sr) >= 0) {
				// 需要保存被移除的单元格
				for (int c = col; c < endCol; ++c) {
					removedCells.add(mtx.get(r, c));
				}
			
				// 移动该行的列
				for (int c = endCol; c <= allColCount; ++c) {
					// Example: with 6 columns, removing 2 from column 2 moves columns 4..6 to
					// 2..4, and fresh cells fill 5 and 6.
					mtx.set(r, c - colCount, mtx.get(r, c));
				}
			
				// 为末尾空出的列创建新单元格
				for (int c = allColCount - colCount + 1; c <= allColCount; ++c) {
					CalcNormalCell cc = new CalcNormalCell(_$13._$7(sr, c));
					cc.setRow(r);
					mtx.set(r, c, cc);
				}
			}
		}

		// 保存undo信息
		NormalCell []srcCellArray = new NormalCell[removedSrcCells.size()];
		CalcNormalCell []cellArray = new CalcNormalCell[removedCells.size()];
		removedSrcCells.toArray(srcCellArray);
		removedCells.toArray(cellArray);

		RemoveColInRowUndoHandler undoHandler = new RemoveColInRowUndoHandler();
		undoHandler.setErrorRefCells(errorRefCells);
		undoHandler.setRemoveSourceCells(srcCellArray);
		undoHandler.setRemoveCells(cellArray);
		undoHandler.setSourceRows(sourceRows);
		undoHandler.setColIndex(col);
		undoHandler.setColCount(colCount);
		return undoHandler;
	}

	// 将单元格的序列值展开成多个行块，返回新增的块数
	private int _$1(int firstRow, int lastRow, CalcNormalCell cell, List oldCells, ArrayList newCells) {
		// Only a Sequence value expands, and its clone goes to oldCells before any change. An
		// empty sequence becomes null and a one-member sequence becomes that member, both without
		// new rows. newCells receives only the copied row header cells.
		Object val = cell.getValue();
		if (!(val instanceof Sequence)) {
			return 0;
		}
	
		oldCells.add(cell.deepClone());
		Sequence seq = (Sequence)val;
		int len = seq.length();
		if (len == 0) {
			cell.setRealValue(null);
			return 0;
		} else if (len == 1) {
			cell.setRealValue(seq.get(1));
			return 0;
		}
	
		Matrix mtx = _$12;
		int blockRowCount = lastRow - firstRow + 1;
		// The block is copied len-1 times right below itself. Example: block rows 5..6 (2 rows)
		// and a length-3 sequence insert 4 rows, 7..10.
		mtx.insertRows(lastRow + 1, blockRowCount * (len - 1));
		int colCount = mtx.getColSize();

		// 复制行首格和单元格
		int newFirstRow = lastRow + 1;
		for (int i = 1; i < len; ++i) {
			for (int r = firstRow; r <= lastRow; ++r, ++newFirstRow) {
				CalcRowCell expRow = (CalcRowCell)mtx.get(r, 0);
				expRow = new CalcRowCell(expRow);
				expRow.setRow(newFirstRow);
				mtx.set(newFirstRow, 0, expRow);
				newCells.add(expRow);
			
				for (int c = 1; c < colCount; ++c) {
					CalcNormalCell expCell = (CalcNormalCell)mtx.get(r, c);
					expCell = new CalcNormalCell(expCell);
					expCell.setRow(newFirstRow);
					mtx.set(newFirstRow, c, expCell);
				}
			}
		}

		// 设置值
		int startRow = cell.getRow();
		int col = cell.getCol();
		// Member i+1 (Sequence is 1-based) lands blockRowCount*i rows below the cell, so the cell
		// must lie in the original block. With the example above, a cell on row 5 gets members on
		// rows 5, 7 and 9.
		for (int i = 0; i < len; ++i, startRow += blockRowCount) {
			CalcNormalCell expCell = (CalcNormalCell)mtx.get(startRow, col);
			expCell.setRealValue(seq.get(i + 1));
		}
	
		_$6(firstRow + blockRowCount * len);
		return len - 1;
	}

	// 将多个单元格的序列值展开成多个行块，order决定块数的取法，返回新增的块数
	private int _$1(int firstRow, int lastRow, CalcNormalCell[] cells, List oldCells, ArrayList newCells, int order) {
		// Cells without a Sequence value stay null in seqs and count as length 0. Only the
		// Sequence cells are cloned into oldCells.
		int colCount = cells.length;
		Sequence[] seqs = new Sequence[colCount];
		int[] cellSizes = new int[colCount];

		for (int i = 0; i < colCount; ++i) {
			Object val = cells[i].getValue();
			if (val instanceof Sequence) {
				oldCells.add(cells[i].deepClone());
				seqs[i] = (Sequence) val;
				cellSizes[i] = seqs[i].length();
			}
		}
	
		int sizes = 0;
		// Because a cell without a Sequence counts as 0, order 0 with one such cell gives 0 blocks
		// and nothing expands.
		if (order == 0) {
			// 取最小长度
			sizes = Integer.MAX_VALUE;
			for (int i = 0; i < colCount; ++i) {
				if (cellSizes[i] < sizes) {
					sizes = cellSizes[i];
				}
			}
		} else if (order == 1) {
			// 取第一个的
			sizes = cellSizes[0];
		} else {
			// 取最大长度
			for (int i = 0; i < colCount; ++i) {
				if (cellSizes[i] > sizes) {
					sizes = cellSizes[i];
				}
			}
		}

		// Below two blocks no rows are inserted. Cells with members take their first member, empty
		// sequences become null, and cells without a Sequence keep their value.
		if (sizes < 2) {
			for (int i = 0; i < colCount; ++i) {
				if (cellSizes[i] > 0) {
					cells[i].setRealValue(seqs[i].get(1));
				} else if (seqs[i] != null) {
					cells[i].setRealValue(null);
				}
			}

			return 0;
		}
	
		Matrix mtx = _$12;
		int blockRowCount = lastRow - firstRow + 1;
		mtx.insertRows(lastRow + 1, blockRowCount * (sizes - 1));
		int colSize = mtx.getColSize();

		// 复制行首格和单元格
		int newFirstRow = lastRow + 1;
		for (int i = 1; i < sizes; ++i) {
			for (int r = firstRow; r <= lastRow; ++r, ++newFirstRow) {
				CalcRowCell expRow = (CalcRowCell)mtx.get(r, 0);
				expRow = new CalcRowCell(expRow);
				expRow.setRow(newFirstRow);
				mtx.set(newFirstRow, 0, expRow);
				newCells.add(expRow);
			
				for (int c = 1; c < colSize; ++c) {
					CalcNormalCell expCell = (CalcNormalCell)mtx.get(r, c);
					expCell = new CalcNormalCell(expCell);
					expCell.setRow(newFirstRow);
					mtx.set(newFirstRow, c, expCell);
				}
			}
		}

		int startRow = 0;
		int []rows = new int[colCount];
		int []cols = new int[colCount];
		for (int i = 0; i < colCount; ++i) {
			rows[i] = cells[i].getRow();
			cols[i] = cells[i].getCol();
		}

		// 设置值
		for (int i = 1; i <= sizes; ++i, startRow += blockRowCount) {
			for (int c = 0; c < colCount; ++c) {
				// In block i a sequence shorter than i gives null. Cells that had no Sequence keep
				// the value copied from the first block.
				if (cellSizes[c] >= i) {
					CalcNormalCell expCell = (CalcNormalCell) mtx.get(rows[c] + startRow, cols[c]);
					expCell.setRealValue(seqs[c].get(i));
				} else if (seqs[c] != null) {
					CalcNormalCell expCell = (CalcNormalCell) mtx.get(rows[c] + startRow, cols[c]);
					expCell.setRealValue(null);
				}
			}
		}
	
		_$6(firstRow + blockRowCount * sizes);
		return sizes - 1;
	}

}
