package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalcCellSet implements ICellSet
{


    private transient int seq = 0;
    private transient LinkedList pending = new LinkedList();
    private transient boolean modified = false;
    private transient CalcNormalCell lastEdited;

    private Map cache;
    private transient Pager pager;
    private transient Context context = new Context();

    private class NullUndoHandler implements UndoHandler
    {
        private NullUndoHandler() {
        }

        public void undo() {
        }
    }

    private class InsertHomocellUndoHandler implements UndoHandler
    {
        private int startRow, rowCount;
        private int[] rows, cols;

        private InsertHomocellUndoHandler() {
        }

        public void setRowInsertInfo(int startRow, int rowCount)
        {
            this.startRow = startRow;
            this.rowCount = rowCount;
        }

        public void setCellInfo(int[] rows, int[] cols)
        {
            this.rows = rows;
            this.cols = cols;
        }

        public void undo()
        {
            int count = rows.length;
            CalcNormalCell ccs[] = new CalcNormalCell[count];
            for (int i = 0; i < count; i++) {
                // Cells are looked up before rows are deleted, because deletion shifts row
                // numbers.
                ccs[i] = CalcCellSet.this.getCalcCell(rows[i], cols[i]);
            }
            // Last inserted row. Example: startRow 5 and rowCount 3 give 7.
            CalcCellSet.this.removeHomocell(ccs, startRow + rowCount - 1);
            CalcCellSet.this.cellMatrix.deleteRows(startRow, rowCount);
            CalcCellSet.this.rebuildFromRow(startRow);
        }
    }

    private class ImportDataUndoHandler implements UndoHandler
    {
        private int colAddCount;
        private int insertRow, insertCount;
        private CalcNormalCell[] modifyCells;
        private NormalCell[] srcCloneCells;

        private ImportDataUndoHandler() {
        }

        public void setColAddCount(int count)
        {
            colAddCount = count;
        }

        public void setRowInsertInfo(int startRow, int rowCount)
        {
            insertRow = startRow;
            insertCount = rowCount;
        }

        public void setModifyCells(CalcNormalCell[] cells)
        {
            modifyCells = cells;
        }

        public void setSrcCloneCells(NormalCell[] cells)
        {
            srcCloneCells = cells;
        }

        public void undo()
        {
            // Read before removal, so col is the first added column. Example: 10 columns with 3
            // added gives 8, removing 8..10. Columns go first, then rows, then cell contents.
            if (colAddCount > 0) {
                int col = CalcCellSet.this.getColCount() - colAddCount + 1;
                CalcCellSet.this.removeCol(col, colAddCount);
            }
            if (insertCount > 0) {
                CalcCellSet.this.cellMatrix.deleteRows(insertRow, insertCount);
                CalcCellSet.this.rebuildFromRow(insertRow);
            }
            if (modifyCells != null) {
                int count = modifyCells.length;
                for (int i = 0; i < count; i++) {
                    CalcNormalCell cs = modifyCells[i];
                    // Each saved cell goes back to the position it still records.
                    CalcCellSet.this.cellMatrix.set(cs.getRow(), cs.getCol(), cs);
                }
            }
            if (srcCloneCells != null) {
                int count = srcCloneCells.length;
                for (int i = 0; i < count; i++) {
                    NormalCell nc = srcCloneCells[i];
                    CalcCellSet.this.cellSet.getCellAt(nc.getRow(), nc.getCol()).set(nc);
                }
            }
        }
    }

    private class InsertDataUndoHandler implements UndoHandler
    {
        private int[] rowSeqs;

        private InsertDataUndoHandler() {
        }

        public void setRowSeqs(int[] rowSeqs)
        {
            this.rowSeqs = rowSeqs;
        }

        public void undo()
        {
            if (rowSeqs != null && rowSeqs.length > 0) {
                // rowSeqs[0] is taken as the lowest deleted row, so rebuilding starts there. A
                // null or empty array does nothing.
                CalcCellSet.this.cellMatrix.deleteRows(rowSeqs);
                CalcCellSet.this.rebuildFromRow(rowSeqs[0]);
            }
        }
    }

    private class HideDataUndoHandler implements UndoHandler
    {
        private int[] hideDataRows;

        private HideDataUndoHandler() {
        }

        public void setHideDataRows(int[] hideDataRows)
        {
            this.hideDataRows = hideDataRows;
        }

        public void undo()
        {
            // hideDataRows must not be null. Each listed row is made visible again.
            int count = hideDataRows.length;
            for (int i = 0; i < count; i++) {
                int seq = hideDataRows[i];
                CalcRowCell rc = CalcCellSet.this.getCalcRowCell(seq);
                rc.setVisible1(true);
            }
        }
    }

    private class SetVisibleUndoHandler implements UndoHandler
    {
        private int[] hideSrcRows;
        private int[] showSrcRows;

        private SetVisibleUndoHandler() {
        }

        public void setHideSrcRows(int[] rows)
        {
            this.hideSrcRows = rows;
        }

        public void setShowSrcRows(int[] rows)
        {
            this.showSrcRows = rows;
        }

        public void undo()
        {
            // Each list is reversed: rows the step hid are shown, rows it showed are hidden. A
            // null list is skipped.
            if (hideSrcRows != null) {
                int count = hideSrcRows.length;
                for (int i = 0; i < count; i++) {
                    IRowCell rc = CalcCellSet.this.cellSet.getRowCell(hideSrcRows[i]);
                    ((RowCell) rc).setVisible(true);
                }
            }
            if (showSrcRows != null) {
                int count = showSrcRows.length;
                for (int i = 0; i < count; i++) {
                    IRowCell rc = CalcCellSet.this.cellSet.getRowCell(showSrcRows[i]);
                    ((RowCell) rc).setVisible(false);
                }
            }
        }
    }

    private class InsertSlaveUndoHandler implements UndoHandler
    {
        private int insertSrcRow;
        private int oldMainRow;

        private InsertSlaveUndoHandler() {
        }

        public void setInsertSrcRow(int row)
        {
            insertSrcRow = row;
        }

        public void setOldMainRow(int row)
        {
            oldMainRow = row;
        }

        public void undo()
        {
            // Row state is reset while insertSrcRow still names the inserted row, before removal.
            // oldMainRow 0 means no master row is restored.
            CalcCellSet.this.resetRowState(insertSrcRow);
            CalcCellSet.this.cellSet.removeRow(insertSrcRow);
            if (oldMainRow > 0) {
                IRowCell mrc = CalcCellSet.this.cellSet.getRowCell(oldMainRow);
                ((RowCell) mrc).setMasterRow(true);
            }
        }
    }

    private class RemoveSlaveUndoHandler implements UndoHandler
    {
        private UndoHandler srcRemoveUndoHandler;
        private int newMainRow;
        private Object[][] deletedRows;

        private RemoveSlaveUndoHandler() {
        }

        public void setSrcRemoveUndoHandler(UndoHandler srcRemoveUndoHandler)
        {
            this.srcRemoveUndoHandler = srcRemoveUndoHandler;
        }

        public void setNewMaiRow(int newMainRow)
        {
            this.newMainRow = newMainRow;
        }

        public void setDeletedRows(Object[][] rows)
        {
            deletedRows = rows;
        }

        public void undo()
        {
            // Source rows are restored and prepareCalculate runs before master flags and computed
            // rows are touched. The computed rows depend on the restored source.
            srcRemoveUndoHandler.undo();
            CalcCellSet.this.cellSet.prepareCalculate();
            if (newMainRow > 0) {
                IRowCell mrc = CalcCellSet.this.cellSet.getRowCell(newMainRow);
                ((RowCell) mrc).setMasterRow(false);
            }
            CalcCellSet.this.restoreRows(deletedRows, false);
        }
    }

    private class RemoveLevelUndoHandler implements UndoHandler
    {
        private UndoHandler srcRemoveUndoHandler;
        private Object[][] deletedRows;
        private IRowCell[] subRows;

        private RemoveLevelUndoHandler() {
        }

        public void setSubRows(IRowCell[] subRows)
        {
            this.subRows = subRows;
        }

        public void setSrcRemoveUndoHandler(UndoHandler srcRemoveUndoHandler)
        {
            this.srcRemoveUndoHandler = srcRemoveUndoHandler;
        }

        public void setDeletedRows(Object[][] deletedRows)
        {
            this.deletedRows = deletedRows;
        }

        public void undo()
        {
            // Sub-row levels are raised back by one before the source rows are restored.
            if (subRows != null) {
                int count = subRows.length;
                for (int i = 0; i < count; i++) {
                    subRows[i].setLevel(subRows[i].getLevel() + 1);
                }
            }
            srcRemoveUndoHandler.undo();
            CalcCellSet.this.cellSet.prepareCalculate();
            //取消之前，本对象保存了原有的行求值结果
            CalcCellSet.this.restoreRows(deletedRows, false);
        }
    }

    private class RemoveDataUndoHandler implements UndoHandler
    {
        private UndoHandler rowUndoHandler;
        private Object[][] deletedRows;
        private boolean interval = false;

        private RemoveDataUndoHandler() {
        }

        /**
         * leftRow..rightRow is inclusive. Example: 4..6 removes 3 rows. If a computed row still
         * maps to leftRow, rowUndoHandler stays null and undo restores only the computed rows.
         */
        public void checkBandData(int leftRow, int rightRow)
        {
            //计算格中仍有行来自该源行时，不删除源行
            for (int k = 1, rcnt = CalcCellSet.this.getRowCount(); k <= rcnt; k++) {
                int seq = CalcCellSet.this.getRowSeq(k);
                if (seq == leftRow) {
                    return;
                }
            }
            rowUndoHandler = CalcCellSet.this.cellSet.removeRow(leftRow, rightRow - leftRow + 1);
        }

        public void setDeletedRows(Object[][] deletedRows)
        {
            this.deletedRows = deletedRows;
        }

        public void setInterval(boolean interval)
        {
            this.interval = interval;
        }

        public void undo()
        {
            // Source rows are restored only if checkBandData removed them.
            if (rowUndoHandler != null) {
                rowUndoHandler.undo();
                CalcCellSet.this.cellSet.prepareCalculate();
            }
            if (deletedRows != null) {
                CalcCellSet.this.restoreRows(deletedRows, interval);
            }
        }
    }

    private class MoveDataUndoHandler implements UndoHandler
    {
        private int from;
        private int count;
        private int to;

        private MoveDataUndoHandler() {
        }

        public void setMoveInfo(int from, int count, int to)
        {
            this.from = from;
            this.count = count;
            this.to = to;
        }

        public void undo()
        {
            // The branch depends on whether the rows moved up (from > to) or down.
            if (from > to) {
                CalcCellSet.this.cellMatrix.moveRows(to, to + count - from, count);
                CalcCellSet.this.restoreMove(to, count);
            } else {
                CalcCellSet.this.cellMatrix.moveRows(to - count + from, to, from);
                CalcCellSet.this.restoreMove(from, to);
            }
        }
    }

    private class AddColUndoHandler implements UndoHandler
    {
        private int addCount;

        private AddColUndoHandler() {
        }

        public void setAddCount(int addCount)
        {
            this.addCount = addCount;
        }

        public void undo()
        {
            // Must be read before deleting. Example: 10 columns with addCount 3 gives afterAdd 8.
            // The same columns are deleted from both the source and the computed matrix.
            int colCount = CalcCellSet.this.getColCount();
            int afterAdd = colCount - addCount + 1;
            CalcCellSet.this.cellSet.getCellMatrix().deleteCols(afterAdd, addCount);
            CalcCellSet.this.cellMatrix.deleteCols(afterAdd, addCount);
        }
    }

    private class InsertColUndoHandler implements UndoHandler
    {
        private int colIndex;
        private int colCount;

        private InsertColUndoHandler() {
        }

        public void setInsertInfo(int colIndex, int colCount)
        {
            this.colIndex = colIndex;
            this.colCount = colCount;
        }

        public void undo()
        {
            // The source columns are removed before the computed matrix drops the same range.
            CalcCellSet.this.cellSet.removeCol(colIndex, colCount);
            CalcCellSet.this.cellMatrix.deleteCols(colIndex, colCount);
        }
    }

    private class RemoveColUndoHandler implements UndoHandler
    {
        private UndoHandler srcRemoveUndoHandler;
        private Object[][] deletedCols;

        private RemoveColUndoHandler() {
        }

        public void setSrcRemoveUndoHandler(UndoHandler srcRemoveUndoHandler)
        {
            this.srcRemoveUndoHandler = srcRemoveUndoHandler;
        }

        public void setDeletedCols(Object[][] deletedCols)
        {
            this.deletedCols = deletedCols;
        }

        public void undo()
        {
            // The source columns are restored and prepared before computed columns are refilled
            // from deletedCols.
            srcRemoveUndoHandler.undo();
            CalcCellSet.this.cellSet.prepareCalculate();
            CalcCellSet.this.restoreCols(deletedCols);
        }
    }

    private class InsertColInRowUndoHandler implements UndoHandler
    {
        private int[] sourceRows; //改变cell的行，所以需要保存源行
        private int colIndex;
        private int colCount;

        private InsertColInRowUndoHandler() {
        }

        public void setSourceRows(int[] sourceRows)
        {
            this.sourceRows = sourceRows;
        }

        public void setColIndex(int colIndex)
        {
            this.colIndex = colIndex;
        }

        public void setColCount(int colCount)
        {
            this.colCount = colCount;
        }

        public void undo()
        {
            CalcCellSet.this.cellSet.undoInsertColInRow(sourceRows, colIndex, colCount);
            Matrix matrix = CalcCellSet.this.cellMatrix;
            int colSize = matrix.getColSize();
            // First column after the inserted ones. Example: colIndex 3, colCount 2 gives 5, so
            // the cell at 5 moves to 3.
            int afterAdd = colIndex + colCount;
            int len = matrix.getRowSize();
            //把插入列之后的单元格左移，再删除末尾多出的列
            for (int i = 1; i < len; i++) {
                CalcRowCell rc = (CalcRowCell) matrix.get(i, 0);
                int seq = rc.getSourceRow();
                if (Arrays.binarySearch(sourceRows, seq) < 0) {
                    continue;
                }
                for (int j = afterAdd; j < colSize; j++) {
                    Object o = matrix.get(i, j);
                    matrix.set(i, j - colCount, o);
                }
            }
            // The last colCount columns are deleted from every row, not only from rows in
            // sourceRows.
            matrix.deleteCols(colSize - colCount, colCount);
        }
    }

    private class MoveColInRowUndoHandler implements UndoHandler
    {
        private int[] sourceRows; //改变cell的行，所以需要保存源行
        private int colIndex;
        private List removeSrcCells; //删除的cellset中的Cell，撤销时需要再插入
        private List removeCells;

        private MoveColInRowUndoHandler() {
        }

        public void setSourceRows(int[] sourceRows)
        {
            this.sourceRows = sourceRows;
        }

        public void setColIndex(int colIndex)
        {
            this.colIndex = colIndex;
        }

        public void setRemoveSrcCells(List removeSrcCells)
        {
            this.removeSrcCells = removeSrcCells;
        }

        public void setRemoveCells(List removeCells)
        {
            this.removeCells = removeCells;
        }

        public void undo()
        {
            CalcCellSet.this.cellSet.undoMoveColInRow(sourceRows, colIndex, removeSrcCells);
            Matrix matrix = CalcCellSet.this.cellMatrix;
            // Cells from colIndex on are pulled left by one column, only in rows whose source row
            // is in the sorted sourceRows.
            int preColCount = matrix.getColSize() - 1;
            int len = matrix.getRowSize();
            for (int i = 1; i < len; i++) {
                CalcRowCell rc = (CalcRowCell) matrix.get(i, 0);
                int seq = rc.getSourceRow();
                if (Arrays.binarySearch(sourceRows, seq) < 0) {
                    continue;
                }
                for (int j = colIndex; j < preColCount; j++) {
                    matrix.set(i, j, matrix.get(i, j + 1));
                }
            }
            //插入被删除的有单元格
            int count = removeCells.size();
            for (int i = 0; i < count; i++) {
                INormalCell ccs = (INormalCell) removeCells.get(i);
                matrix.set(ccs.getRow(), ccs.getCol(), ccs);
            }
        }
    }

    private class RemoveColInRowUndoHandler implements UndoHandler
    {
        private int[] sourceRows; //改变cell的行，所以需要保存源行
        private int colIndex;
        private int colCount; //被删除的列

        private List errorRefCells;
        private NormalCell[] removeSourceCells;
        private CalcNormalCell[] removeCells;

        private RemoveColInRowUndoHandler() {
        }

        public void setErrorRefCells(List errorRefCells)
        {
            this.errorRefCells = errorRefCells;
        }

        public void setRemoveSourceCells(NormalCell[] removeSourceCells)
        {
            this.removeSourceCells = removeSourceCells;
        }

        public void setRemoveCells(CalcNormalCell[] removeCells)
        {
            this.removeCells = removeCells;
        }

        public void setSourceRows(int[] sourceRows)
        {
            this.sourceRows = sourceRows;
        }

        public void setColIndex(int colIndex)
        {
            this.colIndex = colIndex;
        }

        public void setColCount(int colCount)
        {
            this.colCount = colCount;
        }

        public void undo()
        {
            // The source columns go back first, and prepareCalculate runs before the computed
            // matrix is shifted.
            CalcCellSet.this.cellSet.undoRemoveColInRow(sourceRows, colIndex, colCount, errorRefCells,
                removeSourceCells);
            CalcCellSet.this.cellSet.prepareCalculate();
            //填补删除列
            int preColCount = CalcCellSet.this.cellSet.getColCount();
            int afterAdd = colIndex + colCount;
            Matrix matrix = CalcCellSet.this.cellMatrix;
            int len = matrix.getRowSize();
            // Row 0 is skipped and column 0 holds each row's CalcRowCell. sourceRows must be
            // sorted ascending for binarySearch.
            for (int i = 1; i < len; i++) {
                CalcRowCell rc = (CalcRowCell) matrix.get(i, 0);
                int seq = rc.getSourceRow();
                if (Arrays.binarySearch(sourceRows, seq) < 0) {
                    continue;
                }
                // Runs from right to left so each cell is read before its slot is overwritten by
                // the shift of colCount to the right.
                for (int j = preColCount; j >= afterAdd; j--) {
                    matrix.set(i, j, matrix.get(i, j - colCount));
                }
            }
            //插入被删除的有单元格
            for (CalcNormalCell ccs : removeCells) {
                matrix.set(ccs.getRow(), ccs.getCol(), ccs);
            }
        }
    }

    private class SortUndoHandler implements UndoHandler
    {
        private int[] rowSeqs;

        private SortUndoHandler() {
        }

        public void setRowSeqs(int[] rowSeqs)
        {
            this.rowSeqs = rowSeqs;
        }

        public void undo()
        {
            //按排序前的行号恢复行顺序
            int[] seqs = new int[rowSeqs.length];
            // rowSeqs[i] is the pre-sort row number of the row now at i, so this builds the
            // inverse with seqs[old] = i. Example: rowSeqs {0,3,1,2} gives seqs {0,2,3,1}. Index 0
            // is skipped and pinned to 0 so row 0 never moves.
            for (int i = 1; i < seqs.length; i++) {
                seqs[rowSeqs[i]] = i;
            }
            seqs[0] = 0;

            Matrix matrix = CalcCellSet.this.cellMatrix;
            matrix.changeRowOrder(seqs);
            CalcCellSet.this.rebuildFromRow(1);
        }
    }

    private class AddChildUndoHandler implements UndoHandler
    {
        private int insertSrcRow;

        private AddChildUndoHandler() {
        }

        public void setInsertSrcRow(int row)
        {
            insertSrcRow = row;
        }

        public void undo()
        {
            // Every following row deeper than the parent is promoted by one level. The walk stops
            // at the first row at or above the parent's level.
            IRowCell rc = CalcCellSet.this.cellSet.getRowCell(insertSrcRow);
            int startRow = insertSrcRow + 1;
            int level = rc.getLevel();
            int end = CalcCellSet.this.cellSet.getRowCount();
            for (int r = startRow; r <= end; r++) {
                rc = CalcCellSet.this.cellSet.getRowCell(r);
                int opLevel = rc.getLevel();
                if (opLevel > level) {
                    rc.setLevel(opLevel - 1);
                } else {
                    break;
                }
            }
            // Levels are adjusted while insertSrcRow still points at the inserted row, then that
            // row is removed.
            CalcCellSet.this.resetRowState(insertSrcRow);
            CalcCellSet.this.cellSet.removeRow(insertSrcRow);
        }
    }

    private class ExchangeBandUndoHandler implements UndoHandler
    {
        private int band1Start, band1End;
        private int band2Start, band2End;

        private ExchangeBandUndoHandler() {
        }

        public void setBandInfo(int band1Start, int band1End, int band2Start, int band2End)
        {
            this.band1Start = band1Start;
            this.band1End = band1End;
            this.band2Start = band2Start;
            this.band2End = band2End;
        }

        public void undo()
        {
            // Band 2 now sits first, so the two bands are swapped back using their new bounds.
            // Example: band1 2..3 and band2 4..6 give 4 and 5, so rows 2..4 are swapped with 5..6.
            int newBand1Start = band1Start + band2End - band2Start;
            int newBand2End = band2End - band1End + band1Start;
            CalcCellSet.this.exchangeBands(band1Start, newBand1Start, newBand2End, band2End);
        }
    }

    private class InsertSlavesUndoHandler implements UndoHandler
    {
        private int startRow, endRow;
        private int oldMainRow;

        private InsertSlavesUndoHandler() {
        }

        public void setInsertInfo(int startRow, int endRow)
        {
            this.startRow = startRow;
            this.endRow = endRow;
        }

        public void setOldMainRow(int oldMainRow)
        {
            this.oldMainRow = oldMainRow;
        }

        public void undo()
        {
            // startRow..endRow is inclusive. Slaves are cleared before their source rows are
            // removed. oldMainRow 0 means no master flag is restored.
            CalcCellSet.this.clearSlaves(startRow, endRow);
            CalcCellSet.this.cellSet.removeRow(startRow, endRow - startRow + 1);
            if (oldMainRow > 0) {
                IRowCell mrc = CalcCellSet.this.cellSet.getRowCell(oldMainRow);
                ((RowCell) mrc).setMasterRow(true);
            }
        }
    }

    private class RemoveHomocellUndoHandler implements UndoHandler
    {
        private int[] rows, cols;
        private Object[] values;
        private int endRow; //重复列删除之前最后一行

        private RemoveHomocellUndoHandler() {
        }

        public void setEndRow(int endRow)
        {
            this.endRow = endRow;
        }

        public void setCellInfo(int[] rows, int[] cols, Object[] values)
        {
            this.rows = rows;
            this.cols = cols;
            this.values = values;
        }

        public void undo()
        {
            int count = rows.length;
            Matrix matrix = CalcCellSet.this.cellMatrix;
            CalcNormalCell[] ccs = new CalcNormalCell[count];
            int []SourceRows = new int[count];
            // Cells and their source rows are read at the current positions before any value is
            // moved.
            for (int i = 0; i < count; i++) {
                ccs[i] = (CalcNormalCell) matrix.get(rows[i], cols[i]);
                SourceRows[i] = ccs[i].getSourceRow();
            }
            CalcNormalCell[] ocs = new CalcNormalCell[count];
            int seq = CalcCellSet.this.cellSet.getBandStartRow(SourceRows[0]);
            //从末行向上找到分组起始行，记下各列最后的单元格
            int r = endRow;
            // Walks up from endRow and stops at the first row whose source row is the band start.
            // ocs[i] ends up holding, per column, the matching cell nearest that row. A column
            // with no match leaves ocs[i] null, and the next loop then fails.
            for (; r > 0; r--) {
                CalcRowCell rc = (CalcRowCell) matrix.get(r, 0);
                int rowSeq = rc.getSourceRow();
                for (int i = 0; i < count; i++) {
                    if(rowSeq == SourceRows[i]){
                        ocs[i] = (CalcNormalCell) matrix.get(r, cols[i]);
                    }
                }
                if(rowSeq == seq)
                {
                    break;
                }
            }
            //值逐行下移
            int srcRow = rows[0];
            // Continues upward from the row above the stop point down to rows[0]. Each cell passes
            // its value to the matching cell below it, so every value moves down one occurrence.
            // rows[0] must be the topmost of the restored rows.
            for (r--; r >= srcRow; r--){
                CalcRowCell rc = (CalcRowCell) matrix.get(r, 0);
                int rowSeq = rc.getSourceRow();
                for (int i = 0; i < count; i++) {
                    if(rowSeq == SourceRows[i]){
                        CalcNormalCell ccc = (CalcNormalCell) matrix.get(r, cols[i]);
                        ocs[i].setValueOnly(ccc.getValue(false));
                        ocs[i] = ccc;
                    }
                }
            }
            // The cells at rows/cols, freed by the shift, take back the values saved when they
            // were removed.
            for (int i = 0; i < count; i++) {
                ccs[i].setValueOnly(values[i]);
            }
        }
    }

}
