/*
 * Widens a selection so it never cuts through a merged cell, scrolls a viewport to bring a cell
 * rectangle into view, and maps a point to the cell or graph under it. The cell-based
 * scrollToVisible turns a row and column into a pixel rectangle, and the rectangle overload
 * decides whether and where to move the view. The lookups read positions cached on the
 * ContentPanel, plus the current scale and paint offsets, so their answers depend on those caches
 * matching the present layout.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.ide.common.control.ControlUtilsBase;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JViewport;

/**
 * 控件工具类
 *
 */
public class ControlUtils extends ControlUtilsBase {
	
	/** 滚动全部 */
	public static final byte SCROLL_ALL = 0;
	
	/** 滚动行 */
	public static final byte SCROLL_ROW = 1;
	
	/** 滚动列 */
	public static final byte SCROLL_COL = 2;
	
	/**
	 * 调整区域
	 * @param control 控件
	 * @param area 区域
	 * @return 调整后的区域（避免合并单元格被截取）
	 */
	public static Area adjustArea(GexControl control, Area area) {
		// The original bounds are kept because the merge scan walks only the area as passed in,
		// and each widened area is built from these bounds rather than from the base adjustArea
		// result.
		int startRow = area.getBeginRow();
		int endRow = area.getEndRow();
		int startCol = area.getBeginCol();
		int endCol = area.getEndCol();
		
		// The base-class result is returned only when no merged cell crosses the border.
		area = adjustArea(area);
		
		CellSetParser parser = control.contentView.parser;
		for (int r = startRow;r <= endRow; r++) {
			for (int c = startCol;c <= endCol; c++) {
				if (!parser.isMerged(r, c))
					continue;
				Area mergedArea = parser.getMergedArea(r, c);
	
				int top = mergedArea.getBeginRow();
				// At most one side grows per pass, tested in the order top, left, right, bottom,
				// and the method recurses until nothing sticks out. Example: rows 3–5, cols 2–4
				// with cell (3,2) merged over rows 2–3 becomes rows 2–5, cols 2–4, which is
				// scanned again.
				if (top < startRow) {
					area = new Area(top, startCol, endRow, endCol);
					return adjustArea(control, area);
				}
				int left = mergedArea.getBeginCol();
				if (left < startCol) {
					area = new Area(startRow, left, endRow, endCol);
					return adjustArea(control, area);
				}
				int right = mergedArea.getEndCol();
				if (right > endCol) {
					area = new Area(startRow, startCol, endRow, right);
					return adjustArea(control, area);
				}
				int bottom = mergedArea.getEndRow();
				if (bottom > endRow) {
					area = new Area(startRow, startCol, bottom, endCol);
					return adjustArea(control, area);
				}				
			}
		}
		return area;
	}
	public static GexEditor extractGexEditor(GexControl control) {
		// Only the first registered editor listener is inspected; any other listener type yields
		// null.
		if (control.m_editorListener.get(0) instanceof GexControlListener) {
			return ((GexControlListener)control.m_editorListener.get(0)).getEditor();
		} else {
			return null;
		}
	}
	
	/**
	 * 滚动至可视
	 * @param viewport 视口
	 * @param control 控件
	 * @param row 行号
	 * @param col 列号
	 * @return 是否调整了滚动位置
	 */
	public static boolean scrollToVisible(JViewport viewport, GexControl control, int row, int col) {
		return scrollToVisible(viewport, control, row, col, SCROLL_ALL);
	}
	
