package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.comparator.DescComparator;
import com.brirotec.dm.comparator.PSortComparator;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.ArrayUtil;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalcCellSet implements ICellSet {
	private DataCalc dataCalc;
	private Matrix matrix;
	private Map extras;
	

	private transient Context context = new Context();
	private transient CalcNormalCell currentCell;
	private transient LinkedList calcList = new LinkedList<>();
	private transient Pager pager;
	private transient boolean calcFlag = false;

	private transient int modCount = 0;

	public UndoHandler expand(CalcNormalCell cell, int start, int end) {
		ExpandUndoHandler handler = new ExpandUndoHandler();
		if (cell.getSourceCell()._$5()) {
			handler.setModifySrcCells(new NormalCell []{cell.getSourceCell()});
		}
		int c = cell.getCol();
		int r = cell.getSourceRow();
		Band band = dataCalc.getBand(r);
		int startRow = band.start;
		int endRow = band.end;
		List modifiedCellList = new ArrayList();
		ArrayList rowList = new ArrayList();
		Matrix matrix = this.matrix;
		int row;
		if (startRow == endRow) {
			// Only rows whose source row is the band start begin an instance. Rows are visited
			// from end back to start.
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) matrix.get(row, 0)).getSourceRow() == startRow) {
					collectCells(row, row, (CalcNormalCell) matrix.get(row, c), modifiedCellList, rowList);
				}
			}
		} else {
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) matrix.get(row, 0)).getSourceRow() == startRow) {
					BandCell bandCell = bandCellAt(row, startRow, endRow, r, c);
					collectCells(row, bandCell.end, bandCell.cell, modifiedCellList, rowList);
				}
			}
		}
		
		CalcNormalCell [] cells = new CalcNormalCell[modifiedCellList.size()];
		modifiedCellList.toArray(cells);
		handler.setModifyCells(cells);
		int rowCount = rowList.size();
		if (rowCount > 0) { // need to adjust the row order
			int []seqs = new int[rowCount];
			for (row = 0; row < rowCount; ++row) {
				IRowCell rc = (IRowCell) rowList.get(row);
				seqs[row] = rc.getRow();
			}
			handler.setRowSeqs(seqs);
		}
		return handler;
	}
	
	public UndoHandler expand(CalcNormalCell []cells, int start, int end, String option) {
		int colCount = cells.length;
		if (colCount == 0) {
			return new NullUndoHandler();
		} else if (colCount == 1) {
			return expand(cells[0], start, end);
		}
		
		ExpandUndoHandler handler = new ExpandUndoHandler();
		ArrayList colList = new ArrayList(colCount);
		for (int i = 0; i < colCount; ++i) {
			NormalCell cell = cells[i].getSourceCell();
			if (cell._$5()) {
				colList.add(cell);
			}
		}
		
		if (colList.size() > 0) {
			NormalCell []srcCells = new NormalCell[colList.size()];
			colList.toArray(srcCells);
			handler.setModifySrcCells(srcCells);
		}
		
		// Option '1' gives mode 1 and 'f' gives mode 2. Both together raise engine.optConflict,
		// and neither gives mode 0.
		int interactiveMode = 0;
		if (option != null) {
			if (option.indexOf('1') != -1) {
				if (option.indexOf('f') != -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(option + mm.getMessage("engine.optConflict"));
				}

				interactiveMode = 1;
			} else if (option.indexOf('f') != -1) {
				interactiveMode = 2;
			}
		}
		
		int []rows = new int[colCount];
		int []cols = new int[colCount];
		
		rows[0] = cells[0].getSourceRow();
		cols[0] = cells[0].getCol();
		Band band = dataCalc.getBand(rows[0]);
		int startRow = band.start;
		int endRow = band.end;
		int level = dataCalc.getRowLevel(rows[0]);

		// Every cell must lie in the first cell's band and at the same row level, or
		// dc.needSameBandCell is raised.
		for (int i = 1; i < colCount; ++i) {
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getSourceRow();            
			if (rows[i] < startRow || rows[i] > endRow || dataCalc.getRowLevel(rows[i]) != (level)) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
		}
		
		List modifiedCellList = new ArrayList();
		ArrayList rowList = new ArrayList();
		Matrix matrix = this.matrix;
		int row;
		if (startRow == endRow) {
			CalcNormalCell []modifyCells = new CalcNormalCell[colCount];
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) matrix.get(row, 0)).getSourceRow() == startRow) {
					for (int i = 0; i < colCount; ++i) {
						modifyCells[i] = (CalcNormalCell) matrix.get(row, cols[i]);
					}
					
					collectCells(row, row, modifyCells, modifiedCellList, rowList, interactiveMode);
				}
			}
		} else {
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) matrix.get(row, 0)).getSourceRow() == startRow) {
					BandCells bandCells = bandCellsAt(row, startRow, endRow, rows, cols);
					collectCells(row, bandCells.end, bandCells.cells, modifiedCellList, rowList, interactiveMode);
				}
			}
		}
		
		CalcNormalCell [] cells2 = new CalcNormalCell[modifiedCellList.size()];
		modifiedCellList.toArray(cells2);
		handler.setModifyCells(cells2);
		int rowCount = rowList.size();
		if (rowCount > 0) { 
			int []seqs = new int[rowCount];
			for (row = 0; row < rowCount; ++row) {
				IRowCell rc = (IRowCell) rowList.get(row);
				seqs[row] = rc.getRow();
			}
			
			handler.setRowSeqs(seqs);
		}
		
		return handler;
	}
	
	private class SortUndoHandler implements UndoHandler {
		private int[] rowSeqs;
		
		public void setRowSeqs(int []seqs) {
			this.rowSeqs = seqs;
		}
		public void undo() {
			int[] seqs = rowSeqs;
			int count = seqs.length;
			int[] undoSeqs = new int[count];
			// Undo inverts the permutation. seqs[i] is the old row placed at position i, so old
			// row seqs[i] is sent back to i. Row 0 never moves. Example: seqs {0,3,1,2} gives
			// undoSeqs {0,2,3,1}.
			for (int i = 1; i < count; ++i) {
				undoSeqs[ seqs[i] ] = i;
			}
			undoSeqs[0] = 0;
			matrix.changeRowOrder(undoSeqs);
			markRowsChanged(1);
		}
		
	}

	private class NullUndoHandler implements UndoHandler {
		public void undo() {
		}
	}

	/**
	 * The handler keeps this same seqs array for undo, so the array must not be changed
	 * afterwards.
	 */
	private SortUndoHandler applySortOrder(int []seqs) {
		this.matrix.changeRowOrder(seqs);
		markRowsChanged(1);
		SortUndoHandler handler = new SortUndoHandler();
		handler.setRowSeqs(seqs);
		return handler;
	}
	
	public UndoHandler sort(CalcNormalCell cell, int start, int end, boolean desc, String option) {
		int r = cell.getSourceRow();
		Band band = dataCalc.getBand(r);
		int startRow = band.start;
		int endRow = band.end;
		int parentRow = startRow - 1;
		int row,r2;
		Matrix matrix = this.matrix;
		int rowCount = matrix.getRowSize();
		// seqs[i] is the row that moves to position i. It starts as identity, seqs[0] stays 0, and
		// rows outside a sorted run keep their place.
		int []seqs = new int[rowCount]; // sort order
		for (row = 1; row < rowCount; ++row) {
			seqs[row] = row;
		}
		
		int c = cell.getCol();
		List valList = new ArrayList();
		Object obj;

		Comparator cp = Sequence.getComparator(option);
		if (desc) cp = new DescComparator(cp);
		PSortComparator psc = new PSortComparator(cp);

		for (row = start; row <= end; ++row) {
			r2 = ((CalcRowCell) matrix.get(row, 0)).getSourceRow();
			if (r2 == startRow) { 
				BandValue bv = bandValueAt(row, startRow, endRow, r, c);
				// Skip to the last row of this band instance so its inner rows are not scanned
				// again.
				row = bv.end;
				valList.add(bv);
			}

			// A run of sibling band instances ends at a row of the parent band (startRow - 1) or
			// at end. Only that run is reordered, so a band never moves to another parent.
			if (r2 == parentRow  || row == end) {
				int valCount = valList.size();
				if (valCount == 0) continue; 
	
				BandValue []values = new BandValue[valCount];
				valList.toArray(values);
				valList.clear();
				PSortComparator.Item[] items = new PSortComparator.Item[valCount];
				for (int i = 0; i < valCount; ++i) {
					obj = values[i].val;
					items[i] = new PSortComparator.Item(i, obj);
				}
	
				ArrayUtil.sort(items, psc);
				// Sorted bands are written back into the slots their siblings held, starting at
				// the first sibling's start row, so the siblings must be contiguous. Example:
				// bands at rows 3-4 and 5-7, sorted second-first, give seqs[3..7] = 5,6,7,3,4.
				int prevSeq = values[0].start;
				for (int i = 0; i < valCount; ++i) {
					BandValue value = values[ items[i].index ];
					for (int seq = value.start, seq2 = value.end; seq <= seq2; ++seq) {
						seqs[prevSeq++] = seq;
					}
				}
			}
		}
		
		return applySortOrder(seqs);
	}

	public UndoHandler sort(CalcNormalCell []cells, int start, int end, boolean[] desc, String option) {
		int fieldCount = cells.length;
		if (fieldCount == 0) {
			return new NullUndoHandler();
		} else if (fieldCount == 1) {
			return sort(cells[0], start, end, desc[0], option);
		}
		
		
		int []rows = new int[fieldCount];
		int []cols = new int[fieldCount];
		rows[0] = cells[0].getSourceRow();
		cols[0] = cells[0].getCol();
		Band band = dataCalc.getBand(rows[0]);
		int bandStartRow = band.start;
		int bandEndRow = band.end;
		int parentRow = bandStartRow - 1;
		int level = dataCalc.getRowLevel(rows[0]);

		for (int i = 1; i < fieldCount; ++i) {
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getSourceRow();            
			if (rows[i] < bandStartRow || rows[i] > bandEndRow || dataCalc.getRowLevel(rows[i]) != (level)) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
		}
		
		Matrix matrix = this.matrix;
		int rowCount = matrix.getRowSize();
		int []seqs = new int[rowCount]; // sort order
		for (int i = 1; i < rowCount; ++i) {
			seqs[i] = i;
		}
		
		Comparator []cps = new Comparator[fieldCount];
		Comparator cp = Sequence.getComparator(option);
		
		// The ascending and descending comparators are shared by all fields. Each field picks one
		// by desc[i], so desc needs an entry per cell.
		PSortComparator psc1 = new PSortComparator(cp);
		PSortComparator psc2 = new PSortComparator(new DescComparator(cp));
		for (int i = 0; i < fieldCount; ++i) {
			cps[i] = desc[i] ? psc2 : psc1;
		}
		
		List valList = new ArrayList();

		for (int r2, r3 = start; r3 <= end; ++r3) {
			r2 = ((CalcRowCell) matrix.get(r3, 0)).getSourceRow();
			if (r2 == bandStartRow) { 
				BandValues bvs = bandValuesAt(r3, bandStartRow, bandEndRow, rows, cols);
				r3 = bvs.end;
				valList.add(bvs);
			}

			if (r2 == parentRow  || r3 == end) {
				int valCount = valList.size();
				if (valCount == 0) continue; 
	
				Object[] values;
				BandValues []bvs = new BandValues[valCount];
				valList.toArray(bvs);
				valList.clear();
				Object [][]valArray = new Object[fieldCount][];
				for (int i = 0; i < fieldCount; ++i) {
					values = new Object[valCount];
					valArray[i] = values;
					for (int k = 0; k  < valCount; ++k) {
						values[k] = bvs[k].vals[i];
					}
				}
				
				Object []vals = valArray[0];
				PSortComparator.Item[] items = new PSortComparator.Item[valCount];
				for (int i = 0; i < valCount; ++i) {
					items[i] = new PSortComparator.Item(i, vals[i]);
				}
	
				// Items equal on one field are sorted by the next field only within their run of
				// equal items.
				sortLevels(items, valArray, cps, 0, 0, valCount);
				int prevSeq = bvs[0].start;
				for (int i = 0; i < valCount; ++i) {
					BandValues bv = bvs[ items[i].index ];
					for (int k = bv.start, k2 = bv.end; k <= k2; ++k) {
						seqs[prevSeq++] = k;
					}
				}
			}
		}
		
		return applySortOrder(seqs);
	}
	
	// sorts items[start, end) by the given level, then each run of equal items by the next levels
	private static void sortLevels(PSortComparator.Item[] items, 
			Object [][]valArray, Comparator[] cps, int level, int start, int end) {
		Comparator cp = cps[level];
		ArrayUtil.sort(items, start, end, cp);
		int nextLevel = level + 1;
		if (nextLevel == valArray.length) {
			return;
		}
		
		Object []nvals = valArray[nextLevel];
		int headStart = start;
		PSortComparator.Item item1 = items[headStart];
		for (int i = start + 1; i < end; ++i) {
			// item1 is the first item of the current run of equal values. The run ends at the
			// first item that compares unequal to it.
			if (cp.compare(item1, items[i]) != 0) {
				if (i - headStart > 1) {
					for (int j = headStart; j < i; ++j) {
						// Before recursing, each tied item's compared value is replaced by its
						// next-field value, looked up by its original index. Example: field 0
						// {A,A,B} and field 1 {2,1,5}: the two A items are re-sorted by 2 and 1,
						// and B stays alone.
						items[j].value = nvals[ items[j].index ];
					}
					sortLevels(items, valArray, cps, nextLevel, headStart, i);
				}
				
				headStart = i;
				item1 = items[headStart];
			}
		}
		
		if (end - headStart > 1) {
			for (int j = headStart; j < end; ++j) {
				items[j].value = nvals[ items[j].index ];
			}
			sortLevels(items, valArray, cps, nextLevel, headStart, end);
		}
	}
	
	public UndoHandler align(Table table, CalcNormalCell cell, int start, int end, String option) {
		int fieldCount = table.dataStruct().getNormalFieldCount();
		if (fieldCount == 1) {
			return align(table.fieldValues(0).toArray(), cell, start, end, option);
		}
		
		// 'o' keeps the current order of band instances instead of the data order. 'r' drops
		// existing instances that match no group. 'a' builds new instances for groups that match
		// none.
		boolean isAll = true, isReuse = false, isFill = false;
		if (option != null) {
			if (option.indexOf('o') != -1) isAll = false;
			if (option.indexOf('r') != -1) isReuse = true;
			if (option.indexOf('a') != -1) isFill = true; 
		}
		
		if (!isAll && !isReuse && !isFill) { // no operation required
			return new NullUndoHandler();
		}
		
		NormalCell alignStartCell = cell.getSourceCell();
		int r = alignStartCell.getRow();
		// Climb fieldCount - 1 levels so the first field maps to the outermost band and the last
		// to the band of the given cell. -1 means there are too few nested levels.
		r = dataCalc.getParent(r, fieldCount - 1);
		if (r == -1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.alignCountNotMatch"));
		}
		
		int startRow = dataCalc.getBandStartRow(r);
		BandStruct bs = dataCalc.getBandStruct(startRow);
		BandPath bp = buildBandPath(bs, fieldCount, alignStartCell.getRow());
		bp.checkMainCell(false);
		
		ArrayList srcCells = new ArrayList(fieldCount);
		BandPath leafBp = bp;
		while (leafBp.sub != null) {
			NormalCell mainCell = leafBp.bs.mainCell;
			if (mainCell._$5()) {
				srcCells.add(mainCell);
			}

			leafBp = leafBp.sub;
		}

		// The innermost band always takes the given cell as its main cell.
		leafBp.bs.mainCell = alignStartCell;
		if (alignStartCell._$5()) {
			srcCells.add(alignStartCell);
		}
		
		Matrix matrix = this.matrix;
		ArrayList rowList = new ArrayList(end - start);
		for (int i = start; i <= end; ++i) {
			if (((CalcRowCell)matrix.get(i, 0)).getSourceRow() == startRow) {
				BandPathInfo []infos = bandPathInfos(i, bp);
				// Jump to the last row of this band instance. If that row lies past end, end is
				// widened so the replaced range covers the whole band.
				i = infos[infos.length - 1].end;
				if (i > end) end = i;
				appendInfosRows(bp, infos, table, 0, isAll, isFill, isReuse, rowList);
			} else {
				rowList.add(matrix.getRow(i));
			}
		}
		
		// The old rows are copied before replace so undo can restore them.
		Object [][]deletedRows = rowsCopy(start, end);
		int rowCount = rowList.size();
		Object [][]newRows = new Object [rowCount][];
		rowList.toArray(newRows);
		matrix.replace(start, end, newRows);
		markRowsChanged(start);
		
		ReplaceUndoHandler handler = new ReplaceUndoHandler();
		if (srcCells.size() > 0) {
			NormalCell[] cells = new NormalCell[srcCells.size()];
			srcCells.toArray(cells);
			handler.setModifySrcCells(cells);
		}
		
		handler.setDeletedRows(deletedRows);
		handler.setAddInfo(start, rowCount);
		if (rowCount == 0) {
			handler.checkBandData(startRow, bs.endRow);
		}
		
		return handler;
	}
	
	/**
	 * Builds one new band instance for a group from the rows of getRowValues. The group's key, the
	 * level field of its first record, is put into the main cell, and every sub-group gets its own
	 * inner band.
	 */
	private void appendGroupRows(BandPath bp, Sequence group, int level, ArrayList rowList) {
		BandPath sub = bp.sub;
		boolean hasSub = sub != null;
		BandStruct bs = bp.bs;
		int start = bs.startRow;
		int end = bs.endRow;
		int r = bs.mainCell.getRow();
		int c = bs.mainCell.getCol();
		Object obj = ((Record)group.get(1)).getFieldValue(level);

		if (hasSub) {
			int subSt = sub.bs.startRow;
			for (int i = start; i < subSt; ++i) {
				Object []vals = getRowValues(i);
				rowList.add(vals);
				if (i == r) {
					((CalcNormalCell)vals[c]).setRealValue(obj);
				}
			}
			
			// The inner level has no existing instances to match, so it is always built with fill
			// on and reuse off.
			appendInfosRows(sub, null, group, level + 1, true, true, false, rowList);
			for (int i = sub.bs.endRow + 1; i <= end; ++i) {
				Object []vals = getRowValues(i);
				rowList.add(vals);
				if (i == r) {
					((CalcNormalCell)vals[c]).setRealValue(obj);
				}
			}
		} else  {
			for (int i = start; i <= end; ++i) {
				Object []vals = getRowValues(i);
				rowList.add(vals);
				if (i == r) {
					((CalcNormalCell)vals[c]).setRealValue(obj);
				}
			}
		}
	}
	
	/**
	 * Copies an existing band instance into rowList and rebuilds its inner band from the group's
	 * records.
	 */
	private void appendInfoRows(BandPath bp, BandPathInfo info, 
			Sequence seq, int level, boolean isAll, boolean isFill, boolean isReused, ArrayList rowList) {
		BandPath sub = bp.sub;
		
		if (sub == null) { // bottom-layer group
			int start = info.start;
			int end = info.end;
			for (int i = start; i <= end; ++i) {
				rowList.add(matrix.getRow(i));
			}
		} else {
			BandPathInfo []subs = info.subs;
			if (subs != null) {
				int start = info.start;
				int subSt = subs[0].start;
				for (int i = start; i < subSt; ++i) {
					rowList.add(matrix.getRow(i));
				}
				
				appendInfosRows(sub, subs, seq, level + 1, isAll, isFill, isReused, rowList);
				
				int subEnd = subs[subs.length - 1].end;
				int end = info.end;
				for (int i = subEnd + 1; i <= end; ++i) {
					rowList.add(matrix.getRow(i));
				}
			} else {
				// With no inner instances, rows are copied up to the first row whose band starts
				// past the inner band's start. The inner band is then built from the data, which
				// only happens when filling, and the rest of the rows are copied.
				int start = info.start;
				int end = info.end;
				int subStart = sub.bs.startRow;
				
				int i;
				for (i = start; i <= end; ++i) {
					if (rowBandStart(i) > subStart)	{
						break;
					}
					
					rowList.add(matrix.getRow(i));
				}
				
				appendInfosRows(sub, subs, seq, level + 1, isAll, isFill, isReused, rowList);
				
				for (; i <= end; ++i) {
					rowList.add(matrix.getRow(i));
				}
			}
		}
	}
	
	private void appendInfosRows(BandPath bp, BandPathInfo[] infos, 
			Sequence seq, int level, boolean isAll, boolean isFill, boolean isReused, ArrayList rowList) {
		// Field numbers in the expression are 1-based, so "#" + (level + 1) groups by the same
		// field that getFieldValue(level) reads as each group's key.
		Sequence group = seq.group(new Expression("#" + (level + 1)), "o", context);
		int groupCount = group.length();
		int infoCount;
		// With no existing instances at this level, rows are built only when filling. Otherwise
		// nothing is added.
		if (infos == null) {
			if (isFill) {
				for (int j = 1; j <= groupCount; ++j) {
					Sequence g = (Sequence)group.get(j);
					appendGroupRows(bp, g, level, rowList);
				}
			}
			
			return;
		} else {
			infoCount = infos.length;
		}
		
		// Data order: groups are visited in order, and each existing instance is used at most
		// once. A group may take several instances with an equal value.
		if (isAll) {
			boolean []matchFlags = new boolean[infoCount];
			for (int i = 0; i < groupCount; ++i) {
				boolean hasNew = false;
				Sequence g = (Sequence)group.get(i + 1);
				Object obj = ((Record)g.get(1)).getFieldValue(level);
				for (int j = 0; j < infoCount; ++j) {
					BandPathInfo info = infos[j];
					if (matchFlags[j] || !Variant.isEquals(obj, info.val)) {
						continue;
					}

					matchFlags[j] = true;
					hasNew = true;
					appendInfoRows(bp, info, g, level, isAll, isFill, isReused, rowList);
				}
				
				// A group that matched no instance gets a fresh band built from the template rows.
				if (isFill && !hasNew) {
					appendGroupRows(bp, g, level, rowList);
				}
			}

			// Instances that no group matched are appended after all matched ones, unless 'r' was
			// given.
			if (!isReused) {
				for (int j = 0; j < infoCount; ++j) {
					if (matchFlags[j]) {
						continue;
					}

					BandPathInfo info = infos[j];
					for (int i = info.start, end = info.end; i <= end; ++i) {
						rowList.add(matrix.getRow(i));
					}
				}
			}
		} else {
			// Band order: each instance keeps its place and takes the first group with an equal
			// value. Unmatched instances stay unless 'r' is given, and unmatched groups go to the
			// end when filling.
			boolean []matchFlags = new boolean[groupCount];
			for (int j = 0, i; j < infoCount; ++j) {
				BandPathInfo info = infos[j];
				Object val = info.val;
				for (i = 0; i < groupCount; ++i) {
					Sequence g = (Sequence)group.get(i + 1);
					Object obj = ((Record)g.get(1)).getFieldValue(level);
					if (Variant.isEquals(val, obj)) {
						matchFlags[i] = true;
						appendInfoRows(bp, info, g, level, isAll, isFill, isReused, rowList);
						break;
					}
				}
				
				if (i == groupCount && !isReused) {
					for (int k = info.start, end = info.end; k <= end; ++k) {
						rowList.add(matrix.getRow(k));
					}
				}
			}
			
			if (isFill) {
				for (int i = 0; i < groupCount; ++i) {
					if (!matchFlags[i]) {
						Sequence g = (Sequence)group.get(i + 1);
						appendGroupRows(bp, g, level, rowList);
					}
				}
			}
		}
	}
}
