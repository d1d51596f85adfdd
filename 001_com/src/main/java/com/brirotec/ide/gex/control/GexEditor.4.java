/*
 * Editing operations on a grid of calc cells. It reads the properties of the current selection,
 * opens row and column property dialogs, auto-sizes rows and columns, shows or hides them, and
 * merges rectangular ranges. The shared state is selectState plus the selectedRows and
 * selectedCols vectors of 1-based indices, which the public methods read when no explicit list is
 * passed. Each change is built as a Vector of AtomicCell commands, each carrying a property code
 * and a value for one cell, row or column, and the whole Vector goes to executeCmd as one batch.
 * ResizeMap_2 gathers the sizes that the autosize methods turn into such commands.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.cellset.IRowCell;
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
import java.util.Vector;
import javax.swing.JOptionPane;

public class GexEditor {

	// Keeps the largest size for each row or column index
	class ResizeMap_2 {
		/**
		 * Two parallel lists: rows holds each key once, and heights holds its Float at the same
		 * position, in first-insertion order; every lookup scans rows linearly.
		 */
		IntArrayList rows;
		ArrayList heights;

		public ResizeMap_2() {
			rows = new IntArrayList();
			heights = new ArrayList();
		}

		/**
		 * Stores only the maximum per key. For example, put(3, 20) then put(3, 15) keeps 20, and a
		 * later put(3, 25) replaces it with 25; a new key is appended to the end of both lists.
		 */
		public void put(int row, float height) {
			int i = rows.indexOfInt(row);
			if (i > -1) {
				if (height > getFloat(i)) {
					heights.set(i, new Float(height));
				}
			} else {
				rows.addInt(row);
				heights.add(new Float(height));
			}
		}

		public int size() {
			return rows.size();
		}

		public boolean isEmpty() {
			return rows.isEmpty();
		}

		public int getInt(int i) {
			return rows.getInt(i);
		}

		/**
		 * The index is a position in the lists, from 0 to size() - 1, not a row key; getInt at the
		 * same position gives the matching key.
		 */
		public Float getFloat(int i) {
			return (Float) heights.get(i);
		}
	}

	/**
	 * Every case from 1 to 4 starts from the cell map. When there is no display cell that map is
	 * null, so the method returns null and never reads row or column properties. Case 2 adds both
	 * the row and the column maps, case 3 only the row, case 4 only the column, and any other
	 * selectState returns null.
	 */
	public IByteMap getProperty(boolean allProperty) {
		IByteMap p = null;
		switch (selectState) {
		case 1:
			p = collectProperties((byte) 1, allProperty);
			// The row and column maps are merged into a deepClone of the cell map, not into the
			// map that collectProperties built.
			p = cloneMap(p);
			break;
		case 2:
			p = collectProperties((byte) 1, allProperty);
			p = cloneMap(p);
			if (p != null) {
				p.putAll(collectProperties((byte) 3, allProperty));
				p.putAll(collectProperties((byte) 4, allProperty));
			}
			break;
		case 3:
			p = collectProperties((byte) 1, allProperty);
			p = cloneMap(p);
			if (p != null)
				p.putAll(collectProperties((byte) 3, allProperty));
			break;
		case 4:
			p = collectProperties((byte) 1, allProperty);
			p = cloneMap(p);
			if (p != null)
				p.putAll(collectProperties((byte) 4, allProperty));
			break;
		default:
			break;
		}
		return p;
	}

	private IByteMap cloneMap(IByteMap map) {
		if (map == null)
			return null;
		IByteMap p = (IByteMap) map.deepClone();
		return p;
	}

	/**
	 * For types 3 and 4 only the first selected row or column is read. If allProperty is true or
	 * the selection is empty, the result is an empty map rather than null. Type 1 returns null
	 * when getDisplayCell gives null, and unknown types return an empty map.
	 */
	private IByteMap collectProperties(byte gridType, boolean allProperty) {
		IByteMap properties = new ByteMap();
		switch (gridType) {
		case 3:
			if (allProperty || selectedRows.isEmpty())
				break;
			// The cast is to Integer, so selectedRows must hold Integer objects here, while the
			// other methods accept any Number.
			int r = (Integer) selectedRows.get(0);
			CalcRowCell rowCell = (CalcRowCell) editControl.gex.getRowCell(r);
			IByteMap m = GMGex.getRowProperties(rowCell);
			properties.addAll(m);
			break;
		case 4:
			if (allProperty || selectedCols.isEmpty())
				break;
			int c = (Integer) selectedCols.get(0);
			CalcColCell colCell = (CalcColCell) editControl.gex.getColCell(c);
			IByteMap m1 = GMGex.getColProperties(colCell);
			properties.addAll(m1);
			break;
		case 1:
			CalcNormalCell calcCell = getDisplayCell();
			if (calcCell == null)
				return null;
			m = GMGex.getCellProperties(calcCell, allProperty);
			properties.addAll(m);
			break;
		default:
			break;
		}
		return properties;
	}

	/**
	 * Only the first row of the selected rectangle feeds the dialog. Its result is applied through
	 * setProperty only when the dialog reports YES_OPTION; nothing happens when there is no
	 * selected rectangle.
	 */
	public void rowProperty() {
		CellRect cr = getSelectedRect();
		if (cr == null) {
			return;
		}
		int index = cr.getBeginRow();
		CalcRowCell rowCell = editControl.gex.getCalcRowCell(index);
		DialogRowProperty dlg = new DialogRowProperty();
		dlg.setProperty(rowCell);
		dlg.setVisible(true);
		if (dlg.getOption() == JOptionPane.YES_OPTION) {
			IByteMap property = dlg.getProperty();
			setProperty(property);
		}
	}

	public void autosizeRow() {
		autosizeRow(selectedRows);
	}

	/**
	 * Measures each visible row and keeps the tallest value per source row. It then sends one
	 * command per source row with property code 2 and that height. A null or empty list and rows
	 * that yield no positive height produce no command.
	 */
	public void autosizeRow(Vector rows) {
		if (rows == null || rows.size() == 0)
			return;
		ResizeMap_2 rm = new ResizeMap_2();
		for (int i = 0; i < rows.size(); i++) {
			int index = ((Number) rows.get(i)).intValue();
			if (editControl.isRowVisible(index)) {
				float height = GMGex.getMaxCellHeight(editControl, index);
				// Displayed rows are keyed by their source row. Two displayed rows that both come
				// from source row 7, measuring 18 and 24, collapse into a single entry of 24.
				int key = editControl.gex.getCalcRowCell(index).getSourceRow();
				if (height > 0) {
					rm.put(key, height);
				}
			}
		}
		if (rm.isEmpty())
			return;

		Vector cmds = new Vector();
		for (int i = 0; i < rm.size(); i++) {
			int key = rm.getInt(i);
			// The command targets the data calc's row cell for the source row, not the displayed
			// row, so each source row is resized once.
			IRowCell rowCell = editControl.gex.getDataCalc().getRowCell(key);
			AtomicCell ac = new AtomicCell(editControl, rowCell);
			ac.setProperty((byte) 2);
			ac.setValue(rm.getFloat(i));
			cmds.add(ac);
		}
		executeCmd(cmds);
	}

	/**
	 * With no selected rows, the method acts only when parser.allRowsHide returns true; it then
	 * applies the value to every row from 1 to getRowCount(). Otherwise it applies the value to
	 * the selected rows, plus the neighbouring runs described below when showing.
	 */
	public void setRowVisible(boolean visible) {
		IntArrayList rows = new IntArrayList();
		if (selectedRows == null || selectedRows.size() == 0) {
			CellSetParser parser = new CellSetParser(editControl.gex);
			if (!parser.allRowsHide(editControl))
				return;
			for (int i = 1; i <= editControl.gex.getRowCount(); i++) {
				rows.addInt(i);
			}
			setRowsVisible(rows, visible);
			return;
		}

		// When showing, a run of rows before the smallest or after the largest selected index is
		// added only if every row in that run is hidden. For example, with 10 rows, selection {4,
		// 5}, rows 1 to 3 hidden and row 8 visible, rows 1, 2 and 3 are added but 6 to 10 are not.
		if (visible) {
			int min = minIndex(selectedRows);
			if (min > 1) {
				boolean flag = true;
				for (int i = 1; i < min; i++) {
					if (editControl.isRowVisible(i)) {
						flag = false;
						break;
					}
				}
				if (flag) {
					for (int i = 1; i < min; i++) {
						rows.addInt(i);
					}
				}
			}
			int count = editControl.gex.getRowCount();
			int max = maxIndex(selectedRows);
			if (max < count) {
				boolean f = true;
				for (int i = max + 1; i <= count; i++) {
					if (editControl.isRowVisible(i)) {
						f = false;
						break;
					}
				}
				if (f) {
					for (int i = max + 1; i <= count; i++) {
						rows.addInt(i);
					}
				}
			}
		}
		// Selected rows are appended after any added neighbours, so the command order is: leading
		// run, trailing run, then the selection in its own order.
		for (int i = 0; i < selectedRows.size(); i++) {
			rows.addInt(((Number) selectedRows.get(i)).intValue());
		}
		setRowsVisible(rows, visible);
	}

	/**
	 * The loop starts again at element 0, which only compares the first value with itself. An
	 * empty or null vector gives getRowCount() + 1, which no branch above can reach because
	 * callers check for emptiness first.
	 */
	private int maxIndex(Vector values) {
		if (values == null || values.isEmpty())
			return editControl.gex.getRowCount() + 1;
		int max = ((Number) values.get(0)).intValue();
		for (int i = 0; i < values.size(); i++) {
			int index = ((Number) values.get(i)).intValue();
			if (index > max) {
				max = index;
			}
		}
		return max;
	}

	/**
	 * An empty or null vector gives -1; otherwise the smallest value, such as 2 for {5, 2, 9}.
	 */
	private int minIndex(Vector values) {
		if (values == null || values.isEmpty())
			return -1;
		int min = ((Number) values.get(0)).intValue();
		for (int i = 0; i < values.size(); i++) {
			int index = ((Number) values.get(i)).intValue();
			if (index < min) {
				min = index;
			}
		}
		return min;
	}

	/**
	 * One command per entry with property code 4 and the visibility as a Boolean. A repeated index
	 * yields a repeated command, and all commands run in one executeCmd call.
	 */
	private void setRowsVisible(IntArrayList rows, boolean visible) {
		Vector cmds = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			int index = rows.getInt(i);
			CalcRowCell rowCell = editControl.getCellSet().getCalcRowCell(index);
			AtomicCell ac = new AtomicCell(editControl, rowCell);
			ac.setProperty((byte) 4);
			ac.setValue(new Boolean(visible));
			cmds.add(ac);
		}
		executeCmd(cmds);

	}

	/**
	 * Column counterpart of rowProperty, using the first column of the selected rectangle.
	 */
	public void colProperty() {
		CellRect cr = getSelectedRect();
		if (cr == null) {
			return;
		}
		int index = cr.getBeginCol();
		CalcColCell colCell = (CalcColCell) editControl.gex.getColCell(index);
		DialogColProperty dlg = new DialogColProperty();
		dlg.setProperty(colCell);
		dlg.setVisible(true);
		if (dlg.getOption() == JOptionPane.YES_OPTION) {
			IByteMap property = dlg.getProperty();
			setProperty(property);
		}
	}

	public void autosizeCol() {
		autosizeCol(selectedCols);
	}

	/**
	 * Unlike autosizeRow, the width is keyed by the displayed column index and measured with
	 * editControl.scale. Visibility comes from CellSetParser.isColVisible, and commands use
	 * property code 11.
	 */
	public void autosizeCol(Vector cols) {
		if (cols == null || cols.size() == 0)
			return;

		ResizeMap_2 rm = new ResizeMap_2();
		CellSetParser ps = new CellSetParser(editControl.getCellSet());
		for (int i = 0; i < cols.size(); i++) {
			int index = ((Number) cols.get(i)).intValue();
			if (ps.isColVisible(index)) {
				float width = GMGex.getMaxCellWidth(editControl.getCellSet(), index, editControl.scale);
				if (width > 0) {
					rm.put(index, width);
				}
			}
		}
		if (rm.isEmpty())
			return;

		Vector cmds = new Vector();
		for (int i = 0; i < rm.size(); i++) {
			int key = rm.getInt(i);
			CalcColCell colCell = (CalcColCell) editControl.getCellSet().getColCell(key);
			AtomicCell ac = new AtomicCell(editControl, colCell);
			ac.setProperty((byte) 11);
			ac.setValue(rm.getFloat(i));
			cmds.add(ac);
		}
		executeCmd(cmds);
	}

	/**
	 * Mirrors setRowVisible for columns. With an empty selection it proceeds only when allColsHide
	 * returns true. When showing, it adds a fully hidden run before the smallest or after the
	 * largest selected column, testing each column's CalcColCell.isVisible.
	 */
	public void setColumnVisible(boolean visible) {
		IntArrayList cols = new IntArrayList();
		if (selectedCols == null || selectedCols.size() == 0) {
			CellSetParser parser = new CellSetParser(editControl.gex);
			if (!parser.allColsHide())
				return;
			for (int i = 1; i <= editControl.gex.getColCount(); i++)
				cols.addInt(i);
			setColsVisible(cols, visible);
			return;
		}

		if (visible) {
			int min = minIndex(selectedCols);
			if (min > 1) {
				boolean flag = true;
				for (int i = 1; i < min; i++) {
					if (((CalcColCell) editControl.gex.getColCell(i))
							.isVisible()) {
						flag = false;
						break;
					}
				}
				if (flag)
					for (int i = 1; i < min; i++) {
						cols.addInt(i);
					}
			}
			int count = editControl.gex.getColCount();
			int max = maxIndex(selectedCols);
			if (max < count) {
				boolean f = true;
				for (int i = max + 1; i <= count; i++) {
					if (((CalcColCell) editControl.gex.getColCell(i))
							.isVisible()) {
						f = false;
						break;
					}
				}
				if (f)
					for (int i = max + 1; i <= count; i++)
						cols.addInt(i);
			}
		}
		for (int i = 0; i < selectedCols.size(); i++) {
			cols.addInt(((Number) selectedCols.get(i)).intValue());
		}
		setColsVisible(cols, visible);
	}

	/**
	 * One command per column with property code 13 and the visibility as a Boolean, executed
	 * together.
	 */
	private void setColsVisible(IntArrayList cols, boolean visible) {
		Vector cmds = new Vector();
		for (int i = 0; i < cols.size(); i++) {
			int index = cols.getInt(i);
			CalcColCell colCell = (CalcColCell) editControl.getCellSet()
					.getColCell(index);
			AtomicCell ac = new AtomicCell(editControl, colCell);
			ac.setProperty((byte) 13);
			ac.setValue(new Boolean(visible));
			cmds.add(ac);
		}
		executeCmd(cmds);

	}

	public boolean merge() {
		return mergeRect(getSelectedRects());
	}

	public boolean mergeRect(Vector rects) {
		return mergeRect(rects, false);
	}

	/**
	 * Rectangles are processed and executed one at a time, so a failure stops midway and keeps the
	 * earlier ones. The check and exception paths return true when at least one earlier rectangle
	 * was handled (i > 0) and false for the first. A failed executeCmd always returns false.
	 */
	public boolean mergeRect(Vector rects, boolean isCopyRect) {
		if (rects == null || rects.size() == 0) {
			JOptionPane.showMessageDialog(
					GV.appFrame,
					messageManager.getMessage("gexeditor.selectmergerect"));
			return false;
		}
		// A lone single-cell rectangle returns false silently, while an empty list shows a message
		// first.
		if (rects.size() == 1) {
			CellRect Rect0 = (CellRect) rects.get(0);
			if (Rect0.getBeginRow() == Rect0.getEndRow()
					&& Rect0.getBeginCol() == Rect0.getEndCol())
				return false;
		}
		for (int i = 0; i < rects.size(); i++) {
			Vector vcmd = new Vector();
			CellRect rect = (CellRect) rects.get(i);
			// With several rectangles, single-cell ones are skipped and the rest still proceed.
			if (rect.getRowCount() == 1 && rect.getColCount() == 1)
				continue;
			int begin = rect.getBeginRow();
			int end = rect.getEndRow();

			if (!isRectMerged(rect)) {
				try {
					if (!canMergeRect(rect)) {
						JOptionPane.showMessageDialog(GV.appFrame,
								mergeErrorMessage);
						return (i > 0 ? true : false);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(GV.appFrame, e.getMessage());
					return (i > 0 ? true : false);
				}
				// The merged row span reaches down to the row with the largest source row
				int largeRow1 = rect.getBeginRow();
				int largeRow = rect.getEndRow();
				int ll = editControl.gex.getCalcRowCell(largeRow).getSourceRow();
				for (int k = rect.getBeginRow() + 1; k <= rect.getEndRow(); k++) {
					int d = editControl.gex.getCalcRowCell(k).getSourceRow();
					if (d > ll) {
						ll = d;
						largeRow = k;
					}
				}
				// The start row itself is never chosen, because the search begins at the end row
				// and scans from begin + 1. For rows 3 to 5 with source rows 3, 6 and 4, the
				// search starts with ll = 4 at row 5, switches to row 4 (6 > 4), and gives lineNum
				// = 2. With source rows 3, 4 and 4 it stays at row 5 and gives 3.
				int lineNum = largeRow - largeRow1 + 1;

				// Every cell in the rectangle gets property code 76. The top-left cell receives
				// {lineNum, colCount} and all others receive {1, 1}, for example {2, 3} for a
				// 3-column rectangle with lineNum 2.
				for (int m = rect.getBeginRow(); m <= rect.getEndRow(); m++) {
					for (int n = rect.getBeginCol(); n <= rect.getEndCol(); n++) {
						CalcNormalCell cell = (CalcNormalCell) editControl.getCellSet().getCell(m, n);
						AtomicCell ac = new AtomicCell(editControl, cell);
						ac.setProperty((byte) 76);
						int[] value = null;
						if (m == rect.getBeginRow() && n == rect.getBeginCol()) {
							value = new int[] { lineNum, rect.getColCount() };
						} else {
							value = new int[] { 1, 1 };
						}
						ac.setValue(value);

						vcmd.add(ac);

					}
				}

				// Each of the four edges is checked against its first cell. If any cell along the
				// edge differs in border colour, style or width, every cell on that edge gets a
				// BorderDefine with style byte 0 and its own colour and width, under codes 71 to
				// 74 for left, right, top and bottom.
				CellSetParser c = new CellSetParser(editControl.gex);
				int row = rect.getBeginRow();
				int col = rect.getBeginCol();
				CalcNormalCell cell0 = c.getCell(row, col);
				boolean flag = false;
				for (int m = rect.getBeginRow() + 1; m <= rect.getEndRow(); m++) {
					CalcNormalCell cell = c.getCell(m, col);
					if (cell0.getLBColor() != cell.getLBColor()
							|| cell0.getLBStyle() != cell.getLBStyle()
							|| cell0.getLBWidth() != cell.getLBWidth()) {
						flag = true;
						break;
					}
				}
				if (flag) {
					for (int m = rect.getBeginRow(); m <= rect.getEndRow(); m++) {
						CalcNormalCell cell = c.getCell(m, col);
						vcmd.addAll(getBorderAtomics(cell, (byte) 71,
								new BorderDefine((byte) 0, cell
										.getLBColor(), cell.getLBWidth())));
					}
				}
				int rightCol = rect.getEndCol();
				CalcNormalCell cell1 = c.getCell(row, rightCol);
				flag = false;
				for (int m = rect.getBeginRow() + 1; m <= rect.getEndRow(); m++) {
					CalcNormalCell cell = c.getCell(m, rightCol);
					if (cell1.getRBColor() != cell.getRBColor()
							|| cell1.getRBStyle() != cell.getRBStyle()
							|| cell1.getRBWidth() != cell.getRBWidth()) {
						flag = true;
						break;
					}
				}
				if (flag) {
					for (int m = rect.getBeginRow(); m <= rect.getEndRow(); m++) {
						CalcNormalCell cell = c.getCell(m, rightCol);
						vcmd.addAll(getBorderAtomics(cell, (byte) 72,
								new BorderDefine((byte) 0, cell
										.getRBColor(), cell.getRBWidth())));
					}
				}
				int topRow = rect.getBeginRow();
				col = rect.getBeginCol();
				CalcNormalCell cell2 = c.getCell(topRow, col);
				flag = false;
				for (int m = rect.getBeginCol() + 1; m <= rect.getEndCol(); m++) {
					CalcNormalCell cell = c.getCell(topRow, m);
					if (cell2.getTBColor() != cell.getTBColor()
							|| cell2.getTBStyle() != cell.getTBStyle()
							|| cell2.getTBWidth() != cell.getTBWidth()) {
						flag = true;
						break;
					}
				}
				if (flag) {
					for (int m = rect.getBeginCol(); m <= rect.getEndCol(); m++) {
						CalcNormalCell cell = c.getCell(topRow, m);
						vcmd.addAll(getBorderAtomics(cell, (byte) 73,
								new BorderDefine((byte) 0, cell
										.getTBColor(), cell.getTBWidth())));
					}
				}
				int lowRow = rect.getEndRow();
				col = rect.getBeginCol();
				CalcNormalCell cell3 = c.getCell(lowRow, col);
				flag = false;
				for (int m = rect.getBeginCol() + 1; m <= rect.getEndCol(); m++) {
					CalcNormalCell cell = c.getCell(lowRow, m);
					if (cell3.getBBColor() != cell.getBBColor()
							|| cell3.getBBStyle() != cell.getBBStyle()
							|| cell3.getBBWidth() != cell.getBBWidth()) {
						flag = true;
						break;
					}
				}
				if (flag) {
					for (int m = rect.getBeginCol(); m <= rect.getEndCol(); m++) {
						CalcNormalCell cell = c.getCell(lowRow, m);
						vcmd.addAll(getBorderAtomics(cell, (byte) 74,
								new BorderDefine((byte) 0, cell
										.getBBColor(), cell.getBBWidth())));
					}
				}

			} else {
				// For a rectangle that is already merged, only its top-left cell receives code 76
				// with {1, 1}. When isCopyRect is true, an empty command vector is passed to
				// executeCmd.
				if (!isCopyRect) {
					int row = begin;
					int col = rect.getBeginCol();
					CalcNormalCell cell = (CalcNormalCell) editControl
							.getCellSet().getCell(row, col);
					AtomicCell ac = new AtomicCell(editControl, cell);
					ac.setProperty((byte) 76);
					int[] value = new int[2];
					value[0] = 1;
					value[1] = 1;
					ac.setValue(value);
					vcmd.add(ac);
				}
			}
			// Each rectangle's commands are executed before the next rectangle is examined, so
			// isRectMerged and canMergeRect for later rectangles see the earlier changes.
			if (!executeCmd(vcmd)) {
				return false;
			}
		}
		return true;
	}
	
	public Vector getBorderAtomics(CalcNormalCell cell, byte property,
			BorderDefine border) {
		return getBorderAtomics(cell, property, border, true);
	}

	/**
	 * Selects the branch in getProperty; values 1 to 4 are handled and anything else yields null.
	 */
	public byte selectState = 0;
	private EditControl editControl;

	/**
	 * Hold 1-based column and row indices as Number objects, and getProperty reads only element 0
	 * of each. autosizeRow(), autosizeCol() and the visibility methods read them directly.
	 */
	public Vector selectedCols = new Vector();
	public Vector selectedRows = new Vector();
	
	private MessageManager messageManager = IdeGexMessage.get();
	/**
	 * Initialised from messageManager, so that field must stay declared above this one; otherwise
	 * it would still be null when this initialiser runs.
	 */
	private final String mergeErrorMessage = messageManager
			.getMessage("gexeditor.mergeerror");

	private transient String cachedText = null;

	private Vector pendingCmds;
}
