package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

public class CalcCellSet implements ICellSet {
	private DataCalc _$13;

	private Matrix _$12;

	private Map _$7;

	private transient int _$6 = 0;
	
	private transient Context _$5 = new Context();
	private transient CalcNormalCell _$4;

	private transient LinkedList _$3 = new LinkedList();
	
	private transient Pager _$2;

	private transient boolean _$1 = false;

	// Copies the calc rows startRow..endRow of another cell set to row, binding them to source rows shifted by offset
	private void _$2(CalcCellSet from, int startRow, int endRow,
							   int row, int offset) {
		Matrix matrix = this._$12;
		Matrix srcMatrix = from._$12;
		DataCalc calc = this._$13;
		int width = srcMatrix.getColSize();
		int newCount = endRow - startRow + 1;
		matrix.insertRows(row, newCount);
		int height = matrix.getColSize();
		// When this matrix has more columns than the source, the extra columns get fresh cells
		// built from the calc's source cells. After that, the copy below only covers the shared
		// columns.
		if (height > width) {
			int r = startRow, cr = row;
			while (r <= endRow) {
				int sr = from._$7(r);
				sr += offset;
				for (int c = width; c < height; ++c) {
					CalcNormalCell cell = new CalcNormalCell(calc.getCell(sr, c));
					cell.setRow(cr);
					matrix.set(cr, c, cell);
				}
				r++;
				cr++;
			}
			height = width;
		}
		int r = startRow, cr = row;
		while (r <= endRow) {
			int c, sr = from._$7(r);
			sr += offset;
			CalcRowCell rowCell = new CalcRowCell(
					 (CalcRowCell) srcMatrix.get(r, 0));
			rowCell.setSourceRowCell( (RowCell) calc.getRowCell(sr));
			rowCell.setRow(cr);
			matrix.set(cr, 0, rowCell);
			for (c = 1; c < height; ++c) {
				CalcNormalCell cell = new CalcNormalCell(
					(CalcNormalCell) srcMatrix.get(r, c));
				cell.setSourceCell(calc.getCell(sr, c));
				cell.setRow(cr);				
				matrix.set(cr, c, cell);
			}
			++r;
			++cr;
		}
		this._$6(row + newCount);
	}

	public UndoHandler copySlaveTo(CalcCellSet cellset, int start, int end,
								   int row) {
		DataCalc srcCalc = cellset._$13;
		DataCalc calc = this._$13;
		int count = end - start + 1;
		// Read before insertRow, which shifts the rows below row.
		boolean isMain = (calc.getBandMainCell(row) != null);
		RowCell cell = (RowCell) calc.getRowCell(row);
		int level1 = cell.getLevel();
		int level2 = srcCalc.getRowLevel(start);
		int levelDiff = level1 - level2;
		
		Matrix matrix = this._$12;
		IntArrayList list = new IntArrayList();
		int height = matrix.getRowSize();
		// Collected before the insert. Row 0 holds column headers, so the scan starts at 1.
		for (int i=1; i<height; ++i) {
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceCell() == cell) {
				list.addInt(i+1);
			}
		}

		int oldRow = row + 1;
		calc.insertRow(oldRow, count);
		
		// Inserting into the same calc pushes source rows after row down by count. Example: row=4,
		// count=2, start=7 becomes 9.
		if(srcCalc == calc && start > row){
			start += count;
			end += count;
		}
		// Offset used to shift cell references. It is zero only when the copied rows land where
		// they came from.
		int deltaRow = oldRow - start;
		
		int colCount = matrix.getColSize();
		// Between different calcs, only the columns both matrices have are copied.
		if (srcCalc != calc && colCount > cellset._$12.getColSize()) {
			colCount = cellset._$12.getColSize();
		}
		
