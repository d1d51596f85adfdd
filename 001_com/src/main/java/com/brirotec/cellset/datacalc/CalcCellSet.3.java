package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/**
 * Cell grid whose column 0 holds each row's row cell and columns 1 and up hold its normal cells.
 * The copies in it are built from the source rows and cells of dataCalc.
 */
public class CalcCellSet implements ICellSet {
	private DataCalc dataCalc;
	private Matrix matrix;

	private Map bandMap;
	private transient int version = 0;

	private transient CalcNormalCell lastCell;
	private transient LinkedList pending = new LinkedList();

	private transient Pager pager;
	private transient boolean modified = false;

	private class NullUndoHandler implements UndoHandler {
		public void undo() {
		}
	}

	private class SetVisibleUndoHandler implements UndoHandler {
		private int[] hideRows;
		private int[] showRows;

		public void setHideSrcRows(int[] rows) {
			hideRows = rows;
		}

		public void setShowSrcRows(int[] rows) {
			showRows = rows;
		}

		public void undo() {
			if (hideRows != null) {
				int count = hideRows.length;
				for (int i = 0; i < count; i++) {
					RowCell rowCell = (RowCell) dataCalc.getRowCell(hideRows[i]);
					rowCell.setVisible(true);
				}
			}

			if (showRows != null) {
				int count = showRows.length;
				for (int i = 0; i < count; i++) {
					RowCell rowCell = (RowCell) dataCalc.getRowCell(showRows[i]);
					rowCell.setVisible(false);
				}
			}
		}
	}

	private class InsertSlavesUndoHandler implements UndoHandler {
		private int startRow;
		private int endRow;
		private int oldMainRow;

		public void setInsertInfo(int start, int end) {
			this.startRow = start;
			this.endRow = end;
		}

		public void setOldMainRow(int row) {
			oldMainRow = row;
		}

		/**
		 * Removes the calc copies while the source rows still sit at startRow..endRow, then
		 * removes those source rows.
		 */
		public void undo() {
			removeSlaveRows(startRow, endRow);
			dataCalc.removeRow(startRow, endRow - startRow + 1);

			// A value of 0 means the master flag was never moved. After the removal, the old
			// master row is back at oldMainRow, so the flag is restored there.
			if (oldMainRow > 0) {
				RowCell rowCell = (RowCell) dataCalc.getRowCell(oldMainRow);
				rowCell.setMasterRow(true);
			}
		}
	}

	private class InsertDataUndoHandler implements UndoHandler {
		private int[] rowSeqs;

		public void setRowSeqs(int[] seqs) {
			this.rowSeqs = seqs;
		}

		/**
		 * rowSeqs are final positions, read after renumbering. Renumbering restarts at the first
		 * deleted row.
		 */
		public void undo() {
			if (rowSeqs != null && rowSeqs.length > 0) {
				matrix.deleteRows(rowSeqs);
				resetRowNumbers(rowSeqs[0]);
			}
		}
	}

	/**
	 * 重置行号
	 * 
	 * @param startRow
	 * @param endRow
	 */
	private void setRowNumbers(int startRow, int endRow) {
		Matrix m = matrix;
		int colSize = m.getColSize();

		for (int i = startRow; i <= endRow; i++) {
			IRowCell rowCell = (IRowCell) m.get(i, 0);
			rowCell.setRow(i);

			for (int c = 1; c < colSize; c++) {
				INormalCell cell = (INormalCell) m.get(i, c);
				cell.setRow(i);
			}
		}
	}

	// Inserts count copies of the source band rows firstColRow..lastColRow at insertRow
	private void insertBandRows(int insertRow, int firstColRow, int lastColRow, int count) {
		if (count < 1)
			return;

		int bandRowCount = (lastColRow - firstColRow + 1) * count;
		Matrix m = matrix;
		DataCalc dc = dataCalc;
		m.insertRows(insertRow, bandRowCount);
		int colSize = m.getColSize();

		int targetRow = insertRow;
		for (int i = 0; i < count; i++) {
			for (int r = firstColRow; r <= lastColRow; r++, targetRow++) {
				CalcRowCell rowCell = new CalcRowCell((RowCell) dc.getRowCell(r));
				rowCell.setRow(targetRow);
				m.set(targetRow, 0, rowCell);

				for (int c = 1; c < colSize; c++) {
					CalcNormalCell cell = new CalcNormalCell(dc.getNormalCell(r, c));
					cell.setRow(targetRow);
					m.set(targetRow, c, cell);
				}
			}
		}

		// The inserted rows were numbered in the loop, so renumbering starts after them.
		resetRowNumbers(insertRow + bandRowCount);
	}

