package com.brirotec.ide.gex.control;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.RowCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.CellSelection;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.dialog.DialogCalcUnion;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class GexEditor {
	private EditControl control;
	// 0: nothing selected, 1: cells, 3: rows, 4: columns
	public byte selectState=0;
	public Vector selectedRects=new Vector();
	public Vector selectedCols=new Vector();
	public Vector selectedRows=new Vector();

	private final String PASTE_SAME_LEVEL_BAND = IdeGexMessage.get().getMessage("gexeditor.pastesame");
	
	private final String COPY_ALIGN = IdeGexMessage.get().getMessage("gexeditor.copyalign");
	private transient String unionOpt = null;
	private MessageManager mm = IdeGexMessage.get();

	private static Locale locale = null;

	static {
		if (StringUtils.isValidString(ConfigOptions.sSortLocaleName)) {
			String[] strs = ConfigOptions.sSortLocaleName.split(";");
			if (strs != null) {
				if (strs.length == 3) {
					locale = new Locale(strs[0], strs[1], strs[2]);
				} else if (strs.length == 2) {
					locale = new Locale(strs[0], strs[1]);
				} else if (strs.length == 1) {
					locale = new Locale(strs[0]);
				}
			}
		}
	}

	/**
	 * Works only when the copied selection comes from a CalcCellSet. The last confirmed union
	 * options are kept and pre-filled in the dialog. Cancelling leaves them unchanged.
	 */
	public void union() {
		if (GV.cellSelection == null || !(GV.cellSelection.srcCellSet instanceof CalcCellSet)) {
			JOptionPane.showMessageDialog(GV.appFrame, COPY_ALIGN);
			return;
		}
		CellSelection cl = getHomocopySelection();
		if (cl == null) {
			return;
		}

		DialogCalcUnion dcu = new DialogCalcUnion();
		dcu.setOpt(unionOpt);
		dcu.setVisible(true);
		if (dcu.getOption() != JOptionPane.OK_OPTION) {
			return;
		}

		unionOpt = dcu.getOpt();

		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 105);
		cmd.setRect(getSelectedRect());
		Map map = new HashMap();
		map.put("CELL_SELECTION", cl);
		map.put("OPT", unionOpt);
		cmd.setValue(map);
		executeCmd(cmd);
	}

	/**
	 * Builds the union source from the selection's own control and editor, which may differ from
	 * this one. Any selected rectangle that fails the same-band-level check yields null.
	 */
	private CellSelection getHomocopySelection() {
		CalcCellSet cellSet = (CalcCellSet) GV.cellSelection.srcCellSet;
		GexControl control = (GexControl) GV.cellSelection.control;
		GexEditor editor = ControlUtils.extractGexEditor(control);
		Vector rects = editor.getSelectedRects();
		for (int i = 0; i < rects.size(); i++) {
			CellRect rect = (CellRect) rects.get(i);
			if (!checkSameBandLevel(rect, control, PASTE_SAME_LEVEL_BAND)) return null;
		}

		CellRect rect = editor.getSelectedRect();

		CellSetParser parser = new CellSetParser(cellSet);
		IntArrayList allRows = new IntArrayList();
		IntArrayList allCols = new IntArrayList();

		// Each visible row is widened to all its sibling rows. Rows and columns are kept only once
		// and hidden ones are skipped, so the matrix covers only visible cells.
		for (int i = 0; i < rects.size(); i++) {
			CellRect cr = (CellRect) rects.get(i);
			for (int r = cr.getBeginRow(); r <= cr.getEndRow(); r++) {
				if (!control.isRowVisible(r)) {
					continue;
				}
				int[] srows = cellSet.getSiblingRows(r);
				if (srows != null) {
					for (int j = 0; j < srows.length; j++) {
						if (!allRows.containsInt(srows[j])) {
							allRows.addInt(srows[j]);
						}
					}
				}
			}
			for (int c = cr.getBeginCol(); c <= cr.getEndCol(); c++) {
				if (parser.isColVisible(c) && !allCols.containsInt(c)) {
					allCols.addInt(c);
				}
			}
		}

		int[] rectRows = allRows.toIntArray();
		int[] rectCols = allCols.toIntArray();
		// Sorted ascending so the matrix follows sheet order however the rectangles were selected.
		Arrays.sort(rectRows);
		Arrays.sort(rectCols);

		Matrix matrix = getRectMatrix(control, cellSet, rectRows, rectCols);

		return new CellSelection(matrix, rect, cellSet);
	}

	public void insertGraph() {
		GraphProperty gp = new GraphProperty();

		Rectangle r = control.getViewport().getViewRect();
		gp.setLocation(r.x + 100, r.y + 100);

		AtomicGex ag = new AtomicGex(control);
		ag.setType((byte) 126);
		ag.setRect(null);
		ag.setValue(gp);
		this.executeCmd(ag);
		control.repaint();

	}

	/**
	 * If the selection runs past the band of its first row, the end is clamped to that band's end.
	 * Otherwise it is extended to the sub end row of the last selected row.
	 */
	public boolean annex() {
		CellRect rect = this.getSelectedRect();
		int row = rect.getBeginRow();
		int endRow = rect.getEndRow();
		Band band = control.gex.getBand(row);
		if (band.getEndRow() < endRow) {
			endRow = band.getEndRow();
		} else {
			endRow = control.gex.getSubEndRow(endRow);
		}

		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) 71);
		Map map = new HashMap();
		map.put("ROW", new Integer(row));
		map.put("END_ROW", new Integer(endRow));
		cmd.setValue(map);
		if (!executeCmd(cmd)) return false;
		return true;
	}

	/**
	 * Needs a copied source cell set. Its rows come from getMergeCopyRows.
	 */
	public boolean annexCellSet() {
		CellRect rect = this.getSelectedRect();
		if (rect == null) return false;
		if (GV.cellSelection == null || GV.cellSelection.srcCellSet == null) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.annexnotcopy"));
			return false;
		}
		int []rows = getMergeCopyRows();
		if (rows == null) return false;
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) -124);
		Map map = new HashMap();
		map.put("ROWS", rows);
		map.put("CELL_SET", GV.cellSelection.srcCellSet);
		cmd.setValue(map);
		if (!executeCmd(cmd)) return false;
		return true;
	}

	public boolean mergeCellSet() {
		CellRect rect = this.getSelectedRect();
		if (rect == null) return false;
		if (GV.cellSelection == null || GV.cellSelection.srcCellSet == null) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.mergenotcopy"));
			return false;
		}

		int []rows = getMergeCopyRows();
		if (rows == null) return false;
		AtomicGex cmd = new AtomicGex(control);
		cmd.setType((byte) -122);
		Map map = new HashMap();
		map.put("ROWS", rows);
		map.put("CELL_SET", GV.cellSelection.srcCellSet);
		cmd.setValue(map);
		cmd.setRect(rect);

		if (!executeCmd(cmd)) return false;

		return true;
	}

	/**
	 * Covers the first copied row through its sub end row and drops hidden rows. Returns null when
	 * the copy has no rectangle, and may return an empty array.
	 */
	private int[] getMergeCopyRows() {
		IntArrayList intList = new IntArrayList();

		CellRect srcRect = GV.cellSelection.rect;
		if (srcRect == null) { return null; }
		int pr = srcRect.getBeginRow();
		CalcCellSet cellSet = (CalcCellSet) GV.cellSelection.srcCellSet;
		GexControl control = (GexControl) GV.cellSelection.control;
		int endRow = cellSet.getSubEndRow(pr);
		for (int r = pr; r <= endRow; r++) {
			if (!control.isRowVisible(r)) {
				continue;
			}
			intList.add(r);
		}

		return intList.toIntArray();
	}


	/**
	 * Refuses multi-rectangle selections. The range runs from the start of the first selected band
	 * to the end of the band holding the last selected row.
	 */
	public CalcCellSet duplicateCellSet() {
		if (this.isMultiRectSelected()) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantcloneband"));
			return null;
		}
		int []rows = getSelectedBands();

		int br = control.gex.getBand(rows[0]).getStartRow();
		int tarRow = rows[rows.length-1];
		Band band = control.gex.getBand(tarRow);
		int er = band.getEndRow();

		return control.gex.fileDuplicate(br, er);
	}

	/**
	 * Falls back to the first cell when no stored location exists or it lies outside the current
	 * row and column counts.
	 */
	public void initActiveCell() {
		ByteMap bm = control.gex.getCustomPropMap();
		if (bm == null) {
			selectCell(new Area(1, 1, 1, 1));
			return;
		}
		// stored active cell of the cell set
		CellLocation cl = (CellLocation) bm.get((byte) 12);
		if (cl == null) {
			selectCell(new Area(1, 1, 1, 1));
		} else if (cl.getRow() > 0 && cl.getRow() <= control.gex.getRowCount()
				&& cl.getCol() > 0 && cl.getCol() <= control.gex.getColCount()) {
			selectCell(new Area(cl.getRow(), cl.getCol(),
					cl.getRow(), cl.getCol()));
		} else {
			selectCell(new Area(1, 1, 1, 1));
		}

	}

	/**
	 * Does nothing on a sheet with no rows or columns. Replaces any row, column or corner
	 * selection with this single area and makes its top-left cell active.
	 */
	public void selectCell(Area area) {
		if (control.gex.getRowCount()<1 || control.gex.getColCount()<1) return;
		selectState=1;
		CellRect rect = new CellRect(area);
		selectedRects.clear();
		selectedRects.add(rect);
		this.selectedCols.clear();
		this.selectedRows.clear();

		control.m_selectedCols.clear();
		control.m_selectedRows.clear();
		control.m_cornerSelected=false;
		control.contentView.rememberedRow = 1;
		control.contentView.rememberedCol = 1;

		control.setActiveCell(new CellLocation(area.getBeginRow(), area.getBeginCol()));
		control.setSelectedArea(area);
		control.contentView.initEditor((byte) 2);

	}

	private byte scrollMode = 0;

	public void setScrollMode(byte scrollMode){
		this.scrollMode = scrollMode;
	}

	private Vector selectedAreas;

	public void setSelectedAreas(Vector selectedAreas){
		this.selectedAreas=selectedAreas;
	}


	public void resetSelectedAreas() {
		resetSelectedAreas(true);
	}

	/**
	 * Rows or columns deleted since the areas were stored can leave an area past the current
	 * bounds. The first such area replaces the whole list with a clamped one. For example, with 10
	 * rows, a cell area on rows 8-12 and columns 2-3 becomes row 10, columns 2-3. In other select
	 * states the list is left empty and the selection is cleared.
	 */
	public void resetSelectedAreas(boolean scrollToVisible) {
		control.setSelectedAreas(selectedAreas);

		if(selectedAreas!=null && !selectedAreas.isEmpty()) {
			for(int i=0;i<selectedAreas.size();i++){
				Area area = (Area)selectedAreas.get(i);
				if(area.getEndRow() > control.gex.getRowCount()){

					selectedAreas.clear();

					if(selectState == 3){
						int endRow = control.gex.getRowCount();
						selectedAreas.add(new Area(endRow,1,endRow,control.gex.getColCount()));
					}else if(selectState == 1){
						int endRow = control.gex.getRowCount();
						selectedAreas.add(new Area(endRow,area.getBeginCol(),endRow,area.getEndCol()));
					}
					break;
				}

				if(area.getEndCol() > control.gex.getColCount()){
					selectedAreas.clear();

					if(selectState == 4){
						int endCol = control.gex.getColCount();
						selectedAreas.add(new Area(1,endCol,control.gex.getRowCount(),endCol));
					}else if(selectState == 1){
						int endCol = control.gex.getColCount();
						selectedAreas.add(new Area(area.getBeginRow(),endCol,area.getEndRow(),endCol));
					}

					break;
				}

			}
			// Row and column lists are rebuilt only from areas spanning the full width or height.
			// Partial areas still become rectangles.
			if(!selectedAreas.isEmpty()){
				if (selectState==3) {
					selectedRows .clear();
					for (int i = 0; i < selectedAreas.size(); i++) {
						Area area=(Area)selectedAreas.get(i);
						int bc=area.getBeginCol();
						int ec=area.getEndCol();
						if(bc!=1 || ec!=control.gex.getColCount()){continue;}
						for (int r = area.getBeginRow(); r <= area.getEndRow(); r++) {
							selectedRows.add(new Integer(r));
						}
					}
				}
				else if(selectState==4) {
					selectedCols .clear();
					for (int i = 0; i < selectedAreas.size(); i++) {
						Area area=(Area)selectedAreas.get(i);
						int br=area.getBeginRow();
						int er=area.getEndRow();
						if(br!=1 || er!=control.gex.getRowCount()){continue;}
						for (int r = area.getBeginCol(); r <= area.getEndCol(); r++) {
							selectedCols.add(new Integer(r));
						}
					}
				}
				selectedRects.clear();
				for (int i = 0; i < selectedAreas.size(); i++) {
					selectedRects.add(new CellRect((Area)selectedAreas.get(i)));
				}
			}
		}
		if(selectedAreas==null || selectedAreas.isEmpty()) {
			clearSelection();
		}else{
			if(scrollToVisible){
				control.scrollToArea((Area)selectedAreas.get(0),false,(byte) 0);
			}
		}
	}

	/**
	 * Drops the stored areas and the active cell, and returns to the nothing-selected state.
	 */
	public void clearSelection(){
		this.selectedAreas=null;
		selectedRects.clear();
		selectedRows.clear();
		selectedCols.clear();
		control.m_activeCell = null;
		control.clearSelectedAreas();
		setSelectState((byte) 0);
	}

	public void setSelectState(byte state){
		this.selectState=state;
	}

	public byte getSelectState(){
		return selectState;
	}

	/**
	 * Returns early when the active cell is already the first area's top-left cell. If that cell
	 * is merged, only a cell selection is cleared. A hidden row or column drops the active cell
	 * and resets the state to nothing selected.
	 */
	public void selectAreas(){
		if (this.selectState == 0) return;

		if (selectedAreas == null || selectedAreas.isEmpty()) return;

		Area area = (Area) selectedAreas.get(0);
		CellLocation pos = control.getActiveCell();
		int row = area.getBeginRow();
		int col = area.getBeginCol();

		if (pos != null && pos.getRow() == row && pos.getCol() == col) {
			return;
		}
		CellSetParser parser = new CellSetParser(control.gex);

		if (parser.inMergedArea(row, col,
				control.getMergedAreas())) {
			if (this.selectState == 1){
				this.clearSelection();
			}
			return;
		}

		if (!control.isRowVisible(row)
				|| !((CalcColCell) control.gex.getColCell(col)).isVisible()) {
			control.m_activeCell = null;
			setSelectState((byte) 0);
			return;
		}

		control.setActiveCell(new CellLocation(row, col),false);
		if (selectState == 0){
			if(selectedRows != null && ! selectedRows.isEmpty()){
				setSelectState((byte) 3);
			}else if(selectedCols != null && ! selectedCols.isEmpty() ){
				setSelectState((byte) 4);
			}else {
				setSelectState((byte) 1);
			}
		}

		IByteMap propExps = new ByteMap();
		propExps.put((byte) 123,parser.getEditingText1(row, col));
		
		GVGex.toolBarProperty.refresh(selectState,propExps);

	}

	
	
	
	/**
	 * Shows the hand cursor while brushing and the default cursor otherwise.
	 */
	public void refreshCursor()
	{
	 	if (GVGex.bIsBrushing){
	 	   control.getParent().setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	 	}
	 	else
	 	{
			control.getParent().setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Hidden columns are skipped. All width changes are sent in one executeCmd call.
	 */
	public void setColumnWidth(float newWidth) {
		Vector cmds = new Vector();
		CellSetParser parser=new CellSetParser(control.getCellSet());

		for (int c = 0; c < selectedCols.size(); c++) {
			int col = ((Integer) selectedCols.get(c)).intValue();
			if (!parser.isColVisible(col)) {
				continue;
			}
			CalcColCell cell = (CalcColCell) control.getCellSet().getColCell(col);
			AtomicCell ac = new AtomicCell(control, cell);
			// column width property
			ac.setProperty((byte) 11);
			ac.setValue(new Float(newWidth));
			cmds.add(ac);
		}

		executeCmd(cmds);

	}

	public void setRowHeight(float newHeight) {
		setRowHeight(selectedRows, newHeight);
	}
	public void setRowHeight(Vector selectedRows,float newHeight) {
		Vector cmds = getSetRowHeight(selectedRows,  newHeight);
		executeCmd(cmds);
	}
	/**
	 * Skips hidden rows and rows already at the requested height, so the result may be empty.
	 */
	public Vector getSetRowHeight(Vector selectedRows,float newHeight){
		Vector cmds = new Vector();
		for (int r = 0; r < selectedRows.size(); r++) {
			int row = ((Number) selectedRows.get(r)).intValue();
			if (!control.isRowVisible(row))
				continue;
			CalcRowCell cell = control.getCellSet().getCalcRowCell(row);
			if(newHeight!=cell.getHeight() ){
				AtomicCell ac = new AtomicCell(control, cell);
				// row height property
				ac.setProperty((byte) 2);
				ac.setValue(new Float(newHeight));
				cmds.add(ac);
			}
		}
		return cmds;
	}

	/**
	 * Sets the height on each row's source cell and then on its sibling rows. All of these are
	 * sent in one executeCmd call.
	 */
	public void setSourceRowHeight(Vector selectedRows, float newHeight) {
		Vector cmds = new Vector();
		for (int r = 0; r < selectedRows.size(); r++) {
			int row = ((Number) selectedRows.get(r)).intValue();
			if (!control.isRowVisible(row)) continue;

			RowCell cell = control.getCellSet().getCalcRowCell(row).getSourceCell();
			AtomicCell ac = new AtomicCell(control, cell);
			ac.setProperty((byte) 2);
			ac.setValue(new Float(newHeight));
			cmds.add(ac);

			Vector v = new Vector();
			v.add(new Integer(row));
			Vector sRows = this.getSiblingRows(control.gex, v);
			
			Vector tmpCmds = this.getSetRowHeight(sRows, newHeight);
			if(tmpCmds != null){
				cmds.addAll(tmpCmds);
			}
		}

		executeCmd(cmds);
	}



	/**
	 * preventSubmit is set while the text is replaced, so the change is not treated as a user
	 * edit. The finally block restores it even if setting the text throws.
	 */
	public void setEditingText(String text) {
		try {
			control.getContentPanel().preventSubmit = true;
			JComponent jcp = control.getContentPanel().getEditor();
			if (jcp instanceof JTextComponent) {
				JTextComponent ta = (JTextComponent) jcp;
				ta.setText(text);
			} else if (jcp instanceof JComboBoxEx) {
				((JComboBoxEx) jcp).setSelectedItem(text);
			}
			control.getContentPanel().resetEditorBounds();
			control.getContentPanel().repaint();
		} finally {
			control.getContentPanel().preventSubmit = false;
		}
	}

	/**
	 * Scans the first rectangle row by row and returns the first normal cell found. A failing
	 * getCell counts as no cell.
	 */
	public CalcNormalCell getDisplayCell(){
		if (this.isNothingSelected()) return null;
		CellRect cr = (CellRect)selectedRects.get(0);

		CalcNormalCell nc = null;
		for (int r = cr.getBeginRow(); r <= cr.getEndRow(); r++) {
			for (int c = cr.getBeginCol(); c <= cr.getEndCol(); c++) {
				try {
					nc = (CalcNormalCell) control.gex.getCell(r, c);
				} catch (Exception e) {}
				if (nc != null) return nc;
			}
		}
		return null;
	}
}
