/*
 * Splits an expanded sheet into print pages, first by width into column ranges and then by height
 * or by a fixed row count into row ranges. Merged cells are kept whole on one page, and group
 * header and tail rows or columns are repeated on each page that needs them. createPages is the
 * entry point: it runs computeRepeatRegions, which fills the span tables, the edge repeat blocks
 * and the per-source header and tail tables that every later step reads. Layout builds one
 * PageRange at a time from the next unplaced row or column, charging it against the remaining
 * height, width or row budget. A shared levels array, indexed by source row or column, carries the
 * expanded position of each current header or tail copy from one page to the next.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.Pager;
import com.brirotec.cellset.common.PagerInfo;
import com.brirotec.common.Area;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.resources.ReportMessage;

import java.util.ArrayList;
import java.util.List;

public class PaperPager extends Pager {
	private SheetEngine engine;
	private PagerInfo pagerInfo;

	// 以下属性在computeRepeatRegions时得到计算
	private int[] rowEnds;
	/**
	 * colEnds[c] is, for source column c, the last source column reached by merged cells starting
	 * at c or chained from it; rowEnds holds the same for rows. Index 0 is unused, and colSpanEnd
	 * and rowSpanEnd read these arrays.
	 */
	private int[] colEnds;
	/**
	 * Total height of the visible repeat-flagged rows in the leading block of type 1, 3 or 5 rows;
	 * layoutRowPages reserves it on every page after the first.
	 */
	private float topRepeatHeight;
	/**
	 * Height of the visible repeat-flagged rows in the trailing block of type 2, 4 or 6 rows;
	 * layoutRowPages reserves it on the first page and on every later page.
	 */
	private float bottomRepeatHeight;
	/**
	 * Widths of the visible repeat-flagged columns in the leading type 5 block and the trailing
	 * type 6 block; splitColumnPages reserves only the right width on the first column page and
	 * both widths on later ones.
	 */
	private float leftRepeatWidth;
	private float rightRepeatWidth;
	/**
	 * Expanded indices of the repeat-flagged edge rows and columns. The bottom and right lists are
	 * filled by scanning from the end, so element 0 is the highest-numbered such row or column.
	 */
	private int[] topRepeatRows;
	private int[] bottomRepeatRows;
	private int[] leftRepeatCols;
	private int[] rightRepeatCols;
	/**
	 * Indexed by source row or column: the source indices of the group headers (or tails) to
	 * repeat on a page whose first row or column comes from that source. A null entry means there
	 * are none.
	 */
	private int[][] rowHeaderRepeats;
	private int[][] rowTailRepeats;
	private int[][] colHeaderRepeats;
	private int[][] colTailRepeats;
	/**
	 * Expanded bounds of the data between the leading and trailing edge blocks;
	 * layoutRowPagesByRows starts and ends its paging against these bounds.
	 */
	private Area pageArea;

	/**
	 * Row PageRanges from the last layout, in order; getPageCount returns its size.
	 */
	private List pages = new ArrayList();
	private int currentPageNo;

	/**
	 * Only stores its inputs; nothing is computed until createPages runs.
	 */
	public PaperPager(SheetEngine engine, PagerInfo pagerInfo) {
		this.engine = engine;
		this.pagerInfo = pagerInfo;
	}

	public SheetEngine getSheetEngine() {
		return engine;
	}

	public int getPageCount() {
		return pages.size();
	}

	public int getXPageCount() {
		return 1;
	}

	public int getYPageCount() {
		return 1;
	}

	public int getCurrentPageNo() {
		return currentPageNo;
	}

	// 根据集算器的规则计算横切的污染区域，取值结果仍然以展开后的格为单位。其它系列方法的计算则以物理格为单位
	private void computeRepeatRegions() {
		// Works in three passes: merge spans per source row and column, edge repeat blocks over
		// the expanded rows and columns, then header and tail lists per source row and column
		// inside the data area. All results go into fields that the layout methods read, so this
		// must run before any of them.
		SheetEngine engine = this.engine;
		DataSheet ds = engine.getDataSheet();
		int rowCount = ds.getRowCount();
		int colCount = ds.getColCount();

		// 计算行污染区域
		int[] rowEnds = new int[rowCount + 1];
		// rowEnds is 1-based. Each row starts as its own end and is widened by every non-null,
		// non-split cell at that position, over all the rows that cell covers.
		this.rowEnds = rowEnds;
		for (int row = 1; row <= rowCount; row++) {
			if (rowEnds[row] < row) {
				rowEnds[row] = row;
			}
			for (int col = 1; col <= colCount; col++) {
				NormalCell nc = ds.getNormalCell(row, col);
				if (nc == null || nc.isSplitted()) {
					continue;
				}
				int endRow = nc.getEndRow();
				for (int i = row; i <= endRow; i++) {
					if (rowEnds[i] < endRow) {
						rowEnds[i] = endRow;
					}
				}
			}
		}

		// The backward pass chains overlapping spans: rowEnds[row] takes the end of its own end
		// row, which is already final because that row is not lower. Example: merges over rows 1-2
		// and 2-4 give {2,4,4,4} after the first pass, and here rowEnds[1] becomes rowEnds[2] = 4.
		for (int row = rowCount; row > 0; row--) {
			if (rowEnds[row] < rowEnds[rowEnds[row]]) {
				rowEnds[row] = rowEnds[rowEnds[row]];
			}
		}

		// 计算列污染区域
		int[] colEnds = new int[colCount + 1];
		this.colEnds = colEnds;
		for (int col = 1; col <= colCount; col++) {
			if (colEnds[col] < col) {
				colEnds[col] = col;
			}
			for (int row = 1; row <= rowCount; row++) {
				NormalCell nc = ds.getNormalCell(row, col);
				if (nc == null || nc.isSplitted()) {
					continue;
				}
				int endCol = nc.getEndCol();
				for (int i = col; i <= endCol; i++) {
					if (colEnds[i] < endCol) {
						colEnds[i] = endCol;
					}
				}
			}
		}

		// Same chaining as for rows, so a span that ends inside another span extends to that
		// span's end.
		for (int col = colCount; col > 0; col--) {
			if (colEnds[col] < colEnds[colEnds[col]]) {
				colEnds[col] = colEnds[colEnds[col]];
			}
		}

		// 构建后，在重复行top、bottom、重复列left、right的过程
		int rc = engine.getRowCount();
		int cc = engine.getColCount();

		int beginRow = 1;
		int endRow = rc;
		int beginCol = 1;
		int endCol = cc;
		topRepeatHeight = 0;
		bottomRepeatHeight = 0;
		leftRepeatWidth = 0;
		rightRepeatWidth = 0;
		IntArrayList topRows = new IntArrayList();
		IntArrayList bottomRows = new IntArrayList();
		IntArrayList leftCols = new IntArrayList();
		IntArrayList rightCols = new IntArrayList();

		// 行top
		for (int row = 1; row <= rc; row++) {
			ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
			byte rt = erc.getType();
			if (rt == 1 || rt == 3 || rt == 5) {
				if (erc.isRepeatPerPage()) {
					topRepeatHeight += visibleRowHeight(row);
					topRows.addInt(row);
				}
			} else {
				beginRow = row;
				break;
			}
		}

		// 行bottom
		for (int row = rc; row > 0; row--) {
			ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
			byte rt = erc.getType();
			if (rt == 2 || rt == 4 || rt == 6) {
				if (erc.isRepeatPerPage()) {
					bottomRepeatHeight += visibleRowHeight(row);
					bottomRows.addInt(row);
				}
			} else {
				endRow = row;
				break;
			}
		}

		// 列left
		for (int col = 1; col <= cc; col++) {
			ExtColCell ecc = (ExtColCell) engine.getColCell(col);
			byte ct = ecc.getType();
			if (ct == 5) {
				if (ecc.isRepeatPerPage()) {
					leftRepeatWidth += visibleColWidth(col);
					leftCols.addInt(col);
				}
			} else {
				beginCol = col;
				break;
			}
		}

		// 列right
		for (int col = cc; col > 0; col--) {
			ExtColCell ecc = (ExtColCell) engine.getColCell(col);
			byte ct = ecc.getType();
			if (ct == 6) {
				if (ecc.isRepeatPerPage()) {
					rightRepeatWidth += visibleColWidth(col);
					rightCols.addInt(col);
				}
			} else {
				endCol = col;
				break;
			}
		}

		// 需要分页的数据区
		pageArea = new Area(beginRow, beginCol, endRow, endCol);

		// 展开的横切格
		if (topRows.size() > 0) {
			topRepeatRows = topRows.toIntArray();
		}

		if (bottomRows.size() > 0) {
			bottomRepeatRows = bottomRows.toIntArray();
		}

		if (leftCols.size() > 0) {
			leftRepeatCols = leftCols.toIntArray();
		}

		if (rightCols.size() > 0) {
			rightRepeatCols = rightCols.toIntArray();
		}

		// 解析数据范围内的每个组的重复头、重复尾格，为加速分页时的重复头、尾查找
		rowHeaderRepeats = new int[rowCount + 1][];
		rowTailRepeats = new int[rowCount + 1][];
		colHeaderRepeats = new int[colCount + 1][];
		colTailRepeats = new int[colCount + 1][];

		// 计算行组
		IntArrayList rows = new IntArrayList();
		// Translates the expanded data-area bounds into source rows and columns; beginCol and
		// endCol are reused to hold the source values.
		int begin = ((ExtRowCell) engine.getRowCell(beginRow)).getSourceRow();
		int end = ((ExtRowCell) engine.getRowCell(endRow)).getSourceRow();
		beginCol = ((ExtColCell) engine.getColCell(beginCol)).getSourceCol();
		endCol = ((ExtColCell) engine.getColCell(endCol)).getSourceCol();

		// For each source row, rows first collects the group headers still open before it and then
		// the group tails after it. Only rows whose level is at most this row's level are
		// considered.
		for (int row = begin; row <= end; row++) {
			int level = ds.getRowCell(row).getLevel();
			rows.clear();

			// 找重复头行
			for (int i = begin; i < row; i++) {
				RowCell dr = (RowCell) ds.getRowCell(i);
				int l = dr.getLevel();

				if (l <= level) {
					// A type 7 row first drops trailing entries of the same level and group level
					// that are not directly above it, then adds itself if it is repeat-flagged.
					// Example: with entries 3 and 4 of one group, row 4 kept 3 because they are
					// adjacent, but a later row 9 of that group drops both, leaving [9].
					if (dr.getType() == 7) {
						int sgLevel = dr.getGroupLevel();
						for (int k = rows.size() - 1; k >= 0; k--) {
							RowCell dr2 = (RowCell) ds
									.getRowCell(rows.getInt(k));
							if (dr2.getLevel() != l
									|| dr2.getGroupLevel() != sgLevel) {
								break;
							}

							// 一个组，只保留第一行head标识
							if (i - dr2.getRow() > 1) {
								rows.removeIntAt(k);
							} else {
								break;
							}
						}

						if (dr.isRepeatPerPage()) {
							rows.addInt(i);
						}
					} else if (dr.getType() == 8) {
						// 清除重复头的方法
						for (int k = rows.size() - 1; k >= 0; k--) {
							RowCell dr2 = (RowCell) ds
									.getRowCell(rows.getInt(k));

							if (dr2.getLevel() >= l) {
								rows.removeIntAt(k);
							} else {
								break;
							}
						}
					}
				}
			}

			if (rows.size() > 0) {
				rowHeaderRepeats[row] = rows.toIntArray();
			}
			rows.clear();

			// 找重复尾行
			for (int i = row + 1; i <= end; i++) {
				RowCell dr = (RowCell) ds.getRowCell(i);
				int l = dr.getLevel();

				if (l <= level) {
					if (dr.isMasterRow()) {
						i += ds.getMasterRowSpan(i) - 1;
					} else if (dr.getType() == 8) {
						// 一个组，后续行会覆盖以前加入的行标识
						if (rows.size() > 0) {
							int lastRow = rows.getInt(rows.size() - 1);
							RowCell dr2 = (RowCell) ds.getRowCell(lastRow);
							if (dr2.getLevel() == l
									&& dr2.getGroupLevel() == dr
											.getGroupLevel()) {
								if (i - dr2.getRow() > 1) {
									continue;
								}
							}
						}

						if (dr.isRepeatPerPage()) {
							rows.addInt(i);
						}
					}
				}
			}

			if (rows.size() > 0) {
				rowTailRepeats[row] = rows.toIntArray();
			}
		}

		// 计算列组：同行组，按源列号记下每列的重复头列、重复尾列
		for (int col = beginCol; col <= endCol; col++) {
			int level = ds.getColCell(col).getLevel();
			rows.clear();

			for (int i = beginCol; i < col; i++) {
				ColCell dc = (ColCell) ds.getColCell(i);
				int l = dc.getLevel();
				if (l > level) {
					continue;
				}
				if (dc.getType() == 7) {
					for (int k = rows.size() - 1; k >= 0; k--) {
						ColCell dc2 = (ColCell) ds.getColCell(rows.getInt(k));
						// This is the row pass's pop condition turned into a break: stop at a
						// different level or group level, or at a column directly to the left.
						if (dc2.getLevel() != l || dc2.getGroupLevel() != dc.getGroupLevel() || i - dc2.getCol() <= 1) {
							break;
						}
						rows.removeIntAt(k);
					}
					if (dc.isRepeatPerPage()) {
						rows.addInt(i);
					}
				} else if (dc.getType() == 8) {
					// Pops every trailing entry whose level is at least this column's level.
					while (rows.size() > 0 && ((ColCell) ds.getColCell(rows.getInt(rows.size() - 1))).getLevel() >= l) {
						rows.removeIntAt(rows.size() - 1);
					}
				}
			}

			if (rows.size() > 0) {
				colHeaderRepeats[col] = rows.toIntArray();
			}
			rows.clear();

			for (int i = col + 1; i <= endCol; i++) {
				ColCell dc = (ColCell) ds.getColCell(i);
				int l = dc.getLevel();
				if (l > level) {
					continue;
				}
				// A master column at this level or above moves the loop past its span.
				if (dc.isMasterCol()) {
					i += ds.getMasterColSpan(i) - 1;
				} else if (dc.getType() == 8) {
					if (rows.size() > 0) {
						ColCell dc2 = (ColCell) ds.getColCell(rows.getInt(rows.size() - 1));
						if (dc2.getLevel() == l && dc2.getGroupLevel() == dc.getGroupLevel() && i - dc2.getCol() > 1) {
							continue;
						}
					}
					if (dc.isRepeatPerPage()) {
						rows.addInt(i);
					}
				}
			}

			if (rows.size() > 0) {
				colTailRepeats[col] = rows.toIntArray();
			}
		}
	}

	/**
	 * PageFormat reports points (1/72 inch). Unit 1 converts to millimetres, unit 2 to inches, and
	 * any other unit returns points unchanged. Example: 595 points become 595 × 25.4 / 72 ≈ 209.9
	 * mm, or about 8.26 in. An infinite width is returned as is, so callers can test for it.
	 */
	private float imageableWidth() {
		double width = pagerInfo.getPageFormat().getImageableWidth();
		if (width == Double.POSITIVE_INFINITY) {
			return (float) width;
		}

		byte unit = engine.getDataSheet().getUnit();
		if (unit == 1) {
			// 毫米
			return (float) width * 25.4f / 72;
		} else if (unit == 2) {
			// 英寸
			return (float) width / 72;
		} else {
			return (float) width;
		}
	}

	/**
	 * Same conversion as imageableWidth, applied to the height.
	 */
	private float imageableHeight() {
		double height = pagerInfo.getPageFormat().getImageableHeight();
		if (height == Double.POSITIVE_INFINITY) {
			return (float) height;
		}

		byte unit = engine.getDataSheet().getUnit();
		if (unit == 1) {
			// 毫米
			return (float) height * 25.4f / 72;
		} else if (unit == 2) {
			// 英寸
			return (float) height / 72;
		} else {
			return (float) height;
		}
	}

	/**
	 * A hidden column counts as zero width, so it takes no page space.
	 */
	private float visibleColWidth(int col) {
		ExtColCell ecc = (ExtColCell) engine.getColCell(col);
		return ecc.isVisible() ? ecc.getWidth() : 0;
	}

	private float visibleRowHeight(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.isVisible() ? erc.getHeight() : 0;
	}

	/**
	 * Row-count counterpart of visibleRowHeight: 1 for a visible row and 0 for a hidden one, used
	 * by the row-count layout.
	 */
	private int visibleRowCount(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.isVisible() ? 1 : 0;
	}

	private byte colType(int col) {
		ExtColCell ecc = (ExtColCell) engine.getColCell(col);
		return ecc.getType();
	}

	private byte rowType(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.getType();
	}

	private int colLevel(int col) {
		ExtColCell ecc = (ExtColCell) engine.getColCell(col);
		return ecc.getLevel();
	}

	private int rowLevel(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.getLevel();
	}

	private int colSourceCol(int col) {
		ExtColCell ecc = (ExtColCell) engine.getColCell(col);
		return ecc.getSourceCol();
	}

	private int rowSourceRow(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.getSourceRow();
	}

	/**
	 * Looks up by source column, so every expanded copy of a column shares one header list;
	 * returns null when there is none.
	 */
	private int[] colHeadersOf(int col) {
		return colHeaderRepeats[colSourceCol(col)];
	}

	private int[] rowHeadersOf(int row) {
		return rowHeaderRepeats[rowSourceRow(row)];
	}

	private int[] colTailsOf(int col) {
		return colTailRepeats[colSourceCol(col)];
	}

	private int[] rowTailsOf(int row) {
		return rowTailRepeats[rowSourceRow(row)];
	}

	private boolean isColRepeat(int col) {
		ExtColCell ecc = (ExtColCell) engine.getColCell(col);
		return ecc.isRepeatPerPage();
	}

	private boolean isRowRepeat(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.isRepeatPerPage();
	}

	private boolean isColBreak(int col) {
		ExtColCell ecc = (ExtColCell) engine.getColCell(col);
		return ecc.isBreakPage();
	}

	private boolean isRowBreak(int row) {
		ExtRowCell erc = (ExtRowCell) engine.getRowCell(row);
		return erc.isBreakPage();
	}

	/**
	 * Returns the expanded column that ends the merge span starting at col. If the span is only
	 * this source column, that is col itself; otherwise it is the first later expanded column
	 * whose source is colEnds of this source. Example: col 5 from source 2 with colEnds[2] = 4
	 * returns the next expanded column from source 4. Throws RuntimeException when no such column
	 * follows.
	 */
	private int colSpanEnd(int col) {
		int sc = colSourceCol(col);
		int ec = colEnds[sc];

		if (ec == sc) {
			return col;
		}

		SheetEngine engine = this.engine;
		int cc = engine.getColCount();
		for (int i = col + 1; i <= cc; i++) {
			ExtColCell ecc = (ExtColCell) engine.getColCell(i);
			if (ecc.getSourceCol() == ec)
				return i;
		}

		throw new RuntimeException();
	}

	/**
	 * Row version of colSpanEnd; buildRowPage and buildRowPageByCount use it to keep a merged
	 * block on one page.
	 */
	private int rowSpanEnd(int row) {
		int sr = rowSourceRow(row);
		int er = rowEnds[sr];

		if (er == sr) {
			return row;
		}

		SheetEngine engine = this.engine;
		int rc = engine.getRowCount();
		for (int i = row + 1; i <= rc; i++) {
			ExtRowCell erc = (ExtRowCell) engine.getRowCell(i);
			if (erc.getSourceRow() == er)
				return i;
		}

		throw new RuntimeException();
	}

	private void linkPages(PageRange page1, PageRange page2, boolean colRepeat,
			boolean rowRepeat, boolean withBorder1, boolean withBorder2) {
	}

	/**
	 * computeRepeatRegions must run first because all of the layout reads its fields. Layout then
	 * runs only for a non-zero pager style and only when the height is finite or the column count
	 * is not 1; an infinite height with one column leaves pages unchanged.
	 */
	public void createPages() {
		computeRepeatRegions();
		short cols = pagerInfo.getTableColumnNum();

		if (pagerInfo.getPagerStyle() != 0
				&& (imageableWidth() != Float.POSITIVE_INFINITY
						|| imageableHeight() != Float.POSITIVE_INFINITY || cols != 1)) {
			if (imageableHeight() == Float.POSITIVE_INFINITY && cols == 1) {
				return;
			}
			layoutPages();
		}
	}

	/**
	 * Clears earlier pages and runs splitColumnPages, so a width that is too narrow raises its
	 * error first. Rows are then paged by height for style 2 and by getRowNumPerPage for any other
	 * style.
	 */
	private void layoutPages() {
		pages.clear();
		int rc = engine.getRowCount();
		PageRange[] pageRanges = splitColumnPages();
		int columnPageCount = pageRanges.length;

		if (pagerInfo.getPagerStyle() == 2) {
			float pageHeight = imageableHeight();

			// 分栏时每栏同样按页高分行，如同按行数分页
			layoutRowPages(pageHeight); // 分页高度
		} else {
			layoutRowPagesByRows(pagerInfo.getRowNumPerPage()); // 分行数
		}
	}

	/**
	 * levels is created fresh for this pass and shared by every page built in it. A negative
	 * pageHeight means the two edge repeat blocks alone exceed the page.
	 */
	private void layoutRowPages(float angingHeight) {
		PageRange[] cpr = splitColumnPages();
		SheetEngine engine = this.engine;
		int rc = engine.getRowCount();
		int[] levels = new int[engine.getDataSheet().getRowCount() + 1];
		float pageHeight = angingHeight - topRepeatHeight - bottomRepeatHeight;

		if (pageHeight < 0) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.pageRowOutofHeight"));
		}

		// The first page starts at row 1 and so holds the top block as ordinary rows; only the
		// bottom block is reserved on it.
		PageRange pr = buildRowPage(1, levels, angingHeight - bottomRepeatHeight);
		pages.add(pr);
		// brmr is the row before bottomRepeatRows[0], or rc when that array is null. Example: rc =
		// 100 with repeat rows 99 and 100 at the bottom gives [100, 99] and brmr = 99. A page
		// ending at or past brmr is stretched to 100.
		int brmr = bottomRepeatRows == null ? rc : bottomRepeatRows[0] - 1;
		int r = pr.getEnd() + 1;
		while(r <= rc){
			pr = buildRowPage(r, levels, pageHeight);
			pages.add(pr);
			if (pr.getEnd() >= brmr) {
				pr.setEnd(rc);
				break;
			}
			r = pr.getEnd() + 1;
		}
	}

	/**
	 * Pages by row count. The first page is counted from the first data row and then widened to
	 * start at row 1, so the top block sits on page 1 without using its quota. Any page that
	 * reaches the data area's last row is stretched to rc, which puts the bottom block on it.
	 */
	private void layoutRowPagesByRows(int rowsPerPage) {
		PageRange[] cpr = splitColumnPages();
		SheetEngine engine = this.engine;
		int rc = engine.getRowCount();
		int[] levels = new int[engine.getDataSheet().getRowCount() + 1];
		int lastRow = pageArea.getEndRow();
		PageRange pr = buildRowPageByCount(pageArea.getBeginRow(), levels,
				rowsPerPage);
		pr.setStart(1);

		if (pr.getEnd() >= lastRow) {
			pr.setEnd(rc);
		}
		pages.add(pr);
		int r = pr.getEnd() + 1;
		while(r <= rc){
			pr = buildRowPageByCount(r, levels, rowsPerPage);
			pages.add(pr);
			if (pr.getEnd() >= lastRow) {
				pr.setEnd(rc);
				break;
			}
			r = pr.getEnd() + 1;
		}
		
	}

	// 返回 PageRange[]
	private PageRange[] splitColumnPages() {
		// Builds column pages from left to right. The first starts at column 1 with only the right
		// repeat width reserved, and each later page reserves both edge widths. The page that
		// reaches the column before rightRepeatCols[0] is stretched to the last column.
		ArrayList cp = new ArrayList();
		float pageWidth = imageableWidth();
		SheetEngine engine = this.engine;
		int cc = engine.getColCount();
		// levels, indexed by source column, is shared by all column pages in this call, so a
		// header found on one page is reused by the next.
		int[] levels = new int[engine.getDataSheet().getColCount() + 1];

		float angingWidth = pageWidth - leftRepeatWidth - rightRepeatWidth;
		if (angingWidth < 0) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.pageColOutofWidth"));
		}

		// 构建第一页的分页范围对象
		PageRange pr = buildColPage(1, levels, pageWidth - rightRepeatWidth);
		cp.add(pr);

		int brmc = rightRepeatCols == null ? cc : rightRepeatCols[0] - 1;
		int c = pr.getEnd() + 1;
		while(c <= cc){
			pr = buildColPage(c, levels, angingWidth);
			// 构建列分页范围对象
			cp.add(pr);
			if (pr.getEnd() >= brmc) {
				pr.setEnd(cc);
				break;
			}
			c = pr.getEnd() + 1;
		}

		PageRange[] array = new PageRange[cp.size()];
		cp.toArray(array);
		return array;
	}

	// 从数据区的某一列开始构建一个分页范围对象
	private PageRange buildColPage(int col, int[] levels, float angingWidth) {
		// end 0 marks an empty page until a span fits. The group headers and tails due at col are
		// reserved first; if they use all the width, the page cannot hold data and an error is
		// raised.
		PageRange pr = new PageRange(col, 0);
		angingWidth = applyColRepeats(col, levels, pr, angingWidth);
		if (angingWidth <= 0) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.groupColOutofWidth"));
		}

		SheetEngine engine = this.engine;
		int cc = engine.getColCount();
		int lastLevel = colLevel(col);
		// Places whole merge spans. Each span is tried column by column, and if any column
		// overflows, the whole span is left for the next page.
		toNextPage: while (col <= cc) {
			// Snapshot of the reserved tails before this span. Within this class a tails array is
			// replaced rather than written after being set, so restoring this reference undoes the
			// span's tail changes.
			int[] repeatTails = pr.getRepeatGroupTails();
			int spanEnd = colSpanEnd(col);
			for (int c = col; c <= spanEnd; c++) {
				// 标题处理
				byte ct = colType(c);

				// A repeat-flagged type 7 column records itself in levels as the current copy of
				// its source header, so later pages repeat this copy.
				if (ct == 7) {
					// 普通分栏，本页没有重复标题的可能
					if (isColRepeat(c))
						levels[colSourceCol(c)] = c;
					angingWidth -= visibleColWidth(c);
					if (angingWidth < 0)
						break;
				} else if (ct == 8) {
					// 重复分栏，去掉本层头，继续放尾
					if (isColRepeat(c)) {
						levels[colSourceCol(c)] = 0;

						colGroupTailShift(pr);
					} else {
						angingWidth -= visibleColWidth(c);
						if (angingWidth < 0)
							break;
					}
				} else {
					angingWidth -= visibleColWidth(c);
					if (angingWidth < 0)
						break;
				}

				// On a level change at a column other than type 8, the tails of the new column's
				// groups join the reservation, which can push the width below zero.
				int l = colLevel(c);
				if (l == lastLevel)
					continue;

				lastLevel = l;
				if (ct != 8
						&& (angingWidth = applyColTailRepeats(c, levels, pr,
								angingWidth)) < 0)
					break;
			}

			// On overflow the tail reservation goes back to its state before this span, and the
			// page ends without this span.
			if (angingWidth < 0) {
				// 放不下尾行
				pr.setRepeatGroupTails(repeatTails);
				break;
			}

			pr.setEnd(spanEnd);
			// end标志放在split之后，以使end标志在后续重复时应用
			if (isColBreak(spanEnd)) {
				break;
			}

			col = spanEnd + 1;
		}

		// end still 0 means not even the first span fit.
		if (pr.getEnd() < 1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.colOutofWidth"));
		}

		return pr;
	}

	// 从数据区的某一行开始构建一个分页范围对象
	private PageRange buildRowPage(int row, int[] levels, float angingHeight) {
		// Runs the buildColPage procedure over rows and heights: it reserves the headers and tails
		// that are due, places whole spans, records type 7 headers in levels, drops the first tail
		// at a repeat-flagged type 8 row, adds tails on level changes and rolls back on overflow.
		PageRange pr = new PageRange(row, 0);
		angingHeight = applyRowRepeats(row, levels, pr, angingHeight);
		if (angingHeight <= 0) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.groupRowOutofHeight"));
		}

		SheetEngine engine = this.engine;
		int rc = engine.getRowCount();
		int lastLevel = rowLevel(row);
		toNextPage: while (row <= rc) {
			int[] repeatTails = pr.getRepeatGroupTails();
			int spanEnd = rowSpanEnd(row);
			for (int r = row; r <= spanEnd; r++) {
				// 标题处理
				byte rt = rowType(r);

				if (rt == 7) {
					// 普通分组，这里没有重复标题的可能
					if (isRowRepeat(r))
						levels[rowSourceRow(r)] = r;
					angingHeight -= visibleRowHeight(r);
					if (angingHeight < 0)
						break;
				} else if (rt == 8) {
					// 重复分组，去掉本层头，继续放尾
					if (isRowRepeat(r)) {
						// Clearing the cached position of this tail makes the next tail lookup
						// search ahead for the following expanded copy.
						levels[rowSourceRow(r)] = 0;
						rowGroupTailShift(pr);
					} else {
						angingHeight -= visibleRowHeight(r);
						if (angingHeight < 0)
							break;
					}
				} else {
					angingHeight -= visibleRowHeight(r);
					if (angingHeight < 0)
						break;
				}

				int l = rowLevel(r);
				if (l == lastLevel)
					continue;

				lastLevel = l;
				if (rt != 8
						&& (angingHeight = applyRowTailRepeats(r, levels, pr,
								angingHeight)) < 0)
					break;
			}

			if (angingHeight < 0) {
				// 放不下尾行
				pr.setRepeatGroupTails(repeatTails);
				break;
			}

			pr.setEnd(spanEnd);
			// end标志放在split之后，以使end标志在后续重复时应用
			if (isRowBreak(spanEnd)) {
				break;
			}

			row = spanEnd + 1;
		}

		if (pr.getEnd() < 1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.rowOutofHeight"));
		}

		return pr;
	}

	// 从数据区的某一行开始构建一个分页范围对象
	private PageRange buildRowPageByCount(int row, int[] levels, int maxRows) {
		// Same procedure as buildRowPage, but each visible row costs one from maxRows instead of
		// its height; a budget used up by headers and tails raises an error.
		PageRange pr = new PageRange(row, 0);
		int rowCount = applyRowRepeatsByCount(row, levels, pr, maxRows);
		if (rowCount <= 0) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.groupRowOutofCount"));
		}

		SheetEngine engine = this.engine;
		int rc = engine.getRowCount();
		int lastLevel = rowLevel(row);

		toNextPage: while (row <= rc) {
			int[] repeatTails = pr.getRepeatGroupTails();
			int spanEnd = rowSpanEnd(row);
			for (int r = row; r <= spanEnd; r++) {
				// 标题处理
				byte rt = rowType(r);

				if (rt == 7) {
					// 普通分组，这里没有重复标题的可能
					if (isRowRepeat(r))
						levels[rowSourceRow(r)] = r;
					rowCount -= visibleRowCount(r);
					if (rowCount < 0)
						break;
				} else if (rt == 8) {
					// 重复分组，去掉本层头，继续放尾
					if (isRowRepeat(r)) {
						levels[rowSourceRow(r)] = 0;
						rowGroupTailShift(pr);
					} else {
						rowCount -= visibleRowCount(r);
						if (rowCount < 0)
							break;
					}
				} else {
					rowCount -= visibleRowCount(r);
					if (rowCount < 0)
						break;
				}

				int l = rowLevel(r);
				if (l == lastLevel)
					continue;

				lastLevel = l;
				if (rt != 8
						&& (rowCount = applyRowTailRepeatsByCount(r, levels, pr,
								rowCount)) < 0)
					break;
			}

			if (rowCount < 0) {
				// 放不下尾行
				pr.setRepeatGroupTails(repeatTails);
				break;
			}

			pr.setEnd(spanEnd);
			// end标志放在split之后，以使end标志在后续重复时应用
			if (isRowBreak(spanEnd)) {
				break;
			}

			row = spanEnd + 1;
		}

		if (pr.getEnd() < 1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.rowOutofCount"));
		}

		return pr;
	}

	// 应用列标题，返回
	private float applyColRepeats(int col, int[] levels, PageRange pi,
			float angingWidth) {
		// 放check点
		int[] heads = colHeadersOf(col);
		// Each header source maps to the expanded column last recorded for it in levels, and that
		// column's width is charged. On overflow the negative remainder is returned at once, and
		// that list is not stored on the page.
		if (heads != null) {
			int len = heads.length;
			int[] rgHeads = new int[len];

			for (int i = 0; i < len; i++) {
				rgHeads[i] = levels[heads[i]];
				angingWidth -= visibleColWidth(rgHeads[i]);
				if (angingWidth < 0)
					return angingWidth;
			}
			pi.setRepeatGroupHeaders(rgHeads);
		}

		// Tails are resolved to expanded columns: a position cached in levels is used if present;
		// otherwise the first column after col with that source is found and cached. Example:
		// uncached tail source 12, paging from col 30, might find col 41 and set levels[12] = 41.
		int[] tails = colTailsOf(col);
		if (tails != null) {
			int len = tails.length;
			int[] rgTails = new int[len];
			SheetEngine engine = this.engine;
			int cc = engine.getColCount();

			for (int i = 0; i < len; i++) {
				int scol = tails[i];

				int ecol = levels[scol];
				if (ecol < 1) {
					for (int c = col + 1; c <= cc; c++) {
						ExtColCell ecc = (ExtColCell) engine.getColCell(c);
						if (ecc.getSourceCol() == scol) {
							levels[scol] = c;
							ecol = c;
							break;
						}
					}
				}

				rgTails[i] = ecol;
				angingWidth -= visibleColWidth(rgTails[i]);
				if (angingWidth < 0)
					return angingWidth;
			}

			pi.setRepeatGroupTails(rgTails);
		}

		return angingWidth;
	}

	// 应用行标题，返回
	private float applyRowRepeats(int row, int[] levels, PageRange pi,
			float angingHeight) {
		// Row version of applyColRepeats: charges header rows at their last recorded positions,
		// then resolves and charges the tail rows, and returns the height left.
		int[] heads = rowHeadersOf(row);
		// 放check点
		if (heads != null) {
			int len = heads.length;
			int[] rgHeads = new int[len];

			for (int i = 0; i < len; i++) {
				rgHeads[i] = levels[heads[i]];
				angingHeight -= visibleRowHeight(rgHeads[i]);
				if (angingHeight < 0)
					return angingHeight;
			}
			pi.setRepeatGroupHeaders(rgHeads);
		}

		int[] tails = rowTailsOf(row);
		if (tails != null) {
			int len = tails.length;
			int[] rgTails = new int[len];
			SheetEngine engine = this.engine;
			int rc = engine.getRowCount();

			for (int i = 0; i < len; i++) {
				int srow = tails[i];

				int erow = levels[srow];
				if (erow < 1) {
					for (int r = row + 1; r <= rc; r++) {
						ExtRowCell erc = (ExtRowCell) engine.getRowCell(r);
						if (erc.getSourceRow() == srow) {
							levels[srow] = r;
							erow = r;
							break;
						}
					}
				}

				rgTails[i] = erow;
				angingHeight -= visibleRowHeight(rgTails[i]);
				if (angingHeight < 0)
					return angingHeight;
			}

			pi.setRepeatGroupTails(rgTails);
		}

		return angingHeight;
	}

	// 应用行标题，返回
	private int applyRowRepeatsByCount(int row, int[] levels, PageRange pi,
			int rowCount) {
		// Same as applyRowRepeats, but each visible header or tail row costs one from the row
		// budget.
		int[] heads = rowHeadersOf(row);
		// 放check点
		if (heads != null) {
			int len = heads.length;
			int[] rgHeads = new int[len];

			for (int i = 0; i < len; i++) {
				rgHeads[i] = levels[heads[i]];
				rowCount -= visibleRowCount(rgHeads[i]);
				if (rowCount < 0)
					return rowCount;
			}
			pi.setRepeatGroupHeaders(rgHeads);
		}

		int[] tails = rowTailsOf(row);
		if (tails != null) {
			int len = tails.length;
			int[] rgTails = new int[len];
			SheetEngine engine = this.engine;
			int rc = engine.getRowCount();

			for (int i = 0; i < len; i++) {
				int srow = tails[i];

				int erow = levels[srow];
				if (erow < 1) {
					for (int r = row + 1; r <= rc; r++) {
						ExtRowCell erc = (ExtRowCell) engine.getRowCell(r);
						if (erc.getSourceRow() == srow) {
							levels[srow] = r;
							erow = r;
							break;
						}
					}
				}

				rgTails[i] = erow;
				rowCount -= visibleRowCount(rgTails[i]);
				if (rowCount < 0)
					return rowCount;
			}

			pi.setRepeatGroupTails(rgTails);
		}

		return rowCount;
	}

	// 以点击顺序显示展开的重复尾，返回
	private float applyColTailRepeats(int col, int[] levels, PageRange pr,
			float angingWidth) {
		// Adds the tails of col's groups to the page's reservation when col starts a new level.
		// With no reservation yet, every tail is resolved and charged; with a reservation of equal
		// length, nothing changes.
		int scol = colSourceCol(col);
		int[] tails = colTailRepeats[scol];
		// 放check点
		if (tails == null) {
			return angingWidth;
		}

		int len = tails.length;
		int[] rgTails = pr.getRepeatGroupTails();
		if (rgTails == null) {
			rgTails = new int[len];
			SheetEngine engine = this.engine;
			int cc = engine.getColCount();

			for (int i = 0; i < len; i++) {
				scol = tails[i];
				int tcol = levels[scol];
				if (tcol < 1) {
					for (int c = col + 1; c <= cc; c++) {
						ExtColCell ecc = (ExtColCell) engine.getColCell(c);
						if (ecc.getSourceCol() == scol) {
							levels[scol] = c;
							tcol = c;
							break;
						}
					}
				}

				rgTails[i] = tcol;
				// 任意一列超过宽度，都重放
				angingWidth -= visibleColWidth(tcol);
				if (angingWidth < 0)
					return angingWidth;
			}
			pr.setRepeatGroupTails(rgTails);
		} else {
			// The new tail list is longer: the reserved tails keep their order at the end, and the
			// extra leading entries come from the start of this column's list, each charged in
			// turn. Example: reserved [40] with source tails [a, b] gives skip 1 and the result
			// [position of a, 40].
			int old = rgTails.length;
			if (old == len) {
				return angingWidth;
			}

			int[] tails2 = new int[len];
			int skip = len - old;
			System.arraycopy(rgTails, 0, tails2, skip, old);
			rgTails = tails2;

			SheetEngine engine = this.engine;
			int cc = engine.getColCount();
			for (int i = 0; i < skip; i++) {
				scol = tails[i];
				int tcol = levels[scol];
				if (tcol < 1) {
					for (int c = col + 1; c <= cc; c++) {
						ExtColCell ecc = (ExtColCell) engine.getColCell(c);
						if (ecc.getSourceCol() == scol) {
							levels[scol] = c;
							tcol = c;
							break;
						}
					}
				}

				rgTails[i] = tcol;
				angingWidth -= visibleColWidth(tcol);
				if (angingWidth < 0)
					return angingWidth;
			}

			pr.setRepeatGroupTails(rgTails);
		}

		return angingWidth;
	}

	// 以点击顺序显示展开的重复尾，返回
	private float applyRowTailRepeats(int row, int[] levels, PageRange pr,
			float angingHeight) {
		// Row version of applyColTailRepeats with the same merge of new leading tails in front of
		// the reserved ones.
		int scol = rowSourceRow(row);
		int[] tails = rowTailRepeats[scol];
		// 放check点
		if (tails == null) {
			return angingHeight;
		}

		int len = tails.length;
		int[] rgTails = pr.getRepeatGroupTails();
		if (rgTails == null) {
			rgTails = new int[len];
			SheetEngine engine = this.engine;
			int rc = engine.getRowCount();

			for (int i = 0; i < len; i++) {
				scol = tails[i];
				int tcol = levels[scol];
				if (tcol < 1) {
					for (int r = row + 1; r <= rc; r++) {
						ExtRowCell erc = (ExtRowCell) engine.getRowCell(r);
						if (erc.getSourceRow() == scol) {
							levels[scol] = r;
							tcol = r;
							break;
						}
					}
				}

				rgTails[i] = tcol;
				// 任意一列超过宽度，都重放
				angingHeight -= visibleRowHeight(tcol);
				if (angingHeight < 0)
					return angingHeight;
			}
			pr.setRepeatGroupTails(rgTails);
		} else {
			int old = rgTails.length;
			if (old == len) {
				return angingHeight;
			}

			int[] tails2 = new int[len];
			int skip = len - old;
			System.arraycopy(rgTails, 0, tails2, skip, old);
			rgTails = tails2;

			SheetEngine engine = this.engine;
			int rc = engine.getRowCount();
			for (int i = 0; i < skip; i++) {
				scol = tails[i];
				int tcol = levels[scol];
				if (tcol < 1) {
					for (int r = row + 1; r <= rc; r++) {
						ExtRowCell erc = (ExtRowCell) engine.getRowCell(r);
						if (erc.getSourceRow() == scol) {
							levels[scol] = r;
							tcol = r;
							break;
						}
					}
				}

				rgTails[i] = tcol;
				angingHeight -= visibleRowHeight(tcol);
				if (angingHeight < 0)
					return angingHeight;
			}

			pr.setRepeatGroupTails(rgTails);
		}

		return angingHeight;
	}

	// 以点击顺序显示展开的重复尾，返回
	private int applyRowTailRepeatsByCount(int row, int[] levels, PageRange pr,
			int rowCount) {
		// Row-count version of applyRowTailRepeats: each visible tail row costs one from the
		// budget.
		int scol = rowSourceRow(row);
		int[] tails = rowTailRepeats[scol];
		// 放check点
		if (tails == null) {
			return rowCount;
		}

		int len = tails.length;
		int[] rgTails = pr.getRepeatGroupTails();
		if (rgTails == null) {
			rgTails = new int[len];
			SheetEngine engine = this.engine;
			int rc = engine.getRowCount();

			for (int i = 0; i < len; i++) {
				scol = tails[i];
				int tcol = levels[scol];
				if (tcol < 1) {
					for (int r = row + 1; r <= rc; r++) {
						ExtRowCell erc = (ExtRowCell) engine.getRowCell(r);
						if (erc.getSourceRow() == scol) {
							levels[scol] = r;
							tcol = r;
							break;
						}
					}
				}

				rgTails[i] = tcol;
				// 任意一列超过宽度，都重放
				rowCount -= visibleRowCount(tcol);
				if (rowCount < 0)
					return rowCount;
			}
			pr.setRepeatGroupTails(rgTails);
		} else {
			int old = rgTails.length;
			if (old == len) {
				return rowCount;
			}

			int[] tails2 = new int[len];
			int skip = len - old;
			System.arraycopy(rgTails, 0, tails2, skip, old);
			rgTails = tails2;

			SheetEngine engine = this.engine;
			int rc = engine.getRowCount();
			for (int i = 0; i < skip; i++) {
				scol = tails[i];
				int tcol = levels[scol];
				if (tcol < 1) {
					for (int r = row + 1; r <= rc; r++) {
						ExtRowCell erc = (ExtRowCell) engine.getRowCell(r);
						if (erc.getSourceRow() == scol) {
							levels[scol] = r;
							tcol = r;
							break;
						}
					}
				}

				rgTails[i] = tcol;
				rowCount -= visibleRowCount(tcol);
				if (rowCount < 0)
					return rowCount;
			}

			pr.setRepeatGroupTails(rgTails);
		}

		return rowCount;
	}

	/**
	 * Drops the first reserved tail, the nearest one, because tails are collected in sheet order;
	 * removing the last one sets the list to null. The page must hold tails when this runs.
	 */
	private void colGroupTailShift(PageRange pr) {
		int[] old = pr.getRepeatGroupTails();
		int len = old.length - 1;
		if (len > 0) {
			int[] tails = new int[len];
			System.arraycopy(old, 1, tails, 0, len);
			pr.setRepeatGroupTails(tails);
		} else {
			pr.setRepeatGroupTails(null);
		}
	}

	/**
	 * Row version of colGroupTailShift, called when a repeat-flagged type 8 row is reached.
	 */
	private void rowGroupTailShift(PageRange pr) {
		int[] old = pr.getRepeatGroupTails();
		int len = old.length - 1;
		if (len > 0) {
			int[] tails = new int[len];
			System.arraycopy(old, 1, tails, 0, len);
			pr.setRepeatGroupTails(tails);
		} else {
			pr.setRepeatGroupTails(null);
		}
	}

	/**
	 * Carries the same start, end, header and tail values as PageRange.
	 */
	private static class PageInfo {
		// 页的信息，包括起始行（列）开始序号则计开始序号
		private int[] headers;

		private int start;
		private int end;
		private int[] tails;

		public PageInfo(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public int[] getRepeatGroupHeaders() {
			return headers;
		}

		public void setRepeatGroupHeaders(int[] headers) {
			this.headers = headers;
		}

		public int[] getRepeatGroupTails() {
			return tails;
		}

		public void setRepeatGroupTails(int[] tails) {
			this.tails = tails;
		}
	}

	/**
	 * One page along one axis. start and end are expanded row or column indices, with end at 0
	 * until data is placed, and the header and tail arrays hold expanded indices of the group rows
	 * or columns repeated on that page.
	 */
	private static class PageRange {
		// 页的信息，包括起始行（列）开始序号则计开始序号
		private int[] repeatGroupHeaders;

		private int start;
		private int end;
		private int[] repeatGroupTails;

		public PageRange(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public int[] getRepeatGroupHeaders() {
			return repeatGroupHeaders;
		}

		public void setRepeatGroupHeaders(int[] headers) {
			this.repeatGroupHeaders = headers;
		}

		public int[] getRepeatGroupTails() {
			return repeatGroupTails;
		}

		public void setRepeatGroupTails(int[] tails) {
			this.repeatGroupTails = tails;
		}

	}
}
