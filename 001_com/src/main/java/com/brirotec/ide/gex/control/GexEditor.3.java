/*
 * Builds lists of AtomicCell and AtomicGex commands that set cell, row, column and border
 * properties for the current selection. The getSet* methods return these lists, and the set*
 * methods pass them to executeCmd. Selection state lives in selectedRects (CellRect), selectedRows
 * and selectedCols (Integer) and selectState, which picks the area when none is given; every cell
 * is looked up through _$40. For border edits, the private _$1(CellRect, byte, boolean) helper
 * maps each side of a rect to the cells whose own border property draws that side, listing each
 * source cell once. getRectBorder reads the same sides back to find a border shared by all of
 * them, and getRectSetBorder uses that to choose between applying a border and switching it to
 * style 0.
 */
package com.brirotec.ide.gex.control;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.datacalc.BandStruct;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import java.util.HashMap;
import java.util.Vector;

public class GexEditor {
	/**
	 * Edit control that supplies the cell set, the gex and row visibility for every lookup here;
	 * it is also handed to each command that is built.
	 */
	private EditControl _$40;
	/**
	 * Area used by the overloads that take none. Once something is selected, getSetProperty treats
	 * 1 and 2 as cells, 3 as rows and 4 as columns, and any other value yields an empty list.
	 */
	public byte selectState = 0;
	public Vector selectedRects = new Vector(); // the cell rects
	/**
	 * selectedCols and selectedRows hold Integer indexes, which are unboxed when column and row
	 * commands are built.
	 */
	public Vector selectedCols = new Vector();
	public Vector selectedRows = new Vector();
	private transient String _$7 = "";
	private transient boolean _$6 = false;
	private transient int _$5 = 0;
	private final String _$4 = _$37
			.getMessage("gexeditor.copyalign");
	private transient String _$3 = "1";
	private transient String _$2 = null;
	private Vector _$1;

	/**
	 * Applies every property in props to the area in selectState as one batch; a null map returns
	 * false before anything is built.
	 */
	public boolean setProperty(IByteMap props) {
		if (props == null)
			return false;
		// With nothing selected, each per-property call returns null and is skipped, so cmds is an
		// empty list here rather than null.
		Vector cmds = getSetProperty(props);
		if (cmds == null) {
			return false;
		}
		return executeCmd(cmds);
	}

	public Vector getSetProperty(IByteMap props) {
		return getSetProperty(props, selectState);
	}

	/**
	 * get list of the AtomicCell properties setting
	 */
	public Vector getSetProperty(IByteMap props, byte area) {
		// Concatenates the commands for each key/value pair in map order, so all commands for one
		// key appear before those of the next. A null map gives an empty list.
		Vector cells = new Vector();
		if (props == null)
			return cells;
		for (int i = 0; i < props.size(); i++) {
			Vector cmds = getSetProperty(area, props.getKey(i), props.getValue(i));
			if (cmds != null) {
				cells.addAll(cmds);
			}
		}
		return cells;
	}

	/**
	 * Set properties to selected areas' cells
	 * 
	 * @param area the area
	 * @param prop the property
	 * @param value the property data
	 * @return true if the property setting is successful
	 */
	public boolean setProperty(byte area, byte prop, Object value) {
		// Delegates with display false, so value is set as a plain value rather than as expression
		// text.
		return setProperty(area, prop, value, false);
	}

	/**
	 * Returns false only when nothing is selected; otherwise the result is whatever executeCmd
	 * returns, even for an empty list.
	 */
	public boolean setProperty(byte area, byte prop, Object value, boolean display) {
		Vector cmds = getSetProperty(area, prop, value, display);
		if (cmds == null) {
			return false;
		}
		return executeCmd(cmds);
	}

	public Vector getSetProperty(byte area, byte prop, Object value) {
		return getSetProperty(area, prop, value, false);
	}