	// Copies the rows firstRow..lastRow to the position targetRow
	private void moveRows(int firstRow, int lastRow, int targetRow) {
		Matrix m = matrix;
		int rowCount = lastRow - firstRow + 1;

		// Source rows are cloned, not removed.
		m.insertRows(targetRow, rowCount);
		// Inserting at or above the source pushes it down. Example: rows 5..6 copied to 2 are read
		// from 7..8.
		if (targetRow <= firstRow) {
			firstRow += rowCount;
			lastRow += rowCount;
		}

		int colSize = m.getColSize();
		for (int sr = firstRow; sr <= lastRow; ++sr, ++targetRow) {
			CalcRowCell rowCall = (CalcRowCell) m.get(sr, 0);
			rowCall = new CalcRowCell(rowCall);
			rowCall.setRow(targetRow);
			m.set(targetRow, 0, rowCall);

			for (int c = 1; c < colSize; c++) {
				CalcNormalCell cell = (CalcNormalCell) m.get(sr, c);
				cell = new CalcNormalCell(cell);
				cell.setRow(targetRow);
				m.set(targetRow, c, cell);
			}
		}

		// targetRow now points just past the copies.
		resetRowNumbers(targetRow);
	}

	private void insertRowCopies(int[] rows, int firstColRow) {
		int count = rows.length;
		if (count == 0)
			return;

		Matrix m = matrix;
		// Each earlier insertion shifts later positions by one. Example: rows {3,7} put the copies
		// at 3 and 8.
		m.insertRows(rows);

		int colSize = m.getColSize();
		RowCell srcRowCell = (RowCell) dataCalc.getRowCell(firstColRow);
		NormalCell[] srcCells = new NormalCell[colSize];
		for (int c = 1; c < colSize; c++) {
			srcCells[c] = dataCalc.getNormalCell(firstColRow, c);
		}

		for (int i = 0; i < count; i++) {
			int r = rows[i] + i;
			m.set(r, 0, new CalcRowCell(srcRowCell));
			for (int c = 1; c < colSize; c++) {
				NormalCell srcCell = srcCells[c];
				m.set(r, c, new CalcNormalCell(srcCell));
			}
		}

		resetRowNumbers(rows[0]);
	}

	/**
	 * rows must be ascending positions in the current matrix. Each band goes before its row.
	 */
	private void insertSlaveRows(int[] rows, int firstColRow, int lastColRow) {
		if (firstColRow == lastColRow) {
			insertRowCopies(rows, firstColRow);
			return;
		}

		int rCount = rows.length;
		if (rCount == 0)
			return;

		int bandRowCount = lastColRow - firstColRow + 1;
		DataCalc dc = dataCalc;

		Matrix m = matrix;
		int rowSize = m.getRowSize();
		int colSize = m.getColSize();
		Matrix newMatrix = new Matrix(rowSize + rCount * bandRowCount, colSize);

		int srow = 0;
		int trow = 0;
		for (int i = 0; i < rCount; i++) {
			int row = rows[i];
			// Copies the untouched rows up to the insertion point. Example: rows {3,7} with a
			// 2-row band give old 0..2, band, old 3..6, band, old 7..end.
			for (int r = srow; r < row; r++, trow++) {
				newMatrix.setRow(trow, m.getRow(r));
			}
			for (int r = firstColRow; r <= lastColRow; r++, trow++) {
				CalcRowCell rowCell = new CalcRowCell((RowCell) dc.getRowCell(r));
				newMatrix.set(trow, 0, rowCell);

				for (int c = 1; c < colSize; c++) {
					CalcNormalCell cell = new CalcNormalCell(dc.getNormalCell(r, c));
					newMatrix.set(trow, c, cell);
				}
			}

			// The row at rows[i] is copied after its band, not skipped.
			srow = rows[i];
		}

		for (int r = srow; r < rowSize; r++, trow++) {
			newMatrix.setRow(trow, m.getRow(r));
		}

		matrix = newMatrix;
		resetRowNumbers(rows[0]);
	}

