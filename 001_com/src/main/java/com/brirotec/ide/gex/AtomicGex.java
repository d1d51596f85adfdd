/*
 * Implements every undoable edit of the grid editor as a command object: a type code picks the
 * operation, rect names the target cells and value carries the operation's input. execute() runs
 * the operation on control.gex and returns a clone whose type and value describe the inverse, and
 * for most codes running that clone yields the original command again. Structural edits delegate
 * to gex methods that return an UndoHandler, which is stored together with the original input in
 * an UndoConfig. Cell pastes, cut-pastes, expression edits and value edits build their own undo
 * data by cloning cells before changing them (copyCells, setExpAndCollectSiblings, setCellValue)
 * and writing the clones back later (replaceCells, swapCells, ValueUndoHandler). The selection
 * held in selectedAreas is pushed to the editor when execute finishes, even if the operation
 * throws.
 */
package com.brirotec.ide.gex;

import com.brirotec.cellset.BaseCell;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.ColCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Matrix;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.control.GexControl;
import com.brirotec.ide.gex.control.GexEditor;
import com.brirotec.util.Variant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 表达式表原子命令
 *
 */
public class AtomicGex implements IAtomicCmd {
	/**
	 * Operation codes. For most of them the command returned by execute carries the matching UNDO_
	 * code, and executing that returns the plain code again. UNDO_PASTE_CELL, UNDO_PASTE_CUT_CELL,
	 * UNDO_CELL_EXP, UNDO_CELL_VALUE, SET_PASSWORD, SET_CONST and GRAPH_SETPROPERTY return their
	 * own code, so one case serves both undo and redo.
	 */
	public static final byte ADD_CHILD = 1;
	public static final byte UNDO_ADD_CHILD = 2;
	public static final byte SPLIT_MASTER = 3;
	public static final byte UNDO_SPLIT_MASTER = 4;
	public static final byte INSERT_SLAVE = 7;
	public static final byte UNDO_INSERT_SLAVE = 8;
	public static final byte ADD_SLAVE = 9;
	public static final byte UNDO_ADD_SLAVE = 10;
	public static final byte ADD_SLAVE_AFTERSUB = 11;
	public static final byte UNDO_ADD_SLAVE_AFTERSUB = 12;
	public static final byte REMOVE_SLAVE = 13;
	public static final byte UNDO_REMOVE_SLAVE = 14;
	public static final byte CLONE_SLAVE = 15;
	public static final byte UNDO_CLONE_SLAVE = 16;
	public static final byte SLAVE_EXCHANGE = 17;
	public static final byte UNDO_SLAVE_EXCHANGE = 18;

	public static final byte PASTE_CELL = 23;
	public static final byte UNDO_PASTE_CELL = 24;
	public static final byte PASTE_CUT_CELL = 25;
	public static final byte UNDO_PASTE_CUT_CELL = 26;

	public static final byte INSERT_COL = 31;
	public static final byte UNDO_INSERT_COL = 32;
	public static final byte ADD_COL = 33;
	public static final byte UNDO_ADD_COL = 34;
	public static final byte REMOVE_COL = 35;
	public static final byte UNDO_REMOVE_COL = 36;
	public static final byte MOVE_COL = 37;
	public static final byte UNDO_MOVE_COL = 38;

	public static final byte INSERT_PEERCOL = 41;
	public static final byte UNDO_INSERT_PEERCOL = 42;
	public static final byte REMOVE_PEERCOL = 43;
	public static final byte UNDO_REMOVE_PEERCOL = 44;

	public static final byte VIEW_LEVEL = 45;
	public static final byte UNDO_VIEW_LEVEL = 46;
	public static final byte HIDE_SLAVE = 47;
	public static final byte UNDO_HIDE_SLAVE = 48;
	public static final byte SHOW_SLAVE = 49;
	public static final byte UNDO_SHOW_SLAVE = 50;
	
	public static final byte INSERT_SUB_BAND = 53;
	public static final byte UNDO_INSERT_SUB_BAND = 54;
	
	public static final byte INSERT_BAND = 55;
	public static final byte UNDO_INSERT_BAND = 56;
	public static final byte ADD_BAND = 57;
	public static final byte UNDO_ADD_BAND = 58;
	public static final byte REMOVE_BAND = 59;
	public static final byte UNDO_REMOVE_BAND = 60;
	public static final byte MERGE_BAND = 61;
	public static final byte UNDO_MERGE_BAND = 62;
	
	public static final byte BAND_UP = 63;
	public static final byte UNDO_BAND_UP = 64;
	public static final byte BAND_DOWN = 65;
	public static final byte UNDO_BAND_DOWN = 66;
	public static final byte CLONE_BAND = 67;
	public static final byte UNDO_CLONE_BAND = 68;
	public static final byte PASTE_BAND = 69;
	public static final byte UNDO_PASTE_BAND = 70;
	
	public static final byte PASTE_ROOT = 71;
	public static final byte UNDO_PASTE_ROOT = 72;	
	public static final byte HOMOCELL_INSERT = 73;
	public static final byte UNDO_HOMOCELL_INSERT = 74;
	public static final byte HOMOCELL_DELETE = 75;
	public static final byte UNDO_HOMOCELL_DELETE = 76;
	
	public static final byte PASTE_DATA = 79;
	public static final byte UNDO_PASTE_DATA = 80;
	public static final byte IMPORT_DATA = 81;
	public static final byte UNDO_IMPORT_DATA = 82;

	public static final byte EXPAND = 85;
	public static final byte UNDO_EXPAND = 86;
	public static final byte GROUP = 87;
	public static final byte UNDO_GROUP = 88;
	public static final byte GROUP_RE = 89;
	public static final byte UNDO_GROUP_RE = 90;

	public static final byte FILTER = 93;
	public static final byte UNDO_FILTER = 94;
	public static final byte SORT = 95;
	public static final byte UNDO_SORT = 96;
	public static final byte ALIGN = 97;
	public static final byte UNDO_ALIGN = 98;
	
	public static final byte DISTINCT = 101;
	public static final byte UNDO_DISTINCT = 102;
	public static final byte JOIN = 103;
	public static final byte UNDO_JOIN = 104;
	public static final byte UNOIN = 105;
	public static final byte UNDO_UNOIN = 106;
	
	public static final byte SET_PASSWORD = 115;
	public static final byte SET_CONST = 116;
	
	public static final byte RESET_CELL = 119;
	public static final byte UNDO_RESET_CELL = 120;
	public static final byte CELL_EXP = 121;
	public static final byte UNDO_CELL_EXP = 122;
	public static final byte CELL_VALUE = 123;
	public static final byte UNDO_CELL_VALUE = 124;
	
	public static final byte GRAPH_SETPROPERTY = 125;
	public static final byte GRAPH_ADD = 126;
	public static final byte GRAPH_DEL = 127;	
	/**
	 * The graph codes continue the numbering past 127, the largest byte value, so they are written
	 * as negative bytes that still follow 127 in sequence.
	 */
	public static final byte GRAPH_TOTOP = -128;
	public static final byte GRAPH_TOBOTTOM = -127;
	public static final byte GRAPH_UNTOP = -126;
	public static final byte GRAPH_UNBOTTOM = -125;
	
	/**
	 * Keys into the Map or HashMap payloads that many operations receive in value. Each case reads
	 * only its own keys; PASTE_BAND, for example, reads SRC_CELLSET, ROW, TAR_ROW and IS_UP.
	 */
	public static final String CELL = "CELL";
	public static final String CELLS = "CELLS";
	public static final String EXP = "EXP";
	public static final String VALUE = "VALUE";
	public static final String OPT = "OPT";
	public static final String ROW = "ROW";
	public static final String END_ROW = "END_ROW";
	public static final String TAR_ROW = "TAR_ROW";
	public static final String IS_HIDE = "IS_HIDE";
	public static final String IS_DESC = "IS_DESC";
	public static final String TABLE = "TABLE";
	public static final String START_COL = "START_COL";
	public static final String SRC_CELLSET = "SRC_CELLSET";
	public static final String IS_UP = "IS_UP";
	public static final String IS_ADDCOL ="IS_ADDCOL";
	public static final String HAS_EXP ="HAS_EXP";
	public static final String WORK_SCOPE = "WORK_SCOPE";
	public static final String CELL_SELECTION = "CELL_SELECTION";
	public static final String PARENT_BAND = "PARENT_BAND";
	public static final String LOCALE = "LOCALE";

	/**
	 * Editor control whose gex cell set is the target of nearly every operation; SET_PASSWORD and
	 * SET_CONST go through GVGex instead.
	 */
	GexControl control;
	byte type;
	/**
	 * Target rectangle, first taken from the first selected area. The graph cases reuse
	 * getBeginRow as an index into the graph list instead of a row.
	 */
	public CellRect rect;
	/**
	 * Input payload. Its class depends on type: an Integer row, an int[] of parameters, a Map, a
	 * CellSelection, an UndoConfig, a cell, a list of cell clones, or a graph object.
	 */
	Object value;

