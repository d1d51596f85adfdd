package com.brirotec.ide.gex.control;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.IByteMap;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.JOptionPane;

/**
 * Gex设计器的报表编辑器,为操作提供入口
 *
 */
public class GexEditor {
	
	private EditControl control;
	public byte selectState = 0;
	
	/**当前选择的列*/
	public Vector selectedCols = new Vector();
	
	/**当前选择的行*/
	public Vector selectedRows = new Vector();
	
	private MessageManager mm = IdeGexMessage.get();

	/**系统剪切板复制格式的粘贴*/
	private boolean pasteSystem() {
		String data = com.brirotec.ide.common.GM.clipBoard();
		if (!com.brirotec.common.StringUtils.isValidString(data))
			return false;
		
		Matrix matrix = GMGex.string2Matrix(data, true);
		int rowCount = matrix.getRowSize();
		int colCount = matrix.getColSize();
		
		CellRect rect = getSelectedRect();
		
		// A single-cell selection, or exactly one whole row in state 3 or one whole column in
		// state 4, expands the target to the clipboard's size. Other selections keep their own
		// bounds.
		boolean pasteAll = false;
		if(rect.getEndRow() == rect.getBeginRow() &&
				rect.getBeginCol() == rect.getEndCol()){
			pasteAll = true;
		}else if(selectState == 3 && selectedRows.size() == 1 ||
				selectState == 4 && selectedCols.size() == 1){
			pasteAll = true;
		}
		
		CellSetParser parser = new CellSetParser(control.gex);
		
		int endRow = rect.getEndRow();
		int endCol = rect.getEndCol();
		
		//多选一格或行列方式,（处理）全选(进行计算定位)
		if(pasteAll){
			// The loop walks down from the start row and counts only visible rows until it reaches
			// the matrix height. For a 3-row matrix starting at row 5 with row 6 hidden, endRow is
			// 8. If the sheet runs out first, endRow stays at the last row.
			endRow = control.gex.getRowCount();
			int rc = 0;
			for (int r = rect.getBeginRow(); r <= control.gex.getRowCount(); r++) {
				if (control.isRowVisible(r)){
					rc++;
				}
				if(rc >= matrix.getRowSize()){
					endRow = r;
					break;
				}
			}
			
			endCol = control.gex.getColCount();
			int cc = 0;
			for (int c = rect.getBeginCol(); c <= control.gex.getColCount(); c++) {
				if (parser.isColVisible(c)){
					cc ++;
				}
				if(cc >= matrix.getColSize()){
					endCol = c;
					break;
				}
			}
		}
		// rn and cn start at -1 so the first visible row or column maps to matrix index 0. Hidden
		// rows and columns do not advance them, so clipboard data lands only on visible cells.
		int rn = -1;
		int startRow = rect.getBeginRow();
		Vector cmds = new Vector();
		for (int row = startRow; row <= endRow && row<=parser.getRowCount(); row++) {
			if (!control.isRowVisible(row, false))
				continue;
			
			rn++;
			
			int cn = -1;
			for (int col = rect.getBeginCol(); col <= endCol && col <= parser.getColCount(); col++) {
				if (!parser.isColVisible(col))
					continue;
				cn ++;
				
				CalcNormalCell cell = parser.getCell(row, col);

				// The modulo tiles the clipboard over a larger selection. For example, a 2x2
				// clipboard pasted into 4 visible rows repeats its rows 0,1,0,1.
				Object val = matrix.get(rn % rowCount, cn % colCount);
				
				AtomicGex cmd = new AtomicGex(control);
				HashMap map = new HashMap();
				map.put("CELL", cell);
				// Only strings that start with "=" become expressions, with the "=" removed.
				// Nulls, other objects and all other strings are set as plain values.
				if (val == null || !(val instanceof String) || !((String) val).startsWith("="))
				{
					cmd.setType((byte) 123);
					map.put("VALUE", val);
				}
				else
				{
					cmd.setType((byte) 121);
					map.put("EXP", ((String) val).substring(1));
				}
				cmd.setValue(map);
				cmds.add(cmd);
			}
		}
		
		return executeCmd(cmds);
	}
	
