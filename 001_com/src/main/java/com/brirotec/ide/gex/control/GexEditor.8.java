/*
 * Turns editor actions into undoable command objects and passes them to executeCmd: align, join,
 * union, graph insertion, annex and column or row resizing. It also keeps the selection model
 * (selectState, selectedRects, selectedRows, selectedCols and selectedAreas) in step with the
 * EditControl. Join and union read the clipboard selection held in GV.cellSelection. The options
 * chosen in each dialog are kept in transient fields, so the next dialog opens with the previous
 * choice; they change only when the user confirms with OK.
 */
package com.brirotec.ide.gex.control;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogAlign;
import com.brirotec.ide.gex.dialog.DialogCalcJoin;
import com.brirotec.ide.gex.dialog.DialogCalcUnion;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class GexEditor {

	private EditControl editControl;

	/**
	 * The shown code uses these values: 0 for nothing selected (set by clearSelection), 3 for
	 * whole rows (paired with selectedRows), 4 for whole columns (paired with selectedCols) and 1
	 * for an ordinary area.
	 */
	public byte selectState = 0;

	/**
	 * Holds one CellRect for each selected area; getDisplayCell reads only the rect at index 0.
	 */
	public Vector selectedRects = new Vector();

	/**
	 * Holds Integer column numbers; setColumnWidth iterates over them.
	 */
	public Vector selectedCols = new Vector();

	/**
	 * Holds row numbers, which setRowHeight reads as Number.
	 */
	public Vector selectedRows = new Vector();

	private MessageManager messageManager = IdeGexMessage.get();

	private final String pasteSameMessage = messageManager
			.getMessage("gexeditor.pastesame");

	/**
	 * These align settings prefill the next DialogAlign and are overwritten only when the user
	 * confirms with OK.
	 */
	private transient Table alignTable = null;

	private transient String alignTableName = null;

	private transient String alignOpt = "";

	private transient boolean alignUseLevel = false;

	private transient int alignMinLevel = 0;

	private final String copyAlignMessage = messageManager
			.getMessage("gexeditor.copyalign");

	/**
	 * joinOpt starts as "1" and unionOpt starts as null; each becomes the initial option of its
	 * dialog.
	 */
	private transient String joinOpt = "1";

	private transient String unionOpt = null;

	/**
	 * A list of Area objects stored by setSelectedAreas and reconciled by resetSelectedAreas; it
	 * may be null.
	 */
	private Vector selectedAreas;

	/**
	 * 对齐
	 */
	public void align() {
		DialogAlign dialog = new DialogAlign();
		dialog.setOpt(alignOpt);
		dialog.setTable(alignTable);
		dialog.setTableName(alignTableName);
		dialog.setUseLevel(alignUseLevel);
		dialog.setMinLevel(alignMinLevel);
		dialog.setVisible(true);

		// Cancelling keeps the remembered settings and sends no command.
		if (dialog.getOption() != JOptionPane.OK_OPTION)
			return;

		alignOpt = dialog.getOpt();
		alignTableName = dialog.getTableName();
		// The whole table from getWholeTable is remembered for the dialog, while the command map
		// receives getTable().
		alignTable = dialog.getWholeTable();
		alignMinLevel = dialog.getMinLevel();
		alignUseLevel = dialog.getUseLevel();

		// The command carries type code 97, the current selection rect and a map holding the
		// parent band, the table and the option.
		AtomicGex ao = new AtomicGex(editControl);
		ao.setType((byte) 97);
		CellRect rect = getSelectedRect();
		ao.setRect(rect);

		HashMap map = new HashMap();
		CellSetParser parser = new CellSetParser(editControl.gex);
		// The parent band is the work-scope band that contains the first row of the selection.
		Band wsb = WorkScopeStruct.getWorkScopeBand(editControl.gex, this
				.getSelectedRect().getBeginRow());
		map.put("PARENT_BAND", wsb);

		map.put("TABLE", dialog.getTable());
		map.put("OPT", alignOpt);
		ao.setValue(map);

		executeCmd(ao);
	}

	public void join() {
		// Join needs a previous copy that came from a CalcCellSet through a GexControl and is not
		// a peer copy; otherwise the copy-align message is shown.
		if (GV.cellSelection == null
				|| !(GV.cellSelection.srcCellSet instanceof CalcCellSet)
				|| GV.cellSelection.isPeerCopy() || GV.cellSelection.control == null
				|| !(GV.cellSelection.control instanceof GexControl)) {
			JOptionPane.showMessageDialog(GV.appFrame, copyAlignMessage);
			return;
		}

		CellRect activeRect = GV.cellSelection.rect;
		// pasteSameMessage is handed to checkSelectionForJoin, and a false result ends join before
		// the dialog opens.
		boolean shouldContinue = checkSelectionForJoin(activeRect,
				(GexControl) GV.cellSelection.control, pasteSameMessage);
		if (!shouldContinue) {
			return;
		}

		DialogCalcJoin dialog = new DialogCalcJoin();
		dialog.setOpt(joinOpt);
		dialog.setVisible(true);
		if (dialog.getOption() != JOptionPane.OK_OPTION)
			return;
		joinOpt = dialog.getOpt();

		CellSelection joinCellSelection = GV.cellSelection;
		CalcCellSet joinCellSet = (CalcCellSet) joinCellSelection.srcCellSet;
		CellSetParser csp = new CellSetParser(joinCellSet);

		// The band is taken from the copied cell set at the copied rect's first row, then narrowed
		// by resolveBand using the active selection's first row as startRow.
		Band joinBand = WorkScopeStruct.getWorkScopeBand(joinCellSet,
				joinCellSelection.rect.getBeginRow());

		Band band = resolveBand(csp, activeRect.getBeginRow(), joinBand,
				joinCellSet);

		AtomicGex ao = new AtomicGex(editControl);
		// Type code 103; the map carries the resolved band, the whole clipboard selection and the
		// option.
		ao.setType((byte) 103);
		ao.setRect(getSelectedRect());

		HashMap map = new HashMap();
		map.put("PARENT_BAND", band);
		map.put("CELL_SELECTION", GV.cellSelection);
		map.put("OPT", joinOpt);

		ao.setValue(map);
		executeCmd(ao);
	}

	/**
	 * Returns band unchanged unless the band that calcCS gives for band's first row ends at or
	 * after band's end. In that case, a fixed cell set or a startRow whose level is not 1 narrows
	 * the range to the sibling rows under the band's first deeper visible row. For example, band
	 * 2..10 with first deeper visible row 3 and siblings {3,6,9,12} gives start 3 and end
	 * getSubEndRow(9); 12 lies past 10 and is skipped. Otherwise the range runs from startRow to
	 * the band's end.
	 */
	private Band resolveBand(CellSetParser csp, int startRow, Band band,
			CalcCellSet calcCS) {
		int startR = band.getStartRow();

		int startR_ = band.getStartRow();
		int endR_ = band.getEndRow();

		Band mainBand = calcCS.getBand(startR);
		if (mainBand.getEndRow() >= band.getEndRow()) {
			if (WorkScopeStruct.isFixedCellSet(editControl.gex)
					|| csp.getRowLevel(startRow) != 1) {
				int level = csp.getRowLevel(startR_);

				int beginRow = -1;
				// 选择工作范围内第一个可见的子层行
				for (int i = startR_ + 1; i <= band.getEndRow(); i++) {
					// Visibility is checked in the editor, while levels come from the parser of
					// calcCS.
					if (editControl.isRowVisible(i)
							&& csp.getRowLevel(i) > level) {
						beginRow = i;
						break;
					}
				}

				// With no visible deeper row, the result is the single row startRow.
				if (beginRow == -1) {
					return new Band(startRow, startRow);
				}

				int[] rows = calcCS.getSiblingRows(beginRow);
				// 获取同级行在范围内的首行和尾行
				startR_ = beginRow;
				endR_ = beginRow;
				// Siblings are kept only inside (band start, band end], so the range never leaves
				// the band.
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] < startR_
							&& rows[i] > band.getStartRow())
						startR_ = rows[i];
					if (rows[i] > endR_
							&& rows[i] <= band.getEndRow())
						endR_ = rows[i];
				}

				// Extends the end past the sub rows that hang under the last sibling.
				endR_ = calcCS.getSubEndRow(endR_);
			} else {
				// A level-1 startRow in a non-fixed cell set keeps the band's end and starts at
				// startRow.
				startR_ = startRow;
			}
		}
		return new Band(startR_, endR_);
	}

	public void union() {
		// Union checks only that the clipboard came from a CalcCellSet, fewer conditions than join
		// requires.
		if (GV.cellSelection == null
				|| !(GV.cellSelection.srcCellSet instanceof CalcCellSet)) {
			JOptionPane.showMessageDialog(GV.appFrame, copyAlignMessage);
			return;
		}

		DialogCalcUnion dialog = new DialogCalcUnion();
		dialog.setOpt(unionOpt);
		dialog.setVisible(true);

		if (dialog.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		unionOpt = dialog.getOpt();

		AtomicGex ao = new AtomicGex(editControl);
		// Type code 105; the map holds the same three keys as in join.
		ao.setType((byte) 105);
		ao.setRect(getSelectedRect());

		CellSelection cs = GV.cellSelection;
		CalcCellSet ncs = (CalcCellSet) cs.srcCellSet;
		CellSetParser csp = new CellSetParser(ncs);

		Band communityBand = WorkScopeStruct.getWorkScopeBand(ncs,
				GV.cellSelection.rect.getBeginRow());

		// Unlike join, startRow here is the copied rect's first row, not the active selection's.
		Band band = resolveBand(csp, cs.rect.getBeginRow(), communityBand, ncs);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", band);
		map.put("CELL_SELECTION", GV.cellSelection);
		map.put("OPT", unionOpt);

		ao.setValue(map);
		executeCmd(ao);
	}

	public void insertGraph() {
		GraphProperty gp = new GraphProperty();
		Rectangle viewRect = editControl.getViewport().getViewRect();
		// Places the graph 100 pixels right of and below the visible top-left corner, so a view at
		// (400,250) puts it at (500,350).
		gp.setLocation(viewRect.x + 100, viewRect.y + 100);

		AtomicGex ao = new AtomicGex(editControl);
		ao.setType((byte) 126);
		// The graph command has no cell rect; repaint shows the graph once the command has run.
		ao.setRect(null);
		ao.setValue(gp);
		executeCmd(ao);
		editControl.repaint();
	}

	public boolean annex() { // 多区段追加的功能
		// 取得一个区域
		CellRect selRect = getSelectedRect();
		// Only the selection's first and last rows matter; columns are ignored.
		int row = selRect.getBeginRow(), endRow = selRect.getEndRow();
		CalcCellSet cs = editControl.gex;
		Band band = cs.getBand(row);
		int endR = 0;
		// A selection that runs past its first row's band is clipped to the band's end: band 5..12
		// with selection 5..15 gives END_ROW 12. Otherwise the end grows to cover the sub rows of
		// the last selected row.
		if (band.getEndRow() < endRow) {
			endR = band.getEndRow();
		} else {
			endR = cs.getSubEndRow(endRow);
		}

		AtomicGex ao = new AtomicGex(editControl);
		ao.setType((byte) 71);

		Map map = new HashMap();
		map.put("ROW", new Integer(row));
		map.put("END_ROW", new Integer(endR));
		ao.setValue(map);

		// Returns whatever executeCmd reports for the type 71 command.
		if (executeCmd(ao))
			return true;
		return false;
	}

	public void selectFirstCell() {
		// Area(1,1,1,1) is the top-left cell.
		selectCell(new Area(1, 1, 1, 1));
	}

	public void selectCell(Area sa) {
		// On a sheet with no rows or no columns, the selection and state stay as they are.
		if (editControl.gex.getRowCount() < 1
				|| editControl.gex.getColCount() < 1)
			return;
		selectState = 1;
		CellRect rect = new CellRect(sa);

		// Replaces every selection list with the single rect and drops pending edits before the
		// active cell moves.
		selectedRects.clear();
		selectedRects.add(rect);
		selectedCols.clear();
		selectedRows.clear();

		editControl.pendingCells.clear();
		editControl.pendingValues.clear();
		editControl.hasPending = false;
		editControl.contentView.rememberedRow = 1;
		editControl.contentView.rememberedCol = 1;

		editControl.setActiveCell(new CellLocation(sa.getBeginRow(), sa.getBeginCol()));
		editControl.setSelectedArea(sa);
		editControl.contentView.initEditor((byte) 2);
	}

	public void setSelectedAreas(Vector selectedAreas) {
		this.selectedAreas = selectedAreas;
	}

	public void resetSelectedAreas() {
		// The stored areas are pushed to editControl before they are clamped to the current sheet
		// size.
		editControl.setSelectedAreas(selectedAreas);
		if (selectedAreas != null && !selectedAreas.isEmpty()) {
			for (int i = 0; i < selectedAreas.size(); i++) {
				Area area = (Area) selectedAreas.get(i);
				// Only the first area past the last row or column is acted on: the list is
				// replaced and the loop breaks. In state 3 with 20 rows and 8 columns, an area
				// reaching row 25 becomes (20,1,20,8). In states other than 1, 3 and 4 the list is
				// left empty and is cleared below.
				if (area.getEndRow() > editControl.gex.getRowCount()) { // 强制选择最后行
					selectedAreas.clear();
					if (selectState == 3) {
						int row = editControl.gex.getRowCount();
						selectedAreas.add(new Area(row, 1, row, editControl.gex
								.getColCount()));
					} else if (selectState == 1) {
						int row = editControl.gex.getRowCount();
						selectedAreas.add(new Area(row, area.getBeginCol(), row,
								area.getEndCol()));
					}
					break;
				} else if (area.getEndCol() > editControl.gex.getColCount()) { // 强制选择最后列
					selectedAreas.clear();
					if (selectState == 4) {
						int col = editControl.gex.getColCount();
						selectedAreas.add(new Area(1, col,
								editControl.gex.getRowCount(), col));
					} else if (selectState == 1) {
						int col = editControl.gex.getColCount();
						selectedAreas.add(new Area(area.getBeginRow(), col,
								area.getEndRow(), col));
					}
					break;
				}
			}

			if (!selectedAreas.isEmpty()) {
				// Only areas spanning every column add rows, and in state 4 only areas spanning
				// every row add columns; narrower areas still become rects.
				if (selectState == 3) {
					selectedRows.clear();
					for (int i = 0; i < selectedAreas.size(); i++) {
						Area area = (Area) selectedAreas.get(i);
						int col = area.getBeginCol();
						int col2 = area.getEndCol();
						if (col == 1 && col2 == editControl.gex.getColCount()) {
							for (int j = area.getBeginRow(); j <= area
									.getEndRow(); j++) {
								selectedRows.add(new Integer(j));
							}
						}
					}
				} else if (selectState == 4) {
					selectedCols.clear();
					for (int i = 0; i < selectedAreas.size(); i++) {
						Area area = (Area) selectedAreas.get(i);
						int row = area.getBeginRow();
						int row2 = area.getEndRow();
						if (row == 1 && row2 == editControl.gex.getRowCount()) {
							for (int j = area.getBeginCol(); j <= area
									.getEndCol(); j++) {
								selectedCols.add(new Integer(j));
							}
						}
					}
				}

				selectedRects.clear();
				for (int i = 0; i < selectedAreas.size(); i++) {
					selectedRects.add(new CellRect((Area) selectedAreas.get(i)));
				}
			}
		}
		// A null or emptied list resets the whole selection, including state 0.
		if (selectedAreas == null || selectedAreas.isEmpty()) {
			clearSelection();
		}
	}

	public void clearSelection(){
		selectedAreas = null;
		selectedRects.clear();
		selectedRows.clear();
		selectedCols.clear();
		// Also clears the active cell and editControl's own area list, so the two views of the
		// selection stay matched.
		editControl.m_activeCell = null;
		editControl.getSelectedAreas().clear();
		setSelectState((byte) 0);
	}
	
	public void setSelectState(byte ss) {
		selectState = ss;
	}

	public byte getSelectState() {
		return selectState;
	}

	/**
	 * Moves the active cell to the top-left of the first stored area unless it is already there.
	 */
	public void selectAreas() {
		if (selectState == 0)
			return;

		if (selectedAreas == null || selectedAreas.isEmpty()) {
			return;
		}

		Area area = (Area) selectedAreas.get(0);
		CellLocation cl = editControl.getActiveCell();

		int row = area.getBeginRow();
		int col = area.getBeginCol();

		if (cl != null && cl.getRow() == row && cl.getCol() == col) {
			return;
		}

		CellSetParser cp = new CellSetParser(editControl.gex);
		// A top-left cell inside a merged area clears the whole selection; a hidden row or column
		// drops only the active cell and the state.
		if (!cp.inMergedArea(row, col, editControl.getMergedAreas())) {
			if (!editControl.isRowVisible(row))
				;
			else if (!((CalcColCell) editControl.gex.getColCell(col))
					.isVisible())
				;
			else {
				editControl.setActiveCell(new CellLocation(row, col), false);
				if (selectState == 0) {
					if (selectedRows != null && !selectedRows.isEmpty())
						setSelectState((byte) 3);
					else if (selectedCols != null && !selectedCols.isEmpty())
						setSelectState((byte) 4);
					else
						setSelectState((byte) 1);
				}

				// The toolbar is refreshed with the state and the cell's editing text under key
				// 123.
				ByteMap bm = new ByteMap();
				bm.put((byte) 123, cp
						.getEditingText1(row, col));

				GVGex.toolBarProperty.refresh(selectState, bm);
				return;
			}

			editControl.m_activeCell = null;
			setSelectState((byte) 0);
		} else {
			clearSelection();
		}
	}

	public void refreshCursor() {
		// The hand cursor is shown on the parent while GVGex.bIsBrushing is set, and the default
		// cursor otherwise.
		if (GVGex.bIsBrushing) {
			editControl.getParent().setCursor(
					Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			editControl.getParent().setCursor(Cursor.getDefaultCursor());
		}
	}

	public void setColumnWidth(float width) {
		// Builds one AtomicCell per visible selected column with property 11 and runs them all
		// through one executeCmd call; hidden columns are skipped.
		Vector cmds = new Vector();
		CellSetParser csp = new CellSetParser(editControl.getCellSet());
		for (int i = 0; i < selectedCols.size(); i++) {
			int col = ((Integer) selectedCols.get(i)).intValue();
			if (!csp.isColVisible(col))
				continue;
			CalcColCell calcColCell = (CalcColCell) editControl.getCellSet()
					.getColCell(col);
			AtomicCell ac = new AtomicCell(editControl, calcColCell);
			ac.setProperty((byte) 11);
			ac.setValue(new Float(width));
			cmds.add(ac);
		}

		executeCmd(cmds);
	}

	public void setRowHeight(float height) {
		// Same as setColumnWidth, for visible selected rows with property 2.
		Vector cmds = new Vector();
		for (int i = 0; i < selectedRows.size(); i++) {
			int row = ((Number) selectedRows.get(i)).intValue();
			if (!editControl.isRowVisible(row))
				continue;
			CalcRowCell calcRowCell = editControl.getCellSet().getCalcRowCell(
					row);
			AtomicCell ac = new AtomicCell(editControl, calcRowCell);
			ac.setProperty((byte) 2);
			ac.setValue(new Float(height));
			cmds.add(ac);
		}

		executeCmd(cmds);
	}

	public void setEditingText(String text) {
		try {
			// preventSubmit stays raised only while the editor is updated from code, and finally
			// lowers it again even if setText throws.
			editControl.getContentPanel().preventSubmit = true;
			JComponent comp = editControl.getContentPanel().getEditor();
			// Text components get the text and JComboBoxEx selects it as an item; any other editor
			// only has its bounds and paint refreshed.
			if (comp instanceof JTextComponent) {
				((JTextComponent) comp).setText(text);
			} else if (comp instanceof JComboBoxEx) {
				((JComboBoxEx) comp).setSelectedItem(text);
			}
			editControl.getContentPanel().resetEditorBounds();
			editControl.getContentPanel().repaint();
		} finally {
			editControl.getContentPanel().preventSubmit = false;
		}
	}

	/**
	 * 获取第一个选中区域内的第一个单元格
	 */
	public CalcNormalCell getDisplayCell() {
		if (isNothingSelected()) {
			return null;
		}

		// Scans the first rect row by row and returns the first non-null cell; a getCell or cast
		// exception leaves displayCell null, so the scan goes on.
		CellRect cr = (CellRect) selectedRects.get(0);

		CalcNormalCell displayCell = null;
		for (int row = cr.getBeginRow(); row <= cr.getEndRow(); row++) {
			for (int col = cr.getBeginCol(); col <= cr.getEndCol(); col++) {
				try {
					displayCell = (CalcNormalCell) editControl.gex.getCell(row,
							col);
				} catch (Exception ex) {
				}

				if (displayCell != null) {
					return displayCell;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the largest float per int key in first-insertion order, so put(3,10), put(3,8),
	 * put(3,12) leaves one entry of 12. Keys and values are paired by list index, and lookup is a
	 * linear indexOfInt.
	 */
	class ResizeMap {
		IntArrayList iList = new IntArrayList();
		ArrayList vals = new ArrayList();

		public ResizeMap() {
		}

		public void put(int key, float val) {
			int index = iList.indexOfInt(key);
			if (index > -1) {
				float t = getFloat(index);
				if (val > t)
					vals.set(index, new Float(val));
			} else {
				iList.addInt(key);
				vals.add(new Float(val));
			}
		}

		public int size() {
			return iList.size();
		}

		public boolean isEmpty() {
			return iList.isEmpty();
		}

		public int getInt(int index) {
			return iList.getInt(index);
		}

		public Float getFloat(int index) {
			return (Float) vals.get(index);
		}
	}

	/**
	 * Behaves the same as ResizeMap: keys and values are paired by index and put keeps the larger
	 * value, but the lists are built in the constructor.
	 */
	class ResizeMap_2 {
		IntArrayList keys;
		ArrayList values;

		public ResizeMap_2() {
			keys = new IntArrayList();
			values = new ArrayList();
		}

		public void put(int key, float val) {
			int index = keys.indexOfInt(key);
			if (index > -1) {
				if (val > getFloat(index))
					values.set(index, new Float(val));
			} else {
				keys.addInt(key);
				values.add(new Float(val));
			}
		}

		public int size() {
			return keys.size();
		}

		public boolean isEmpty() {
			return keys.isEmpty();
		}

		public int getInt(int index) {
			return keys.getInt(index);
		}

		public Float getFloat(int index) {
			return (Float) values.get(index);
		}
	}
}
