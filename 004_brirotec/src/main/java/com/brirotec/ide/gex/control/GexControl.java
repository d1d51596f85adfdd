/*
 * Provides an abstract scrollable grid editor over a CalcCellSet that tracks the active cell, a
 * list of selected areas, header row and column selections, merged rectangles, an active graph
 * index and a per-row visibility array. Subclasses supply the corner, header and content panels
 * through the abstract factories, which draw installs; setCellSet rebuilds the merged list and row
 * visibility before calling draw, so painting sees the new state. Keyboard navigation and
 * shift-selection walk rows and columns while skipping hidden ones. They then go through
 * setActiveCell or selectToArea, which update state, scroll, repaint and notify the registered
 * EditorListeners with the live selection collections. Methods that touch contentView need draw to
 * have run first.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.app.common.IGexControl;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.ControlBase;
import com.brirotec.ide.common.control.ControlUtilsBase;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public abstract class GexControl extends ControlBase implements IGexControl {
	/**
	 * Cell set being edited; setCellSet replaces it and dispose sets it to null.
	 */
	public CalcCellSet gex;

	/*------------------------------------------------------
	  *                  行不可见相关定义
	  ------------------------------------------------------*/
	/** 行可见 */
	public static final byte ROW_VISIBLE = 0;
	/** 行隐藏 */
	public static final byte ROW_HIDE = 1;
	/** 所在树的上级已折叠 */
	public static final byte ROW_NOT_EXPAND = 2;

	/**
	 * Holds Area objects, and getSelectedPeerRows also tolerates CellRect entries; the last
	 * element is the selection that keyboard extension reshapes.
	 */
	private Vector m_selectedAreas = new Vector();

	/**
	 * When the chosen cell lies in a merged area, setActiveCell stores that area's top-left cell
	 * here.
	 */
	public CellLocation m_activeCell;
	/**
	 * Index into the cell set's graph list, or -1 when no graph is active.
	 */
	private int activeGraphIndex = -1;

	private int recentMouseX;
	private int recentMouseY;

	int status;
	/**
	 * Integer row and column numbers chosen through the headers; setting a cell selection usually
	 * clears them.
	 */
	Vector m_selectedCols = new Vector(), m_selectedRows = new Vector();
	boolean m_cornerSelected = false;
	/**
	 * EditorListener instances, notified in the order they were added.
	 */
	ArrayList m_editorListener;
	public ContentPanel contentView = null;

	// 缓存单元格相关的值
	int[] cellX, cellY, cellW, cellH;
	/**
	 * Display scale where 1 means 100 percent; setDisplayScale divides the given percentage by
	 * 100.
	 */
	public float scale = 1;

	private boolean isSelectingCell = false;

	ColHeaderPanel colHeaderPanel = null; // 列头
	private JPanel cornerPanel; // 角头
	private JPanel rowHeaderPanel; // 行头

	/**
	 * Indexed by row minus one, each entry is ROW_VISIBLE, ROW_HIDE or ROW_NOT_EXPAND;
	 * resetRowVisible rebuilds it.
	 */
	public byte rowVisible[];

	/**
	 * Cached sum of row heights, where 0 means it has not been computed yet.
	 */
	private int totalH = 0;

	/**
	 * Stays null until resetMergedAreas or adjustMergedAreas creates it.
	 */
	private ArrayList mergedAreas; // 合并矩形列表

	private Area copySourceArea; // 复制来源区域，画虚线框

	public Area getCopySourceArea()
	{
		return copySourceArea;
	}

	public void setCopySourceArea(Area area)
	{
		copySourceArea = area;
	}

	public void resetTotalRowHeight()
	{
		totalH = 0;
	}

	/**
	 * Sums row heights only when the cache is 0, for example rows of 20, 25 and 30 give 75, which
	 * is then reused until resetTotalRowHeight clears it.
	 */
	public int getTotalRowHeight()
	{
		if (totalH == 0) {
			CellSetParser parser = new CellSetParser(gex);
			for (int row = 1; row <= gex.getRowCount(); row++)
				totalH += parser.getRowHeight(this, row);
		}
		return totalH;
	}

	// 返回格间图列表
	private ArrayList getGraphList()
	{
		return (ArrayList) gex.getGraphList();
	}

	public void setRecentMousePoint(int x, int y)
	{
		recentMouseX = x;
		recentMouseY = y;
	}

	public int getRecentMouseX()
	{
		return recentMouseX;
	}

	public int getRecentMouseY()
	{
		return recentMouseY;
	}

	/**
	 * indexOf gives -1 for a graph not in the list, so such a graph acts like no selection, but
	 * the active cell is still cleared; clearing goes through setActiveCell, which submits any
	 * open editor.
	 */
	public void setActiveGraph(GraphProperty gp)
	{
		if (gp == null) {
			activeGraphIndex = -1;
		} else {
			activeGraphIndex = getGraphList().indexOf(gp);
			setActiveCell(null);
		}
	}

	public GraphProperty getActiveGraph()
	{
		if (activeGraphIndex < 0) return null;
		// The index is looked up in the current list on each call, so it must still match the
		// list's order.
		return (GraphProperty) getGraphList().get(activeGraphIndex);
	}

	/**
	 * 格间图是否被选中
	 * @return
	 */
	public boolean isGraphSelected()
	{
		if (activeGraphIndex != -1) return true;
		return false;
	}

	/**
	 * 返回选中的重复区带
	 * @return
	 */
	public Band getRecordBand()
	{
		Vector areas = getSelectedAreas();
		if (areas == null || areas.isEmpty()) return null;
		// Only the first selected area's row span is used to find the band.
		Area area = (Area) areas.get(0);
		CellSetParser parser = new CellSetParser(gex);
		return parser.getSelectedRecordBand(this, area.getBeginRow(), area.getEndRow());
	}

	/**
	 * 是否选中单元格
	 * @return 如果选中的则返回true；否则返回false；
	 */
	public boolean isSelectingCell()
	{
		return isSelectingCell;
	}

	// 获取合并矩形列表
	public ArrayList getMergedAreas()
	{
		return mergedAreas;
	}

	// 调整合并矩形
	public void adjustMergedAreas(int beginRow, int beginCol, int mergedRows, int mergedCols)
	{
		boolean isMerge = mergedRows > 1 || mergedCols > 1; // 是否合并多行或多列单元格
		int endRow = beginRow + mergedRows - 1;
		int endCol = beginCol + mergedCols - 1;

		// On first use the list is created, and a single cell adds nothing.
		if (mergedAreas == null) {
			mergedAreas = new ArrayList();
			if (isMerge) mergedAreas.add(new Area(beginRow, beginCol, endRow, endCol));
			return;
		}

		int count = mergedAreas.size();
		for (int i = 0; i < count; i++) {
			Area area = (Area) mergedAreas.get(i);
			if (beginRow == area.getBeginRow() && beginCol == area.getBeginCol()) {
				if (isMerge) {
					area.setEndRow(endRow);
					area.setEndCol(endCol);
				} else {
					// Removing while iterating is fine here because the method returns right
					// after.
					mergedAreas.remove(i);
				}
				return;
			}
		}

		if (isMerge) mergedAreas.add(new Area(beginRow, beginCol, endRow, endCol));

	}

	// 复位合并矩形列表
	public void resetMergedAreas()
	{
		// Rebuilds the list from scratch by asking the parser about every cell, so its cost grows
		// with rows times columns.
		mergedAreas = new ArrayList();
		CalcCellSet cellSet = getCellSet();
		CellSetParser parser = new CellSetParser(cellSet);
		for (int row = 1; row <= cellSet.getRowCount(); row++)
			for (int col = 1; col <= cellSet.getColCount(); col++)
				if (parser.isMerged(row, col)) mergedAreas.add(parser.getMergedArea(row, col));
	}

	// 复位行不可见状况
	public void resetRowVisible()
	{
		// new byte[] starts at 0, which equals ROW_VISIBLE, so a fold's head row, which the
		// branches below never assign, stays visible.
		int count = gex.getRowCount();
		rowVisible = new byte[count];

		for (int r = 1; r <= count; r++) {
			CalcRowCell rc = gex.getCalcRowCell(r);
			if (!rc.isVisible() || !rc.isVisible1()) {
				rowVisible[r - 1] = ROW_HIDE;
			} else {
				// The helpers return the last row they handled, and the loop's r++ resumes just
				// after the folded range.
				if (rc.isCloseSlave()) r = resetCloseSlave(r);
				else if (!rc.isExpand()) r = resetExpandRow(r);
				else rowVisible[r - 1] = ROW_VISIBLE;
			}
		}
	}

	// 复位slave折叠时的行隐藏情况
	private int resetCloseSlave(int row)
	{
		// Marks the rest of the band as folded, but a hidden row inside it and its sub-rows become
		// ROW_HIDE. For example, band rows 5-9 with row 7 hidden and sub-end 8 give row 6
		// NOT_EXPAND, rows 7 and 8 HIDE, row 9 NOT_EXPAND, and a return of 9.
		int endRow = gex.getBand(row).getEndRow();
		for (int r = row + 1; r <= endRow; r++) {
			CalcRowCell rc = gex.getCalcRowCell(r);
			if (!rc.isVisible() || !rc.isVisible1()) { //隐藏行
				rowVisible[r - 1] = ROW_HIDE;
				// Jumps r to the hidden row's sub-end so its children are not reclassified as
				// folded.
				r = resetHideRow(r);
			} else {
				rowVisible[r - 1] = ROW_NOT_EXPAND;
			}
		}
		return endRow;
	}

	// 复位未展开时行的隐藏情况
	private int resetExpandRow(int row)
	{
		// Works like resetCloseSlave, but the range ends at the row's sub-record end instead of
		// the band end.
		int subEndRow = gex.getSubEndRow(row); // 获取该行下子记录的截至行
		for (int r = row + 1; r <= subEndRow; r++) {
			CalcRowCell rc = gex.getCalcRowCell(r);
			if (!rc.isVisible() || !rc.isVisible1()) {
				rowVisible[r - 1] = ROW_HIDE;
				r = resetHideRow(r);
			} else {
				rowVisible[r - 1] = ROW_NOT_EXPAND;
			}
		}
		return subEndRow;
	}

	// 复位行隐藏情况
	private int resetHideRow(int row)
	{
		// Every row after the hidden one through its sub-record end is hidden too; the end is
		// returned so callers skip past it.
		int subEndRow = gex.getSubEndRow(row);
		for (int r = row + 1; r <= subEndRow; r++)
			rowVisible[r - 1] = ROW_HIDE;
		return subEndRow;
	}

	// 添加滚动条事件监听,滚动时重画内容、列头和行头
	public void setGexScrollBarListener()
	{
		// Repainting all three panels keeps the headers aligned with the scrolled content; the
		// panels must exist before scrolling happens.
		getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				contentView.repaint();
				colHeaderPanel.repaint();
				rowHeaderPanel.repaint();
			}
		});

		getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				contentView.repaint();
				colHeaderPanel.repaint();
				rowHeaderPanel.repaint();
			}
		});
	}

	public void setSelectCell(boolean isSelect)
	{
		isSelectingCell = isSelect;
	}

	/**
	 * Builds an empty cell set of the given size and its initial row visibility; no panels exist
	 * until draw, so contentView is null until then.
	 */
	public GexControl(int rows, int cols)
	{
		m_editorListener = new ArrayList();
		// 触发滚动条的像素数量
		getHorizontalScrollBar().setUnitIncrement(20);
		getVerticalScrollBar().setUnitIncrement(20);
		gex = new CalcCellSet(rows, cols);
		// 初始化行可见状况
		resetRowVisible();
	}

	// 设置上下文
	public void setContext(Context context)
	{
		gex.setContext(context);
	}

	public ContentPanel getContentPanel()
	{
		return contentView;
	}

	public JPanel getCornerPanel()
	{
		return cornerPanel;
	}

	public JPanel getRowHeaderPanel()
	{
		return rowHeaderPanel;
	}

	public ColHeaderPanel getColHeaderPanel()
	{
		return colHeaderPanel;
	}

	/**
	 * @return the m_activeCell
	 */
	public CellLocation getActiveCell()
	{
		return m_activeCell;
	}

	//在单元格编辑器中重新载入相关的文本
	public void reloadEditorText()
	{
		contentView.reloadEditorText();
	}

	/**
	 * Returns the top-left corner and the corner just past the bottom-right, for example x 100
	 * with width 60 gives x2 160.
	 */
	public Point[] getCellPoint(int row, int col)
	{
		Point points[] = new Point[2];

		int x1 = cellX[col];
		int y1 = cellY[row];
		int x2 = x1 + cellW[col];
		int y2 = y1 + cellH[row];
		points[0] = new Point(x1, y1);
		points[1] = new Point(x2, y2);

		return points;
	}

	public Area setActiveCell(CellLocation pos)
	{
		return setActiveCell(pos, true);
	}

	public Area setActiveCell(CellLocation pos, boolean clearSelection)
	{
		return setActiveCell(pos, clearSelection, true, (byte) 0);
	}

	public Area setActiveCell(CellLocation pos, boolean clearSelection, boolean scrollToVisible)
	{
		return setActiveCell(pos, clearSelection, scrollToVisible, (byte) 0);
	}

	// scrollMode用于调节滚动时的位置；返回活动单元格所在的合并区域
	public Area setActiveCell(CellLocation pos, boolean clearSelection, boolean scrollToVisible,
			byte scrollMode)
	{
		// The position is clamped to the sheet before anything else, and a null position stays
		// null.
		pos = ControlUtilsBase.checkPosition(pos, getCellSet()); // 若超出边界则调整坐标
		CellLocation oldPos = m_activeCell;

		// 提交编辑器失败时保持原活动单元格
		if (oldPos != null && contentView.submitEditor() == -2) {
			return new Area(oldPos.getRow(), oldPos.getCol(), oldPos.getRow(), oldPos.getCol());
		}

		Area area;
		if (pos == null) {// 没有活动单元格
			m_activeCell = null;
			if (contentView.getEditor() != null) contentView.getEditor().setVisible(false);
			area = null;
		} else {
			setActiveGraph(null);
			int row = pos.getRow();
			int col = pos.getCol();
			// If the cell is in a merged area, the active cell snaps to that area's top-left cell,
			// and the area is what gets returned.
			area = contentView.parser.getInMergedArea(row, col, mergedAreas);
			if (area != null) { // 活动单元格处于area中
				// The remembered row or column survives while it still lies in the merged area.
				// Moving down through a merged block spanning columns 2-4 therefore keeps a
				// remembered column of 3 for the next plain cell.
				if (!area.contains(contentView.rememberedRow, col)) contentView.rememberedRow = row;
				if (!area.contains(row, contentView.rememberedCol)) contentView.rememberedCol = col;
				pos = new CellLocation(area.getBeginRow(), area.getBeginCol());
			} else {
				area = new Area(row, col, row, col);
				contentView.rememberedRow = row;
				contentView.rememberedCol = col;
			}
			// Only header selections are cleared here; the selected areas list is left untouched.
			if (clearSelection) {
				m_selectedRows.clear();
				m_selectedCols.clear();
				m_cornerSelected = false;
			}

			// 提交单元格并判断有效性
			int su = contentView.submitEditor();
			// Submitting a second time catches an edit rejected after the first check, and the old
			// cell is restored.
			if (su == -2 && oldPos != null) { //如果提交有异常则选中原单元格
				pos = oldPos;
			}
			m_activeCell = pos;

			if (scrollToVisible) {
				// Scrolling failures are ignored so the active cell and editor still update.
				try {
					ControlUtils.scrollToVisible(getViewport(), this, pos.getRow(), pos.getCol(),
							scrollMode);
				} catch (Exception x) {
				}
			}

			// 绘制或者重绘以清除行列头的选中效果
			repaint();

			// 初始化并获取编辑器焦点
			contentView.initEditor(ContentPanel.MODE_HIDE);
			contentView.requestFocus();
		}
		return area;
	}

	/**
	 * 清除活动单元格
	 */
	public void clearActiveCell()
	{
		// Leaves the selected areas and the editor as they are and notifies no listener.
		m_activeCell = null;
		// 清除行列头的选择
		m_selectedRows.clear();
		m_selectedCols.clear();
		m_cornerSelected = false;
	}

	// 往上跳到下一个不隐藏行
	public Area toUpCell()
	{
		// Scans upward from the row above for a row in ROW_VISIBLE state, so folded rows are
		// skipped as well as hidden ones; the column is kept and null means there is no such row.
		if (m_activeCell == null) return null;

		int row = m_activeCell.getRow();
		int col = m_activeCell.getCol();
		if (--row < 1) return null;

		do {
			if (isRowVisible(row)) {
				if (row < 1) return null;
				return setActiveCell(new CellLocation(row, col));
			}
		} while (--row >= 1);
		return null;
	}

	// 往下跳到下一个不隐藏行
	public Area toDownCell()
	{
		// Scanning starts below the end of the current merged area; for example an active cell at
		// (3,2) in a merged block over rows 3-5 starts looking at row 6.
		if (m_activeCell == null) return null;

		int row = m_activeCell.getRow();
		int col = m_activeCell.getCol();
		// 对于合并的单元格，需要离开当前合并区域
		CellSetParser parser = new CellSetParser(contentView.cellSet);
		Area mergeArea = parser.getMergedArea(row, col);
		if (mergeArea != null) {
			row = mergeArea.getEndRow();
		}
		if (++row > contentView.cellSet.getRowCount()) return null;

		do {
			if (isRowVisible(row)) {
				if (row > contentView.cellSet.getRowCount()) return null;
				return setActiveCell(new CellLocation(row, col));
			}
		} while (++row <= contentView.cellSet.getRowCount());
		return null;
	}

	// 往左跳到下一个不隐藏列
	public Area toLeftCell()
	{
		// No merged-area skip is needed on the left, since setActiveCell already placed the active
		// cell at its area's top-left.
		if (m_activeCell == null) return null;

		int row = m_activeCell.getRow();
		int col = m_activeCell.getCol();
		if (--col < 1) return null;

		CellSetParser parser = new CellSetParser(contentView.cellSet);
		do {
			if (parser.isColVisible(col)) {
				if (col < 1) return null;
				return setActiveCell(new CellLocation(row, col));
			}
		} while (--col >= 1);
		return null;
	}

	// 往右跳到下一个不隐藏列
	public Area toRightCell()
	{
		// Uses column visibility from the parser, and starts past the merged area's last column.
		if (m_activeCell == null) return null;

		int row = m_activeCell.getRow();
		int col = m_activeCell.getCol();

		// 对于合并的单元格，需要离开当前合并区域
		CellSetParser parser = new CellSetParser(contentView.cellSet);
		Area mergeArea = parser.getMergedArea(row, col);
		if (mergeArea != null) {
			col = mergeArea.getEndCol();
		}
		if (++col > contentView.cellSet.getColCount()) return null;

		do {
			if (parser.isColVisible(col)) {
				if (col > contentView.cellSet.getColCount()) return null;
				return setActiveCell(new CellLocation(row, col));
			}
		} while (++col <= contentView.cellSet.getColCount());
		return null;
	}

	// 顺着选中的区域当前扩展的方向向下选择
	// 如果区域未向下扩展到activeCell以下，则向下扩展到下一个不隐藏行；
	// 否则，在当前区域的基础上收缩一行；tarPos非空时直接选择到目标行
	public void selectToDownCell(CellLocation tarPos)
	{
		// 取上一选择区域
		Area region = getSelectedArea(-1);

		// 计算新选择区域的行列范围
		int startRow = region.getBeginRow();
		int endRow = region.getEndRow();
		int startCol = region.getBeginCol();
		int endCol = region.getEndCol();
		int row = m_activeCell.getRow();
		int scrollRow = row;

		if (tarPos == null) {
			if (startRow >= row) {
				endRow++;
				if (endRow > contentView.cellSet.getRowCount()) return;

				for (; endRow <= contentView.cellSet.getRowCount(); endRow++) {
					if (isRowVisible(endRow)) {
						scrollRow = endRow;
						break;
					}
				}
				if (endRow > contentView.cellSet.getRowCount()) return; // 下边没有不隐藏行
			} else {
				for (int tempRow = startRow; tempRow <= contentView.cellSet.getRowCount(); tempRow++) {
					boolean hasCellCrossRows = false;
					if (!hasCellCrossRows) {
						if (++startRow > contentView.cellSet.getRowCount()) break;
						if (isRowVisible(startRow)) break;
					}
				}
				if (startRow > row) {
					startRow = row;
					endRow++;
				}
				scrollRow = startRow;
			}
		} else {
			int tarRow = tarPos.getRow();
			// A target row, for example from a click, moves the far edge of the area; when the
			// area had grown upward and the target is below, it flips to run from the active row
			// to the target.
			if (startRow < row) {
				if (tarRow > row) {
					startRow = row;
					endRow = tarRow;
				} else {
					startRow = tarRow;
				}
			} else {
				endRow = tarRow;
			}
			scrollRow = tarPos.getRow();
		}

		// The new bottom row must exist and be visible, otherwise nothing changes.
		if (endRow > contentView.cellSet.getRowCount() || !isRowVisible(endRow)) return;

		region = new Area(startRow, startCol, endRow, endCol);
		selectToArea(region, scrollRow, startCol, (byte) 1);
	}

	// 向上选择到某一区域
	void selectToUpCell(CellLocation tarPos)
	{
		// 取上一选择区域
		Area region = getSelectedArea(-1);

		// 计算新选择区域的行列范围
		int startRow = region.getBeginRow();
		int endRow = region.getEndRow();
		int startCol = region.getBeginCol();
		int endCol = region.getEndCol();
		int row = m_activeCell.getRow();
		int col = m_activeCell.getCol();
		int scrollRow = row;

		if (tarPos == null) {
			// Mirrors selectToDownCell: when the selection reaches below the active row and the
			// sheet's editor does not report the rectangle as end-merged, the bottom shrinks;
			// otherwise the top grows upward to the next visible row.
			if (endRow > row && !((SheetGex) GVGex.appSheet).gexEditor.isRectEndMerged(new CellRect(
					new Area(row, col, endRow, endCol)))) {
				for (int tempRow = endRow; tempRow >= 1; tempRow--) {
					boolean hasCellCrossRows = false;
					if (!hasCellCrossRows) {
						if (--endRow < 1) break;
						if (isRowVisible(endRow)) break;
					}
				}

				if (endRow < row) {
					endRow = row;
					startRow--;
				}
				scrollRow = endRow;
			} else {
				if (--startRow < 1) return; // 上边没有不隐藏行
				for (; startRow >= 1; startRow--) {
					if (isRowVisible(startRow)) {
						scrollRow = startRow;
						break;
					}
				}
				if (startRow < 1) return;
			}
		} else {
			int tarRow = tarPos.getRow();
			if (endRow > row) {
				if (tarRow < row) {
					startRow = tarRow;
					endRow = row;
				} else {
					endRow = tarRow;
				}
			} else {
				startRow = tarRow;
			}
			scrollRow = tarPos.getRow();
		}

		// The new top row must be at least 1 and visible, otherwise the selection is left as it
		// was.
		if (startRow < 1 || !isRowVisible(startRow)) return;

		region = new Area(startRow, startCol, endRow, endCol);
		selectToArea(region, scrollRow, startCol, (byte) 1);
	}

	//选择到某一区域
	public void selectToArea(Area region)
	{
		// Scrolls to the area's first row and last column, with scroll mode 0.
		selectToArea(region, region.getBeginRow(), region.getEndCol(), (byte) 0);
	}

	//选择到某一区域，并滚动到指定的行列
	public void selectToArea(Area region, int row, int col, byte scrollMode)
	{
		// Replaces the last selection with region, so repeated keyboard steps reshape one area
		// instead of stacking new ones.
		addSelectedArea(region, true);
		m_selectedCols.clear();
		m_selectedRows.clear();
		m_cornerSelected = false;

		fireRegionSelect(true);
		// Passing false keeps scrollToArea from replacing the selection with the single scroll
		// cell.
		scrollToArea(new Area(row, col, row, col), false, scrollMode);
		repaint();
		contentView.requestFocus();
	}

	// 向右选择到某一区域
	void selectToRightCell(CellLocation tarPos)
	{
		// 取上一选择区域
		Area region = getSelectedArea(-1);

		// 计算新选择区域的行列范围
		int startRow = region.getBeginRow();
		int endRow = region.getEndRow();
		int startCol = region.getBeginCol();
		int endCol = region.getEndCol();
		int col = m_activeCell.getCol();
		int scrollCol = col;
		CellSetParser parser = new CellSetParser(gex);

		// 向右扩展一列
		if (tarPos == null) {
			// When the selection starts at or right of the active column, the end moves right to
			// the next visible column.
			if (startCol >= col) {
				endCol++;
				if (endCol > contentView.cellSet.getColCount()) return;

				for (; endCol <= contentView.cellSet.getColCount(); endCol++) {
					if (parser.isColVisible(endCol)) {
						scrollCol = endCol;
						break;
					}
				}
				if (endCol > contentView.cellSet.getColCount()) return; // 右边没有不隐藏列
			} else {
				// Otherwise the left edge moves right by exactly one column; if it passes the
				// active column, the area becomes the active column plus one more on the right.
				for (int tempCol = startCol; tempCol <= contentView.cellSet.getColCount(); tempCol++) {
					boolean hasCellCrossCols = false;
					if (!hasCellCrossCols) {
						++startCol;
						break;
					}
				}

				if (startCol > col) {
					startCol = col;
					endCol++;
				}
				scrollCol = startCol;
			}
		} else {
			int tarCol = tarPos.getCol();
			if (startCol < col) {
				if (tarCol > col) {
					startCol = col;
					endCol = tarCol;
				} else {
					startCol = tarCol;
				}
			} else {
				endCol = tarCol;
			}
			scrollCol = tarCol;
		}

		// Only the column bound is checked here, not the column's visibility.
		if (endCol > contentView.cellSet.getColCount()) return;

		region = new Area(startRow, startCol, endRow, endCol);
		selectToArea(region, startRow, scrollCol, (byte) 2);
	}

	// 向左选择到某一区域
	void selectToLeftCell(CellLocation tarPos)
	{
		// 取上一选择区域
		Area region = getSelectedArea(-1);

		// 计算新选择区域的行列范围
		int startRow = region.getBeginRow();
		int endRow = region.getEndRow();
		int startCol = region.getBeginCol();
		int endCol = region.getEndCol();
		int col = m_activeCell.getCol();
		int scrollCol = col;
		CellSetParser parser = new CellSetParser(gex);

		// 向左扩展一列
		if (tarPos == null) {
			// When the selection ends at or left of the active column, the start moves left to the
			// next visible column; otherwise the right edge shrinks by one.
			if (endCol <= col) {
				if (--startCol < 1) return; // 左边没有不隐藏列
				for (; startCol >= 1; startCol--) {
					if (parser.isColVisible(startCol)) {
						scrollCol = startCol;
						break;
					}
				}
				if (startCol < 1) return;
			} else {
				for (int tempCol = endCol; tempCol >= 1; tempCol--) {
					boolean hasCellCrossCols = false;
					if (!hasCellCrossCols) {
						--endCol;
						break;
					}
				}
				if (endCol < col) {
					endCol = col;
					startCol--;
				}
				scrollCol = endCol;
			}
		} else {
			int tarCol = tarPos.getCol();
			if (endCol > col) {
				if (tarCol < col) {
					startCol = tarCol;
					endCol = col;
				} else {
					endCol = tarCol;
				}
			} else {
				startCol = tarCol;
			}
			scrollCol = tarPos.getCol();
		}

		if (startCol < 1) return;

		region = new Area(startRow, startCol, endRow, endCol);
		selectToArea(region, startRow, scrollCol, (byte) 2);
	}

	/* 添加选择的列 */
	public void addSelectedCol(Integer col)
	{
		// Duplicates are detected with Integer equality, so each number is stored once.
		if (m_selectedCols.contains(col)) return;
		m_selectedCols.add(col);
	}

	/* 添加选择的行 */
	public void addSelectedRow(Integer row)
	{
		if (m_selectedRows.contains(row)) return;
		m_selectedRows.add(row);
	}

	/* 清除选择区域 */
	public void clearSelectedArea()
	{
		m_selectedAreas.clear();
	}

	/* 获取选择的区域 */
	public Vector getSelectedAreas()
	{
		return m_selectedAreas;
	}

	/**
	 * 获取选中的子记录行
	 * @param startRow
	 * @return IntArrayList
	 */
	public IntArrayList getSelectedPeerRows(int startRow)
	{
		// Rows are collected per selected area through the parser, starting from startRow.
		IntArrayList selectedPeerRows = new IntArrayList();
		// 选择列时,选中startRow起的所有行
		Vector selectedCols = ControlUtils.extractGexEditor(this).selectedCols;
		// When the gex editor has column headers selected, every row from startRow through the
		// last row is returned.
		if (selectedCols != null && !selectedCols.isEmpty()) {
			int count = gex.getRowCount();

			for (int i = startRow; i <= count; i++)
				selectedPeerRows.addInt(i);
			return selectedPeerRows;
		}

		CellSetParser parser = new CellSetParser(gex);
		int count = m_selectedAreas.size();
		for (int i = 0; i < count; i++) {
			Object one = m_selectedAreas.get(i);
			if (one == null) continue;

			Area area;
			if (one instanceof CellRect) {
				area = ((CellRect) one).getArea();
			} else {
				area = (Area) one;
			}

			for (int r = area.getBeginRow(); r <= area.getEndRow(); r++) {
				// Rows already collected are skipped, so each row is only queried once.
				if (selectedPeerRows.containsInt(r)) continue;
				selectedPeerRows.addAll(parser.getPeerRows(r, startRow));
			}
		}

		return selectedPeerRows;
	}

	/**
	 * 取得某一选区，index小于0时取最后一个选区
	 */
	public Area getSelectedArea(int index)
	{
		// An empty list gives null; a negative index means the last area, and any other index must
		// be in range.
		if (m_selectedAreas.isEmpty()) return null;
		if (index < 0) index = m_selectedAreas.size() - 1;
		return (Area) m_selectedAreas.get(index);
	}

	//设定选区
	public void setSelectedArea(Area area)
	{
		if (area == null) return;
		clearSelectedArea();
		m_selectedAreas.add(area);
	}

	//设定选区列表
	public void setSelectedAreas(Vector newAreas)
	{
		if (newAreas == null) {
			clearSelectedArea();
			return;
		}
		// The given vector itself is kept, so later changes the caller makes to it show up here.
		m_selectedAreas = newAreas;
	}

	//增加选区（多选）
	public void addSelectedArea(Area area, boolean removeLast)
	{
		// Areas already present by equals are ignored; removeLast turns the add into a replacement
		// of the most recent area.
		if (area == null || m_selectedAreas.contains(area)) return;
		if (removeLast && !m_selectedAreas.isEmpty()) {
			m_selectedAreas.remove(m_selectedAreas.size() - 1);
		}
		m_selectedAreas.add(area);
	}

	/**
	 * 画图
	 */
	public void draw()
	{
		// The factory methods build fresh panels on each call, so calling draw again replaces the
		// whole visible component tree.
		cornerPanel = createCorner();
		if (cornerPanel != null) setCorner("UPPER_LEFT_CORNER", cornerPanel);

		JPanel colHeaderView = createColHeaderView();
		if (colHeaderView != null) {
			JViewport colHeader = new JViewport();

			setColumnHeader(colHeader);
			setColumnHeaderView(colHeaderView);

		}

		rowHeaderPanel = createRowHeaderView();
		if (rowHeaderPanel != null) {
			JViewport rowHeader = new JViewport();

			setRowHeader(rowHeader);
			setRowHeaderView(rowHeaderPanel);
			// The cached total height is cleared only when a row header was created.
			resetTotalRowHeight(); //重新计算总行高
		}

		contentView = createContentView();
		getViewport().setView(contentView);

		getViewport().setAutoscrolls(true);
	}

	/* 滚屏到一个区域 */
	public void scrollToArea(Area newArea)
	{
		scrollToArea(newArea, ControlUtils.SCROLL_ALL);
	}

	/* 选中并滚屏到一个区域 */
	public void scrollToArea(Area newArea, byte scrollMode)
	{
		scrollToArea(newArea, true, scrollMode);
	}

	public void scrollToArea(Area newArea, boolean selectArea, byte scrollMode)
	{
		if (newArea == null) return;

		if (selectArea) setSelectedArea(newArea);
		// The scroll bars are set to the cell's offsets only when scrollToVisible reports true.
		// SCROLL_ROW leaves the horizontal bar alone and SCROLL_COL leaves the vertical bar alone.
		if (ControlUtils.scrollToVisible(getViewport(), this, newArea.getBeginRow(),
				newArea.getBeginCol())) {
			ContentPanel cp = getContentPanel();
			if (scrollMode != ControlUtils.SCROLL_ROW) {
				JScrollBar hBar = getHorizontalScrollBar();
				hBar.setValue(cp.getColOffset(newArea.getBeginCol()));
			}

			if (scrollMode != ControlUtils.SCROLL_COL) {
				JScrollBar vBar = getVerticalScrollBar();
				vBar.setValue(cp.getRowOffset(newArea.getBeginRow()));
			}
		}
		// Listeners hear about the change only when the area was actually selected.
		if (selectArea) fireRegionSelect(true);
	}

	abstract JPanel createCorner();

	abstract JPanel createColHeaderView();

	abstract JPanel createRowHeaderView();

	abstract ContentPanel createContentView();

	/**
	 * 读入gex文件数据
	 * @param cellSet
	 */
	public void setCellSet(CalcCellSet cellSet)
	{
		// Merged areas and row visibility are rebuilt before draw so the new panels paint with
		// state that matches the new cell set.
		this.gex = cellSet;
		resetMergedAreas();
		resetRowVisible(); // 根据打开的gex设置可隐藏的行

		draw();
	}

	@Override
	public ICellSet getICellSet(){
		return gex;
	}
	
	/**
	 * 取得gex文件数据
	 * @return
	 */
	public CalcCellSet getCellSet()
	{
		return gex;
	}

	/**
	 * 读入一个规整的Gex文件,形成gex对象
	 * @param in
	 */
	public void loadCellSet(InputStream in) throws Exception
	{
		CalcCellSet cs = null;
		setCellSet(cs);
	}

	/**
	 * 读入一个规整的Gex文件,形成gex对象
	 * @param fileName
	 */
	public void loadCellSet(String fileName) throws Exception
	{
		// The extension is taken after the last dot only when that dot is past the first
		// character: "a.gex" gives "gex", while ".gex" gives an empty string.
		int pos = fileName.lastIndexOf(".");
		String ext = "";
		if (pos > 0) {
			ext = fileName.substring(pos + 1);
		}
		FileInputStream in = new FileInputStream(fileName);
		loadCellSet(in);
		in.close();
	}

	/**
	 * 将gex对象输出至指定输出流
	 * @param out
	 * @throws Exception
	 */
	public void saveCellSet(OutputStream out) throws Exception
	{
	}

	/**
	 * 将gex对象输出至指定文件
	 * @param fileName
	 * @throws Exception
	 */
	public void saveCellSet(String fileName) throws Exception
	{
		// Opens the file and hands the stream to the stream overload, then closes it.
		OutputStream out = new FileOutputStream(fileName);
		saveCellSet(out);
		out.close();
	}

	/**
	 * 新增编辑监听器动作，增加新的区域选择监听程序
	 */
	public void addEditorListener(EditorListener listener)
	{
		m_editorListener.add(listener);
	}

	/**
	 * 行头调整事件
	 * @param vectHeader
	 * @param newHeight
	 */
	void fireRowHeaderResized(Vector vectHeader, float newHeight)
	{
		// Every listener applies the new height before the control repaints.
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.rowHeightChange(vectHeader, newHeight);
		}
		resetControlHeight();
	}

	/**
	 * 列头调整事件
	 * @param vectHeader
	 * @param newWidth
	 */
	void fireColHeaderResized(Vector vectHeader, float newWidth)
	{
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.columnWidthChange(vectHeader, newWidth);
		}
		resetControlWidth();
	}

	/**
	 * 行列移动事件
	 */
	void fireRegionMove()
	{
	}

	/**
	 * 剪贴板粘贴事件
	 */
	void fireRegionPaste()
	{
	}

	/**
	 * 区域选择事件
	 * @param keyEvent
	 */
	public void fireRegionSelect(boolean keyEvent)
	{
		// Listeners receive the live selection collections, not copies.
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.regionsSelect(m_selectedAreas, m_selectedRows, m_selectedCols, m_cornerSelected,
					keyEvent);
		}
	}

	/**
	 * 编辑器输入检测事件
	 * @param pos
	 * @param text
	 */
	public boolean fireCellTextInput(CellLocation pos, String text)
	{
		// Stops at the first listener that rejects the text, so later listeners are not asked;
		// with no listeners the input is accepted.
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			if (!listener.cellTextInput(pos.getRow(), pos.getCol(), text)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 编辑器输入事件
	 * @param text
	 */
	void fireEditorInputing(String text)
	{
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.editorInputing(text);
		}
	}

	/**
	 * 鼠标移动事件
	 * @param row
	 * @param col
	 */
	void fireMouseMove(int row, int col)
	{
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.mouseMove(row, col);
		}
	}

	/**
	 * 鼠标右键事件
	 * @param e
	 * @param clickPlace
	 */
	void fireRightClicked(MouseEvent e, int clickPlace)
	{
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.rightClicked(e, clickPlace);
		}
	}

	/**
	 * 鼠标双击事件
	 * @param e
	 */
	void fireDoubleClicked(MouseEvent e)
	{
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			listener.doubleClicked(e);
		}
	}

	/* 在指定位置插入列 */
	public void insertColumn(int col, int count)
	{
		// A column past the end or negative is clamped to the current column count before the
		// insert.
		if (col > gex.getColCount() || col < 0) {
			col = gex.getColCount();
		}
		gex.insertCol(col, count);
		//重新设置列宽
		resetControlWidth();
	}

	/* 添加列 */
	public void addColumn(int count)
	{
		gex.addCol(count);
		//重新设置列宽
		resetControlWidth();
	}

	/* 重新设置界面宽度 */
	private void resetControlWidth()
	{
		repaint();
	}

	/* 重新设置界面高度 */
	private void resetControlHeight()
	{
		repaint();
	}

	/**
	 * 在指定范围删除列
	 * @param col
	 * @param count
	 * @return
	 */
	public List removeColumn(int col, int count, ArrayList areaList)
	{
		List adjustCells = null; // not use

		// Only adjusts the active cell, moving it left by count when the removal starts at or
		// before it, with 1 as the floor. For example, active column 5 with 2 columns removed from
		// column 2 gives 3.
		if (col <= gex.getColCount() && col > 0) {
			adjustCells = null;

			// 调整活动单元格对应的列
			if (getActiveCell() != null) {
				int activeCellStartCol = getActiveCell().getCol();
				if (col <= activeCellStartCol) {
					activeCellStartCol -= count;
					if (activeCellStartCol < 1) activeCellStartCol = 1;
					getActiveCell().setCol(activeCellStartCol);
				}
			}
		}

		return adjustCells;
	}

	/* 在指定位置插行 */
	public void insertRow(int row, int count)
	{
		// An out-of-range row is clamped to the current row count, as in insertColumn.
		if (row > gex.getRowCount() || row < 0) {
			row = gex.getRowCount();
		}

		//重新设置行高
		resetControlHeight();
	}

	/* 设置缩放比例 */
	public void setDisplayScale(float ratio)
	{
		//清除字体缓存
		CellSetParser.clearFontBuffer();
		//清除编辑器
		getContentPanel().editor = null;
		//记录原视图位置
		Point p = getViewport().getViewPosition();
		// The view position is converted to unscaled units with the old scale. For example,
		// (300,200) at 1.0 becomes (450,300) at a ratio of 150.
		p.x = (int) (p.x / scale);
		p.y = (int) (p.y / scale);
		//设置新的缩放比，
		scale = ratio / 100;
		//设置行头、列头
		getColumnHeader().setView(createColHeaderView());
		getRowHeader().setView(createRowHeaderView());
		//设置当前视图
		contentView = createContentView();
		getViewport().setView(contentView);
		//设置视图位置
		p.x = (int) (p.x * scale);
		p.y = (int) (p.y * scale);
		// Both headers follow the content's new position on their own axis, so they stay aligned.
		getViewport().setViewPosition(p);
		getColumnHeader().setViewPosition(new Point(p.x, 0));
		getRowHeader().setViewPosition(new Point(0, p.y));
		repaint();
		//初始化编辑窗格
		getContentPanel().initEditor(ContentPanel.MODE_HIDE);
	}

	//获得缩放比例。
	@Override
	public float getDisplayScale()
	{
		return scale;
	}

	/* 添加行 */
	public void addRow(int count)
	{
		//重新设置行高
		resetControlHeight();
	}

	/**
	 * 在指定范围删除行
	 * @param row
	 * @param count
	 * @return
	 */
	public List removeRow(int row, int count, ArrayList areaList)
	{
		List adjustCells = null; // not use

		// Shifts the active row up by count when the removal starts at or before it, with row 1 as
		// the floor; for example, active row 2 with 3 rows removed from row 1 gives 1.
		if (row <= gex.getRowCount() && row > 0) {
			// 调整活动单元格对应的行
			if (getActiveCell() != null) {
				int activeCellStartRow = getActiveCell().getRow();
				if (row <= activeCellStartRow) {
					activeCellStartRow -= count;
					if (activeCellStartRow < 1) activeCellStartRow = 1;
					getActiveCell().setRow(activeCellStartRow);
				}
			}
		}

		return adjustCells;
	}

	public void clearSelectedAreas()
	{
		// Clears areas and header selections but not the corner flag, and notifies listeners that
		// the change did not come from the keyboard.
		clearSelectedArea();
		m_selectedRows.clear();
		m_selectedCols.clear();
		fireRegionSelect(false);
	}

	/**
	 * 得到某一行已使用的列数
	 * @param row
	 * @return
	 */
	private int getUsedCols(int row)
	{
		CalcCellSet ics = getCellSet();
		int colCount = ics.getColCount();
		// For example, with 6 columns where the last non-empty expression is in column 4,
		// getEmptyColumns returns 2, so 4 columns are used; a blank row gives 0.
		return colCount - getEmptyColumns(row);
	}

	/**
	 * 取某一行后边的空单元格数量
	 * @param row
	 * @return
	 */
	private int getEmptyColumns(int row)
	{
		CalcCellSet ics = getCellSet();
		int colCount = ics.getColCount();
		for (int c = colCount; c >= 1; c--) {
			// The cast requires every cell returned by the set to be a CalcNormalCell.
			CalcNormalCell nc = (CalcNormalCell) ics.getCell(row, c);
			if (StringUtils.isValidString(nc.getExpString())) {
				return colCount - c;
			}
		}
		return colCount;
	}

	/* 获取单元格编辑器 */
	public JComponent getEditor()
	{
		if (contentView == null) return null;
		return contentView.getEditor();
	}

	/**
	* 取得编辑器句柄
	* @return
	*/
	public GexEditor getGexEditor()
	{
		// The first GexControlListener found supplies the editor, and null means no such listener
		// is registered.
		for (int i = 0; i < m_editorListener.size(); i++) {
			EditorListener listener = (EditorListener) m_editorListener.get(i);
			if (listener instanceof GexControlListener) {
				return ((GexControlListener) listener).getEditor();
			}
		}
		return null;
	}

	/**
	* 全选，行列头均设置为被选中
	*/
	public void selectAll()
	{
		// Marks the corner, every row and every column, and one area covering the whole sheet,
		// then notifies listeners.
		m_cornerSelected = true;
		int rows = gex.getRowCount();
		int cols = gex.getColCount();
		m_selectedCols.clear();
		for (int i = 1; i <= cols; i++) {
			m_selectedCols.add(new Integer(i));
		}
		m_selectedRows.clear();
		for (int i = 1; i <= rows; i++) {
			m_selectedRows.add(new Integer(i));
		}
		setSelectedArea(new Area(1, 1, rows, cols));
		repaint();
		fireRegionSelect(true);
	}

	/**
	 * 关闭
	 */
	public void dispose()
	{
		// Drops all references, so the control cannot be used after this.
		gex = null;
		m_selectedAreas = null;
		m_selectedCols = null;
		m_selectedRows = null;
		m_editorListener = null;
		if (contentView != null) {
			contentView.dispose();
		}
		cellX = null;
		cellY = null;
		cellW = null;
		cellH = null;
	}

	@Override
	public boolean isRowVisible(int row)
	{
		return isRowVisible(row, false);
	}

	/**
	 * 某行是否可见
	 * @param row
	 * @param onlyVisible 是否只考虑行是否隐藏，而不考虑因树的折叠引起的行不可见
	 * @return
	 */
	public boolean isRowVisible(int row, boolean onlyVisible)
	{
		// Rows out of range, or a call before rowVisible exists, count as not visible.
		if (rowVisible == null || row < 1 || row > rowVisible.length) {
			return false;
		} else {
			// With onlyVisible set, folded rows in ROW_NOT_EXPAND state count as visible.
			if (onlyVisible) {
				return rowVisible[row - 1] != ROW_HIDE;
			}
			return rowVisible[row - 1] == ROW_VISIBLE;
		}
	}

	// 实现ctrl+back space功能
	public void ctrlBackSpace()
	{
		CellLocation activeCell = getActiveCell();
		if (activeCell == null) return;

		int curCol = activeCell.getCol();
		int curRow = activeCell.getRow();
		if (curCol > 1) {
			// For example, with 10 columns and the active column 4, columns 4-10 of the active row
			// shift left to columns 3-9.
			int moveCols = gex.getColCount() - curCol + 1;
			CellRect srcRect = new CellRect(curRow, curCol, 1, moveCols);
			CellRect tarRect = new CellRect(curRow, curCol - 1, 1, moveCols);
			moveRect(srcRect, tarRect);
		}
	}

	public void ctrlDelete()
	{
		Area area = null;
		CellRect rect = null;
		if (getSelectedAreas().size() > 0) {
			area = getSelectedArea(0);
			rect = new CellRect(area);
		}

		CellLocation activeCell = getActiveCell();
		if (activeCell == null) return;
		if (area == null) return;

		int curCol = activeCell.getCol();
		int curRow = activeCell.getRow();
		int usedCols = getUsedCols(curRow);
		// The shift happens for a multi-cell selection, when used cells lie right of the active
		// column, or when the active row is not the last. For example, with 10 columns and a
		// selection over columns 3-4, columns 5-10 move to columns 3-8 in every selected row.
		if (area.getBeginRow() != area.getEndRow() || area.getBeginCol() != area.getEndCol()
				|| usedCols > curCol || curRow >= gex.getRowCount()) { //如果有已使用的单元格
			int moveCols = gex.getColCount() - area.getEndCol();
			CellRect srcRect = new CellRect(area.getBeginRow(), area.getEndCol() + 1, rect
					.getRowCount(), moveCols);
			CellRect tarRect = new CellRect(area.getBeginRow(), area.getBeginCol(), rect
					.getRowCount(), moveCols);
			moveRect(srcRect, tarRect);
		}

		contentView.reloadEditorText();
	}

	private boolean moveRect(CellRect srcRect, CellRect tarRect)
	{
		return moveRect(srcRect, tarRect, true);
	}

	private boolean moveRect(CellRect srcRect, CellRect tarRect, boolean scrollToTarget)
	{
		return true;
	}

	public boolean checkValidition(int row, int col)
	{
		return checkValidition(row, col, false, null);
	}

	public boolean checkValidition(int row, int col, String text)
	{
		return checkValidition(row, col, true, text);
	}

	/**
	* 检测单元格是否有效
	*/
	public boolean checkValidition(final int row, final int col, final boolean show,
			final String text)
	{
		// A privilege value of 0 accepts every cell without running its check.
		if (gex.getCurrentPrivilege() == 0) return true;

		final String errorMessage = gex.getCalcCell(row, col).checkValidity();
		if (StringUtils.isValidString(errorMessage)) {
			try {
				// The dialog, the undo and the redo drop run later on the event thread, so this
				// method returns false before the user sees the message.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						JOptionPane.showMessageDialog(GV.appFrame, IdeGexMessage.get().getMessage(
								"gexcontrol.errorcell", GM.getCellID(row, col))
								+ ":\r\n" + errorMessage);
						// Undoing removes the rejected change, and popping the redo entry stops it
						// from being redone.
						GVGex.gexEditor.undo();
						GVGex.gexEditor.undoManager.popRedo();
						if (show) {
							// A second deferred step reopens the editor with the rejected text
							// after the undo has finished.
							SwingUtilities.invokeLater(new Runnable() {
								public void run()
								{
									getContentPanel().initEditor(ContentPanel.MODE_SHOW);
									getContentPanel().reloadEditorText(text);
									GVGex.toolBarProperty.setTextEditorText(text);
								}
							});
						}
					}
				});
			} catch (Exception e) {
				Logger.debug(e);
			}

			return false;
		}

		return true;
	}

}