	/**
	 * This initializer reads mm, so it must stay below the mm field. Fields initialize in
	 * declaration order, and moving it above would call getMessage on null.
	 */
	private final String mergeError = mm.getMessage("gexeditor.mergeerror");
	public static final byte CLEAR = 0;
	public static final byte CLEAR_EXP = 1;
	public static final byte CLEAR_VAL = 2;
	
	/**同一进程内复制的单元格的粘贴*/
	private boolean pasteCell() {
		CellSetParser parser = new CellSetParser(control.getCellSet());
		CellSetParser srcParser = new CellSetParser((CalcCellSet) GV.cellSelection.srcCellSet);
		
		// When the source rows are not on one band level, the in-process selection is dropped and
		// the system clipboard text is pasted instead.
		if (GV.cellSelection.selectState != 4
				&& !checkSameBandLevel(GV.cellSelection.rect, (GexControl) GV.cellSelection.control, null)) {
			//源选区不在同一层时,按系统剪切板的内容粘贴
			GV.cellSelection = null;
			return pasteSystem();
		}
		
		Area area = GV.cellSelection.getSelectArea();
		CellRect targetRect = getSelectedRect();
		// targetRect takes the copied matrix's size. It is both the rect passed to the paste
		// command and the modulus used in the merge check.
		targetRect.setColCount(GV.cellSelection.matrix.getColSize());
		targetRect.setRowCount(GV.cellSelection.matrix.getRowSize());
		
		Vector cmds = new Vector();
		
		// area is replaced by the target selection, so the source area read above is no longer
		// used.
		area = control.getSelectedArea(0);
		boolean pasteAll = false;
		if(area.getEndRow() == area.getBeginRow() &&
				area.getBeginCol() == area.getEndCol()){
			pasteAll = true;
		}else if(selectState == GV.cellSelection.selectState && (selectState == 3 && selectedRows.size() == 1 ||
				selectState == 4 && selectedCols.size() == 1)){
			pasteAll = true;
		}
		
		int endRow = area.getEndRow();
		int endCol = area.getEndCol();
	
		//多选一格或行列方式,（处理）全选(进行计算定位)
		if(pasteAll){
			endRow = control.gex.getRowCount();
			int rc = 0;
			for (int r = area.getBeginRow(); r <= control.gex.getRowCount(); r++) {
				if (control.isRowVisible(r)){
					rc++;
				}
				if(rc >= GV.cellSelection.matrix.getRowSize()){
					endRow = r;
					break;
				}
			}
			
			endCol = control.gex.getColCount();
			int cc = 0;
			for (int c = area.getBeginCol(); c <= control.gex.getColCount(); c++) {
				if (parser.isColVisible(c)){
					cc++;
				}
				if(cc >= GV.cellSelection.matrix.getColSize()){
					endCol = c;
					break;
				}
			}
		}
		
		//检查源合并格在目标位置能否合并
		int rc = -1;
		int rows = control.getCellSet().getRowCount();
		int cols = control.getCellSet().getColCount();
		for (int row = area.getBeginRow(); row <= endRow && row < rows; row++) {
			if (!control.isRowVisible(row, false))
				continue;
			rc++;

			int cc = -1;
			for (int col = area.getBeginCol(); col <= endCol; col++) {
				if(col >= cols || !parser.isColVisible(col))
					continue;
				
				cc++;
				CalcNormalCell nc = (CalcNormalCell) GV.cellSelection.matrix.get(rc % targetRect.getRowCount(),
						cc % targetRect.getColCount());
				if (nc == null || !srcParser.isMerged(nc.getRow(), nc.getCol())) continue;

				Area mergedArea = srcParser.getMergedArea(nc.getRow(), nc.getCol());
				if (mergedArea == null) continue;

				CellRect tmpRect = new CellRect(mergedArea);
				tmpRect.offset(row - nc.getRow(), col - nc.getCol());
				if (tmpRect.getEndRow() > parser.getRowCount()
						|| tmpRect.getEndCol() > parser.getColCount()) continue;
				try {
					if (!canMergeRect(tmpRect)) {
						JOptionPane.showMessageDialog(GV.appFrame, mergeError);
						return false;
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(GV.appFrame, ex.getMessage());
					return false;
				}
			}
		}
		
		GV.cellSelection.setPasteFormat(true);
		// The selection is captured before executing. After a copy it is restored, and after a cut
		// it is cleared.
		CellSelection cs = GV.cellSelection;
		boolean isCut = GV.cellSelection.isCutStatus();
		
		AtomicGex ar = new AtomicGex(control);
		ar.setType(isCut ? (byte) 25 : (byte) 23);
		ar.setRect(targetRect);
		ar.setValue(GV.cellSelection);
		cmds.add(ar);

		executeCmd(cmds);
		
		if(!isCut){
			control.resetCellSelection(cs);
		}else{
			control.resetCellSelection(null);
		}
		
		return true;
	}
	
	/**
	 * 检查源矩阵单元格复制到的矩形域中是否能合并,在复制时调用
	 * @param cr CellRect
	 * @return true 能合并; false 不能合并
	 * @throws Exception 行的层级不允许合并时,异常信息为原因
	 */
	public boolean canMergeRect(CellRect cr) throws Exception {
		int T = cr.getBeginRow();
		int B = cr.getEndRow();
		int L = cr.getBeginCol();
		int R = cr.getEndCol();

		Vector cells = this.getRectCells(cr, (byte) 9);
		CellSetParser parser = new CellSetParser(control.getCellSet());

		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell nc = (CalcNormalCell) cells.get(i);
			if ((i == 0) && (nc == null)) {
				return false;
			}
			// A cell that lies inside an existing merged area, without being that area's origin,
			// is only allowed if the whole area falls within cr. A partial overlap returns false.
			if (nc != null && !parser.isMerged(nc.getRow(), nc.getCol())) {
				Area area = parser.getInMergedArea(nc.getRow(), nc.getCol(),
						control.getMergedAreas());
				if (area != null) {
					int tt = area.getBeginRow();
					int bb = area.getEndRow();
					int ll = area.getBeginCol();
					int rr = area.getEndCol();
					if (tt < T || bb > B || ll < L || rr > R) {
						return false;
					}
				}
			}
		}

		// 检查目标行选区是否与源选区平级
		int beginRow = cr.getBeginRow();
		int endRow = cr.getEndRow();
		Band band = control.gex.getBand(beginRow);
		int beginLevel = control.getCellSet().getCalcRowCell(beginRow).getLevel();
		boolean hasChild = false;
		// No row may be shallower than the first row. Deeper rows count as children, and their
		// sibling rows inside the first row's band must also lie inside cr, otherwise an exception
		// is thrown.
		for (int r = beginRow; r <= endRow; r++) { //对合并区间中每一行的级别进行校验
			int tmpLevel = control.getCellSet().getCalcRowCell(r).getLevel();
			if (beginLevel > tmpLevel) {
				// 比区间内部最低行级别还低
				throw new Exception(mm.getMessage("gexeditor.mergehl"));
			} else if (beginLevel < tmpLevel) {
				hasChild = true;
				// 验证平级行是否在合并区中
				int[] sibRows = control.gex.getSiblingRows(r);
				for (int s = 0; s < sibRows.length; s++) {
					// 平级行不在区源选区之中
					if (sibRows[s] >= band.getStartRow() && sibRows[s] <= band.getEndRow()
							&& (sibRows[s] < beginRow || sibRows[s] > endRow)) {
						throw new Exception(mm.getMessage("gexeditor.mergepeerrow"));
					}
				}
			}
		}

		// When the rect ends on a row at a different level, that last row must not have sub rows
		// extending below it.
		if (hasChild && beginLevel != control.gex.getRowLevel(endRow)) {//存在合并操作分级不同的情况
			if (endRow != control.gex.getSubEndRow(endRow)) {//末行有子行
				throw new Exception(mm.getMessage("gexeditor.mergesubrow"));
			}
		}

		// The rect must end within the band that contains its first row.
		if (endRow > band.getEndRow()) {
			throw new Exception(mm.getMessage("gexeditor.mergein"));
		}

		return true;
	}
	
