/*
 * Implements the paste commands of a grid editor. Sources are the system clipboard text, the
 * shared internal cell selection, and a loose band of rows. paste, homocellPaste, crossPaste and
 * reverseCrossPaste first stop with a message when _$5() is true. Each path then turns its source
 * into a Matrix and either builds AtomicGex commands directly or converts the matrix into a Table
 * for the _$1 overloads. All edits run through executeCmd with commands bound to the owning
 * control _$40. Afterwards the shared cellSelection is restored or cleared so the copy marker
 * matches whether the source was copied or cut.
 */
package com.brirotec.ide.gex.control;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.Area;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GM;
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

public class GexEditor {

	private EditControl _$40; // GexEditor所属的编辑控件

	/**
	 * _$3 compares this with GV.cellSelection.selectState, so a single whole row or column target
	 * is resized to the copied matrix only when both selections are of the same kind.
	 */
	public byte selectState = 0; // 表示选择的是行还是列或单元格（3：行，4：列）

	// 如果selectState是行或列，则有选择的column或row集合
	public Vector selectedCols = new Vector();

	public Vector selectedRows = new Vector(); // 见上

	private MessageManager _$37 = IdeGexMessage.get();
	/**
	 * Looked up once when the editor is built; _$3 shows it when canMergeRect returns false
	 * without throwing.
	 */
	private final String _$33 = _$37.getMessage("gexeditor.mergeerror");
	private transient int _$5 = 0;
	private final String _$4 = _$37.getMessage("gexeditor.copyalign");
	private transient String _$3 = "1";
	private Vector _$1;

