/*
 * Runs one undoable edit on the cell set held by a GexControl and returns the command that
 * reverses it. execute() switches on the byte type code and reads the edit's parameter from value.
 * Most structural edits call a cell set method that returns an UndoHandler, which is stored in an
 * UndoConfig together with the original parameter. The matching UNDO_ case calls handler.undo()
 * and hands the parameter back, so the reverse of the reverse redoes the edit. Pastes, expression
 * and value edits, and graph ordering are done here from cell snapshots, and those undo cases swap
 * the snapshots back and forth. After every case, the command's selectedAreas is pushed to the
 * editor.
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
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One instance describes one step: type picks the operation, value carries its parameter or undo
 * data, and rect is the target area. execute() returns a fresh instance of the reverse type.
 */
public class AtomicGex implements IAtomicCmd{
	//对象中含有undo所需的信息
	public static final byte ADD_CHILD = 1;
	/**
	 * Each forward code is followed by its UNDO_ code, one higher. Running a command of either
	 * type returns a command of the other type.
	 */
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
	public static final byte EXCHANGE_BAND = 63;
	public static final byte UNDO_EXCHANGE_BAND = 64;
	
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
	
	public static final byte EXCHANGE_CELL = 111;
	public static final byte UNDO_EXCHANGE_CELL = 112;
	
	/**
	 * SET_PASSWORD, SET_CONST and GRAPH_SETPROPERTY have no UNDO_ partner. Their reverse command
	 * keeps the same type and carries the old value, so running it again puts that value back.
	 */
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
	 * byte is signed, so after 127 the codes continue at -128 and count upward.
	 */
	public static final byte GRAPH_TOTOP = -128;    
	public static final byte GRAPH_TOBOTTOM = -127;    
	public static final byte GRAPH_UNTOP = -126;     
	public static final byte GRAPH_UNBOTTOM = -125;     
	public static final byte ANNEX_CELL_SET = -124;     
	public static final byte UNDO_ANNEX_CELL_SET = -123;
	public static final byte MERGE_CELL_SET = -122;     
	public static final byte UNDO_MERGE_CELL_SET = -121;
	public static final byte DELETE_EMPTY_BAND = -120;
	public static final byte UNDO_DELETE_EMPTY_BAND = -119;
	
	/**
	 * Keys into the Map or HashMap that several types expect in value, for example ROWS, IS_UP and
	 * PARENT_BAND.
	 */
	public static final String CELL_SET = "CELL_SET";
	public static final String CELL = "CELL";
	public static final String CELLS = "CELLS";
	public static final String EXP = "EXP";
	public static final String VALUE = "VALUE";
	public static final String OPT = "OPT";
	public static final String ROW = "ROW";
	public static final String ROWS = "ROWS";
	public static final String END_ROW = "END_ROW";
	public static final String TAR_ROW = "TAR_ROW";
	public static final String IS_HIDE = "IS_HIDE";
	public static final String IS_DESC = "IS_DESC";
	public static final String TABLE = "TABLE";
	public static final String START_COL = "START_COL";
	public static final String SRC_CELLSET = "SRC_CELLSET";
	public static final String IS_UP = "IS_UP";
	public static final String IS_ADDCOL = "IS_ADDCOL";
	public static final String HAS_EXP = "HAS_EXP";
	public static final String WORK_SCOPE = "WORK_SCOPE";
	public static final String CELL_SELECTION = "CELL_SELECTION";
	public static final String PARENT_BAND = "PARENT_BAND";
	public static final String LOCALE = "LOCALE";
	
	/**
	 * The editor control whose cell set, gex, every case edits.
	 */
	GexControl control;
	byte type;
	/**
	 * Target area. The constructor takes it from the first selected area, and it stays null when
	 * nothing is selected. Several cases read only its begin row or column, and the graph cases
	 * use the begin row as a list index.
	 */
	public CellRect rect;
	/**
	 * For a forward type this is the edit's parameter. For an UNDO_ type it is the data the
	 * forward run returned as its old value.
	 */
	Object value;
	/**
	 * Selection that the editor receives when execute() finishes. Some cases replace or refill it
	 * so that the moved or pasted cells end up selected.
	 */
	Vector selectedAreas;
	