	/**
	 * Get the commands that set properties to selected areas' cells
	 * 
	 * @param area the area
	 * @param prop the property
	 * @param value the property data
	 * @return the list of commands, or null if nothing is selected
	 */
	public Vector getSetProperty(byte area, byte prop, Object value, boolean display) {
		// An empty selection gives null rather than an empty list; the single-property setProperty
		// turns that null into false.
		if (isNothingSelected())
			return null;
		Vector cmds = new Vector();
		// Cells are expanded from every selected rect; positions with a hidden row or column, or
		// with no cell, are skipped below through isCellIgnoreable using the parser built next.
		Vector cells = ControlUtils.listSelectedCells(this.selectedRects);
		CalcNormalCell cell;
		AtomicCell atomic;
		BandStruct st;
		CellSetParser parser = new CellSetParser(_$40.getCellSet());
		switch (area) {
		case 1:
		case 2:
			// set properties to selected cells
			for (int i = 0; i < cells.size(); i++) {
				CellLocation cl = (CellLocation) cells.get(i);
				if (isCellIgnoreable(parser, cl))
					continue;
				cell = _$40.gex.getCalcCell(cl.getRow(), cl.getCol());
				// Property 21 first adds a command that sets 21 to FALSE on the main cell of the
				// band holding this cell's source row, then still adds the cell's own command
				// below; a band without a main cell adds nothing extra.
				if (prop == 21) {
					st = _$40.gex.getDataCalc().getBandStruct(cell.getSourceRow());
					if (st.getMainCell() != null) {
						atomic = new AtomicCell(_$40, st.getMainCell());
						atomic.setProperty((byte) 21);
						atomic.setValue(Boolean.FALSE);
						cmds.add(atomic);
					}
				} else {
					// Property 50 is preceded by a property-44 command whose expression is cleared
					// and whose Boolean comes from StringUtils.isValidString(value); a valid
					// string gives TRUE, anything else FALSE.
					if (prop == 50) {
						atomic = new AtomicCell(_$40, cell);
						atomic.setProperty((byte) 44);
						// value: merge: Boolean.TRUE, unmerge: Boolean.FALSE
						atomic.setValue(new Boolean(StringUtils.isValidString(value)));
						atomic.setExp(null);
						cmds.add(atomic);
					}
				}
				atomic = new AtomicCell(_$40, cell);
				atomic.setProperty(prop);
				// With display set, value is the expression text and must be a String or null
				// because it is cast; otherwise the value is stored and the expression is set to
				// null.
				if (display) {
					atomic.setExp(value == null ? null : (String) value);
				} else {
					atomic.setValue(value);
					atomic.setExp(null);
				}
				cmds.add(atomic);
			}
			break;
		case 3:
			// set properties to selected rows
			for (int i = 0; i < this.selectedRows.size(); i++) {
				CalcRowCell row = _$40.getCellSet().getCalcRowCell(((Integer) selectedRows
						.get(i)).intValue());
				if (row != null) {
					atomic = new AtomicCell(_$40, row);
					atomic.setProperty(prop);
					if (display) {
						atomic.setExp(value == null ? null : (String) value);
					} else {
						atomic.setValue(value);
					}
					cmds.add(atomic);
				}
			}
			break;
		case 4:
			// set properties to selected cols
			IColCell col;
			// Columns follow the same rules as rows, using the IColCell at each selected index.
			for (int i = 0; i < this.selectedCols.size(); i++) {
				col = _$40.getCellSet().getColCell(((Integer) selectedCols.get(i))
						.intValue());
				if (col != null) {
					atomic = new AtomicCell(_$40, col);
					atomic.setProperty(prop);
					if (display)
						atomic.setExp(value == null ? null : (String) value);
					else
						atomic.setValue(value);
					cmds.add(atomic);
				}
			}
			break;
		}
		return cmds;
	}

	/**
	 * For each property, emits an AtomicGex of type 121 whose map puts a null EXP for the cell and
	 * one of type 123 that puts a null VALUE, then the commands from the single-cell
	 * getSetProperty. The pair is repeated for every entry, so a map of two properties yields four
	 * AtomicGex commands plus the property commands.
	 */
	private Vector _$1(CalcNormalCell cell, IByteMap props, boolean display) {
		Vector cmds = new Vector();
		if (props == null)
			return cmds;
		AtomicGex ato;
		HashMap map;
		Vector temp;
		for (int i = 0; i < props.size(); i++) {
			ato = new AtomicGex(_$40);
			ato.setType((byte) 121);
			map = new HashMap();
			map.put("CELL", cell);
			map.put("EXP", null);
			ato.setValue(map);
			cmds.add(ato);
			ato = new AtomicGex(_$40);
			ato.setType((byte) 123);
			map = new HashMap();
			map.put("CELL", cell);
			map.put("VALUE", null);
			ato.setValue(map);
			cmds.add(ato);
			temp = getSetProperty(cell, props.getKey(i), props.getValue(i), display);
			if (temp == null) {
				continue;
			}
			cmds.addAll(temp);
		}
		return cmds;
	}

