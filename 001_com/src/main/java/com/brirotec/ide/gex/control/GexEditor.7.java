/*
 * Turns the current selection into undoable edit commands for expand, locate, filter, distinct,
 * sort and group on a calculated cell set. Most public actions read the selected rectangle or
 * display cell, sometimes open a dialog seeded from remembered transient settings, and copy the
 * dialog result back into those fields. They then build an AtomicGex or AtomicCell and pass it to
 * executeCmd. For AtomicGex the value is usually a HashMap keyed by names such as PARENT_BAND, OPT
 * and CELL. The parent band is looked up through WorkScopeStruct from the relevant row, and the
 * quick variants reuse the stored settings instead of asking again.
 */
package com.brirotec.ide.gex.control;

import com.brirotec.app.common.Section;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.Area;
import com.brirotec.common.Escape;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogCalcDistinct;
import com.brirotec.ide.gex.dialog.DialogCalcExpand;
import com.brirotec.ide.gex.dialog.DialogCalcFilter;
import com.brirotec.ide.gex.dialog.DialogCalcGroup;
import com.brirotec.ide.gex.dialog.DialogCalcSort;
import com.brirotec.ide.gex.dialog.DialogLocate;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.util.Variant;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JOptionPane;

/**
 * 电子表格编辑程序类
 */
public class GexEditor {
	/**
	 * Edit control whose gex cell set, merged areas and row visibility these operations read, and
	 * which each command is built against.
	 */
	private EditControl _$40;
	private MessageManager _$37 = IdeGexMessage.get();

	// 展开选项
	private transient String _$31 = null;

	// 定位设置
	private transient byte _$30 = 2;

	/**
	 * Locate target value; the "@" marker means the current cell's own editing text is used as the
	 * value.
	 */
	private transient Object _$29 = null;
	/**
	 * Locate option letters read by the locate logic: a finds all hits, f moves forward, b moves
	 * back, w wraps around the ends.
	 */
	private transient String _$28 = "wf";
	private transient String _$27 = null;
	/**
	 * Expression history handed to the locate dialog, newest first and without duplicates.
	 */
	private transient Vector _$26 = new Vector();
	/**
	 * Comparison symbol placed between "@" and the literal when a type-2 expression is built.
	 */
	private transient String _$25 = "==";

	// 过滤设置
	private transient byte _$24 = 2;
	/**
	 * Filter action: 2 hides sibling rows directly, and any other value builds a type-93 command
	 * with IS_HIDE true only for 1.
	 */
	private transient byte _$23;
	private transient Object _$22 = "@";
	private transient String _$21 = null;
	private transient Vector _$20 = new Vector();
	private transient String _$19 = "==";

	// 去重选项
	private transient String _$18 = null;

	/**
	 * Collator locale shared by sort and group; only its language code is put into commands.
	 */
	private Locale _$17 = null;
	/**
	 * Message shown when a selection spans rows of different levels or bands.
	 */
	private final String _$16 = _$37.getMessage("gexeditor.grouperror");

	// 分组设置
	private transient boolean _$14 = true;
	private transient boolean _$13 = false;
	private transient String _$2 = null;
	private Vector _$1;

	/**
	 * Collects the selected cells outside merged areas and, when there are several, lets the user
	 * pick the leading cell before issuing one type-85 command.
	 */
	public void expand() {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return;
		}

		AtomicGex ag = new AtomicGex(_$40);
		ag.setType((byte) 85);