	/**同形复制的粘贴*/
	public boolean homocellPaste() {
		
		if(isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		Matrix matrix;
		boolean hasExp;
		// In-process cells are passed as values with hasExp false, while system clipboard text is
		// passed with hasExp true.
		if (GVGex.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {//同进程内的格间粘贴
			matrix = GV.cellSelection.matrix;
			hasExp = false;
		} else {//接收系统剪切板中的数据
			
			String data = com.brirotec.ide.common.GM.clipBoard();
			matrix = GMGex.string2Matrix(data, true);
			hasExp = true;
		}

		Table t = getMatrixTable(matrix);
		
		return pasteValue(t, hasExp);
	}

	/**交叉复制的粘贴*/
	public boolean crossPaste() {
		
		if(isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		if (GV.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {//同进程内的格间粘贴
			Matrix clipMtx = GV.cellSelection.matrix;
			int[] subCounts = GV.cellSelection.getSubCounts();
			final int COL = 0;
			Matrix matrix;
			if (subCounts != null) {
				int maxCol = 1;
				for (int i = 0; i < subCounts.length; i++) {
					maxCol = Math.max(maxCol, subCounts[i]);
				}
				matrix = new Matrix(subCounts.length, maxCol);
				int index = 0;
				// Each output row i takes the next subCounts[i] values from column 0. With
				// subCounts {2,3}, source rows 0-1 fill row 0 and rows 2-4 fill row 1, giving a
				// 2x3 matrix with row 0 col 2 left null.
				for (int i = 0; i < subCounts.length; i++) {
					int subCount = subCounts[i];
					for (int s = 0; s < subCount; s++) {
						Object tmp = clipMtx.get(index, COL);
						matrix.set(i, s, tmp);
						index++;
					}
				}
			} else {
				// Without sub counts, the copied column becomes a single row.
				int size = clipMtx.getRowSize();
				matrix = new Matrix(1, size);
				for (int i = 0; i < size; i++) {
					matrix.set(0, i, clipMtx.get(i, 0));
				}
			}

			//选择的是根节点
			CellRect rect = this.getSelectedRect();
			if(rect != null){
				int beginRow = rect.getBeginRow();
				
				// When pasting onto a level 0 row, only the first row of the regrouped matrix is
				// kept.
				if(control.gex.getRowLevel(beginRow) == 0){ //获取根节点的层级为0
					matrix.setRowSize(1);
				}
			}
			

			Table t = getMatrixTable(matrix);
			return pasteValue(t, false);
		}

		// Without an in-process selection from a CalcCellSet, nothing is pasted and no message is
		// shown.
		return false;
	}
	
	/**镜像复制的粘贴*/
	public boolean reverseCrossPaste() {
		
		if(isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		if (GV.cellSelection != null && GV.cellSelection.isReverseCrossCopy() && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
			Matrix clipMtx = GV.cellSelection.matrix;

			int rowSize = clipMtx.getRowSize();
			int colSize = clipMtx.getColSize();
			Matrix matrix = new Matrix(rowSize * colSize, 1);
			final int COL = 0;
			// The matrix is flattened row by row into one column. A 2x3 source gives 6 rows, and
			// source (1,0) lands at row 3.
			for (int r = 0; r < rowSize; r++) {
				for (int c = 0; c < colSize; c++) {
					matrix.set(r * colSize + c, COL, clipMtx.get(r, c));
				}
			}

			Table t = getMatrixTable(matrix);
			return pasteValue(t, false);
		} else {
			JOptionPane.showMessageDialog( GV.appFrame, mm.getMessage("gexeditor.must1linecopy"));
			return false;
		}
	}
	
	private boolean pasteValue(Sequence t, boolean hasExp){
		return pasteValue(t, hasExp, true);
	}
	
	/**
	 * 粘贴值
	 * @param t 粘贴值
	 * @param hasExp 是否有表达式
	 * @param queryAddCol 是否在需要新加列时询问
	 */
	private boolean pasteValue(Sequence t, boolean hasExp, boolean queryAddCol) {
		CellRect rect = getSelectedRect();
		int col = rect.getBeginCol();
		//起始列到末列的列数
		int colSize = control.gex.getColCount() - col + 1;
		
		boolean isAddCol = false;
		if (colSize < t.dataStruct().getFieldNames().length && queryAddCol) {
			int option = JOptionPane.showOptionDialog(
					GV.appFrame,
					mm.getMessage("dialogpasteopt.addcol"),
					mm.getMessage("dialogpasteopt.title"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, 
					null,
					null,
					null);
			// Yes allows new columns and No pastes without adding any. Cancel or closing the
			// dialog aborts with false.
			switch (option) {
			case JOptionPane.YES_OPTION:
				isAddCol = true;
				break;
			case JOptionPane.NO_OPTION:
				isAddCol = false;
				break;
			default:
				return false;
			}
		}

		//设置新的矩形选择框,行范围为起始行所在工作区的带
		int beginRow = rect.getBeginRow();
		Band band = WorkScopeStruct.getWorkScopeBand(control.gex, beginRow);
		// The rect keeps its start row, but its height becomes the row count of the start row's
		// work-scope band. For example, a band over rows 3-7 gives 5 rows.
		rect = new CellRect(beginRow,
				rect.getBeginCol(),
				band.getEndRow() - band.getStartRow() + 1,
				rect.getColCount());
		
		AtomicGex cmd = new AtomicGex(control);
		cmd.setRect(rect);
		cmd.setType((byte) 79);
		Map map = new HashMap();
		map.put("TABLE", t);
		map.put("IS_ADDCOL", new Boolean(isAddCol));
		map.put("HAS_EXP", new Boolean(hasExp));
		cmd.setValue(map);
		
		CellSelection cs = GV.cellSelection;
		boolean b = executeCmd(cmd);
		
		control.resetCellSelection(cs);
		
		// Validation runs only after a successful command and when the privilege is not 0. Without
		// added columns, the checked columns are clamped to the sheet.
		if (b && control.gex.getCurrentPrivilege() != 0) {
			int endCol = col + t.dataStruct().getFieldNames().length - 1;
			if(isAddCol == false){
				endCol = Math.min(control.gex.getColCount(), endCol);
			}
			int rowCount = control.gex.getRowCount();
			int len = t.length();
			for (int c = col; c <= endCol; c++) {
				CalcNormalCell cell = control.gex.getCalcCell(beginRow, c);
				NormalCell sc = cell.getSourceCell();
				if (com.brirotec.common.StringUtils.isValidString(cell
						.getValidity())) {
					// 设置了有效性校验
					int l = 0;
					// Only cells sharing the first row's source cell are checked, up to the number
					// of pasted rows. The first invalid one returns false.
					for (int r = beginRow; r <= rowCount && l < len; r++) {
						CalcNormalCell tmpCell = control.gex
								.getCalcCell(r, c);
						if (tmpCell.getSourceCell() == sc) {
							// 校验了一个单元格
							if (!control.checkValidition(r, c)) {
								return false;
							}
							l++;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**粘贴行或者列*/
	public boolean pasteBand() {
		CellSelection cs = GV.cellSelection;
		
		String str = com.brirotec.ide.common.GM.clipBoard();

		if (!com.brirotec.common.StringUtils.isValidString(str)) return false;
		
		Matrix matrix = GMGex.string2Matrix(str, true);
		if (matrix == null) return false;

		Table t = this.getMatrixTable(matrix);
		
		if (!pasteBand(t)) return false;

		//粘贴命令执行成功后，需要重新设定选择区域        
		control.resetCellSelection(cs);
		
		return true;
	}
	
	/**通过Matrix拿回对应的Table*/
	private Table getMatrixTable(Matrix matrix){
		int rowSize = matrix.getRowSize();
		int colSize = matrix.getColSize();
		// An empty matrix yields null rather than an empty table.
		if (rowSize == 0 || colSize == 0) return null;
		String[] fields = new String[colSize];
		String colName = "col";
		for (int i = 0; i < colSize; i++) {
			fields[i] = colName + (i + 1);
		}
		
		Table t = new Table(fields);

		Object[] vals = new Object[colSize];
		for (int r = 0; r < rowSize; r++) {
			for (int c = 0; c < colSize; c++) {
				// Copied cells contribute their values, and any other object is stored as is.
				if (matrix.get(r, c) instanceof CalcNormalCell)
					vals[c] = ((CalcNormalCell) matrix.get(r, c))
							.getValue(false);
				else
					vals[c] = matrix.get(r, c);
			}
			t.newLast(vals);
		}
		
		return t;
	}
	
	private boolean pasteBand(Table t) {
		CellRect rect = getSelectedRect();
		int col = rect.getBeginCol();
		int colSize = control.gex.getColCount() - col + 1;

		boolean isAddCol = false;
		if (colSize < t.dataStruct().getFieldNames().length) {
			int option = JOptionPane.showOptionDialog(GV.appFrame, mm
					.getMessage("dialogpasteopt.addcol"), mm
					.getMessage("dialogpasteopt.title"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					null,
					null);
			switch (option) {
			case JOptionPane.YES_OPTION:
				isAddCol = true;
				break;
			case JOptionPane.NO_OPTION:
				isAddCol = false;
				break;
			default:
				return false;
			}
		}
		
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 81);
		cmd.setRect(rect);
		Map map = new HashMap();
		map.put("TABLE", t);
		map.put("IS_ADDCOL", new Boolean(isAddCol));
		cmd.setValue(map);
		boolean b = executeCmd(cmd);
		
		// Same validation pass as in pasteValue, using the selection rect unchanged.
		if (!b || control.gex.getCurrentPrivilege() == 0) return b;
		int endCol = col + t.dataStruct().getFieldNames().length - 1;
		if(isAddCol == false){
			endCol = Math.min(control.gex.getColCount(), endCol);
		}
		int rowCount = control.gex.getRowCount();
		int len = t.length();
		int beginRow = rect.getBeginRow();
		for (int c = col; c <= endCol; c++) {
			CalcNormalCell cell = control.gex.getCalcCell(beginRow, c);
			NormalCell sc = cell.getSourceCell();
			if (com.brirotec.common.StringUtils.isValidString(cell
					.getValidity())) {
				// 设置了有效性校验
				int l = 0;
				for (int r = beginRow; r <= rowCount && l < len; r++) {
					CalcNormalCell tmpCell = control.gex
							.getCalcCell(r, c);
					if (tmpCell.getSourceCell() == sc) {
						// 校验了一个单元格
						if (!control.checkValidition(r, c)) {
							return false;
						}
						l++;
					}
				}
			}
		}
		return b;
	}
	
	/**设置属性*/
	public boolean setProperty(IByteMap bm){
		if(bm == null){
			return false;
		}
		Vector cmds = getSetProperty(bm);
		if(cmds == null) return false;
		return executeCmd(cmds);
	}
	
	/**获取设置单元格属性的命令*/
	public Vector getSetProperty(IByteMap bm){
		return getSetProperty(bm, selectState);
	}
	
	/**获取设置单元格属性的命令*/
	public Vector getSetProperty(IByteMap bm, byte selState){
		Vector cmds = new Vector();
		// A null map yields an empty vector here, whereas setProperty returns false for it.
		if(bm == null){
			return cmds;
		}
		
		for(int i=0; i<bm.size(); i++){
			Vector temp = getSetProperty(selState, bm.getKey(i), bm.getValue(i));
			if(temp != null){
				cmds.addAll(temp);
			}
		}
		
		return cmds;
	}
	
	public boolean setProperty(byte type, byte property, Object value){
		return setProperty(type, property, value, false);
	}
	
	/**设置属性*/
	public boolean setProperty(byte type, byte property, Object value, boolean isExp){
		Vector cmds = getSetProperty(type, property, value, isExp);
		if(cmds == null) return false;
		else{
			return executeCmd(cmds);
		}
	}
	
	public Vector getSetProperty(byte type, byte property, Object value){
		return getSetProperty(type, property, value, false);
	}

}