		for (int r = start, cr = oldRow; r <= end; ++r, ++cr) {
			RowCell srcRc = (RowCell) srcCalc.getRowCell(r);
			RowCell rowCell = (RowCell)calc.getRowCell(cr);
			int level = srcRc.getLevel() + levelDiff;
			rowCell.set(srcRc);
			rowCell.setLevel(level);
			rowCell.setRow(cr);
			
			if (r == start) {
				// The first copied row becomes a slave of the existing band and loses its
				// master-row flag.
				rowCell.setMasterRow(false);
			}

			for (int c = 1; c < colCount; ++c) {
				NormalCell srcCell = srcCalc.getCell(r, c);	
				NormalCell cell1 = calc.getCell(cr, c);
				cell1.set(srcCell);
				// When the target row is a band main row, copied cells at its level drop the
				// main-cell flag.
				if (isMain && level1 == level && cell1.isMainCell()) {
					cell1.setMainCell(false);	
				}
				if (calc != srcCalc) {
					cell1.setCellSet(calc);
					cell1.prepareCalculate();
				}
				if (deltaRow != 0) {
					cell1.setRow(cr);
					calc.adjustCell(cell1, deltaRow, 0);
				}
			}
		}
		
		_$1(oldRow, count);
		_$2(list.toIntArray(), oldRow, oldRow + count - 1);
		
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		undo.setInsertInfo(oldRow, oldRow + count - 1);
		return undo;
	}

	public UndoHandler insertSubData(int row) {
		int sr = this._$7(row);
		int endRow = _$13.getSubEndRow(sr);
		// The source row has no sub rows, so nothing is inserted. Otherwise endRow - sr rows are
		// added: sr=5, endRow=8 gives 3.
		if (endRow == sr) {
			return new NullUndoHandler();
		}

		this._$3(row + 1, sr + 1, endRow, 1);
		ImportDataUndoHandler undoHandler = new ImportDataUndoHandler();
		undoHandler.setRowInsertInfo(row + 1, endRow - sr);
		return undoHandler;
	}

	public UndoHandler moveDataUp(int startRow, int endRow) {
		int startRow2 = this._$7(startRow);
		Band band = _$13.getBand(startRow2);		
		boolean hasMaster = false;
		// Walks upward. The first calc row mapped to band.start-1 only sets hasMaster. The second
		// one, or a band.start row seen after it, decides where the block goes. Finding neither
		// returns a no-op handler.
		for (int r=startRow-1; r>0; --r) {
			int r2 = this._$7(r);
			if (r2 == band.start) {
				if (hasMaster) {
					int tr = _$1(r, band.start, band.end);
					++tr;
					_$12.moveRows(startRow, endRow, tr);
					_$6(tr, endRow);
					MoveDataUndoHandler undo = new MoveDataUndoHandler();
					undo.setMoveInfo(startRow, endRow, tr);
					return undo;
				}
				else {
					_$12.moveRows(startRow, endRow, r);
					_$6(r, endRow);
					MoveDataUndoHandler undo = new MoveDataUndoHandler();
					undo.setMoveInfo(startRow, endRow, r);
					return undo;
				}
			}
			else if (r2 == band.start - 1) {
				if (hasMaster) {
					_$12.moveRows(startRow, endRow, r + 1);
					_$6(r + 1, endRow);
					MoveDataUndoHandler undo = new MoveDataUndoHandler();
					undo.setMoveInfo(startRow, endRow, r + 1);
					return undo;
				}
				else {
					hasMaster = true;
				}
			}
		}
		return new NullUndoHandler();
	}

	public UndoHandler moveDataDown(int startRow, int endRow) {
		int startRow2 = this._$7(startRow);
		Band band = _$13.getBand(startRow2);		
		int r2, rowCount = this.getRowCount();
		// Moves the block below the next instance of the band, or below the next row mapped to
		// band.start-1, whichever comes first.
		for (int r=endRow+1; r<=rowCount; ++r) {
			r2 = this._$7(r);
			if (r2 == band.start) {
				band = _$2(r, band.start, band.end);
				_$12.moveRows(startRow, endRow, band.end);
				_$6(startRow, band.end);
				MoveDataUndoHandler undo = new MoveDataUndoHandler();
				undo.setMoveInfo(startRow, endRow, band.end);
				return undo;
			}
			else if (r2 == band.start - 1) {
				_$12.moveRows(startRow, endRow, r);
				_$6(startRow, r);
				MoveDataUndoHandler undo = new MoveDataUndoHandler();
				undo.setMoveInfo(startRow, endRow, r);
				return undo;
			}
		}
		return new NullUndoHandler();
	}

	/**
	 * Each row is taken before any deletion, so indexes stay valid.
	 */
	private Object[][] _$5(int [] rows) {
		Matrix matrix = this._$12;
		int count = rows.length;
		Object [][] undoData = new Object[count][];
		for (int i=0; i<count; ++i) {
			int r = rows[i];
			undoData[i] = matrix.getRow(r);
		}
		return undoData;
	}

	private Object[][] _$4(int startRow, int endRow) {
		Matrix matrix = this._$12;
		Object [][] undoData = new Object[endRow - startRow + 1][];
		int count = 0;
		for (int i=startRow; i<=endRow; ++i) {
			undoData[count++] = matrix.getRow(i);
		}
		return undoData;
	}

	private Object[][] _$4(int sourceRow) {
		IntArrayList list = new IntArrayList();
		Matrix matrix = this._$12;
		int rowCount = matrix.getRowSize();
		for (int r=1; r<rowCount; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			// At least one calc row must map to sourceRow, since rows[0] is read unconditionally.
			if (cell.getSourceRow() == sourceRow) {
				list.addInt(r);
			}
		}

		int [] rows = list.toIntArray();
		Object [][] undoData = _$5(rows);
		matrix.deleteRows(rows);
		this._$6(rows[0]);
		return undoData;
	}

	private Object[][] _$3(int startRow, int endRow) {
		// A single-row range is handled by the exact-match variant.
		if (startRow == endRow) {
			return _$4(startRow);
		}
		
		IntArrayList list = new IntArrayList();
		Matrix matrix = this._$12;
		int rowCount = matrix.getRowSize();
		for (int r=1; r<rowCount; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			int sr = cell.getSourceRow();
			if (sr >= startRow && sr <= endRow) { 
				list.addInt(r);
			}
		}

		int [] rows = list.toIntArray();
		Object [][] undoData = _$5(rows);
		matrix.deleteRows(rows);
		this._$6(rows[0]);
		return undoData;
	}

	private void _$1(Object[][] data) {
		Matrix matrix = this._$12;
		// data is column-major. The first entry of each column is its header cell, and its
		// getCol() gives where the block goes back in.
		int startCol = ((IColCell)data[0][0]).getCol();
		int colCount = data.length;
		int rowCount = matrix.getRowSize();
		matrix.insertCols(startCol, colCount);
	
		for (int i=0, col=startCol; i<colCount; ++i, ++col) {
			Object []colData = data[i];
			matrix.set(0, col, colData[0]);
			for (int r=1; r<rowCount; ++r) {
				matrix.set(r, col, colData[r]);
			}
		}
	}
	
	private void _$1(Object [][] data, boolean withInterval) {
		Matrix matrix = this._$12;
		int rowCount = data.length;
		int colCount = matrix.getColSize();
		if (withInterval) {
			int startRow = ((IRowCell)data[0][0]).getRow();
			matrix.insertRows(startRow, rowCount);
			int row = startRow;
			for (int i=0; i<rowCount; ++i, ++row) {
				Object []rowData = data[i];
				matrix.set(row, 0, rowData[0]);
				for (int c=1; c<colCount; ++c) {
					matrix.set(row, c, rowData[c]);
				}
			}
			_$6(row);
		}
		else {
			int []rows = new int[rowCount];
			for (int i=0; i<rowCount; ++i) {
				// Turns each row's original number into its insert position in the matrix without
				// the deleted rows. Rows must be in ascending order: rows 3, 5, 6 give 3, 4, 4.
				// Each row is then set back at its own original number.
				rows[i] = ((IRowCell)data[i][0]).getRow() - i;
			}
			matrix.insertRows(rows);
			for (int i=0; i<rowCount; ++i) {
				Object []rowData = data[i];
				int row = ((IRowCell)rowData[0]).getRow();
				matrix.set(row, 0, rowData[0]);
				for (int c=1; c<colCount; ++c) {
					matrix.set(row, c, rowData[c]);
				}
			}
			_$6(rows[0]);
		}
	}
	
	private Object[][] _$2(int startCol, int colCount) {
		Matrix matrix = this._$12;
		int rowCount = matrix.getRowSize();
		int endCol = startCol + colCount;
		Object [][] data = new Object[colCount][];
		for (int c=startCol, i=0; c<endCol; ++c, ++i) {
			// Stored column-major, in the layout _$1(Object[][]) expects.
			Object [] rowData = new Object[rowCount];
			data[i] = rowData;
			rowData[0] = matrix.get(0, c);
			for (int r=1; r<rowCount; ++r) {
				rowData[r] = matrix.get(r, c);
			}
		}
		matrix.deleteCols(startCol, colCount);
		return data;
	}
	
	private Object[][] _$4(int [] sourceRows) {
		IntArrayList list = new IntArrayList();
		Matrix matrix = this._$12;
		int rowCount = matrix.getRowSize();
		for (int r=1; r<rowCount; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			int sr = cell.getSourceRow();
			// binarySearch needs sourceRows sorted ascending. removeLevel builds them in ascending
			// order.
			int idx = Arrays.binarySearch(sourceRows, sr);
			if (idx >= 0) {
				list.addInt(r);
			}
		}

		int [] rows = list.toIntArray();
		Object [][] undoData = _$5(rows);
		matrix.deleteRows(rows);
		_$6(rows[0]);
		return undoData;
	}
	
	public UndoHandler removeDataBands(int [] bandRows, boolean withInterval) {
		RemoveDataUndoHandler undoHandler = new RemoveDataUndoHandler();
		if (bandRows.length == 0) return undoHandler;

		// Reads the source row before deleting, because bandRows[0] points at a different calc row
		// afterwards.
		int startRow = this._$7(bandRows[0]);
		Matrix matrix = this._$12;
		if (withInterval) {
			// With an interval, bandRows[0] and bandRows[1] are an inclusive calc-row range.
			// Otherwise bandRows lists single calc rows.
			int startRow2 = bandRows[0];
			int endRow2 = bandRows[1];
			// Each row is snapshotted before deleteRows so the undo handler can put the same cell
			// objects back.
			Object [][] data = _$4(startRow2, endRow2);			
			matrix.deleteRows(startRow2, endRow2 - startRow2 + 1);
			undoHandler.setDeletedRows(data);
			undoHandler.setInterval(true);
		}
		else {
			Object [][] deletedRows = _$5(bandRows);
			matrix.deleteRows(bandRows);
			undoHandler.setDeletedRows(deletedRows);
		}
		this._$6(bandRows[0]);
		
		Band band = _$13.getBand(startRow);
		undoHandler.checkBandData(band.start, band.end);
		return undoHandler;
	}

	private RemoveDataUndoHandler _$3(int [] rows) {
		RemoveDataUndoHandler undoHandler = new RemoveDataUndoHandler();
		if (rows.length == 0) return undoHandler;

		Object [][] deletedRows = _$5(rows);
		_$12.deleteRows(rows);
		undoHandler.setDeletedRows(deletedRows);
		this._$6(rows[0]);
		return undoHandler;
	}
	
	private UndoHandler _$2(int [] rows) {
		int count = rows.length;
		IntArrayList list = new IntArrayList(count);
		Matrix matrix = this._$12;
		for (int i=0; i<count; ++i) {
			CalcRowCell cell = (CalcRowCell)matrix.get(rows[i], 0);
			// Only rows that were visible are recorded, so undo does not reveal rows that were
			// hidden before.
			if (cell.isVisible1()) {
				cell.setVisible1(false);
				list.addInt(rows[i]);
			}
		}
		HideDataUndoHandler undo = new HideDataUndoHandler();
		undo.setHideDataRows(list.toIntArray());
		return undo;
	}

	public UndoHandler removeSlave(int row) {
		Band band = _$13.getBand(row);
		int startRow = band.start;
		int endRow = band.end;
		int level = _$13.getRowLevel(row);
		RemoveSlaveUndoHandler undoHandler = new RemoveSlaveUndoHandler();

		IntArrayList list = new IntArrayList();
		list.addInt(row);
		// Collects row plus every following deeper-level row, stopping at the first row at the
		// same or a shallower level.
		if (row < endRow) {
			RowCell rowCell = (RowCell)_$13.getRowCell(row + 1);
			if (rowCell.getLevel() != level) {
				list.addInt(row + 1);
				for (int i=row+2; i<=endRow; ++i) {
					if (_$13.getRowLevel(i) > level) {
						list.addInt(i);
					} else {
						// Removing the band's first row promotes the next surviving row to master,
						// and undo clears that flag again.
						if (row == startRow) {
							rowCell = (RowCell)_$13.getRowCell(i);
							rowCell.setMasterRow(true);
							undoHandler.setNewMaiRow(i);
						}
						break;
					}
				}
			}
			else {
				if (row == startRow) {
					rowCell.setMasterRow(true);
					undoHandler.setNewMaiRow(row + 1);
				}
			}
		}

		int [] rows = list.toIntArray();
		int endRow2 = rows[rows.length - 1];
		// Calc rows are captured and deleted before the source rows are removed.
		Object [][] deletedRows = _$3(row, endRow2);
		undoHandler.setSrcRemoveUndoHandler(_$13.removeRow(row, rows.length));
		undoHandler.setDeletedRows(deletedRows);
		return undoHandler;
	}
	
	public UndoHandler removeBand(int row) {
		Band band = _$13.getBand(row);
		int startRow = band.start;
		int endRow = band.end;
		int count = endRow - startRow + 1;
		Object [][] deletedRows = _$3(startRow, endRow);
		UndoHandler undoHandler = _$13.removeRow(startRow, count);
		RemoveSlaveUndoHandler undo = new RemoveSlaveUndoHandler();
		undo.setSrcRemoveUndoHandler(undoHandler);
		undo.setDeletedRows(deletedRows);
		return undo;
	}

	public UndoHandler removeLevel(int row) {
		DataCalc calc = _$13;
		Band band = calc.getBand(row);
		int level = calc.getRowLevel(row);
		IntArrayList list = new IntArrayList();
		ArrayList subRowsList = new ArrayList();
		for (int r=band.start; r<=band.end; ++r) {
			IRowCell rc = calc.getRowCell(r);
			int l = rc.getLevel();
			// Rows at this level are removed. Deeper rows in the band move up one level, and undo
			// moves them back down.
			if (l == level) {
				list.addInt(r);
			}
			else if (l > level) {
				rc.setLevel(l - 1);
				subRowsList.add(rc);
			}
		}
		
		int [] deleteRows = list.toIntArray();
		Object [][] deletedRows = _$4(deleteRows);
		
		UndoHandler undo = calc.removeRows(deleteRows);
		
		RemoveLevelUndoHandler undoHandler = new RemoveLevelUndoHandler();		
		undoHandler.setSrcRemoveUndoHandler(undo);
		undoHandler.setDeletedRows(deletedRows);
		
		if (subRowsList.size() > 0) {
			IRowCell[] subRows = new IRowCell[subRowsList.size()];
			subRowsList.toArray(subRows);
			undoHandler.setSubRows(subRows);
		}
		return undoHandler;
	}

	public UndoHandler addChild(int row) {
		DataCalc calc = this._$13;
		RowCell parent = (RowCell)calc.getRowCell(row);
		int level = parent.getLevel();
		int insertRow = row + 1;
		int rowCount = calc.getRowCount();
		for (int r=insertRow; r<=rowCount; ++r) {
			IRowCell rowCell = calc.getRowCell(r);
			int l = rowCell.getLevel();
			// Existing deeper rows below the parent go one level deeper, so they sit under the new
			// child at level+1.
			if (l > level) {
				rowCell.setLevel(l + 1);
			}
			else {
				break;
			}
		}
		
		Matrix matrix = this._$12;
		IntArrayList list = new IntArrayList();
		int rowCount2 = matrix.getRowSize();
		for (int r=1; r<rowCount2; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			// Recorded before insertRow shifts the source rows.
			if (cell.getSourceCell() == parent) {
				list.addInt(r+1);
			}
		}		
		calc.insertRow(insertRow);
		
		RowCell cell = (RowCell)calc.getRowCell(insertRow);
		cell.setLevel(level + 1);
		cell.setMasterRow(true);
		
		_$1(insertRow, 1);
		_$2(list.toIntArray(), insertRow);
		
		AddChildUndoHandler undoHandler = new AddChildUndoHandler();
		undoHandler.setInsertSrcRow(insertRow);
		return undoHandler;
	}

	// Walks up from row to the calc row whose source row is startRow
	private int _$3(int row, int startRow, int endRow) {
		int r = row;
		// A calc row mapped to startRow must exist at or above row, or the loop runs past row 1.
		while (this._$7(r) != startRow) {
			--r;
		}
		return r;
	}	

	private Band _$2(int sourceRow, int startRow, int endRow) {
		int r = sourceRow;
		while (this._$7(r) != startRow) {
			--r;
		}
		int rowCount = this.getRowCount();
		for (int i=sourceRow+1; i<=rowCount; ++i) {
			int sr = this._$7(i);
			if (sr > startRow && sr <= endRow) {
				continue;
			}
			return new Band(r, i - 1);
		}
		return new Band(r, rowCount);
	}	
	
	private class NullUndoHandler implements UndoHandler {
		private NullUndoHandler() {
		}

		public void undo() {
		}
	}

	private class HideDataUndoHandler implements UndoHandler {
		private int []hiddenRows;

		private HideDataUndoHandler() {
		}
		
		public void setHideDataRows(int []rows) {
			hiddenRows = rows;
		}
		
		public void undo() {
			int count = hiddenRows.length;
			for (int i=0; i<count; ++i) {
				CalcRowCell rownCell = getCalcRowCell(hiddenRows[i]);
				rownCell.setVisible1(true);
			}
		}
	}

	private class InsertSlavesUndoHandler implements UndoHandler {
		private int startRow, endRow;
		private int oldMainRow;

		private InsertSlavesUndoHandler() {
		}

		public void setInsertInfo(int startRow, int endRow) {
			this.startRow = startRow;
			this.endRow = endRow;
		}

		public void setOldMainRow(int mainRow) {
			this.oldMainRow = mainRow;
		}

		public void undo() {			
			_$3(startRow, endRow);
			_$13.removeRow(startRow, endRow - startRow + 1);
			// Zero means no master row has to be restored.
			if (oldMainRow > 0) {
				RowCell mainRow = (RowCell)_$13.getRowCell(oldMainRow);
				mainRow.setMasterRow(true);
			}
		}
	}

	private class MoveDataUndoHandler implements UndoHandler {
		private int start, end, dest;

		private MoveDataUndoHandler() {
		}
		
		public void setMoveInfo(int start, int end, int dest) {
			this.start = start;
			this.end = end;
			this.dest = dest;
		}
		
		public void undo() {
			if(start>dest){
				// The block was moved up and now sits at dest..dest+(end-start); it moves back to
				// end. Example: start=6, end=7, dest=2 puts it at 2..3 and moves it back.
				_$12.moveRows(dest, dest + end - start, end); 
				_$6(dest, end);
			}else{
				// The block was moved down and now ends at dest. Example: start=3, end=4, dest=8
				// puts it at 7..8 and moves it back to 3.
				_$12.moveRows(dest-end+start, dest, start); 
				_$6(start, dest);
			}
		}
	}

	private class RemoveLevelUndoHandler implements UndoHandler {
		private UndoHandler srcHandler;
		private Object [][] deletedRows;
		private IRowCell [] subRows;

		private RemoveLevelUndoHandler() {
		}

		public void setSubRows(IRowCell []subRows) {
			this.subRows = subRows;
		}

		public void setSrcRemoveUndoHandler(UndoHandler srcHandler) {
			this.srcHandler = srcHandler;
		}

		public void setDeletedRows(Object [][] rows) {
			deletedRows = rows;
		}

		public void undo() {
			if (subRows != null) {
				for (int i=0, count=subRows.length; i<count; ++i) {
					subRows[i].setLevel(subRows[i].getLevel() + 1);
				}
			}
			// Levels are restored first, then the source rows. The calc is re-prepared before the
			// calc rows go back.
			srcHandler.undo();
			_$13.prepareCalculate();
			_$1(deletedRows, false);
		}
	}

	private class RemoveSlaveUndoHandler implements UndoHandler {
		private UndoHandler srcHandler;
		private int newMasterRow;
		private Object [][] deletedRows;

		private RemoveSlaveUndoHandler() {
		}

		public void setSrcRemoveUndoHandler(UndoHandler srcHandler) {
			this.srcHandler = srcHandler;
		}

		public void setNewMaiRow(int row) {
			this.newMasterRow = row;
		}

		public void setDeletedRows(Object [][] rows) {
			this.deletedRows = rows;
		}

		public void undo() {
			srcHandler.undo();
			_$13.prepareCalculate();
			// Zero means removeSlave promoted no row.
			if (newMasterRow > 0) {
				((RowCell)_$13.getRowCell(newMasterRow)).setMasterRow(false);
			}
			_$1(deletedRows, false);
		}
	}
}