	/**
	 * 滚动至可视
	 * @param viewport 视口
	 * @param control 控件
	 * @param row 行号
	 * @param col 列号
     * @param scrollType 滚动类型 <br/>
     * 取值为：<br/>
     * SCROLL_ALL		滚动所有<br/>
     * SCROLL_ROW	只滚动行<br/>
     * SCROLL_COL	只滚动列
	 * @return 是否调整了滚动位置
	 */
	public static boolean scrollToVisible(JViewport viewport, GexControl control
			, int row, int col,  byte scrollType) {
		// 如果单元格位置超出了范围，则不滚动
		if (row >= control.cellY.length || col >= control.cellX.length)
			return false;

		// 如果是列标题冻结行，则只滚动列
		int[] headerRows = control.getContentPanel().headerRows;

		// A frozen header row overrides the caller's type and scrolls horizontally only.
		if (headerRows != null)
			for (int i = 0; i < headerRows.length; i++)
				if (row == headerRows[i]) scrollType = SCROLL_COL;

		Rectangle fieldArea = new Rectangle();
		CellSetParser parser = new CellSetParser(control.gex);
		// 根据位置计算矩形
		fieldArea.x = control.cellX[col];
		// A cached position of 0 counts as not laid out, so it is rebuilt as the summed width of
		// columns 1 to col-1 plus one pixel.
		if (fieldArea.x == 0)
			fieldArea.x = parser.getColsWidth(control, 1, col - 1, false) + 1;

		fieldArea.y = control.cellY[row];
		if (fieldArea.y == 0)
			fieldArea.y = parser.getRowsHeight(control, 1, row - 1, false) + 1;

		// 根据行列计算矩形
		if (row == 0) {
			// Row 0 is the column header with a fixed 20-pixel height, and column 0 is the row
			// header with a fixed 40-pixel width.
			fieldArea.width = control.cellW[col];
			fieldArea.height = 20;
		} else if (col == 0) {
			fieldArea.width = 40;
			fieldArea.height = control.cellH[row];
		} else {
			fieldArea.width = parser.getColWidth(control, col);
			fieldArea.height = parser.getRowHeight(control, row);
		}


		return scrollToVisible(viewport, fieldArea, control.getContentPanel().getRowOffset(row), control
				.getContentPanel().getColOffset(col), scrollType);
	}
	
	/**
	 * 滚动至可视
	 * @param viewport 视口
	 * @param fieldArea 区域
	 * @param yoff 垂直位移
	 * @param xoff 横向位移
	 * @param scrollType 滚动类型
	 * @return 是否滚动
	 */
	public static boolean scrollToVisible(JViewport viewport, Rectangle fieldArea, int yoff, int xoff,
			byte scrollType) {
		
		Rectangle viewArea = viewport.getViewRect();

		// SCROLL_ALL leaves the view alone only if the whole rectangle is inside it and yoff is
		// not above its top; the row and column modes test only their own axis.
		if (scrollType == SCROLL_ALL) {
			if (viewArea.contains(fieldArea) && yoff >= viewArea.y)
				return false;
		} else if (scrollType == SCROLL_ROW) {
			if (viewArea.y <= fieldArea.y
					&& fieldArea.y + fieldArea.height <= viewArea.y + viewArea.height)
				return false;
		} else if (scrollType == SCROLL_COL) {
			if (viewArea.x <= fieldArea.x
					&& fieldArea.x + fieldArea.width <= viewArea.x + viewArea.width)
				return false;
		}

		Point pos = new Point();
		pos.x = viewArea.x;
		// A right edge past the view is brought in with a 5-pixel margin, but if that would hide
		// the left edge, the left edge is aligned instead. Example: view x=100, width 300 and cell
		// x=380, width 50 give 430-300+5 = 135, while a cell at x=50 gives 45.
		if (fieldArea.x + fieldArea.width > viewArea.x + viewArea.width)
			pos.x = fieldArea.x + fieldArea.width - viewArea.width + 5;

		pos.x = pos.x > fieldArea.x ? fieldArea.x - 5 : pos.x;
		// Only the horizontal position is clamped to the width of the viewed component.
		if (pos.x + viewArea.width > viewport.getView().getWidth())
			pos.x = viewport.getView().getWidth() - viewArea.width;

		pos.y = viewArea.y;
		if (fieldArea.y + fieldArea.height > viewArea.y + viewArea.height)
			pos.y = fieldArea.y + fieldArea.height - viewArea.height + 5;

		pos.y = pos.y > fieldArea.y ? fieldArea.y - 5 : pos.y;

		if (scrollType == SCROLL_ROW) {
			pos.x = viewArea.x;
		} else if (scrollType == SCROLL_COL) {
			pos.y = viewArea.y;
		}

		viewport.setViewPosition(pos);

		return true;
	}