	/**
	 * Same layout as insertSlaveRows, but it also records where each new row ends up so undo can
	 * delete them.
	 */
	public UndoHandler insertDataBands(int[] rows, int firstColRow, int lastColRow) {
		int rCount = rows.length;
		if (rCount == 0)
			return new InsertDataUndoHandler();

		int bandRowCount = lastColRow - firstColRow + 1;
		DataCalc dc = dataCalc;

		Matrix m = matrix;
		int rowSize = m.getRowSize();
		int colSize = m.getColSize();
		Matrix newMatrix = new Matrix(rowSize + rCount * bandRowCount, colSize);

		int srow = 0;
		int trow = 0;
		ArrayList rownew = new ArrayList();
		for (int i = 0; i < rCount; i++) {
			int row = rows[i];
			for (int r = srow; r < row; r++, trow++) {
				newMatrix.setRow(trow, m.getRow(r));
			}
			for (int r = firstColRow; r <= lastColRow; r++, trow++) {
				CalcRowCell rowCell = new CalcRowCell((RowCell) dc.getRowCell(r));
				newMatrix.set(trow, 0, rowCell);
				rownew.add(rowCell);

				for (int c = 1; c < colSize; c++) {
					CalcNormalCell cell = new CalcNormalCell(dc.getNormalCell(r, c));
					newMatrix.set(trow, c, cell);
				}
			}

			srow = rows[i];
		}

		for (int r = srow; r < rowSize; r++, trow++) {
			newMatrix.setRow(trow, m.getRow(r));
		}

		matrix = newMatrix;
		resetRowNumbers(rows[0]);

		// Positions are read after resetRowNumbers, so they match the new matrix.
		int[] rowSeqs = new int[rownew.size()];
		for (int i = 0; i < rowSeqs.length; i++) {
			IRowCell row = (IRowCell) rownew.get(i);
			rowSeqs[i] = row.getRow();
		}
		InsertDataUndoHandler handler = new InsertDataUndoHandler();
		handler.setRowSeqs(rowSeqs);
		return handler;
	}

