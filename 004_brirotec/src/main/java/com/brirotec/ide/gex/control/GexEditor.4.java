package com.brirotec.ide.gex.control;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.dialog.DialogColProperty;
import com.brirotec.ide.gex.dialog.DialogRowProperty;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JOptionPane;

public class GexEditor {
	private EditControl control;

	public Vector selectedCols = new Vector(); // 被选中列,包含单个或多个选中列
	public Vector selectedRows = new Vector(); // 被选中行,包含单个或多个选中行
	private MessageManager mm = IdeGexMessage.get();

	private final String mergeError = mm.getMessage("gexeditor.mergeerror");

	/**
	 * Type 1 is a cell, 3 a row and 4 a column. The cell type returns null when there is no
	 * display cell. Row and column types return an empty map when an expression is requested or
	 * nothing is selected. Other types also return an empty map.
	 */
	private IByteMap getCellByteMap(byte type, boolean getExp) {

		IByteMap bm = new ByteMap();
		CalcRowCell rc;
		CalcColCell cc;
		CalcNormalCell nc;
		switch (type) {
		case 1: // 单元格
			nc = getDisplayCell();
			if (nc == null)
				return null;
			bm.addAll(GMGex.getCellProperties(nc, getExp));
			break;
		case 3: // 行
			if (getExp || selectedRows.isEmpty())
				break;
			// Only the first selected row supplies the properties.
			rc = (CalcRowCell) control.gex.getRowCell(((Integer) selectedRows
					.get(0)).intValue());
			bm.addAll(GMGex.getRowProperties(rc));
			break;
		case 4: // 列
			if (getExp || selectedCols.isEmpty())
				break;
			cc = (CalcColCell) control.gex.getColCell(((Integer) selectedCols
					.get(0)).intValue());
			bm.addAll(GMGex.getColProperties(cc));
			break;
		}
		return bm;
	}

	// 行属性
	public void rowProperty() {
		// Only the first row of the selected rectangle is edited. Changes apply only when the
		// dialog ends with OK.
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return;
		}