	/**
	 * Builds for one given cell the same commands as the cell branch of the area-based overload,
	 * without the visibility check: an extra main-cell command for 21, an extra 44 command for 50,
	 * and then the command for prop itself. The result is never null and always ends with that
	 * prop command.
	 */
	public Vector getSetProperty(CalcNormalCell cell, byte prop, Object value, boolean display) {
		Vector cmds = new Vector();
		AtomicCell atomic;
		BandStruct st;
		switch (prop) {
		case 21:
			st = _$40.gex.getDataCalc().getBandStruct(cell.getSourceRow());
			if (st.getMainCell() != null) {
				atomic = new AtomicCell(_$40, st.getMainCell());
				atomic.setProperty((byte) 21);
				atomic.setValue(Boolean.FALSE);
				cmds.add(atomic);
			}
			break;
		case 50:
			atomic = new AtomicCell(_$40, cell);
			atomic.setProperty((byte) 44);
			// value: merge: Boolean.TRUE, unmerge: Boolean.FALSE
			atomic.setValue(new Boolean(StringUtils.isValidString(value)));
			atomic.setExp(null);
			cmds.add(atomic);
			break;
		default:
			break;
		}
		atomic = new AtomicCell(_$40, cell);
		atomic.setProperty(prop);
		if (display) {
			atomic.setExp(value == null ? null : (String) value);
		} else {
			atomic.setValue(value);
			atomic.setExp(null);
		}
		cmds.add(atomic);
		return cmds;
	}

	/**
	 * get all cells of the select rect
	 * 
	 * @param rect
	 * @param border: the border type
	 * @return list of CalcNormalCell
	 */
	public Vector getRectCells(CellRect rect, byte border) {
		// Returns the CalcNormalCell objects rather than their locations, with at most one entry
		// per shared cell or source cell unless a cell is independent.
		return _$1(rect, border, true);
	}

