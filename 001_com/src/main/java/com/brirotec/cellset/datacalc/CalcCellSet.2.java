package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.ReportMessage;
import java.util.LinkedList;
import java.util.Map;

/**
 * 运算报表的网格集
 *
 */
public class CalcCellSet implements ICellSet {
	
	private DataCalc _$13;

	// 单元格矩阵
	// 第0列和第0行是索引，不使用
	private Matrix _$12;
	
	private Map _$7;
	
	private transient int _$6 = 0;

	// 当前计算的单元格
	private transient CalcNormalCell _$4;
	
	private transient LinkedList _$3 = new LinkedList();
	
	private transient Pager _$2;			// 分页信息
	
	private transient boolean _$1 = false;		// 标记是否已经准备好参数

	/**
	 * 根据相对单元格取得当前单元格
	 * @param curr 相对单元格
	 */
	public CalcNormalCell move(NormalCell curr, int count) {
		// Returns the expansion of curr reached by moving count instances of curr's source row
		// forward (positive) or back (negative) from the matching cell. For example, count = 2
		// returns the second later row expanded from the same source row. The result is taken from
		// curr's column.
		CalcNormalCell center = getCell(curr, _$4);
		// count == 0 returns center even when it is null. The fallback to the current cell below
		// applies only to non-zero moves.
		if (count == 0) return center;
		if (center == null) center = _$4;
		
		int sourceRow = curr.getRow();
		int col = curr.getCol();
		if (count > 0) {
			int rowCount = _$12.getRowSize();
			for (int r = center.getRow() + 1; r < rowCount; ++r) {
				if (_$7(r) == sourceRow) {
					count--;
					if (count == 0) {
						return (CalcNormalCell)_$12.get(r, col);
					}
				}
			}
		} else {
			for (int r = center.getRow() - 1; r > 0; --r) {
				if (_$7(r) == sourceRow) {
					count++;
					if (count == 0) {
						return (CalcNormalCell)_$12.get(r, col);
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * 根据相对单元格取得当前单元格
	 * 相对单元格是self所在组的父格或者是比self小的同组的格子
	 * @param self self报表坐标同self一致
	 * @param curr 相对单元格
	 */
	public CalcNormalCell move(CalcNormalCell self, NormalCell curr) {
		NormalCell cell = self.getSourceCell();
		int sourceRow = cell.getRow();
		int currRow = curr.getRow();
		// When curr sits at a shallower level than self's source row, only a cell on the same axis
		// can be reached. That cell is self itself, or nothing.
		if (_$13.getRowLevel(currRow) < _$13.getRowLevel(sourceRow)) {
			// 只能访问同轴的格
			if (isSameParent(self, getCell(curr))) {
				return self;
			}
			return null;
		}
		
		CalcNormalCell center = getCell(curr);
		if (center == null) {
			return null;
		}
		
		// Converts center's position within self's group into a 1-based index, then walks to that
		// index.
		return getSubCell(self, curr, getCellSeq(center, cell));
	}

	/**
	 * 根据相对单元格取得当前单元格
	 * 相对单元格是self所在组的父格或者是比self小的同组的格子
	 * @param self self报表坐标同self一致
	 * @param curr 相对单元格
	 * @param count 距离相对单元格的计算号，依据顺序表规则
	 */
	public CalcNormalCell move(CalcNormalCell self, NormalCell curr, int count) {
		CalcNormalCell center = getCell(curr);
		if (center == null) {
			return null;
		}
		
		// 先找出相对格center在顺序列表中的位置，相对于该位置count
		int seq = getCellSeq(center, self.getSourceCell());	// 相对顺序位置
		return getSubCell(self, curr, seq + count);
	}
	
	/**
	 * 根据角标访问子格
	 * @param self 起始格
	 * @param curr 相对格
	 * @param cell 角标，从1开始
	 * @return
	 */
	public CalcNormalCell getSubCell(CalcNormalCell self, NormalCell curr, int cell) {
		// The index is 1-based, so 0 or a negative index never matches.
		if (cell < 1) return null;
		
		int sourceRow = curr.getRow();
		int currRow = self.getSourceRow();
		Band band = _$13.getBand(currRow);
		int startRow = band.start;
		int endRow = band.end;
		// curr's source row must lie strictly after the band head and no later than the band end.
		// Otherwise it is not a member of self's group.
		if (sourceRow <= startRow || sourceRow > endRow) {
			// 需要依赖同一组中的父行的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}

		// If curr's source row is below self's, scan downward and return null at the first row
		// outside the band. Otherwise scan upward and return null at the band head.
		if (currRow < sourceRow) {
			// 比当前格大
			int rowCount = getRowCount();
			for (int r = self.getRow() + 1; r <= rowCount; ++r) {
				int row = _$7(r);
				if (row == sourceRow) {
					if (cell == 1) {
						return getCalcCell(r, curr.getCol());
					} else {
						cell--;
					}
				} else if (row <= startRow || row > endRow) {
					return null;
				}
			}

		} else {
			// 比当前格小
			for (int r = self.getRow() - 1; r > 0; --r) {
				int row = _$7(r);
				if (row == sourceRow) {
					if (cell == 1) {
						return getCalcCell(r, curr.getCol());
					} else {
						cell--;
					}
				} else if (row == startRow) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 取全部格子的值，不管在不在当前组中
	 * @param cell 
	 * @return
	 */
	public Sequence getAllCellValues(NormalCell cell) {
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		for (int r = 1; r < rowCount; ++r) {
			CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
			// The match uses object identity with the source cell, so only expansions of exactly
			// this template cell are collected.
			if (current.getSourceCell() == cell) {
				sequence.add(current.getValue());
			}
		}
		
		return sequence;
	}

	/**
	 * 取全部格子，不管在不在当前组中
	 * @param cell 
	 * @return
	 */
	public Sequence getAllCells(NormalCell cell) {
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		for (int r = 1; r < rowCount; ++r) {
			CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
			if (current.getSourceCell() == cell) {
				sequence.add(current);
			}
		}
		
		return sequence;
	}
	
	/**
	 * 取当前组中的格子的值序列
	 * @param cell
	 * @return
	 */
	public Sequence getCurrentCellValues(NormalCell cell) {
		int currRow = cell.getRow();
		int sourceRow = _$4.getSourceRow();
		Band band;
		// If curr lies inside the current cell's band, that band is the group. Otherwise the group
		// is the parent band just above curr's band.
		if (isParent(sourceRow, currRow)) {
			band = _$13.getBand(sourceRow);			// 当前组
		} else {
			int startRow = _$13.getBandStartRow(currRow);
			// A band starting at row 1 has no parent band, so the whole column is returned.
			if (startRow == 1) {
				// 如果在第一行，则取全部格值
				return getAllCellValues(cell);
			}
			band = _$13.getBand(startRow - 1);		// 父组
		}

		NormalCell bandCell = _$13._$7(band.start, 1);
		CalcNormalCell bandCalcCell = getCell(bandCell);
		
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		int bandStartRow = band.start;
		int bandEndRow = band.end;
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		// Scanning starts after the band head's expanded row. It skips other rows of the band and
		// stops at the first row outside it.
		for (int r = bandCalcCell.getRow() + 1; r < rowCount; ++r) {
			int row = _$7(r);
			if (row == currRow) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				sequence.add(current.getValue());
			} else if (row > bandStartRow && row <= bandEndRow) {
				continue;
			} else {
				return sequence;
			}
		}

		return sequence;
	}

	/**
	 * 取当前组中的格子的引用序列
	 * @param cell
	 * @return
	 */
	public Sequence getCurrentCells(NormalCell cell) {
		int currRow = cell.getRow();
		int sourceRow = _$4.getSourceRow();
		Band band;
		if (isParent(sourceRow, currRow)) {
			band = _$13.getBand(sourceRow);			// 当前组
		} else {
			int startRow = _$13.getBandStartRow(currRow);
			if (startRow == 1) {
				// 如果在第一行，则取全部格子
				return getAllCells(cell);
			}
			band = _$13.getBand(startRow - 1);		// 父组
		}

		NormalCell bandCell = _$13._$7(band.start, 1);
		CalcNormalCell bandCalcCell = getCell(bandCell);
		
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		int bandStartRow = band.start;
		int bandEndRow = band.end;
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		for (int r = bandCalcCell.getRow() + 1; r < rowCount; ++r) {
			int row = _$7(r);
			if (row == currRow) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				sequence.add(current);
			} else if (row > bandStartRow && row <= bandEndRow) {
				continue;
			} else {
				return sequence;
			}
		}

		return sequence;
	}

	/**
	 * 取从当前格向上至父格（不是父行）所在行的同轴格的值序列
	 * @param cell 起始格，给出该格所在轴
	 * @param initCell 当前格，下起始格最近的父格
	 * @return
	 */
	public Sequence getCellValues(NormalCell cell, CalcNormalCell initCell) {
		int currRow = cell.getRow();
		int sourceRow = initCell.getSourceRow();
		// curr must belong to initCell's band; otherwise the reference needs a parent cell and an
		// exception is thrown.
		if (!isParent(sourceRow, currRow)) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		Matrix cells = _$12;
		int col = cell.getCol();
		Band bandx = _$13.getBand(sourceRow);
		int startRow = bandx.start;			// 当前组中的父行
		Sequence sequence = new Sequence();
		if (sourceRow >= currRow) {
			// 比当前格小的格
			for (int r = initCell.getRow() - 1; r > 0; --r) {
				int row = _$7(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current.getValue());
				} else if (row == startRow) {
					break;
				}
			}
			
			// The upward scan collects cells in bottom-to-top order. rvs() restores top-to-bottom
			// order.
			return sequence.rvs();
			
		} else {
			// 比当前格大的格
			int endRow = bandx.end;				// 当前组的结束行
			int rowCount = cells.getRowSize();
			for (int r = initCell.getRow() + 1; r < rowCount; ++r) {
				int row = _$7(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current.getValue());
				} else if (row > startRow && row <= endRow) {
					continue;
				} else {
					break;
				}
			}
	
			return sequence;
		}
	}

	/**
	 * 取从当前格向上至父格（不是父行）所在行的同轴格序列
	 * @param cell 起始格，给出该格所在轴
	 * @param initCell 当前格，下起始格最近的父格
	 * @return
	 */
	public Sequence getCells(NormalCell cell, CalcNormalCell initCell) {
		int currRow = cell.getRow();
		int sourceRow = initCell.getSourceRow();
		if (!isParent(sourceRow, currRow)) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		Matrix cells = _$12;
		int col = cell.getCol();
		Band bandx = _$13.getBand(sourceRow);
		int startRow = bandx.start;			// 当前组中的父行
		Sequence sequence = new Sequence();
		if (sourceRow >= currRow) {
			// 比当前格小的格
			for (int r = initCell.getRow() - 1; r > 0; --r) {
				int row = _$7(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current);
				} else if (row == startRow) {
					break;
				}
			}
			
			return sequence.rvs();
			
		} else {
			// 比当前格大的格
			int endRow = bandx.end;				// 当前组的结束行
			int rowCount = cells.getRowSize();
			for (int r = initCell.getRow() + 1; r < rowCount; ++r) {
				int row = _$7(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current);
				} else if (row > startRow && row <= endRow) {
					continue;
				} else {
					break;
				}
			}
	
			return sequence;
		}
	}

	/**
	 * 取得当前单元格相对偏移count到count1之间的格的序列
	 * @param curr 相对的格子
	 * @param count 起始的偏移值，为null表示从当前组的第一个格子开始
	 * @param count1 结束的偏移值，为null表示到当前组的最后
	 * @param val true：返回格子序列，false：返回值序列
	 * @return
	 */
	public Sequence moves(NormalCell curr, Number count, Number count1, boolean val) {
		CalcNormalCell center = getCell(curr, _$4);
		if (center == null) return null;

		int currRow = curr.getRow();
		int sourceRow = _$4.getSourceRow();
		Band bandx;
		if (isParent(sourceRow, currRow)) {
			bandx = _$13.getBand(sourceRow);			// 当前组
		} else {
			// 父组
			int startRow = _$13.getBandStartRow(currRow);
			// In the first band, only a zero or null start offset yields a result: a one-element
			// sequence holding center. Any other count returns null, and count1 is not consulted.
			if (startRow == 1) {
				// 当前组是第一组
				if (count == null || count.intValue() == 0) {
					Sequence sequence = new Sequence(1);
					if (val) {
						sequence.add(center);
					} else {
						sequence.add(center.getValue());
					}
					return sequence;
				} else {
					return null;
				}
			} else {
				bandx = _$13.getBand(startRow - 1);
			}
		}
		
		int bandStartRow = bandx.start;
		int bandEndRow = bandx.end;

		int begCursor = center.getRow();			// 中心位置
		
		// 计算开始和结尾的坐标，-1，-2, 1, 2
		int begin;
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		if (count == null) {
			// 从当前组的组头开始
			begin = 1;
			for (int r = begCursor - 1; r > 0; --r) {
				int row = _$7(r);
				if (row == bandStartRow) {
					begin = r;
					break;
				}
			}
		} else {
			// sourceRow is reused here as the remaining-step counter and no longer holds the
			// source row.
			sourceRow = count.intValue();
			if (sourceRow > 0) {
				begin = rowCount;
				for (int r = begCursor + 1; r < rowCount; ++r) {
					int row = _$7(r);
					if (row == currRow) {
						sourceRow--;
						if (sourceRow == 0) {
							begin = r;
							break;
						}
					} else if (row > bandStartRow && row <= bandEndRow) {
						continue;
					} else {
						break;
					}
				}
				
				// A positive start offset past the last instance in the group returns null.
				if (begin == rowCount) {
					return null;
				}
			} else if (sourceRow < 0) {
				// A negative start offset that runs out of earlier instances stops at the earliest
				// one found instead of failing. For example, -5 with only two earlier instances
				// begins at the second one back.
				begin = begCursor;
				for (int r = begCursor - 1; r > 0; --r) {
					int row = _$7(r);
					if (row == currRow) {
						begin = r;
						sourceRow++;
						if (sourceRow == 0) break;
					} else if (row == bandStartRow) {
						break;
					}
				}
			} else {
				begin = begCursor;
			}
		}
		
		// 计算结尾cursor的坐标
		int end;
		if (count1 == null) {
			end = rowCount;
			for (int r = begCursor + 1; r < rowCount; ++r) {
				int row = _$7(r);
				if (row > bandStartRow && row <= bandEndRow) {
					continue;
				} else {
					end = r;
					break;
				}
			}
		} else {
			sourceRow = count1.intValue();
			if (sourceRow > 0) {
				// 从前向后数
				end = begCursor;
				for (int r = begCursor + 1; r < rowCount; ++r) {
					int row = _$7(r);
					if (row == currRow) {
						end = r;
						sourceRow--;
						if (sourceRow == 0) break;
					} else if (row > bandStartRow && row <= bandEndRow) {
						continue;
					} else {
						break;
					}
				}
			} else if (sourceRow < 0) {
				// A negative end offset with too few earlier instances returns null. A positive
				// end offset is clamped to the last instance instead.
				end = 0;
				for (int r = begCursor - 1; r > 0; --r) {
					int row = _$7(r);
					if (row == currRow) {
						sourceRow++;
						if (sourceRow == 0) {
							end = r;
							break;
						}
					} else if (row == bandStartRow) {
						break;
					}
				}
				
				if (end == 0) {
					return null;
				}
			} else {
				end = begCursor;
			}
		}

		// The row range may include band heads or other source rows. The identity filter on the
		// source cell keeps only expansions of curr. Example: count = -2 and count1 = 1 collect
		// two earlier instances, center and one later instance.
		Sequence sequence = new Sequence();
		int col = curr.getCol();
		if (val) {
			// 返回单元格序列
			for (int r = begin; r <= end; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				if (current.getSourceCell() == curr) {
					sequence.add(current);
				}
			}
		} else {
			// 返回值序列
			for (int r = begin; r <= end; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				if (current.getSourceCell() == curr) {
					sequence.add(current.getValue());
				}
			}
		}
		
		return sequence;
	}
	
	/**
	 * 取得父格initCell所在组中，与curr偏移count ~ count1之间的格的序列
	 * @param curr 基准格
	 * @param count 起始的偏移值
	 * @param count1 结束的偏移值
	 * @param initCell curr所在组的父格
	 * @param val true：返回格子序列，false：返回值序列
	 * @return
	 */
	public Sequence moves(NormalCell curr, Number count, Number count1, CalcNormalCell initCell, boolean val) {
		int currRow = curr.getRow();
		int sourceRow = initCell.getSourceRow();
		if (!isParent(sourceRow, currRow)) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		// 中心seq
		CalcNormalCell center = getCell(curr, _$4);		// 相对当前格的curr
		if (center == null) return null;
		// Offsets here are 1-based positions within initCell's group, not row distances from
		// center.
		int centerSeq = getCellSeq(center, initCell.getSourceCell());
		
		// 计算count起始位置
		int begin;
		if (count == null) {
			// 从第一个开始
			begin = 1;
		} else {
			begin = centerSeq + count.intValue();
			// A start before the first instance is clamped to position 1.
			if (begin < 1) {
				// 第一个
				begin = 1;
			}
		}
		
		// 计算count1结束位置
		int end;
		if (count1 == null) {
			// A null end offset means no upper bound; the scan then ends at the band boundary.
			end = Integer.MAX_VALUE;		// 最后一个
		} else {
			end = centerSeq + count1.intValue();
			// An empty range yields null, not an empty sequence.
			if (end < begin) 
				return null;
		}
		
		Band bandx = _$13.getBand(sourceRow);
		int bandStartRow = bandx.start;
		int bandEndRow = bandx.end;
		
		// 开始行
		int startRow;
		if (sourceRow < currRow) {
			startRow = initCell.getRow() + 1;
		} else {
			startRow = _$3(initCell.getRow(), bandStartRow, bandEndRow) + 1;
		}
		
		// 找出{begspan,begspan+1,.., centerSeq, .., endspan-1,endspan}的序列
		int currCount = 0;				// 当前行循环到的格子的位置
		Sequence sequence = new Sequence();
		int col = curr.getCol();
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		if (val) {
			// 返回单元格序列
			for (int r = startRow; r < rowCount; ++r) {
				int row = _$7(r);
				if (row == currRow) {
					// currCount numbers each instance of curr's row as it is met. Positions before
					// begin are skipped, and the scan stops once past end.
					if (++currCount < begin) continue;
					if (currCount > end) {
						return sequence;
					}
					
					sequence.add(cells.get(r, col));
				} else if (row > bandStartRow && row <= bandEndRow) {
					continue;
				} else {
					return sequence;
				}
			}
		} else {
			// 返回值序列
			for (int r = startRow; r < rowCount; ++r) {
				int row = _$7(r);
				if (row == currRow) {
					if (++currCount < begin) continue;
					if (currCount > end) {
						return sequence;
					}
					
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current.getValue());
				} else if (row > bandStartRow && row <= bandEndRow) {
					continue;
				} else {
					return sequence;
				}
			}
		}

		return sequence;
	}
	
	/**
	 * 取从起始格到当前格的值序列
	 * @param beginCell 起始格
	 * @param initCell 当前格，相对起始格的位置
	 * @return
	 */
	public Sequence getCellValues(CalcNormalCell beginCell, CalcNormalCell initCell) {
		int sourceRow1 = beginCell.getSourceRow();
		int sourceRow2 = initCell.getSourceRow();
		
		int currCol;
		int ssRow;
		// Values come from the column and source row of whichever cell is nested deeper. The range
		// is inclusive of both ends, and the order follows the direction from beginCell to
		// initCell.
		if (_$13.getRowLevel(sourceRow1) < _$13.getRowLevel(sourceRow2)) {
			ssRow = sourceRow2;					// 层次较深的格子的源行
			currCol = initCell.getCol();
		} else {
			ssRow = sourceRow1;
			currCol = beginCell.getCol();
		}
		
		Matrix cells = _$12;
		Sequence sequence = new Sequence();
		int row0 = beginCell.getRow();
		int row = initCell.getRow();
		if (row0 < row) {
			for (int r = row0; r <= row; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current.getValue());
				}
			}
		} else {
			for (int r = row0; r >= row; --r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current.getValue());
				}
			}
		}
		
		return sequence;
	}
	
	/**
	 * 取从起始格到当前格的序列
	 * @param beginCell 起始格
	 * @param initCell 当前格，相对起始格的位置
	 * @return 单元格序列
	 */
	public Sequence getCells(CalcNormalCell beginCell, CalcNormalCell initCell) {
		int sourceRow1 = beginCell.getSourceRow();
		int sourceRow2 = initCell.getSourceRow();
		
		int currCol;
		int ssRow;
		if (_$13.getRowLevel(sourceRow1) < _$13.getRowLevel(sourceRow2)) {
			ssRow = sourceRow2;					// 层次较深的格子的源行
			currCol = initCell.getCol();
		} else {
			ssRow = sourceRow1;
			currCol = beginCell.getCol();
		}
		
		Matrix cells = _$12;
		Sequence sequence = new Sequence();
		int row0 = beginCell.getRow();
		int row = initCell.getRow();
		if (row0 < row) {
			for (int r = row0; r <= row; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current);
				}
			}
		} else {
			for (int r = row0; r >= row; --r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current);
				}
			}
		}
		
		return sequence;
	}
	
	/**
	 * 得到顺序位置，依据顺序表规则，第一格为1，一次类推
	 * @param source 需要计算的格
	 * @param curr 当前格，可以使null
	 * @return
	 */
	public int getCellSeq(CalcNormalCell source, NormalCell curr) {
		if (curr == null) {
			return getCellSeq(source);
		}
		
		Band band = _$13.getBand(curr.getRow());

		int sourceRow = source.getSourceRow(); 
		int bandStartRow = band.start;	// 当前组的父格
		// source must belong to curr's band, otherwise an exception is thrown.
		if (sourceRow <= bandStartRow || sourceRow > band.end) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		// The position is 1 plus the number of earlier instances found after the band head. For
		// example, two earlier instances give 3.
		int seq = 1;

		// 比当前格小的格
		for (int r = source.getRow() - 1; r > 0; --r) {
			int row = _$7(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				// 遇到当前组的组头就停止了
				return seq;
			}
		}
		
		// Reached only if the scan passes row 1 without meeting the band head.
		throw new RuntimeException();
	}
	
	/**
	 * 根据格子取到当前行同组的所有格子中的顺序
	 * @param cell
	 * @return
	 */
	public int getCellSeq(CalcNormalCell cell) {
		int sourceRow = cell.getSourceRow(); 
		int seq = 1;
		
		int currSourceRow = _$4.getSourceRow();
		
		// 取出当前行同组的父行
		int bandStartRow;
		// If the current cell's band contains cell, stop at that band's start row. Otherwise stop
		// at the row just before cell's own band start. Unlike the two-argument form, a missing
		// stop row just counts up to row 1.
		if (isParent(currSourceRow, sourceRow)) {
			bandStartRow = _$13.getBandStartRow(currSourceRow);
		} else {
			bandStartRow = _$13.getBandStartRow(sourceRow) - 1;
		}
				
		// 比当前格小的格
		for (int r = cell.getRow() - 1; r > 0; --r) {
			int row = _$7(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				break;
			}
		}
		
		return seq;
	}
	
	/**
	 * 得到包含格子cell的同组中总共的格子数量
	 * @param cell 需要计算的格
	 * @param curr 当前格，可以为null
	 * @return
	 */
	public int getCellCount(CalcNormalCell cell, NormalCell curr) {
		if (curr == null) {
			return getCellCount(cell);
		}
		
		Band band = _$13.getBand(curr.getRow());

		int sourceRow = cell.getSourceRow(); 
		int bandStartRow = band.start;	// 当前组的父格
		int bandEndRow = band.end;
		if (sourceRow <= bandStartRow || sourceRow > bandEndRow) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		int seq = 1;

		// 比当前格小的格
		int row0 = cell.getRow();
		for (int r = row0 - 1; r > 0; --r) {
			int row = _$7(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				// 遇到当前组的组头就停止了
				break;
			}
		}

		// 比当前格大的格
		int rowCount = getRowCount();
		// Later rows of the same band that come from other source rows are passed over. The count
		// stops at the first row outside the band.
		for (int r = row0 + 1; r <= rowCount; ++r) {
			int row = _$7(r);
			if (row == sourceRow) {
				seq++;
			} else if (row > bandStartRow && row <= bandEndRow) {
			
			} else {
				break;
			}
		}
		
		return seq;
	}
	
	/**
	 * 根据格子取到当前行同组的所有格子的数量
	 * @param cell
	 * @return
	 */
	public int getCellCount(CalcNormalCell cell) {
		int sourceRow = cell.getSourceRow(); 

		int currSourceRow = _$4.getSourceRow();
		
		// 取出当前行同组的父行
		Band band;
		if (isParent(currSourceRow, sourceRow)) {
			band = _$13.getBand(currSourceRow);
		} else {
			int bandStart = _$13.getBandStartRow(sourceRow);
			// A cell in the first band has no enclosing parent group and counts as 1.
			if (bandStart == 1) {
				return 1;
			}
			band = _$13.getBand(bandStart - 1);
		}
	
		int bandStartRow = band.start;
		int bandEndRow = band.end;
				
		int seq = 1;

		// 比当前格小的格
		int row0 = cell.getRow();
		for (int r = row0 - 1; r > 0; --r) {
			int row = _$7(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				break;
			}
		}
		
		// 比当前格大的格
		int rowCount = getRowCount();
		for (int r = row0 + 1; r <= rowCount; ++r) {
			int row = _$7(r);
			if (row == sourceRow) {
				seq++;
			} else if (row > bandStartRow && row <= bandEndRow) {
			
			} else {
				break;
			}
		}
		
		return seq;
	}

	/**
	 * 取与指定行源行相同的所有行的行号
	 * @param row 行号
	 * @return 行号数组
	 */
	public int[] getSiblingRows(int row) {
		int sourceRow = _$7(row);
		IntArrayList list = new IntArrayList();
		int rowCount =getRowCount();
		for (int i = 1; i <= rowCount; ++i) {
			if (_$7(i) == sourceRow) {
				list.addInt(i);
			}
		}
		return list.toIntArray();
	}	

	// 重置所有单元格
	private void _$2() {
		int rowCount = getRowCount();
		int colCount = getColCount();
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				getCalcCell(r, c).reset();
			}
		}
	}
	
	// 计算前的准备，只做一次
	private void _$1() {
		// Parameters are put into the context only once per instance, even across repeated
		// calculate() calls. The flag is set last, so if either step throws, the next call
		// retries.
		if (_$1) return;
		
		// 把参数和变量设置到上下文中
		_$13.setParamToContext();
		
		_$13.prepareCalculate();
		
		_$1 = true;
	}
	
	/**
	 * 执行计算
	 */
	public void calculate() {
		_$1();
		// Every cell is reset before any cell is calculated, so no value from an earlier run is
		// left when cells compute.
		_$2();

		int rowCount = getRowCount();
		int colCount = getColCount();
		// Cells are calculated row by row, left to right within each row.
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				getCalcCell(r, c).calculate();
			}
		}
	}
	
	// 取行对应的源行号
	int _$7(int row) {
		return ((CalcRowCell)getRowCell(row)).getSourceRow();
	}
	
	// 从startRow开始重设行单元格和普通单元格的行号
	private void _$6(int startRow) {
		Matrix cells = _$12;
		int rowCount = cells.getRowSize();
		int colCount = cells.getColSize();
		// Column 0 holds the row cell and columns from 1 hold normal cells. Both get the matrix
		// row number, starting at startRow.
		for (int r = startRow; r < rowCount; ++r) {
			((IRowCell)cells.get(r, 0)).setRow(r);
			for (int c = 1; c < colCount; ++c) {
				((INormalCell)cells.get(r, c)).setRow(r);
			}
		}
	}
}
