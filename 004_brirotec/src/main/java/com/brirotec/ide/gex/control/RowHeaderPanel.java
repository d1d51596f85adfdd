/*
 * Paints the row header strip beside the grid: each visible row gets a numbered title cell plus
 * one indentation column per nesting level, with band borders, selection shading and a level label
 * ending in "+" or "-". paintComponent sizes the shared control.cellY/cellH arrays (index 0
 * unused) and finds the first row below any frozen header rows. It then lays out y positions,
 * optionally maps frozen header rows onto matching body rows by source row, and draws body rows
 * first and frozen header rows over them. A key listener is registered globally in addNotify and
 * removed in removeNotify; it tracks whether Ctrl is held, which changes the labels. Width is the
 * level columns plus the title column, and preferred height is the largest of total row height,
 * scaled printable page height and lowest graph bottom.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.IntArrayList;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.ide.common.control.ControlUtilsBase;
import com.brirotec.ide.gex.GCGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class RowHeaderPanel extends JPanel {

	/**
	 * Unscaled width in pixels of one indentation column; getDispLevelWidth applies control.scale
	 * to it.
	 */
	public static final int LEVEL_WIDTH = 16;
	private final Color GRAY_BACK_COLOR = new Color(0xe5e5e5);
	private final Color BLACK_GAP_COLOR = Color.black;

	/**
	 * Supplies the model (gex), scale, viewport, selections and the cellY/cellH arrays that
	 * painting fills in.
	 */
	private GexControl control;

	private boolean editable = true;

	/**
	 * Built once in the constructor and used for widths, level labels and preferred size;
	 * paintComponent uses its own freshly built parser instead.
	 */
	private CellSetParser parser;

	public RowHeaderPanel(GexControl control) {
		this(control, true);
	}

	/**
	 * Set and cleared by keyEvent and read by getLevelText, so holding Ctrl changes the labels on
	 * the next repaint.
	 */
	private boolean isCtrlDown = false;

	/**
	 * Receives key events for the whole application, not only those aimed at this panel.
	 */
	private AWTEventListener al;

	public RowHeaderPanel(GexControl control, boolean editable) {
		this.control = control;
		this.editable = editable;
		parser = new CellSetParser(control.gex);
		initCoords();

		// parser must already be assigned here, because getW and the overridden getPreferredSize
		// both read it.
		int w = getW(control, parser);
		setPreferredSize(new Dimension(w + 1, (int) getPreferredSize()
				.getHeight()));
		al = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				// Exact class comparison, so only plain KeyEvent objects are forwarded and
				// subclasses are ignored.
				if (event.getClass() == KeyEvent.class) {
					keyEvent((KeyEvent) event);
				}
			}
		};
	}

	public void addNotify() {
		super.addNotify();
		// The listener is tied to the time the panel is displayable, so a removed panel stops
		// receiving key events.
		Toolkit.getDefaultToolkit().addAWTEventListener(al, AWTEvent.KEY_EVENT_MASK);
	}

	public void removeNotify() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(al);
		super.removeNotify();
	}

	/**
	 * Any key press with Ctrl held sets the flag, and any key release clears it, even the release
	 * of another key while Ctrl is still down.
	 */
	public void keyEvent(KeyEvent keyEvent) {
		if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
			if (keyEvent.isControlDown()) {
				isCtrlDown = true;
				repaint();
			}
		} else if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
			isCtrlDown = false;
			repaint();
		}
	}

	public static int getDispLevelWidth(GexControl control) {
		// Example: scale 1.5 gives 16 * 1.5 = 24 pixels per level column.
		return (int) (LEVEL_WIDTH * control.scale);
	}

	// 预先初始化坐标
	private void initCoords() {
		// One extra slot so rows 1..rowCount index the arrays directly. Existing arrays are kept
		// when the length already matches.
		int rows = control.gex.getRowCount() + 1; // 0行使用
		if (control.cellY == null || rows != control.cellY.length) {
			control.cellY = new int[rows];
			control.cellH = new int[rows];
		}
	}

	/**
	 * The number counts rows from the band start up to this row that share its level. Example: a
	 * band starting at row 5 with levels 1,2,2,1 gives row 8 the label "2". Rows with children get
	 * "-" if expanded and "+" if collapsed. A childless band start row gets "+" when isCloseSlave
	 * holds, or "-" only while Ctrl is held and the band spans more than one row.
	 */
	private String getLevelText(int row) {
		int level = control.gex.getRowLevel(row);
		Band band = control.gex.getBand(row);
		int br = band.getStartRow();

		int index = 1; // 序号
		for (int r = br; r < row; r++) {
			if (control.gex.getRowLevel(r) == level)
				index++;
		}
		String text = new StringBuilder(String.valueOf(index)).toString();

		if (parser.hasChild(row)) {
			if (parser.isRowExpanded(row)) {
				text = new StringBuilder(String.valueOf(text)).append("-").toString();
			} else {
				text = new StringBuilder(String.valueOf(text)).append("+").toString();
			}
		} else if (row == br) { // 记录上下侧边框的"+"和"-"；
			if (parser.isCloseSlave(row)) {
				text = new StringBuilder(String.valueOf(text)).append("+").toString();
			} else if (isCtrlDown && row != band.getEndRow()) {
				text = new StringBuilder(String.valueOf(text)).append("-").toString();
			}
		}
		return text;
	}

	/** 重新初始行坐标、高度 */
	public void initRowLocations() {
		int rows = control.gex.getRowCount() + 1; // 0行使用
		initRowLocations(rows);
	}

	/**
	 * Always allocates new arrays, discarding every stored coordinate.
	 */
	public void initRowLocations(int rows) {
		control.cellY = new int[rows];
		control.cellH = new int[rows];
	}

	public void paintComponent(Graphics g) {
		int colWidth = getDispLevelWidth(control);
		int w = getW(control, parser);
		Dimension d = getPreferredSize();
		g.clearRect(0, 0, w + 1, (int) (d.height * control.scale + 9999));
		// Local parser rebuilt on every paint from control.gex; it shadows the field for the rest
		// of this method.
		CellSetParser parser = new CellSetParser(control.gex);
		// When every row is hidden, only the cleared background remains.
		if (parser.allRowsHide(control)) {
			return;
		}
		int rows = control.gex.getRowCount() + 1; // 0行使用
		// Resizes the arrays when the row count changed since the last paint.
		if (rows != control.cellY.length)
			initRowLocations(rows);
		Rectangle rect = control.getViewport().getViewRect();

		int headerRow = control.gex.getFreezeHeaderRow();
		int headerHeight = 0; // 冻结头部的行标题高度

		// 把头部需要冻结的多少行显示的高度算出来
		// 便于后面的显示
		if (headerRow > 0) {
			// Sums the heights of visible frozen rows. The stop test reads cellY values stored by
			// an earlier paint.
			for (int i = 1; i <= headerRow; i++) {
				if (control.isRowVisible(i)) {
					headerHeight += parser.getRowHeight(control, i);
				}
				if (control.cellY[i] >= rect.y + rect.height) {
					break;
				}
			}
		}
		// 算出起始行和结束行
		int drawStartRow = -1;
		int drawEndRow = rows - 1;
		// Layout starts at the row get10000Row returns for the viewport top below the header. Its
		// y comes from get10000H, except rows 0 and 1, which start at 1. Hidden rows get height 0,
		// and the first visible row whose top lies strictly below that line becomes drawStartRow.
		int bufferBegin = control.getContentPanel().get10000Row(rect.y + headerHeight);
		for (int i = bufferBegin; i < rows; i++) {
			if (i == bufferBegin) {
				control.cellY[i] = i > 1 ? control.getContentPanel().get10000H(i) : 1;
			} else {
				control.cellY[i] = control.cellY[i - 1] + control.cellH[i - 1];
			}
			if (!control.isRowVisible(i)) {
				control.cellH[i] = 0;
			} else {
				control.cellH[i] = parser.getRowHeight(control, i);
				if (control.cellY[i] > rect.y + headerHeight) {
					drawStartRow = i;
					break;
				}
			}
		}
		// With no such row, the frozen header and the border lines are skipped too.
		if (drawStartRow < 0)
			return;

		/** key：头部实际行位置；value：头部应该显示的行位置 */
		Map<Integer, Integer> headerRowMap = null;
		int realStartRow = drawStartRow; // 扣除头部后，实际起始行
		if (headerRow > 0) {
			int headerLevel = control.gex.getRowLevel(headerRow);
			if (headerLevel != 0) { // 表头有缩进
				headerRowMap = new HashMap<Integer, Integer>();
				int searchRow = drawStartRow; // 表头行比当前行小的最大行之下独立的行计数字段
				int activeLevel = control.gex.getRowLevel(searchRow);
				Band activeBand = control.gex.getBand(searchRow);
				// When drawStartRow opens a level-1 band, the search starts one row higher, so the
				// header maps onto the preceding band's rows.
				if (activeLevel == 1 && activeBand.getStartRow() == drawStartRow) {
					searchRow--;
					activeLevel = control.gex.getRowLevel(searchRow);
					activeBand = control.gex.getBand(searchRow);
				}
				int hLevel, sr;
				// Walks header rows upward while they are indented. Each one at or above the
				// active level is matched to the nearest row at or above searchRow with the same
				// source row. searchRow then moves above the match, so matched rows descend.
				for (int row = headerRow; row >= 1; row--) {
					hLevel = control.gex.getRowLevel(row);
					if (hLevel == 0)
						break;
					if (hLevel <= activeLevel) {
						sr = control.gex.getCalcRowCell(row).getSourceRow();
						for (int r = searchRow; r >= 1; r--) {
							if (control.gex.getCalcRowCell(r).getSourceRow() == sr) {
								headerRowMap.put(new Integer(row), new Integer(r));
								searchRow = r - 1;
								break;
							}
						}
					}
				}

				if (activeLevel < headerLevel) { // 表头行比当前行缩进多
					int tmpLevel;
					// Second pass, downward from the row after drawStartRow to the active band's
					// end. It can overwrite entries from the first pass.
					searchRow = drawStartRow + 1;
					int activeEndRow = activeBand.getEndRow();
					for (int row = 1; row <= headerRow; row++) {
						tmpLevel = control.gex.getRowLevel(row);
						if (tmpLevel >= activeLevel) {
							sr = control.gex.getCalcRowCell(row).getSourceRow();
							for (int r = searchRow; r <= activeEndRow; r++) {
								if (control.gex.getCalcRowCell(r).getSourceRow() == sr) {
									headerRowMap.put(new Integer(row), new Integer(r));
									searchRow = r + 1;
									break;
								}
							}
						}
					}
				}

				Object o = headerRowMap.get(headerRow);
				if (o != null) {
					// Body layout resumes one row below the row shown for the last header row, but
					// never above drawStartRow. Example: header row 3 mapped to row 40 with
					// drawStartRow 38 gives realStartRow 41.
					realStartRow = ((Integer) o).intValue();
					if (realStartRow != control.gex.getRowCount()) // 避免最后行时，表头与尾成为同一行
						realStartRow++;
					if (realStartRow < drawStartRow)
						realStartRow = drawStartRow; // 避免表头跨到第一页
				}
			}

		}

		// realStartRow sits directly under the frozen header and later rows stack below it. The
		// first visible row whose top reaches the viewport bottom ends drawing, and drawEndRow is
		// the row before it.
		for (int i = drawStartRow; i < rows; i++) {
			if (i >= realStartRow) {
				if (i == realStartRow) {
					control.cellY[i] = rect.y + headerHeight;
				} else {
					control.cellY[i] = control.cellY[i - 1] + control.cellH[i - 1];
				}
				if (!control.isRowVisible(i)) {
					control.cellH[i] = 0;
				} else {
					control.cellH[i] = parser.getRowHeight(control, i);
					if (control.cellY[i] >= rect.y + rect.height) {
						drawEndRow = i - 1;
						break;
					}
				}
			}
		}

		// Rows inside selected areas get flag 1, and rows in m_selectedRows get flag 2, which
		// takes precedence.
		HashSet selectedRows = ControlUtils.listSelectedRows(control.getSelectedAreas());
		Band recordBand = control.getRecordBand();
		// Stays -1 without a record band, so no level column index matches it and no bold lines
		// are drawn.
		int bandLevel = -1;
		if (recordBand != null)
			bandLevel = control.gex.getRowLevel(recordBand.getStartRow());

		int levelWidth = getLevelW(control, parser);
		int titleWidth = getTitleW(control);

		Band optBand = null; // 最佳浏览区
		// 默认高效浏览区的时候
		if (WorkScopeStruct.showWorkScopeBand(control)) {
			optBand = WorkScopeStruct.getWorkScopeBand(control);
		}
		// Every displayed row sharing a source row with a selected row has its own-level column
		// shaded.
		IntArrayList selectedSrcRows = getSelectedSrcRows(selectedRows);

		int level, y, h, flag, sr, imgx, imgy;
		boolean drawRecord = false;
		boolean boldBorder = false;

		// 记录的最大层次数
		int maxLevel = parser.getMaxLevel();
		// bands[l] holds the band open at level l. For the first drawn row, levels 0..level are
		// all derived because the rows above are off screen; after that each row replaces only its
		// own level's entry.
		Band[] bands = new Band[maxLevel + 1]; // 0...maxLevel
		for (int i = drawStartRow; i <= drawEndRow; i++) {
			if (i == 0) {
				continue;
			}
			level = parser.getRowLevel(i);
			if (i == drawStartRow) { // 第一行
				if (level != 0) {
					for (int l = level; l >= 0; l--) {
						bands[l] = getBandAtLevel(i, l, drawStartRow, drawEndRow);
					}
				} else {
					bands[0] = control.gex.getBand(i);
				}
			} else {
				bands[level] = control.gex.getBand(i);
			}
			if (control.isRowVisible(i)) {
				sr = parser.getSrcRowNo(i);
				Color bkColor = Color.lightGray;
				String label = String.valueOf(i);
				flag = 0;
				if (selectedRows.contains(new Integer(i)))
					flag = 1;
				for (int k = 0; k < control.m_selectedRows.size(); k++) {
					if (i == ((Integer) control.m_selectedRows.get(k)).intValue()) {
						flag = 2;
						break;
					}
				}
				y = control.cellY[i];
				h = control.cellH[i];
				// Shifting down one and shortening by one leaves the line at y-1 as the gap
				// between rows.
				if (i > 1) {
					// 非首行加边框
					y++;
					h--;
				}

				ControlUtils.drawHeader(g, levelWidth, y, titleWidth, h, label,
						control.scale, bkColor, flag, editable); // 取消边框y可以相接

				drawRecord = false;
				boldBorder = false;
				if (recordBand != null) {
					drawRecord = i >= recordBand.getStartRow() && i <= recordBand.getEndRow();
				}
				// 白色区域。
				g.setColor(Color.white);
				// Order matters: white covers the level area after the first column, gray and the
				// optional work-scope color go over the first column, then the loop paints the
				// columns up to this row's level.
				g.fillRect(colWidth + 1, y, levelWidth - colWidth - 1, h + 1);

				g.setColor(GRAY_BACK_COLOR);
				g.fillRect(0, y, colWidth, h + 1);

				if (parser.inOptArea(i, optBand)) { // 在最佳浏览区
					g.setColor(GCGex.optColor);
					g.fillRect(0, y, colWidth, h + 1);
				}
				// Cell的各层缩进区
				for (int l = 0; l <= level; l++) {
					g.setColor(GRAY_BACK_COLOR);
					if (level == l && selectedSrcRows.containsInt(sr))
						g.setColor(ControlUtilsBase.ACTIVE_BACK_COLOR);

					if (l > 0) {
						g.fillRect(l * colWidth, y, colWidth, h + 1);
					}
					// Borders are drawn only when the adjusted row height is at least 4 pixels.
					if (h > 3) {
						boldBorder = drawRecord && inBand(recordBand, i);
						g.setColor(BLACK_GAP_COLOR);
						// A band top draws a line from this level's column to the right edge of
						// the level area. A line one pixel lower makes it bold at the record
						// band's level.
						if (isStartRow(bands[l], i)) {
							g.drawLine(l * colWidth, y - 1,
									(maxLevel + 1) * colWidth, y - 1);
							if (l == bandLevel && boldBorder
									&& isRecordBandStart(i, recordBand)) {
								g.drawLine(l * colWidth, y,
										(maxLevel + 1) * colWidth, y);
							}
						}
						if (isEndRow(bands[l], i)) {
							g.drawLine(l * colWidth, y + h,
									(maxLevel + 1) * colWidth, y + h);
							if (l == level
									&& boldBorder
									&& isRecordBandEnd(i, recordBand)) {
								g.drawLine(bandLevel * colWidth, y + h - 1,
										(maxLevel + 1) * colWidth, y + h - 1);
							}
						}
						g.drawLine(l * colWidth, y - 1, l * colWidth, y + h - 1);
						if (l == bandLevel && boldBorder) {
							g.drawLine(l * colWidth + 1, y - 1, l * colWidth
									+ 1, y + h - 1);
						}

						g.drawLine((l + 1) * colWidth, y, (l + 1) * colWidth, y
								+ h);

						// Closes the level area's right edge at the row's own level; when l equals
						// maxLevel, the (l + 1) line above already lies there.
						if (l == level) {
							if (l != maxLevel)
								g.drawLine((maxLevel + 1) * colWidth, y - 1,
										(maxLevel + 1) * colWidth, y + h - 1);
							if (boldBorder) {
								g.drawLine((maxLevel + 1) * colWidth - 1,
										y - 1, (maxLevel + 1) * colWidth - 1, y
												+ h - 1);
							}
						}
					}
				}
				if (level == 0) {
					g.setColor(BLACK_GAP_COLOR);
					g.drawLine(colWidth, y - 1, colWidth, y - 1 + h);
				}
				// The label starts at the left of the row's own level column, with its baseline 5
				// pixels below the row's middle.
				imgx = colWidth * level;
				imgy = y + h / 2 + 5;

				String levelText = getLevelText(i);
				g.setColor(Color.black);
				g.drawString(levelText, imgx, imgy);
			}
		}

		if (headerRow > 0) {
			int row;
			Color bkColor;
			String label;
			// Frozen rows are placed from rect.y and drawn after body rows so they cover them.
			// Position comes from header index r, while label, selection and band tests use the
			// mapped row.
			for (int r = 1; r <= headerRow; r++) {
				level = parser.getRowLevel(r);
				if (r == 1)
					control.cellY[r] = rect.y;
				else
					control.cellY[r] = control.cellY[r - 1] + control.cellH[r - 1];
				if (!control.isRowVisible(r)) {
					control.cellH[r] = 0;
				} else {
					control.cellH[r] = parser.getRowHeight(control, r);
					// Only rows overlapping the viewport are drawn, and the loop ends at the
					// viewport bottom.
					if (control.cellY[r] + control.cellH[r] > rect.y) {
						if (control.cellY[r] >= rect.y + rect.height)
							break;
						row = r;
						if (headerRowMap != null) {
							Integer tar = headerRowMap.get(new Integer(r));
							if (tar != null)
								row = tar.intValue();
						}
						bkColor = Color.lightGray;
						label = String.valueOf(row);
						flag = 0;
						if (selectedRows.contains(new Integer(row))) {
							flag = 1;
						}
						for (int k = 0; k < control.m_selectedRows.size(); k++) {
							if (row == ((Integer) control.m_selectedRows.get(k)).intValue()) {
								flag = 2;
								break;
							}
						}
						sr = parser.getSrcRowNo(row);
						y = control.cellY[r];
						h = control.cellH[r];
						if (r > 1) {
							// 非首行加边框
							y++;
							h--;
						}
						ControlUtils.drawHeader(g, levelWidth, y, titleWidth,
								h, label, control.scale, bkColor, flag,
								editable); // 取消边框y可以相接
						drawRecord = false;

						boldBorder = false;
						if (recordBand != null) {
							drawRecord = row >= recordBand.getStartRow()
									&& row <= recordBand.getEndRow();
						}
						// 白色区域。
						g.setColor(Color.white);
						g.fillRect(colWidth + 1, y, levelWidth - colWidth - 1,
								h + 1);

						g.setColor(GRAY_BACK_COLOR);
						g.fillRect(0, y, colWidth, h + 1);

						if (parser.inOptArea(row, optBand)) { // 在最佳浏览区
							g.setColor(GCGex.optColor);
							g.fillRect(0, y, colWidth, h + 1);
						}
						// Cell的各层缩进区
						for (int l = 0; l <= level; l++) {
							g.setColor(GRAY_BACK_COLOR);
							if (level == l && selectedSrcRows.containsInt(sr))
								g.setColor(ControlUtilsBase.ACTIVE_BACK_COLOR);
							if (l > 0) {
								g.fillRect(l * colWidth, y, colWidth, h + 1);
							}
							if (h > 3) {
								boldBorder = drawRecord && inBand(recordBand, row);
								g.setColor(BLACK_GAP_COLOR);
								if (isStartRow(bands[l], row)) {
									g.drawLine(l * colWidth, y - 1, (maxLevel + 1) * colWidth, y - 1);
									if (isStartRow(bands[l], row) && isRecordBandStart(row, recordBand)) {
										g.drawLine(l * colWidth, y, (maxLevel + 1) * colWidth, y);
									}
								}
								if (isEndRow(bands[l], row)) {
									g.drawLine(l * colWidth, y - 1 + h, (maxLevel + 1) * colWidth, y - 1 + h);
									if (l == level && boldBorder && isRecordBandEnd(row, recordBand)) {
										g.drawLine(bandLevel * colWidth, y - 1 + h, (maxLevel + 1) * colWidth, y - 1 + h);
									}
								}
								g.drawLine(l * colWidth, y, l * colWidth, y + h);
								if (l == bandLevel && boldBorder) {
									g.drawLine(l * colWidth + 1, y, l * colWidth + 1, y + h);
								}
								g.drawLine((l + 1) * colWidth, y - 1, (l + 1) * colWidth, y - 1 + h);

								if (l == level) {
									if (l != maxLevel)
										g.drawLine((maxLevel + 1) * colWidth, y - 1, (maxLevel + 1) * colWidth, y + h - 1);
									if (boldBorder) {
										g.drawLine((maxLevel + 1) * colWidth - 1, y - 1, (maxLevel + 1) * colWidth - 1, y - 1 + h);
									}
								}
							}
						}
						if (level == 0) {
							g.setColor(BLACK_GAP_COLOR);
							g.drawLine(colWidth, y - 1, colWidth, y - 1 + h);
						}
						imgx = colWidth * level;
						imgy = y + h / 2 + 5;

						String levelText = getLevelText(row);
						g.setColor(Color.black);
						g.drawString(levelText, imgx, imgy);
					}
				}
			}

			// 底部头部附近的细线
			g.setColor(BLACK_GAP_COLOR);
			y = rect.y;
			// Separates the frozen header from the body rows.
			g.drawLine(0, y + headerHeight, (maxLevel + 1) * colWidth, y + headerHeight);
		}
		if (control.gex.getRowCount() > 0) {
			g.setColor(BLACK_GAP_COLOR);
			y = rect.y;
			g.drawLine(0, y, (maxLevel + 1) * colWidth, y);

			// 底部
			int endRow = rows - 1;
			// Rows with no stored layout keep y 0 from allocation, so the table's last row is the
			// one before the first cellY <= 0. The bottom line is drawn only if that row lies
			// within the drawn range.
			for (int i = drawStartRow; i < rows; i++) {
				if (control.cellY[i] <= 0) {
					endRow = i - 1;
					break;
				}
			}
			if (endRow <= drawEndRow) {
				g.setColor(BLACK_GAP_COLOR);
				g.drawLine(0, control.cellY[endRow] + control.cellH[endRow], (maxLevel + 1) * colWidth, control.cellY[endRow] + control.cellH[endRow]);
			}
		}

		setPreferredSize(new Dimension(w + 1, (int) getPreferredSize()
				.getHeight()));
		g.dispose();
	}

	/**
	 * 根据当前行的层数取得层数大于等于当前行层数的所属区域
	 */
	private Band getBandAtLevel(int row, int level, int drawStartRow,
			int drawEndRow) {
		// Walks source rows upward from the row's source row while their level is at least the
		// target, remembering the topmost one at exactly that level. The first shallower row stops
		// the walk. That row's DataCalc band gives the source start and end.
		DataCalc dc = control.gex.getDataCalc();
		int sr = getSourceRow(row); // 源对应的行号
		int r, rl;
		for (r = sr - 1; r > 0; r--) {
			RowCell rc = (RowCell) dc.getRowCell(r);
			rl = rc.getLevel();
			if (rl < level)
				break;
			if (rl == level)
				sr = r;
		}
		Band srcBand = dc.getBand(sr);
		return getBandAtLevel(row, level, srcBand.start, srcBand.end,
				drawStartRow, drawEndRow);
	}

	/**
	 * The start walks up until its source row equals srcStart, giving up two rows above
	 * drawStartRow. The end is the row before the first one whose source row falls outside
	 * (srcStart, srcEnd]. If none is in view, it becomes drawEndRow + 2, past the drawn range, so
	 * no end line appears on screen.
	 */
	private Band getBandAtLevel(int row, int level, int srcStart, int srcEnd,
			int drawStartRow, int drawEndRow) {
		int start, r, sr;
		// 起始行
		for (start = row; getSourceRow(start) != srcStart; start--) {
			if (start <= drawStartRow - 2) {
				break;
			}
		}

		// 结束行
		for (r = row + 1; r <= drawEndRow; r++) {
			sr = getSourceRow(r);
			if (sr <= srcStart || sr > srcEnd)
				return new Band(start, r - 1);
		}
		return new Band(start, drawEndRow + 2);
	}

	/** 根据当前显示区的计算行取得源的行号 */
	private int getSourceRow(int row) {
		return control.gex.getCalcRowCell(row).getSourceRow();
	}

	/**
	 * 将选择的计算行转换为源行
	 */
	private IntArrayList getSelectedSrcRows(HashSet rows) {
		// Rows outside 1..rowCount are skipped and duplicate source rows are added once; a null
		// set gives an empty list.
		IntArrayList srcRows = new IntArrayList();
		if (rows == null)
			return srcRows;
		Iterator it = rows.iterator();
		int row, sr;
		while (it.hasNext()) {
			row = ((Integer) it.next()).intValue();
			if (row <= control.gex.getRowCount() && row > 0) {
				sr = control.gex.getCalcRowCell(row).getSourceRow();
				if (!srcRows.containsInt(sr))
					srcRows.addInt(sr);
			}
		}
		return srcRows;
	}

	/** 当前行是否在Band内部 */
	private boolean inBand(Band band, int row) {
		if (row >= band.getStartRow() && row <= band.getEndRow())
			return true;
		return false;
	}

	/** 看是否顶端行 */
	private boolean isStartRow(Band band, int row) {
		// A null band counts as a start. Otherwise the row is a start when every earlier row in
		// the band is hidden or out of range. Example: band 10..15 with rows 10 and 11 hidden
		// makes row 12 its start.
		if (band == null)
			return true;
		if (row == band.getStartRow())
			return true;

		for (int i = band.getStartRow(); i < row; i++) {
			if (i > 0 && i <= control.gex.getRowCount()
					&& control.isRowVisible(i))
				return false;
		}
		return true;
	}

	/** 看是否末端行 */
	private boolean isEndRow(Band band, int row) {
		// Mirror of isStartRow: true when every later row in the band is hidden or out of range.
		if (band == null)
			return true;
		if (row == band.getEndRow())
			return true;

		for (int i = row + 1; i <= band.getEndRow(); i++) {
			if (i > 0 && i <= control.gex.getRowCount()
					&& control.isRowVisible(i))
				return false;
		}
		return true;
	}

	/** 当前行是否记录域的顶端 */
	private boolean isRecordBandStart(int row, Band band) {
		// Unlike isStartRow, a null band or a row outside the band gives false.
		if (band == null)
			return false;
		if (row == band.getStartRow())
			return true;
		if (row < band.getStartRow() || row > band.getEndRow())
			return false;
		for (int i = band.getStartRow(); i < row; i++) {
			if (i > 0 && i <= control.gex.getRowCount()
					&& control.isRowVisible(i))
				return false;
		}
		return true;
	}

	/** 当前行是否记录域的末端 */
	private boolean isRecordBandEnd(int row, Band band) {
		// Same rules as isRecordBandStart, checked toward the band end.
		if (band == null)
			return false;
		if (row == band.getEndRow())
			return true;
		if (row < band.getStartRow() || row > band.getEndRow())
			return false;
		for (int i = row + 1; i <= band.getEndRow(); i++) {
			if (i > 0 && i <= control.gex.getRowCount()
					&& control.isRowVisible(i))
				return false;
		}
		return true;
	}

	/**
	 * Shared off-screen image used only to get a Graphics for font metrics without a displayed
	 * component.
	 */
	static private BufferedImage bi = new BufferedImage(5, 5,
			BufferedImage.TYPE_INT_RGB);

	public static int getW(GexControl control, CellSetParser parser) {
		return getLevelW(control, parser) + getTitleW(control);
	}

	public static int getTitleW(GexControl control) {
		Graphics g = bi.getGraphics();
		String label = String.valueOf(control.gex.getRowCount());
		// Example: at scale 1, a label 28 pixels wide gives w1 = 33, so the result is the 40-pixel
		// minimum.
		int w1 = g.getFontMetrics(g.getFont()).stringWidth(label) + 5;
		int w2 = (int) (40 * control.scale);
		return Math.max(w1, w2);
	}

	public static int getLevelW(GexControl control, CellSetParser parser) {
		// Example: maxLevel 2 at scale 1 gives 3 * 16 = 48 pixels.
		return (parser.getMaxLevel() + 1) * getDispLevelWidth(control);
	}

	/**
	 * One instance is mutated and returned on every call, so callers keeping it see later sizes.
	 */
	private Dimension dimension = new Dimension();
	private PageFormat pageFormat = new PageFormat();

	public Dimension getPreferredSize() {
		int height = control.getTotalRowHeight();
		// Used when the cell set has no print setup.
		PageFormat pf = pageFormat;
		PrintSetup ps = control.getCellSet().getPrintSetup();
		if (ps != null) {
			pf = ps.getPageFormat();
		}
		// Example: total row height 500, imageable height 700 and scale 1 give 700; a graph
		// reaching 900 then makes maxH 900 and the result (w + 1, 902).
		int hh = (int) (pf.getImageableHeight() * control.scale);

		if (height < hh)
			height = hh;
		int w = getW(control, parser);
		int maxH = height;
		List gl = control.gex.getGraphList();
		if (gl != null && gl.size() > 0) {
			int graphMaxY = 0;
			GraphProperty gp;
			for (int i = 0; i < gl.size(); i++) {
				gp = (GraphProperty) gl.get(i);
				graphMaxY = Math.max(gp.getY() + gp.getH(), graphMaxY);
			}
			// 缩放
			graphMaxY = (int) (graphMaxY * control.scale);
			maxH = Math.max(maxH, graphMaxY);
		}

		dimension.setSize(w + 1, maxH + 2);
		return dimension;
	}
}