	/***
	 * 根据点的坐标查询单元格位置 <br>
	 * 
	 * @param x 点的横坐标
	 * @param y 点的纵坐标
	 * @param cp 内容面板
	 * @return 指定点上单元格的行列坐标
	 */
	public static CellLocation lookupCellPosition(int x, int y, ContentPanel cp) {
		// A point counts as inside when it is past the left and top edges and on or before the
		// right and bottom ones, so a shared border belongs to the cell above or to the left.
		CellSetParser parser = cp.getCellSetParser();
		// The drawn body range is searched first, then frozen header rows, then frozen header
		// columns, then their intersection; the first hit wins, and null means no cell matched.
		for (int i = cp.drawStartRow; i <= cp.drawEndRow; i++) {
			for (int j = cp.drawStartCol; j <= cp.drawEndCol; j++) {
				int cellX = cp.cellX[i][j];
				int cellY = cp.cellY[i][j];
				
				if (y > cellY
						&& y <= (cellY + parser.getRowHeight(cp.getControl(), i))
						&& x > cellX
						&& x <= (cellX + parser.getColWidth(cp.getControl(), j))) {
					return new CellLocation(i, j);
				}
			}
		}

		CalcCellSet cs = parser.getCellSet();
		int headerRow = cs.getFreezeHeaderRow();
		int headerCol = cs.getFreezeHeaderCol();

		if (headerRow > 0 && cp.headerRows != null) {
			for (int i = 1; i <= headerRow; i++) {
				int realRow = cp.headerRows[i];
				for (int j = cp.drawStartCol; j <= cp.drawEndCol; j++) {
					int cellX = cp.cellX[realRow][j];
					int cellY = cp.cellY[realRow][j];

					if (y > cellY
							&& y <= (cellY + parser.getRowHeight(cp.getControl(),
									realRow))
							&& x > cellX
							&& x <= (cellX + parser.getColWidth(cp.getControl(), j))) {
						return new CellLocation(realRow, j);
					}
				}
			}
		}

		if (headerCol > 0) {
			for (int i = cp.drawStartRow; i <= cp.drawEndRow; i++) {
				for (int j = 1; j <= headerCol; j++) {
					int cellX = cp.cellX[i][j];
					int cellY = cp.cellY[i][j];
					if (y > cellY
							&& y <= (cellY + parser.getRowHeight(cp.getControl(), i))
							&& x > cellX
							&& x <= (cellX + parser.getColWidth(cp.getControl(), j))) {
						return new CellLocation(i, j);
					}
				}
			}
		}

		if (headerRow > 0 && headerCol > 0 && cp.headerRows != null) {
			for (int i = 1; i <= headerRow; i++) {
				int realRow = cp.headerRows[i];
				for (int j = 1; j <= headerCol; j++) {
					int cellX = cp.cellX[realRow][j];
					int cellY = cp.cellY[realRow][j];
					if (y > cellY
							&& y <= (cellY + parser.getRowHeight(cp.getControl(),
									realRow))
							&& x > cellX
							&& x <= (cellX + parser.getColWidth(cp.getControl(), j))) {
						return new CellLocation(realRow, j);
					}
				}
			}
		}
		
		return null;
	}

	/***
	 * 根据点的位置查看图表属性 <br>
	 * 
	 * @param x 点的横坐标
	 * @param y 点的纵坐标
	 * @param edge 边缘容差
	 * @param activeGraph 当前活动图表，优先匹配
	 * @param cp 内容面板
	 * @return 匹配的图表对象
	 */
	public static GraphProperty lookupGraphProperty(int x, int y, int edge, GraphProperty activeGraph,
			ContentPanel cp) {

		GraphProperty gp = activeGraph;
		if (gp != null) {
			// Model coordinates are scaled by the zoom and shifted by the paint offset, and edge
			// widens the box on every side. Example: x=100, scale 1.5, offset 20, width 40, edge 3
			// accept x in (127, 193].
			int GX = (int) (gp.getX() * cp.getControl().scale) - cp.getPaintXOffset();
			int GY = (int) (gp.getY() * cp.getControl().scale) - cp.getPaintYOffset();
			int GW = (int) (gp.getW() * cp.getControl().scale);
			int GH = (int) (gp.getH() * cp.getControl().scale);

			if (y > GY - edge
					&& y <= GY + GH + edge
					&& x > GX - edge
					&& x <= GX + GW + edge) {
				return gp;
			}
		}

		@SuppressWarnings("unchecked")
		ArrayList<GraphProperty> graphList = (ArrayList<GraphProperty>) cp
				.getControl().getCellSet().getGraphList();
		if (graphList != null) {			
			// Walking from the end finds a graph later in the list before an earlier one at the
			// same point.
			for (int i = graphList.size() - 1; i >= 0; i--) {
				gp = graphList.get(i);
				if (gp != activeGraph) {
					int GX = (int) (gp.getX() * cp.getControl().scale) - cp.getPaintXOffset();
					int GY = (int) (gp.getY() * cp.getControl().scale) - cp.getPaintYOffset();
					int GW = (int) (gp.getW() * cp.getControl().scale);
					int GH = (int) (gp.getH() * cp.getControl().scale);

					if (y > GY - edge
							&& y <= GY + GH + edge
							&& x > GX - edge
							&& x <= GX + GW + edge) {
						return gp;
					}
				}
			}
		}
		return null;
	}
}