	/**
	 * Builds, without executing, the commands that setCellBorder runs. For each selected rect, the
	 * keys BT, BB, BL, BR, BH, BV and BD are read as border types 1 to 6 and 10, in that order.
	 * Each key must map to a BorderDefine, because getSetBorder reads its style first.
	 */
	public Vector getSetCellBorder(HashMap borders) {
		Vector atoms = new Vector();
		CellRect rect;
		for (int i = 0; i < selectedRects.size(); i++) {
			rect = (CellRect) selectedRects.get(i);
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BT"),
					(byte) 1, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BB"),
					(byte) 2, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BL"),
					(byte) 3, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BR"),
					(byte) 4, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BH"),
					(byte) 5, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BV"),
					(byte) 6, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BD"),
					(byte) 10, rect));
		}
		return atoms;
	}

	/**
	 * Area 0 always gives a fresh style-0 border. Otherwise, if the rect's cells already share a
	 * border on that side equal to oldDiagonalBorder, the style-0 border is returned, so applying
	 * the same border twice switches it to style 0. If the cells differ, or share a different
	 * border, oldDiagonalBorder is returned as given.
	 */
	public BorderDefine getRectSetBorder(BorderDefine oldDiagonalBorder,
			CellRect rect, byte area) {
		BorderDefine br = new BorderDefine();
		br.setStyle((byte) 0);
		if (area == 0)
			return br;
		BorderDefine oldBorder = getRectBorder(rect, area);

		if (oldBorder == null)
			return oldDiagonalBorder;
		else {
			if (oldDiagonalBorder.equals(oldBorder))
				return br;
			else
				return oldDiagonalBorder;
		}
	}

	/**
	 * Uses the same command list as getSetCellBorder, passing the commands for all selected rects
	 * to executeCmd as one batch.
	 */
	public boolean setCellBorder(HashMap borders) {
		Vector atoms = new Vector();
		CellRect rect;
		for (int i = 0; i < selectedRects.size(); i++) {
			rect = (CellRect) selectedRects.get(i);
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BT"),
							(byte) 1, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BB"),
					(byte) 2, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BL"),
					(byte) 3, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BR"),
					(byte) 4, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BH"),
					(byte) 5, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BV"),
					(byte) 6, rect));
			addBorderCmds(atoms, getSetBorder((BorderDefine) borders.get("BD"),
					(byte) 10, rect));
		}
		return executeCmd(atoms);
	}

	// adds the border commands, if any, to the list
	private static void addBorderCmds(Vector atoms, Vector cmds) {
		if (cmds != null)
			atoms.addAll(cmds);
	}

	/**
	 * Get the border shared by the cells of the rect on the given side
	 * 
	 * @return a copy of the common border, or null if the cells differ
	 */
	public BorderDefine getRectBorder(CellRect rect, byte border) {
		// Each case takes one corner cell's border as the reference and returns null as soon as a
		// cell on that side differs. Type 9 requires every cell to carry that border on all four
		// sides. Types 5 and 6 check the bottoms of every row but the last and the rights of every
		// column but the last, which are the inner lines. Type 10 compares diagonals. For example,
		// type 1 on row 3, columns 1 to 3, compares the tops of the three cells in row 3.
		if (null == rect)
			return null;
		BorderDefine orignBorder = null;
		BorderDefine newBorder;
		switch (border) {
		case 9:
			orignBorder = _$1(rect.getLeftTopPos());
			for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
				for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
					newBorder = _$3(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
					newBorder = _$6(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
					newBorder = _$5(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
					newBorder = _$4(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
				}
			}
			break;
		case 1:
			orignBorder = _$1(rect.getLeftTopPos());
			for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
				newBorder = _$3(rect.getBeginRow(), c);
				if (!newBorder.equals(orignBorder))
					return null;
			}
			break;
		case 2:
			orignBorder = _$4(rect.getLeftBottomPos());
			for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
				newBorder = _$6(rect.getEndRow(), c);
				if (!newBorder.equals(orignBorder))
					return null;
			}
			break;
		case 3:
			orignBorder = _$3(rect.getLeftTopPos());
			for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
				newBorder = _$5(r, rect.getBeginCol());
				if (!newBorder.equals(orignBorder))
					return null;
			}
			break;
		case 4:
			orignBorder = _$2(rect.getRightTopPos());
			for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
				newBorder = _$4(r, rect.getEndCol());
				if (!newBorder.equals(orignBorder))
					return null;
			}
			break;
		case 5:
			orignBorder = _$4(rect.getLeftTopPos());
			for (int r = rect.getBeginRow(); r < rect.getEndRow(); r++) {
				for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
					newBorder = _$6(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
				}
			}
			break;
		case 6:
			orignBorder = _$2(rect.getLeftTopPos());
			for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
				for (int c = rect.getBeginCol(); c < rect.getEndCol(); c++) {
					newBorder = _$4(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
				}
			}
			break;
		// Type 8 returns the shared top border only when the rect's bottom, left and right sides
		// each share a border equal to it, each side checked by a recursive call.
		case 8:
			_$1(rect.getLeftTopPos());
			// check top
			orignBorder = getRectBorder(rect, (byte) 1);
			if (orignBorder == null)
				return null;
			// compare to the bottom
			newBorder = getRectBorder(rect, (byte) 2);
			if (newBorder == null || !newBorder.equals(orignBorder))
				return null;
			// compare to the left
			BorderDefine prevBorder = newBorder;
			newBorder = getRectBorder(rect, (byte) 3);
			if (newBorder == null || !newBorder.equals(prevBorder))
				return null;
			// compare to the right
			prevBorder = newBorder;
			newBorder = getRectBorder(rect, (byte) 4);
			if (newBorder == null || !newBorder.equals(prevBorder))
				return null;
			break;

		case 10:
			orignBorder = _$5(rect.getLeftTopPos());
			for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
				for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
					newBorder = _$7(r, c);
					if (!newBorder.equals(orignBorder))
						return null;
				}
			}
			break;
		default:
			break;
		}
		return (BorderDefine) orignBorder.clone();
	}

	// diagonal border
	private BorderDefine _$5(CellLocation loc) {
		return _$7(loc.getRow(), loc.getCol());
	}

	// diagonal border, empty when there is no cell
	private BorderDefine _$7(int r, int c) {
		BorderDefine border = new BorderDefine();
		CalcNormalCell cell = (CalcNormalCell) _$40.gex.getCell(r, c);
		if (cell != null) {
			border.setColor(cell.getDiagonalColor());
			border.setStyle(cell.getDiagonalStyle());
			border.setWidth(cell.getDiagonalWidth());
		}
		return border;
	}

	// bottom border
	private BorderDefine _$6(int r, int c) {
		BorderDefine border = new BorderDefine();
		// The side getters cast and dereference the cell directly, so they expect a cell at every
		// position they are asked about; only the diagonal getter allows a missing one.
		CalcNormalCell cell = (CalcNormalCell) _$40.gex.getCell(r, c);
		border.setColor(cell.getBBColor());
		border.setStyle(cell.getBBStyle());
		border.setWidth(cell.getBBWidth());
		return border;
	}

	// bottom border
	private BorderDefine _$4(CellLocation loc) {
		return _$6(loc.getRow(), loc.getCol());
	}

	// left border
	private BorderDefine _$5(int r, int c) {
		BorderDefine border = new BorderDefine();
		CalcNormalCell cell = (CalcNormalCell) _$40.gex.getCell(r, c);
		border.setColor(cell.getLBColor());
		border.setStyle(cell.getLBStyle());
		border.setWidth(cell.getLBWidth());
		return border;
	}

	// left border
	private BorderDefine _$3(CellLocation loc) {
		return _$5(loc.getRow(), loc.getCol());
	}

	// right border
	private BorderDefine _$4(int r, int c) {
		BorderDefine border = new BorderDefine();
		CalcNormalCell cell = (CalcNormalCell) _$40.gex.getCell(r, c);
		border.setColor(cell.getRBColor());
		border.setStyle(cell.getRBStyle());
		border.setWidth(cell.getRBWidth());
		return border;
	}

	// right border
	private BorderDefine _$2(CellLocation loc) {
		return _$4(loc.getRow(), loc.getCol());
	}

	// top border
	private BorderDefine _$3(int r, int c) {
		BorderDefine border = new BorderDefine();
		CalcNormalCell cell = (CalcNormalCell) _$40.gex.getCell(r, c);
		border.setColor(cell.getTBColor());
		border.setStyle(cell.getTBStyle());
		border.setWidth(cell.getTBWidth());
		return border;
	}

	// top border
	private BorderDefine _$1(CellLocation loc) {
		return _$3(loc.getRow(), loc.getCol());
	}
	
	/**
	 * A position is skipped when its row is hidden in the control, its column is hidden per the
	 * parser, or the cell set has no cell there; the checks short-circuit, so the cell is looked
	 * up only for visible positions.
	 */
	public boolean isCellIgnoreable(CellSetParser parser, CellLocation loc) {
		return isCellIgnoreable(parser, loc.getRow(), loc.getCol());
	}

	public boolean isCellIgnoreable(CellSetParser parser, int r, int c) {
		return !_$40.isRowVisible(r) || 
			!parser.isColVisible(c)||
			(CalcNormalCell) _$40.getCellSet().getCell(r, c) == null;
	}
	
	public Vector getSetBorder(BorderDefine border, byte borderType,
			CellRect rect) {
		return getSetBorder(border, borderType, rect, true);
	}

	/**
	 * get list of the AtomicCell for border properties setting
	 * 
	 * @param rect the select rectangle
	 * @param borderType
	 * @param border
	 * @return the list of the AtomicCell
	 */
	public Vector getSetBorder(BorderDefine border, byte borderType,
			CellRect rect, boolean display) {
		// A border with style -11 yields null, which addBorderCmds skips. Types 0 and 9 give every
		// listed cell all four side properties, types 1 to 6 each map to one property, and type 8
		// combines the lists for types 1 to 4. Any other type, 10 included, yields an empty list.
		Vector colCells, cells = new Vector();

		if (border.getStyle() == -11)
			return null;
		CellSetParser parser = new CellSetParser(_$40.getCellSet());
		CellLocation location;
		switch (borderType) {
		case 0:
		case 9:
			colCells = _$1(rect, borderType);
			for (int i = 0; i < colCells.size(); i++) {
				location = (CellLocation) colCells.get(i);
				if (isCellIgnoreable(parser, location)) {
					continue;
				}
				CalcNormalCell cell = parser.getCell(location.getRow(),
						location.getCol());
				cells.addAll(getBorderAtomics(cell,
						(byte) 73, border, display));
				cells.addAll(getBorderAtomics(cell,
						(byte) 74, border, display));
				cells.addAll(getBorderAtomics(cell,
						(byte) 71, border, display));

				cells.addAll(getBorderAtomics(cell,
						(byte) 72, border, display));
			}
			break;
		case 8:
			// These calls go through the three-argument overload, so the outline commands use
			// display true whichever display value was passed.
			cells.addAll(getSetBorder(border, (byte) 1, rect));
			cells.addAll(getSetBorder(border, (byte) 2, rect));
			cells.addAll(getSetBorder(border, (byte) 3, rect));
			cells.addAll(getSetBorder(border, (byte) 4, rect));
			break;
		case 4:
		case 3:
		case 5:
		case 6:
		case 2:
		case 1:
			colCells = _$1(rect, borderType);
			// A null rect makes _$1 return null, which gives an empty list here.
			if (colCells == null)
				return cells;
			// Type 1 uses 73 and type 3 uses 71; types 2 and 5 share 74, and types 4 and 6 share
			// 72. Types 5 and 6 differ from 2 and 4 only in the range of cells that _$1 returns.
			byte borderId = 0;
			
			if (borderType == 1) {
				borderId = 73;
			}
			if (borderType == 2
					|| borderType == 5) {
				borderId = 74;
			}
			if (borderType == 3) {
				borderId = 71;
			}
			if (borderType == 4 || borderType == 6) {
				borderId = 72;
			}
			for (int i = 0; i < colCells.size(); i++) {
				location = (CellLocation) colCells.get(i);
				if (isCellIgnoreable(parser, location)) {
					continue;
				}
				cells.addAll(getBorderAtomics(parser.getCell(location.getRow(),
						location.getCol()), borderId, border, display));
			}
			break;
		default:
			break;
		}
		return cells;
	}

	/**
	 * Key 21 is removed from the map that getProperty(false) returns, so the display map never
	 * carries it.
	 */
	public IByteMap getDisplayProperty() {
		IByteMap map = getProperty(false);
		map.remove((byte) 21);
		return map;
	}

	/**
	 * Location form used by getSetBorder; each location is the first position met for its cell or
	 * source cell.
	 */
	private Vector _$1(CellRect rect, byte borderType) {
		return _$1(rect, borderType, false);
	}

	// lists the cells (listCell) or the cell locations of the rect that the border type affects
	private Vector _$1(CellRect rect, byte borderType, boolean listCell) {
		// Narrows the rect to the cells that draw the chosen side, then scans it row by row. For
		// example, rows 2 to 4 and columns 1 to 3 with type 5 scan rows 2 and 3, six positions
		// whose bottoms form the inner horizontal lines; type 1 scans only row 2, and type 4 only
		// column 3. Types 0, 9 and all others scan the whole rect. A null rect gives null.
		if (null == rect) {
			return null;
		}
		Vector colCells = new Vector();
		Vector cellsList = new Vector();
		Vector locations = new Vector();
		// rect indicate the select rect
		int beginRow = rect.getBeginRow();
		int endRow = rect.getEndRow();
		int beginCol = rect.getBeginCol();
		int endCol = rect.getEndCol();

		// set the cell range to ignore the cells
		// that will not be set a border
		if (borderType == 5) {
			endRow = rect.getEndRow() - 1;
		} else if (borderType == 6) {
			endCol = rect.getEndCol() - 1;
		} else if(borderType==1){
			endRow = rect.getBeginRow();
		} else if(borderType==2){
			beginRow = rect.getEndRow();	
		} else if(borderType==3){
			endCol = rect.getBeginCol();	
		} else if(borderType==4){
			beginCol = rect.getEndCol();	
		}
		CalcNormalCell cell;
		NormalCell sourceCell;
		CellLocation location;
		
		// Several positions that return the same cell, or share a source cell, are listed once, at
		// the first position met in row-major order, so each such cell gets one border command;
		// independent cells are listed at every position.
		for (int r = beginRow; r <= endRow; r++) {
			for (int c = beginCol; c <= endCol; c++) {
				location = new CellLocation(r, c);
				cell = (CalcNormalCell) _$40.gex.getCell(r, c);
				sourceCell = cell.getSourceCell();
				// independent cells are always listed, others only once per cell and source cell
				if ((cell.isIndependentCell() || !cellsList.contains(cell) && !colCells.contains(sourceCell))
						&& (borderType != 5 && borderType != 6 || cell != null)) {
					cellsList.add(cell);
					colCells.add(sourceCell);
					locations.add(location);
				}
			}
		}
		// The three lists grow in step, so index i of the cell list and index i of the location
		// list describe the same entry.
		if (listCell)
			return cellsList;
		return locations;
	}

}