		int row = rect.getBeginRow();
		CalcRowCell rowCell = control.gex.getCalcRowCell(row);
		DialogRowProperty drp = new DialogRowProperty();
		drp.setProperty(rowCell);
		drp.setVisible(true);
		if (drp.getOption() == JOptionPane.OK_OPTION)
			setProperty(drp.getProperty());
	}

	/**
	 * This keeps one width per column index. A repeated index keeps the larger value, and entries
	 * stay in insertion order.
	 */
	class ResizeMap {
		IntArrayList iList;
		ArrayList vals;

		public ResizeMap() {
			iList = new IntArrayList();
			vals = new ArrayList();
		}

		public void put(int i, float val) {
			int index = iList.indexOfInt(i);
			// A smaller or equal value for an existing index is ignored.
			if (index > -1) {
				float f = getFloat(index);
				if (val > f)
					vals.set(index, new Float(val));
			} else {
				iList.addInt(i);
				vals.add(new Float(val));
			}
		}

		public int size() {
			return iList.size();
		}

		public boolean isEmpty() {
			return iList.isEmpty();
		}

		public int getInt(int i) {
			return iList.getInt(i);
		}

		public Float getFloat(int i) {
			return (Float) vals.get(i);
		}
	}

	// 行最优高度
	public void autosizeRow() {
		Vector allRows = getSiblingRows(control.gex,selectedRows);
		autosizeRow(allRows);
	}
	
	/**
	 * Each selected row is mapped to its source row, and every row produced from the same source
	 * row is collected. Duplicate source rows are visited once. Their order follows the HashSet,
	 * so the result is not sorted.
	 */
	public Vector getSiblingRows(CalcCellSet cs, Vector selectedRows) {
		if (selectedRows == null || selectedRows.isEmpty()) {
			return null;
		}
		HashSet<Integer> srcRows = new HashSet<Integer>();
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Integer) selectedRows.get(i)).intValue();
			int sr = control.gex.getCalcRowCell(row).getSourceRow();
			srcRows.add(new Integer(sr));
		}
		Vector allRows = new Vector();
		Iterator<Integer> it = srcRows.iterator();
		while (it.hasNext()) {
			int sr = it.next().intValue();
			allRows.addAll(getSiblingRows(control.gex, sr));
		}
		return allRows;
	}
	
	/**
	 * Rows are 1-based and scanned over the whole cell set, so the cost grows with the row count
	 * for each source row.
	 */
	private List getSiblingRows(CalcCellSet cs, int sr) {
		List rowList = new ArrayList();
		int rowCount = cs.getRowCount();
		for(int r = 1; r <= rowCount; r++){
			if(cs.getCalcRowCell(r).getSourceRow()==sr) rowList.add(new Integer(r));
		}
		return rowList;
	}

	/**
	 * Hidden rows are skipped, and rows with no positive content height keep their height. All
	 * changes go to executeCmd as one batch.
	 */
	public void autosizeRow(Vector selectedRows) {
		if (selectedRows == null || selectedRows.isEmpty())
			return;
		Vector cmds = new Vector();
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Number) selectedRows.get(i)).intValue();
			if(!control.isRowVisible(row)) continue;
			float height = GMGex.getMaxCellHeight(control, row);
			if (height > 0) {
				AtomicCell ac = new AtomicCell(control, control.gex
						.getCalcRowCell(row));
				ac.setProperty((byte) 2); // 行高
				ac.setValue(new Float(height));
				cmds.add(ac);
			}
		}
		executeCmd(cmds);
	}

	public void setRowVisible(boolean visible) {
		IntArrayList list = new IntArrayList();
		// With no selection, rows change only if every row is hidden. Otherwise nothing happens.
		if(selectedRows == null || selectedRows.size() == 0) {
			CellSetParser parser = new CellSetParser(control.gex);
			if(parser.allRowsHide(control)) {
				for (int r = 1; r <= control.gex.getRowCount(); r++)
					list.addInt(r);
				setRowsVisible(list, visible);				
			}
			return;
		}
		if(visible) {
			// When showing, a fully hidden run of rows before the lowest selected row is shown
			// too. Example: rows 1-3 hidden and row 4 selected adds rows 1-3. The same applies to
			// a hidden run after the highest selected row.
			int row = getMin(selectedRows);
			if(row > 1) {
				boolean allHideBefore = true;
				for (int i = 1; i < row; i++) {
					if(control.isRowVisible(i)) {
						allHideBefore = false;
						break;
					}
				}
				if(allHideBefore) {
					for (int i = 1; i < row; i++) {
						list.addInt(i);
					}
				}
			}
			int endRow = control.gex.getRowCount();
			row = getMax(selectedRows);
			if(row < endRow) {
				boolean allHideBehind = true;
				for (int i = row + 1; i <= endRow; i++) {
					if(control.isRowVisible(i)) {
						allHideBehind = false;
						break;
					}
				}
				if(allHideBehind) {
					for (int i = row + 1; i <= endRow; i++) {
						list.addInt(i);
					}
				}
			}
		}
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Number) selectedRows.get(i)).intValue();
			list.addInt(row);
		}
		setRowsVisible(list, visible);		
	}
	
	/**
	 * The empty-input result lies outside 1..rowCount, so the caller's "row < endRow" check fails.
	 * getMin returns -1 for the same reason.
	 */
	private int getMax(Vector data) {
		if(data == null || data.isEmpty()) {
			return control.gex.getRowCount() + 1;
		}
		int max = ((Number)data.get(0)).intValue();
		for (int i = 0; i < data.size(); i++) {
			int v = ((Number)data.get(i)).intValue();
			if(v > max) max = v;
		}
		return max;
	}
	
	private int getMin(Vector data) {
		if(data == null || data.isEmpty()) return -1;
		int min = ((Number)data.get(0)).intValue();
		for (int i = 0; i < data.size(); i++) {
			int v = ((Number)data.get(i)).intValue();
			if(v < min) min = v;
		}
		return min;
	}

	private void setRowsVisible(IntArrayList rows, boolean visible) {
		Vector cmds = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			int row = rows.getInt(i);
			CalcRowCell cell = control.getCellSet().getCalcRowCell(row);
			AtomicCell ac = new AtomicCell(control, cell);
			ac.setProperty((byte) 4); // 行可见
			ac.setValue(new Boolean(visible));
			cmds.add(ac);
		}
		executeCmd(cmds);		
	}
	
	// 列属性
	public void colProperty() {
		// Only the first column of the selected rectangle is edited. Changes apply only when the
		// dialog ends with OK.
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return;
		}

		int col = rect.getBeginCol();
		CalcColCell colCell = (CalcColCell) control.gex.getColCell(col);
		DialogColProperty dcp = new DialogColProperty();
		dcp.setProperty(colCell);
		dcp.setVisible(true);
		if (dcp.getOption() == JOptionPane.OK_OPTION)
			setProperty(dcp.getProperty());
	}

	// 列最佳宽度
	public void autosizeCol() {
		autosizeCol(selectedCols);
	}

	/**
	 * Hidden columns are skipped and widths are measured at the control's scale. Columns with no
	 * positive width are left unchanged.
	 */
	public void autosizeCol(Vector selectedCols) {
		if (selectedCols == null || selectedCols.size() == 0)
			return;
		ResizeMap map = new ResizeMap();
		CellSetParser parser = new CellSetParser(control.getCellSet());
		for (int i = 0; i < selectedCols.size(); i++) {
			int col = ((Number) selectedCols.get(i)).intValue();
			if(!parser.isColVisible(col)) continue;
			float width = GMGex.getMaxCellWidth(control.getCellSet(), col, control.scale);
			if (width > 0) {
				map.put(col, width);
			}
		}

		// Nothing is executed when no column produced a width.
		if (map.isEmpty())
			return;
		Vector cmds = new Vector();
		for (int i = 0; i < map.size(); i++) {
			CalcColCell cell = (CalcColCell) control
					.getCellSet().getColCell(map.getInt(i));
			AtomicCell ac = new AtomicCell(control, cell);
			ac.setProperty((byte) 11); // 列宽
			ac.setValue(map.getFloat(i));
			cmds.add(ac);
		}
		executeCmd(cmds);
	}

	public void setColumnVisible(boolean visible) {
		IntArrayList list = new IntArrayList();
		// With no selection, columns change only if every column is hidden.
		if(selectedCols == null || selectedCols.size() == 0) {
			CellSetParser parser = new CellSetParser(control.gex);
			if(parser.allColsHide()) {
				for (int c = 1; c <= control.gex.getColCount(); c++)
					list.addInt(c);				
				setColumnsVisible(list, visible);
			}
			return;
		}
		// This extends the selection in the same way as setRowVisible, using each column's own
		// visibility flag.
		if(visible) {
			int col = getMin(selectedCols);
			if(col > 1) {
				boolean allHideBefore = true;
				for (int i = 1; i < col; i++) {
					CalcColCell cc = (CalcColCell)control.gex.getColCell(i);
					if(cc.isVisible()) {
						allHideBefore = false;
						break;
					}
				}
				if(allHideBefore) {
					for (int i = 1; i < col; i++) {
						list.addInt(i);
					}
				}
			}
			int endCol = control.gex.getColCount();
			col = getMax(selectedCols);
			if(col < endCol) {
				boolean allHideBehind = true;
				for (int i = col + 1; i <= endCol; i++) {
					CalcColCell cc = (CalcColCell)control.gex.getColCell(i);
					if(cc.isVisible()) {
						allHideBehind = false;
						break;
					}
				}
				if(allHideBehind) {
					for (int i = col + 1; i <= endCol; i++) {
						list.addInt(i);
					}
				}
			}
		}
		
		for (int c = 0; c < selectedCols.size(); c++) {
			int col = ((Number) selectedCols.get(c)).intValue();
			list.addInt(col);
		}
		setColumnsVisible(list, visible);
	}

	private void setColumnsVisible(IntArrayList columns, boolean visible) {
		Vector cmds = new Vector();
		for (int i = 0; i < columns.size(); i++) {
			int col = columns.getInt(i);
			CalcColCell cell = (CalcColCell)control.getCellSet().getColCell(col);
			AtomicCell ac = new AtomicCell(control, cell);
			ac.setProperty((byte) 13); // 列可见
			ac.setValue(new Boolean(visible));
			cmds.add(ac);
		}
		executeCmd(cmds);		
	}
	
	// 合并单元格
	public boolean merge() {
		Vector selectedRects = getSelectedRects();
		return mergeRect(selectedRects);
	}

	public boolean mergeRect(Vector rects) {
		return mergeRect(rects, false);
	}

	public boolean mergeRect(Vector rects, boolean alwaysMerge) {
		// An empty selection is reported to the user rather than ignored.
		if (rects == null || rects.size() == 0) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.selectmergerect"));
			return false;
		}
		// A single one-cell rectangle has nothing to merge or split, so it returns false without a
		// message.
		if(rects.size() == 1) {
			CellRect rect = (CellRect)rects.get(0);
			if (rect.getBeginRow() == rect.getEndRow()
					&& rect.getBeginCol() == rect.getEndCol()) {
				return false;
			}
		}
		for (int i = 0; i < rects.size(); i++) {
			Vector cmds = new Vector();
			CellRect rect = (CellRect) rects.get(i);
			if (rect.getRowCount() == 1 && rect.getColCount() == 1)
				continue;
			int beginRow = rect.getBeginRow();
			int endRow = rect.getEndRow();

			if (isRectMerged(rect))
			{
				// A rectangle that is already merged is split again by resetting its top-left span
				// to {1, 1}. With alwaysMerge the merge is kept and no command is added.
				if(!alwaysMerge) {
					// 取消合并
					CalcNormalCell cell = (CalcNormalCell) control.getCellSet().getCell(beginRow, rect.getBeginCol());					
					AtomicCell cmd = new AtomicCell(control, cell);
					cmd.setProperty((byte) 76);
					int counts[] = { 1, 1 };
					cmd.setValue(counts);
					cmds.add(cmd);	
				}
			}
			else
			{
				boolean isMergeCalc = true;
				// A failing check reports its message and stops. True is returned only if an
				// earlier rectangle in the list was skipped as a single cell.
				try {
					isMergeCalc = canMergeRect(rect);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(GV.appFrame, ex.getMessage());
					if (i > 0)
						return true;
					return false;
				}
				if (!isMergeCalc) {
					JOptionPane.showMessageDialog(GV.appFrame, mergeError);
					if (i > 0)
						return true;
					return false;
				}
				
				// merge
				// 合并行数延伸到源行号最大的那一行
				int startRow = rect.getBeginRow();
				int maxRow = rect.getEndRow();
				int maxSrcRow = control.gex.getCalcRowCell(maxRow).getSourceRow();
				for(int r = startRow+1; r <= rect.getEndRow(); r++){
					int sr = control.gex.getCalcRowCell(r).getSourceRow();
					if(sr > maxSrcRow){
						maxSrcRow = sr;
						maxRow = r;
					}
				}
				int rmc = maxRow - startRow + 1; 
				
				for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
					for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {						
						CalcNormalCell cell = (CalcNormalCell) control
								.getCellSet().getCell(r, c);						
						AtomicCell cmd = new AtomicCell(control, cell);
						cmd.setProperty((byte) 76);
						int counts[];
						// Only the top-left cell carries the span as {rows, cols}. Every other
						// cell in the rectangle is reset to {1, 1}.
						if (r == rect.getBeginRow() && c == rect.getBeginCol())
						counts = new int[] { rmc, rect.getColCount() };
						else
							counts = new int[] { 1, 1 };
						cmd.setValue(counts);
						cmds.add(cmd);
					}
				}
				// 边框线
				CellSetParser parser = new CellSetParser(control.gex);
				CalcNormalCell leftCell = parser.getCell(rect.getBeginRow(), rect.getBeginCol());
				boolean diffBorder = false;
				for(int r = rect.getBeginRow() + 1; r <= rect.getEndRow(); r++){
					CalcNormalCell tmpCell = parser.getCell(r, rect.getBeginCol());
					if(leftCell.getLBColor() != tmpCell.getLBColor() || 
							leftCell.getLBStyle() != tmpCell.getLBStyle() || leftCell.getLBWidth() != tmpCell.getLBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int r = rect.getBeginRow(); r <= rect.getEndRow(); r++){
						CalcNormalCell tmpCell = parser.getCell(r, rect.getBeginCol());
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 71, new BorderDefine((byte) 0, tmpCell.getLBColor(), tmpCell.getLBWidth())));
					}
				}
				
				CalcNormalCell rightCell = parser.getCell(rect.getBeginRow(), rect.getEndCol());
				diffBorder = false;
				for(int r = rect.getBeginRow() + 1; r <= rect.getEndRow(); r++){
					CalcNormalCell tmpCell = parser.getCell(r, rect.getEndCol());
					if(rightCell.getRBColor() != tmpCell.getRBColor() || 
							rightCell.getRBStyle() != tmpCell.getRBStyle() || rightCell.getRBWidth() != tmpCell.getRBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int r = rect.getBeginRow(); r <= rect.getEndRow(); r++){
						CalcNormalCell tmpCell = parser.getCell(r, rect.getEndCol());
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 72, new BorderDefine((byte) 0, tmpCell.getRBColor(), tmpCell.getRBWidth())));
					}
				}
				
				CalcNormalCell topCell = parser.getCell(rect.getBeginRow(), rect.getBeginCol());
				diffBorder = false;
				for(int c = rect.getBeginCol() + 1; c <= rect.getEndCol(); c++){
					CalcNormalCell tmpCell = parser.getCell(rect.getBeginRow(), c);
					if(topCell.getTBColor() != tmpCell.getTBColor() || 
							topCell.getTBStyle() != tmpCell.getTBStyle() || topCell.getTBWidth() != tmpCell.getTBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int c = rect.getBeginCol(); c <= rect.getEndCol(); c++){
						CalcNormalCell tmpCell = parser.getCell(rect.getBeginRow(), c);
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 73, new BorderDefine((byte) 0, tmpCell.getTBColor(), tmpCell.getTBWidth())));
					}
				}
				
				CalcNormalCell bottomCell = parser.getCell(rect.getEndRow(), rect.getBeginCol());
				diffBorder = false;
				for(int c = rect.getBeginCol() + 1; c <= rect.getEndCol(); c++){
					CalcNormalCell tmpCell = parser.getCell(rect.getEndRow(), c);
					if(bottomCell.getBBColor() != tmpCell.getBBColor() || 
							bottomCell.getBBStyle() != tmpCell.getBBStyle() || bottomCell.getBBWidth() != tmpCell.getBBWidth()){
						diffBorder = true;
						break;
					}
				}
				if(diffBorder){
					for(int c = rect.getBeginCol(); c <= rect.getEndCol(); c++){
						CalcNormalCell tmpCell = parser.getCell(rect.getEndRow(), c);
						cmds.addAll(getBorderAtomics(tmpCell, (byte) 74, new BorderDefine((byte) 0, tmpCell.getBBColor(), tmpCell.getBBWidth())));
					}
				}
			}
			
			return executeCmd(cmds);
		}
		return true;
	}

	public Vector getBorderAtomics(CalcNormalCell nc, byte property,
			BorderDefine border) {
		return getBorderAtomics(nc, property, border, true);
	}
}