	public UndoHandler pasteData(Sequence seq, int firstRow, int lastRow, int startCol, boolean isInsert,
			boolean isForceIn, boolean dynamicExp) {
		int len = seq.length();
		if (len == 0)
			return new NullUndoHandler();

		DataStruct ds = seq.dataStruct();
		if (ds == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.needPurePmt"));
		}

		// Column 0 holds row cells, so data starts at column 1 or later.
		if (startCol < 1)
			startCol = 1;

		int endCol = getColCount();
		int fieldCount = ds.getNormalFieldCount();
		int availableColCount = endCol - startCol + 1;
		ImportDataUndoHandler handler = new ImportDataUndoHandler();

		// Fields that do not fit either get new columns (isInsert) or are dropped. If startCol is
		// past the last column, nothing is pasted.
		if (fieldCount > availableColCount) {
			if (isInsert) {
				addCol(fieldCount - availableColCount);
				handler.setColAddCount(fieldCount - availableColCount);
			} else {
				if (availableColCount < 1)
					return new NullUndoHandler();

				fieldCount = availableColCount;
			}
		}

		int firstColRow = findBandStartRow(firstRow);
		// endCol was read before addCol, so the clone and undo copies cover only the original
		// columns.
		NormalCell[] srcCells = new NormalCell[endCol - startCol + 1];
		handler.setSrcCloneCells(srcCells);

		for (int c = startCol, i = 0; c <= endCol; c++, i++) {
			srcCells[i] = (NormalCell) dataCalc.getNormalCell(firstColRow, c).deepClone();
		}

		int seqNo = 1;
		// last row that received a record
		int row = firstRow;
		Matrix m = matrix;
		ArrayList list = new ArrayList();
		// lastRow is clamped to the row count.
		if (lastRow > this.getRowCount()) {
			lastRow = this.getRowCount();
		}

		// isForceIn also overwrites linkage-calc cells. Otherwise those cells keep their values.
		if (isForceIn) {
			for (int curRow = firstRow; curRow <= lastRow; curRow++) {
				CalcRowCell calcRowCell = (CalcRowCell) m.get(curRow, 0);
				// Only one row per band receives a record: the one built from firstColRow.
				if (calcRowCell.getSourceRow() != firstColRow)
					continue;

				Record r = (Record) seq.get(seqNo);
				for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(curRow, c);
					if (c <= endCol)
						list.add(new CalcNormalCell(cell));
					Object obj = r.getFieldValue(i);
					// With dynamicExp, a string starting with "=" becomes an expression without
					// the "=". Example: "=A1+1" is stored as "A1+1".
					if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
						cell.setExpString(((String) obj).substring(1));
					} else {
						cell.setRealValue(obj);
					}
				}

				seqNo++;
				row = curRow;
				if (seqNo > len)
					break;
			}
		} else {
			for (int curRow = firstRow; curRow <= lastRow; curRow++) {
				CalcRowCell calcRowCell = (CalcRowCell) m.get(curRow, 0);
				if (calcRowCell.getSourceRow() != firstColRow)
					continue;

				Record r = (Record) seq.get(seqNo);
				for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(curRow, c);
					if (!cell.isLinkageCalc()) {
						if (c <= endCol)
							list.add(new CalcNormalCell(cell));
						Object obj = r.getFieldValue(i);
						if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
							cell.setExpString(((String) obj).substring(1));
						} else {
							cell.setRealValue(obj);
						}
					}
				}

				seqNo++;
				row = curRow;
				if (seqNo > len)
					break;
			}
		}

		// Records left over get new bands inserted after the band holding the last filled row.
		if (seqNo <= len) {
			Band band = dataCalc.getBand(firstColRow);
			int startRow = band.start;
			int endRow = band.end;
			int bandRowCount = endRow - startRow + 1;

			int insRow = findInsertRow(row, startRow, endRow) + 1;
			int insertRowCount = len - seqNo + 1;
			insertBandRows(insRow, startRow, endRow, insertRowCount);
			handler.setRowInsertInfo(insRow, bandRowCount * insertRowCount);

			if (isForceIn) {
				// s is the data row inside each new band. Example: band 4..6, firstColRow 5,
				// insRow 10 puts records at rows 11, 14, 17.
				for (int r = seqNo, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
					Record record = (Record) seq.get(r);
					for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
						CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
						Object obj = record.getFieldValue(i);
						if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
							cell.setExpString(((String) obj).substring(1));
						} else {
							cell.setRealValue(obj);
						}
					}
				}
			} else {
				for (int r = seqNo, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
					Record record = (Record) seq.get(r);
					for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
						CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
						if (cell.isLinkageCalc())
							continue;
						Object obj = record.getFieldValue(i);
						if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
							cell.setExpString(((String) obj).substring(1));
						} else {
							cell.setRealValue(obj);
						}
					}
				}
			}
		}

		int calsize = list.size();
		if (calsize > 0) {
			CalcNormalCell[] modifycells = new CalcNormalCell[calsize];
			list.toArray(modifycells);
			handler.setModifyCells(modifycells);
		}

		return handler;
	}

	/**
	 * Every record goes into a newly inserted band. Existing rows are never overwritten, and
	 * strings are stored as plain values.
	 */
	public UndoHandler importData(Sequence seq, int currRow, int firstCol, boolean isInsert, boolean isForceIn) {
		int len = seq.length();
		if (len == 0)
			return new NullUndoHandler();

		DataStruct ds = seq.dataStruct();
		if (ds == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.needPurePmt"));
		}

		if (firstCol < 1)
			firstCol = 1;

		int endCol = getColCount();
		int fieldCount = ds.getNormalFieldCount();
		int availableColCount = endCol - firstCol + 1;
		ImportDataUndoHandler handler = new ImportDataUndoHandler();

		if (fieldCount > availableColCount) {
			if (isInsert) {
				addCol(fieldCount - availableColCount);
				handler.setColAddCount(fieldCount - availableColCount);
			} else {
				if (availableColCount < 1)
					return new NullUndoHandler();

				fieldCount = availableColCount;
			}
		}

		int firstColRow = findBandStartRow(currRow);
		NormalCell[] srcCells = new NormalCell[endCol - firstCol + 1];
		handler.setSrcCloneCells(srcCells);

		for (int c = firstCol, i = 0; c <= endCol; c++, i++) {
			srcCells[i] = (NormalCell) dataCalc.getNormalCell(firstColRow, c).deepClone();
		}

		Band band = dataCalc.getBand(firstColRow);
		int startRow = band.start;
		int endRow = band.end;
		int bandRowCount = endRow - startRow + 1;

		int insRow = -1;
		// Walks up from currRow to the nearest row whose band starts at startRow. New bands are
		// inserted before it.
		for (int i = currRow; i > 0; i--) {
			if (findBandStartRow(i) == startRow) {
				insRow = i;
				break;
			}
		}

		Matrix m = matrix;
		insertBandRows(insRow, startRow, endRow, len);
		handler.setRowInsertInfo(insRow, bandRowCount * len);
		if (isForceIn) {
			for (int r = 1, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
				Record record = (Record) seq.get(r);
				for (int i = 0, c = firstCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
					cell.setRealValue(record.getFieldValue(i));
				}
			}
		} else {
			for (int r = 1, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
				Record record = (Record) seq.get(r);
				for (int i = 0, c = firstCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
					if (cell.isLinkageCalc())
						continue;
					cell.setRealValue(record.getFieldValue(i));
				}
			}
		}

		return handler;
	}

	/**
	 * Row 1 supplies the field names as text. Rows 2 and up become records.
	 */
	public Table toTable() {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();

		String[] fields = new String[colCount];
		for (int i = 1; i <= colCount; ++i) {
			Object value = getCell(1, i).getValue();
			fields[i - 1] = Variant.toString(value);
		}

		Table table = new Table(fields, rowCount - 1);

		for (int i = 2; i <= rowCount; ++i) {
			Record r = table.newLast();
			for (int j = 1; j <= colCount; ++j) {
				INormalCell cell = getCell(i, j);
				r.setNormalFieldValue(j - 1, cell.getValue());
			}
		}

		return table;
	}

	/**
	 * Rows deeper than level are hidden and all others are shown. Only rows whose state changed
	 * are recorded, so undo reverses exactly those.
	 */
	public UndoHandler hideSub(int level) {
		DataCalc dc = dataCalc;
		IntArrayList hideRows = new IntArrayList();
		IntArrayList showRows = new IntArrayList();
		int rowCount = dc.getRowCount();
		for (int i = 1; i <= rowCount; i++) {
			RowCell rowCell = (RowCell) dc.getRowCell(i);
			int rowLevel = rowCell.getLevel();
			if (rowLevel > level) {
				if (rowCell.isVisible()) {
					rowCell.setVisible(false);
					hideRows.addInt(i);
				}
			} else {
				if (!rowCell.isVisible()) {
					rowCell.setVisible(true);
					showRows.addInt(i);
				}
			}
		}

		SetVisibleUndoHandler handler = new SetVisibleUndoHandler();
		handler.setHideSrcRows(hideRows.toIntArray());
		handler.setShowSrcRows(showRows.toIntArray());
		return handler;
	}

	/**
	 * Only non-master rows at exactly this level are affected.
	 */
	public UndoHandler hideSlave(int level) {
		DataCalc dc = dataCalc;
		IntArrayList hideRows = new IntArrayList();
		int rowCount = dc.getRowCount();

		for (int i = 1; i <= rowCount; i++) {
			RowCell rowCell = (RowCell) dc.getRowCell(i);
			if (rowCell.getLevel() == level && !rowCell.isMasterRow()) {
				if (rowCell.isVisible()) {
					rowCell.setVisible(false);
					hideRows.addInt(i);
				}
			}
		}

		SetVisibleUndoHandler handler = new SetVisibleUndoHandler();
		handler.setHideSrcRows(hideRows.toIntArray());
		return handler;
	}

	public UndoHandler showSlave(int level) {
		DataCalc dc = dataCalc;
		IntArrayList showRows = new IntArrayList();
		int rowCount = dc.getRowCount();

		for (int i = 1; i <= rowCount; i++) {
			RowCell rowCell = (RowCell) dc.getRowCell(i);
			if (rowCell.getLevel() == level && !rowCell.isMasterRow()) {
				if (!rowCell.isVisible()) {
					rowCell.setVisible(true);
					showRows.addInt(i);
				}
			}
		}

		SetVisibleUndoHandler handler = new SetVisibleUndoHandler();
		handler.setShowSrcRows(showRows.toIntArray());
		return handler;
	}

	/**
	 * Calc rows built from insertBefore are collected before the insert, while their positions
	 * still match the current matrix. Row 0 is skipped.
	 */
	public UndoHandler insertSlaveBeforeRow(int row, int count) {
		RowCell insertBefore = (RowCell) dataCalc.getRowCell(row);
		int level = insertBefore.getLevel();

		Matrix m = matrix;
		IntArrayList rowList = new IntArrayList();
		int rowSize = m.getRowSize();
		for (int i = 1; i < rowSize; i++) {
			CalcRowCell rowCell = (CalcRowCell) m.get(i, 0);
			// Compares by identity, so only copies of this exact source row match.
			if (rowCell.getSourceCell() == insertBefore) {
				rowList.addInt(i);
			}
		}

		dataCalc.insertRow(row, count);
		InsertSlavesUndoHandler handler = new InsertSlavesUndoHandler();
		RowCell firstRowCell = (RowCell) dataCalc.getRowCell(row);
		firstRowCell.setLevel(level);
		// The master flag moves to the first new row, so the master stays first in the group.
		if (insertBefore.isMasterRow()) {
			insertBefore.setMasterRow(false);
			firstRowCell.setMasterRow(true);
			handler.setOldMainRow(row);
		}

		for (int i = 1; i < count; i++) {
			RowCell rowCell = (RowCell) dataCalc.getRowCell(row + i);
			rowCell.setLevel(level);
		}
		refreshRows(row, count);
		int endRow = row + count - 1;

		// Slave bands go before every calc copy of insertBefore.
		insertSlaveRows(rowList.toIntArray(), row, endRow);
		handler.setInsertInfo(row, endRow);
		return handler;
	}
}
