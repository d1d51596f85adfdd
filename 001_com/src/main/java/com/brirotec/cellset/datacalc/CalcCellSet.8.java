package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.ArrayUtil;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Every public edit below changes the row data in place and returns an UndoHandler that reverses
 * it, or a NullUndoHandler when nothing changed.
 */
public class CalcCellSet implements ICellSet {
	private DataCalc _$13;
	private Matrix _$12;
	private transient int _$6 = 0;
	private transient CalcNormalCell _$4;
	private transient LinkedList _$3 = new LinkedList();

	private transient Pager _$2;
	private transient boolean _$1 = false;

	/**
	 * 对齐方式调整记录
	 */
	public UndoHandler align(Object[] values, CalcNormalCell cell, int startRow,
			int endRow, String type) {
		// Each letter in type is an independent flag. 'o' keeps the existing group order, 'r'
		// drops groups that match no value, and 'a' builds a new group for a value that has none.
		boolean toValue = true, remove = false, create = false;
		if (type != null) {
			if (type.indexOf('o') != -1) {
				toValue = false;
			}
			if (type.indexOf('r') != -1) {
				remove = true;
			}
			if (type.indexOf('a') != -1) {
				create = true;
			}
		}

		if (!toValue && !remove && !create) {
			return new NullUndoHandler(); // 不做事件
		}

		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		if (cell.getSourceCell()._$5()) {
			undoHandler
					.setModifySrcCells(new NormalCell[] { cell
							.getSourceCell() });
		}

		NormalCell aligningCell = cell.getSourceCell();
		int row = aligningCell.getRow();
		Band band = _$13.getBand(row);
		int bandStart = band.start;
		int bandEnd = band.end;
		Matrix data = _$12;
		int col = cell.getCol();

		// 把原来所有行放在一起分组，统计出分组值，再按分出来的组对数据行进行重新排序
		ArrayList newRows = new ArrayList(endRow - startRow);
		for (int r = startRow; r <= endRow; r++) { // 这儿endRow有可能会增加
			CalcRowCell rowCell = (CalcRowCell) data.get(r, 0);
			int srcRow = rowCell.getSourceRow();
			if (srcRow == bandStart) {
				BandValue[] bandValues = _$1(r, bandStart, bandEnd,
						row, col);
				// Skip past every group of this band instance. The loop's r++ then resumes on the
				// first row after it. If the band ran beyond endRow, endRow grows so that the
				// replace below covers every row already consumed.
				r = bandValues[bandValues.length - 1].end;
				if (r > endRow) {
					endRow = r;
				}

				_$1(band, aligningCell, bandValues, values,
						toValue, create, remove, newRows);
			} else {
				newRows.add(data.getRow(r));
			}
		}

		// The old rows must be captured before the replace so that undo can put them back.
		Object[][] deletedRows = _$4(startRow, endRow);
		int newCount = newRows.size();
		Object[][] addRows = new Object[newCount][];
		newRows.toArray(addRows);
		data.replace(startRow, endRow, addRows);
		_$6(startRow);
		undoHandler.setDeletedRows(deletedRows);
		undoHandler.setAddInfo(startRow, newCount);

		// 有可能后面的行完全消失了
		if (newCount == 0) {
			undoHandler.checkBandData(bandStart, bandEnd);
		}
		return undoHandler;
	}