		int rowCount = rect.getRowCount();
		int colCount = rect.getColCount();
		ArrayList list = new ArrayList();
		CellSetParser parser = new CellSetParser(_$40.gex);
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < colCount; c++) {
				int row = rect.getBeginRow() + r;
				int col = rect.getBeginCol() + c;
				CalcNormalCell cell = _$40.gex.getCalcCell(row, col);
				if (!parser.inMergedArea(row, col, _$40.getMergedAreas()))
					list.add(cell);
			}
		}

		int cellCount = list.size();
		if (cellCount == 0)
			return;

		CalcNormalCell[] cells = new CalcNormalCell[cellCount];
		for (int i = 0; i < cellCount; i++)
			cells[i] = (CalcNormalCell) list.get(i);

		// Reordering keeps the others in their order: with cells A,B,C and B chosen (i=1), B goes
		// to slot 0, A is copied to slot 1 and C to slot 2, giving B,A,C.
		if (cellCount > 1) {
			DialogCalcExpand dce = new DialogCalcExpand();
			Section section = new Section();
			// 收集选区内的单元格名称
			for (int i = 0; i < cells.length; i++)
				section.addSection(cells[i].getCellId());

			dce.setCells(section.toStringArray());
			dce.setOpt(_$31);
			dce.setVisible(true);
			if (dce.getOption() != JOptionPane.OK_OPTION)
				return;

			_$31 = dce.getOpt();
			String selectedCell = dce.getSelectedCell();
			CalcNormalCell[] newCells = new CalcNormalCell[cells.length];
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].getCellId().equals(selectedCell)) {
					newCells[0] = cells[i];
					// 将其他cell添加到newCells, 从CELL1开始
					if (i > 0)
						System.arraycopy(cells, 0, newCells, 1, i);
					if (i < cells.length - 1)
						System.arraycopy(cells, i + 1, newCells, i + 1, cells.length - i - 1);
					break;
				}
			}

			// 选中的单元格排在首位
			cells = newCells;
		}

		// The work band is taken from the leading cell's row, so reordering decides which band the
		// expand applies to.
		Band workBand = WorkScopeStruct.getWorkScopeBand(_$40.gex, cells[0].getRow());
		HashMap map = new HashMap();
		map.put("PARENT_BAND", workBand);
		map.put("OPT", _$31);
		map.put("CELL", cells);
		ag.setValue(map);
		executeCmd(ag);
	}

	public void locate() {
		_$1(true);
	}

	public void quickLocate() {
		_$1(false);
	}

	/**
	 * Shared by locate and quickLocate; without the dialog it reuses the last type, object,
	 * options and symbol.
	 */
	private void _$1(boolean useDialog) {
		CalcNormalCell cell = getDisplayCell();
		if (cell == null)
			return;

		CellSetParser parser = new CellSetParser(_$40.gex);
		int r = cell.getRow();
		int c = cell.getCol();

		if (useDialog) {
			Vector siblings = _$1(parser, r, c);
			DialogLocate dlgLocate = new DialogLocate();
			dlgLocate.setConfig(_$30, _$29, _$28, siblings, _$26, _$25);
			dlgLocate.setVisible(true);
			if (dlgLocate.getOption() != JOptionPane.OK_OPTION)
				return;

			_$30 = dlgLocate.getType_2();
			_$28 = dlgLocate.getOpt();
			_$29 = dlgLocate.getObj();
			_$27 = dlgLocate.getExp();
			_$25 = dlgLocate.getSymbols();
			// Only new expressions are added, at the front of the history.
			if (!_$26.contains(_$27))
				_$26.add(0, _$27);
		}

		// For type 2 the expression is rebuilt each time, so "@" picks up the text of whichever
		// cell is current now.
		if (_$30 == 2) {
			if (_$29 == "@") {
				String obj = parser.getEditingText1(r, c);
				obj = _$1(obj);
				_$27 = "@" + _$25 + obj;
			} else {
				String obj = _$1(_$29);
				_$27 = "@" + _$25 + obj;
			}
		}

		AtomicGex ag = new AtomicGex(_$40);
		ag.setType((byte) 85);
		Band parent = _$1(r);
		int startRow = parent.getStartRow();
		int endRow = parent.getEndRow();

		boolean locateAll = _$28.indexOf("a") > -1;
		boolean locateFrom = _$28.indexOf("f") > -1;
		boolean locateBack = _$28.indexOf("b") > -1;

		// With a, only one side of the band is searched: without f the range ends at the current
		// row, for example band 10–50 and row 20 with "a" gives rows 10..20.
		if (locateAll) {
			if (!locateFrom) {
				endRow = r;
			} else if (!locateBack) {
				startRow = r;
			}
		}

		int[] rows;
		// Types 0 and 1 ask selectMax for the extreme rows, with the flag true only for 0; other
		// types select by the expression.
		switch (_$30) {
		case 0:
		case 1:
			rows = _$40.gex.selectMax(cell, startRow, endRow, _$30 == 0);
			break;
		default:
			CalcNormalCell calcCell = _$40.gex.getCalcCell(r, c);
			rows = _$40.gex.select(calcCell, _$27, startRow, endRow);
		}

		String msg = _$37.getMessage("gexeditor.strnotfind");
		if (rows == null || rows.length == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, msg);
			return;
		}

		Vector rs = new Vector();
		// Ascending order lets the single-step search below walk the hits positionally.
		Arrays.sort(rows);

		if (locateAll) {
			boolean merged = false;
			// If the first hit or the current cell is merged, each hit is widened to its merged
			// area, falling back to the single cell.
			if (parser.inMergedArea(rows[0], c, _$40.getMergedAreas())) {
				merged = true;
			} else if (cell.isMerged()) {
				merged = true;
			}

			for (int i = 0; i < rows.length; i++) {
				Area area;
				if (merged) {
					area = parser.getInMergedArea(rows[i], c, _$40.getMergedAreas());
					if (area == null)
						area = new Area(rows[i], c, rows[i], c);
				} else {
					area = new Area(rows[i], c, rows[i], c);
				}

				rs.add(area);
			}
		} else {
			// Finds the next hit relative to the current row; for hits [5,12,30] at row 12,
			// forward gives index 2 (row 30) and backward gives index 0 (row 5).
			int pos;
			boolean cycle = _$28.indexOf("w") > -1;
			if (rows.length != 1) {
				pos = 0;
				while (pos < rows.length) {
					if (r == rows[pos]) {
						if (locateFrom)
							pos++;
						else
							pos--;
						break;
					} else if (r < rows[pos]) {
						// For hits [5,12,30] at row 20 with b, the loop stops at index 2 and steps
						// back to index 1, row 12.
						if (locateBack)
							pos--;
						break;
					} else
						pos++;
				}

				// When not moving forward and the current row lies below every hit, for example
				// row 40, the last hit, row 30, is used.
				if (!locateFrom && pos == rows.length)
					pos--;

				// 不循环查找时越界即为未找到
				if (!cycle && (pos < 0 || pos >= rows.length)) {
					JOptionPane.showMessageDialog(GV.appFrame, msg);
					return;
				}

				// From here pos holds a row number rather than an index; with wrap, running past
				// either end jumps to the first or last hit.
				if (locateFrom) {
					if (pos == rows.length && cycle)
						pos = rows[0];
					else
						pos = rows[pos];
				} else {
					if (pos < 0 && cycle)
						pos = rows[rows.length - 1];
					else
						pos = rows[pos];
				}
			} else {
				pos = rows[0];
				// A lone hit is rejected without wrap when it lies behind the direction of travel.
				if (!cycle) {
					if (locateFrom && pos < r || locateBack && pos > r) {
						JOptionPane.showMessageDialog(GV.appFrame, msg);
						return;
					}
				}
			}

			Area area = parser.getInMergedArea(pos, c, _$40.getMergedAreas());
			if (area == null)
				area = new Area(pos, c, pos, c);
			rs.add(area);
		}

		// The collected areas are passed on, with the flag true only for single-step locating.
		_$1(rs, new IntArrayList(), !locateAll);
	}

	/**
	 * Gathers the distinct values of column col over sibling rows inside the work band as choices
	 * for the dialogs: numbers are kept as values, anything else as editing text, and nulls are
	 * skipped.
	 */
	private Vector _$1(CellSetParser parser, int row, int col) {
		int[] siblingRows = _$40.gex.getSiblingRows(row);
		HashSet set = new HashSet();
		if (siblingRows != null) {
			Band band = WorkScopeStruct.getWorkScopeBand(_$40.gex, row);
			for (int i = 0; i < siblingRows.length; i++) {
				if (siblingRows[i] >= band.getStartRow() && siblingRows[i] <= band.getEndRow()) {
					// 只考虑当前集合范围内作为检索范围
					Object value = parser.getCell(siblingRows[i], col).getValue(false);
					if (value == null)
						continue;

					if (value instanceof Number) {
						set.add(value);
						// 不重复值超过一万个时停止收集
						if (set.size() > 10000) {
							// Collection stops once the set grows past 10000 entries, so at most
							// 10001 values are offered.
							break;
						}
					} else {
						String text = parser.getEditingText1(siblingRows[i], col);
						if (text != null) {
							set.add(text);
							if (set.size() > 10000) {
								break;
							}
						}
					}
				}
			}
		}

		Object[] values = set.toArray();
		Vector v = new Vector();
		if (values != null) {
			Sequence seq = new Sequence(values);
			try {
				// 排序出错时就不排序
				seq = seq.sort(null);
			} catch (Throwable e) {
			}

			// Sequence positions start at 1, hence the loop bounds.
			int count = seq.length();
			for (int i = 1; i <= count; i++) {
				v.add(seq.get(i));
			}
		}

		return v;
	}

	/**
	 * Turns text into an expression literal: parseCellValue decides the kind, strings are escaped
	 * and quoted, temporal values are wrapped in date(), time() or datetime(), and any other kind,
	 * such as a number, is returned as the raw text.
	 */
	private String _$1(Object obj) {
		if (obj == null)
			return null;

		String value = (String) obj;
		Object val2 = Variant.parseCellValue(value);
		if (val2 instanceof String) {
			value = Escape.addEscAndQuote(value);
		} else if (val2 instanceof Date) {
			value = "date(" + Escape.addEscAndQuote(value) + ")";
		} else if (val2 instanceof Time) {
			value = "time(" + Escape.addEscAndQuote(value) + ")";
		} else if (val2 instanceof Timestamp) {
			value = "datetime(" + Escape.addEscAndQuote(value) + ")";
		} else if (val2 instanceof java.util.Date) {
			value = "date(" + Escape.addEscAndQuote(value) + ")";
		}

		return value;
	}

	private Band _$1(int r) {
		return WorkScopeStruct.getWorkScopeBand(_$40.gex, r);
	}

	public void select() {
	}

	/**
	 * Runs the filter with the stored settings and the given action, without the dialog.
	 */
	public void quickFilter(byte type) {
		_$2(type);
	}

	public void filter() {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return;
		}

		int row = rect.getBeginRow();
		int col = rect.getBeginCol();
		// Dialog choices come from the column of the selection's top-left cell.
		Vector siblings = _$1(new CellSetParser(_$40.gex), row, col);

		DialogCalcFilter dlg = new DialogCalcFilter();
		dlg.setConfig(_$24, _$23, _$22, siblings, _$20, _$19);
		dlg.setVisible(true);
		if (dlg.getOption() != JOptionPane.OK_OPTION)
			return;

		_$24 = dlg.getType_2();
		_$23 = dlg.getAction();
		_$22 = dlg.getObj();
		_$21 = dlg.getExp();
		_$19 = dlg.getSymbols();

		_$2(_$23);
	}

	/**
	 * Builds the filter from stored settings; rect is used without a null check, so a selection
	 * must exist.
	 */
	private void _$2(byte action) {
		CellRect rect = getSelectedRect();
		int row = rect.getBeginRow();
		int col = rect.getBeginCol();

		CellSetParser parser = new CellSetParser(_$40.gex);
		if (_$24 == 2) {
			String obj;
			if (_$22 == "@") {
				obj = parser.getEditingText1(row, col);
			} else {
				obj = (_$22 == null ? null : (String) _$22);
			}

			obj = _$1(obj);
			_$21 = "@" + _$19 + obj;
		}

		// The expression enters the history only if StringUtils accepts it and it is not already
		// there.
		if (StringUtils.isValidString(_$21)) {
			if (!_$20.contains(_$21)) {
				_$20.add(0, _$21);
			}
		}

		if (action == 2) {
			// 隐藏相邻行
			int[] siblings = _$40.gex.getSiblingRows(row);
			if (siblings != null && siblings.length > 0) {
				Vector cmds = new Vector();
				CalcRowCell rowCell;
				AtomicCell ac;
				for (int i = 0; i < siblings.length; i++) {
					rowCell = _$40.gex.getCalcRowCell(siblings[i]);
					ac = new AtomicCell(_$40, rowCell);
					ac.setProperty((byte) 8);
					ac.setValue(Boolean.TRUE);
					cmds.add(ac);
				}

				executeCmd(cmds);
			}
		} else {
			Band parent = _$1(row);
			AtomicGex ag = new AtomicGex(_$40);
			ag.setType((byte) 93);
			ag.setRect(rect);

			HashMap map = new HashMap();
			map.put("PARENT_BAND", parent);
			map.put("IS_HIDE", new Boolean(action == 1));
			map.put("EXP", _$21);
			ag.setValue(map);
			executeCmd(ag);
		}
	}

	/**
	 * Stores the chosen option and issues a type-101 command over the selection, within the band
	 * of its first row.
	 */
	public void distinct() {
		DialogCalcDistinct dlgDistinct = new DialogCalcDistinct();
		dlgDistinct.setOpt(_$18);
		dlgDistinct.setVisible(true);
		if (dlgDistinct.getOption() != JOptionPane.OK_OPTION)
			return;

		_$18 = dlgDistinct.getOpt();
		AtomicGex ag = new AtomicGex(_$40);
		new CellSetParser(_$40.gex);

		int rowIndex = getSelectedRect().getBeginRow();
		Band parent = WorkScopeStruct.getWorkScopeBand(_$40.gex, rowIndex);
		HashMap map = new HashMap();
		map.put("PARENT_BAND", parent);
		map.put("OPT", _$18);
		ag.setType((byte) 101);
		ag.setValue(map);
		ag.setRect(getSelectedRect());
		executeCmd(ag);
	}

	/**
	 * Sorts by the display cell alone, descending when swap is true.
	 */
	public void quickSort(boolean swap) {
		CalcNormalCell[] cells;
		boolean[] desc;
		CalcNormalCell sortCell = getDisplayCell();
		cells = new CalcNormalCell[] { sortCell };
		desc = new boolean[] { swap };
		_$1(cells, desc);
	}

	/**
	 * Gathers the distinct cell ids in all selected rectangles as candidate sort keys.
	 */
	public void sort() {
		Vector rects = getSelectedRects();
		String[] sortTitles;

		Section section = new Section();
		int rowIndex = getSelectedRect().getBeginRow();
		Band band = _$40.gex.getBand(rowIndex);
		int rowLevel = _$40.gex.getRowLevel(rowIndex);

		for (int i = 0; i < rects.size(); i++) {
			CellRect cr = (CellRect) rects.get(i);
			for (int j = 0; j < cr.getRowCount(); j++) {
				int row = cr.getBeginRow() + j;

				// Each selected row must share the first row's level and lie inside its band,
				// otherwise the group error is shown and nothing runs.
				if (_$40.gex.getRowLevel(row) != rowLevel || row < band.getStartRow() || row > band.getEndRow()) {
					// 不在同一个层次，选区错误
					JOptionPane.showMessageDialog(GV.appFrame, _$16);
					return;
				}

				for (int k = 0; k < cr.getColCount(); k++) {
					int col = cr.getBeginCol() + k;
					String cellId = _$40.gex.getCell(row, col).getCellId();
					if (!section.containsSection(cellId)) {
						section.addSection(cellId);
					}
				}
			}
		}

		DialogCalcSort dcs = new DialogCalcSort();
		dcs.setSortColumns(section.toStringArray());

		dcs.setCollatorLocale(_$17);
		dcs.setVisible(true);

		if (dcs.getOption() == JOptionPane.OK_OPTION) {
			sortTitles = dcs.getSortColumns();
			boolean[] desc = dcs.getSortDescs();

			int size = sortTitles.length;
			if (size < 1)
				return;

			INormalCell[] cells = new CalcNormalCell[size];

			// Keys chosen in the dialog are mapped back to cells by their ids.
			for (int i = 0; i < size; i++)
				cells[i] = _$40.gex.getCell(sortTitles[i]);

			// The locale is stored before building the command because the command reads it from
			// the field.
			_$17 = dcs.getCollatorLocale();
			_$1(cells, desc);
		}
	}

	/**
	 * Issues a type-95 sort on the band of the selection's first row, with one descending flag per
	 * key cell.
	 */
	private void _$1(INormalCell[] cells, boolean[] desc) {
		Band band = _$1(getSelectedRect().getBeginRow());
		AtomicGex ag = new AtomicGex(_$40);
		ag.setType((byte) 95);

		HashMap map = new HashMap();
		map.put("PARENT_BAND", band);
		map.put("CELL", cells);
		map.put("IS_DESC", desc);
		map.put("LOCALE", (_$17 == null ? null : _$17.getLanguage()));
		ag.setValue(map);
		executeCmd(ag);
	}

	public void group() {
		_$1((byte) 0);
	}

	public void quickGroup(boolean sort) {
		byte type = (sort ? (byte) 1 : (byte) 2);
		_$1(type);
	}

	/**
	 * 分组，type为0时弹出分组对话框，1为排序后分组，2为不排序直接分组
	 */
	private void _$1(byte type) {
		CellRect rect = getSelectedRect();
		int row = rect.getBeginRow();
		int rowLevel = _$40.gex.getRowLevel(row);
		_$40.gex.getBand(row);
		CellSetParser parser = new CellSetParser(_$40.gex);

		// Stops when the selection check, which receives the group error text, fails.
		if (!_$1(rect, _$40, _$16))
			return;

		Vector cmds = new Vector();
		if (type == 0) {
			// 提示分组对话框
			DialogCalcGroup dlg = new DialogCalcGroup();
			// The regroup choice is offered only when the first row's level is above 1.
			dlg.setConfig(_$14, _$17, rowLevel > 1);
			dlg.setVisible(true);
			if (dlg.getOption() != JOptionPane.OK_OPTION)
				return;

			_$14 = dlg.isSort();
			_$13 = dlg.isRegroup();
			_$17 = dlg.getCollatorLocale();
		}

		Band band = WorkScopeStruct.getWorkScopeBand(_$40.gex, row);
		boolean sort = false;
		// Type 0 uses the stored sort flag, type 1 always sorts, and type 2 never does.
		switch (type) {
		case 0:
			sort = _$14;
			break;
		case 1:
			sort = true;
			break;
		default:
			break;
		}

		// The ascending sort is queued before the group command in the same batch so that equal
		// keys are adjacent when grouping runs.
		if (sort) {
			// 分组前先排序
			Locale locale = _$17;
			IAtomicCmd ac = _$1(band, locale);
			cmds.add(ac);
		}

		AtomicGex ag = new AtomicGex(_$40);
		ag.setRect(rect);

		CalcNormalCell[] cells = _$1(rect, parser);
		// The regroup flag keeps its last dialog value, so quick grouping also follows it.
		if (_$13) {
			// 二次分组
			ag.setType((byte) 89);
			HashMap map = new HashMap();
			map.put("PARENT_BAND", band);
			map.put("OPT", new Boolean(_$14));
			map.put("CELLS", cells);
			ag.setValue(map);
		} else {
			// 普通分组
			ag.setType((byte) 87);
			ag.setValue(cells);
		}

		cmds.add(ag);
		executeCmd(cmds);
	}

	/**
	 * Returns, row by row, the cells of visible rows and columns that are not inside merged areas,
	 * matching the cells that grouping uses.
	 */
	private CalcNormalCell[] _$1(CellRect rect, CellSetParser parser) {
		ArrayList list = new ArrayList();
		for (int row = rect.getBeginRow(); row <= rect.getEndRow(); row++) {
			if (!_$40.isRowVisible(row, true))
				continue;
			for (int col = rect.getBeginCol(); col <= rect.getEndCol(); col++) {
				if (!parser.isColVisible(col))
					continue;
				if (parser.inMergedArea(row, col, _$40.getMergedAreas()))
					continue;

				list.add(parser.getCell(row, col));
			}
		}

		CalcNormalCell[] cells = new CalcNormalCell[list.size()];
		for (int i = 0; i < list.size(); i++) {
			cells[i] = (CalcNormalCell) list.get(i);
		}
		return cells;
	}

	/**
	 * Builds an ascending sort over the same cells that grouping uses, without executing it, so
	 * the caller can batch it.
	 */
	private IAtomicCmd _$1(Band parent, Locale locale) {
		CellRect rect = getSelectedRect();
		CellSetParser parser = new CellSetParser(_$40.gex);
		CalcNormalCell[] cells = _$1(rect, parser);
		boolean[] desc = new boolean[cells.length];
		for (int i = 0; i < cells.length; i++)
			desc[i] = false;

		AtomicGex ag = new AtomicGex(_$40);
		ag.setType((byte) 95);
		ag.setRect(rect);

		HashMap map = new HashMap();
		map.put("PARENT_BAND", parent);
		map.put("CELL", cells);
		map.put("IS_DESC", desc);
		map.put("LOCALE", (locale == null ? null : locale.getLanguage()));
		ag.setValue(map);
		return ag;
	}
}