	/**
	 * 简单粘贴
	 */
	public boolean paste() {
		
		if (_$5()) { //不支持多区域粘贴
			JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		// The internal selection is used only when it came from a CalcCellSet and the clipboard
		// text still equals the text captured at copy time; if the clipboard changed since the
		// copy, its text is parsed instead.
		if (GVGex.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet 
				&& GVGex.cellSelection.systemClip.equals(GM.clipBoard())) {
			// A peer copy is refused with a message, and false is returned before any command is
			// built.
			if (GVGex.cellSelection.isPeerCopy()) {
				String msg;
				msg = _$37.getMessage("gexeditor.cantpastehomocopy");
				JOptionPane.showMessageDialog(GV.appFrame, msg);
				return false;
			} else {
				return _$3(); //粘贴复制的单元格
			}
		} else {
			return _$4(); //从剪贴板粘贴
		}
	}
	
	/**
	 * 从剪贴板粘贴
	 * @return		是否成功
	 */
	private boolean _$4() {
		String str = GM.clipBoard();
		// No command is built when the clipboard holds no valid string.
		if (!StringUtils.isValidString(str)) {
			return false;
		}

		Matrix matrix = GMGex.string2Matrix(str, true);
		int matrixRowCount = matrix.getRowSize();
		int matrixColCount = matrix.getColSize();

		CellRect rect = getSelectedRect();
		boolean isSinglePaste = false;
		// A one-cell target, or exactly one selected whole row or column, grows from its top-left
		// cell to the matrix size. A 3x2 clipboard pasted at row 5, column 2 covers rows 5..7 and
		// columns 2..3. Larger targets keep their own size and the matrix is tiled over them.
		if (rect.getEndRow() == rect.getBeginRow() && rect.getBeginCol() == rect.getEndCol()) {
			isSinglePaste = true;
		} else if (selectState == 3 && selectedRows.size() == 1 || 
				selectState == 4 && selectedCols.size() == 1) {
			isSinglePaste = true;
		}

		if (isSinglePaste) { //如果选中的是单元格或是单行(列）
			//由起始格和剪贴数据的行数列数计算最终区域
			rect = new CellRect(rect.getBeginRow(), rect.getBeginCol(), matrixRowCount, matrixColCount);
		}

		int rectRowIndex = -1; // rect的行号，只计可见行，从0开始
		int rectColIndex; // rect的列号，只计可见列，从0开始,需重置
		int beginRow = rect.getBeginRow();
		int endRow = rect.getEndRow();
		CellSetParser parser = new CellSetParser(_$40.gex);
		/* 粘贴命令列表 */
		Vector cmds = new Vector();
		// Both loops stop at the grid's current row and column counts, so no cell past the grid is
		// written. Hidden rows and columns are skipped and do not advance the visible indexes.
		for (int i = beginRow; i <= endRow && i <= parser.getRowCount(); i++) {
			if (!_$40.isRowVisible(i, true)) continue;
			
			rectRowIndex++;
			rectColIndex = -1;
			for (int j = rect.getBeginCol(); j <= rect.getEndCol() && j <= parser.getColCount(); j++) {
				if (!parser.isColVisible(j)) continue;
				
				rectColIndex++;
				CalcNormalCell cell = parser.getCell(i, j);
				// The visible indexes wrap around the matrix. With a 2-row matrix and 5 visible
				// target rows, rows 0..4 read matrix rows 0,1,0,1,0.
				Object obj = matrix.get(rectRowIndex % matrixRowCount, rectColIndex % matrixColCount);
				AtomicGex cmd = new AtomicGex(_$40);
				HashMap variableMap = new HashMap();
				variableMap.put("CELL", cell);
				// Text starting with '=' becomes an expression with the '=' removed; anything
				// else, null included, is stored as a plain value.
				if (obj != null && obj instanceof String && ((String) obj).startsWith("=")) {
					cmd.setType((byte) 121); //修改表达式
					variableMap.put("EXP", ((String) obj).substring(1));
				} else {
					cmd.setType((byte) 123); //修改值
					variableMap.put("VALUE", obj);
				}
				cmd.setValue(variableMap);
				cmds.add(cmd);
			}
		}
		// Every per-cell command is collected first and handed to executeCmd in one call.
		return executeCmd(cmds);
	}
	
	/**
	 * 对选中区做paste
	 * @return 		成功为true；失败或中断为false
	 */
	private boolean _$3(){
		// editParser reads the target grid; srcParser reads the grid the selection was copied
		// from.
		CellSetParser editParser = new CellSetParser(_$40.getCellSet());
		CellSetParser srcParser = new CellSetParser((CalcCellSet)GV.cellSelection.srcCellSet);
		// If the source rectangle fails the _$1 check, the shared selection is cleared and the
		// clipboard text is pasted instead, so later pastes no longer see the internal copy.
		if (GV.cellSelection.selectState != 4) {//整列复制不做此检查
			if (!_$1(GV.cellSelection.rect, 
					(GexControl) GV.cellSelection.control, null)) { //检查不通过时按剪贴板内容粘贴
				GV.cellSelection = null;
				return _$4();
			}
		}
		GV.cellSelection.getSelectArea(); //源区域
		CellRect rect = getSelectedRect(); //得到已选区域
		// The command rectangle keeps the selection's top-left cell but takes the copied matrix's
		// size.
		rect.setColCount(GV.cellSelection.matrix.getColSize());
		rect.setRowCount(GV.cellSelection.matrix.getRowSize());
		
		Vector cmds = new Vector();
		//对齐后再粘
		Area editArea = _$40.getSelectedArea(0);
		// editArea only drives the merge check below. A single cell, or one same-kind row or
		// column, is widened to the matrix-sized rect; any other selection is checked as selected,
		// with the matrix tiled over it.
		if (editArea.getEndRow() == editArea.getBeginRow() && editArea.getBeginCol() == editArea.getEndCol()) {
			//如果新选择的是单元格，按复制区域大小确定粘贴区域
			editArea = new Area(rect.getBeginRow(), rect.getBeginCol(), 
					rect.getEndRow(), rect.getEndCol());
		} else if (selectState == GV.cellSelection.selectState && 
				(selectState == 3 && selectedRows.size() == 1 || 
				selectState == 4 && selectedCols.size() == 1)){
			editArea = new Area(rect.getBeginRow(), rect.getBeginCol(), 
					rect.getEndRow(), rect.getEndCol());
		}
		
		//检查源合并单元格在目标位置能否合并
		int rectRowIndex = -1; // rect的行号，只计可见行，从0开始
		int rectColIndex; // rect的列号，只计可见列，从0开始,需重置
		int beginRow = editArea.getBeginRow();
		int endRow = editArea.getEndRow();
		int beginCol = editArea.getBeginCol();
		int endCol = editArea.getEndCol();
		int orgRowCount = _$40.getCellSet().getRowCount();
		int orgColCount = _$40.getCellSet().getColCount();
		// Rows beyond the original row count are not checked, just as columns beyond it are cut
		// off by the break below.
		for (int i = beginRow; i <= endRow && i <= orgRowCount; i++) {
			if (!_$40.isRowVisible(i, true)) continue;
			
			rectRowIndex++;
			rectColIndex = -1;
			for (int j = beginCol; j <= endCol; j++) {
				if (j > orgColCount) break; //新增的列不查
				if (!editParser.isColVisible(j)) continue;
				
				rectColIndex++;
				// Matrix entries are source cells, so getRow and getCol give their positions in
				// the source grid, which srcParser reads.
				CalcNormalCell cell = (CalcNormalCell)GV.cellSelection.matrix.get(rectRowIndex % rect.getRowCount(), 
						rectColIndex % rect.getColCount());
				
				if (cell == null) continue;
				if (!srcParser.isMerged(cell.getRow(), cell.getCol())) continue;
				
				Area aArea = srcParser.getMergedArea(cell.getRow(), cell.getCol());
				if (aArea == null) continue;
				
				CellRect aRect = new CellRect(aArea);
				// The source merge area is shifted by the distance from its source cell to the
				// target cell. A cell at row 3, column 2 whose merge covers rows 3..4 and columns
				// 2..3, pasted at row 10, column 5, is offset by (7,3) and checked as rows 10..11,
				// columns 5..6.
				aRect.offset(i - cell.getRow(), j - cell.getCol()); //根据目标位置设定原合并单元格的合并区
				if (aRect.getEndRow() > editParser.getRowCount() || //新的合并区超出了
						aRect.getEndCol() > editParser.getColCount()) {//单元格区域则不检查
					continue;
				}
	
				// canMergeRect either returns false, answered with the generic merge message, or
				// throws with a specific message. Either way the paste ends before any command
				// runs.
				try {
					if (!canMergeRect(aRect)) {
						JOptionPane.showMessageDialog(GV.appFrame, _$33);
						return false;
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(GV.appFrame, e.getMessage());
					return false;
				}
			}
		}
		
		// The paste flag is set on the shared selection before it is stored in the command.
		GV.cellSelection.setPasteFormat(true); //是粘贴模式
		CellSelection tmpCellSel = GV.cellSelection; 
		boolean isModify = GV.cellSelection.isCutStatus(); //是否剪切
		AtomicGex cmd = new AtomicGex(_$40);
		// A cut source uses a different command type than a copy; the same selection object is the
		// command's value in both cases.
		cmd.setType(isModify ? (byte) 25 : (byte) 23);
		cmd.setRect(rect);
		cmd.setValue(GV.cellSelection);
		cmds.add(cmd);
		executeCmd(cmds);
		if (!isModify) { //粘贴时仍保留复制状态
			_$40.resetCellSelection(tmpCellSel);
		} else { //剪切后去掉复制状态
			_$40.resetCellSelection(null);
		}
		return true;
	}

	/**
	 * 判断是否可以在一块区域的单元格进行合并操作
	 * 1. 该单元格区间不能超过一个子带
	 * 2. 该区域内不能包括同级子行或超出子行所在的节点所属的父节点
	 * 不允许时抛出带错误信息的异常，或返回false
	 * @param rect
	 * @return
	 * @throws Exception 
	 */
	public boolean canMergeRect(CellRect rect) throws Exception {
		int beginRow = rect.getBeginRow();
		int endRow = rect.getEndRow();
		int beginCol = rect.getBeginCol();
		int endCol = rect.getEndCol();
		
		// The first cell returned is treated as the top-left cell; a null there rejects the whole
		// rectangle.
		Vector cells = getRectCells(rect, (byte) 9);
		CellSetParser parser = new CellSetParser(_$40.getCellSet());
		//判断该范围内单元格是否合法
		for (int i = 0; i < cells.size(); i++) {
			CalcNormalCell cell = (CalcNormalCell) cells.get(i);
			if (i == 0 && cell == null) { //左上角单元格不存在
				return false;
			}
			
			// Cells for which isMerged is true are skipped. For any other cell, a merge area
			// containing it must lie wholly inside the rectangle, so an existing merge is never
			// cut by the new one.
			if (cell == null || parser.isMerged(cell.getRow(), cell.getCol())) {
				continue;
			}
			
			//cell单元格所在的合并区
			Area mergedArea = parser.getInMergedArea(cell.getRow(), cell.getCol(), _$40.getMergedAreas());
			if (mergedArea != null) {
				//判断合并区域
				int mergedBeginRow = mergedArea.getBeginRow();
				int mergedEndRow = mergedArea.getEndRow();
				int mergedBeginCol = mergedArea.getBeginCol();
				int mergedEndCol = mergedArea.getEndCol();
				if (mergedBeginRow < beginRow || mergedEndRow > endRow ||
					mergedBeginCol < beginCol || mergedEndCol > endCol) {//不允许超过区域
					return false;
				}
			} 
		}
		
		int rectBeginRow = rect.getBeginRow();
		int rectEndRow = rect.getEndRow();
		
		// The band of the first row limits both the sibling search and the final end-row check.
		Band band = _$40.gex.getBand(rectBeginRow);
		int rectBeginRowLevel = _$40.getCellSet().getCalcRowCell(rectBeginRow).getLevel();
		boolean isContainSub = false; //区域中是否包含子行
		for (int i = rectBeginRow; i <= rectEndRow; i++) {
			int currentRowLevel = _$40.getCellSet().getCalcRowCell(i).getLevel();
			// No row may have a lower level than the first row. A deeper row marks a sub-row, and
			// each of its siblings that lies in the same band must also lie inside the rectangle.
			// The thrown messages are the ones shown by callers such as _$3.
			if (rectBeginRowLevel > currentRowLevel) { //首行层级大于当前行，不允许
				throw new Exception(_$37.getMessage("gexeditor.mergehl")); 
			}
			if (rectBeginRowLevel < currentRowLevel) {
				isContainSub = true;
				int[] peerRows = _$40.gex.getSiblingRows(i); //同级节点
				for (int j = 0; j < peerRows.length; j++) {
					if (peerRows[j] >= band.getStartRow() && peerRows[j] <= band.getEndRow() //同级节点在本带内
						&& (peerRows[j] < rectBeginRow || peerRows[j] > rectEndRow)) { //但不在区域中
						throw new Exception(_$37.getMessage("gexeditor.mergepeerrow")); 
					}
				}
			}
		}
		
		if (isContainSub) {
			//区域的最后一行须与首行同级，或是子行的最后一行
			if (rectBeginRowLevel != _$40.gex.getRowLevel(endRow) &&
				endRow != _$40.gex.getSubEndRow(endRow)) {
				throw new Exception(_$37.getMessage("gexeditor.mergesubrow")); 
			}
		}
		// The rectangle may not run past the end of the first row's band.
		if (endRow > band.getEndRow()) {
			throw new Exception(_$37.getMessage("gexeditor.mergein"));
		}
		return true;
	}
	
	/**
	 * 在子带内形态相似的位置做粘贴
	 * @return 如成功返回true，否则返回false
	 */
	public boolean homocellPaste() {
		if (_$5()) { //不支持多区域粘贴
			JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		Matrix matrix;
		boolean hasExp;
		// hasExp is false for an internal copy of cell values and true only for parsed clipboard
		// text.
		if (GVGex.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
			matrix = GV.cellSelection.matrix; 
			hasExp = false;
		} else {
			String str = GM.clipBoard();
			matrix = GMGex.string2Matrix(str, true);
			hasExp = true;
		}
		// The matrix becomes a Table with fields col1..colN, which the band-wide _$1 overload then
		// pastes.
		Sequence sequence = _$1(matrix);
		return _$1(sequence, hasExp);
	}
	
	/**
	 * 交叉粘贴
	 * @return 如成功返回true，否则返回false
	 */
	public boolean crossPaste() {
		if (_$5()) { //不支持多区域粘贴
			JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		if (GV.cellSelection != null && GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
			Matrix matrix = GV.cellSelection.matrix; 
			int[] subCounts = GV.cellSelection.getSubCounts();//取每行子行数
			//将这一列按行展开
			Matrix tmpMatrix;
			// With sub-row counts, the single copied column is dealt out row by row. Counts {2,3}
			// over values a..e give row 0 = a,b and row 1 = c,d,e. The width is 3, the largest
			// count, so shorter rows leave their later positions unset.
			if (subCounts != null) {
				int rowSize = 1; //取子行数最大值
				for (int i = 0; i < subCounts.length; i++) {
					rowSize = Math.max(rowSize, subCounts[i]);
				}
				
				int colSize = subCounts.length;
				tmpMatrix = new Matrix(colSize, rowSize);
				
				//按子行数把第一列的值依次分到各行中
				int orgColIndex = 0;
				for (int i = 0; i < colSize; i++) { 
					for (int j = 0, len = subCounts[i]; j < len; j++) {
						tmpMatrix.set(i, j, matrix.get(orgColIndex, 0));
						orgColIndex++;
					}
				}
			} else {
				// Without counts, the first column is turned into one row: values a,b,c become the
				// single row a,b,c.
				int rowSize = matrix.getRowSize(); //行数 	
				int colSize = 1;
				tmpMatrix = new Matrix(colSize, rowSize); //倒置
				for (int i = 0; i < colSize; i++) { 
					for (int j = 0; j < rowSize; j++) { 
						tmpMatrix.set(i, j, matrix.get(j, 0));
					}
				}
			}
			CellRect rect = getSelectedRect();
			if (rect != null) {
				int rectBeginRow = rect.getBeginRow();
				int level = _$40.gex.getRowLevel(rectBeginRow);				
				// At root level, setRowSize(1) keeps only the first row of the spread matrix.
				if (level == 0) { //根层级只粘一行
					tmpMatrix.setRowSize(1);
				}
			}
			Sequence sequence = _$1(tmpMatrix);
			return _$1(sequence, false);

		}
		// Without an internal selection from a CalcCellSet, cross paste does nothing and returns
		// false.
		return false;
	}

	public boolean reverseCrossPaste() {
		if (_$5()) { //不支持多区域粘贴
			JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantmulticopy"));
			return false;
		}
		
		// Only an internal reverse-cross copy is accepted; anything else shows the one-line-copy
		// message.
		if (GV.cellSelection != null && GV.cellSelection.isReverseCrossCopy() && 
				GVGex.cellSelection.srcCellSet instanceof CalcCellSet) {
			Matrix matrix = GV.cellSelection.matrix; 
			int rowSize = matrix.getRowSize(); //行数 	
			int colSize = matrix.getColSize(); //列数
			//把数据按行依次排成一列
			int rowSize2 = rowSize * colSize;
			int colSize2 = 1; 

			Matrix tmpMatrix = new Matrix(rowSize2, colSize2);
			for (int i = 0; i < rowSize; i++) {
				for (int j = 0; j < colSize; j++) {
					tmpMatrix.set(i * colSize + j, 0, matrix.get(i, j));
				}
			}
			Sequence sequence = _$1(tmpMatrix);
			return _$1(sequence, false);
		} else {
			JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.must1linecopy"));
			return false;
		}
	}

	/**
	 * 从序表中粘贴到所选位置所在的子带中，列数不够时询问是否增加列
	 * @param seq
	 * @return 如果成功返回true
	 */
	private boolean _$1(Sequence seq, boolean hasExp) {
		// Asking is enabled, so a grid too narrow for the sequence's fields brings up the
		// add-column prompt.
		return _$1(seq, hasExp, true);
	}

	//在形似子带中粘贴
	private boolean _$1(Sequence seq, boolean hasExp, boolean isAskForAddCol) {
		CellRect rect = getSelectedRect();
		int rectBeginCol = rect.getBeginCol();
		// Free columns run from the selected column to the grid's last column. With 10 columns and
		// a selection at column 8 this gives 3, so a 5-field sequence triggers the prompt.
		int tableColCount = _$40.gex.getColCount() - rectBeginCol + 1;
		boolean isAddCol = false;
		if (tableColCount < seq.dataStruct().getAllFieldNames().length && isAskForAddCol) {
			String msg = _$37.getMessage("dialogpasteopt.addcol");
			int option = JOptionPane.showOptionDialog(GV.appFrame, msg, _$37
					.getMessage("dialogpasteopt.title"), JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			// Yes adds columns and No pastes without adding. Cancel or closing the dialog returns
			// false before any command is built.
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
		int rectBeginRow = rect.getBeginRow();
		
        // The command rectangle starts at the selected cell and spans as many rows as the
        // work-scope band containing that row. Its width stays the selection's column count.
        Band band = WorkScopeStruct.getWorkScopeBand(_$40.gex, rectBeginRow);
        
        int bandRowCount = band.getEndRow() - band.getStartRow() + 1;
        rect = new CellRect(rectBeginRow, 
                rect.getBeginCol(),
                bandRowCount ,
                rect.getColCount()); //默认宽度

		AtomicGex cmd = new AtomicGex(_$40);
		cmd.setRect(rect);
		cmd.setType((byte) 79);

		Map map = new HashMap();
		map.put("TABLE", seq);
		map.put("IS_ADDCOL", new Boolean(isAddCol));
		map.put("HAS_EXP", new Boolean(hasExp));
		cmd.setValue(map);
		CellSelection tmpCellSel = GV.cellSelection;
		boolean isOk = executeCmd(cmd);
		_$40.resetCellSelection(tmpCellSel); //重新显示原来的复制区域
		
		int passwordType = GMGex.getPasswordLevel(_$40.gex);
		//判断粘贴后具有数据有效性的单元格值是否合格
		if (isOk && passwordType != 0) { 
			String[] fieldNames = seq.dataStruct().getAllFieldNames();
			int endCol = rectBeginCol + fieldNames.length - 1;
			if (!isAddCol) { //如果没有增加列，检查范围不超过栅格的列数
				endCol = Math.min(_$40.gex.getColCount(), endCol);
			}
			
			int maxRow = _$40.gex.getRowCount();
			int recordCount = seq.length(); //记录数
			
			// Without added columns, endCol is capped at the grid's column count, so a 5-field
			// sequence at column 8 of a 10-column grid checks columns 8..10.
			for (int j = rectBeginCol; j <= endCol; j++) {
				CalcNormalCell calcCell = _$40.gex.getCalcCell(rectBeginRow, j);
				NormalCell nCell = calcCell.getSourceCell();
				//先看首行单元格是否设置了数据有效性，否则不判断
				String v = calcCell.getValidity();
				if (StringUtils.isValidString(v)) { //如果有设置数据有效性
					int count = 0;
					for (int i = rectBeginRow; i <= maxRow && count < recordCount; i++) {
						if (_$40.gex.getCalcCell(i, j).getSourceCell() == nCell) {
							if (!_$40.checkValidition(i, j)) {
								return false;
							}
							count++;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * 粘贴游离带
	 * 
	 * @return 如果成功返回true
	 */
	public boolean pasteBand() {
		// Captured before any command runs so the copy marker can be shown again at the end.
		CellSelection tmpCellSel = GV.cellSelection;
		Matrix matrix;
		if (tmpCellSel != null && tmpCellSel.srcCellSet instanceof CalcCellSet) {
			CellRect rect = tmpCellSel.rect;
			int srcBeginRow = rect.getBeginRow();
			int srcEndRow = rect.getEndRow();
			CalcCellSet srcCellSet = (CalcCellSet) tmpCellSel.srcCellSet;

			boolean isSameLevel = false;//判断是否在同一带内且同级
			// Same-level means every source row lies in the band of the first row and shares that
			// row's level. Such a copy is pasted as an ordinary table at the cursor.
			if (srcCellSet.getBand(srcBeginRow).getEndRow() >= srcEndRow) {
				int srcRowLevel = srcCellSet.getRowLevel(srcBeginRow);
				isSameLevel = true;
				for (int i = srcBeginRow + 1; i <= srcEndRow; i++) {
					if (srcCellSet.getRowLevel(i) != srcRowLevel) {
						isSameLevel = false;
						break;
					}
				}
			}
			
			if (!isSameLevel) {
				//有密码级别时无权限粘贴游离带
				if (_$40.gex.getCurrentPasswordLevel() != 0) {
					return false;
				}

				// A mixed-level source is moved as a band. The command gets the source grid, the
				// start and end rows of the band its selection occupies, and the row of the
				// current selection's first cell as target.
				CellSetParser srcParser = new CellSetParser(srcCellSet);
				GexControl gexControl = (GexControl) tmpCellSel.control;
				int targetRow = getSelectedRect().getBeginRow();//第一格的行位置
				Band srcBand = srcParser.getSelectedRecordBand(gexControl,//源选中区域占有的带
						srcBeginRow, srcEndRow);
				AtomicGex cmd = new AtomicGex(_$40);
				cmd.setType((byte) 69);
				HashMap variableMap = new HashMap();
				variableMap.put("SRC_CELLSET", srcCellSet);
				variableMap.put("ROW", new int[] { srcBand.getStartRow(), srcBand.getEndRow() });
				variableMap.put("TAR_ROW", new Integer(targetRow));
				variableMap.put("IS_UP", Boolean.TRUE);
				cmd.setValue(variableMap);
				return executeCmd(cmd);
			} else {
				matrix = GV.cellSelection.matrix;
			}
		} else {
			// Without a usable internal selection, clipboard text is parsed; an empty clipboard
			// returns false.
			String str = GM.clipBoard();
			if (StringUtils.isValidString(str)) {
				matrix = GMGex.string2Matrix(str, true);
			} else {
				return false;
			}
		}
		if (matrix == null) {
			return false;
		} else {
			// The matrix is turned into a Table and pasted at the cursor's top-left cell through
			// the Table overload.
			if (!_$1(_$1(matrix))) { //如果出错
				return false;
			}
		}
		_$40.resetCellSelection(tmpCellSel);
		return true;
	}
	

	private Table _$1(Matrix matrix) {
		int matrixRowCount = matrix.getRowSize();
		int matrixColCount = matrix.getColSize();

		// An empty matrix in either dimension yields null instead of a table.
		if (matrixRowCount == 0 || matrixColCount == 0) return null;
		
		// Fields are named only by position: col1, col2, and so on.
		String[] fields = new String[matrixColCount];
		for (int i = 0; i < matrixColCount; i++) {
			fields[i] = "col" + (i + 1);
		}
		Table table = new Table(fields);
		// One array is refilled for each matrix row and passed to newLast once that row's entries
		// are all set.
		Object[] values = new Object[matrixColCount];
		for (int i = 0; i < matrixRowCount; i++) {
			for (int j = 0; j < matrixColCount; j++) {
				// Copied cells contribute their value from getValue(false); other entries, such as
				// parsed clipboard text, are stored as they are.
				if (matrix.get(i, j) instanceof CalcNormalCell) {
					values[j] = ((CalcNormalCell) matrix.get(i, j)).getValue(false);
				} else {
					values[j] = matrix.get(i, j);
				}
			}
			table.newLast(values);
		}
		return table;
	}

	/**
	 * 以选中区域左上角为起点粘贴序表，列数不够时询问是否增加列
	 * 
	 * @param table
	 * @return
	 */
	private boolean _$1(Table table) {
		// Unlike the Sequence overload, the command rectangle is the selection itself rather than
		// a whole band, and the add-column prompt always appears when the grid is too narrow.
		CellRect rect = getSelectedRect();//光标点作为左上角
		
		int rectBeginCol = rect.getBeginCol();
		int tableColCount = _$40.gex.getColCount() - rectBeginCol + 1;
		boolean isAddCol = false;
		if (tableColCount < table.dataStruct().getAllFieldNames().length) {
			String msg = _$37.getMessage("dialogpasteopt.addcol");
			int option = JOptionPane.showOptionDialog(GV.appFrame, msg, _$37
					.getMessage("dialogpasteopt.title"), JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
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

		AtomicGex cmd = new AtomicGex(_$40);
		cmd.setType((byte) 81);
		cmd.setRect(rect);

		Map map = new HashMap();
		map.put("TABLE", table);
		map.put("IS_ADDCOL", new Boolean(isAddCol));
		cmd.setValue(map);
		boolean isOk = executeCmd(cmd);
		
		int passwordType = GMGex.getPasswordLevel(_$40.gex);
		
		// The same validity pass as in the band paste: for each column with a rule on its first
		// row, one matching row per table record is checked, and the first failure returns false.
		if (isOk && passwordType != 0) { //有密码级别时检查数据有效性
			String[] fieldNames = table.dataStruct().getAllFieldNames();
			int endCol = rectBeginCol + fieldNames.length - 1;
			if (!isAddCol) { //如果没有增加列，检查范围不超过栅格的列数
				endCol = Math.min(_$40.gex.getColCount(), endCol);
			}
			
			int maxRow = _$40.gex.getRowCount();
			int recordCount = table.length(); //记录数
			
			int rectBeginRow = rect.getBeginRow();
			for (int j = rectBeginCol; j <= endCol; j++) {
				CalcNormalCell calcCell = _$40.gex.getCalcCell(rectBeginRow, j);
				NormalCell nCell = calcCell.getSourceCell();
				//先看首行单元格是否设置了数据有效性，否则不判断
				String v = calcCell.getValidity();
				if (StringUtils.isValidString(v)) { //如果有设置数据有效性
					int count = 0;
					for (int i = rectBeginRow; i <= maxRow && count < recordCount; i++) {
						if (_$40.gex.getCalcCell(i, j).getSourceCell() == nCell) {
							if (!_$40.checkValidition(i, j)) {
								return false;
							}
							count++;
						}
					}
				}
			}
		}
		// The result of executeCmd is returned when no validity check failed.
		return isOk;
	}

}