	/**
	 * Selection to show once execute finishes. Cases that move rows or columns replace it so the
	 * highlight follows the moved content.
	 */
	Vector selectedAreas;
	/**
	 * Copies the control's current selection into a new Vector, so later selection changes on the
	 * control do not alter this command. rect is left null when nothing is selected, which ADD_COL
	 * and GRAPH_ADD check for.
	 */
	public AtomicGex(GexControl control) {
		this.control = control;

		selectedAreas = new Vector();
		selectedAreas.addAll(control.getSelectedAreas());

		if (selectedAreas != null && !selectedAreas.isEmpty())
			rect = new CellRect((Area) selectedAreas.get(0));
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	public void setRect(CellRect r) {
		rect = r;
	}

	public void setValue(Object v) {
		value = v;
	}

	public Object getValue() {
		return value;
	}

	public void setSelectedAreas(Vector selectedAreas) {
		this.selectedAreas = selectedAreas;
	}

	/**
	 * Shows only the type code, which is enough to tell commands apart in an undo list.
	 */
	public String toString() {
		return "#key:" + type;
	}

	/**
	 * The clone is built through the constructor, so its selectedAreas reflect the control's
	 * selection at clone time, not this command's. rect and value are shared by reference, not
	 * copied.
	 */
	public Object clone() {
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(type);
		cmd.setValue(value);
		cmd.setRect(rect);

		return cmd;
	}

	/**
	 * Each case reads its input from this.value, does the work and stores the inverse input in the
	 * local value, which becomes the payload of the returned command. The command's type is
	 * usually set before the work, so the returned command is already typed if a case is left
	 * early.
	 */
	public IAtomicCmd execute() {
		AtomicGex cmd = (AtomicGex) clone();
		// Shadows the field on purpose: this.value is this command's input, while the plain name
		// is the output handed to the returned command.
		Object value = null;
		try {
			switch (type) {
			// The input is a row number. gex returns an UndoHandler, and it is stored with the
			// original input so the undo case can return that input unchanged for a redo.
			case ADD_CHILD: {
				cmd.setType(UNDO_ADD_CHILD);
				int hcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.addChild(hcRow), this.value);
				break;
			}
			// Runs the stored handler, then restores the original input and type so the returned
			// command redoes the edit. Every UNDO_ case that uses UndoConfig follows this same
			// three-step pattern.
			case UNDO_ADD_CHILD: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(ADD_CHILD);
				break;
			}
			// Input is a calc row. removeLevel returns the handler that undoes it.
			case SPLIT_MASTER: {
				cmd.setType(UNDO_SPLIT_MASTER);
				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.removeLevel(calcRow), this.value);
				break;
			}
			case UNDO_SPLIT_MASTER: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(SPLIT_MASTER);
				break;
			}
			// Input is {calcRow, rowCount}. After the insert, row calcRow + rowCount serves as the
			// template whose properties are copied onto the new rows. With calcRow 5 and rowCount
			// 2, row 7 styles rows 5 and 6.
			case INSERT_SLAVE: {
				cmd.setType(UNDO_INSERT_SLAVE);

				int[] values = (int[]) this.value;
				int calcRow = values[0];
				int rowCount = values[1];
				value = new UndoConfig(control.gex.insertSlaveBeforeRow(calcRow, rowCount), this.value);

				copyRowProperties(calcRow + rowCount, calcRow, calcRow + rowCount - 1);
				break;
			}
			case UNDO_INSERT_SLAVE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(INSERT_SLAVE);
				break;
			}
			// Input is {calcRow, rowCount}. Row calcRow itself is the template for rows calcRow +
			// 1 to calcRow + rowCount. With calcRow 5 and rowCount 2, row 5 styles rows 6 and 7.
			case ADD_SLAVE: {
				cmd.setType(UNDO_ADD_SLAVE);

				int[] values = (int[]) this.value;
				int calcRow = values[0];
				int rowCount = values[1];
				value = new UndoConfig(control.gex.insertSlaveAfterRow(calcRow, rowCount), this.value);

				copyRowProperties(calcRow, calcRow + 1, calcRow + rowCount);
				break;
			}
			case UNDO_ADD_SLAVE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(ADD_SLAVE);
				break;
			}
			// Input is an int pair passed straight to insertSlaveAfterSub. No row properties are
			// copied in this case.
			case ADD_SLAVE_AFTERSUB: {
				cmd.setType(UNDO_ADD_SLAVE_AFTERSUB);

				int[] values = (int[]) this.value;
				value = new UndoConfig(control.gex.insertSlaveAfterSub(values[0], values[1]), this.value);
				break;
			}
			case UNDO_ADD_SLAVE_AFTERSUB: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(ADD_SLAVE_AFTERSUB);
				break;
			}
			// Input is the calc row to remove. The handler returned by removeSlave is what allows
			// the removed rows to come back on undo.
			case REMOVE_SLAVE: {
				cmd.setType(UNDO_REMOVE_SLAVE);
				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.removeSlave(calcRow), this.value);

				break;
			}
			case UNDO_REMOVE_SLAVE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(REMOVE_SLAVE);
				break;
			}
			// Input is the calc row whose piece duplicatePiece copies. The handler removes the
			// copy on undo.
			case CLONE_SLAVE: {
				cmd.setType(UNDO_CLONE_SLAVE);
				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.duplicatePiece(calcRow), this.value);

				break;
			}
			case UNDO_CLONE_SLAVE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(CLONE_SLAVE);
				break;
			}
			// Input is {row, partner}. The row object is fetched before the exchange so that
			// getRowSpanAreas can find its new index by identity afterwards and keep the selection
			// on the moved rows.
			case SLAVE_EXCHANGE: {
				cmd.setType(UNDO_SLAVE_EXCHANGE);

				int[] values = (int[]) this.value;
				CalcRowCell exchangeSlave = control.gex.getCalcRowCell(values[0]);
				value = new UndoConfig(control.gex.exchangeSlave(values[0], values[1]), this.value);
				selectedAreas = getRowSpanAreas(exchangeSlave, null, rect);

				break;
			}
			case UNDO_SLAVE_EXCHANGE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(SLAVE_EXCHANGE);
				break;
			}
			// Input is the copied CellSelection. The target area is chosen first, then the cells
			// about to be overwritten are cloned for undo. Visible target rows and columns are
			// then filled from the copied matrix, repeating it when the target is larger. The undo
			// payload is [snapshot selection, clones of sibling cells changed by pasted
			// expressions].
			case PASTE_CELL: {
				CellSelection copySelection = (CellSelection) this.value;
				Area area = control.getSelectedArea(0);
				GexEditor editor = ControlUtils.extractGexEditor(control);
				
				// When a single cell is selected, the paste area grows to rect's extent, starting
				// at rect's top-left.
				if (area.getEndRow() == area.getBeginRow() 
						&& area.getBeginCol() == area.getEndCol()) {
					area = new Area(rect.getBeginRow(), rect.getBeginCol(), 
							rect.getBeginRow() + rect.getRowCount() - 1, 
							rect.getBeginCol() + rect.getColCount() - 1);
				} else {
					// rect's extent is also used when the editor's select state equals the copy's,
					// and either state 3 has one entry in selectedRows or state 4 has one entry in
					// selectedCols.
					if (editor.getSelectState() == copySelection.selectState
							&& (editor.getSelectState() == 3 
									&& editor.selectedRows.size() == 1
									|| editor.getSelectState() == 4 
										&& editor.selectedCols.size() == 1)) {
						area = new Area(rect.getBeginRow(), rect.getBeginCol(), 
								rect.getBeginRow() + rect.getRowCount() - 1, 
								rect.getBeginCol() + rect.getColCount() - 1);
					}
				}
				
				// Counts only visible rows and columns inside the area, clipped to the sheet size.
				// If rows 3 to 6 are selected and row 4 is hidden, visibleRowSize is 3. copyCells
				// skips hidden lines the same way, so the snapshot matches what will be
				// overwritten.
				CellSetParser parser = new CellSetParser(control.gex);
				int visibleRowSize = 0;
				int visibleColSize = 0;
				
				for (int i = area.getBeginRow(); i <= area.getEndRow() && i <= parser.getRowCount(); ++i) {
					if (control.isRowVisible(i, true)) {
						++visibleRowSize;
					}
				}
				
				for (int i = area.getBeginCol(); i <= area.getEndCol(); ++i) {
					if (i <= parser.getColCount() && parser.isColVisible(i)) {
						++visibleColSize;
					}
				}
				
				// Snapshot rectangle: rect's top-left corner with the visible counts.
				// UNDO_PASTE_CELL restores exactly this block.
				CellRect oldRect = new CellRect(rect.getBeginRow(), rect.getBeginCol(), visibleRowSize, visibleColSize);
				Matrix matrix = copyCells(control.gex, oldRect);
				// Keeps the copy's source cell set and copy-value flag so the undo side can
				// rebuild an equivalent selection.
				CellSelection oldSelection = new CellSelection(matrix, oldRect, copySelection.srcCellSet, copySelection.isCopyValue());
				
				int row = -1;
				int startRow = area.getBeginRow();
				// Unless the copy was taken in select state 4, the paste stops at the end of the
				// band that holds the first target row. It also stops at the first visible row
				// whose level differs from the first row's level.
				Band band = control.gex.getBand(startRow);
				boolean isEntireRow = copySelection.selectState == 4;
				int endRow = isEntireRow ? area.getEndRow() : Math.min(area.getEndRow(), band.getEndRow());
				CalcRowCell parentRowCell = control.gex.getCalcRowCell(startRow);
				int level = parentRowCell.getLevel();
				ArrayList affectedCols = new ArrayList();
				try {
					rowLoop:
					for (int rowIndex = startRow; rowIndex <= endRow &&
							rowIndex <= parser.getRowCount(); ++rowIndex) {
						if (!control.isRowVisible(rowIndex, true)) {
							continue;
						}
						
						CalcRowCell rowCell = control.gex.getCalcRowCell(rowIndex);
						if (level != rowCell.getLevel() && !isEntireRow)
							break;
						
						// row and col count only visible positions. The matrix is read modulo
						// rect's size so a small copy repeats: with rect 2 rows high and 5 visible
						// target rows, matrix rows 0, 1, 0, 1, 0 are used.
						++row;
						int col = -1;
						for (int colIndex = area.getBeginCol(); colIndex <= area.getEndCol() &&
								colIndex <= parser.getColCount(); ++colIndex) {
							if (!parser.isColVisible(colIndex)) {
								continue;
							}
							
							++col;
							
							CalcNormalCell cell = (CalcNormalCell) copySelection.matrix.get(row % rect.getRowCount(),
									col % rect.getColCount());
							CalcNormalCell calcCell = parser.getCell(rowIndex, colIndex);
	
							// The offsets are the distance between the copied cell's source
							// position and the target's source position; with source row 2 pasted
							// at source row 5, rowOffset is 3. adjustCell applies them to a deep
							// clone, so the copied cell itself is not changed.
							NormalCell sCell = cell.getSourceCell();
							int rowOffset = control.gex.getCalcRowCell(rowIndex).getSourceRow() - sCell.getRow();
							int colOffset = ((CalcColCell) control.gex.getColCell(colIndex)).getSourceCol() - sCell.getCol();
							NormalCell baseCell = (NormalCell) sCell.deepClone();
							control.gex.getDataCalc().adjustCell(baseCell, rowOffset, colOffset);
							NormalCell tarCell = calcCell.getSourceCell();
							
							// A pasted main-cell flag is dropped when the target band already has
							// a main cell, unless the paste lands on itself: same cell set, same
							// source row and same column.
							if (baseCell.isMainCell()) {
								DataCalc dc = control.gex.getDataCalc();
								if (dc.getBandStruct(dc.getBand(tarCell.getRow()).getStartRow())
										.getMainCell() != null) {
									boolean isCopySelf = false;
									if (copySelection.srcCellSet == control.gex && tarCell.getRow() == sCell.getRow()  && 
											cell.getCol() == calcCell.getCol()) {
										isCopySelf = true;
									}
									
									if (!isCopySelf) {
										baseCell.setMainCell(false);
									}
								}
							}
							
							// With an expression, setExpAndCollectSiblings sets it and returns
							// clones of the sibling cells as they were before; the target cell is
							// excluded because containSelf is false. The clones are gathered,
							// without duplicates as judged by contains, for undo. Without an
							// expression, a non-null stored value is copied directly.
							String expStr = baseCell.getExpString();
							if (StringUtils.isValidString(expStr)) {
								ArrayList list = setExpAndCollectSiblings(calcCell, expStr, false);
								if (list != null) {
									for (int i = 0; i < list.size(); ++i) {
										CalcNormalCell affectCCell = (CalcNormalCell) list.get(i);
										if (!affectedCols.contains(affectCCell)) {
											affectedCols.add(affectCCell);
										}
									}
								}
							} else {
								Object tempValue = cell.getValue(false);
								if (tempValue != null) {
									calcCell.setRealValue(tempValue);									
								}
							}
							
							// set copies the clone's cell set and position along with its content,
							// so the target's own cell set, row and column are saved first and put
							// back. prepareCalculate then runs on the restored cell.
							ICellSet temp = tarCell.getCellSet();
							int r = tarCell.getRow();
							int c = tarCell.getCol();
							tarCell.set(baseCell);
							tarCell.setCellSet(temp);
							tarCell.setRow(r);
							tarCell.setCol(c);
							tarCell.prepareCalculate();
							
							// Independent cell content travels with the paste as a deep clone, so
							// the source and target never share it.
							if (cell.isIndependentCell()) {
								calcCell.setIndependentCell(true);
								calcCell.getIndependentCell().set((NormalCell) cell.getIndependentCell().deepClone());
								calcCell.getIndependentCell().prepareCalculate();
								
							}
							
							// A merge is reproduced only if it fits inside the sheet; otherwise
							// the target's merge counts are reset to 1. If mergeRect refuses, the
							// whole paste stops, and the cells already written stay as they are.
							if (cell.getRowMergedCount() > 1 || cell.getColMergedCount() > 1) {
								if (calcCell.getRow() + cell.getRowMergedCount() - 1 <= parser.getRowCount()
										&& calcCell.getCol() + cell.getColMergedCount() - 1 <= parser.getColCount()) {
									Vector rects = new Vector();
									rects.add(new CellRect(calcCell.getRow(), calcCell.getCol(), 
											cell.getRowMergedCount(),
											cell.getColMergedCount()));
									
									if (!editor.mergeRect(rects, true)) {
										break rowLoop;
									}
									
									control.adjustMergedAreas(calcCell.getRow(), calcCell.getCol(), 
											cell.getRowMergedCount(), cell.getColMergedCount());
								} else {
									calcCell.setRowMergedCount(1);
									calcCell.setColMergedCount(1);
								}
							}
						}
					}
				} finally {
					// Runs even when a step throws or the merge refusal ends the loop early, so
					// the returned command always carries the snapshot and the collected siblings
					// and can undo whatever was written.
					rect = oldRect;
	
					Vector result = new Vector();
					result.add(oldSelection);
					result.add(affectedCols);
					
					value = result;
					// Merged areas are rebuilt from the cells, because the paste may have added
					// merges.
					control.resetMergedAreas();
					cmd.setType(UNDO_PASTE_CELL);
				}

				break;
			}
			// Serves both undo and redo. Before writing the stored cells back, it clones what is
			// there now, and the returned command of the same type swaps them back again.
			case UNDO_PASTE_CELL: {
				CellSetParser parser = new CellSetParser(control.gex);
				Vector resultVector = (Vector) this.value;
				CellSelection selection = (CellSelection) resultVector.get(0);
				ArrayList affectCols = (ArrayList) resultVector.get(1);
				Matrix oldMatrix = copyCells(control.gex, selection.rect);
				rect = selection.rect;
				Matrix newMatrix = selection.matrix;
				Vector newResultVector = new Vector();
				newResultVector.add(new CellSelection(oldMatrix, rect, selection.srcCellSet));

				// r and c skip hidden lines, so matrix entry (i, j) lands on the i-th visible row
				// and j-th visible column. With rect starting at row 3 and row 4 hidden, i = 1
				// maps to row 5.
				int r = 0;
				for (int i = 0; i < rect.getRowCount(); ++i) {
					while (!control.isRowVisible(rect.getBeginRow() + r, true)) {
						++r;
					}
					
					int c = 0;
					for (int j = 0; j < rect.getColCount(); ++j) {
						while (!parser.isColVisible(rect.getBeginCol() + c)) {
							++c;
						}
						
						CalcNormalCell calcCell = (CalcNormalCell) newMatrix.get(i, j);
						CalcNormalCell tarCell = control.gex.getCalcCell(rect.getBeginRow() + r, 
								rect.getBeginCol() + c);
						// set(calcCell, true) overwrites the source cell's identity, so its cell
						// set, row and column are saved from base and written back afterwards.
						NormalCell base = tarCell.getSourceCell();
						
						int row = base.getRow();
						int col = base.getCol();
						ICellSet cellSet = base.getCellSet();
						tarCell.set(calcCell, true);
						base.setCellSet(cellSet);
						base.setRow(row);
						base.setCol(col);
						
						String expStr = calcCell.getExpString();
						
						// Cells without an expression get their stored value restored explicitly
						// after set.
						if (!StringUtils.isValidString(expStr)) {
							Object tempValue = calcCell.getValue(false);
							if (tempValue != null) {
								tarCell.setRealValue(tempValue);
							}
						}
						
						c++;
					}
					
					r++;
				}
				
				// Writes the saved sibling clones back. replaceCells returns clones of their
				// current state, which the returned command needs for a redo.
				if (affectCols != null) {
					ArrayList list = replaceCells(control.gex, affectCols);
					newResultVector.add(list);
				}
				
				value = newResultVector;

				cmd.setType(UNDO_PASTE_CELL);

				break;
			}
			// Same approach as PASTE_CELL, but the copied matrix is not repeated: the target
			// extent equals the matrix size, clipped to the sheet. After pasting, the source area
			// is cloned and cleared. When the source is this cell set, references to the moved
			// cells are redirected. The payload is [snapshot, sibling clones, source area, source
			// clones, TRUE].
			case PASTE_CUT_CELL: {
				CellSelection copySelection = (CellSelection) this.value;
				GexEditor editor = ControlUtils.extractGexEditor(control);
				CellSetParser parser = new CellSetParser(control.gex);
				Area newArea = control.getSelectedArea(0);
				Matrix matrix = copySelection.matrix;
				int startRow = newArea.getBeginRow();
				// With startRow 4, a 3-row matrix and a 5-row sheet, endRow is min(5, 6) = 5.
				int endRow = startRow + matrix.getRowSize() - 1;
				endRow = Math.min(parser.getRowCount(), endRow);
				int visibleRowSize = 0;
				int visibleColSize = 0;
				for (int i = startRow; i <= endRow; ++i) {
					if (control.isRowVisible(i, true)) {
						++visibleRowSize;
					}
				}
				
				int startCol = newArea.getBeginCol();
				int endCol = startCol + matrix.getColSize() - 1;
				endCol = Math.min(parser.getColCount(), endCol);
				
				for (int i = startCol; i <= endCol; ++i) {
					if (parser.isColVisible(i)) {
						++visibleColSize;
					}
				}
				
				CellRect oldRect = new CellRect(rect.getBeginRow(), rect.getBeginCol(), visibleRowSize, visibleColSize);
				Matrix oldMatrix = copyCells(control.gex, oldRect);
				CalcCellSet srcCellSet = (CalcCellSet) copySelection.srcCellSet;
				Area oldSrcArea = copySelection.getSelectArea();

				CellSelection oldCutSelection = new CellSelection(oldMatrix, oldRect, srcCellSet,
						copySelection.isCopyValue());
				// Marks the snapshot as coming from a cut, so a rebuilt selection keeps that
				// state.
				oldCutSelection.setCutStatus();

				Band band = control.gex.getBand(startRow);
				boolean isEntireRow = copySelection.selectState == 4;
				endRow = isEntireRow ? endRow : Math.min(
						endRow, band.getEndRow());
				CalcRowCell parentRowCell = control.gex.getCalcRowCell(startRow);
				int level = parentRowCell.getLevel();
				ArrayList affectedCols = new ArrayList();
				ArrayList clearedCols = new ArrayList();				
				int row = -1;
				boolean finished = false;				
				
				try {
					rowLoop:
					for (int i = startRow; i <= endRow; ++i) {
						if (!control.isRowVisible(i, true)) {
							continue;
						}
						
						CalcRowCell rowCell = control.gex.getCalcRowCell(i);
						if (level != rowCell.getLevel() && !isEntireRow)
							break;
						
						++row;
						// Stops once every matrix row or column is used, because a cut block is
						// placed once rather than repeated.
						if (row >= matrix.getRowSize()) {
							break;
						}
						
						int col = -1;
						for (int j = startCol; j <= endCol; ++j) {
							if (!parser.isColVisible(j))
								continue;
							
							++col;
							
							if (col >= matrix.getColSize()) {
								break;
							}
							
							CalcNormalCell cell = (CalcNormalCell) matrix.get(row, col);
							CalcNormalCell calcCell = parser.getCell(i, j);
	
							NormalCell baseCell = cell.getSourceCell();
							NormalCell tempCell = (NormalCell) baseCell.deepClone();
							NormalCell tarCell = calcCell.getSourceCell();
							if (tempCell.isMainCell()) {
								DataCalc dc = control.gex.getDataCalc();
								if (dc.getBandStruct(dc.getBand(tarCell.getRow()).getStartRow())
										.getMainCell() != null) {
									boolean isCopySelf = false;
									
									if (copySelection.srcCellSet == control.gex && tarCell.getRow() == baseCell.getRow() && 
											cell.getCol() == calcCell.getCol()) {
										isCopySelf = true;
									}
										
									if (!isCopySelf) {
										tempCell.setMainCell(false);
									}
								}
							}
							
							String expStr = tempCell.getExpString();
							if (StringUtils.isValidString(expStr)) {
								ArrayList list = setExpAndCollectSiblings(calcCell, expStr, false);
								if (list != null) {
									for (int k = 0; k < list.size(); ++k) {
										CalcNormalCell affectCCell = (CalcNormalCell) list.get(k);
										if (!affectedCols.contains(affectCCell))
											affectedCols.add(affectCCell);
									}
								}
							} else {
								Object tempValue = cell.getValue(false);
								if (tempValue != null) {
									calcCell.setRealValue(tempValue);
								}
							}
							
							ICellSet cellSet = tarCell.getCellSet();
							int r = tarCell.getRow();
							int c = tarCell.getCol();
							tarCell.set(tempCell);
							tarCell.setCellSet(cellSet);
							tarCell.setRow(r);
							tarCell.setCol(c);
							tarCell.prepareCalculate();
							
							if (cell.isIndependentCell()) {
								calcCell.setIndependentCell(true);
								calcCell.getIndependentCell().set((NormalCell) cell.getIndependentCell().deepClone());
								calcCell.getIndependentCell().prepareCalculate();
								
							}
							
							// Only within the same cell set: references pointing at the old source
							// location are moved to the new target location.
							if (copySelection.srcCellSet == control.gex) {
								((CalcCellSet) copySelection.srcCellSet).getDataCalc()
										.adjustReference(new CellLocation(baseCell.getRow(), baseCell.getCol()), 
												new CellLocation(tarCell.getRow(), tarCell.getCol()));
							}
							
							if (cell.getRowMergedCount() > 1 || cell.getColMergedCount() > 1) {
								if (calcCell.getRow() + cell.getRowMergedCount() - 1 <= parser.getRowCount()
										&& calcCell.getCol() + cell.getColMergedCount() - 1 <= parser.getColCount()) {
									Vector rects = new Vector();
									rects.add(new CellRect(calcCell.getRow(), calcCell.getCol(), 
											cell.getRowMergedCount(),
											cell.getColMergedCount()));
									
									if (!editor.mergeRect(rects, true)) {
										break rowLoop;
									}
									
									control.adjustMergedAreas(calcCell.getRow(), calcCell.getCol(), 
											cell.getRowMergedCount(), cell.getColMergedCount());
								} else {
									calcCell.setRowMergedCount(1);
									calcCell.setColMergedCount(1);
								}
							}
						}
					}
					
					// 清空剪切的源单元格，保留其原状态以便撤销
					for (int i = oldSrcArea.getBeginRow(); i <= oldSrcArea.getEndRow(); ++i) {
						for (int j = oldSrcArea.getBeginCol(); j <= oldSrcArea.getEndCol(); ++j) {
							CalcNormalCell srcCell = srcCellSet.getCalcCell(i, j);
							// The source cell is cloned before it is cleared, so the undo can
							// restore it through swapCells.
							clearedCols.add(GMGex.cloneCell(srcCell));
							clearCellProperties(srcCell);
						}
					}
					
					// Only an exception leaves finished false. A merge refusal with break rowLoop
					// still goes on to clear the source and reaches this line.
					finished = true;
				} finally {
					// On an exception, the payload is recorded before the exception leaves
					// execute. The normal path builds the same payload below.
					if (!finished) {
						rect = oldRect;
						selectedAreas.clear();
						selectedAreas.add(rect.getArea());
						Vector result = new Vector();
						result.add(oldCutSelection);
						result.add(affectedCols);
						result.add(oldSrcArea);
						result.add(clearedCols);
						result.add(Boolean.TRUE);
						
						value = result;
						control.resetMergedAreas();
						cmd.setType(UNDO_PASTE_CUT_CELL);
					}
				}

				Vector result = new Vector();
				result.add(oldCutSelection);
				result.add(affectedCols);
				result.add(oldSrcArea);
				result.add(clearedCols);
				result.add(Boolean.TRUE);
				
				rect = oldRect;				
				selectedAreas.clear();
				selectedAreas.add(rect.getArea());				
				value = result;
				
				control.resetMergedAreas();				
				cmd.setType(UNDO_PASTE_CUT_CELL);
				
				break;
			}
			// Reverses a cut-paste. It restores the target snapshot, moves references back, and
			// restores the cleared source cells. It returns the same type with each part swapped
			// and the flag negated, so running it again redoes the cut-paste.
			case UNDO_PASTE_CUT_CELL: {
				CellSetParser parser = new CellSetParser(control.gex);
				Vector result = (Vector) this.value;
				CellSelection selection = (CellSelection) result.get(0);
				CalcCellSet srcCellSet = (CalcCellSet) selection.srcCellSet;
				ArrayList affectCols = (ArrayList) result.get(1);
				Area sArea = (Area) result.get(2);
				ArrayList clearedCols = (ArrayList) result.get(3);				
				Boolean flag = (Boolean) result.get(4);
				
				Matrix matrix = copyCells(control.gex, selection.rect);
				rect = selection.rect;
				Matrix matrix1 = selection.matrix;
				Vector rowResult = new Vector();
				CellSelection cutSelection = new CellSelection(matrix,
						rect, srcCellSet,
						selection.isCopyValue());
				cutSelection.setCutStatus();
				rowResult.add(cutSelection);
				int r = 0;
				for (int i = 0; i < rect.getRowCount(); ++i) {
					while (!control.isRowVisible(rect.getBeginRow() + r, true)) {
						++r;
					}
					
					int c = 0;
					for (int j = 0; j < rect.getColCount(); ++j) {
						while (!parser.isColVisible(rect.getBeginCol() + c))
							++c;
						
						CalcNormalCell calcCell = (CalcNormalCell) matrix1.get(i, j);
						NormalCell baseCell = calcCell.getSourceCell();
						CalcNormalCell tarCell = control.gex.getCalcCell(rect.getBeginRow() + r, 
								rect.getBeginCol() + c);
						NormalCell base = tarCell.getSourceCell();
						
						int row = base.getRow();
						int col = base.getCol();
						ICellSet cellSet = base.getCellSet();
						tarCell.set(calcCell, true);
						base.setCellSet(cellSet);
						base.setRow(row);
						base.setCol(col);
						
						String expStr = calcCell.getExpString();
												
						if (!StringUtils.isValidString(expStr)) {
							Object tempValue = calcCell.getValue(false);
							if (tempValue != null) {
								tarCell.setRealValue(tempValue);
							}
						}
						
						// The flag picks the direction. When TRUE (the first undo), references
						// move from the target location back to the source area. When FALSE (a
						// redo), they move forward again. The source location uses the same r and
						// c offsets, counted over hidden lines, as the target.
						if (srcCellSet == control.gex) {
							CellLocation oldLocation = new CellLocation(sArea.getBeginRow() + r, sArea.getBeginCol() + c);
							CellLocation newLocation = new CellLocation(base.getRow(), base.getCol());
							
							if (flag) {
								srcCellSet.getDataCalc().adjustReference(newLocation, oldLocation);
							} else {
								srcCellSet.getDataCalc().adjustReference(oldLocation, newLocation);								
							}
						}
						
						c++;
					}
					
					r++;					
				}
				
				ArrayList list1;
				if (affectCols != null) {
					list1 = replaceCells(control.gex, affectCols);
				} else {
					list1 = new ArrayList();
				}
				
				rowResult.add(list1);
				rowResult.add(sArea);					
				
				ArrayList list2;
				if (clearedCols != null) {
					// swapCells restores the cleared source cells and returns clones of their
					// emptied state for the next swap.
					list2 = swapCells(srcCellSet, clearedCols);
				} else {
					list2 = new ArrayList();					
				}
				
				rowResult.add(list2);
				// Negating the flag lets the undo and redo directions alternate each time the
				// command runs.
				rowResult.add(new Boolean(!flag.booleanValue()));
				
				value = rowResult;
				cmd.setType(UNDO_PASTE_CUT_CELL);

				break;
			}
			// After inserting colCount columns at startCol, column startCol + colCount is the
			// template. With startCol 3 and colCount 2, column 5 styles columns 3 and 4.
			case INSERT_COL: {
				cmd.setType(UNDO_INSERT_COL);

				int startCol = rect.getBeginCol();
				int colCount = rect.getColCount();
				value = new UndoConfig(control.gex.insertCol(startCol, colCount), this.value);

				copyColProperties(startCol + colCount, startCol, startCol + colCount - 1);
				break;
			}
			case UNDO_INSERT_COL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(INSERT_COL);
				break;
			}
			// Without a selection, one column is added, using the last column as template.
			// colCount is read before addCol, so the new columns are colCount + 1 to colCount +
			// addColCount. With 10 columns and a 2-column rect starting at 4, columns 11 and 12
			// copy column 4.
			case ADD_COL: {
				cmd.setType(UNDO_ADD_COL);

				int srcCol, addColCount;
				if (rect == null) {
					addColCount = 1;
					srcCol = control.gex.getColCount();
				} else {
					addColCount = rect.getColCount();
					srcCol = rect.getBeginCol();
				}

				int colCount = control.gex.getColCount();
				value = new UndoConfig(control.gex.addCol(addColCount), this.value);

				copyColProperties(srcCol, colCount + 1, colCount + addColCount);

				break;
			}
			case UNDO_ADD_COL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(ADD_COL);
				break;
			}
			case REMOVE_COL: {
				cmd.setType(UNDO_REMOVE_COL);

				int startCol = rect.getBeginCol();
				int colCount = rect.getColCount();
				value = new UndoConfig(control.gex.removeCol(startCol, colCount), this.value);
				break;
			}
			case UNDO_REMOVE_COL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(REMOVE_COL);
				break;
			}
			// Moving right is done by moving the next column left. The new selection follows the
			// column: one to the left or right of rect, over every row.
			case MOVE_COL: {
				cmd.setType(UNDO_MOVE_COL);

				int col = rect.getBeginCol();
				boolean isLeft = ((Boolean) this.value).booleanValue();
				if (!isLeft) ++col;
				value = new UndoConfig(control.gex.moveColLeft(col), this.value);

				selectedAreas.clear();
				col = isLeft ? rect.getBeginCol() - 1 : rect.getBeginCol() + 1;
				selectedAreas.add(new Area(1, col, control.gex.getRowCount(),
						col));
				break;
			}
			case UNDO_MOVE_COL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(MOVE_COL);
				break;
			}

			// Builds the row list rect's begin row and the rows after it; rows 4 to 6 give {4, 5,
			// 6}. A column is then inserted at col in those rows only.
			case INSERT_PEERCOL: {
				cmd.setType(UNDO_INSERT_PEERCOL);

				int col = rect.getBeginCol();
				int rowCount = rect.getRowCount();
				int[] rows = new int[rowCount];
				for (int i = 0; i < rowCount; ++i)
					rows[i] = rect.getBeginRow() + i;
				value = new UndoConfig(control.gex.insertColInRow(rows, col),
						this.value);

				break;
			}
			case UNDO_INSERT_PEERCOL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(INSERT_PEERCOL);
				break;
			}
			// Removes colCount columns starting at col, only in rect's rows, and keeps rect
			// selected.
			case REMOVE_PEERCOL: {
				cmd.setType(UNDO_REMOVE_PEERCOL);

				int col = rect.getBeginCol();
				int colCount = rect.getColCount();
				int rowCount = rect.getRowCount();
				int[] rows = new int[rowCount];
				for (int i = 0; i < rowCount; ++i)
					rows[i] = rect.getBeginRow() + i;
				value = new UndoConfig(control.gex.removeColInRow(rows, col,
						colCount), this.value);
				selectedAreas.clear();
				selectedAreas.add(rect.getArea());

				break;
			}
			case UNDO_REMOVE_PEERCOL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(REMOVE_PEERCOL);
				break;
			}
			// Input is a calc row passed to hideSub. The handler shows the hidden part again on
			// undo.
			case VIEW_LEVEL: {
				cmd.setType(UNDO_VIEW_LEVEL);

				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.hideSub(calcRow),
						this.value);

				break;
			}
			case UNDO_VIEW_LEVEL: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(VIEW_LEVEL);
				break;
			}
			case HIDE_SLAVE: {
				cmd.setType(UNDO_HIDE_SLAVE);

				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.hideSlave(calcRow),
						this.value);
				break;
			}
			case UNDO_HIDE_SLAVE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(HIDE_SLAVE);
				break;
			}
			case SHOW_SLAVE: {
				cmd.setType(UNDO_SHOW_SLAVE);

				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.showSlave(calcRow),
						this.value);
				break;
			}
			case UNDO_SHOW_SLAVE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(SHOW_SLAVE);
				break;
			}
			// Input is a calc row passed to insertSubData. The handler removes the inserted rows
			// on undo.
			case INSERT_SUB_BAND: {
				cmd.setType(UNDO_INSERT_SUB_BAND);

				int calcRow = ((Integer) this.value).intValue();
				value = new UndoConfig(control.gex.insertSubData(calcRow),
						this.value);

				break;
			}
			case UNDO_INSERT_SUB_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(INSERT_SUB_BAND);
				break;
			}
			// INSERT_BAND and ADD_BAND call the same insertData with the {row, count}-style pair,
			// and differ only in the last argument (true here, false for ADD_BAND).
			case INSERT_BAND: {
				cmd.setType(UNDO_INSERT_BAND);

				int[] values = (int[]) this.value;
				value = new UndoConfig(control.gex.insertData(values[0],
						values[1], true), this.value);

				break;
			}
			case UNDO_INSERT_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(INSERT_BAND);
				break;
			}
			case ADD_BAND: {
				cmd.setType(UNDO_ADD_BAND);

				int[] values = (int[]) this.value;
				value = new UndoConfig(control.gex.insertData(values[0],
						values[1], false), this.value);

				break;
			}
			case UNDO_ADD_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(ADD_BAND);
				break;
			}
			case REMOVE_BAND: {
				cmd.setType(UNDO_REMOVE_BAND);

				int[] values = (int[]) this.value;
				value = new UndoConfig(control.gex.removeData(values[0],
						values[1]), this.value);

				break;
			}
			case UNDO_REMOVE_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(REMOVE_BAND);
				break;
			}
			// Input is an int pair passed to mergeData, which returns the handler that splits it
			// back.
			case MERGE_BAND: {
				cmd.setType(UNDO_MERGE_BAND);

				int[] values = (int[]) this.value;
				value = new UndoConfig(control.gex.mergeData(values[0],
						values[1]), this.value);

				break;
			}
			case UNDO_MERGE_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(MERGE_BAND);
				break;
			}
			// The row objects at rect's first and last rows are captured before the move. After
			// moveDataUp, getRowSpanAreas finds their new indexes so the selection follows the
			// band.
			case BAND_UP: {
				cmd.setType(UNDO_BAND_UP);

				int[] values = (int[]) this.value;
				int startRow = this.rect.getBeginRow();
				int endRow = this.rect.getEndRow();
				CalcRowCell newStartRowCell = control.gex.getCalcRowCell(startRow);
				CalcRowCell oldEndRowCell = control.gex.getCalcRowCell(endRow);
				value = new UndoConfig(control.gex.moveDataUp(values[0],
						values[1]), this.value);

				selectedAreas = getRowSpanAreas(newStartRowCell, oldEndRowCell,
						rect);

				break;
			}
			case UNDO_BAND_UP: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(BAND_UP);
				break;
			}
			case BAND_DOWN: {
				cmd.setType(UNDO_BAND_DOWN);
				int[] values = (int[]) this.value;

				int startRow = this.rect.getBeginRow();
				int endRow = this.rect.getEndRow();
				CalcRowCell newStartRowCell = control.gex.getCalcRowCell(startRow);
				CalcRowCell oldEndRowCell = control.gex.getCalcRowCell(endRow);
				value = new UndoConfig(control.gex.moveDataDown(values[0],
						values[1]), this.value);

				selectedAreas = getRowSpanAreas(newStartRowCell, oldEndRowCell,
						rect);

				break;
			}
			case UNDO_BAND_DOWN: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(BAND_DOWN);
				break;
			}
			// Input is three ints for copyDataTo within this cell set, with false as the last
			// argument.
			case CLONE_BAND: {
				cmd.setType(UNDO_CLONE_BAND);

				int[] values = (int[]) this.value;
				value = new UndoConfig(control.gex.copyDataTo(values[0],
						values[1], values[2], false), this.value);
				break;
			}
			case UNDO_CLONE_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(CLONE_BAND);
				break;
			}
			// Copies a row range from another cell set (SRC_CELLSET) to TAR_ROW. IS_UP picks which
			// way copyDataTo inserts.
			case PASTE_BAND: {
				cmd.setType(UNDO_PASTE_BAND);

				Map map = (Map) this.value;
				CalcCellSet gex = (CalcCellSet) map.get(SRC_CELLSET);
				int[] values = (int[]) map.get(ROW);
				int tarRow = ((Integer) map.get(TAR_ROW)).intValue();
				boolean insert = ((Boolean) map.get(IS_UP)).booleanValue();
				value = new UndoConfig(control.gex.copyDataTo(gex, values[0],
						values[1], tarRow, insert), this.value);

				break;
			}
			case UNDO_PASTE_BAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(PASTE_BAND);
				break;
			}
			// The level of the last row is read before the paste. Afterwards the last rc rows are
			// selected, or the rc rows just above the last one when that level was 0. With 20 rows
			// after the paste and rc 3, rows 18 to 20 are selected; with level 0, rows 17 to 19.
			case PASTE_ROOT: {
				cmd.setType(UNDO_PASTE_ROOT);

				int rowCount = control.gex.getRowCount();
				int rl = control.gex.getRowLevel(rowCount);

				Map map = (Map) this.value;
				int startRow = ((Integer) map.get(ROW)).intValue();
				int endRow = ((Integer) map.get(END_ROW)).intValue();
				value = new UndoConfig(control.gex.copyRecordToRoot(startRow,
						endRow), this.value);
				int rc = endRow - startRow + 1;

				int final_rc = control.gex.getRowCount();
				int start_row_final = final_rc - rc + 1;
				int end_row_final = final_rc;
				
				if (rl == 0) {
					start_row_final--;
					end_row_final--;
				}

				selectedAreas = getRowSpanAreas(control.gex.getCalcRowCell(start_row_final),
						control.gex.getCalcRowCell(end_row_final), rect);

				break;
			}
			case UNDO_PASTE_ROOT: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(PASTE_ROOT);
				break;
			}

			case HOMOCELL_INSERT: {
				cmd.setType(UNDO_HOMOCELL_INSERT);

				Map map = (Map) this.value;
				CalcNormalCell[] cells = (CalcNormalCell[]) map.get(CELL);
				int row = ((Integer) map.get(END_ROW)).intValue();
				value = new UndoConfig(control.gex.insertHomocell(cells, row),
						this.value);

				break;
			}
			case UNDO_HOMOCELL_INSERT: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(HOMOCELL_INSERT);
				break;
			}
			case HOMOCELL_DELETE: {
				cmd.setType(UNDO_HOMOCELL_DELETE);

				Map map = (Map) this.value;
				CalcNormalCell[] cells = (CalcNormalCell[]) map.get(CELL);
				int row = ((Integer) map.get(END_ROW)).intValue();
				value = new UndoConfig(control.gex.removeHomocell(cells, row),
						this.value);

				break;
			}
			case UNDO_HOMOCELL_DELETE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(HOMOCELL_DELETE);
				break;
			}
			// A single-row rect extends the paste to the last row. The TABLE sequence is written
			// from rect's top-left, with IS_ADDCOL and HAS_EXP passed through, and the negated
			// ConfigOptions.bSkapData flag as another argument.
			case PASTE_DATA: {
				cmd.setType(UNDO_PASTE_DATA);

				int startRow = rect.getBeginRow();
				int startCol = rect.getBeginCol();
				int endRow = rect.getEndRow();

				if (startRow == endRow) 
					endRow = control.gex.getRowCount();
				
				Map map = (Map) this.value;
				Sequence sequence = (Sequence) map.get(TABLE);
				boolean isAddCol = ((Boolean) map.get(IS_ADDCOL)).booleanValue();
				boolean hasExp = ((Boolean) map.get(HAS_EXP)).booleanValue();
				value = new UndoConfig(control.gex.pasteData(sequence, startRow, endRow,
						startCol, isAddCol, !ConfigOptions.bSkapData, hasExp), this.value);

				break;
			}
			case UNDO_PASTE_DATA: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(PASTE_DATA);
				break;
			}
			// Like PASTE_DATA, but with no end row and no expression flag.
			case IMPORT_DATA: {
				cmd.setType(UNDO_IMPORT_DATA);

				int startRow = rect.getBeginRow();
				int startCol = rect.getBeginCol();
				Map map = (Map) this.value;
				Sequence sequence = (Sequence) map.get(TABLE);
				boolean isAddCol = ((Boolean) map.get(IS_ADDCOL)).booleanValue();

				value = new UndoConfig(control.gex.importData(sequence, startRow,
						startCol, isAddCol, !ConfigOptions.bSkapData), this.value);

				break;
			}
			case UNDO_IMPORT_DATA: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(IMPORT_DATA);
				break;
			}
			// Input is the array of cells to group by.
			case GROUP: {
				cmd.setType(UNDO_GROUP);

				CalcNormalCell[] cells = (CalcNormalCell[]) this.value;
				value = new UndoConfig(control.gex.group(cells), this.value);
				break;
			}
			case UNDO_GROUP: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(GROUP);
				break;
			}
			// One cell uses the single-cell expand overload, which takes no option. Several cells
			// use the array overload with the optional OPT string. In both cases the range is the
			// PARENT_BAND's rows.
			case EXPAND: {
				cmd.setType(UNDO_EXPAND);

				HashMap map = (HashMap) this.value;
				Object opt = map.get(OPT);
				CalcNormalCell[] cells = (CalcNormalCell[]) map.get(CELL);
				Band band = (Band) map.get(PARENT_BAND);
				UndoHandler handler;
				if (cells.length == 1)
					handler = control.gex.expand(cells[0], band.getStartRow(),
							band.getEndRow());
				else
					handler = control.gex.expand(cells, band.getStartRow(),
							band.getEndRow(), opt == null ? null : (String) opt);

				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_EXPAND: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(EXPAND);
				break;
			}

			// Regroups the CELLS within the parent band's rows. OPT here is a Boolean, not a
			// string.
			case GROUP_RE: {
				cmd.setType(UNDO_GROUP_RE);

				HashMap map = (HashMap) this.value;
				boolean opt = ((Boolean) map.get(OPT)).booleanValue();
				Band band = (Band) map.get(PARENT_BAND);
				CalcNormalCell[] cells = (CalcNormalCell[]) map.get(CELLS);
				int startRow = band.getStartRow();
				int endRow = band.getEndRow();

				UndoHandler handler = control.gex.regroup(cells, startRow, endRow, opt);
				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_GROUP_RE: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(GROUP_RE);
				break;
			}
			// One cell sorts by isDesc[0]; several cells pass the whole isDesc array, one flag per
			// cell. The LOCALE entry may be absent, which gives a null locale.
			case SORT: {
				cmd.setType(UNDO_SORT);

				Map map = (Map) this.value;

				CalcNormalCell[] cells = (CalcNormalCell[]) map.get(CELL);
				boolean[] isDesc = (boolean[]) map.get(IS_DESC);
				Band band = (Band) map.get(PARENT_BAND);
				
				Object localeObj = map.get(LOCALE);
				String locale = localeObj == null ? null : (String) localeObj;

				int startRow = band.getStartRow();
				int endRow = band.getEndRow();
				UndoHandler handler;
				if (cells.length == 1)
					handler = control.gex.sort(cells[0], startRow, endRow,
							isDesc[0], locale);
				else
					handler = control.gex.sort(cells, startRow, endRow, isDesc, locale);

				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_SORT: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(SORT);
				break;
			}
			// Aligns the parent band's rows against the TABLE, keyed on the cell at rect's
			// top-left, with the OPT string.
			case ALIGN: {
				cmd.setType(UNDO_ALIGN);

				Map map = (Map) this.value;

				Table table = (Table) map.get(TABLE);
				Band band = (Band) map.get(PARENT_BAND);
				String opt = (String) map.get(OPT);
				int startRow = band.getStartRow();
				int endRow = band.getEndRow();
				UndoHandler handler = control.gex.align(table, control.gex
						.getCalcCell(rect.getBeginRow(), rect.getBeginCol()),
						startRow, endRow, opt);

				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_ALIGN: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(ALIGN);
				break;
			}
			// The filter key is the cell at rect's top-left, and the range is the parent band.
			// IS_HIDE and EXP are passed to filter unchanged.
			case FILTER: {
				Map map = (Map) this.value;

				int firstRow = rect.getBeginRow();
				CalcNormalCell filterCell = control.gex.getCalcCell(firstRow, rect.getBeginCol());
				Band band = (Band) map.get(PARENT_BAND);
				int startRow = band.getStartRow();
				int endRow = band.getEndRow();
				cmd.setType(UNDO_FILTER);
				boolean isHide = ((Boolean) map.get(IS_HIDE)).booleanValue();
				String expStr = (String) map.get(EXP);
				UndoHandler handler = control.gex.filter(filterCell, expStr,
						startRow, endRow, isHide);

				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_FILTER: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(FILTER);
				break;
			}
			// The OPT entry, possibly absent, is used as the locale string for distinct on the
			// cell at rect's top-left.
			case DISTINCT: {
				cmd.setType(UNDO_DISTINCT);

				Map map = (Map) this.value;

				int firstRow = rect.getBeginRow();
				Band band = (Band) map.get(PARENT_BAND);
				int startRow = band.getStartRow();
				int endRow = band.getEndRow();
				Object localeObj = map.get(OPT);
				String locale = localeObj == null ? null : (String) localeObj;

				UndoHandler handler = control.gex.distinct(control.gex.getCalcCell(firstRow,
						rect.getBeginCol()), startRow, endRow, locale);

				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_DISTINCT: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(DISTINCT);
				break;
			}
			// Collects the cells of the copied selection row by row into one array. In a 2 by 3
			// rect starting at (5, 2), cell (6, 4) goes to index 1 * 3 + 2 = 5.
			case JOIN: {
				cmd.setType(UNDO_JOIN);

				Map map = (Map) this.value;
				CellSelection selection = (CellSelection) map.get(CELL_SELECTION);
				CalcCellSet srcCellSet = (CalcCellSet) selection.srcCellSet;
				
				Band band = (Band) map.get(PARENT_BAND);
				int startRow = band.getStartRow();
				int endRow = band.getEndRow();
				Object localeObj = map.get(OPT);
				String locale = localeObj == null ? null : (String) localeObj;
				
				CellRect cutRect = selection.rect;
				CalcNormalCell[] cells = new CalcNormalCell[cutRect.getRowCount() * cutRect.getColCount()];
				for (int i = cutRect.getBeginRow(); i <= cutRect.getEndRow(); ++i) {
					for (int j = cutRect.getBeginCol(); j <= cutRect.getEndCol(); ++j) {
						cells[(i - cutRect.getBeginRow()) * cutRect.getColCount() + j - cutRect.getBeginCol()] =
								(CalcNormalCell) srcCellSet.getCalcCell(i, j);
					}
				}
				
				UndoHandler handler = control.gex.join(control.gex.getCalcCell(rect.getBeginRow()
						, rect.getBeginCol()), cells, startRow, endRow, locale);
				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_JOIN: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(JOIN);
				break;
			}
			// Passes rect's begin row, the source cell set and the selection's begin row to
			// gex.merge, with the parent band's range and the OPT locale.
			case UNOIN: {
				cmd.setType(UNDO_UNOIN);

				Map map = (Map) this.value;
				CellSelection selection = (CellSelection) map.get(CELL_SELECTION);
				CalcCellSet srcCellSet = (CalcCellSet) selection.srcCellSet;
				Band band = (Band) map.get(PARENT_BAND);
				int startRow = band.getStartRow();
				int endRow = band.getEndRow();
				
				Object localeObj = map.get(OPT);
				String locale = localeObj == null ? null : (String) localeObj;

				UndoHandler handler = control.gex.merge(rect.getBeginRow(), srcCellSet, 
						selection.rect.getBeginRow(), startRow, endRow, locale);

				value = new UndoConfig(handler, this.value);
				break;
			}
			case UNDO_UNOIN: {
				UndoConfig undoObj = (UndoConfig) this.value;
				undoObj.handler.undo();
				value = undoObj.value;
				cmd.setType(UNOIN);
				break;
			}
			// Swaps passwords: the old one becomes the payload of a command of the same type, so
			// running it restores the previous password. Nothing happens unless the application
			// sheet is a SheetGex.
			case SET_PASSWORD: {
				if (GVGex.appSheet instanceof SheetGex) {
					cmd.setType(SET_PASSWORD);
					
					SheetGex sheetgex = (SheetGex) GVGex.appSheet;
					value = sheetgex.getPassword();
					sheetgex.setPassword(this.value == null ? null : (String) this.value);
				}

				break;
			}
			// Swaps the parameter list of the cell set shown in the global editor, which is not
			// necessarily control.gex. The returned command swaps it back.
			case SET_CONST: {
				cmd.setType(SET_CONST);

				CalcCellSet gex = GVGex.gexEditor.getComponent().gex;
				value = gex.getParamList();
				gex.setParamList((ParamList) this.value);
				break;
			}
			// Input is the live cell. A clone is kept before reset, for the undo.
			case RESET_CELL: {
				cmd.setType(UNDO_RESET_CELL);

				CalcNormalCell oldCell = (CalcNormalCell) this.value;
				value = GMGex.cloneCell(oldCell);
				oldCell.reset();
				break;
			}
			case UNDO_RESET_CELL: {
				cmd.setType(RESET_CELL);
				
				CalcNormalCell oldCell = (CalcNormalCell) this.value;
				// The live cell is found through rect's top-left, so rect must still point at the
				// reset cell.
				CalcNormalCell newCell = control.gex.getCalcCell(rect.getBeginRow(), rect.getBeginCol());
				// Passes the live cell, so the returned RESET_CELL can reset it again.
				value = newCell;
				newCell.set(oldCell, true);
				break;
			}
			// containSelf is true, so the clones include the edited cell itself and undo restores
			// it together with its siblings. When nothing was selected, the returned command gets
			// a one-cell selection so undo highlights the edited cell.
			case CELL_EXP: {
				HashMap map = (HashMap) this.value;
				CalcNormalCell oldCell = (CalcNormalCell) map.get(CELL);
				value = setExpAndCollectSiblings(oldCell, map.get(EXP) == null ? null : 
					(String) map.get(EXP), true);
				cmd.setType(UNDO_CELL_EXP);
				
				if (selectedAreas.isEmpty()) {
					Vector selectedAreas = new Vector();
					selectedAreas.add(new Area(oldCell.getRow(), oldCell.getCol(), oldCell.getRow(), oldCell.getCol()));
					cmd.setSelectedAreas(selectedAreas);
				}
				break;
			}
			// Writes the clones back and returns clones of the current state, so the same case
			// alternates between undo and redo.
			case UNDO_CELL_EXP: {
				ArrayList list = (ArrayList) this.value;
				value = replaceCells(control.gex, list);
				cmd.setType(UNDO_CELL_EXP);
				break;
			}
			// setCellValue returns a ValueUndoHandler holding the cell as it was before. The
			// empty-selection rule matches CELL_EXP.
			case CELL_VALUE: {
				HashMap map = (HashMap) this.value;
				CalcNormalCell cell = (CalcNormalCell) map.get(CELL);
				value = setCellValue(cell, map.get(VALUE));
				cmd.setType(UNDO_CELL_VALUE);
				
				if (selectedAreas.isEmpty()) {
					Vector selectedAreas = new Vector();
					selectedAreas.add(new Area(cell.getRow(), cell.getCol(), cell.getRow(), cell.getCol()));
					cmd.setSelectedAreas(selectedAreas);
				}
				break;
			}
			// handler.undo() restores the cell and returns a handler for the opposite direction.
			case UNDO_CELL_VALUE: {
				ValueUndoHandler handler = (ValueUndoHandler) this.value;
				value = handler.undo();
				cmd.setType(UNDO_CELL_VALUE);
				break;
			}
			// Creates the graph list on first use. A non-null rect gives the insert index, as set
			// by GRAPH_DEL so a deleted graph returns to its old position; otherwise the graph is
			// appended.
			case GRAPH_ADD:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				if(gList==null)
				{
					gList = new ArrayList();
					control.gex.setGraphList(gList);
				}
				
				value = this.value;
				if(rect!=null)
					gList.add(rect.getBeginRow(), this.value);
				else
					gList.add(this.value);
				
				cmd.setType(GRAPH_DEL);
			break;
			}
			// Finds the graph with indexOf and removes it. The returned GRAPH_ADD carries its
			// index in rect's begin row so it is reinserted at that position.
			case GRAPH_DEL:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				int idx=gList.indexOf(this.value);
				gList.remove(idx);
				value = this.value;
				cmd.setType(GRAPH_ADD);
				cmd.setRect(new CellRect(idx, 0, 0, 0));
				break;
			}
			// Replaces the graph at rect's begin row and keeps the old one as payload. The clone
			// keeps type and rect, so running it swaps them back.
			case GRAPH_SETPROPERTY:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				int idx=this.rect.getBeginRow();
				value = gList.get(idx);
				gList.set(idx, this.value);
				break;
			}
			// Inverse of GRAPH_TOTOP: the last graph returns to idx, and the ones between shift
			// right. [A,B,C,D] with idx 1 becomes [A,D,B,C].
			case GRAPH_UNTOP:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				int idx=this.rect.getBeginRow();
				Object[] os=gList.toArray();
				Object o=os[os.length-1];
				System.arraycopy(os, idx, os, idx+1, os.length-idx-1);
				os[idx]=o;
				replaceContents(gList, os);
				cmd.setType(GRAPH_TOTOP);
				cmd.setRect(this.rect);
				break;
			}
			// Inverse of GRAPH_TOBOTTOM: the first graph returns to idx, and the ones before it
			// shift left. [A,B,C,D] with idx 2 becomes [B,C,A,D].
			case GRAPH_UNBOTTOM:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				int idx=this.rect.getBeginRow();
				Object[] os=gList.toArray();
				Object o=os[0];
				System.arraycopy(os, 1, os, 0, idx);
				os[idx]=o;
				replaceContents(gList, os);
				cmd.setType(GRAPH_TOBOTTOM);
				cmd.setRect(this.rect);
				break;
			}
			// Moves the graph at idx to the end of the list. [A,B,C,D] with idx 1 becomes
			// [A,C,D,B]. With a graph in value, idx comes from indexOf and that graph becomes
			// active. The local value stays null, so the returned command finds the graph by
			// rect's index.
			case GRAPH_TOTOP:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				int idx;
				if(this.value!=null)
					idx=gList.indexOf(this.value);
				else
					idx=this.rect.getBeginRow();
				Object[] os=gList.toArray();
				Object o=os[idx];
				System.arraycopy(os, idx+1, os, idx, os.length-idx-1);
				os[os.length-1]=o;
				replaceContents(gList, os);
				if(this.value!=null)
					control.setActiveGraph((GraphProperty)this.value);
				cmd.setType(GRAPH_UNTOP);
				cmd.setRect(new CellRect(idx,0,0,0));
				break;
			}
			// Moves the graph at idx to the front of the list. [A,B,C,D] with idx 2 becomes
			// [C,A,B,D]. As with GRAPH_TOTOP, the returned command works from rect's index alone.
			case GRAPH_TOBOTTOM:
			{
				ArrayList gList=(ArrayList) control.gex.getGraphList();
				int idx;
				if(this.value!=null)
					idx=gList.indexOf(this.value);
				else
					idx=this.rect.getBeginRow();
				Object[] os=gList.toArray();
				Object o=os[idx];
				System.arraycopy(os, 0, os, 1, idx);
				os[0]=o;
				replaceContents(gList, os);
				if(this.value!=null)
					control.setActiveGraph((GraphProperty)this.value);
				cmd.setType(GRAPH_UNBOTTOM);
				cmd.setRect(new CellRect(idx,0,0,0));
				break;
			}
			}
		} finally {
			// Runs even when the operation throws, so the editor always shows this command's
			// selection, including any changes the case made to it.
			ControlUtils.extractGexEditor(control).setSelectedAreas(
					selectedAreas);
		}

		cmd.setValue(value);
		return cmd;
	}
	
	/**
	 * Rewrites the list in place so the object the cell set holds, being the same reference, sees
	 * the new order.
	 */
	private void replaceContents(ArrayList list,Object[] newContents)
	{
		list.clear();
		for(int i=0;i<newContents.length;i++)
		{
			list.add(newContents[i]);
		}
	}

	/**
	 * Searches all rows for the given row objects by identity and returns one area from the start
	 * row to the end row, using rect's columns. A missing or null end object selects only the
	 * start row.
	 */
	private Vector getRowSpanAreas(CalcRowCell newStartRowCell, CalcRowCell oldEndRowCell, CellRect rect) {
		// 按行对象查找其当前行号
		int startRow = 0;
		int endRow = 0;

		for (int i = 1; i <= control.gex.getRowCount(); ++i) {
			if (control.gex.getCalcRowCell(i) == newStartRowCell) {
				startRow = i;
			} else if (oldEndRowCell != null && control.gex.getCalcRowCell(i) == oldEndRowCell) {
				endRow = i;
			}
		}

		if (endRow == 0) {
			endRow = startRow;
		}

		Vector selectedAreas = new Vector();
		selectedAreas.add(new Area(startRow, rect.getBeginCol(),
				endRow, rect.getEndCol()));

		return selectedAreas;
	}

	/**
	 * Clones rect's number of cells, skipping hidden rows (judged by the control) and hidden
	 * columns (judged by the parser). The matrix therefore holds visible cells only: with rect
	 * rows 3 to 4 and row 4 hidden, matrix row 1 holds row 5.
	 */
	private Matrix copyCells(CalcCellSet gex, CellRect rect) {
		Matrix matrix = new Matrix(rect.getRowCount(), rect.getColCount());
		CellSetParser parser = new CellSetParser(gex);
		int startRow = rect.getBeginRow();
		for (int i = 0; i < rect.getRowCount(); ++i) {
			while (!control.isRowVisible(startRow, true)) {
				++startRow;
			}
			
			int startCol = rect.getBeginCol();
			for (int j = 0; j < rect.getColCount(); ++j) {
				while (!parser.isColVisible(startCol)) {
					++startCol;
				}

				CalcNormalCell cell = (CalcNormalCell) gex.getCell(startRow, startCol);
				matrix.set(i, j, GMGex.cloneCell(cell));
				++startCol;
			}
			
			++startRow;
		}
		
		return matrix;
	}

	/**
	 * Copies height, notes and type from the row record of sRow to rows beginRow to endRow. It
	 * also copies each cell's non-content properties across every column through copyCellContent.
	 */
	private void copyRowProperties(int sRow, int beginRow, int endRow) {
		DataCalc dc = control.gex.getDataCalc();
		RowCell rowCell = (RowCell) dc.getRowCell(sRow);
		for (int i = beginRow; i <= endRow; ++i) {
			RowCell tempRowCell = (RowCell) dc.getRowCell(i);
			tempRowCell.setHeight(rowCell.getHeight());
			tempRowCell.setNotes(rowCell.getNotes());
			tempRowCell.setType(rowCell.getType());
			
			for (int j = 1; j <= dc.getColCount(); ++j) {
				NormalCell srcCell = (NormalCell) dc.getCell(sRow, j);
				NormalCell tarCell = (NormalCell) dc.getCell(i, j);
				copyCellContent(srcCell, tarCell);
			}
		}
	}

	/**
	 * Starts from a BaseCell built from srcCell, then puts back the target's own cell set,
	 * position, value and merge counts. Only the remaining properties change, and the target never
	 * inherits the main-cell flag.
	 */
	private void copyCellContent(NormalCell srcCell, NormalCell tarCell) {
		BaseCell cell = new BaseCell(srcCell);
		
		cell.setCellSet(tarCell.getCellSet());
		cell.setRow(tarCell.getRow());
		cell.setCol(tarCell.getCol());
		cell.setValue(tarCell.getValue());
		cell.setRowMergedCount(tarCell.getRowMergedCount());
		cell.setColMergedCount(tarCell.getColMergedCount());
		tarCell.set(cell);
		tarCell.setMainCell(false);
	}

	/**
	 * Column version of copyRowProperties: width, notes and type from column sCol, plus each cell
	 * in every row.
	 */
	private void copyColProperties(int sCol, int tBeginCol, int tEndCol) {
		DataCalc dc = control.gex.getDataCalc();
		ColCell colCell = (ColCell) dc.getColCell(sCol);
		for (int i = tBeginCol; i <= tEndCol; ++i) {
			ColCell tColCell = (ColCell) dc.getColCell(i);
			tColCell.setWidth(colCell.getWidth());
			tColCell.setNotes(colCell.getNotes());
			tColCell.setType(colCell.getType());
			
			for (int j = 1; j <= dc.getRowCount(); ++j) {
				NormalCell srcCell = (NormalCell) dc.getCell(j, sCol);
				NormalCell tarCell = (NormalCell) dc.getCell(j, i);
				copyCellContent(srcCell, tarCell);
			}
		}
	}
	
	/**
	 * Clones the cell in the same column on each sibling row before the expression changes. Its
	 * own row is skipped unless containSelf is true, and other independent cells are skipped
	 * because the change does not reach them. When bAutoClearValue is off and the new expression
	 * is empty, the saved values are written back onto the live cells, so clearing an expression
	 * keeps the values. The clones are the undo data.
	 */
	private ArrayList setExpAndCollectSiblings(CalcNormalCell oldCell, String expStr, boolean containSelf) {
		boolean is = ConfigOptions.bAutoClearValue;
		CalcCellSet gex = control.gex;
		int[] rows = gex.getSiblingRows(oldCell.getRow());
		
		ArrayList list = new ArrayList();
		for (int i = 0; i < rows.length; ++i) {
			if (!containSelf && rows[i] == oldCell.getRow()) {
				continue;
			}
			
			CalcNormalCell cell = gex.getCalcCell(rows[i], oldCell.getCol());
			if (cell != oldCell && cell.isIndependentCell()) {
				continue;
			}
			
			list.add(GMGex.cloneCell(cell));
		}
		
		oldCell.setExpString(expStr);
		if (!is && !StringUtils.isValidString(expStr)) {			
			for (int i = 0; i < list.size(); ++i) {
				CalcNormalCell affectCell = (CalcNormalCell) list.get(i);
				CalcNormalCell tempCell = gex.getCalcCell(affectCell.getRow(), affectCell.getCol());
				tempCell.setRealValue(affectCell.getValue(false));
			}
		}
		
		return list;
	}
	
	/**
	 * Clones every listed position before writing any, so the returned list holds the state just
	 * before the swap. Passing it back in reverses the swap.
	 */
	private ArrayList replaceCells(CalcCellSet gex, ArrayList list) {
		ArrayList tempAffectCols = new ArrayList();
		for (int i = 0; i < list.size(); ++i) {
			CalcNormalCell cell = (CalcNormalCell) list.get(i);
			tempAffectCols.add(GMGex.cloneCell(gex.getCalcCell(cell.getRow(), cell.getCol())));
		}
		
		for (int i = 0; i < list.size(); ++i) {
			CalcNormalCell cell = (CalcNormalCell) list.get(i);
			gex.getCalcCell(cell.getRow(), cell.getCol()).set(cell, true);
		}
		
		return tempAffectCols;
	}

	/**
	 * Two-phase swap like replaceCells, but each cell is written through copyCellState, which
	 * restores the source cell, any independent cell, and the expression or value separately.
	 */
	private ArrayList swapCells(CalcCellSet gex, ArrayList list) {
		ArrayList tempClearedCols = new ArrayList();
		for (int i = 0; i < list.size(); ++i) {
			CalcNormalCell cell = (CalcNormalCell) list.get(i);
			tempClearedCols.add(GMGex.cloneCell(gex.getCalcCell(cell.getRow(), cell.getCol())));
		}
		
		for (int i = 0; i < list.size(); ++i) {
			CalcNormalCell cell = (CalcNormalCell) list.get(i);
			copyCellState(cell, gex.getCalcCell(cell.getRow(), cell.getCol()));
		}
		
		return tempClearedCols;
	}
	
	/**
	 * The linkage state, a deep clone and the format are captured before the change. A String is
	 * parsed into a typed value. If that gives a Date and the cell has no format, getFormatType
	 * picks GC.FT_MD for type 1 or "H:mm" for type 2. Other values are stored as given.
	 */
	private ValueUndoHandler setCellValue(CalcNormalCell cell, Object value) {
		boolean isLink = cell.isLinkageCalc() && !cell.isIndependentCell();
		CalcNormalCell oldCell = (CalcNormalCell) cell.deepClone();
		String oldFormat = cell.getFormat();

		if (value instanceof String) {
			String str = (String) value;
			value = Variant.parseCellValue(str);
			
			if (!StringUtils.isValidString(cell.getFormat()) && value != null && value instanceof Date) {
				int formatType = Variant.getFormatType(str);
				switch (formatType) {
				case 1:
					cell.setFormat(GC.FT_MD);
					break;
				case 2:
					cell.setFormat("H:mm");
					break;					
				default:
					break;
				}
			}
		}

		cell.setValue(value);
		
		return new ValueUndoHandler(oldCell, isLink, oldFormat);
	}
	
	/**
	 * Overwrites the target's source cell with a deep clone of the source's, keeping the target's
	 * cell set and position. An expression is set when present; otherwise the stored value is
	 * copied.
	 */
	private void copyCellState(CalcNormalCell srcCell, CalcNormalCell tarCell) {
		NormalCell nCell = (NormalCell) srcCell.getSourceCell().deepClone();
		NormalCell sCell = tarCell.getSourceCell();
		ICellSet cellSet = sCell.getCellSet();
		int row = sCell.getRow();
		int c = sCell.getCol();

		sCell.set(nCell);
		sCell.setCellSet(cellSet);
		sCell.setRow(row);
		sCell.setCol(c);
		sCell.prepareCalculate();
		
		if (srcCell.isIndependentCell()) {
			tarCell.setIndependentCell(true);
			tarCell.getIndependentCell().set((NormalCell) srcCell.getIndependentCell().deepClone());
			tarCell.getIndependentCell().prepareCalculate();
		}
		
		String expStr = srcCell.getExpString();
		if (StringUtils.isValidString(expStr)) {
			tarCell.setExpString(expStr);
		} else {
			tarCell.setRealValue(srcCell.getValue(false));
		}
	}
	
	/**
	 * Clears every expression property, then resets each style property to the value of a freshly
	 * constructed BaseCell. The value, format, tip, validity, code table and hyperlink become
	 * null, the cell is made visible, and the main-cell flag is cleared.
	 */
	private void clearCellProperties(CalcNormalCell cell) {
		cell.setExpString(null);
		cell.setFormatExp(null);
		cell.setTipExp(null);
		cell.setVisibleExp(null);
		cell.setBackColorExp(null);
		cell.setForeColorExp(null);
		cell.setIndentExp(null);
		cell.setFontNameExp(null);
		cell.setFontSizeExp(null);
		cell.setBoldExp(null);
		cell.setItalicExp(null);
		cell.setUnderlineExp(null);
		cell.setLinkExp(null);

		BaseCell baseCell = new BaseCell();
		cell.setValue(null);
		cell.setMainCell(false);
		cell.setFormat(null);
		cell.setType(baseCell.getType());
		cell.setTip(null);
		cell.setLimit(baseCell.getLimit());
		cell.setValidity(null);
		cell.setVisible(true);
		cell.setBackColor(baseCell.getBackColor());
		cell.setForeColor(baseCell.getForeColor());
		cell.setAdjustSizeMode(baseCell.getAdjustSizeMode());
		cell.setCodeTable(null);
		cell.setTextWrap(baseCell.isTextWrap());
		cell.setHAlign(baseCell.getHAlign());
		cell.setVAlign(baseCell.getVAlign());
		cell.setIndent(baseCell.getIndent());
		cell.setFontName(baseCell.getFontName());
		cell.setFontSize(baseCell.getFontSize());
		cell.setBold(baseCell.isBold());
		cell.setItalic(baseCell.isItalic());
		cell.setUnderline(baseCell.isUnderline());
		cell.setExportMode(baseCell.getExportMode());
		cell.setHyperlink(null);
		cell.setLBStyle(baseCell.getLBStyle());
		cell.setLBColor(baseCell.getLBColor());
		cell.setLBWidth(baseCell.getLBWidth());
		cell.setTBStyle(baseCell.getTBStyle());
		cell.setTBColor(baseCell.getTBColor());
		cell.setTBWidth(baseCell.getTBWidth());
		cell.setRBStyle(baseCell.getRBStyle());
		cell.setRBColor(baseCell.getRBColor());
		cell.setRBWidth(baseCell.getRBWidth());
		cell.setBBStyle(baseCell.getBBStyle());
		cell.setBBColor(baseCell.getBBColor());
		cell.setBBWidth(baseCell.getBBWidth());
	}

	/**
	 * Pairs the handler that reverses a structural edit with the original input, so the undo case
	 * can rebuild the redo command.
	 */
	class UndoConfig {
		UndoHandler handler;
		Object value;

		public UndoConfig(UndoHandler handler, Object value) {
			this.handler = handler;
			this.value = value;
		}
	}
	
	/**
	 * Undo record for a value edit: a clone of the cell before the edit, its linkage state and its
	 * format.
	 */
	class ValueUndoHandler {
		CalcNormalCell cell;
		boolean isLink;
		String format;
		
		public ValueUndoHandler(CalcNormalCell cell, boolean isLink,
				String format) {
			this.cell = cell;
			this.isLink = isLink;
			this.format = format;
		}
		
		/**
		 * Clones the live cell and reads its linkage and format before restoring the saved state,
		 * so the returned handler can redo. Linkage is set or cleared to match the saved flag, and
		 * the saved format is put back, because set alone does not carry them.
		 */
		public ValueUndoHandler undo() {
			CalcCellSet ccs = control.gex;
			CalcNormalCell tarCell = ccs.getCalcCell(cell.getRow(), cell.getCol());
			boolean isLink = tarCell.isLinkageCalc() && !tarCell.isIndependentCell();
			CalcNormalCell oldCell = (CalcNormalCell) tarCell.deepClone();
			tarCell.set(cell, true);
			
			if (this.isLink) {
				tarCell.getSourceCell().setLinkage();
			} else {
				tarCell.getSourceCell().setUnlinkage();				
			}
			
			String format = tarCell.getFormat();
			tarCell.setFormat(this.format);
			
			return new ValueUndoHandler(oldCell, isLink, format);
		}
	}
}