	public void setType(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	public void setRect(CellRect cr){
		this.rect = cr;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setSelectedAreas(Vector areas) {
		this.selectedAreas = areas;
	}
	
	/**
	 * Copies the control's current selected areas into a new Vector, so later clear() and add()
	 * calls on it leave the control's own collection untouched.
	 */
	public AtomicGex(GexControl control) {
		this.control = control ;
		selectedAreas = new Vector();
		selectedAreas.addAll(control.getSelectedAreas());
		if(selectedAreas!=null && !selectedAreas.isEmpty()){
			rect = new CellRect((Area)selectedAreas.get(0));
		}
	}
	
	public String toString() {
		return "#key:" + type;
	}

	/**
	 * Goes through the constructor, so the copy reads the control's selection as it is now rather
	 * than this command's selectedAreas. Type, value and the same rect object are copied.
	 * execute() starts every reverse command from this copy.
	 */
	public Object clone() {
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType(type);
		cmd.setValue(value);
		cmd.setRect(rect);
		return cmd;
	}
	
	public static final byte TAR_LEFT = 0;
	public static final byte TAR_RIGHT = 1;
	public static final byte TAR_UP = 2;
	public static final byte TAR_DOWN = 3;
	
	/**
	 * Applies the edit for type and returns the reverse command, whose value is set to oldValue.
	 * With no catch, an exception escapes after the finally block has set the selection, and no
	 * reverse command is returned. A type that matches no case returns a same-type copy with a
	 * null value.
	 */
	public IAtomicCmd execute() {
		AtomicGex reverseCmd = (AtomicGex)clone();
		Object oldValue = null;
		try{
		switch (type) {
		// Moves one graph to the end of the list. For example, [A,B,C,D] with index 1: the
		// arraycopy shifts C and D left, giving [A,C,D,D], then B goes last, giving [A,C,D,B]. The
		// reverse GRAPH_UNTOP keeps index 1 in its rect.
		case GRAPH_TOTOP: {
			ArrayList graphs = (ArrayList) control.gex.getGraphList();
			int index;
			// When a graph object is given, its list position is used; otherwise the index comes
			// from rect's begin row.
			if(value!=null){
				index = graphs.indexOf(value);
			}else{
				index = rect.getBeginRow();
			}
			Object[] objs = graphs.toArray();
			Object indexObj = objs[index];
			System.arraycopy(objs, index + 1, objs, index, objs.length
					- index - 1);
			objs[objs.length - 1] = indexObj;
			// Refills the list object that the cell set returned instead of building a new list,
			// so the cell set keeps the same reference.
			resetElements(graphs, objs);
			if(value!=null) {
				control.setActiveGraph((GraphProperty)value);
			}
			reverseCmd.setType(GRAPH_UNTOP);
			reverseCmd.setRect(new CellRect(index, 0, 0, 0));
			break;
		}
		// Moves one graph to the front. For example, [A,B,C,D] with index 2: copying the first 2
		// entries one place right gives [A,A,B,D], then C goes first, giving [C,A,B,D].
		case GRAPH_TOBOTTOM: {
			ArrayList graphs = (ArrayList) control.gex.getGraphList();
			int index;
			if(value!=null){
				index = graphs.indexOf(value);
			}else{
				index = rect.getBeginRow();
			}
			Object[] objs = graphs.toArray();
			Object indexObj = objs[index];
			
			System.arraycopy(objs, 0, objs, 1, index);
			objs[0] = indexObj;
			
			resetElements(graphs, objs);
			if(value!=null) {
				control.setActiveGraph((GraphProperty)value);
			}
			reverseCmd.setType(GRAPH_UNBOTTOM);
			reverseCmd.setRect(new CellRect(index, 0, 0, 0));
			break;
		}
		// Undoes GRAPH_TOTOP by taking the last graph back to rect's begin row. For example,
		// [A,C,D,B] with index 1: shifting right gives [A,C,C,D], then objs[1]=B restores
		// [A,B,C,D]. The reverse has a null value, so TOTOP takes its index from rect.
		case GRAPH_UNTOP: {
			ArrayList graphs = (ArrayList)control.gex.getGraphList();
			int index = rect.getBeginRow();
			Object[] objs = graphs.toArray();
			Object indexObj = objs[objs.length-1];
			
			System.arraycopy(objs, index, objs, index + 1, objs.length
					- index - 1);
			objs[index] = indexObj;
			
			resetElements(graphs, objs);
			reverseCmd.setType(GRAPH_TOTOP);
			reverseCmd.setRect(rect);
			break;
		}
		// Undoes GRAPH_TOBOTTOM. For example, [C,A,B,D] with index 2: shifting the first 2 entries
		// left gives [A,B,B,D], then C goes to index 2, giving [A,B,C,D].
		case GRAPH_UNBOTTOM: {
			ArrayList graphs = (ArrayList)control.gex.getGraphList();
			int index = rect.getBeginRow();
			Object[] objs = graphs.toArray();
			Object indexObj = objs[0];

			System.arraycopy(objs, 1, objs, 0, index);
			objs[index] = indexObj;
			
			resetElements(graphs, objs);
			reverseCmd.setType(GRAPH_TOBOTTOM);
			reverseCmd.setRect(rect);
			break;
		}
		// value is a Map with the other cell set under CELL_SET and an int[] under ROWS.
		case ANNEX_CELL_SET: {
			reverseCmd.setType(UNDO_ANNEX_CELL_SET);
			Map map = (Map)value;
			CalcCellSet rightCellSet = (CalcCellSet)map.get(CELL_SET);
			int[] rows = (int[])map.get(ROWS);
			oldValue = new UndoConfig(control.gex.annexCellSet(rightCellSet, rows), value);
			break;
		}
		// Shape shared by every UNDO_ case built on UndoConfig: reverse the stored handler, then
		// pass the original parameter on so the forward type can run the same edit again.
		case UNDO_ANNEX_CELL_SET: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ANNEX_CELL_SET);
			break;
		}
		case MERGE_CELL_SET: {
			reverseCmd.setType(UNDO_MERGE_CELL_SET);
			Map map = (Map)value;
			CalcCellSet rightCellSet = (CalcCellSet)map.get(CELL_SET);
			int[] rows = (int[])map.get(ROWS);
			// Same inputs as ANNEX_CELL_SET, plus rect's begin row as the position handed to
			// mergeCellSet.
			oldValue = new UndoConfig(control.gex.mergeCellSet(rect.getBeginRow(), rightCellSet, rows), value);
			break;
		}
		case UNDO_MERGE_CELL_SET: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(MERGE_CELL_SET);
			break;
		}
		case DELETE_EMPTY_BAND: {
			reverseCmd.setType(UNDO_DELETE_EMPTY_BAND);
			// value is an int[] whose first two entries go to removeEmptyBand.
			int[] rows = (int[])value;
			oldValue = new UndoConfig(control.gex.removeEmptyBand(rows[0], rows[1]), value);
			break;
		}
		case UNDO_DELETE_EMPTY_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(DELETE_EMPTY_BAND);
			break;
		}
		case ADD_CHILD: {
			reverseCmd.setType(UNDO_ADD_CHILD);
			// value is the row number as an Integer.
			int row = (Integer) value;
			oldValue = new UndoConfig(control.gex.addChild(row), value);

			break;
		}
		case UNDO_ADD_CHILD: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ADD_CHILD);
			break;
		}
		case SPLIT_MASTER: {
			reverseCmd.setType(UNDO_SPLIT_MASTER);
			int row = (Integer) value;
			oldValue = new UndoConfig(control.gex.removeLevel(row), value);
			break;
		}
		case UNDO_SPLIT_MASTER: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(SPLIT_MASTER);
			break;
		}
		// value is {start row, count}. After the insertion, initRowProperty copies row sr+count
		// onto rows sr to sr+count-1. For example, sr=5 and count=2 copy row 7's height, notes,
		// type and cell formats onto rows 5 and 6.
		case INSERT_SLAVE: {
			reverseCmd.setType(UNDO_INSERT_SLAVE);
			int[] rows = (int[])value;
			
			int sr = rows[0];
			int count = rows[1];
			oldValue = new UndoConfig(control.gex.insertSlaveBeforeRow(sr, count), value);
			initRowProperty(sr+count, sr, sr+count-1);
			break;
		}
		case UNDO_INSERT_SLAVE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(INSERT_SLAVE);
			break;
		}
		case ADD_SLAVE: {
			reverseCmd.setType(UNDO_ADD_SLAVE);
			int[] rows = (int[])value;
			int sr = rows[0];
			int count = rows[1];
			oldValue = new UndoConfig(control.gex.insertSlaveAfterRow(sr, count), value);
			// The template is row sr and the targets follow it. For example, sr=5 and count=2 copy
			// row 5's properties onto rows 6 and 7.
			initRowProperty(sr, sr+1, sr+count);
			break;
		}
		case UNDO_ADD_SLAVE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ADD_SLAVE);
			break;
		}
		case ADD_SLAVE_AFTERSUB: {
			reverseCmd.setType(UNDO_ADD_SLAVE_AFTERSUB);
			int[] rows = (int[])value;
			oldValue = new UndoConfig(control.gex.insertSlaveAfterSub(rows[0], rows[1]), value);
		
			break;
		}
		case UNDO_ADD_SLAVE_AFTERSUB: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ADD_SLAVE_AFTERSUB);
			break;
		}
		case REMOVE_SLAVE: {
			reverseCmd.setType(UNDO_REMOVE_SLAVE);
			int row = (Integer) value;
			oldValue = new UndoConfig(control.gex.removeSlave(row), value);
			break;
		}
		case UNDO_REMOVE_SLAVE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(REMOVE_SLAVE);
			break;
		}
		case CLONE_SLAVE: {
			reverseCmd.setType(UNDO_CLONE_SLAVE);
			int row = (Integer) value;
			oldValue = new UndoConfig(control.gex.duplicatePiece(row), 
					value);
			break;
		}
		case UNDO_CLONE_SLAVE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(CLONE_SLAVE);
			break;
		}
		case SLAVE_EXCHANGE: {
			reverseCmd.setType(UNDO_SLAVE_EXCHANGE);
			int[] rows = (int[])value;
			// The row cell is taken before the exchange, so selectRowCell can find where it ended
			// up by identity. With no end cell, the selection covers that one row.
			CalcRowCell rc = control.gex.getCalcRowCell(rows[0]);
			oldValue = new UndoConfig(control.gex.exchangeSlave(rows[0], rows[1]), value);
			selectedAreas = selectRowCell(rc, null, rect);
			break;
		}
		case UNDO_SLAVE_EXCHANGE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(SLAVE_EXCHANGE);
			break;
		}
		// value is the CellSelection being pasted, and the target comes from the editor's first
		// selected area.
		case PASTE_CELL: {
			CellSelection cs = (CellSelection)value;
			Area area = control.getSelectedArea(0);
			GexEditor editor = ControlUtils.extractGexEditor(control);
			// When the target is a single cell, or a single whole row or whole column picked in
			// the same select state as the source, the paste area grows to rect's extent instead.
			if (area.getEndRow() == area.getBeginRow() &&
				area.getBeginCol() == area.getEndCol()) {
				area = new Area(rect.getBeginRow(), rect.getBeginCol(),
								rect.getBeginRow() + rect.getRowCount() - 1,
								rect.getBeginCol() + rect.getColCount() - 1);
			}
			//选择状态 3:整行选中 4:整列选中
			else if((editor.getSelectState() == cs.selectState)
				&& ((editor.getSelectState() == 3 &&
				editor.selectedRows.size() == 1) ||
				(editor.getSelectState() == 4 &&
				editor.selectedCols.size() == 1))) {
				area = new Area(rect.getBeginRow(), rect.getBeginCol(),
								rect.getBeginRow() + rect.getRowCount() - 1,
								rect.getBeginCol() + rect.getColCount() - 1);
			}
			
			CellSetParser parser = new CellSetParser(control.gex);
			// rc and cc count only the visible rows and columns of the area within the sheet. For
			// example, rows 3 to 6 with row 4 hidden give rc=3. The snapshot rect uses these
			// counts from rect's begin cell.
			int rc = 0;
			int cc = 0;
			for (int r = area.getBeginRow(); r <= area.getEndRow() && r <= parser.getRowCount(); r++) {
				if (control.isRowVisible(r, false)) rc++;
			}
			for (int c = area.getBeginCol(); c <= area.getEndCol(); c++) {
				if (c <= parser.getColCount() && parser.isColVisible(c)) cc++;
			}
			
			CellRect realRect = new CellRect(rect.getBeginRow(),
											rect.getBeginCol(),
											rc, 
											cc);
			// Snapshot of the cells about to be overwritten, kept so that UNDO_PASTE_CELL can
			// write them back.
			Matrix oldMatrix = getMatrixCells(control.gex, realRect);
			CellSelection oldCs = new CellSelection(oldMatrix,
									 				realRect,
													cs.srcCellSet,
													cs.isCopyValue());
			// rn and cn start at -1 and go up once for each visible row or column, so the first
			// visible target maps to source index 0.
			int rn = -1;
			int startRow = area.getBeginRow();
			Band band = control.gex.getBand(startRow);
			boolean colSelected = cs.selectState == 4;
			// Unless whole columns are pasted, the paste stops at the end of the band that holds
			// the start row.
			int endRow = colSelected ? area.getEndRow() : Math.min(area.getEndRow(), band.getEndRow());
			int level = control.gex.getCalcRowCell(startRow).getLevel();
			ArrayList undoCells = new ArrayList();
			try{
			rowLoop:
			for (int row = startRow; row <= endRow && row <= parser.getRowCount(); row++) {
				if (!control.isRowVisible(row, false)) continue;
				int tmpLevel = control.gex.getCalcRowCell(row).getLevel();
				// A row at a different level from the start row ends the paste, except when whole
				// columns are pasted.
				if (level != tmpLevel && !colSelected) break;
				rn++;
				int cn = -1;
				for (int col = area.getBeginCol(); col <= area.getEndCol() && col <= parser.getColCount(); col++) {
					if (!parser.isColVisible(col)) continue;
					cn++;
					// Indices wrap modulo rect's row and column counts, so a larger target repeats
					// the source. With a row count of 2, visible rows 0 to 4 read matrix rows
					// 0,1,0,1,0.
					CalcNormalCell cell = (CalcNormalCell)cs.matrix.get(rn % rect.getRowCount(), cn % rect.getColCount());
					CalcNormalCell tarCell = parser.getCell(row, col);
					NormalCell srcCell = cell.getSourceCell();
					// The offsets are the distance from the copied cell's source position to the
					// target's. For example, source row 3, column 2 pasted at source row 7, column
					// 4 gives offsets 4 and 2, by which adjustCell shifts the clone's references.
					int rowOff = control.gex.getCalcRowCell(row).getSourceRow() - srcCell.getRow();
					int colOff = ((CalcColCell)control.gex.getColCell(col)).getSourceCol() - srcCell.getCol();
					NormalCell cloneSrcCell = (NormalCell)srcCell.deepClone();
					control.gex.getDataCalc().adjustCell(cloneSrcCell, rowOff, colOff);
					NormalCell tarSrcCell = tarCell.getSourceCell();
					// The clone keeps its main cell flag only if the target band has no main cell,
					// or if it is pasted onto its own column in the same source row of this cell
					// set.
					if(cloneSrcCell.isMainCell()){
						DataCalc dc = control.gex.getDataCalc();
						int sr = dc.getBand(tarSrcCell.getRow()).getStartRow();
						//有主格范围才需要改主格子
						if(dc.getBandStruct(sr).getMainCell()!=null){
							//单元格自复制时不能改主格子
							boolean isHomoCell = false;
							if(cs.srcCellSet == control.gex &&
								tarSrcCell.getRow() == srcCell.getRow() &&
								cell.getCol() == tarCell.getCol()){
								isHomoCell = true;
							}
							if(!isHomoCell){
								cloneSrcCell.setMainCell(false);
							}
						}
					}
					String exp = cloneSrcCell.getExpString();
					if (StringUtils.isValidString(exp)) {
						// The target's sibling cells (same column, sibling rows, target included)
						// are snapshotted into undoCells once each, so undo can restore the cells
						// that share the expression.
						ArrayList cells = setCellExp(tarCell, exp, true, true);
						if(cells!=null){
							for(int i=0; i<cells.size(); i++){
								CalcNormalCell tmp = (CalcNormalCell)cells.get(i);
								// containsCell matches by position, so each cell is recorded once
								// and the earliest snapshot is kept. That is the state from before
								// this paste touched it.
								if(!containsCell(undoCells, tmp)) {
									undoCells.add(tmp);
								}
							}
						}
					}
					else {
						// This branch is used only when the cell has no usable expression. A null
						// value leaves the target's value as it was.
						Object val = cell.getValue(false);
						if (val != null) {
							tarCell.setRealValue(val);
							if (cell.isHaveValPrefix())
								tarCell.setHaveValPrefix(true);
						}
					}
					// set() copies the clone's cell set and coordinates as well, so the target's
					// own cell set, row and column are saved first and put back afterwards.
					ICellSet tmpCellSet = tarSrcCell.getCellSet();
					int tmpRow = tarSrcCell.getRow();
					int tmpCol = tarSrcCell.getCol();
					tarSrcCell.set(cloneSrcCell);
					tarSrcCell.setCellSet(tmpCellSet);
					tarSrcCell.setRow(tmpRow);
					tarSrcCell.setCol(tmpCol);
					tarSrcCell.prepareCalculate();
					// The independent part of the cell is copied as a separate deep clone and
					// prepared for calculation.
					if (cell.isIndependentCell()) {
						tarCell.setIndependentCell(true);
						tarCell.getIndependentCell().set((NormalCell)cell.getIndependentCell().deepClone());
						tarCell.getIndependentCell().prepareCalculate();
					}
					// A merge that would run past the sheet is dropped to 1x1. For example, row 9
					// with 3 merged rows in a 10-row sheet reaches row 11. A failed mergeRect
					// stops the whole paste.
					if (cell.getRowMergedCount() > 1 || cell.getColMergedCount() > 1) {
						if (tarCell.getRow() + cell.getRowMergedCount()
							- 1 > parser.getRowCount()
							|| tarCell.getCol() + cell.getColMergedCount() - 1 > parser.getColCount()) {
							tarCell.setRowMergedCount(1);
							tarCell.setColMergedCount(1);
						}
						else {
							Vector rects = new Vector();
							rects.add(new CellRect(tarCell.getRow(), tarCell
									.getCol(), cell.getRowMergedCount(), cell
									.getColMergedCount()));
							if(!editor.mergeRect(rects, true)){
								break rowLoop;
							}
							control.adjustMergedAreas(tarCell.getRow(), tarCell.getCol(),
											cell.getRowMergedCount(), cell.getColMergedCount());
						}
					}
				}
			}
			} finally {
				// This runs even after an early break or an exception, so the undo data always
				// holds the old-cell snapshot and the sibling snapshots, and rect narrows to the
				// visible-cell rect.
				rect = realRect;
				Vector v = new Vector();
				v.add(oldCs);
				v.add(undoCells);
				oldValue = v;
				control.resetMergedAreas();
				reverseCmd.setType(UNDO_PASTE_CELL);
			} 
			
			break;
		}
		// Writes the saved matrix back over its rect, after snapshotting what is there now. The
		// reverse type is UNDO_PASTE_CELL again, so undo and redo are the same swap.
		case UNDO_PASTE_CELL: {
			CellSetParser parser = new CellSetParser(control.gex);
			Vector v = (Vector) value;
			CellSelection cs = (CellSelection)v.get(0);
			ArrayList undoCells = (ArrayList)v.get(1);
			
			Matrix oldMatrix = getMatrixCells(control.gex, cs.rect);
			rect = cs.rect;
			Matrix newMatrix = cs.matrix;

			v = new Vector();
			v.add(new CellSelection(oldMatrix, rect, cs.srcCellSet));
			
			// row and col are offsets from rect's begin cell that skip hidden rows and columns, so
			// r and c index the matrix of visible cells that getMatrixCells built.
			int row = 0, col;
			for (int r = 0; r < rect.getRowCount(); r++) {
				while(!control.isRowVisible(rect.getBeginRow()+row, true)){
					row++;
				}
				col = 0;
				for (int c = 0; c < rect.getColCount(); c++) {
					while(!parser.isColVisible(rect.getBeginCol()+col)){
						col++;
					}
					CalcNormalCell cell = (CalcNormalCell)newMatrix.get(r, c);
					CalcNormalCell targetCell = control.gex.getCalcCell(rect.getBeginRow() + row, rect.getBeginCol() + col);
					NormalCell targetSrcCell = targetCell.getSourceCell();
					int tmpRow = targetSrcCell.getRow();
					int tmpCol = targetSrcCell.getCol();
					ICellSet tmpCellSet = targetSrcCell.getCellSet();
					
					// The whole saved cell is copied over the target, then the source cell's cell
					// set, row and column are restored, as in the paste.
					targetCell.set(cell, true);
					
					targetSrcCell.setCellSet(tmpCellSet);
					targetSrcCell.setRow(tmpRow);
					targetSrcCell.setCol(tmpCol);
					
					String exp = cell.getExpString();
					if (!StringUtils.isValidString(exp)) {
						Object val = cell.getValue(false);
						if (val != null) {
							targetCell.setRealValue(val);
							if (cell.isHaveValPrefix())
								targetCell.setHaveValPrefix(true);
						}
					}
					col++;
				}
				row++;
			}
			//用于新增非独立公式的undoCells 
			if(undoCells!=null) {
				// Swaps the saved sibling cells back in and keeps their current state for the next
				// swap.
				undoCells = undoSetCellExp(control.gex, undoCells);
				v.add(undoCells);
			}
			oldValue = v;
			reverseCmd.setType(UNDO_PASTE_CELL);
			break;
		}
		// Pastes a cut selection. Unlike PASTE_CELL, the source matrix is not repeated: the target
		// is limited to the matrix size, the sheet size and the visible rows and columns.
		case PASTE_CUT_CELL: {
			CellSelection cs = (CellSelection)value;
			GexEditor editor = ControlUtils.extractGexEditor(control);
			CellSetParser parser = new CellSetParser(control.gex);
			Area toArea = control.getSelectedArea(0);
			Matrix fromMatrix = cs.matrix;
			int startRow = toArea.getBeginRow();
			int rc = fromMatrix.getRowSize();
			int endRow = startRow + rc - 1;
			// For example, a 4-row matrix pasted at row 18 of a 20-row sheet covers rows 18 to 20,
			// and rc then counts the visible ones among them.
			endRow = Math.min(parser.getRowCount(), endRow);
			rc = 0;
			int cc = 0;
			for (int r = startRow; r <= endRow; r++) {
				if(control.isRowVisible(r, true)) rc++;
			}
			int startCol = toArea.getBeginCol();
			int colCount = fromMatrix.getColSize();
			int endCol = startCol + colCount - 1;
			endCol = Math.min(parser.getColCount(), endCol);
			
			for (int c = startCol; c <= endCol; c++) {
				if (parser.isColVisible(c)) cc++;
			}
			CellRect toRect = new CellRect(
						rect.getBeginRow(), rect.getBeginCol(), rc, cc);
			Matrix toMatrix = getMatrixCells(control.gex, toRect);
			CalcCellSet fromCellSet = (CalcCellSet)cs.srcCellSet;
			Area fromArea = cs.getSelectArea();
			CellSelection toCS = new CellSelection(
					toMatrix, toRect, fromCellSet, cs.isCopyValue());
			toCS.setCutStatus();
			Band band = control.gex.getBand(startRow);
			boolean colSelected = cs.selectState == 4;
			// Unless whole columns are pasted, the rows stop at the end of the start row's band.
			if(!colSelected) {
				endRow = Math.min(endRow, band.getEndRow());
			}
			int level = control.gex.getCalcRowCell(startRow).getLevel();
			ArrayList<CalcNormalCell> pasteCells = new ArrayList<CalcNormalCell>();
			ArrayList<CalcNormalCell> clearCells = new ArrayList<CalcNormalCell>();
			ArrayList<CellLocation> cutSelfCells = new ArrayList<CellLocation>();
			ArrayList<CellLocation> pastedLocs = new ArrayList<CellLocation>();
			// adjustReference below rewrites references all over the sheet: the cells with an expression are
			// snapshotted first and restored last on undo.
			ArrayList<CalcNormalCell> refCells = new ArrayList<CalcNormalCell>();
			// The condition in the loop header means the sheet-wide snapshot is taken only when
			// cutting within this cell set.
			for (int r = 1; cs.srcCellSet == control.gex && r <= control.gex.getRowCount(); r++) {
				for (int c = 1; c <= control.gex.getColCount(); c++) {
					CalcNormalCell cell = control.gex.getCalcCell(r, c);
					if (cell != null && cell.getSourceCell().getExpString() != null) {
						refCells.add(GMGex.cloneCell(cell));
					}
				}
			}
			int rowIndex = -1, colIndex;
			try{
				rowLoop:
				for (int row = startRow; row <= endRow; row++) {
					if (!control.isRowVisible(row, false))
						continue;
					int tmpLevel = control.gex.getCalcRowCell(row).getLevel();
					if (level != tmpLevel && !colSelected)
						break;
					rowIndex++;
					// rowIndex and colIndex index the source matrix by visible target cells. Once
					// the matrix runs out in either direction, the loop stops.
					if(rowIndex >= fromMatrix.getRowSize()) break;
					colIndex = -1;
					for (int col = startCol; col <= endCol; col++) {
						if (!parser.isColVisible(col))
							continue;
						colIndex++;
						if(colIndex >= fromMatrix.getColSize()) break;
						
						CalcNormalCell fromCell = (CalcNormalCell)fromMatrix.get(rowIndex, colIndex);
						CalcNormalCell toCell = parser.getCell(row, col);
						// Snapshot of the target before any change, which undo restores.
						pasteCells.add(GMGex.cloneCell(toCell));
						NormalCell fromSrcCell = fromCell.getSourceCell();
						NormalCell cloneFromSrcCell = (NormalCell) fromSrcCell
								.deepClone();
						NormalCell toSrcCell = toCell.getSourceCell();
						if (cloneFromSrcCell.isMainCell()) {
							DataCalc dc = control.gex.getDataCalc();
							int sr = dc.getBand(toSrcCell.getRow())
									.getStartRow();
							//有主格范围才需要改主格子
							if (dc.getBandStruct(sr).getMainCell() != null) {
								//单元格自复制时不能改主格子
								boolean isHomoCell = false;
								if (cs.srcCellSet == control.gex
										&& toSrcCell.getRow() == fromSrcCell
												.getRow()
										&& fromCell.getCol() == toCell.getCol()) {
									isHomoCell = true;
								}
								if (!isHomoCell) {
									cloneFromSrcCell.setMainCell(false);
								}
							}
						}
						// A self-cut puts a cell onto its own position in this cell set. In that
						// case the expression is not set again, and the value branch is used.
						boolean isSelfCut = fromCellSet == control.gex && 
								(fromSrcCell.getRow() == toSrcCell.getRow() && 
								fromSrcCell.getCol() == toSrcCell.getCol());
						String exp = cloneFromSrcCell.getExpString();
						if (StringUtils.isValidString(exp) && !isSelfCut) {
							// containSelf is false because the target was already recorded above.
							// Only its sibling rows are added here.
							ArrayList cells = setCellExp(toCell, exp, false, true);
							if (cells != null) {
								for (int i = 0; i < cells.size(); i++) {
									CalcNormalCell tmp = (CalcNormalCell) cells
											.get(i);
									if (!containsCell(pasteCells, tmp))
										pasteCells.add(tmp);
								}
							}
						}
						else {
							Object val = fromCell.getValue(false);
							if (val != null) {
								toCell.setRealValue(val);
								if (fromCell.isHaveValPrefix())
									toCell.setHaveValPrefix(true);
							}
						}
						// Self-cut positions are remembered so the clearing pass removes only
						// their value. Pasted positions in this cell set are remembered so they
						// are not cleared at all.
						if(isSelfCut) cutSelfCells.add(new CellLocation(
								fromCell.getRow(), fromCell.getCol()));
						if(fromCellSet == control.gex) pastedLocs.add(new CellLocation(
								toCell.getRow(), toCell.getCol()));
						ICellSet tmpCellSet = toSrcCell.getCellSet();
						int tmpRow = toSrcCell.getRow();
						int tmpCol = toSrcCell.getCol();

						toSrcCell.set(cloneFromSrcCell);

						toSrcCell.setCellSet(tmpCellSet);
						toSrcCell.setRow(tmpRow);
						toSrcCell.setCol(tmpCol);
						toSrcCell.prepareCalculate();
						if (fromCell.isIndependentCell()) {
							toCell.setIndependentCell(true);
							toCell.getIndependentCell().set(
									(NormalCell) fromCell.getIndependentCell()
											.deepClone());
							toCell.getIndependentCell().prepareCalculate();
						}
						// Within one cell set, references to the source position are rewritten to
						// the target position.
						if(cs.srcCellSet == control.gex) {
							CalcCellSet srcCs = (CalcCellSet)cs.srcCellSet;
							srcCs.getDataCalc().adjustReference(
									new CellLocation(fromSrcCell.getRow(), fromSrcCell.getCol()),
									new CellLocation(toSrcCell.getRow(), toSrcCell.getCol()));
						}
						
						if (fromCell.getRowMergedCount() > 1
								|| fromCell.getColMergedCount() > 1) {
							if (toCell.getRow()
									+ fromCell.getRowMergedCount() - 1 > parser
									.getRowCount()
									|| toCell.getCol()
											+ fromCell.getColMergedCount() - 1 > parser
											.getColCount()) {
								toCell.setRowMergedCount(1);
								toCell.setColMergedCount(1);
							} else {
								Vector rects = new Vector();
								rects.add(new CellRect(toCell.getRow(), toCell
										.getCol(), fromCell.getRowMergedCount(),
										fromCell.getColMergedCount()));
								if (!editor.mergeRect(rects, true)) {
									break rowLoop;
								}
								control.adjustMergedAreas(toCell.getRow(), toCell.getCol(),
												fromCell.getRowMergedCount(), fromCell.getColMergedCount());
							}
						}
					}
				}
				// The source is cleared only after every paste is done. Source cells that were
				// pasted over in this cell set are skipped, and other cells recorded in
				// cutSelfCells keep their newly pasted content and lose only their value.
				for (int r = fromArea.getBeginRow(); r <= fromArea.getEndRow(); r++) {
					for (int c = fromArea.getBeginCol(); c <= fromArea.getEndCol(); c++) {
						CalcNormalCell fromCell = fromCellSet.getCalcCell(r, c);
						if(containsCellLocation(pastedLocs, fromCell)) continue;
						// For a non-independent cell with an expression, the cells of every
						// sibling row in that column are snapshotted. Otherwise only the cell
						// itself is.
						if(!fromCell.isIndependentCell() && StringUtils.isValidString(fromCell.getExpString())) {
							int[] rows = fromCellSet.getSiblingRows(r);
							for(int i=0; i<rows.length; i++) {
								CalcNormalCell sCell = fromCellSet.getCalcCell(rows[i], c);
								if(!containsCell(clearCells, sCell)) clearCells.add(GMGex.cloneCell(sCell));
							}
						}
						else if(!containsCell(clearCells, fromCell)) clearCells.add(GMGex.cloneCell(fromCell));
						// initCell resets expressions, value, format, styles and borders to the
						// defaults of a new BaseCell.
						if(!containsCellLocation(cutSelfCells, fromCell)) initCell(fromCell);
						else {
							fromCell.setRealValue(null);
							fromCell.setHaveValPrefix(false);
						}
					}
				}
			} finally {
				// Undo layout: [source cell set, cleared cells, this cell set, pasted cells
				// followed by reference snapshots]. The selection moves to the pasted rect.
				rect = toRect;
				selectedAreas.clear();
				selectedAreas.add(rect.getArea());
				Vector v = new Vector();
				v.add(cs.srcCellSet);
				v.add(clearCells);
				v.add(control.gex);
				pasteCells.addAll(refCells);
				v.add(pasteCells);
				oldValue = v;
				control.resetMergedAreas();
				reverseCmd.setType(UNDO_PASTE_CUT_CELL);
			}
			break;
		}
		// Restores the source cells first, then the target cells. When both are the same cell set,
		// the target snapshots are written last on any shared cells. The slots receive the current
		// snapshots, so the same-type reverse swaps them back.
		case UNDO_PASTE_CUT_CELL: {
			Vector v = (Vector) value;
			CalcCellSet srcCs = (CalcCellSet)v.get(0);
			ArrayList<CalcNormalCell> clearCells = (ArrayList<CalcNormalCell>)v.get(1);
			
			CalcCellSet toCs = (CalcCellSet)v.get(2);
			ArrayList<CalcNormalCell> pasteCells = (ArrayList<CalcNormalCell>)v.get(3);
			if(clearCells!=null) clearCells = undoPasteCells(srcCs, clearCells);
			else clearCells = new ArrayList<CalcNormalCell>();
			if(pasteCells!=null) pasteCells = undoPasteCells(toCs, pasteCells);
			else pasteCells = new ArrayList<CalcNormalCell>();
			v.set(1, clearCells);
			v.set(3, pasteCells);
			oldValue = v;
			reverseCmd.setType(UNDO_PASTE_CUT_CELL);
			break;
		}
		case INSERT_COL: {
			reverseCmd.setType(UNDO_INSERT_COL);
			int col = rect.getBeginCol();
			int colCount = rect.getColCount();
			
			// Inserts colCount columns at rect's begin column. Column col+colCount is then copied
			// onto the new ones. For example, col 3 and count 2 copy column 5 onto columns 3 and
			// 4.
			oldValue = new UndoConfig(control.gex.insertCol(col, colCount), value);
			initColProperty(col + colCount, col, col + colCount - 1);
			break;
		}
		case UNDO_INSERT_COL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(INSERT_COL);
			break;
		}
		case ADD_COL: {
			reverseCmd.setType(UNDO_ADD_COL);
			int colCount2 = control.gex.getColCount();
			boolean isAdd = false;
			int count;
			int startCol;
			// With no rect, or when rect reaches the last column, columns are appended with
			// addCol. Otherwise they are inserted after rect's end column. For example, with 10
			// columns and rect on columns 4 to 5, two columns are inserted at column 6.
			if(rect==null){
				count = 1;
				startCol = colCount2+1;
				isAdd = true;
			}else {
				count = rect.getColCount();
				if(rect.getEndCol()==control.gex.getColCount()) {
					startCol = colCount2+1;
					isAdd = true;
				}
				else startCol = rect.getEndCol()+1;
			}
			if(isAdd) {
				oldValue = new UndoConfig(control.gex.addCol(count), value);
			}
			else {
				oldValue = new UndoConfig(control.gex.insertCol(startCol, count), value);
			}
			// The new columns take rect's begin column as template. Nothing is copied when rect is
			// null.
			if(rect!=null) {
				initColProperty(rect.getBeginCol(), startCol, startCol + count - 1);
			}
			break;
		}
		case UNDO_ADD_COL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ADD_COL);
			break;
		}
		case REMOVE_COL: {
			reverseCmd.setType(UNDO_REMOVE_COL);
			int col = rect.getBeginCol();
			int colCount = rect.getColCount();
			
			oldValue = new UndoConfig(control.gex.removeCol(col, colCount), value);
			// The column at the removed position is selected, or the one to its left when that
			// position equals the new column count. Nothing is selected when the result is 0.
			selectedAreas.clear();
			int selectCol = col;
			if(selectCol==control.gex.getColCount()) {
				selectCol--;
			}
			if(selectCol>0){
				selectedAreas.add(
					new Area(rect.getBeginRow(), selectCol, 
						rect.getEndRow(), selectCol));
				GexEditor editor = ControlUtils.extractGexEditor(control);
				editor.setScrollMode((byte) 2);
			}
			break;
		}
		case UNDO_REMOVE_COL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(REMOVE_COL);
			break;
		}
		case MOVE_COL: {
			reverseCmd.setType(UNDO_MOVE_COL);
			int col = rect.getBeginCol();
			boolean moveLeft = ((Boolean) value).booleanValue();
			// Moving right is done by moving the next column left. For example, rect on column 4
			// moving right calls moveColLeft(5), and the selection follows to column 5.
			if (!moveLeft) {
				col++;
			}
			oldValue = new UndoConfig(control.gex.moveColLeft(col), value);
			selectedAreas.clear();
			int toCol = moveLeft ? rect.getBeginCol() - 1 : rect.getBeginCol() + 1;
			selectedAreas.add(new Area(rect.getBeginRow(), toCol, 
				rect.getEndRow(), toCol));
			GexEditor editor = ControlUtils.extractGexEditor(control);
			editor.setScrollMode((byte) 2);
			break;
		}
		case UNDO_MOVE_COL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(MOVE_COL);
			break;
		}
		case INSERT_PEERCOL: {
			reverseCmd.setType(UNDO_INSERT_PEERCOL);
			int col = rect.getBeginCol();
			int rowCount = rect.getRowCount();
			// Lists every row that rect spans. For example, rows 3 to 5 give {3,4,5}.
			int[] rows = new int[rowCount];
			for(int i=0; i<rowCount; i++) {
				rows[i] = rect.getBeginRow() + i;
			}
			oldValue = new UndoConfig(control.gex.insertColInRow(rows, col), value);
			break;
		}
		case UNDO_INSERT_PEERCOL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(INSERT_PEERCOL);
			break;
		}
		case REMOVE_PEERCOL: {
			reverseCmd.setType(UNDO_REMOVE_PEERCOL);
			int col = rect.getBeginCol();
			int colCount = rect.getColCount();
			int rowCount = rect.getRowCount();
			// Same row list as INSERT_PEERCOL, here with rect's column count.
			int[] rows = new int[rowCount];
			for(int i=0; i<rowCount; i++) {
				rows[i] = rect.getBeginRow() + i;
			}
			oldValue = new UndoConfig(control.gex.removeColInRow(rows, col, colCount), value);
			selectedAreas.clear();
			selectedAreas.add(rect.getArea());
			break;
		}
		case UNDO_REMOVE_PEERCOL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(REMOVE_PEERCOL);
			break;
		}
		case VIEW_LEVEL: {
			reverseCmd.setType(UNDO_VIEW_LEVEL);
			// value is the level, as an Integer, passed to hideSub.
			int viewLevel = (Integer) value;
			oldValue = new UndoConfig(control.gex.hideSub(viewLevel), value);
			break;
		}
		case UNDO_VIEW_LEVEL: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(VIEW_LEVEL);
			break;
		}
		case INSERT_SUB_BAND: {
			reverseCmd.setType(UNDO_INSERT_SUB_BAND);
			int row = (Integer) value;
			oldValue = new UndoConfig(control.gex.insertSubData(row), value);
			
			break;
		}
		case UNDO_INSERT_SUB_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(INSERT_SUB_BAND);
			break;
		}
		case INSERT_BAND: {
			reverseCmd.setType(UNDO_INSERT_BAND);
			int[] rows = (int[])value;
			// INSERT_BAND and ADD_BAND call insertData with the same int[] inputs and differ only
			// in the boolean argument, true here.
			oldValue = new UndoConfig(control.gex.insertData(rows[0], rows[1], true), value);
			break;
		}
		case UNDO_INSERT_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(INSERT_BAND);
			break;
		}
		case ADD_BAND: {
			reverseCmd.setType(UNDO_ADD_BAND);
			int[] rows = (int[])value;
			oldValue = new UndoConfig(control.gex.insertData(rows[0], rows[1], false), value);
			break;
		}
		case UNDO_ADD_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ADD_BAND);
			break;
		}
		case REMOVE_BAND: {
			reverseCmd.setType(UNDO_REMOVE_BAND);
			int[] rows = (int[])value;
			oldValue = new UndoConfig(control.gex.removeData(rows[0], rows[1]), value);
			break;
		}
		case UNDO_REMOVE_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(REMOVE_BAND);
			break;
		}
		case MERGE_BAND: {
			reverseCmd.setType(UNDO_MERGE_BAND);
			int[] rows = (int[])value;
			oldValue = new UndoConfig(control.gex.mergeData(rows[0], rows[1]), value);
			break;
		}
		case UNDO_MERGE_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(MERGE_BAND);
			break;
		}
		case EXCHANGE_BAND: {
			reverseCmd.setType(UNDO_EXCHANGE_BAND);
			Map map = (Map)value;
			// ROWS holds the three row numbers for moveDataTo. The row cells at rect's top and
			// bottom are taken first, so selectRowCell can find them by identity after the move.
			int[] rows = (int[])map.get(ROWS);
			boolean isUp = ((Boolean)map.get(IS_UP)).booleanValue();
			int br = rect.getBeginRow();
			int er = rect.getEndRow();
			CalcRowCell brc = control.gex.getCalcRowCell(br);
			CalcRowCell erc = control.gex.getCalcRowCell(er);
			oldValue = new UndoConfig(control.gex.moveDataTo(rows[0], rows[1], rows[2]), value);
			selectedAreas = selectRowCell(brc, erc, rect);
			break;
		}
		case UNDO_EXCHANGE_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(EXCHANGE_BAND);
			break;
		}
		case CLONE_BAND: {
			reverseCmd.setType(UNDO_CLONE_BAND);
			int[] rows = (int[])value;
			// The three row numbers go to copyDataTo, with false as its last argument.
			oldValue = new UndoConfig(control.gex.copyDataTo(rows[0], rows[1], rows[2], false), value);
			break;
		}
		case UNDO_CLONE_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(CLONE_BAND);
			break;
		}
		case PASTE_BAND: {
			reverseCmd.setType(UNDO_PASTE_BAND);
			Map map = (Map)value;
			// Copies rows from another cell set, named under SRC_CELLSET. ROW holds an int[] with
			// the start and end rows, and TAR_ROW and IS_UP give the destination.
			CalcCellSet srcCs = (CalcCellSet)map.get(SRC_CELLSET);
			int[] rows = (int[])map.get(ROW);
			int tarRow = (Integer)map.get(TAR_ROW);
			boolean isUp = (Boolean)map.get(IS_UP);
			
			oldValue = new UndoConfig(control.gex.copyDataTo(srcCs, rows[0], rows[1], tarRow, isUp), value);
			break;
		}
		case UNDO_PASTE_BAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(PASTE_BAND);
			break;
		}
		case PASTE_ROOT: {
			reverseCmd.setType(UNDO_PASTE_ROOT);
			Map map = (Map)value;
			int rowCount2 = control.gex.getRowCount();
			// The level of the last row is read before the copy. The copied records are taken to
			// be the last endRow-row+1 rows, moved up one when that level was 0. For example,
			// after 3 rows the sheet has 20 rows, giving 18 to 20, or 17 to 19.
			int lastLevel = control.gex.getRowLevel(rowCount2);
			
			int row = (Integer)map.get(ROW);
			int endRow = (Integer)map.get(END_ROW);
			oldValue = new UndoConfig(control.gex.copyRecordToRoot(row, endRow), value);
			int copyCount = endRow-row+1;
			rowCount2 = control.gex.getRowCount();
			int br = rowCount2 - copyCount + 1;
			int er = rowCount2;
			
			if(lastLevel==0) {
				br--;
				er--;
			}
			selectedAreas = selectRowCell(
				control.gex.getCalcRowCell(br), 
				control.gex.getCalcRowCell(er), 
				rect);
			break;
		}
		case UNDO_PASTE_ROOT: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(PASTE_ROOT);
			break;
		}
		case HOMOCELL_INSERT: {
			reverseCmd.setType(UNDO_HOMOCELL_INSERT);
			Map map = (Map)value;
			CalcNormalCell[] cells = (CalcNormalCell[])map.get(CELL);
			int endRow = (Integer)map.get(END_ROW);
			// value maps CELL to the cell array and END_ROW to the end row.
			oldValue = new UndoConfig(control.gex.insertHomocell(cells, endRow), value);
			break;
		}
		case UNDO_HOMOCELL_INSERT: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(HOMOCELL_INSERT);
			break;
		}
		case HOMOCELL_DELETE: {
			reverseCmd.setType(UNDO_HOMOCELL_DELETE);
			Map map = (Map)value;
			CalcNormalCell[] cells = (CalcNormalCell[])map.get(CELL);
			int endRow = (Integer)map.get(END_ROW);
			oldValue = new UndoConfig(control.gex.removeHomocell(cells, endRow), value);
			break;
		}
		case UNDO_HOMOCELL_DELETE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(HOMOCELL_DELETE);
			break;
		}
		case PASTE_DATA: {
			reverseCmd.setType(UNDO_PASTE_DATA);
			int row2 = rect.getBeginRow();
			int col2 = rect.getBeginCol();
			int endRow2 = rect.getEndRow();
			// A one-row rect extends the paste down to the last row of the sheet. The negation of
			// ConfigOptions.bSkapData is passed through as a flag.
			if(row2==endRow2) {
				endRow2 = control.gex.getRowCount();
			}
			Map map = (Map)value;
			Sequence table = (Sequence)map.get(TABLE);
			boolean isAddCol = (Boolean)map.get(IS_ADDCOL);
			boolean hasExp = (Boolean)map.get(HAS_EXP);
			oldValue = new UndoConfig(control.gex.pasteData(table, row2, endRow2, col2, isAddCol, !ConfigOptions.bSkapData, hasExp), value);
			break;
		}
		case UNDO_PASTE_DATA: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(PASTE_DATA);
			break;
		}
		case IMPORT_DATA: {
			reverseCmd.setType(UNDO_IMPORT_DATA);
			// Imports from rect's top-left cell. Unlike PASTE_DATA, no end row is passed.
			int row3 = rect.getBeginRow();
			int col3 = rect.getBeginCol();
			
			Map map = (Map)value;
			
			Sequence table = (Sequence)map.get(TABLE);
			boolean isAddCol = (Boolean)map.get(IS_ADDCOL);

			oldValue = new UndoConfig(control.gex.importData(table, row3, col3, isAddCol, !ConfigOptions.bSkapData), value);
			break;
		}
		case UNDO_IMPORT_DATA: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(IMPORT_DATA);
			break;
		}
		case EXPAND: {
			reverseCmd.setType(UNDO_EXPAND);
			HashMap parmMap = (HashMap)value;
			Object opt = parmMap.get(OPT);
			
			CalcNormalCell[] cells = (CalcNormalCell[])parmMap.get(CELL);
			Band band = (Band)parmMap.get(PARENT_BAND);
			
			UndoHandler handler;
			// A single cell uses the single-cell overload, which ignores OPT. Both overloads are
			// limited to the rows of the parent band.
			if(cells.length==1)
				handler = control.gex.expand(cells[0], band.getStartRow(), band.getEndRow());
			else
				handler = control.gex.expand(cells, band.getStartRow(), band.getEndRow(), opt==null?null:(String)opt);
			oldValue = new UndoConfig(
					handler, value);
			break;
		}
		case UNDO_EXPAND: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(EXPAND);
			break;
		}
		case GROUP: {
			reverseCmd.setType(UNDO_GROUP);
			// value is the cell array itself, not a map.
			CalcNormalCell[] cells = (CalcNormalCell[])value;
			UndoHandler handler = control.gex.group(cells);
			oldValue = new UndoConfig(
					handler, value);
			break;
		}
		case UNDO_GROUP: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(GROUP);
			break;
		}
		case GROUP_RE: {
			reverseCmd.setType(UNDO_GROUP_RE);
			HashMap parmMap = (HashMap)value;
			// Here OPT holds a Boolean, unlike the other cases, where it is an optional String.
			boolean isSort = (Boolean)parmMap.get(OPT);
			Band band = (Band)parmMap.get(PARENT_BAND);
			CalcNormalCell[] cells = (CalcNormalCell[])parmMap.get(CELLS);
			int br = band.getStartRow();
			int er = band.getEndRow();
			UndoHandler handler = control.gex.regroup(cells, br, er, isSort);
			oldValue = new UndoConfig(handler, value);
			break;
		}
		case UNDO_GROUP_RE: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(GROUP_RE);
			break;
		}
		case FILTER: {
			Map parmMap = (Map)value;
			int row = rect.getBeginRow();
			// Filters on rect's top-left cell within the parent band's rows. EXP and IS_HIDE come
			// from the map.
			CalcNormalCell cell = control.gex.getCalcCell(row, rect.getBeginCol());
			Band band = (Band)parmMap.get(PARENT_BAND);
			int br = band.getStartRow();
			int er = band.getEndRow();
			reverseCmd.setType(UNDO_FILTER);
			boolean isHide = (Boolean)parmMap.get(IS_HIDE);
			String exp = (String)parmMap.get(EXP);
			oldValue = new UndoConfig(control.gex.filter(cell, exp, br, er, isHide), value);
			break;
		}
		case UNDO_FILTER: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(FILTER);
			break;
		}
		case SORT: {
			reverseCmd.setType(UNDO_SORT);
			Map parmMap = (Map)value;
			// isDesc runs parallel to cells. A single cell uses the single-key overload with
			// isDesc[0]. LOCALE may be absent.
			CalcNormalCell[] cells = (CalcNormalCell[])parmMap.get(CELL);
			boolean[] isDesc = (boolean[])parmMap.get(IS_DESC);
			Band band = (Band)parmMap.get(PARENT_BAND);
			Object locale = parmMap.get(LOCALE);
			String sLocale = locale==null?null:(String)locale;
			int br = band.getStartRow();
			int er = band.getEndRow();
			int len = cells.length;
			UndoHandler handler;
			if(len==1)
				handler = control.gex.sort(cells[0], br, er, isDesc[0], sLocale);
			else
				handler = control.gex.sort(cells, br, er, isDesc, sLocale);
			oldValue = new UndoConfig(handler, value);
			break;
		}
		case UNDO_SORT: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(SORT);
			break;
		}
		case ALIGN: {
			reverseCmd.setType(UNDO_ALIGN);
			Map parmMap = (Map)value;
			Table table = (Table)parmMap.get(TABLE);
			Band band = (Band)parmMap.get(PARENT_BAND);
			Object opt = parmMap.get(OPT);
			// Aligns the given Table against rect's top-left cell within the parent band's rows.
			oldValue = new UndoConfig(control.gex.align(table, 
					control.gex.getCalcCell(rect.getBeginRow(), rect.getBeginCol()), 
					band.getStartRow(), band.getEndRow(), 
					(String)opt), value);
			break;
		}
		case UNDO_ALIGN: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(ALIGN);
			break;
		}
		case DISTINCT: {
			reverseCmd.setType(UNDO_DISTINCT);
			Map parmMap = (Map)value;
			int row = rect.getBeginRow();
			Band band = (Band)parmMap.get(PARENT_BAND);
			int br = band.getStartRow();
			int er = band.getEndRow();
			Object o = parmMap.get(OPT);
			// A missing OPT becomes a null option.
			String opt =  o==null?null:(String)o;
			UndoHandler handler = control.gex.distinct(control.gex.getCalcCell(row, rect.getBeginCol()), br, er, opt);
			oldValue = new UndoConfig(handler, value);
			break;
		}
		case UNDO_DISTINCT: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(DISTINCT);
			break;
		}
		case JOIN: {
			reverseCmd.setType(UNDO_JOIN);
			Map parmMap = (Map)value;
			CellSelection cs = (CellSelection)parmMap.get(CELL_SELECTION);
			CalcCellSet srcCellSet = (CalcCellSet)cs.srcCellSet;
			Object o = parmMap.get(OPT);
			String opt = o==null?null:(String)o;
			CalcNormalCell leftCell = control.gex.getCalcCell(rect.getBeginRow(), 
					rect.getBeginCol());
			// Turns the pasted selection's matrix into a 2D array that joins onto rect's top-left
			// cell.
			CalcNormalCell[][] rightCells = getMatrixCells(cs.matrix);
			oldValue = new UndoConfig(control.gex.joinCellSet(leftCell, 
					rightCells, opt), value);
			
			break;
		}
		case UNDO_JOIN: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(JOIN);
			break;
		}
		case UNOIN: {
			reverseCmd.setType(UNDO_UNOIN);
			Map parmMap = (Map)value;
			CellSelection cs = (CellSelection)parmMap.get(CELL_SELECTION);
			CalcCellSet srcCellSet = (CalcCellSet)cs.srcCellSet;
			Object o = parmMap.get(OPT);
			String opt = o==null?null:(String)o;
			CalcNormalCell leftCell = control.gex.getCalcCell(rect.getBeginRow(), 
					rect.getBeginCol());
			// Same inputs as JOIN, but calls unionCellSet.
			CalcNormalCell[][] rightCells = getMatrixCells(cs.matrix);
			oldValue = new UndoConfig(control.gex.unionCellSet(leftCell, 
					rightCells, opt), value);
			break;
		}
		case UNDO_UNOIN: {
			UndoConfig uc = (UndoConfig) value;
			uc.handler.undo();
			oldValue = uc.value;
			reverseCmd.setType(UNOIN);
			break;
		}
		case EXCHANGE_CELL: {
			reverseCmd.setType(UNDO_EXCHANGE_CELL);			
			List<NormalCell[]> exchangeCells = (List<NormalCell[]>)value;
			List<UndoConfig> ucList = new ArrayList<UndoConfig>();
			// Each pair in the list is exchanged in list order. Every UndoConfig holds the whole
			// list as its value.
			for(int i=0; i<exchangeCells.size(); i++){
				NormalCell[] cells2 = exchangeCells.get(i);
				ucList.add(new UndoConfig(control.gex.exchangeCell(cells2[0], cells2[1]), value));
			}
			oldValue = ucList;
			selectedAreas.clear();
			selectedAreas.add(rect.getArea());
			break;
		}
		case UNDO_EXCHANGE_CELL: {
			List<UndoConfig> ucList = (List)value;
			// The handlers are undone in the same order the exchanges were made. oldValue ends up
			// as the shared list, which lets EXCHANGE_CELL run again.
			for(UndoConfig undoConfig : ucList) {
				undoConfig.handler.undo();
				oldValue = undoConfig.value;
			}
			reverseCmd.setType(EXCHANGE_CELL);
			break;
		}
		case SET_PASSWORD:
			// Acts only when the application sheet is a SheetGex. Otherwise nothing changes and
			// the reverse carries a null value.
			if(GVGex.appSheet instanceof SheetGex) {
				reverseCmd.setType(SET_PASSWORD);
				SheetGex sheet = (SheetGex)GVGex.appSheet;
				oldValue = sheet.getPassword();
				sheet.setPassword(value==null ? null : (String)value);
			}
			break;
		case SET_CONST: {
			reverseCmd.setType(SET_CONST);
			// Reads the cell set from GVGex.gexEditor's component rather than from control.gex.
			CalcCellSet cellSet = GVGex.gexEditor.getComponent().gex;
			oldValue = cellSet.getParamList();
			cellSet.setParamList((ParamList)value);
			break;
		}
		case RESET_CELL: {
			reverseCmd.setType(UNDO_RESET_CELL);			
			// value is the live cell. A clone from before the reset is what undo writes back.
			CalcNormalCell cell = (CalcNormalCell)value;
			oldValue = GMGex.cloneCell(cell);
			cell.reset();
			break;
		}
		case UNDO_RESET_CELL: {
			reverseCmd.setType(RESET_CELL);
			CalcNormalCell cell = (CalcNormalCell)value;
			CalcNormalCell oldCell;
			// Writes the saved clone onto the cell at rect's top-left. That live cell then becomes
			// the parameter, so redo resets it again.
			oldCell = control.gex.getCalcCell(rect.getBeginRow(), rect.getBeginCol());
			oldValue = oldCell;
			oldCell.set(cell, true);			
			break;
		}
		case CELL_EXP: {
			HashMap map2 = (HashMap) value;
			CalcNormalCell nc = (CalcNormalCell) map2.get(CELL);
			String exp = map2.get(EXP) == null ? null : (String)map2.get(EXP);
			// The snapshots of the cell and its non-independent siblings become the undo data.
			oldValue = setCellExp(nc, exp, true);
			reverseCmd.setType(UNDO_CELL_EXP);
			// With no selection, undo is given the edited cell as a one-cell selection.
			if(selectedAreas.isEmpty()){
				Vector v1 = new Vector();
				v1.add(new Area(nc.getRow(), nc.getCol(),
						nc.getRow(), nc.getCol()));
				reverseCmd.setSelectedAreas(v1);
			}
			break;
		}
		case UNDO_CELL_EXP: {
			ArrayList cells = (ArrayList)value;
			// Writes the snapshots back and keeps the current state. The reverse type is
			// UNDO_CELL_EXP again, so each run swaps the two states.
			oldValue = undoSetCellExp(control.gex, cells);
			reverseCmd.setType(UNDO_CELL_EXP);
			break;
		}
		case CELL_VALUE: {
			HashMap map2 = (HashMap) value;
			CalcNormalCell nc = (CalcNormalCell)map2.get(CELL);
			Object val = map2.get(VALUE);
			oldValue = setCellValue(nc, val);
			reverseCmd.setType(UNDO_CELL_VALUE);
			if(selectedAreas.isEmpty()){
				Vector v1 = new Vector();
				v1.add(new Area(nc.getRow(), nc.getCol(),
						nc.getRow(), nc.getCol()));
				reverseCmd.setSelectedAreas(v1);
			}
			break;
		}
		case UNDO_CELL_VALUE: {
			ValueUndoHandler undo = (ValueUndoHandler)value;
			// The handler restores the cell and returns a handler for the state it replaced, so
			// undo and redo alternate under UNDO_CELL_VALUE.
			oldValue = undo.undo();
			reverseCmd.setType(UNDO_CELL_VALUE);
			break;
		}
		case GRAPH_SETPROPERTY: {
			ArrayList graphs = (ArrayList) control.gex.getGraphList();
			// rect's begin row is the list index. The old property object becomes the reverse
			// command's value.
			int index = rect.getBeginRow();
			oldValue = graphs.get(index);
			graphs.set(index, value);
			break;
		}
		case GRAPH_ADD: {
			ArrayList graphs = (ArrayList)control.gex.getGraphList();
			if (graphs == null) {
				graphs = new ArrayList();
				control.gex.setGraphList(graphs);
			}
			oldValue = value;
			// Inserts at rect's begin row when a rect is set, otherwise appends. The reverse
			// GRAPH_DEL finds the graph again by identity.
			if(rect!=null) graphs.add(rect.getBeginRow(),value);
			else graphs.add(value);
			reverseCmd.setType(AtomicGex.GRAPH_DEL);
			break;
		}
		case GRAPH_DEL: {
			ArrayList graphs = (ArrayList)control.gex.getGraphList();
			// The removed position is kept in the reverse command's rect, so GRAPH_ADD puts the
			// graph back where it was.
			int index = graphs.indexOf(value);
			graphs.remove(index);
			oldValue = value;
			reverseCmd.setType(AtomicGex.GRAPH_ADD);
			reverseCmd.setRect(new CellRect(index, 0, 0, 0));
			break;
		}
		}
		}finally{
			//控制框
			ControlUtils.extractGexEditor(control).setSelectedAreas(selectedAreas);
		}
		reverseCmd.setValue(oldValue);
		return reverseCmd;
	}
	
	/**
	 * Pairs the handler returned by a cell set operation with the original parameter, which the
	 * undo case passes back for redo.
	 */
	class UndoConfig{
		UndoHandler handler;
		Object value;
		
		public UndoConfig(UndoHandler handler, Object value){
			this.handler = handler;
			this.value = value;
		}
	}
	
	/**
	 * Empties the list and adds the elements back in array order, so the caller's list object is
	 * kept.
	 */
	private void resetElements(ArrayList al, Object[] elements) {
		al.clear();
		for(int i = 0; i < elements.length; i++) {
			al.add(elements[i]);
		}
	}
	
	/**
	 * 选择实际的分组区域
	 * @param br		CalcRowCell 起始行格
	 * @param er		CalcRowCell 结束行格
	 * @param rect		CellRect 区域矩形
	 * @return Vector	区域向量
	 */
	private Vector selectRowCell(CalcRowCell br, 
			CalcRowCell er,  CellRect rect) {
		int beginRow = 0, endRow = 0;
		// Finds both row cells by identity over every row. If the end cell is null or not found,
		// the selection is one row. If br is not found, beginRow stays 0. The columns come from
		// rect.
		for(int r=1; r<=control.gex.getRowCount(); r++) {
			if(control.gex.getCalcRowCell(r)==br){
				beginRow = r;
			}else if(er!=null && control.gex.getCalcRowCell(r)==er){
				endRow = r;
			}
		}
		if(endRow==0) endRow = beginRow;
		Vector areas = new Vector();
		areas.add(new Area(beginRow, rect.getBeginCol(), 
				endRow, rect.getEndCol()));
		return areas;
	}
	
	/**
	 * 根据区域得到相应数据区域的单元格矩阵
	 * @param cellSet	数据源
	 * @param rect		区域矩形
	 * @return Matrix	单元格矩阵
	 */
	private Matrix getMatrixCells(CalcCellSet cellSet, CellRect rect) {
		// Fills a matrix with clones of rect's visible cells, moving past hidden rows and columns.
		// For example, a rect starting at row 4 with 2 rows and row 5 hidden takes rows 4 and 6.
		Matrix m = new Matrix(rect.getRowCount(), rect.getColCount());
		CellSetParser parser = new CellSetParser(cellSet);
		int row = rect.getBeginRow();
		for (int i = 0; i < rect.getRowCount(); i++) {
			while(!control.isRowVisible(row, true)){
				row++;
			}
			int col = rect.getBeginCol();
			for (int j = 0; j < rect.getColCount(); j++) {
				while(!parser.isColVisible(col)){
					col++;
				}
				CalcNormalCell tmp = (CalcNormalCell) cellSet.getCell(row, col);
				CalcNormalCell nc = GMGex.cloneCell(tmp);
				m.set(i, j, nc);
				col++;
			}
			row++;
		}
		return m;
	}
	
	/**
	 * Copies the template row's height, notes and type, and the properties of each of its cells,
	 * onto rows tarRow to endRow.
	 */
	private void initRowProperty(int row, int tarRow, int endRow) {
		DataCalc dc = control.gex.getDataCalc();
		RowCell rc = (RowCell) dc.getRowCell(row);
		for(int r=tarRow; r<=endRow; r++ ) {
			RowCell tarRc = (RowCell) dc.getRowCell(r);
			tarRc.setHeight(rc.getHeight());
			tarRc.setNotes(rc.getNotes());
			tarRc.setType(rc.getType());
			for(int c=1; c<=dc.getColCount(); c++) {
				NormalCell cell = (NormalCell) dc.getCell(row, c);
				NormalCell tarCell = (NormalCell) dc.getCell(r, c);
				initCellProperty(cell, tarCell);
			}
		}
	}
	
	/**
	 * The BaseCell takes its properties from the source, then the target's cell set, position,
	 * value and merge counts. set() therefore changes only the target's look, and the main cell
	 * flag is cleared.
	 */
	private void initCellProperty(NormalCell srcCell, NormalCell tarCell) {
		BaseCell bc = new BaseCell(srcCell);
		bc.setCellSet(tarCell.getCellSet());
		bc.setRow(tarCell.getRow());
		bc.setCol(tarCell.getCol());
		bc.setValue(tarCell.getValue());
		bc.setRowMergedCount(tarCell.getRowMergedCount());
		bc.setColMergedCount(tarCell.getColMergedCount());
		tarCell.set(bc);
		tarCell.setMainCell(false);
	}
	
	/**
	 * Column version of initRowProperty: it copies width, notes and type, then every row's cell
	 * properties.
	 */
	private void initColProperty(int col, int tarCol, int endCol) {
		DataCalc dc = control.gex.getDataCalc();
		ColCell cc = (ColCell) dc.getColCell(col);
		for(int c=tarCol; c<=endCol; c++ ) {
			ColCell tarCc = (ColCell) dc.getColCell(c);
			tarCc.setWidth(cc.getWidth());
			tarCc.setNotes(cc.getNotes());
			tarCc.setType(cc.getType());
			for(int r=1; r<=dc.getRowCount(); r++) {
				NormalCell cell = (NormalCell) dc.getCell(r, col);
				NormalCell tarCell = (NormalCell) dc.getCell(r, c);
				initCellProperty(cell, tarCell);
			}
		}
	}
	
	/**
	 * Sets the expression itself rather than the source expression, since isCopy is false.
	 */
	private ArrayList setCellExp(CalcNormalCell nc, String exp, boolean containSelf) {
		return setCellExp(nc, exp, containSelf, false);
	}
	
	/**
	 * Snapshots the cell and every non-independent sibling in its column, skipping independent
	 * siblings and, when containSelf is false, the cell's own row. It then sets the expression. If
	 * auto-clear is off and the new expression is empty, the snapshot values are written back so
	 * the cells keep their last values.
	 */
	private ArrayList setCellExp(CalcNormalCell nc, String exp, boolean containSelf, boolean isCopy) {
		boolean autoClear = ConfigOptions.bAutoClearValue;
		CalcCellSet ccs = control.gex;
		int[] rows = ccs.getSiblingRows(nc.getRow());
		ArrayList cells = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			if (!containSelf && rows[i] == nc.getRow())
				continue;
			CalcNormalCell tmp = ccs.getCalcCell(rows[i], nc.getCol());
			if (tmp == nc || !tmp.isIndependentCell()) {
				tmp = GMGex.cloneCell(tmp);
				cells.add(tmp);
			}
		}
		// Pasted expressions go through setSrcExpString. Direct edits go through setExpString.
		if(isCopy) nc.setSrcExpString(exp);
		else nc.setExpString(exp);
		if(autoClear || StringUtils.isValidString(exp)) return cells;
		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell tmp = (CalcNormalCell) cells.get(i);
			CalcNormalCell cnc = ccs.getCalcCell(tmp.getRow(), tmp.getCol());
			cnc.setRealValue(tmp.getValue(false));
			if (tmp.isHaveValPrefix())cnc.setHaveValPrefix(true);
		}
		return cells;
	}
	
	/**
	 * Snapshots every listed position first, then writes the saved cells back. The returned
	 * snapshots let the next call reverse this one.
	 */
	private ArrayList undoSetCellExp(CalcCellSet ccs, ArrayList cells) {
		ArrayList oldCells = new ArrayList();
		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell tmp = (CalcNormalCell) cells.get(i);
			tmp = GMGex.cloneCell(ccs.getCalcCell(tmp
					.getRow(), tmp.getCol()));
			oldCells.add(tmp);
		}
		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell tmp = (CalcNormalCell) cells.get(i);
			ccs.getCalcCell(tmp.getRow(), tmp.getCol()).set(tmp, true);
		}
		return oldCells;
	}
	
	/**
	 * Works like undoSetCellExp, but each cell is restored through pasteCell, its linkage included.
	 */
	private ArrayList undoPasteCells(CalcCellSet ccs, ArrayList cells) {
		ArrayList oldCells = new ArrayList();
		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell tmp = (CalcNormalCell) cells.get(i);
			tmp = GMGex.cloneCell(ccs.getCalcCell(tmp
					.getRow(), tmp.getCol()));
			oldCells.add(tmp);
		}
		// Writing happens only after every position has been snapshotted, so the returned list
		// holds the state from before any of these writes.
		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell tmp = (CalcNormalCell) cells.get(i);
			CalcNormalCell toCell = ccs.getCalcCell(tmp.getRow(), tmp.getCol());
			pasteCell(tmp, toCell);
			if (tmp.isLinkageCalc()) { // pasteCell's setRealValue unlinks a linkage cell
				(toCell.isIndependentCell() ? toCell.getIndependentCell() : toCell.getSourceCell()).setLinkage();
			}
		}
		return oldCells;
	}
	
	/**
	 * Records the linkage state, a deep clone and the old format before setValue changes them.
	 */
	private ValueUndoHandler setCellValue(CalcNormalCell nc, Object value) {
		boolean isLink = nc.isLinkageCalc() && !nc.isIndependentCell();
		CalcNormalCell cloneCell = (CalcNormalCell)nc.deepClone();
		String oldFormat = GMGex.getFormat(nc);
		nc.setValue(value);
		// A string input is read back as the parsed value. If it became a Date and the cell had no
		// format, format types 1 and 2 get a display format; any other type leaves the format
		// unset.
		if (value != null && value instanceof String) {
			String exp = (String) value;
			value = nc.getValue(false);
			//未设格式时，按输入的日期时间串设置显示格式
			if (!StringUtils.isValidString(oldFormat) && value instanceof Date) {
				int fmtType = Variant.getFormatType(exp);
				switch (fmtType) {
				case 1:
					nc.setFormat(GC.FT_MD);
					break;
				case 2:
					nc.setFormat("H:mm");
					break;
				default:
					break;
				}
			}
		}
		return new ValueUndoHandler(cloneCell, isLink, oldFormat);
	}
	
	/**
	 * Holds a cell's earlier state, its linkage flag and its format, which undo() puts back.
	 */
	class ValueUndoHandler{
		CalcNormalCell cell;
		boolean isLink;
		String format;
		
		public ValueUndoHandler(CalcNormalCell cell, boolean isLink, String format) {
			this.cell = cell;
			this.isLink = isLink;
			this.format = format;
		}
		
		public ValueUndoHandler undo() {
			CalcCellSet ccs = control.gex;
			CalcNormalCell tarCell = ccs.getCalcCell(cell.getRow(), cell.getCol());
			// The current state is captured before restoring, and the returned handler reverses
			// this undo.
			boolean isLink = tarCell.isLinkageCalc() && !tarCell.isIndependentCell();
			CalcNormalCell cloneCell = (CalcNormalCell)tarCell.deepClone();
			tarCell.set(cell, true);
			if(this.isLink) tarCell.getSourceCell().setLinkage();
			else tarCell.getSourceCell().setUnlinkage();
			String tarFormat = null;
			try{
				// If the cell's own getFormat throws, the format is read through GMGex.getFormat
				// instead.
				tarFormat = tarCell.getFormat();
			}catch (Exception e) {
				tarFormat = GMGex.getFormat(tarCell);
			}
			tarCell.setFormat(format);
			return new ValueUndoHandler(cloneCell ,isLink, tarFormat);
		}
	}
	
	/**
	 * Copies fromCell's source cell onto toCell while keeping toCell's cell set and position. It
	 * also copies the independent part, if any, then the expression string, the real value and the
	 * value prefix flag.
	 */
	private void pasteCell(CalcNormalCell fromCell, CalcNormalCell toCell) {
		NormalCell fromSrcCell = fromCell.getSourceCell();
		NormalCell cloneFromSrcCell = (NormalCell)fromSrcCell.deepClone();
		NormalCell toSrcCell = toCell.getSourceCell();
		ICellSet tmpCellSet = toSrcCell.getCellSet();
		int tmpRow = toSrcCell.getRow();
		int tmpCol = toSrcCell.getCol();
		toSrcCell.set(cloneFromSrcCell);
		toSrcCell.setCellSet(tmpCellSet);
		toSrcCell.setRow(tmpRow);
		toSrcCell.setCol(tmpCol);
		toSrcCell.prepareCalculate();
		if (fromCell.isIndependentCell()) {
			toCell.setIndependentCell(true);
			toCell.getIndependentCell().set((NormalCell)fromCell.getIndependentCell().deepClone());
			toCell.getIndependentCell().prepareCalculate();
		}
		String exp = fromCell.getExpString();
		toCell.resetExpString(exp);
		toCell.setRealValue(fromCell.getValue(false));
		if (fromCell.isHaveValPrefix())
			toCell.setHaveValPrefix(true);
	}
	
	/**
	 * Clears every expression, then resets the value, main flag, format, styles and borders to the
	 * defaults of a new BaseCell.
	 */
	private void initCell(CalcNormalCell cell) {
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
		
		BaseCell initCell = new BaseCell();
		cell.setValue(null);
		cell.setMainCell(false);
		cell.setFormat(null);
		cell.setType(initCell.getType());
		cell.setTip(null);
		cell.setLimit(initCell.getLimit());
		cell.setValidity(null);
		cell.setVisible(true);
		cell.setBackColor(initCell.getBackColor());
		cell.setForeColor(initCell.getForeColor());
		cell.setAdjustSizeMode(initCell.getAdjustSizeMode());
		cell.setCodeTable(null);
		cell.setTextWrap(initCell.isTextWrap());
		cell.setHAlign(initCell.getHAlign());
		cell.setVAlign(initCell.getVAlign());
		cell.setIndent(initCell.getIndent());
		cell.setFontName(initCell.getFontName());
		cell.setFontSize(initCell.getFontSize());
		cell.setBold(initCell.isBold());
		cell.setItalic(initCell.isItalic());
		cell.setUnderline(initCell.isUnderline());
		cell.setExportMode(initCell.getExportMode());
		cell.setHyperlink(null);
		cell.setLBStyle(initCell.getLBStyle());
		cell.setLBColor(initCell.getLBColor());
		cell.setLBWidth(initCell.getLBWidth());
		cell.setTBStyle(initCell.getTBStyle());
		cell.setTBColor(initCell.getTBColor());
		cell.setTBWidth(initCell.getTBWidth());
		cell.setRBStyle(initCell.getRBStyle());
		cell.setRBColor(initCell.getRBColor());
		cell.setRBWidth(initCell.getRBWidth());
		cell.setBBStyle(initCell.getBBStyle());
		cell.setBBColor(initCell.getBBColor());
		cell.setBBWidth(initCell.getBBWidth());
	}
	
	/**
	 * Matches by row and column only. A null or empty list gives false.
	 */
	private boolean containsCellLocation(ArrayList<CellLocation> cells, CalcNormalCell cell) {
		if(cells==null || cells.isEmpty()) return false;
		for(CellLocation cl : cells) {
			if(cl.getRow()==cell.getRow() &&
				cl.getCol() == cell.getCol()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies the matrix entries into a 2D array of the same size. A null matrix gives null.
	 */
	private CalcNormalCell[][] getMatrixCells(Matrix matrix) {
		if(matrix==null) {
			return null;
		}
		CalcNormalCell[][] cells = new CalcNormalCell[matrix.getRowSize()][matrix.getColSize()];
		for(int i=0; i<matrix.getRowSize(); i++) {
			for(int j=0; j<matrix.getColSize(); j++) {
				cells[i][j] = (CalcNormalCell)matrix.get(i, j);
			}
		}
		return cells;
	}
	
	/**
	 * Matches by row and column only, so cells at the same position in different cell sets count
	 * as the same. A null or empty list gives false.
	 */
	private boolean containsCell(ArrayList<CalcNormalCell> cells, CalcNormalCell cell) {
		if(cells==null || cells.isEmpty()) return false;
		for(CalcNormalCell cnc : cells) {
			if(cnc.getRow()==cell.getRow() &&cnc.getCol() == cell.getCol()) {
				return true;
			}
		}
		return false;
	}
}