	/**
	 * 将一个分好组的频带进行数据重组和调整<br>
	 * 按照调整的值是在值里，还是不在值里；要不要生成新的调整项来进行分组<br>
	 * 调整的结果会直接保存在newRows中
	 */
	private void _$1(Band band, NormalCell aligningCell,
			BandValue[] bandValues, Object[] values, boolean toValue,
			boolean newGroup, boolean removeRest, ArrayList newRows) {
		int bandStart = band.start;
		int bandEnd = band.end;
		int row = aligningCell.getRow();
		int col = aligningCell.getCol();
		int valueCount = values.length;
		int groupCount = bandValues.length;

		if (toValue) {
			// With 'o' absent, output follows the order of values. A group can match more than one
			// equal value, but it is emitted only once because of hasValues. Every group whose
			// value is equal is emitted, not only the first one.
			boolean[] hasValues = new boolean[groupCount];
			for (int i = 0; i < valueCount; i++) {
				boolean hasValue = false;
				for (int v = 0; v < groupCount; v++) {
					if (!hasValues[v] && Variant.isEquals(values[i], bandValues[v].val)) {
						hasValues[v] = hasValue = true;
						int start = bandValues[v].start;
						int end = bandValues[v].end;
						for (; start <= end; start++) {
							newRows.add(_$12.getRow(start));
						}
					}
				}
				if (newGroup && !hasValue) {
					// 新增了一个分组，直接生成一个新的分组
					for (int r = bandStart; r <= bandEnd; r++) {
						Object[] src = _$3(r);
						newRows.add(src);
						if (r == row) {
							((CalcNormalCell) src[col]).setRealValue(values[i]);
						}
					}
				}
			}

			if (!removeRest) {
				for (int v = 0; v < groupCount; v++) {
					if (!hasValues[v]) {
						// 虽然没有找到调整值与请求值相匹配，但为了数
						// 据完整性不能丢其他数据
						int start = bandValues[v].start;
						int end = bandValues[v].end;
						for (; start <= end; start++) {
							newRows.add(_$12.getRow(start));
						}
					}
				}
			}
		} else {
			// With 'o' set, groups keep their order. Each group is matched to the first equal
			// value only. Unmatched requested values are appended as new groups at the end.
			boolean[] hasValues = new boolean[valueCount];
			for (int v = 0; v < groupCount; v++) {
				Object value = bandValues[v].val;
				boolean hasValue = false;
				for (int i = 0; i < valueCount; i++) {
					if (Variant.isEquals(value, values[i])) {
						hasValues[i] = hasValue = true;
						int start = bandValues[v].start;
						int end = bandValues[v].end;
						for (; start <= end; start++) {
							newRows.add(_$12.getRow(start));
						}

						break;
					}
				}
				
				if (!removeRest && !hasValue) {
					int start = bandValues[v].start;
					int end = bandValues[v].end;
					for (; start <= end; start++) {
						newRows.add(_$12.getRow(start));
					}
				}
			}

			if (newGroup) {
				// 对于请求值与调整项不相匹配，生成一个新的分组
				for (int i = 0; i < valueCount; i++) {
					if (!hasValues[i]) {
						for (int r = bandStart; r <= bandEnd; r++) {
							Object[] src = _$3(r);
							newRows.add(src);
							if (r == row) {
								((CalcNormalCell) src[col]).setRealValue(values[i]);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * 在频带前插入一个分组行，并在给定的位置生成对应的数据行
	 * @param destRow 插入的源行
	 * @param insertRows 生成数据行的位置
	 */
	private UndoHandler _$1(int destRow, int[] insertRows) {
		RowCell destRowCell = (RowCell) _$13.getRowCell(destRow);
		int destLevel = destRowCell.getLevel();
		// Rows that follow and are deeper, or are non-master rows at the same level, go down one
		// level. The scan stops at the first master row at the same level or at any shallower row.
		// AddChildUndoHandler relies on this boundary to reverse it.
		destRowCell.setLevel(destLevel + 1);
		int rowCount = _$13.getRowCount();
		for (int r = destRow + 1; r <= rowCount; r++) {
			RowCell rowCell = (RowCell) _$13.getRowCell(r);
			int level = rowCell.getLevel();
			if (level > destLevel) {
				rowCell.setLevel(level + 1);
			} else if (level == destLevel) {
				if (!rowCell.isMasterRow()) {
					rowCell.setLevel(level + 1);
				} else {
					break;
				}
			} else {
				break;
			}
		}
		// The new row takes destRow's old position and level and becomes the master. The rows it
		// pushed down now sit at destLevel + 1 or deeper.
		_$13.insertRow(destRow);
		RowCell rc = (RowCell) _$13.getRowCell(destRow);
		rc.setLevel(destLevel);
		rc.setMasterRow(true);
		_$1(destRow, 1);
		_$2(insertRows, destRow);

		// 生成删除该行的对应操作
		AddChildUndoHandler uhandler = new AddChildUndoHandler();
		uhandler.setInsertSrcRow(destRow);
		return uhandler;
	}

	/**
	 * 对一个格子进行分组
	 */
	public UndoHandler group(CalcNormalCell group) {
		int row = group.getSourceRow();
		int bandStart = _$13.getBand(row).start;
		int pos = bandStart - 1;
		Matrix src = _$12;
		int rowCount = src.getRowSize();
		int c = group.getCol();
		int insertPos = -1;
		Object oldValue = null;
		boolean hasMain = true;
		IntArrayList insertList = new IntArrayList();
		List tmpArray = new ArrayList();

		// Row 0 of the data is skipped. insertPos tracks the most recent data row that starts a
		// band instance. A group row is recorded each time the value changes, and again after each
		// upper-level row.
		for (int r = 1; r < rowCount; r++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
			int srcRow = rowCell.getSourceRow();
			if (srcRow == bandStart) {
				insertPos = r;
			}
			if (srcRow == row) {
				CalcNormalCell cell = (CalcNormalCell) src.get(r, c);
				if (hasMain) {
					// 第一个值
					hasMain = false;
					oldValue = cell.getValue();
					insertList.addInt(insertPos);
					tmpArray.add(oldValue);
				} else {
					Object v = cell.getValue();
					if (!Variant.isEquals(oldValue, v)) {
						oldValue = v;
						insertList.addInt(insertPos);
						tmpArray.add(v);
					}
				}
			} else if (srcRow == pos) { // 上层格子之后重新开始取第一个值
				hasMain = true;
			}
		}
		int[] insertRows = insertList.toIntArray();
	
		UndoHandler undoHandler = _$1(bandStart, insertRows);
		_$13._$7(bandStart, c).setMainCell(true);

		int count = insertRows.length;
		for (int i = 0; i < count; i++) {
			// Each earlier insertion shifts later rows down by one, so the i-th position moves by
			// i. For example, insertRows {3, 7} puts the group rows at 3 and 8.
			CalcNormalCell cell = getCalcCell(insertRows[i] + i, c);
			cell.setRealValue(tmpArray.get(i));
		}

		return undoHandler;
	}

	/**
	 * 对多个格子进行分组
	 */
	public UndoHandler group(CalcNormalCell[] groups) {
		int count = groups.length;
		if (count == 0) return new NullUndoHandler();
		if (count == 1) return group(groups[0]);

		int[] srcRow = new int[count];
		int[] cols = new int[count];
		srcRow[0] = groups[0].getSourceRow();
		cols[0] = groups[0].getCol();

		Band band = _$13.getBand(srcRow[0]);
		int bandStart = band.start;
		int bandEnd = band.end;
		int pos = bandStart - 1;
		int level = _$13.getRowLevel(srcRow[0]);

		boolean hasSameCol = false;
		for (int i = 1; i < count; i++) {
			cols[i] = groups[i].getCol();
			srcRow[i] = groups[i].getSourceRow();
			// Every cell must be in the same band and at the same level as the first cell.
			// Otherwise dc.needSameBandCell is thrown.
			if (srcRow[i] < bandStart || srcRow[i] > bandEnd
					|| _$13.getRowLevel(srcRow[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
			if (!hasSameCol) {
				for (int f = 0; f < i; f++) {
					if (cols[f] == cols[i]) {
						hasSameCol = true;
						break;
					}
				}
			}
		}

		Matrix src = _$12;
		int rowCount = src.getRowSize();
		int insertPos = -1;
		Object[] oldValues = new Object[count];
		// canInsert allows at most one group row per band instance and is reset at each band
		// start. A later change in any cell's value inside the same instance only updates
		// oldValues.
		boolean canInsert = true;
		boolean isFirst = true;
		CalcNormalCell cell = null;
		Object v = null;
		IntArrayList insertList = new IntArrayList();

		for (int r = 1; r < rowCount; r++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
			int current = rowCell.getSourceRow();

			if (current == bandStart) {
				insertPos = r;
				canInsert = true;
			}
			
			for (int c = 0; c < count; c++) {
				if (current == srcRow[c]) {
					cell = (CalcNormalCell) src.get(r, cols[c]);
					if (isFirst) {
						// 第一个值
						canInsert = false;
						isFirst = false;
						oldValues[c] = cell.getValue();
						insertList.addInt(insertPos);
					} else if (canInsert) {
						v = cell.getValue();
						if (!Variant.isEquals(oldValues[c], v)) {
							oldValues[c] = v;
							canInsert = false;
							insertList.addInt(insertPos);
						}
					} else {
						oldValues[c] = cell.getValue();
					}
				}
			}
			if (current == pos) {
				isFirst = true; // 上层格子之后重新开始取第一个值
			}
		}
		int[] insertRows = insertList.toIntArray();

		UndoHandler undoHandler = _$1(bandStart, insertRows);

		// 把每组第一条数据的值填到新插入的分组行上
		if (!hasSameCol) {
			int newRowCount = src.getRowSize();
			final int newLevel = level + 1;
			for (int i = 0; i < count; i++) {
				// The group row inserted at bandStart shifts every source row of the band down by
				// one.
				srcRow[i] += 1;
			}
			int insertCount = insertRows.length;
			for (int i = 0; i < insertCount; i++) {
				int srow = insertRows[i] + i;
				int modifyCount = 0;
				// The value copied for each cell comes from the first following row at the new
				// level with a matching source row. The scan stops once all cells are filled or a
				// shallower row is reached.
				rowLoop: for (int r = srow + 1; r < newRowCount; r++) {
					int rowLevel = getRowLevel(r);
					if (rowLevel == newLevel) {
						CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
						int currentRow = rowCell.getSourceRow();
						for (int j = 0; j < count; j++) {
							if (srcRow[j] == currentRow) {
								((CalcNormalCell) src.get(srow, cols[j]))
										.setRealValue(((CalcNormalCell) src.get(
												r, cols[j])).getValue());
								if (++modifyCount == count) {
									break rowLoop;
								}
							}
						}
					} else if (rowLevel < newLevel) {
						break;
					}
				}
			}
		}

		return undoHandler;
	}

	/**
	 * 对一个频带进行排序分组，基本描述就是指定按哪个格子的哪些值进行分组<br>
	 * 这个排序分组不同于group，会将频带中所有数据行都调整顺序放到分组中<br>
	 * 
	 * type含1时不插入分组行，同值的后续分组被删除<BR>
	 * type含n时保留没有对应值的分组
	 */
	public UndoHandler group(Object[] values, CalcNormalCell cell, String type) {
		int count = values.length;
		boolean keepOrder = false, newGroup = false;
		if (type != null) {
			if (type.indexOf('1') != -1) {
				keepOrder = true;
			}
			if (type.indexOf('n') != -1) {
				newGroup = true;
			}
		}
		
		int row = cell.getSourceRow();
		Band band = _$13.getBand(row);
		int bandStart = band.start;
		int bandEnd = band.end;
		int pos = bandStart - 1; // 上层格子
		Matrix src = _$12;
		int rowCount = src.getRowSize();

		// 所有行序号排列，并在这个基础上进行排序
		int newRowCount = rowCount - 1;
		// Index 0 is unused. The rest starts as the identity permutation and is rearranged in
		// place.
		int[] order = new int[rowCount];
		for (int i = 1; i < rowCount; i++) {
			order[i] = i;
		}

		int col = cell.getCol();
		// 每个值的起始行，结束行
		List bandValues = new ArrayList();
		// 需要删除的行
		IntArrayList removeList = new IntArrayList();
		// 插入分组行的位置及对应的分组值
		IntArrayList insertList = new IntArrayList();
		ArrayList insertVList = new ArrayList();

		int pos2 = 0;
		for (int r = 1; r < rowCount; r++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
			int current = rowCell.getSourceRow();
			if (current == bandStart) {
				BandValue bandValue = _$2(r, bandStart, bandEnd, row,
						col);
				r = bandValue.end; // 下次循环的时候从下一行继续
				bandValues.add(bandValue);
			}
			// An upper-level row, or reaching the last row, closes the current set of band
			// instances. r may equal newRowCount here because it was moved to a band's end.
			if (current == pos || r == newRowCount) {
				// 遇到上层格子或到最后一行时，对收集到的频带进行调整
				int bandCount = bandValues.size();
				if (bandCount == 0) {
					continue;
				}
				boolean[] used = new boolean[bandCount];
				BandValue[] values2 = new BandValue[bandCount];
				bandValues.toArray(values2);
				bandValues.clear();
				pos2 = values2[0].start;

				for (int i = 0; i < count; i++) {
					boolean hasValue = false;
					if (!keepOrder) {
						// 无论有无相同型值的分组补上相应型值的位
						insertList.addInt(pos2 - removeList.size());
						insertVList.add(values[i]);
					}

					for (int j = 0; j < bandCount; j++) {
						if (used[j]) {
							continue;
						}
						if (Variant.isEquals(values[i], values2[j].val)) {
							int start, end;
							if (keepOrder && hasValue) {
								start = values2[j].start;
								end = values2[j].end;
								for (; start <= end; start++, pos2++) {
									order[pos2] = start;
									removeList.addInt(pos2);
								}
							} else {
								start = values2[j].start;
								end = values2[j].end;
								for (; start <= end; start++, pos2++) {
									order[pos2] = start;
								}

							}
							hasValue = true;
							used[j] = true;
						}
					}
				}

				// True only when some groups matched no requested value. Without 'n' their rows
				// are still placed in order but are all marked for removal.
				if (pos2 <= values2[bandCount - 1].end) {
					if (newGroup) { // 保留没值的组
						boolean hasValue = false;
						if (!keepOrder) {
							insertList.addInt(pos2 - removeList.size());
							insertVList.add(null);
						}
						
						for (int i = 0; i < bandCount; i++) {
							if (!used[i]) {
								int start, end;
								if (keepOrder && hasValue) {
									start = values2[i].start;
									end = values2[i].end;
									for (; start <= end; pos2++, start++) {
										order[pos2] = start;
										removeList.addInt(pos2);
									}
								} else {
									start = values2[i].start;
									end = values2[i].end;
									for (; start <= end; pos2++, start++) {
										order[pos2] = start;
									}

								}
								hasValue = true;
							}
						}
					} else { // 不保留没值的组时删除这些行
						for (int i = 0; i < bandCount; i++) {
							if (!used[i]) {
								int start = values2[i].start;
								int end = values2[i].end;
								for (; start <= end; pos2++, start++) {
									order[pos2] = start;
									removeList.addInt(pos2);
								}
							}
						}

					}
				} else {
					// Every group matched. With 'n' an empty group row, valued null, is still
					// added for the leftover slot.
					if (newGroup && !keepOrder) {
						insertList.addInt(pos2 - removeList.size());
						insertVList.add(null);
					}
				}
			}
		}

		GroupUndoHandler undoHandler = new GroupUndoHandler();

		// 按序排序
		UndoHandler subHandler = _$1(order);
		undoHandler.setSortUndoHandler(subHandler);

		if (removeList.size() > 0) { // 有要删除的行
			RemoveDataUndoHandler rduh = _$3(removeList.toIntArray());
			rduh.checkBandData(bandStart, bandEnd);
			undoHandler.setRemoveDataUndoHandler(rduh);
		}

		if (insertList.size() > 0) { // 有新插入值
			int[] insertRows = insertList.toIntArray();
			subHandler = _$1(bandStart, insertRows);
			undoHandler.setAddGroupUndoHandler(subHandler);
			_$13._$7(bandStart, col).setMainCell(true);

			int insertCount = insertRows.length;
			for (int i = 0; i < insertCount; i++) {
				CalcNormalCell calcCell = getCalcCell(insertRows[i] + i, col);
				calcCell.setRealValue(insertVList.get(i));
			}
		}

		return undoHandler;
	}

	/**
	 * 对一个频带按给定格子的值在上层频带下重新分组<br>
	 * 分组值不同的相邻数据会放到复制出来的新的上层分组中<br>
	 * 
	 * @param cells 分组格
	 * @param startRow 开始行
	 * @param endRow 结束行 含
	 * @param ordered 是否对分组值排序
	 * @return undo信息，是一个行替换
	 */
	public UndoHandler regroup(CalcNormalCell[] cells, int startRow,
			int endRow, boolean ordered) {
		int count = cells.length;
		if (count == 0) return new NullUndoHandler();

		int[] srcRow = new int[count];
		int[] cols = new int[count];
		srcRow[0] = cells[0].getSourceRow();

		int level = _$13.getRowLevel(srcRow[0]);
		cols[0] = cells[0].getCol();

		Band band = _$13.getBand(srcRow[0]);
		int bandStart = band.start;
		int bandEnd = band.end;
		if (bandStart == 1) {
			return new NullUndoHandler(); // 没有上层频带，不需要重新分组
		}
		Band band2 = _$13.getBand(bandStart - 1);
		int afterBandStart = band2.start;
		int afterBandEnd = band2.end;

		for (int i = 1; i < count; i++) {
			cols[i] = cells[i].getCol();
			srcRow[i] = cells[i].getSourceRow();
			if (srcRow[i] < bandStart || srcRow[i] > bandEnd
					|| _$13.getRowLevel(srcRow[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
		}
		
		Comparator cmp = new Comparator() {
			public int compare(Object r1, Object r2) {
				// Used only when ordered is true. BandValues must then be mutually Comparable, or
				// the sort throws ClassCastException.
				return ((Comparable)r1).compareTo(r2);
			}
		};

		Matrix src = _$12;
		int rowCount = src.getRowSize();
		List order = new ArrayList(rowCount);
		List values = new ArrayList();
		for (int f = startRow; f <= endRow; f++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(f, 0);
			int current = rowCell.getSourceRow();
			if (current == bandStart) {
				BandValues bandValues = _$1(f, bandStart, bandEnd,
						srcRow, cols);
				f = bandValues.end;
				values.add(bandValues);
			} else if (current < afterBandStart || current > afterBandEnd) {
				int size = values.size();
				if (size > 0) {
					BandValues[] tmp = new BandValues[size];
					values.toArray(tmp);
					values.clear();

					if (ordered) {
						ArrayUtil.sort(tmp, cmp);
					}

					// 复制上层频带中本频带之前的行
					for (int i = afterBandStart; i < bandStart; i++) {
						order.add(_$3(i));
					}
					int start = tmp[0].start;
					int end = tmp[0].end;
					for (; start <= end; start++) {
						order.add(src.getRow(start));
					}

					for (int i = 1; i < size; i++) {
						// Sorting puts equal groups next to each other. Each change of value
						// closes the current copy of the upper band and opens a new one.
						if (!tmp[i].equals(tmp[i - 1])) {
							// 分组值不同时结束上一个上层分组并开始新的
							for (int j = bandEnd + 1; j <= afterBandEnd; j++) {
								order.add(_$3(j));
							}
							for (int j = afterBandStart; j < bandStart; j++) {
								order.add(_$3(j));
							}
						}

						start = tmp[i].start;
						end = tmp[i].end;
						for (; start <= end; start++) {
							order.add(src.getRow(start));
						}
					}
					for (int i = bandEnd + 1; i <= afterBandEnd; i++) {
						order.add(_$3(i));
					}
				}
				// The closing row is added after the flushed groups so that it stays below them.
				order.add(src.getRow(f));
			}
		}

		// This flushes a run that reaches endRow without a closing row. It must stay in step with
		// the loop body above.
		int size = values.size();
		if (size > 0) {
			BandValues[] tmp = new BandValues[size];
			values.toArray(tmp);
			values.clear();

			if (ordered) {
				ArrayUtil.sort(tmp, cmp);
			}

			// 复制上层频带中本频带之前的行
			for (int i = afterBandStart; i < bandStart; i++) {
				order.add(_$3(i));
			}
			int start = tmp[0].start;
			int end = tmp[0].end;
			for (; start <= end; start++) {
				order.add(src.getRow(start));
			}

			for (int i = 1; i < size; i++) {
				if (!tmp[i].equals(tmp[i - 1])) {
					// 分组值不同时结束上一个上层分组并开始新的
					for (int j = bandEnd + 1; j <= afterBandEnd; j++) {
						order.add(_$3(j));
					}
					for (int j = afterBandStart; j < bandStart; j++) {
						order.add(_$3(j));
					}
				}

				start = tmp[i].start;
				end = tmp[i].end;
				for (; start <= end; start++) {
					order.add(src.getRow(start));
				}
			}

			for (int i = bandEnd + 1; i <= afterBandEnd; i++) {
				order.add(_$3(i));
			}
		}
		
		Object[][] deletedRows = _$4(startRow, endRow);
		int newCount = order.size();
		Object[][] addRows = new Object[newCount][];
		order.toArray(addRows);
		src.replace(startRow, endRow, addRows);
		_$6(startRow);
		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		undoHandler.setDeletedRows(deletedRows);
		undoHandler.setAddInfo(startRow, newCount);
		return undoHandler;
	}

	// 内部类 --------------------------------------------------------------

	/**
	 * 空操作logger
	 *
	 */
	private class NullUndoHandler implements UndoHandler {
		public void undo() {
			// 什么都不做
		}
	}

	/**
	 * 复合操作的logger
	 *
	 */
	private class GroupUndoHandler implements UndoHandler {
		private UndoHandler sortHandler;
		private UndoHandler removeHandler;
		private UndoHandler addHandler;

		public void setSortUndoHandler(UndoHandler sortHandler) {
			this.sortHandler = sortHandler;
		}

		public void setRemoveDataUndoHandler(UndoHandler removeHandler) {
			this.removeHandler = removeHandler;
		}

		public void setAddGroupUndoHandler(UndoHandler addHandler) {
			this.addHandler = addHandler;
		}

		/**
		 * Reverse of the order in which group applied them. sortHandler is always set by group, so
		 * it is not null-checked.
		 */
		public void undo() {
			if (addHandler != null) {
				addHandler.undo();
			}
			if (removeHandler != null) {
				removeHandler.undo();
			}
			sortHandler.undo();
		}
	}

	/**
	 * 撤销插入的分组行
	 *
	 */
	private class AddChildUndoHandler implements UndoHandler {
		private int insertSrcRow;

		public void setInsertSrcRow(int insertSrcRow) {
			this.insertSrcRow = insertSrcRow;
		}

		public void undo() {
			int destLevel = _$13.getRowCell(insertSrcRow).getLevel();

			// Rows deeper than the inserted row were pushed down when it was inserted, so they
			// move back up one level. The first row at its level or shallower ends the range.
			for (int r = insertSrcRow + 1, count = _$13.getRowCount(); r <= count; r++) {
				IRowCell rowCell = _$13.getRowCell(r);
				int level = rowCell.getLevel();
				if (level <= destLevel) {
					break;
				}
				rowCell.setLevel(level - 1);
			}
			// Runs before removeRow while insertSrcRow still refers to the inserted row.
			_$6(insertSrcRow);
			_$13.removeRow(insertSrcRow);
		}
	}
}
